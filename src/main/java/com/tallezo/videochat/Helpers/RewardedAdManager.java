/*
 * Loads and shows one rewarded ad. The constructor stores a load callback and a reward listener.
 * loadAd requests an ad and reports true or false through the load callback. showAd, when an ad is
 * held, attaches full-screen callbacks, shows the ad on the context cast to an Activity, and
 * reports true to the reward listener when the user earns the reward. A shown ad is dropped, so
 * each display needs another loadAd.
 */
package com.tallezo.videochat.Helpers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.tallezo.videochat.AppConstants;
import com.tallezo.videochat.callbacks.BooleanCallback;
import com.tallezo.videochat.callbacks.BooleanListener;

public class RewardedAdManager {

    private com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;
    private com.google.android.gms.ads.AdRequest adRequest;
    private Context context;
    private BooleanCallback loadCallback;
    private BooleanListener rewardCallback;

    /**
     * Both callbacks are called without null checks, so both must be non-null, and the context
     * must be an Activity for the cast in showAd.
     */
    public RewardedAdManager(Context context, BooleanCallback loadCallback, BooleanListener rewardedCallback) {
        this.context = context;
        this.loadCallback = loadCallback;
        this.rewardCallback = rewardedCallback;
    }

    public void loadAd() {
        adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.rewarded.RewardedAd.load(context, AppConstants.rewardAdUnitId, adRequest, new com.google.android.gms.ads.rewarded.RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull com.google.android.gms.ads.LoadAdError loadAdError) {
                rewardedAd = null;
                loadCallback.onChanged(false);
            }

            @Override
            public void onAdLoaded(@NonNull com.google.android.gms.ads.rewarded.RewardedAd ad) {
                rewardedAd = ad;
                loadCallback.onChanged(true);
            }
        });
    }

    /**
     * Does nothing, and reports nothing, when no ad has loaded or the last one was already shown.
     */
    public void showAd() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {

                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {

                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Cleared on show, so the same ad is never shown twice.
                    rewardedAd = null;
                }
            });
            rewardedAd.show((Activity)context, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
                    rewardCallback.onToggled(true);
                }
            });
        }
    }
}
