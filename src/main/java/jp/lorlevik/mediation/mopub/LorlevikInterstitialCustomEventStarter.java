/*
 * Plugs a Lorlevik interstitial video starter into MoPub's BaseAd flow. Parameters come from the
 * ad extras in checkAndInitializeSdk. load checks them and the context, then builds the starter
 * with a listener that turns its load, play, click and close events into MoPub listener calls.
 * show plays the loaded ad on the last resumed activity, or else on the load activity, both held
 * weakly. onInvalidate clears the starter and the activity references, so a later show fails with
 * a playback error.
 */
package jp.lorlevik.mediation.mopub;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import java.lang.ref.WeakReference;

import jp.lorlevik.fluctsdk.BidLiftFullscreenVideoStarter;
import jp.lorlevik.fluctsdk.BidLiftVideoInterstitialStarter;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventDataProvider;
import jp.lorlevik.fluctsdk.shared.logevent.LogEventRecorder;
import jp.lorlevik.mediation.mopub.internal.AdParams;
import jp.lorlevik.mediation.mopub.internal.MediationUtils;

/**
 * MoPub adapter that loads and shows a Lorlevik interstitial video through
 * BidLiftVideoInterstitialStarter, forwarding its callbacks to the MoPub load and interaction
 * listeners.
 */
public class LorlevikInterstitialCustomEventStarter extends BaseAd {
    public static final String TAG = "LorlevikInterstitialCustomEventStarter";

    /**
     * Assigned by load only; null before loading and after onInvalidate.
     */
    @Nullable
    public BidLiftVideoInterstitialStarter starter;
    /**
     * Held weakly so the adapter does not keep activities alive; get() may return null after the
     * activity is collected.
     */
    @Nullable
    public WeakReference<Activity> loadActivityRef = null;
    @Nullable
    public WeakReference<Activity> resumedActivityRef = null;
    @Nullable
    public AdParams config;

    @Override
    public boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity, @NonNull final AdData adData) {
        MediationUtils.initializeSdk();

        // load depends on this value: a null config makes load fail with a configuration error.
        this.config = new AdParams.Builder().setExtras(adData.getExtras()).build();
        return true;
    }

    @Override
    @NonNull
    public String getAdNetworkId() {
        // Example: group 1000, unit 2000 and price point 300 yield "1000x2000x300". An empty
        // string is returned while config is null.
        return config != null ? config.getGroupId() + "x" + config.getUnitId() + "x" + config.getPricePoint() : "";
    }

    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        return new LifecycleListener() {
            @Override
            public void onCreate(@NonNull Activity activity) {}

            @Override
            public void onStart(@NonNull Activity activity) {}

            @Override
            public void onPause(@NonNull Activity activity) {}

            @Override
            public void onStop(@NonNull Activity activity) {}

            @Override
            public void onBackPressed(@NonNull Activity activity) {}

            @Override
            public void onRestart(@NonNull Activity activity) {}

            @Override
            public void onResume(@NonNull Activity activity) {
                // Overwritten on every resume, so show targets whichever activity resumed most
                // recently.
                resumedActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onDestroy(@NonNull Activity activity) {
                if (resumedActivityRef == null) {
                    return;
                }

                // The reference is dropped only if it points at the activity being destroyed;
                // other destroyed activities do not affect it.
                if (resumedActivityRef.get() == activity) {
                    resumedActivityRef = null;
                }
            }
        };
    }

    // Prefers the last resumed activity, falling back to the one used for loading.
    @Nullable
    public final Activity getCurrentActivity() {
        if (resumedActivityRef != null) {
            // The weak reference can outlive its activity, so a null result falls through to the
            // load activity.
            Activity activity = resumedActivityRef.get();
            if (activity != null) {
                return activity;
            }
        }
        return loadActivityRef != null ? loadActivityRef.get() : null;
    }

    public final boolean isStarterLoaded() {
        // Requires both a constructed starter and a loaded ad as reported by the starter.
        return starter != null && starter.isAdLoaded();
    }

    @Override
    public void load(@NonNull final Context context, @NonNull final AdData adData) {
        // Each guard logs LOAD_FAILED, notifies the load listener with ADAPTER_CONFIGURATION_ERROR
        // and returns before touching any field.
        if (config == null) {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR
            );
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // The starter's load and show calls need an Activity, so any other Context is rejected.
        if (!(context instanceof Activity)) {
            MoPubLog.log(
                    MoPubLog.AdapterLogEvent.LOAD_FAILED,
                    TAG,
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
                    MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR
            );
            mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "lorlevik need activity.");
            return;
        }

        // Impressions and clicks are reported by hand from onStarted and onClicked, so MoPub's
        // automatic tracking is disabled.
        setAutomaticImpressionAndClickTracking(false);
        Activity activity = (Activity) context;

        loadActivityRef = new WeakReference<>(activity);

        MoPubLog.log(MoPubLog.AdapterLogEvent.CUSTOM, TAG, "Creating a Lorlevik Video Interstitial Starter Instance.");
        BidLiftFullscreenVideoStarter.Listener starterListener = new BidLiftFullscreenVideoStarter.Listener() {
            @Override
            public void onLoad() {
                mLoadListener.onAdLoaded();
                MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_SUCCESS, TAG);
            }

            @Override
            public void onFailedToLoad(String message, LorlevikErrorCode errorCode) {
                // The Lorlevik error code is mapped through MediationUtils, while the message is
                // only logged.
                mLoadListener.onAdLoadFailed(MediationUtils.toMoPubErrorCode(errorCode));
                MoPubLog.log(MoPubLog.AdapterLogEvent.LOAD_FAILED, TAG, message);
            }

            @Override
            public void onStarted() {
                mInteractionListener.onAdImpression();
            }

            @Override
            public void onClicked() {
                mInteractionListener.onAdClicked();
                MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, TAG);
            }

            @Override
            public void onClosed() {
                mInteractionListener.onAdDismissed();
                MoPubLog.log(MoPubLog.AdapterLogEvent.DID_DISAPPEAR, TAG);
            }

            @Override
            public void onOpened() {
                mInteractionListener.onAdShown();
                MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_SUCCESS, TAG);
                MoPubLog.log(MoPubLog.AdapterLogEvent.DID_APPEAR, TAG);
            }

            @Override
            public void onFailedToPlay(String message, LorlevikErrorCode errorCode) {
                // Failure is reported before dismissal, so the interaction listener sees both, in
                // that order.
                mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
                mInteractionListener.onAdDismissed();
                MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, TAG, message);
            }

            // No reward is forwarded for this interstitial.
            @Override
            public void onShouldReward() {}
        };

        // Unlike the optimizer variant, targeting goes to the constructor, and log event
        // singletons are fetched with the application context. The activity is passed only to
        // load.
        starter = new BidLiftVideoInterstitialStarter(
                config.getGroupId(),
                config.getUnitId(),
                config.getPricePoint(),
                starterListener,
                MediationUtils.createSettings(adData.getAdUnit()),
                MediationUtils.createTargeting(adData.getAdUnit()),
                LogEventDataProvider.getInstance(activity.getApplicationContext()),
                LogEventRecorder.getInstance(activity.getApplicationContext()));

        // Every load creates a fresh starter, replacing any previous instance.
        starter.load(activity);
    }

    @Override
    public void onInvalidate() {
        // config survives invalidation, so getAdNetworkId keeps returning the same identifier.
        starter = null;
        loadActivityRef = null;
        resumedActivityRef = null;
    }

    @Override
    public void show() {
        Activity activity = getCurrentActivity();
        // A missing ad or a missing activity is reported as VIDEO_PLAYBACK_ERROR without calling
        // the starter.
        if (!isStarterLoaded() || activity == null) {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_FAILED, TAG, MoPubErrorCode.VIDEO_PLAYBACK_ERROR.getIntCode(), MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            return;
        }

        // Only the attempt is logged here; the shown and appeared events come later through
        // onOpened.
        starter.show(activity);
        MoPubLog.log(MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, TAG);
    }
}
