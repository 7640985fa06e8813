/*
 * Loads a banner ad through the ADG library within MoPub's BaseAd flow. `load` reads the server
 * extras (`locationId`, optional `custom_ad_width` and `custom_ad_height`, `contentUrl`,
 * `testDevices`), builds and sizes an ADG view, and attaches a listener. That listener turns ADG
 * callbacks into calls on MoPub's load and interaction listeners, then the view is started.
 * `getAdView` hands that same view to MoPub, and `onInvalidate` detaches and stops it. The fields
 * `locationId` and `adg` are set by `load` and read by the callbacks, `getAdNetworkId`,
 * `getAdView` and `onInvalidate`.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.util.Views;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.Map;
import java.util.Objects;

@Keep
public class ADGMoPubMediation extends BaseAd {
	/**
	 * Used as the adapter name in every log entry this class writes.
	 */
	private static final String ADAPTER_NAME = ADGMoPubMediation.class.getSimpleName();
	/**
	 * The value under this extras key becomes `locationId`, which is passed to the view and also
	 * reported as the network ID in logs.
	 */
	public static final String AD_UNIT_ID_KEY = "locationId";
	public static final String TEST_DEVICES_KEY = "testDevices";
	public static final String CONTENT_URL_KEY = "contentUrl";
	public static final String TAG_FOR_UNDER_AGE_OF_CONSENT_KEY = "tagForUnderAgeOfConsent";
	public static final String TAG_FOR_CHILD_DIRECTED_KEY = "tagForChildDirectedTreatment";

	@Nullable
	private String locationId;

	@Nullable
	private ADG adg;

	@NonNull
	@Override
	public String getAdNetworkId() {
		// Before `load`, or when the extras lack the key, this returns an empty string, so log
		// calls never receive null.
		return (this.locationId == null) ? "" : this.locationId;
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
		// Null before `load` and after `onInvalidate`; otherwise the same view that `load` created
		// and started.
		return adg;
	}

	@Override
	public void load(@NonNull final Context context, @NonNull final AdData adData) {
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(adData);
		// With automatic tracking off, clicks reach MoPub only through `onClickAd` in the listener
		// below.
		setAutomaticImpressionAndClickTracking(false);

		Integer width = adData.getAdWidth();
		Integer height = adData.getAdHeight();
		Map<String, String> serverExtra = adData.getExtras();

		// A size extra that is absent, empty or not a number leaves the size MoPub supplies.
		if (!TextUtils.isEmpty(serverExtra.get("custom_ad_width"))) {
			try {
				// `isEmpty` has already excluded null, so `requireNonNull` cannot throw here. For
				// example, "320" gives 320, while "320px" throws NumberFormatException and the
				// width from `getAdWidth` is kept.
				width = Integer.parseInt(Objects.requireNonNull(serverExtra.get("custom_ad_width")));
			} catch (NumberFormatException e) {
				// The size MoPub supplies stays.
			}
		}

		if (!TextUtils.isEmpty(serverExtra.get("custom_ad_height"))) {
			try {
				height = Integer.parseInt(Objects.requireNonNull(serverExtra.get("custom_ad_height")));
			} catch (NumberFormatException e) {
				// The size MoPub supplies stays.
			}
		}

		adg = new ADG(context);
		// A missing key leaves `locationId` null; the view still gets that null, and
		// `getAdNetworkId` reports it as empty.
		locationId = serverExtra.get(AD_UNIT_ID_KEY);
		adg.setLocationId(this.locationId);
		ADG.AdFrameSize adFrameSize = null;
		// Both sizes must be present and above zero. For example, width 320 with height 0 leaves
		// `adFrameSize` null, so the load fails with NETWORK_NO_FILL and the view is never
		// started, though it stays in `adg`.
		if ((width != null&&height != null) && (width > 0 && height > 0)) {
			adFrameSize = ADG.AdFrameSize.FREE.setSize(width,height);
		}
		if (adFrameSize == null) {
			MoPubLog.log(getAdNetworkId(),
							MoPubLog.AdapterLogEvent.LOAD_FAILED,
							ADAPTER_NAME,
							MoPubErrorCode.NETWORK_NO_FILL.getIntCode(),
							MoPubErrorCode.NETWORK_NO_FILL);
			if (mLoadListener != null) {
				mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
			}
		} else {
			adg.setAdFrameSize(adFrameSize);
			adg.setAdListener(new ADGListener() {
				@Override
				public void onReceiveAd() {
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_SUCCESS, ADAPTER_NAME);
					// A received ad is logged as loaded, show attempted and shown in one step,
					// then reported to MoPub as loaded.
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED, ADAPTER_NAME);
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.SHOW_SUCCESS, ADAPTER_NAME);
					if (mLoadListener != null) {
						mLoadListener.onAdLoaded();
					}
					return;
				}

				@Override
				public void onFailedToReceiveAd(ADGConsts.ADGErrorCode adgErrorCode) {
					new StringBuilder().append("ADG Failed to receive an ad.").append(adgErrorCode);
					// Maps ADG error codes to MoPub failures: NEED_CONNECTION to NO_CONNECTION,
					// NO_AD to NETWORK_NO_FILL, TEMPLATE_FAILED and COMMUNICATION_ERROR to
					// ADAPTER_CONFIGURATION_ERROR, and UNKNOWN and EXCEED_LIMIT to UNSPECIFIED.
					// Each mapped case returns, so no later case runs.
					switch (adgErrorCode) {
						case NEED_CONNECTION:
							MoPubLog.log(getAdNetworkId(),
											MoPubLog.AdapterLogEvent.LOAD_FAILED,
											ADAPTER_NAME,
											MoPubErrorCode.NO_CONNECTION.getIntCode(),
											MoPubErrorCode.NO_CONNECTION);
							if (mLoadListener != null) {
								mLoadListener.onAdLoadFailed(MoPubErrorCode.NO_CONNECTION);
							}
							return;
						case NO_AD:
							MoPubLog.log(getAdNetworkId(),
											MoPubLog.AdapterLogEvent.LOAD_FAILED,
											ADAPTER_NAME,
											MoPubErrorCode.NETWORK_NO_FILL.getIntCode(),
											MoPubErrorCode.NETWORK_NO_FILL);
							if (mLoadListener != null) {
								mLoadListener.onAdLoadFailed(MoPubErrorCode.NETWORK_NO_FILL);
							}
							return;
						case TEMPLATE_FAILED:
						case COMMUNICATION_ERROR:
							MoPubLog.log(getAdNetworkId(),
											MoPubLog.AdapterLogEvent.LOAD_FAILED,
											ADAPTER_NAME,
											MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.getIntCode(),
											MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
							if (mLoadListener != null) {
								mLoadListener.onAdLoadFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
							}
							return;
						case UNKNOWN:
						case EXCEED_LIMIT:
							MoPubLog.log(getAdNetworkId(),
											MoPubLog.AdapterLogEvent.LOAD_FAILED,
											ADAPTER_NAME,
											MoPubErrorCode.UNSPECIFIED.getIntCode(),
											MoPubErrorCode.UNSPECIFIED);
							if (mLoadListener != null) {
								mLoadListener.onAdLoadFailed(MoPubErrorCode.UNSPECIFIED);
							}
							return;
						default:
							// Any other code reports nothing to MoPub and starts the view again.
							// The null check covers a callback that arrives after `onInvalidate`
							// has cleared `adg`.
							if (adg != null) {
								adg.start();
							}
					}
				}

				@Override
				public void onClickAd() {
					MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.CLICKED, ADAPTER_NAME);
					if (mInteractionListener != null) {
						mInteractionListener.onAdClicked();
					}
				}
			});

			String contentUrl = serverExtra.get(CONTENT_URL_KEY);
			if (!TextUtils.isEmpty(contentUrl)) {
				adg.setContentUrl(contentUrl);
			}

			String testDevices = serverExtra.get(TEST_DEVICES_KEY);
			if (!TextUtils.isEmpty(testDevices)) {
				// Only whether `testDevices` is present matters; its contents are never read.
				adg.setEnableTestMode(true);
			}
			adg.setReloadWithVisibilityChanged(false);
			adg.start();
			MoPubLog.log(getAdNetworkId(), MoPubLog.AdapterLogEvent.LOAD_ATTEMPTED, ADAPTER_NAME);
		}
	}

	@Override
	public void onInvalidate() {
		// Removing the listener and nulling the field detach this adapter from the view. A second
		// call finds `adg` null and does nothing.
		if (adg != null) {
			Views.removeFromParent(this.adg);
			this.adg.stop();
			this.adg.setAdListener(null);
			this.adg = null;
		}
	}
}
