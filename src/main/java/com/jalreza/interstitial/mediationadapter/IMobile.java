/*
 * Serves interstitial spots using ids read from config entries named IMobile. init stores the
 * publisherId, mediaId and spotId of each spot in three static maps keyed by spot number, then
 * marks initialisation as run. fetch looks up those ids and checks a per-spotId readiness cache;
 * if no cached success exists, it issues a load and polls the cache from a background thread for
 * up to 15 seconds, reporting the result on the UI thread. show plays a spot only when the cache
 * holds true for it. The static busy flag is shared by all instances and prevents loads and shows
 * from overlapping.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import c.a.a.a.a.c_2;
import c.a.a.a.a.g;
import c.a.a.a.a.h;

import com.jalreza.common.AdstirErrorNumber;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialParam;
import com.jalreza.interstitial.AdstirInterstitialSpot;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * i-mobile SDK mediation adapter class.
 */
public class IMobile extends AdapterBase {

    /** Adapter name in the config. */
    private static final String NAME = "IMobile";

    /**
     * Every spot read in init overwrites this value, so the last spot processed wins.
     */
    private static String apiKey;

    /**
     * These three maps are keyed by spot number and hold the publisherId, mediaId and spotId of
     * each spot; init fills them and fetch and show read them.
     */
    private static HashMap<Integer, String> spotListP = new HashMap<>();
    private static HashMap<Integer, String> spotListM = new HashMap<>();
    private static HashMap<Integer, String> spotListS = new HashMap<>();
    /**
     * Keyed by spotId, not spot number: true after a ready callback, false after a failure, and
     * absent when unknown or once a display has started.
     */
    private static HashMap<String, Boolean> spotLoading = new HashMap<>();

    // アダプタが許可されたタイプ
    private static String[] allowedTypes = {
            "instl"
    };

    private static boolean isAllowed = true;

    private static int initStatus = 0;  // init状態 {0:未初期化, 1:初期化実行済み, 2:初期化不要}

    public static int getInitStatus() {
        return initStatus;
    }

    /**
     * Set when a load or show begins; cleared when the poll reports, when an ad closes, or when a
     * show fails.
     */
    private static boolean isInstanceUsing = false;

    // [共通] SDKの各種コールバック
    //  SDK毎に実装が異なるので、見落としのないようにすること (それぞれspotNoを使用するとよい)
    private h getListener(final String sid) {
        // Each call builds a fresh listener with its own start flag, so onStart fires at most once
        // per listener whichever of show-completed or close arrives first.
        return new h() {
            boolean isOnAdShowCompleted = false;
            @Override
            public void onAdCliclkCompleted() {
                onClicked();
            }

            @Override
            public void onAdCloseCompleted() {
                // A close can arrive without a prior show callback, so onStart is sent here first
                // and the caller always sees start before finish and close.
                if (!isOnAdShowCompleted) {
                    isOnAdShowCompleted = true;
                    onStart();
                }

                AdstirVideoRewardResult result = new AdstirVideoRewardResult();
                result.setStatus(AdstirVideoRewardResult.Status.SHOWN);

                onFinished(result);
                onClose();

                // Clearing the flag on close frees the adapter for the next fetch or show.
                isInstanceUsing = false;
            }

            @Override
            public void onAdReadyCompleted() {
                synchronized (spotLoading) {
                    // The true stored here is what the fetch poll and show look for.
                    spotLoading.put(sid, true);
                }
            }

            @Override
            public void onAdShowCompleted() {
                synchronized (spotLoading) {
                    // Dropping the entry once display starts means a later fetch must load again
                    // instead of reusing a shown ad.
                    spotLoading.remove(sid);
                }

                if (!isOnAdShowCompleted) {
                    isOnAdShowCompleted = true;
                    onStart();
                }
            }

            @Override
            public void onFailed(c_2 imobileError) {
                Log.d(imobileError.toString());
                synchronized (spotLoading) {
                    // The stored false makes the poll report NoFill and makes show refuse the
                    // spot.
                    spotLoading.put(sid, false);
                }
            }
        };
    }

    /**
     * 初期化処理
     *
     * @param activity Activityinstance
     * @param configs  AdaptorConfig List
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        // Returns early when no available config matches this adapter's name and allowed types,
        // leaving initStatus unchanged.
        if (getAvailableConfigs(configs, NAME, allowedTypes).size() == 0) {
            Log.d("Skipping initialization of " + NAME);
            return;
        }
        try {
            for (AdstirInterstitialConfig config: configs) {
                if (config.getClassName().equals(NAME)) {
                    for (AdstirInterstitialSpot spot: config.getSpots()) {
                        final AdstirInterstitialParam params = spot.getParam();

                        apiKey = params.getParameter("apiKey");

                        synchronized (spotListP) {
                            spotListP.put(spot.getSpot(), params.getParameter("publisherId"));
                        }
                        synchronized (spotListM) {
                            spotListM.put(spot.getSpot(), params.getParameter("mediaId"));
                        }
                        synchronized (spotListS) {
                            spotListS.put(spot.getSpot(), params.getParameter("spotId"));
                        }
                    }
                }
            }

            // The maps are refilled on every call, but a status of 1 or 2 returns here before
            // setInitExec; an exception while reading configs is only logged and still leads to
            // setInitExec.
            if (IMobile.getInitStatus() == 1 || IMobile.getInitStatus() == 2) {
                Log.d("Skipping initialization of " + NAME);
                Log.d("initialization status is " + IMobile.getInitStatus());
                return;
            }
        } catch (Exception e) {
            Log.e(e);
        }

        Log.d("Initialization of " + NAME + " is successful");
        setInitExec();
    }

    public static boolean isAllowedAdapter() {
        return isAllowed;
    }

    public static void setInitAlready() {
        IMobile.initStatus = 2;
    }
    public static void setInitExec() {
        IMobile.initStatus = 1;
    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    /**
     * For both Interstitial and Reward Video Preload
     *
     * @param spot_no spot_no of loaded spot
     */
    @Override
    public void fetch(final int spot_no) {

        // 同時読み込み/同時再生を防ぐ
        if (isInstanceUsing) {
            // Another load or show is in progress somewhere, so Internal is reported at once
            // without touching the cache.
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }

        String pid;
        String mid;
        final String sid;

        synchronized (spotListP) {
            // A spot missing from any of the three maps, or mapped to null, fails with InvalidSpot
            // before any further call is made.
            if (!spotListP.containsKey(spot_no) || spotListP.get(spot_no) == null) {
                onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
                return;
            }
            pid = spotListP.get(spot_no);
        }

        synchronized (spotListM) {
            if (!spotListM.containsKey(spot_no) || spotListM.get(spot_no) == null) {
                onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
                return;
            }
            mid = spotListM.get(spot_no);
        }

        synchronized (spotListS) {
            if (!spotListS.containsKey(spot_no) || spotListS.get(spot_no) == null) {
                onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
                return;
            }
            sid = spotListS.get(spot_no);
        }

        g.a(activity, pid, mid, sid);

        synchronized (spotLoading) {
            // A cached success is returned at once. The busy flag was not set here, so nothing
            // needs to be reset. A cached failure is dropped so that a new load is issued below.
            if (spotLoading.containsKey(sid)) {
                if (spotLoading.get(sid)) {
                    onLoad(spot_no);
                    return;
                } else {
                    spotLoading.remove(sid);
                }
            }
        }

        // キャッシュなければ LOAD を発行、即時で返す

        isInstanceUsing = true;

        g.a(sid, getListener(sid));
        g.c(sid);

        // 最大15秒間、1秒毎にロード結果を確認する
        new Thread(new Runnable() {
            public void run() {
                // Up to 15 checks run one second apart, and the first entry found, true or false,
                // ends the loop; for example, a ready flag set after 3.5 seconds is seen on the
                // fifth check, at about 4 seconds.
                for (int i = 0; i < 15; i++) {
                    synchronized (spotLoading) {
                        if (spotLoading.containsKey(sid)) {
                            // The value is read under the lock and captured, so the UI-thread
                            // runnable never touches the map.
                            final boolean isReady = spotLoading.get(sid);

                            // UIスレッドで結果を通知する
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (isReady) {
                                        onLoad(spot_no);
                                    } else {
                                        onFailed(spot_no, getErrorCode(AdstirErrorNumber.NoFill));
                                    }

                                    // The busy flag is cleared only after the result has been
                                    // reported on the UI thread.
                                    isInstanceUsing = false;
                                }
                            });
                            return;
                        }
                    }
                    try {
                        // An interrupt is only printed, and polling continues with the next check.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Reached after all 15 checks find no entry, roughly 15 seconds after the load, so
                // Timeout is reported and the busy flag is released.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        isInstanceUsing = false;
                        onFailed(spot_no, getErrorCode(AdstirErrorNumber.Timeout));
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean show(int spotNo) {

        String sid;

        synchronized (spotListS) {
            if (!spotListS.containsKey(spotNo) || spotListS.get(spotNo) == null) {
                if (isInstanceUsing) {
                    onStartFailed(spotNo, getErrorCode(AdstirErrorNumber.FailedToPlayback));
                    return false;
                }
            }
            sid = spotListS.get(spotNo);
            // The busy flag is set before the readiness check; each failure branch below clears
            // it, and on success it stays set until the listener's close callback clears it.
            isInstanceUsing = true;
        }

        synchronized (spotLoading) {
            if (spotLoading.containsKey(sid)) {

                // Only a cached true plays, and a fresh listener is built here so its start flag
                // begins unset for this display.
                if (spotLoading.get(sid)) {     // 成功時は true
                    g.a(sid, getListener(sid));
                    g.a(activity, sid);
                    return true;
                } else {
                    onStartFailed(spotNo, getErrorCode(AdstirErrorNumber.FailedToPlayback));
                    isInstanceUsing = false;
                    return false;
                }
            } else {
                onStartFailed(spotNo, getErrorCode(AdstirErrorNumber.FailedToPlayback));
                isInstanceUsing = false;
                return false;
            }
        }
    }

    /**
     * This adapter supplies no SDK key and no rewarded-video callback URL.
     */
    @Override
    protected String getSdkKey() {
        return null;
    }

    @Override
    protected String getRewardedVideoCallbackUrl() {
        return null;
    }

    /**
     * Left empty, so destroy, resume and pause have no effect on the maps, the cache or the busy
     * flag.
     */
    @Override
    public void destroy() {

    }

    @Override
    public void resume(Activity activity) {

    }

    @Override
    public void pause() {

    }
}
