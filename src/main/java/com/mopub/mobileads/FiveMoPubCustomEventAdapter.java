/*
 * Loads a banner ad from the Five SDK within MoPub's BaseAd flow. `load` reads the slot ID from
 * the `five_slot_id` extra, creates a FiveAdCustomLayout for it, attaches a listener and starts an
 * asynchronous load. The listener turns `onFiveAdLoad` into a MoPub load success, `onFiveAdStart`
 * into an impression, `onFiveAdClick` into a click and `onFiveAdError` into a load failure with a
 * mapped MoPub code. `getAdView` returns that layout, and `onInvalidate` detaches it and clears
 * the listener. The fields `mAdUnitId` and `mCustomLayout` are set by `load` and read by the
 * callbacks and the other methods.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Views;

import java.util.Map;

@Keep
public class FiveMoPubCustomEventAdapter extends BaseAd {
	/**
	 * The value under this extras key is the slot passed to the layout and is also reported as the
	 * network ID in logs.
	 */
	public static final String AD_UNIT_ID_KEY = "five_slot_id";
	public static final String TEST_DEVICES_KEY = "testDevices";
	public static final String CONTENT_URL_KEY = "contentUrl";
	public static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
	public static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";
	private static final String ADAPTER_NAME = FiveMoPubCustomEventAdapter.class.getSimpleName();
	@Nullable
	private String mAdUnitId;
	@Nullable
	private FiveAdCustomLayout mCustomLayout;

	@NonNull
	@Override
	public String getAdNetworkId() {
		// Empty before `load` or when the extras lack the slot key, so log calls never receive
		// null.
		return (mAdUnitId == null) ? "" : mAdUnitId;
	}

	@Override
	public boolean checkAndInitializeSdk(@NonNull final Activity activity, @NonNull final AdData adData) {
		return false;
	}

	@Nullable
	@Override
	public LifecycleListener getLifecycleListener() {
		return null;
	}

	@Nullable
	@Override
	public View getAdView() {
		// Null before `load` and after `onInvalidate`; otherwise the layout that `load` created.
		return mCustomLayout;
	}

	@Override
	public void load(@NonNull final Context context, @NonNull final AdData adData) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(adData);
		// Automatic tracking is off; the impression is reported from onFiveAdStart and clicks from
		// onFiveAdClick.
		setAutomaticImpressionAndClickTracking(false);

		final Map<String, String> extras = adData.getExtras();
		// A missing key gives null, which is passed as is to the layout constructor.
		mAdUnitId = extras.get(AD_UNIT_ID_KEY);
		mCustomLayout = new FiveAdCustomLayout(context, mAdUnitId);
		// Only `onFiveAdLoad`, `onFiveAdStart`, `onFiveAdClick` and `onFiveAdError` forward
		// anything to MoPub; the other callbacks are empty.
		mCustomLayout.setListener(new FiveAdListener() {
			@Override
			public void onFiveAdLoad(@NonNull FiveAdInterface fiveAdInterface) {
				// Both the logs and the loaded report depend on `mLoadListener`; with none set, a
				// successful load goes unlogged.
				if (mLoadListener != null) {
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
					mLoadListener.onAdLoaded();
				}
			}

			@Override
			public void onFiveAdStart(@NonNull FiveAdInterface fiveAdInterface) {
				if (mInteractionListener != null) {
					mInteractionListener.onAdImpression();
				}
			}

			@Override
			public void onFiveAdImpressionImage(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdViewThrough(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdClose(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdStall(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdResume(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdPause(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdReplay(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdClick(@NonNull FiveAdInterface fiveAdInterface) {
				// The click is logged only when an interaction listener exists to receive it.
				if (mInteractionListener != null) {
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);
					mInteractionListener.onAdClicked();
				}
			}

			@Override
			public void onFiveAdRecover(@NonNull FiveAdInterface fiveAdInterface) {

			}

			@Override
			public void onFiveAdError(@NonNull FiveAdInterface fiveAdInterface, @NonNull FiveAdListener.ErrorCode errorCode) {
				String.format("onFiveAdError: %s", errorCode.toString());
				// Mapping: NO_FILL, SUPPRESSED, NO_CACHED_AD and UNSUPPORTED_OS_VERSION go to
				// NO_FILL; NETWORK_ERROR goes to NO_CONNECTION; INVALID_STATE, BAD_SLOT_ID and
				// BAD_APP_ID go to ADAPTER_CONFIGURATION_ERROR; any other code goes to
				// INTERNAL_ERROR. Every case reports through `onAdLoadFailed`.
				switch (errorCode) {
					case NO_FILL:
					case SUPPRESSED:
					case NO_CACHED_AD:
					case UNSUPPORTED_OS_VERSION:
						if (mLoadListener != null) {
							MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, MoPubErrorCode.NO_FILL.getIntCode(), MoPubErrorCode.NO_FILL);
							mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_FILL);
						}
						break;

					case NETWORK_ERROR:
						if (mLoadListener != null) {
							MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, MoPubErrorCode.NO_CONNECTION.getIntCode(), MoPubErrorCode.NO_CONNECTION);
							mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_CONNECTION);
						}
						break;

					case INVALID_STATE:
					case BAD_SLOT_ID:
					case BAD_APP_ID:
						if (mLoadListener != null) {
							MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
							mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
						}
						break;

					default:
						if (mLoadListener != null) {
							MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_FAILED, ADAPTER_NAME, MoPubErrorCode.INTERNAL_ERROR.getIntCode(), MoPubErrorCode.INTERNAL_ERROR);
							mLoadListener.onAdLoadFailed(MoPubErrorCode.INTERNAL_ERROR);
						}
						break;
				}
			}
		});
		// `loadAdAsync` starts the request, and its outcome arrives later through `onFiveAdLoad`
		// or `onFiveAdError`. LOAD_ATTEMPTED is logged only after the call has been made.
		mCustomLayout.loadAdAsync();
		MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
	}

	@Override
	public void onInvalidate() {
		// Clearing the listener and the field detach this adapter from the layout. A second call
		// finds the field null and does nothing.
		if (mCustomLayout != null) {
			Views.removeFromParent(this.mCustomLayout);
			this.mCustomLayout.setListener(null);
			this.mCustomLayout = null;
		}
	}
}
