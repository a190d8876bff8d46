/*
 * Makes a cache file name by removing every match of AppConstants.baseUrl plus a slash from the
 * URL; with a base of host, host/clips/a.mp4 becomes clips/a.mp4.
 */
package com.tallezo.videochat.Helpers.HttpRequests;

import android.net.Uri;

import com.tallezo.videochat.AppConstants;

public class UrlCleaner implements com.danikula.videocache.file.FileNameGenerator {
    @Override
    public String generate(String url) {
        String fileParametersString = Uri.parse(url).getQueryParameter("videoId");
        String prefix = AppConstants.baseUrl + "/";
        String fileName = url.replaceAll(prefix, "");
        return fileName;
    }
}
