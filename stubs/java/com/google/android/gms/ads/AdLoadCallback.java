// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ad service is rebuilt.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
