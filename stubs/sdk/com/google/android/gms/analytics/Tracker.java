/* Stand-in for Google Analytics' tracker (play-services-analytics): hits are built and dropped. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /**
     * Drops the hit; the real tracker sends it.
     */
    public void send(Map<String, String> params) {
    }
}
