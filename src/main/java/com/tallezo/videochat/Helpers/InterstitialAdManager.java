package com.tallezo.videochat.Helpers;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.b0.a_2;

import com.tallezo.videochat.AdConfig;
import com.tallezo.videochat.callbacks.BooleanCallback;

public class InterstitialAdManager {

    private a_2 interstitialAd;
    private Activity activity;
    private String adUnitId;
    private BooleanCallback adCallback;
    private com.google.android.gms.ads.f adRequest;
    public boolean isAdDismissed;

    /**
     * The unit id starts as the banner id and becomes the interstitial id only when
     * shouldShowAfterCall is true.
     */
    public InterstitialAdManager(Activity activity, boolean shouldShowAfterCall) {
        this.activity = activity;
        this.adUnitId = AdConfig.bannerAdUnitId;
        if (shouldShowAfterCall) {
            this.adUnitId = AdConfig.interstitialAdUnitId;
        }
    }

    /**
     * True from a successful load until e() clears the stored ad.
     */
    public boolean isAdLoaded() {
        return interstitialAd != null;
    }

    public void loadAd(final BooleanCallback callback) {
        adRequest = new com.google.android.gms.ads.f.a_2().c();
        // Kept so that showAd can report false when nothing is loaded.
        adCallback = callback;
        a_2.a(activity, adUnitId, adRequest, new com.google.android.gms.ads.b0.b_2() {
            @Override
            public void a(@NonNull com.google.android.gms.ads.l loadAdError) {
                interstitialAd = null;
                if (callback != null) {
                    callback.onChanged(false);
                }
            }

            @Override
            public void b(@NonNull a_2 interstitialAd) {
                InterstitialAdManager.this.interstitialAd = interstitialAd;
                if (callback != null) {
                    callback.onChanged(true);
                }
                InterstitialAdManager.this.interstitialAd.b(new com.google.android.gms.ads.k() {
                    @Override
                    public void b() {

                    }

                    @Override
                    public void c(@NonNull com.google.android.gms.ads.a_2 adError) {

                    }

                    @Override
                    public void e() {
                        // Clearing the ad here makes isAdLoaded false until the next loadAd
                        // succeeds.
                        isAdDismissed = false;
                        InterstitialAdManager.this.interstitialAd = null;
                    }
                });
            }
        });
    }

    public void showAd() {
        if (interstitialAd != null) {
            interstitialAd.d(activity);
        } else {
            if (adCallback != null) {
                adCallback.onChanged(false);
            }
        }
    }
}
