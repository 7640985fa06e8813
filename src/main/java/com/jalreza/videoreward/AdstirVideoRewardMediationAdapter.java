/*
 * Lets the Google Mobile Ads mediation layer serve adstir rewarded videos. initialize checks for
 * an Activity, reads the "parameter" server value into AdstirMediationParams and starts
 * AdstirVideoAds. loadAd then creates an AdstirVideoReward for one spot from the same kind of
 * parameter, and the listener built by getAdstirVideoRewardListener turns its callbacks into
 * mediation callbacks. initialize must run first, because loadAd uses the Activity and the
 * listener that it stores. Lifecycle calls are forwarded to the current ad, and showVideo plays it
 * only when the ad reports it can be shown.
 */
package com.jalreza.videoreward;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalreza.common.AdstirMediationParams;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirVideoAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdAdapter;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

public class AdstirVideoRewardMediationAdapter implements MediationRewardedVideoAdAdapter {

    private MediationRewardedVideoAdListener mediationRewardedVideoAdListener;
    private Context context;
    private int[] spotNos = {};
    /**
     * Set only after AdstirVideoAds.init has been called. It stays false when the Activity check
     * or parameter parsing fails.
     */
    private boolean adstirInited = false;
    private AdstirVideoReward adstirVideoReward;

    @Override
    public void initialize(Context context, MediationAdRequest mediationAdRequest, String userId, MediationRewardedVideoAdListener mediationRewardedVideoAdListener, Bundle serverParameters, Bundle networkExtras) {

        // A non-Activity context fails initialization with the invalid-request code before
        // anything is stored.
        if (!(context instanceof Activity)) {
            Log.e("adstir SDK requires an Activity context to initialize");
            mediationRewardedVideoAdListener.onInitializationFailed(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        this.context = context;
        this.mediationRewardedVideoAdListener = mediationRewardedVideoAdListener;
        String serverParameter = serverParameters.getString("parameter");
        AdstirMediationParams params;

        try {
            params = new AdstirMediationParams(serverParameter);
        } catch (Exception e) {
            // A bad parameter string is reported through onAdFailedToLoad, and initialization is
            // not marked as done.
            Log.e(e);
            mediationRewardedVideoAdListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        // 初期化する
        AdstirVideoAds.init((Activity) context, params.getMediaId(), params.getSpotNos());
        adstirInited = true;

        mediationRewardedVideoAdListener.onInitializationSucceeded(this);
    }

    @Override
    public boolean isInitialized() {
        return adstirInited;
    }

    @Override
    public void loadAd(MediationAdRequest mediationAdRequest, Bundle serverParameters, Bundle networkExtras) {
        // Parsed again on every load, so a load can name a different media id or spot than
        // initialize used.
        String serverParameter = serverParameters.getString("parameter");
        AdstirMediationParams params;

        try {
            params = new AdstirMediationParams(serverParameter);
        } catch (Exception e) {
            Log.e(e);
            mediationRewardedVideoAdListener.onAdFailedToLoad(this, AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Each load builds a new AdstirVideoReward and replaces the field, so later lifecycle,
        // show and reward calls act on the newest ad.
        adstirVideoReward = new AdstirVideoReward((Activity) context, params.getMediaId(), params.getSpotNo());
        adstirVideoReward.setAdstirVideoRewardListener(getAdstirVideoRewardListener(mediationRewardedVideoAdListener));

        adstirVideoReward.load();

    }

    @Override
    public void onDestroy() {
        // Null until loadAd has created the ad.
        if (adstirVideoReward != null) {
            adstirVideoReward.destroy();
        }
    }

    @Override
    public void onPause() {
        // Pause and resume are forwarded only once an ad exists, as in onDestroy.
        if (adstirVideoReward != null) {
            adstirVideoReward.pause();
        }
    }

    @Override
    public void onResume() {
        if (adstirVideoReward != null) {
            adstirVideoReward.resume();
        }
    }

    @Override
    public void showVideo() {
        // When nothing can be shown, the only result is a log line, and no mediation callback is
        // made.
        if (adstirVideoReward.canShow()) {
            adstirVideoReward.showRewardVideo();
        } else {
            Log.i("No ads to show.");
        }
    }

    private AdstirVideoRewardListener getAdstirVideoRewardListener(final MediationRewardedVideoAdListener mediationListener) {

        return new AdstirVideoRewardListener() {

            // No mediation callback is sent for a failed start, a canceled reward or a finished
            // video.
            @Override
            public void onStartFailed(int spotNo) {

            }

            @Override
            public void onStart(int spotNo) {
                mediationListener.onVideoStarted(AdstirVideoRewardMediationAdapter.this);
            }

            @Override
            public void onRewardCanceled(int spotNo) {

            }

            @Override
            public void onReward(int spotNo) {
                // The reward amount and type are read from adstirVideoReward when the mediation
                // layer asks for them, using whichever ad the field holds at that moment.
                mediationListener.onRewarded(AdstirVideoRewardMediationAdapter.this, new RewardItem() {

                    @Override
                    public int getAmount() {
                        try {
                            // The amount arrives as a string. "10" gives 10, while "1.5", null or
                            // an empty value falls back to 1.
                            return Integer.parseInt(adstirVideoReward.getRewardAmount());
                        } catch(Throwable e) {
                            Log.i("adstir amount is not Int. return default amount 1");
                        }
                        return 1;
                    }

                    @Override
                    public String getType() {
                        // A null currency is reported as an empty string.
                        return adstirVideoReward.getRewardCurrency() != null ? adstirVideoReward.getRewardCurrency() : "";
                    }

                });
            }

            @Override
            public void onLoad(int spotNo) {
                mediationListener.onAdLoaded(AdstirVideoRewardMediationAdapter.this);
            }

            @Override
            public void onFinished(int spotNo) {

            }

            @Override
            public void onFailed(int spotNo) {
                // onFailed carries only the spot number, so each failure is passed to mediation as
                // no fill.
                mediationListener.onAdFailedToLoad(AdstirVideoRewardMediationAdapter.this, AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void onClose(int spotNo) {
                mediationListener.onAdClosed(AdstirVideoRewardMediationAdapter.this);
            }
        };
    }

}
