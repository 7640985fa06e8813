package com.jalreza.interstitial;

import android.app.Activity;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.endpoint.EndPointType;
import com.jalreza.common.endpoint.InterstitialEndPoint;

public class AdstirVideoAds {
    protected static String userId = "";
    private static InterstitialEndPoint endPoint = new InterstitialEndPoint();

    /**
     * Gets media user ID of the publisher
     *
     * @return Media User ID
     */
    public static String getMediaUserID() {
        return userId;
    }

    /**
     * Initializes the SDK. Needs to be called before loading ads.
     *
     * @param activity Activity included.
     * @param mediaId  Media ID.
     * @param spotNos  Spot numbers.
     *                 If you want to set more than 1 spot, you may input as ",". For example, 100,200,300,400,500
     */
    public static void init(Activity activity, String mediaId, int... spotNos) {
        // The user agent and media ID are stored statically on AdstirInterstitial before the init
        // request, so later requests can use them.
        AdstirInterstitial.userAgent = Http.getUA(activity.getApplicationContext());
        AdstirInterstitial.initialMediaId = mediaId;

        // The media user ID is read at this point, so calling setMediaUserID after init does not
        // change this init request.
        AdstirInterstitial.initRequest(activity, mediaId, spotNos, new AdstirInterstitialStaticParams(), AdstirVideoAds.getMediaUserID(), endPoint.get(EndPointType.INIT));
    }

    /**
     * Sets media user ID of the publisher. You may set a unique ID of the publisher's rewarded user your application.
     * Server side callback will work properly if you set the ID.
     *
     * @param userId userId of Media Side
     */
    public static void setMediaUserID(String userId) {
        // The ID is stored even when it fails the check below; a bad value only causes an error
        // log.
        AdstirVideoAds.userId = userId;

        // Allows one or more printable ASCII characters from 0x21 to 0x7E, so spaces and multibyte
        // characters fail. An empty string also fails, but null skips the check.
        String regrex = "^[\\x21-\\x7E]+$";
        if (userId != null && !userId.matches(regrex)) {
            Log.e(
                    "Video Reward allows single-byte alphanumeric, symbols in Media User ID. " +
                            "Server side callback will not work properly."
            );
        }
    }

}
