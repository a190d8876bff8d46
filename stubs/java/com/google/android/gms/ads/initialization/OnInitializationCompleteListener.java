// Stand-in for Google Mobile Ads (AdMob), which no registry here serves: no ad service is rebuilt.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
