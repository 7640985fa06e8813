/*
 * Forwards each Google Mobile Ads listener event to this package's AdListener. For load failures,
 * it also passes a readable label for the error code.
 */
package com.socdm.d.adgeneration.extra.gad;

import com.google.android.gms.ads.AdRequest;

final class AdListenerAdapter extends com.google.android.gms.ads.AdListener {

    /**
     * Every callback calls this listener directly.
     */
    final AdListener listener;

    AdListenerAdapter(AdListener listener) {
        this.listener = listener;
    }

    public void onAdClosed() {
        listener.onAdClosed();
    }

    public void onAdFailedToLoad(int errorCode) {
        // Codes not matched below leave this empty, but the raw code is still passed on.
        String message = "";
        switch(errorCode){
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                message = "INVALID REQUEST";
                break;
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                message = "INTERNAL ERROR";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                message = "NETWORK ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                message = "NO FILL";
                break;
        }
        listener.onAdFailedToLoad(errorCode, message);
    }

    public void onAdLeftApplication() {
        listener.onAdLeftApplication();
    }

    public void onAdLoaded() {
        listener.onAdLoaded();
    }

    public void onAdOpened() {
        listener.onAdOpened();
    }
}
