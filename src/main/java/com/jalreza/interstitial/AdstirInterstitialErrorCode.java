/*
 * Lists the interstitial failure reasons, each pairing a small local code with a message;
 * getIntCode exposes the code shifted into the 15000 range, and toString yields the message.
 */
package com.jalreza.interstitial;

import com.jalreza.common.AdstirErrorCode;

public enum AdstirInterstitialErrorCode implements AdstirErrorCode {
    UnKnown(0, "Unknown error."),
    Internal(1, "internal error."),
    NoFill(2, "No Ads error."),
    FailedToPlayback(3, "Failed to play ad error."),
    InvalidSpot(4, "Invalid Ad unit error."),
    DidNotInitialize(5, "Initialization is not complete."),
    MediationAdapterNotFound(6, "Mediation adapter is not found."),
    Timeout(7, "Load Ads timeout error.");

    private int code;
    private String message;

    private AdstirInterstitialErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getIntCode() {
        // Shifts the local code into the 15000 range, so Timeout's 7 becomes 15007 and UnKnown's 0
        // becomes 15000.
        return code + 15000;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return this.getMessage();
    }
}
