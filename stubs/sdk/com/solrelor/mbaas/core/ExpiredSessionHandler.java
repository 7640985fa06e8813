/* Stand-in for the backend SDK's handler of an expired session (code E401001); the stand-in SDK keeps no session. */
package com.solrelor.mbaas.core;

public class ExpiredSessionHandler {
    public static void onSessionExpired() {
    }
}
