/*
 * Adapts a Lorlevik banner to MoPub's BaseAd contract. load() builds a config from the ad extras,
 * resolves a size, creates one LorlevikAdView with this object as its listener, and starts its
 * request. The view's callbacks then drive MoPub's load and interaction listeners. onInvalidate()
 * and onUnloaded() drop the view reference, so getAdView() is null before load() and after either
 * teardown path.
 */
package jp.lorlevik.mediation.mopub;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.AdData;
import com.mopub.mobileads.BaseAd;
import com.mopub.mobileads.MoPubErrorCode;

import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig2;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.WILL_LEAVE_APPLICATION;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;

/**
 * MoPub banner adapter that wraps a single LorlevikAdView and forwards its load, failure and
 * leave-application events to MoPub's listeners.
 */
public class LorlevikBannerCustomEvent extends BaseAd implements LorlevikAdView.Listener {
    /**
     * Set by load() and cleared by onInvalidate() or onUnloaded(); onLoaded() checks it to decide
     * whether to tell MoPub about the result.
     */
    @Nullable
    public LorlevikAdView adView;

    /**
     * Only assigned in load(); until then getAdNetworkId() returns an empty string.
     */
    @Nullable
    public LorlevikAdConfig2 config;

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        // No SDK setup happens here; load() calls LorlevikAdHelper.initialize() on every request
        // instead.
        return false;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        // Joins the two ids with a literal x, so group g1 and unit u2 give g1xu2.
        return config != null ? config.getGroupId() + "x" + config.getUnitId() : "";
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        LorlevikAdHelper.initialize();

        // Any earlier config is overwritten, so a repeated load() uses only the new extras.
        config = new LorlevikAdConfig2.LorlevikAdConfigBuilder().setExtras(adData.getExtras()).build();
        if (config == null) {
            MoPubLog.log(LOAD_FAILED, "LorlevikBannerCustomEvent", ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // A null size from LorlevikAdHelper ends the load with the same configuration error as a
        // missing config, before any view is created.
        LorlevikAdSize adSize = LorlevikAdHelper.getAdSize(adData);
        if (adSize == null) {
            MoPubLog.log(LOAD_FAILED, "LorlevikBannerCustomEvent", ADAPTER_CONFIGURATION_ERROR.getIntCode(), ADAPTER_CONFIGURATION_ERROR);
            mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        MoPubLog.log(CUSTOM, "LorlevikBannerCustomEvent", "Creating a lorlevik adView.");
        // Passing this object as the listener routes the view's results to onLoaded(),
        // onFailedToLoad() and onLeftApplication() below.
        adView = new LorlevikAdView(context, config.getGroupId(), config.getUnitId(), adSize, null, this);
        MoPubLog.log(LOAD_ATTEMPTED, "LorlevikBannerCustomEvent");

        adView.loadAd();
    }

    @Override
    public @Nullable View getAdView() {
        return adView;
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    public void onInvalidate() {
        if (adView != null) {
            // The view is unloaded before the reference is dropped, and the null then makes a late
            // onLoaded() skip notifying MoPub.
            adView.unloadAd();
            adView = null;
        }
    }

    @Override
    public void onLoaded() {
        MoPubLog.log(LOAD_SUCCESS, "LorlevikBannerCustomEvent");
        // A success that arrives after onInvalidate() or onUnloaded() is logged but not forwarded,
        // because there is no view left to hand out.
        if (adView != null) mLoadListener.onAdLoaded();
    }

    @Override
    public void onFailedToLoad(@NonNull LorlevikErrorCode error) {
        // Failures are forwarded even when adView has already been cleared, unlike successes in
        // onLoaded().
        MoPubErrorCode code = LorlevikAdHelper.toMoPubErrorCode(error);
        MoPubLog.log(LOAD_FAILED, "LorlevikBannerCustomEvent", code.getIntCode(), code);
        mLoadListener.onAdLoadFailed(code);
    }

    @Override
    public void onUnloaded() {
        // Only the reference is dropped here; unloadAd() is not called again.
        adView = null;
    }

    @Override
    public void onLeftApplication() {
        MoPubLog.log(CLICKED, "LorlevikBannerCustomEvent");
        MoPubLog.log(WILL_LEAVE_APPLICATION, "LorlevikBannerCustomEvent");
        // The Lorlevik SDK only signals leaving the app, so that event is also reported to MoPub as a
        // click.
        mInteractionListener.onAdClicked();
    }
}
