// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ad service is rebuilt.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
