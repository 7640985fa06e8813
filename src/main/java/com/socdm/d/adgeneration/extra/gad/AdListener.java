package com.socdm.d.adgeneration.extra.gad;

/**
 * Receives Google's ad callbacks through Ad.createAdListener, with a readable message on failure.
 */
public interface AdListener {
    void onAdClosed();

    /**
     * message carries readable text for the same failure that errorCode reports.
     */
    void onAdFailedToLoad(int errorCode, String message);

    void onAdLeftApplication();

    void onAdLoaded();

    void onAdOpened();
}
