/*
 * Connects the Five interstitial SDK to MoPub's BaseAd interstitial lifecycle. load checks that
 * the extras hold the slot id key and that the context is an Activity, then creates a
 * FiveAdInterstitial, attaches the inner listener and starts an asynchronous load.
 * FiveAdEventListener turns Five callbacks into calls on the mLoadListener and
 * mInteractionListener inherited from BaseAd, mapping Five error codes to MoPub error codes. show
 * uses the interstitial built by the last load, so it belongs after onAdLoaded, and onInvalidate
 * detaches the listener and drops that interstitial.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdInterstitial;
import com.five_corp.ad.FiveAdListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;

@Keep
public class FiveMoPubCustomEventInterstitialAdapter extends BaseAd {

    /**
     * Tag passed with every MoPubLog entry this adapter writes.
     */
    private static final @NonNull String ADAPTER_NAME = FiveMoPubCustomEventInterstitialAdapter
            .class.getSimpleName();

    /**
     * Keys for the ad data extras map; of these, only AD_UNIT_ID_KEY is read in this class, by the
     * extras check and the slot id lookup.
     */
    public static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";
    public static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
    public static final String TEST_DEVICES_KEY = "testDevices";
    public static final String AD_UNIT_ID_KEY = "five_slot_id";
    public static final String CONTENT_URL_KEY = "contentUrl";

    /**
     * Null until load reads it from the extras; getAdNetworkId maps null to an empty id so log
     * calls always receive a non-null network id.
     */
    private @Nullable
    String mAdUnitId;

    /**
     * Replaced on each successful pass through load, and cleared in onInvalidate.
     */
    private FiveAdInterstitial mInterstitial;

    private FiveMoPubAdapterConfiguration mFiveMoPubAdapterConfiguration;

    public FiveMoPubCustomEventInterstitialAdapter() {
        mFiveMoPubAdapterConfiguration = new FiveMoPubAdapterConfiguration();
    }

    /**
     * No lifecycle listener, so activity lifecycle events are not forwarded to this adapter.
     */
    @Nullable
    @Override
    public LifecycleListener getLifecycleListener() {
        return null;
    }

    /**
     * Returns false without touching the Five SDK.
     */
    @Override
    public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
                                         @NonNull AdData adData) {
        return false;
    }

    @NonNull
    @Override
    public String getAdNetworkId() {
        return mAdUnitId == null ? "" : mAdUnitId;
    }

    @Override
    public void load(@NonNull final Context context, @NonNull final AdData adData) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);
        // Automatic tracking is off, so impressions and clicks reach MoPub only through
        // onFiveAdStart and onFiveAdClick below.
        setAutomaticImpressionAndClickTracking(false);

        final Map<String, String> extras = adData.getExtras();
        // A missing slot key ends the load as NETWORK_NO_FILL, logged and sent to the load
        // listener, before any SDK object exists.
        if (!extrasAreValid(extras)) {
            MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME,
                    MoPubErrorCode.NETWORK_NO_FILL.getIntCode(), MoPubErrorCode.NETWORK_NO_FILL);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
            return;
        }

        // extrasAreValid checks only that the key is present, so the id read here is null if the
        // map stores null for that key.
        mAdUnitId = extras.get(AD_UNIT_ID_KEY);

        // Like the extras failure above, this failure ends the load through the load listener.
        if (!isValidContext(context)) {
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        // The cast holds because isValidContext has just confirmed an Activity; the load result
        // arrives later through the listener callbacks, not from this call.
        mInterstitial = new FiveAdInterstitial((Activity) context, mAdUnitId);
        mInterstitial.setListener(new FiveAdEventListener());
        mInterstitial.loadAdAsync();

        MoPubLog.log(getAdNetworkId(), LOAD_ATTEMPTED, ADAPTER_NAME);
    }

    /**
     * Removing the listener before dropping the reference stops later SDK callbacks from reaching
     * the MoPub listeners after invalidation.
     */
    @Override
    public void onInvalidate() {
        if (mInterstitial != null) {
            mInterstitial.setListener(null);
            mInterstitial = null;
        }
    }

    /**
     * Showing relies on mInterstitial built by load; the SHOW_SUCCESS log comes later, from
     * onFiveAdStart.
     */
    @Override
    public void show() {
        MoPubLog.log(getAdNetworkId(), SHOW_ATTEMPTED, ADAPTER_NAME);
        mInterstitial.show();
    }

    /**
     * Checks key presence only; the value is not checked for null or emptiness.
     */
    private boolean extrasAreValid(final Map<String, String> extras) {
        return extras.containsKey(AD_UNIT_ID_KEY);
    }

    /**
     * Returns true only for a non-null Activity, since load needs an Activity to build the
     * interstitial.
     */
    private static boolean isValidContext(final Context context) {
        if (context == null) {
            return false;
        }

        if (!(context instanceof Activity)) {
            return false;
        }

        return true;
    }

    /**
     * Non-static inner class, so each callback reads the enclosing adapter's listeners and network
     * id; every forwarding call is guarded by a null check on its listener.
     */
    public class FiveAdEventListener implements FiveAdListener {
        @Override
        public void onFiveAdLoad(FiveAdInterface fiveAdInterface) {
            MoPubLog.log(getAdNetworkId(), LOAD_SUCCESS, ADAPTER_NAME);

            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        }

        @Override
        public void onFiveAdError(FiveAdInterface fiveAdInterface, FiveAdListener.ErrorCode errorCode) {
            String.format("onFiveAdError: %s", errorCode.toString());
            // Each branch logs LOAD_FAILED and reports to the load listener; for example
            // NETWORK_ERROR becomes NO_CONNECTION, BAD_SLOT_ID becomes
            // ADAPTER_CONFIGURATION_ERROR, and any code not listed falls to INTERNAL_ERROR.
            switch (errorCode) {
                case NO_CACHED_AD:
                case NO_FILL:
                case SUPPRESSED:
                case UNSUPPORTED_OS_VERSION:
                    MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME,
                            MoPubErrorCode.NO_FILL.getIntCode(), MoPubErrorCode.NO_FILL);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
                    }
                    break;
                case INVALID_STATE:
                case BAD_SLOT_ID:
                case BAD_APP_ID:
                    MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME,
                            MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                    }
                    break;
                case NETWORK_ERROR:
                    MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME,
                            MoPubErrorCode.NO_CONNECTION.getIntCode(), MoPubErrorCode.NO_CONNECTION);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_CONNECTION);
                    }
                    break;
                default:
                    MoPubLog.log(getAdNetworkId(), LOAD_FAILED, ADAPTER_NAME,
                            MoPubErrorCode.INTERNAL_ERROR.getIntCode(), MoPubErrorCode.INTERNAL_ERROR);
                    if (mLoadListener != null) {
                        mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
                    }
                    break;
            }
        }

        /**
         * Image impressions, pause, resume, recover, replay, stall and view-through events are
         * received but not forwarded.
         */
        @Override
        public void onFiveAdImpressionImage(FiveAdInterface fiveAdInterface) {
        }

        @Override
        public void onFiveAdPause(FiveAdInterface fiveAdInterface) {
        }

        @Override
        public void onFiveAdResume(FiveAdInterface fiveAdInterface) {
        }

        @Override
        public void onFiveAdClick(FiveAdInterface fiveAdInterface) {
            if (mInteractionListener != null) {
                mInteractionListener.onAdClicked();
            }
        }

        /**
         * Closing the Five ad is reported to MoPub as a dismissal.
         */
        @Override
        public void onFiveAdClose(FiveAdInterface fiveAdInterface) {
            if (mInteractionListener != null) {
                mInteractionListener.onAdDismissed();
            }
        }

        @Override
        public void onFiveAdRecover(FiveAdInterface fiveAdInterface) {
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface fiveAdInterface) {
        }

        @Override
        public void onFiveAdStall(FiveAdInterface fiveAdInterface) {
        }

        /**
         * Playback start reports both shown and impression; with automatic tracking off, this is
         * the only place an impression is recorded.
         */
        @Override
        public void onFiveAdStart(FiveAdInterface fiveAdInterface) {
            MoPubLog.log(getAdNetworkId(), SHOW_SUCCESS, ADAPTER_NAME);

            if (mInteractionListener != null) {
                mInteractionListener.onAdShown();
                mInteractionListener.onAdImpression();
            }
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface fiveAdInterface) {
        }
    }
}
