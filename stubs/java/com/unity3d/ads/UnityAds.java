// Stand-in for Unity Ads, which no registry here serves: no ad service is rebuilt.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Every show fails, on the main looper, as with no connection.
 */
public class UnityAds {
    public enum UnityAdsShowError { NOT_INITIALIZED, NO_CONNECTION }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, boolean testMode) {
        // Marks ready at once and ignores gameId, whereas Unity Ads initializes asynchronously and
        // may fail.
        initialized = true;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        UnityAdsShowError error = initialized ? UnityAdsShowError.NO_CONNECTION : UnityAdsShowError.NOT_INITIALIZED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsShowFailure(placementId, error, "No ad can be shown."));
    }
}
