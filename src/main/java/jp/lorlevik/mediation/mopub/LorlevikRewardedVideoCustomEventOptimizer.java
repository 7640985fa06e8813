/*
 * Loads and shows a lorlevik rewarded video through a BidLiftRewardedVideoOptimizer built from a
 * group id, unit id and price point. checkAndInitializeSdk must run before load, because load
 * fails at once while config is null. load keeps a weak reference to its activity, creates the
 * optimizer with a listener that forwards load, impression, show, click, dismiss and reward events
 * to MoPub, and starts the request. show plays the ad on the activity that getActivity prefers,
 * which the listener from getLifecycleListener keeps current. onInvalidate drops the optimizer and
 * both activity references, after which show reports a playback failure.
 */
package jp.lorlevik.mediation.mopub;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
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

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoOptimizer;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoOptimizer;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

/**
 * MoPub adapter that shows a lorlevik rewarded video through a BidLift optimizer, using group, unit
 * and price point from the ad's extras.
 */
public class LorlevikRewardedVideoCustomEventOptimizer extends BaseAd {
    public static final String TAG = LorlevikRewardedVideoCustomEventOptimizer.class.getSimpleName();

    /**
     * Created anew by each load and dropped by onInvalidate; show works only while it is set and
     * reports a loaded ad.
     */
    @Nullable
    public BidLiftRewardedVideoOptimizer optimizer;
    /**
     * Set by checkAndInitializeSdk; load refuses to run while it is null.
     */
    @Nullable
    public LorlevikAdConfig config;
    /**
     * Held weakly; it is the fallback for getActivity when no resumed activity is known.
     */
    @Nullable
    public WeakReference<Activity> loadActivity = null;
    /**
     * Written by the lifecycle listener and cleared when that activity is destroyed or on
     * onInvalidate.
     */
    @Nullable
    public WeakReference<Activity> resumedActivity = null;

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity activity, @NonNull AdData adData) {
        LorlevikAdHelper.initialize();

        config = new LorlevikAdConfig.Builder()
                .setExtras(adData.getExtras())
                .build();
        return true;
    }

    @Override
    @NonNull
    public String getAdNetworkId() {
        // Joins group, unit and price point with an x, so "100", "200" and "50" give "100x200x50".
        return config != null ? (config.getGroupId() + "x" + config.getUnitId() + "x" + config.getPricePoint()) : "";
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // A new listener object is made on each call, but each one writes to this adapter's
        // resumedActivity field.
        return new LifecycleListener() {

            @Override
            public void onCreate(@NonNull Activity activity) {

            }

            @Override
            public void onStart(@NonNull Activity activity) {

            }

            @Override
            public void onResume(@NonNull Activity activity) {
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
                // Only the destruction of the held activity clears it; other activities being
                // destroyed leave it unchanged.
                if (resumed == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onBackPressed(@NonNull Activity activity) {

            }
        };
    }

    // 再開中のActivityを優先し、なければロード時のActivityを返す。
    @Nullable
    public final Activity getActivity() {
        // A reference cleared by garbage collection reads as null and falls through, so the method
        // returns null when both references are gone or unset.
        Activity activity = resumedActivity != null ? resumedActivity.get() : null;
        if (activity != null) {
            return activity;
        }
        return loadActivity != null ? loadActivity.get() : null;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // A null config fails the load before anything else, with a message naming the three
        // values it needs.
        if (config == null) {
            MoPubLog.log(LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }
        // The optimizer loads on an activity, so a non-activity context also fails with a
        // configuration error.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }
        Activity activity = (Activity)context;
        // Automatic tracking is off because the listener below reports impressions and clicks
        // itself.
        setAutomaticImpressionAndClickTracking(false);

        loadActivity = new WeakReference<>(activity);
        

        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Rewarded Video Optimizer Instance.");
        // Load callbacks go to mLoadListener, and every other event goes to mInteractionListener.
        BidLiftFullscreenVideoOptimizer.Listener lorlevikListener = new BidLiftFullscreenVideoOptimizer.Listener() {

            @Override
            public void onLoaded() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(LOAD_SUCCESS, TAG);
            }

            @Override
            public void onFailedToLoad(String optResult, LorlevikErrorCode errorCode) {
                MoPubErrorCode mopubErrorCode = LorlevikAdHelper.toMoPubErrorCode(errorCode);
                mLoadListener.onAdLoadFailed(mopubErrorCode);
                // The optimizer's result string is logged in place of the MoPub code.
                MoPubLog.log(LOAD_FAILED, TAG, optResult);
            }

            @Override
            public void onStarted() {
                // The video start counts as the impression, separately from onOpened.
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(SHOW_SUCCESS, TAG);

                MoPubLog.log(DID_APPEAR, TAG);
            }

            @Override
            public void onClicked() {
                mInteractionListener.onAdClicked();
                MoPubLog.log(CLICKED, TAG);
            }

            @Override
            public void onClosed() {
                mInteractionListener.onAdDismissed();
                MoPubLog.log(DID_DISAPPEAR, TAG);
            }

            @Override
            public void onShouldReward() {
                // The reward has amount 0 and an empty name because this callback carries no
                // reward values.
                final int amount = 0;
                final String name = "";

                MoPubReward reward = MoPubReward.success(name, amount);
                mInteractionListener.onAdComplete(reward);
                MoPubLog.log(SHOULD_REWARD, TAG,
                        amount,
                        name);
            }

            @Override
            public void onFailedToPlay(String optResult, LorlevikErrorCode errorCode) {
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                // A playback failure is followed by a dismissal so that MoPub treats the ad as
                // closed.
                mInteractionListener.onAdDismissed();
                MoPubLog.log(SHOW_FAILED, TAG, optResult);
            }
        };

        // Built on the application context, while load and show each receive an activity; settings
        // and targeting both come from the ad unit.
        optimizer = new BidLiftRewardedVideoOptimizer(
                config.getGroupId(), config.getUnitId(), config.getPricePoint(), lorlevikListener,
                LorlevikAdHelper.createSettings(adData.getAdUnit()),
                activity.getApplicationContext());

        optimizer.load(activity, LorlevikAdHelper.createTargeting(adData.getAdUnit()));
    }

    public final boolean isOptimizerLoaded() {
        // False before load, after onInvalidate, or while the optimizer holds no ad.
        return optimizer != null && optimizer.isAdLoaded();
    }

    @Override
    public void onInvalidate() {
        optimizer = null;
        loadActivity = null;
        resumedActivity = null;
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        // Both a loaded ad and a live activity are needed; without either, the show fails with a
        // playback error.
        if (!isOptimizerLoaded() || activity == null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, TAG,
                    MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(),
                    MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return;
        }
        // This activity may differ from the one used at load, because getActivity prefers the
        // resumed activity.
        optimizer.show(activity);
        MoPubLog.log(SHOW_ATTEMPTED, TAG);
    }
}
