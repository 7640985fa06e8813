/* Stand-in for the ADG ad SDK's banner listener (the SDK is not served by any registry). */
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onClickAd() {
    }
}
