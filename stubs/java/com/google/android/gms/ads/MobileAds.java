// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ad service is rebuilt.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * No ad fills unless a test calls setTestFill(true). Answers arrive on the main looper, as the
 * real SDK's do.
 */
public class MobileAds {
    private static boolean fill;

    public static void setTestFill(boolean fills) {
        fill = fills;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Reports completion at once, whereas the SDK first starts its adapters.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    /** Answers a load with the given ad when filling, else with a no-fill error. */
    public static <T> void answerLoad(AdLoadCallback<T> callback, T ad) {
        boolean fills = fill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }
}
