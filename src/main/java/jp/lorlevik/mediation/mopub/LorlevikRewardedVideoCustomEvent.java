/*
 * Adapts a lorlevik rewarded video to MoPub's BaseAd flow. checkAndInitializeSdk builds the group
 * and unit config from the ad's extras. load then stores the activity and settings and either
 * reports an ad that is already loaded or requests one, and show plays it once it reports loaded.
 * The video instance is never kept in a field: getRewardedVideo looks it up again from config,
 * settings and the current activity on every call, so settings and loadActivity exist only after
 * load has run. The lorlevik listener callbacks forward load, impression, show, dismiss and reward
 * events to MoPub's listeners.
 */
package jp.lorlevik.mediation.mopub;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOULD_REWARD;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideo;
import jp.lorlevik.fluctsdk.LorlevikRewardedVideoSettings;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig2;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

/**
 * MoPub adapter that loads and shows a lorlevik rewarded video; it also acts as its own lifecycle
 * listener so the activity shown on can follow the app's resumed activity.
 */
public class LorlevikRewardedVideoCustomEvent extends BaseAd implements LorlevikRewardedVideo.Listener, LifecycleListener {
    private static final String TAG = "LorlevikRewardedVideoCustomEvent";

    /**
     * Set by checkAndInitializeSdk; while it is null, getRewardedVideo returns null and
     * getAdNetworkId returns an empty string.
     */
    @Nullable
    public LorlevikAdConfig2 config;
    /**
     * Held weakly so the adapter does not keep the load activity alive; onInvalidate clears it.
     */
    @Nullable
    public WeakReference<Activity> loadActivity = null;
    /**
     * Replaced on each onResume and cleared when that same activity is destroyed or on
     * onInvalidate.
     */
    @Nullable
    public WeakReference<Activity> resumedActivity = null;
    /**
     * Created in load from the ad unit; while it is null the instance is looked up without
     * settings.
     */
    @Nullable
    public LorlevikRewardedVideoSettings settings;

    // 再開中のActivityを優先し、なければロード時のActivityを返す。
    @Nullable
    public final Activity getActivity() {
        // Either reference may already have been collected, so a null get falls through to the
        // load activity, and the method returns null when both are gone or unset.
        Activity activity = resumedActivity != null ? resumedActivity.get() : null;
        if (activity != null) {
            return activity;
        }
        return loadActivity != null ? loadActivity.get() : null;
    }

    /**
     * Looks up the lorlevik instance by the config's group and unit ids for the current activity,
     * passing settings only once load has created them. It returns null without an activity or a
     * config, which load reports as a configuration error.
     */
    @Nullable
    public final LorlevikRewardedVideo getRewardedVideo() {
        Activity activity = getActivity();
        if (activity != null && config != null) {
            if (settings != null) {
                return LorlevikRewardedVideo.getInstance(config.getGroupId(), config.getUnitId(), activity, settings);
            }
            return LorlevikRewardedVideo.getInstance(config.getGroupId(), config.getUnitId(), activity);
        }
        return null;
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull AdData adData) {
        LorlevikAdHelper.initialize();

        // The ids come from the server extras; this SDK check itself always returns true.
        config = new LorlevikAdConfig2.LorlevikAdConfigBuilder()
                .setExtras(adData.getExtras())
                .build();
        return true;
    }

    @Override
    @NonNull
    public String getAdNetworkId() {
        // Joins the ids with an x, so group "100" and unit "200" give "100x200".
        return config != null ? (config.getGroupId() + "x" + config.getUnitId()) : "";
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        return this;
    }

    @Override
    public void load(@NonNull  Context context, @NonNull AdData adData) {
        // A non-activity context fails the load at once, because the lorlevik instance is created
        // from an activity.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }
        Activity activity = (Activity)context;
        // Impressions and clicks are reported by hand from the lorlevik callbacks below, so MoPub's
        // automatic tracking is turned off.
        setAutomaticImpressionAndClickTracking(false);

        // Kept as the fallback for getActivity when no resumed activity is known.
        loadActivity = new WeakReference<>(activity);

        // Stored before the lookup below so that the instance is requested with these settings.
        settings = LorlevikAdHelper.createSettings(adData.getAdUnit());

        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Rewarded Video Instance.");
        LorlevikRewardedVideo rewardedVideo = getRewardedVideo();
        if (rewardedVideo == null) {
            MoPubLog.log(LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG,"groupID or unitID is null or empty.");
            return;
        }
        // The listener is attached before loadAd so the load callbacks arrive at onLoaded or
        // onFailedToLoad here.
        rewardedVideo.setListener(this);

        // An instance that already holds an ad reports success at once and sends no new request.
        if (rewardedVideo.isAdLoaded()) {
            mLoadListener.onAdLoaded();
            MoPubLog.log(LOAD_SUCCESS, TAG);
        } else {
            rewardedVideo.loadAd(LorlevikAdHelper.createTargeting(adData.getAdUnit()));
            MoPubLog.log(LOAD_ATTEMPTED, TAG);
        }
    }

    @Override
    public void show() {
        // Looked up again rather than kept from load, now with whichever activity getActivity
        // prefers.
        LorlevikRewardedVideo rewardedVideo = getRewardedVideo();
        if (rewardedVideo != null && rewardedVideo.isAdLoaded()) {
            rewardedVideo.show();
            MoPubLog.log(SHOW_ATTEMPTED, TAG);
            return;
        }
        // With no instance or no loaded ad, the show fails with a playback error and nothing is
        // played.
        mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        MoPubLog.log(SHOW_FAILED, TAG,
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onCreate(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onResume(@NonNull Activity activity) {
        // The latest resumed activity replaces the previous one, so getActivity follows it.
        resumedActivity = new WeakReference<>(activity);
    }

    @Override
    public void onPause(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }

    @Override
    public void onDestroy(@NonNull Activity activity) {
        if (resumedActivity == null) {
            return;
        }
        Activity resumed = resumedActivity.get();
        // Only the destruction of the held activity clears the reference; destroying any other
        // activity leaves it in place.
        if (resumed == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {

    }

    @Override
    public void onInvalidate() {
        // With both references dropped, getActivity returns null, so a later show finds no
        // instance and fails.
        loadActivity = null;
        resumedActivity = null;
    }

    /*
     * LorlevikRewardedVideo.Listener implementation
     */

    @Override
    public void onLoaded(String groupId, String unitId) {
        mLoadListener.onAdLoaded();
        MoPubLog.log(LOAD_SUCCESS, TAG);
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
        // The lorlevik code is mapped to a MoPub code so the load failure carries a matching
        // reason.
        MoPubErrorCode mopubErrorCode = LorlevikAdHelper.toMoPubErrorCode(errorCode);
        mLoadListener.onAdLoadFailed(mopubErrorCode);
        MoPubLog.log(LOAD_FAILED, TAG,
                mopubErrorCode.getIntCode(),
                mopubErrorCode);
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
        // A playback failure is also reported as a dismissal, so MoPub treats the ad as closed.
        mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        mInteractionListener.onAdDismissed();
        MoPubLog.log(SHOW_FAILED, TAG,
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        // The video start is what counts as the impression.
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        // Being shown is reported when the video opens, separately from the impression sent at
        // start.
        mInteractionListener.onAdShown();
        MoPubLog.log(SHOW_SUCCESS, TAG);

        MoPubLog.log(DID_APPEAR, TAG);
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        mInteractionListener.onAdDismissed();
        MoPubLog.log(DID_DISAPPEAR, TAG);
    }

    @Override
    public void onShouldReward(String groupId, String unitId) {
        // The reward carries amount 0 and an empty name; no amount or currency comes from lorlevik
        // here.
        final int amount = 0;
        final String name = "";

        MoPubReward reward = MoPubReward.success(name, amount);
        mInteractionListener.onAdComplete(reward);
        MoPubLog.log(SHOULD_REWARD, TAG,
                amount,
                name);
    }
}
