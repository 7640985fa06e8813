/*
 * Stand-in for the ADG ad SDK's interstitial (the SDK is not served by any registry). It shows no
 * ad: preload() reports an ad received, and show() reports the ad closed at once, so the code that
 * runs after an interstitial (such as closing the app on exit) runs.
 */
package com.socdm.d.adgeneration.interstitial;

import android.content.Context;

public class ADGInterstitial {
    private ADGInterstitialListener adListener;

    public ADGInterstitial(Context context) {
    }

    public void setLocationId(String locationId) {
    }

    public void setFullScreen(boolean fullScreen) {
    }

    public void setSpan(int span, boolean isPercentage) {
    }

    public void setAdListener(ADGInterstitialListener adListener) {
        this.adListener = adListener;
    }

    public void preload() {
        if (adListener != null) {
            adListener.onReceiveAd();
        }
    }

    public void show() {
        if (adListener != null) {
            adListener.onCloseInterstitial();
        }
    }

    public void dismiss() {
    }
}
