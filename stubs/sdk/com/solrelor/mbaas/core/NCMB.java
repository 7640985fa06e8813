/*
 * Stand-in for the backend SDK's entry point (the SDK is not served by any registry): it keeps the
 * keys it is given and talks to no backend.
 */
package com.solrelor.mbaas.core;

import android.content.Context;

public class NCMB {
    static String applicationKey;
    static String clientKey;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }
}
