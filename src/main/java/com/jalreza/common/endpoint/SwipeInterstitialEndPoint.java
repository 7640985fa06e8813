/*
 * Holds two values per environment for swipe interstitial ads, indexed by EndPointName ordinal
 * across five tables from PRODUCTION to GREEN. AD is a quoted src attribute for a script,
 * identical in every table, while ADTAG is the ad host path that varies by environment. get(key)
 * reads the table for the environment set through EndPoint, and get() returns ADTAG.
 */
package com.jalreza.common.endpoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * スワイプインステルシャル広告用エンドポイント
 */
public class SwipeInterstitialEndPoint extends EndPointBase {
    /**
     * コンストラクタ
     */
    public SwipeInterstitialEndPoint() {
        // As in BannerEndPoint, inserting by ordinal only succeeds when these five names have
        // ordinals 0 through 4 in this order.
        endPoints = new ArrayList<HashMap<EndPointType, String>>() {
            {
                add(EndPointName.PRODUCTION.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        // AD stores the whole src="..." fragment, quotes included, not a bare URL.
                        put(EndPointType.AD, "src=\"https://js.ad-stir.com/js/adstir.js?20120726\"");
                        put(EndPointType.ADTAG, "");
                    }
                });
                add(EndPointName.STAGE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "src=\"https://js.ad-stir.com/js/adstir.js?20120726\"");
                        // ADTAG has no scheme; like the banner URLs, it starts with //.
                        put(EndPointType.ADTAG, "//stage-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.STAGE2.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "src=\"https://js.ad-stir.com/js/adstir.js?20120726\"");
                        put(EndPointType.ADTAG, "//stage2-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.BLUE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "src=\"https://js.ad-stir.com/js/adstir.js?20120726\"");
                        put(EndPointType.ADTAG, "//blue-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.GREEN.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "src=\"https://js.ad-stir.com/js/adstir.js?20120726\"");
                        put(EndPointType.ADTAG, "//green-ad.ad-stir.com/ad");
                    }
                });
            }
        };
    }

    /**
     * エンドポイントを取得
     *
     * @param key key
     * @return エンドポイント
     */
    @Override
    public String get(EndPointType key) {
        // An ordinal of 5 or higher for the current environment throws IndexOutOfBoundsException.
        return endPoints.get(EndPoint.getCurrentEndPoint().ordinal()).get(key);
    }

    public String get() {
        // Unlike BannerEndPoint.get(), which returns AD, the shortcut here returns ADTAG.
        return get(EndPointType.ADTAG);
    }
}
