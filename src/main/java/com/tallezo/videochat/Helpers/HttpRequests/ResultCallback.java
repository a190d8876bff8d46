/*
 * Receives a finished load's text, or null when loading failed.
 */
package com.tallezo.videochat.Helpers.HttpRequests;

public interface ResultCallback {
    void onResult(String result);

}
