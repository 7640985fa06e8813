/*
 * Adapts a Lorlevik rewarded-video starter to the MoPub BaseAd contract. checkAndInitializeSdk
 * builds the config from the ad data extras. load then needs that config and an Activity; it
 * creates the starter with a listener that forwards each Lorlevik callback to MoPub's load or
 * interaction listener, and starts loading. show plays the ad on the most recently resumed
 * Activity, or else on the load Activity; load and the lifecycle listener keep both as weak
 * references. onInvalidate drops the starter and both references.
 */
package jp.lorlevik.mediation.mopub;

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
import java.util.Locale;
import java.util.Map;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftRewardedVideoStarter;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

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
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;

public class LorlevikRewardedVideoCustomEventStarter extends BaseAd {
    public static final String TAG = "LorlevikRewardedVideoCustomEventStarter";
    /**
     * The Activity passed to load, held weakly so the adapter does not keep it reachable; used by
     * show only when no resumed Activity is available.
     */
    @Nullable public WeakReference<Activity> loadActivityRef = null;
    /**
     * Set on every onResume by the lifecycle listener, and cleared in onDestroy only when that
     * same Activity is destroyed; show prefers it over loadActivityRef.
     */
    @Nullable public WeakReference<Activity> resumedActivityRef = null;
    /**
     * Null until checkAndInitializeSdk runs; load treats a null config as a configuration error
     * and stops.
     */
    @Nullable public LorlevikAdConfig config;
    /**
     * Replaced by a new instance on each successful pass through load and cleared by onInvalidate;
     * show reaches it only through isStarterLoaded.
     */
    @Nullable public BidLiftRewardedVideoStarter starter;

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        LorlevikAdHelper.initializeSdk();

        final Map<String, String> extras = adData.getExtras();
        // The config is rebuilt from the extras of each request. The method returns true
        // regardless, so any problem with the config surfaces later in load.
        config = new LorlevikAdConfig.Builder().extras(extras).build();
        return true;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        // Joins the three config values with "x". For example, group "g1", unit "u2" and price
        // point "p3" give "g1xu2xp3"; before a config exists the id is an empty string.
        return (config != null ?
                    String.format(Locale.US, "%sx%sx%s", config.getGroupId(), config.getUnitId(), config.getPricePoint())
                    :
                    "");
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        // Each call returns a new listener. Only onResume and onDestroy act, tracking the
        // foreground Activity that show needs.
        return new LifecycleListener() {
            @Override
            public void onCreate(@NonNull Activity activity) {

            }

            @Override
            public void onStart(@NonNull Activity activity) {

            }

            @Override
            public void onPause(@NonNull Activity activity) {

            }

            @Override
            public void onResume(@NonNull Activity activity) {
                resumedActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onStop(@NonNull Activity activity) {

            }

            @Override
            public void onRestart(@NonNull Activity activity) {

            }

            @Override
            public void onDestroy(@NonNull Activity activity) {
                if (resumedActivityRef == null) {
                    return;
                }
                // The identity check means destroying some other Activity leaves the reference to
                // the resumed one intact.
                if (resumedActivityRef.get() == activity) {
                    resumedActivityRef = null;
                }
            }

            @Override
            public void onBackPressed(@NonNull Activity activity) {

            }
        };
    }
     /**
      * Returns the last resumed Activity while it is still reachable. If that reference is absent
      * or already cleared, it falls back to the Activity given to load, and it returns null when
      * neither remains.
      */
     @Nullable
    public final Activity getCurrentActivity() {
        // First, try to get the resumed activity
        Activity currentActivity = null;
        if (resumedActivityRef != null) {
            currentActivity = resumedActivityRef.get();
        }
        if (currentActivity != null) {
            return currentActivity;
        }

        // If we didn't have a resumed activity, fall back to loadActivityRef
        if (loadActivityRef != null) {
            currentActivity = loadActivityRef.get();
        }
        return currentActivity;
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        if (config == null) {
            MoPubLog.log(LOAD_FAILED, TAG, ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }
        // The Lorlevik starter loads and shows against an Activity, so a plain application Context
        // fails the load with a configuration error.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, TAG, ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, TAG, "lorlevik need activity.");
            return;
        }
        // Automatic tracking is off because impressions and clicks are reported explicitly from
        // the starter's onStarted and onClicked callbacks below.
        setAutomaticImpressionAndClickTracking(false);
        final Activity activity = (Activity) context;
        loadActivityRef = new WeakReference<>(activity);


        MoPubLog.log(CUSTOM, TAG, "Creating a Lorlevik Rewarded Video Starter Instance.");
        // Load events go to mLoadListener and playback events to mInteractionListener, each paired
        // with the matching MoPub log event.
        final BidLiftFullscreenVideoStarter.Listener listener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(LOAD_SUCCESS, TAG);
            }

            @Override
            public void onStarted() {
                // The impression is reported when playback starts, separately from the shown event
                // sent in onOpened.
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(SHOW_SUCCESS, TAG);
                MoPubLog.log(DID_APPEAR, TAG);
            }

            @Override
            public void onShouldReward() {
                // The reward carries an empty label and an amount of 0 on every grant; nothing
                // from the Lorlevik callback is passed through.
                final MoPubReward reward = MoPubReward.success("", 0);
                mInteractionListener.onAdComplete(reward);
                MoPubLog.log(SHOULD_REWARD, TAG, 0, "");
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
            public void onFailedToPlay(String movieId, LorlevikErrorCode errorCode) {
                // A playback failure reports the error and then a dismissal, so MoPub sees the ad
                // close even though it never played.
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                mInteractionListener.onAdDismissed();
                MoPubLog.log(SHOW_FAILED, TAG, movieId);
            }

            @Override
            public void onFailedToLoad(String movieId, LorlevikErrorCode errorCode) {
                // The Lorlevik error code is translated by the helper, while the movie id is only
                // logged.
                mLoadListener.onAdLoadFailed(LorlevikAdHelper.toMoPubErrorCode(errorCode));
                MoPubLog.log(LOAD_FAILED, TAG, movieId);
            }
        };

        // Each load builds a fresh starter from the config and the ad unit's parameters. The log
        // event provider and recorder are obtained with the application context, not the Activity.
        starter = new BidLiftRewardedVideoStarter(
                config.getGroupId(),
                config.getUnitId(),
                config.getPricePoint(),
                listener,
                LorlevikAdHelper.adUnitParameter(adData.getAdUnit()),
                LorlevikAdHelper.adUnitExtraParameter(adData.getAdUnit()),
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext())
        );
        starter.load(activity);
    }

    /**
     * False before any load and after onInvalidate, so show then takes its failure branch.
     */
    public final boolean isStarterLoaded() {
        return starter != null && starter.isAdLoaded();
    }

    @Override
    public void onInvalidate() {
        // After these are cleared, isStarterLoaded is false and getCurrentActivity returns null,
        // so a later show reports a playback error.
        starter = null;
        loadActivityRef = null;
        resumedActivityRef = null;
    }

    @Override
    public void show() {
        Activity activity = getCurrentActivity();
        // Both a loaded starter and a reachable Activity are required; otherwise no starter call
        // is made and the show fails with a playback error.
        if (isStarterLoaded() && activity != null) {
            starter.show(activity);
            MoPubLog.log(SHOW_ATTEMPTED, TAG);
        } else {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(SHOW_FAILED, TAG, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
