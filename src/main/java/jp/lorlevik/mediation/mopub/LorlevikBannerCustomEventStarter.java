/*
 * Serves a MoPub banner through BidLiftBannerStarter, with the same flow as the optimizer-based
 * adapter. load() validates a price-point config and a size, then gives the starter the ids, the
 * price point and an anonymous listener before requesting by dp size. The starter owns the loaded
 * view: getAdView() reads it back and onInvalidate() unloads it. The listener maps the starter's
 * success, failure and leave events onto MoPub's listeners.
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

import jp.lorlevik.fluctsdk.BidLiftBannerStarter;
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

public class LorlevikBannerCustomEventStarter extends BaseAd {
    public static final String TAG = "LorlevikBannerCustomEventStarter";

    /**
     * Assigned in every load(), even when it turns out null, and used to build getAdNetworkId().
     */
    @Nullable
    public LorlevikAdConfig config;

    /**
     * Stays null if load() stops at either configuration check, which turns getAdView() and
     * onInvalidate() into no-ops.
     */
    @Nullable
    public BidLiftBannerStarter starter;

    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity, @NonNull AdData adData) {
        return false;
    }

    @Override
    public @NonNull String getAdNetworkId() {
        // Ids are joined with a literal x; group a and unit b give axb.
        return config != null ? config.getGroupId() + "x" + config.getUnitId() : "";
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdData adData) {
        LorlevikAdHelper.initialize();

        // The config must carry a price point as well as both ids, as the failure log below
        // states.
        config = new LorlevikAdConfig.Builder().setExtras(adData.getExtras()).build();
        if (config == null) {
            MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "groupID, unitID or pricePoint is null or empty.");
            return;
        }

        // Size resolution happens only after the config check, so a bad config is reported before
        // any size problem.
        LorlevikAdSize adSize = LorlevikAdHelper.getAdSize(adData);
        if (adSize == null) {
            MoPubErrorCode errorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
            MoPubLog.log(LOAD_FAILED, TAG, errorCode.getIntCode(), errorCode);
            mLoadListener.onAdLoadFailed(errorCode);
            MoPubLog.log(CUSTOM, TAG, "not found AdSize.");
            return;
        }

        // Callbacks fire after load() has returned and use the MoPub listeners current at that
        // time.
        BidLiftBannerStarter.Listener starterListener = new BidLiftBannerStarter.Listener() {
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
                // The starter reports only leaving the app, so this is also counted as a click.
                mInteractionListener.onAdClicked();
            }
        };

        starter = new BidLiftBannerStarter(config.getGroupId(), config.getUnitId(), config.getPricePoint(), starterListener);

        MoPubLog.log(LOAD_ATTEMPTED, TAG);
        // The request takes the size as separate dp width and height values rather than the size
        // object.
        starter.request(adSize.widthInDp, adSize.heightInDp, context);
    }

    @Override
    public @Nullable View getAdView() {
        if (starter == null) return null;

        // Delegates to the starter, so this returns whatever view the starter holds at call time.
        return starter.getAdView();
    }

    @Override
    public @Nullable LifecycleListener getLifecycleListener() {
        return null;
    }

    @Override
    public void onInvalidate() {
        if (starter == null) return;

        // Unloading does not null the starter field.
        starter.unloadAd();
    }
}
