/*
 * Holds one video proxy cache per process on the Application object: getCache creates it on the
 * first call and returns the same instance afterward. createCache caps it at 100 * 1024 * 1024 =
 * 104,857,600 bytes, names files through UrlCleaner, and stores them in a folder under the app
 * cache directory.
 */
package com.tallezo.videochat.Helpers.HttpRequests;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

import com.tallezo.videochat.AppConstants;

import java.io.File;

public class AppDownloader extends Application {
    private HttpProxyCacheServer cache;

    public static HttpProxyCacheServer getCache(Context context){
        // The cast only succeeds when this class is the app's declared Application.
        AppDownloader application = (AppDownloader) context.getApplicationContext();
        HttpProxyCacheServer videoCache = application.cache;
        if (videoCache == null) {
            videoCache = application.createCache();
            application.cache = videoCache;
        }
        return videoCache;
    }

    private HttpProxyCacheServer createCache() {
        UrlCleaner urlCleaner = new UrlCleaner();
        urlCleaner.generate(baseUrl.replaceAll("https://",""));
        return new HttpProxyCacheServer.Builder(this).maxCacheSize(100 * 1024 * 1024).fileNameGenerator(urlCleaner).cacheDirectory(
                new File(getCacheDir().getAbsolutePath()+AppConstants.videoFolder)).build();
    }
    public static String baseUrl = "";
}
