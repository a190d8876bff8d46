package com.tallezo.videochat.Helpers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.tallezo.videochat.AdConfig;
import com.tallezo.videochat.callbacks.BooleanCallback;
import com.tallezo.videochat.callbacks.BooleanListener;

public class RewardedAdManager {

    private com.google.android.gms.ads.f0.b_2 rewardedAd;
    private com.google.android.gms.ads.f adRequest;
    private Context context;
    private BooleanCallback loadCallback;
    private BooleanListener rewardCallback;

    /**
     * loadCallback and rewardedCallback are called without null checks, so both must be non-null.
     */
    public RewardedAdManager(Context context, BooleanCallback loadCallback, BooleanListener rewardedCallback) {
        this.context = context;
        this.loadCallback = loadCallback;
        this.rewardCallback = rewardedCallback;
    }

    public void loadAd() {
        adRequest = new com.google.android.gms.ads.f.a_2().c();
        com.google.android.gms.ads.f0.b_2.a(context, AdConfig.rewardAdUnitId, adRequest, new com.google.android.gms.ads.f0.c_2() {
            @Override
            public void a(@NonNull com.google.android.gms.ads.l loadAdError) {
                rewardedAd = null;
                loadCallback.onChanged(false);
            }

            @Override
            public void b(@NonNull com.google.android.gms.ads.f0.b_2 ad) {
                rewardedAd = ad;
                loadCallback.onChanged(true);
            }
        });
    }

    /**
     * Does nothing when no ad is loaded, and no callback fires in that case.
     */
    public void showAd() {
        if (rewardedAd != null) {
            rewardedAd.b(new com.google.android.gms.ads.k() {
                @Override
                public void b() {

                }

                @Override
                public void c(@NonNull com.google.android.gms.ads.a_2 adError) {

                }

                @Override
                public void e() {
                    // This is the only place the ad is cleared; until then, repeated showAd calls
                    // reuse the same object.
                    rewardedAd = null;
                }
            });
            // context must be an Activity here, or the cast throws ClassCastException.
            rewardedAd.c((Activity)context, new com.google.android.gms.ads.p() {
                @Override
                public void a(@NonNull com.google.android.gms.ads.f0.a_2 rewardItem) {
                    rewardCallback.onToggled(true);
                }
            });
        }
    }
}
