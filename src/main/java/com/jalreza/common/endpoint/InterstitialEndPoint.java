/*
 * Maps each EndPointType to a video ad URL for each of six environments: PRODUCTION, STAGE,
 * STAGE2, BLUE, GREEN and TEST1. The AD and INIT keys point at ad-serving hosts, and the other
 * nine keys point at event URLs under the tracking hosts. get first picks the table by the ordinal
 * of the environment set through EndPoint, then looks up the key. Every table defines the same
 * eleven keys, so for these keys a lookup never returns null; any other key, such as ADTAG,
 * returns null.
 */
package com.jalreza.common.endpoint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 動画用エンドポイント
 */
public class InterstitialEndPoint extends EndPointBase {
    /**
     * コンストラクタ
     */
    public InterstitialEndPoint() {
        // The tables are inserted by ordinal, so the constructor only succeeds when these six
        // names have ordinals 0 through 5 in this order. Otherwise add throws
        // IndexOutOfBoundsException.
        endPoints = new ArrayList<HashMap<EndPointType, String>>() {
            {
                add(EndPointName.PRODUCTION.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        // Production uses ad.ad-stir.com for AD and INIT, and tr.ad-stir.com under
                        // /video/reward/ for every event key.
                        put(EndPointType.AD, "https://ad.ad-stir.com/video/instl/dist");
                        put(EndPointType.INIT, "https://ad.ad-stir.com/video/init");
                        // The path names pair with the keys: INCENTIVE goes to fin, TRANSITION to
                        // clk, IMPRESSION to play, ON_LOAD to load, FAIL_LOAD to fload, FAIL_PLAY
                        // to fplay, CLOSE to close, FINISH to finish and FAIL_INCENTIVE to ffin.
                        put(EndPointType.INCENTIVE, "https://tr.ad-stir.com/video/reward/fin");
                        put(EndPointType.TRANSITION, "https://tr.ad-stir.com/video/reward/clk");
                        put(EndPointType.IMPRESSION, "https://tr.ad-stir.com/video/reward/play");
                        put(EndPointType.ON_LOAD, "https://tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://tr.ad-stir.com/video/reward/ffin");
                    }
                });
                // STAGE sends events to stage-tr.ad-stir.com with the same paths as production,
                // except TRANSITION, which goes to test.ad-stir.com/imp.gif.
                add(EndPointName.STAGE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "https://stage-ad.ad-stir.com/video/instl/dist");
                        put(EndPointType.INIT, "https://stage-ad.ad-stir.com/video/init");
                        put(EndPointType.INCENTIVE, "https://stage-tr.ad-stir.com/video/reward/fin");
                        put(EndPointType.TRANSITION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.IMPRESSION, "https://stage-tr.ad-stir.com/video/reward/play");
                        put(EndPointType.ON_LOAD, "https://stage-tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://stage-tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://stage-tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://stage-tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://stage-tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://stage-tr.ad-stir.com/video/reward/ffin");
                    }
                });
                // STAGE2 differs from STAGE only in the AD and INIT hosts; all nine event URLs are
                // the same as STAGE's.
                add(EndPointName.STAGE2.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "https://stage2-ad.ad-stir.com/video/instl/dist");
                        put(EndPointType.INIT, "https://stage2-ad.ad-stir.com/video/init");
                        put(EndPointType.INCENTIVE, "https://stage-tr.ad-stir.com/video/reward/fin");
                        put(EndPointType.TRANSITION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.IMPRESSION, "https://stage-tr.ad-stir.com/video/reward/play");
                        put(EndPointType.ON_LOAD, "https://stage-tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://stage-tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://stage-tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://stage-tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://stage-tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://stage-tr.ad-stir.com/video/reward/ffin");
                    }
                });
                // In BLUE, INCENTIVE, TRANSITION and IMPRESSION all go to
                // test.ad-stir.com/imp.gif. ON_LOAD through FAIL_INCENTIVE use the production
                // tracking host, so those events reach the same URLs as in PRODUCTION.
                add(EndPointName.BLUE.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "https://blue-ad.ad-stir.com/video/instl/dist");
                        put(EndPointType.INIT, "https://blue-ad.ad-stir.com/video/init");
                        put(EndPointType.INCENTIVE, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.TRANSITION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.IMPRESSION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.ON_LOAD, "https://tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://tr.ad-stir.com/video/reward/ffin");
                    }
                });
                // GREEN matches BLUE key for key; only the AD and INIT hosts differ.
                add(EndPointName.GREEN.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "https://green-ad.ad-stir.com/video/instl/dist");
                        put(EndPointType.INIT, "https://green-ad.ad-stir.com/video/init");
                        put(EndPointType.INCENTIVE, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.TRANSITION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.IMPRESSION, "https://test.ad-stir.com/imp.gif");
                        put(EndPointType.ON_LOAD, "https://tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://tr.ad-stir.com/video/reward/ffin");
                    }
                });
                // TEST1 takes AD and INIT from sample pages on test.ad-stir.com. Its INCENTIVE,
                // TRANSITION and IMPRESSION use stage-tr /video/instl/ paths instead of
                // /video/reward/, while the other six event keys match STAGE.
                add(EndPointName.TEST1.ordinal(), new HashMap<EndPointType, String>() {
                    {
                        put(EndPointType.AD, "https://test.ad-stir.com/test/video_reward/sample_we.php2");
                        put(EndPointType.INIT, "https://test.ad-stir.com/test/video_reward/sample_init.php2");
                        put(EndPointType.INCENTIVE, "https://stage-tr.ad-stir.com/video/instl/fin");
                        put(EndPointType.TRANSITION, "https://stage-tr.ad-stir.com/video/instl/clk");
                        put(EndPointType.IMPRESSION, "https://stage-tr.ad-stir.com/video/instl/play");
                        put(EndPointType.ON_LOAD, "https://stage-tr.ad-stir.com/video/reward/load");
                        put(EndPointType.FAIL_LOAD, "https://stage-tr.ad-stir.com/video/reward/fload");
                        put(EndPointType.FAIL_PLAY, "https://stage-tr.ad-stir.com/video/reward/fplay");
                        put(EndPointType.CLOSE, "https://stage-tr.ad-stir.com/video/reward/close");
                        put(EndPointType.FINISH, "https://stage-tr.ad-stir.com/video/reward/finish");
                        put(EndPointType.FAIL_INCENTIVE, "https://stage-tr.ad-stir.com/video/reward/ffin");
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
    public String get(final EndPointType key) {
        // When the current environment's ordinal is 6 or higher, there is no table for it and this
        // throws IndexOutOfBoundsException. Unlike the banner and swipe classes, there is no
        // no-argument shortcut here, so callers always name the key.
        return endPoints.get(EndPoint.getCurrentEndPoint().ordinal()).get(key);
    }
}
