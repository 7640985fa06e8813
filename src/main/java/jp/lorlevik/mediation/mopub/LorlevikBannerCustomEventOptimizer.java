/*
 * Serves a MoPub banner through BidLiftBannerOptimizer rather than a view created here. load()
 * builds a LorlevikAdConfig that also carries a price point, resolves a size, and hands both, plus
 * an anonymous listener, to a new optimizer. The optimizer performs the request and holds the
 * resulting view, which getAdView() reads back and onInvalidate() unloads. The listener turns
 * success, failure and leaving the app into MoPub's load and interaction callbacks.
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

import jp.lorlevik.fluctsdk.BidLiftBannerOptimizer;
import jp.lorlevik.fluctsdk.LorlevikAdSize;
import jp.lorlevik.fluctsdk.LorlevikAdView;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdConfig;
import jp.lorlevik.mediation.mopub.internal.LorlevikAdHelper;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CLICKED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.CUSTOM;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.WILL_LEAVE_APPLICATION;

public class LorlevikBannerCustomEventOptimizer extends BaseAd {
    public static final String TAG = "LorlevikBannerCustomEventOptimizer";

    /**
     * Null until load() builds it; read by getAdNetworkId().
     */
    @Nullable
    public LorlevikAdConfig config;

    /**
     * Created only by a load() that passes both checks; while null, getAdView() returns null and
     * onInvalidate() does nothing.
     */
    @Nullable
    public BidLiftBannerOptimizer optimizer;

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        return false;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        return config != null ? config.getGroupId() + "x" + config.getUnitId() : "";
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        LorlevikAdHelper.initialize();

        // A null result fails the load with a configuration error, and the log line that follows
        // names the three values this adapter expects in the extras.
        config = new LorlevikAdConfig.Builder().setExtras(adData.getExtras()).build();
        if (config == null) {
            MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // A missing size fails the load the same way, before any optimizer is created.
        LorlevikAdSize adSize = LorlevikAdHelper.getAdSize(adData);
        if (adSize == null) {
            MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "not found AdSize.");
            return;
        }

        // The anonymous listener reads mLoadListener and mInteractionListener when each callback
        // fires, not when it is built.
        BidLiftBannerOptimizer.Listener optimizerListener = new BidLiftBannerOptimizer.Listener() {
            @Override
            public void onLoaded(@NonNull LorlevikAdView adView) {
                MoPubLog.log(LOAD_SUCCESS, TAG);
                mLoadListener.onAdLoaded();
            }

            @Override
            public void onFailedToLoad(@NonNull LorlevikErrorCode error) {
                MoPubErrorCode mopubError = LorlevikAdHelper.toMoPubErrorCode(error);

                MoPubLog.log(LOAD_FAILED, TAG, mopubError.getIntCode(), mopubError);
                mLoadListener.onAdLoadFailed(mopubError);
            }

            @Override
            public void onLeftApplication() {
                MoPubLog.log(CLICKED, TAG);
                MoPubLog.log(WILL_LEAVE_APPLICATION, TAG);
                // Leaving the app is the only interaction this listener receives, so it is also
                // reported to MoPub as a click.
                mInteractionListener.onAdClicked();
            }
        };

        optimizer = new BidLiftBannerOptimizer(config.getGroupId(), config.getUnitId(), config.getPricePoint(), optimizerListener);

        MoPubLog.log(LOAD_ATTEMPTED, TAG);
        // Width and height are the dp values of the chosen size; for example, a 320 by 50 size
        // requests 320 and 50.
        optimizer.request(adSize.widthInDp, adSize.heightInDp, context);
    }

    @Override
    public @Nullable View getAdView() {
        if (optimizer == null) return null;

        // The view comes from the optimizer, not from a field of this class, so it reflects
        // whatever the optimizer currently holds.
        return optimizer.getAdView();
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    public void onInvalidate() {
        if (optimizer == null) return;

        // The optimizer reference is kept after unloading, so a later getAdView() still delegates
        // to it.
        optimizer.unloadAd();
    }
}
