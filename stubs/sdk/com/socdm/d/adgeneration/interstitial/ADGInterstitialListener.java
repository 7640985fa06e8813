/* Stand-in for the ADG ad SDK's interstitial listener (the SDK is not served by any registry). */
package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGListener;

public abstract class ADGInterstitialListener extends ADGListener {
    public void onCloseInterstitial() {
    }
}
