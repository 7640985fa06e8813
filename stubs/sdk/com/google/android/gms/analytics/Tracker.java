/* Stand-in for Google Analytics' tracker (play-services-analytics): hits are built and dropped. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;
    private boolean advertisingIdCollection;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        this.advertisingIdCollection = enabled;
    }

    public void send(Map<String, String> params) {
    }
}
