/*
 * Wraps a package AdListener as a Google Mobile Ads listener.
 */
package com.socdm.d.adgeneration.extra.gad;

public class Ad {
    public static com.google.android.gms.ads.AdListener createAdListener (AdListener listener) {
        return new AdListenerAdapter(listener);
    }
}
