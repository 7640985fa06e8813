/*
 * Holds the banner ad URL for each EndPointName and returns the one for the environment currently
 * chosen through EndPoint's static setting. The list is indexed by enum ordinal and has five
 * tables: PRODUCTION, STAGE, STAGE2, BLUE and GREEN. get() is a shortcut for the AD key.
 */
package com.jalreza.common.endpoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * バナー広告用エンドポイント
 */
public class BannerEndPoint extends EndPointBase {
    /**
     * コンストラクタ
     */
    public BannerEndPoint() {
        // add(index, element) needs index <= size, so these inserts only succeed when the five
        // names have ordinals 0 through 4 in this order; otherwise the constructor throws
        // IndexOutOfBoundsException.
        endPoints = new ArrayList<HashMap<EndPointType, String>>() {
            {
                add(EndPointName.PRODUCTION.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "");
                    }
                });
                add(EndPointName.STAGE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        // Non-production URLs have no scheme and start with //.
                        put(EndPointType.AD, "//stage-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.STAGE2.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "//stage2-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.BLUE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "//blue-ad.ad-stir.com/ad");
                    }
                });
                add(EndPointName.GREEN.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "//green-ad.ad-stir.com/ad");
                    }
                });
            }
        };
    }

    /**
     * エンドポイントを取得
     *
     * @param key key
     * @return String エンドポイント
     */
    @Override
    public String get(final EndPointType key) {
        // If the current name has an ordinal of 5 or more, there is no table for it and this
        // throws IndexOutOfBoundsException; a key not put in the table returns null.
        return endPoints.get(EndPoint.getCurrentEndPoint().ordinal()).get(key);
    }

    public String get() {
        return get(EndPointType.AD);
    }
}
