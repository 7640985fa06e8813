/* Stand-in for the Facebook mediation adapter of Google Mobile Ads (not served by the registries here); it mediates nothing. */
package com.google.ads.mediation.facebook;

import com.google.android.gms.ads.mediation.VersionInfo;

public class FacebookMediationAdapter {
    /**
     * Always 0.0.0, unlike the real adapter, which reports its own version.
     */
    public VersionInfo getVersionInfo() {
        return new VersionInfo(0, 0, 0);
    }

    public VersionInfo getSDKVersionInfo() {
        return new VersionInfo(0, 0, 0);
    }
}
