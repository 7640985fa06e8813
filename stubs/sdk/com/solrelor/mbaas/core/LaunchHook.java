/* Stand-in for the backend SDK's launch hook, which the splash screen hands its intent (the SDK is not served by any registry). */
package com.solrelor.mbaas.core;

import android.content.Intent;

public class LaunchHook {
    public static void onLaunch(Intent intent) {
    }
}
