/*
 * Lists the failure reasons for rewarded video ads, each with a small local code and a message.
 * getIntCode shifts the code by 15100, so NoFill reports 15102 and Timeout reports 15107. toString
 * returns the message.
 */
package com.jalreza.videoreward;

import com.jalreza.common.AdstirErrorCode;

public enum AdstirVideoRewardErrorCode implements AdstirErrorCode {
    // *** VideoReward用エラーコード ********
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

    AdstirVideoRewardErrorCode(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getIntCode() {
        return code + 15100;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
