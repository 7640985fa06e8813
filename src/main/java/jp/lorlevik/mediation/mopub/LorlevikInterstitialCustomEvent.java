/*
 * Bridges a Lorlevik video interstitial into MoPub's full-screen flow. checkAndInitializeSdk()
 * must run before load(), because it builds the config that getInterstitial() needs; without that
 * config, load() fails with a configuration error. load() and show() each fetch the interstitial
 * through getInterstitial(), which combines the config and optional video settings with the best
 * live activity, tracked weakly through load() and the lifecycle callbacks. The interstitial's
 * listener callbacks, implemented here, map its load, start, open, close and play-failure events
 * onto MoPub's load and interaction listeners.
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

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitial;
import jp.lorlevik.fluctsdk.LorlevikVideoInterstitialSettings;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig2;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_APPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.DID_DISAPPEAR;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;

/**
 * MoPub interstitial adapter for Lorlevik video. It keeps activities only as weak references so the
 * adapter never keeps a finished activity alive.
 */
public class LorlevikInterstitialCustomEvent extends BaseAd implements LorlevikVideoInterstitial.Listener, LifecycleListener {

    /**
     * Set in load() from its Activity context; used as the fallback when no resumed activity is
     * still alive.
     */
    @Nullable
    public WeakReference<Activity> loadActivity = null;

    /**
     * Replaced by onResume() and cleared by onDestroy() only for the same activity; onInvalidate()
     * clears both references.
     */
    @Nullable
    public WeakReference<Activity> resumedActivity = null;

    /**
     * Optional; when null, getInterstitial() uses the getInstance overload without settings.
     */
    @Nullable
    public LorlevikVideoInterstitialSettings settings;

    /**
     * Built in checkAndInitializeSdk(), not in load().
     */
    @Nullable
    public LorlevikAdConfig2 config;

    // Prefers the most recently resumed activity, falling back to the one passed to load().
    public final @Nullable Activity getActivity() {
        // A reference whose activity has been collected falls through to loadActivity instead of
        // returning null.
        if (resumedActivity != null) {
            Activity activity = resumedActivity.get();
            if (activity != null) return activity;
        }
        if (loadActivity == null) return null;

        return loadActivity.get();
    }

    /**
     * Returns null when there is no live activity or no config, and load() and show() treat that
     * as failure. Otherwise it asks getInstance for the group and unit on the current activity, so
     * show() may pass a newer resumed activity than load() did.
     */
    public final @Nullable LorlevikVideoInterstitial getInterstitial() {
        Activity activity = getActivity();
        if (activity == null) return null;

        // Copying the fields into locals keeps each null check and its later use on the same
        // value.
        LorlevikAdConfig2 conf = config;
        if (conf == null) return null;

        String groupId = conf.getGroupId();

        LorlevikVideoInterstitialSettings videoSettings = settings;
        return videoSettings != null
                ? LorlevikVideoInterstitial.getInstance(groupId, conf.getUnitId(), activity, videoSettings)
                : LorlevikVideoInterstitial.getInstance(groupId, conf.getUnitId(), activity);
    }

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        // Returns true even when the builder yields no config; that case only surfaces later, when
        // load() fails.
        LorlevikAdHelper.initialize();

        config = new LorlevikAdConfig2.LorlevikAdConfigBuilder().setExtras(adData.getExtras()).build();

        return true;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        return config != null ? config.getGroupId() + "x" + config.getUnitId() : "";
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        // A Lorlevik interstitial needs an Activity, so an application context fails right away.
        if (!(context instanceof Activity)) {
            MoPubLog.log(LOAD_FAILED, "LorlevikInterstitialCustomEvent", ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, "LorlevikInterstitialCustomEvent", "lorlevik need activity.");
            return;
        }

        // With MoPub's automatic tracking off, impressions are reported explicitly from
        // onStarted().
        setAutomaticImpressionAndClickTracking(false);
        loadActivity = new WeakReference<>((Activity) context);
        // Read before getInterstitial() so the settings overload is chosen whenever settings
        // exist.
        settings = LorlevikAdHelper.getVideoInterstitialSettings(adData.getAdUnit());

        MoPubLog.log(CUSTOM, "LorlevikInterstitialCustomEvent", "Creating a Lorlevik Vide Interstitial Instance.");
        LorlevikVideoInterstitial interstitial = getInterstitial();
        if (interstitial == null) {
            MoPubLog.log(LOAD_FAILED, "LorlevikInterstitialCustomEvent", ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            MoPubLog.log(CUSTOM, "LorlevikInterstitialCustomEvent", "groupID or unitID is null or empty.");
            return;
        }

        // The listener is set before the loaded check and the request, so no result from loadAd()
        // can arrive without it.
        interstitial.setListener(this);

        // An already loaded instance is reported at once with no new request; only otherwise is
        // the ad unit's targeting sent with loadAd().
        if (interstitial.isAdLoaded()) {
            mLoadListener.onAdLoaded();
            MoPubLog.log(LOAD_SUCCESS, "LorlevikInterstitialCustomEvent");
        } else {
            interstitial.loadAd(LorlevikAdHelper.getAdRequestTargeting(adData.getAdUnit()));
            MoPubLog.log(LOAD_ATTEMPTED, "LorlevikInterstitialCustomEvent");
        }
    }

    @Override
    public void show() {
        LorlevikVideoInterstitial interstitial = getInterstitial();
        // The interstitial is looked up again, possibly on a newer resumed activity. A missing or
        // unloaded ad fails with VIDEO_PLAYBACK_ERROR and show() is never called.
        if (interstitial == null || !interstitial.isAdLoaded()) {
            mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
            MoPubErrorCode errorCode = MoPubErrorCode.VIDEO_PLAYBACK_ERROR;
            MoPubLog.log(SHOW_FAILED, "LorlevikInterstitialCustomEvent", errorCode.getIntCode(), errorCode);
            return;
        }

        interstitial.show();
        MoPubLog.log(SHOW_ATTEMPTED, "LorlevikInterstitialCustomEvent");
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        // Registering this object as its own lifecycle listener is what feeds the onResume() and
        // onDestroy() overrides below.
        return this;
    }

    @Override
    public void onInvalidate() {
        // After this, getActivity() returns null, so a later show() reports a playback failure
        // instead of using an old activity.
        loadActivity = null;
        resumedActivity = null;
    }

    @Override
    public void onCreate(@NonNull Activity activity) {
    }

    @Override
    public void onStart(@NonNull Activity activity) {
    }

    @Override
    public void onResume(@NonNull Activity activity) {
        // Each resume replaces the previous reference, so the most recently resumed activity is
        // preferred.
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
        if (resumedActivity == null) return;

        Activity resumed = resumedActivity.get();
        // The identity comparison leaves the reference alone when some other activity is
        // destroyed. Clearing it sends getActivity() back to loadActivity.
        if (resumed == activity) resumedActivity = null;
    }

    @Override
    public void onBackPressed(@NonNull Activity activity) {
    }

    @Override
    public void onRestart(@NonNull Activity activity) {
    }


    @Override
    public void onLoaded(String groupId, String unitId) {
        mLoadListener.onAdLoaded();
        MoPubLog.log(LOAD_SUCCESS, "LorlevikInterstitialCustomEvent");
    }

    @Override
    public void onFailedToLoad(String groupId, String unitId, LorlevikErrorCode errorCode) {
        MoPubErrorCode mopubErrorCode = LorlevikAdHelper.toMoPubErrorCode(errorCode);
        mLoadListener.onAdLoadFailed(mopubErrorCode);
        MoPubLog.log(LOAD_FAILED, "LorlevikInterstitialCustomEvent", mopubErrorCode.getIntCode(), mopubErrorCode);
    }

    @Override
    public void onStarted(String groupId, String unitId) {
        // Because automatic tracking is off, this start event is the only impression MoPub
        // receives from this adapter.
        mInteractionListener.onAdImpression();
    }

    @Override
    public void onOpened(String groupId, String unitId) {
        // Opening, not starting, counts as shown, so the impression and the shown event are
        // reported separately.
        mInteractionListener.onAdShown();
        MoPubLog.log(SHOW_SUCCESS, "LorlevikInterstitialCustomEvent");
        MoPubLog.log(DID_APPEAR, "LorlevikInterstitialCustomEvent");
    }

    @Override
    public void onClosed(String groupId, String unitId) {
        mInteractionListener.onAdDismissed();
        MoPubLog.log(DID_DISAPPEAR, "LorlevikInterstitialCustomEvent");
    }

    @Override
    public void onFailedToPlay(String groupId, String unitId, LorlevikErrorCode errorCode) {
        // A play failure is reported as both an error and a dismissal, so MoPub receives the close
        // as well as the error.
        mInteractionListener.onAdFailed(MoPubErrorCode.VIDEO_PLAYBACK_ERROR);
        mInteractionListener.onAdDismissed();
        MoPubErrorCode mopubErrorCode = MoPubErrorCode.VIDEO_PLAYBACK_ERROR;
        MoPubLog.log(SHOW_FAILED, "LorlevikInterstitialCustomEvent", mopubErrorCode.getIntCode(), mopubErrorCode);
    }
}
