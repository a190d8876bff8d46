/*
 * Loads and shows one interstitial ad for an Activity. loadAd stores the callback, then on success
 * keeps the ad and attaches full-screen callbacks. showAd displays the kept ad or reports false to
 * the latest load callback. A shown ad is dropped, so each display needs a fresh loadAd, and
 * isAdDismissed tracks whether the last shown ad was closed.
 */
package com.tallezo.videochat.Helpers;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import com.tallezo.videochat.AppConstants;
import com.tallezo.videochat.callbacks.BooleanCallback;

public class InterstitialAdManager {

    private InterstitialAd interstitialAd;
    private Activity activity;
    private String adUnitId;
    private BooleanCallback adCallback;
    private com.google.android.gms.ads.AdRequest adRequest;
    /**
     * Set false when an ad starts showing and true once the user dismisses it; false before any
     * ad.
     */
    public boolean isAdDismissed;

    /**
     * Both the startup and the after-call interstitials load with the interstitial unit id, so
     * shouldShowAfterCall does not pick the id.
     */
    public InterstitialAdManager(Activity activity, boolean shouldShowAfterCall) {
        this.activity = activity;
        this.adUnitId = AppConstants.interstitialAdUnitId;
    }

    /**
     * True from a successful load until onAdShowedFullScreenContent() clears the stored ad.
     */
    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public void loadAd(final BooleanCallback callback) {
        adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adCallback = callback;
        InterstitialAd.load(activity, adUnitId, adRequest, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadAdError) {
                // Clearing the ad makes isAdLoaded false and makes showAd report failure.
                interstitialAd = null;
                if (callback != null) {
                    callback.onChanged(false);
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                InterstitialAdManager.this.interstitialAd = interstitialAd;
                if (callback != null) {
                    callback.onChanged(true);
                }
                InterstitialAdManager.this.interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        isAdDismissed = true;

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isAdDismissed = false;
                        // Dropping the ad once shown makes a second showAd call report false
                        // instead of showing it again.
                        InterstitialAdManager.this.interstitialAd = null;
                    }
                });
            }
        });
    }

    public void showAd() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        } else {
            // Goes through the callback from the latest loadAd, so the caller can carry on without
            // an ad; nothing is reported if loadAd never ran.
            if (adCallback != null) {
                adCallback.onChanged(false);
            }
        }
    }
}
