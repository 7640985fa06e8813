/*
 * Stand-in for the backend SDK's entry point (the SDK is not served by any registry): it talks to
 * no backend.
 */
package com.solrelor.mbaas.core;

import android.content.Context;

public class NCMB {
    public static void initialize(Context context, String applicationKey, String clientKey) {
    }
}
