package com.tallezo.videochat.Helpers.HttpRequests;

import android.app.Application;
import android.content.Context;

import c.a.a.f;

import com.tallezo.videochat.AppConstants;

import java.io.File;

public class AppDownloader extends Application {
    private f cache;

    /**
     * Builds the cache once and then reuses it. The cast throws ClassCastException unless the
     * application context is an AppDownloader.
     */
    public static f getCache(Context context){
        AppDownloader application = (AppDownloader) context.getApplicationContext();
        f videoCache = application.cache;
        if (videoCache == null) {
            videoCache = application.createCache();
            application.cache = videoCache;
        }
        return videoCache;
    }

    private f createCache() {
        UrlCleaner urlCleaner = new UrlCleaner();
        urlCleaner.a(baseUrl.replaceAll("https://",""));
        // 100 * 1024 * 1024 = 104857600 bytes.
        return new f.b_2(this).e(100 * 1024 * 1024).d(urlCleaner).c(
                new File(getCacheDir().getAbsolutePath()+AppConstants.videoFolder)).a();
    }
    public static String baseUrl = "";
}
