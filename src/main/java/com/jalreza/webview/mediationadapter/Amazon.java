/*
 * Wraps an AdLayout banner as a mediation adapter. fetch reads appId and the banner size from the
 * parameter map, builds the view and starts a load whose listener reports back through onReceived
 * or onFailed. getAdView exposes that view, and destroy releases it and clears the field.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.jalreza.common.Log;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;

import java.util.Map;

public class Amazon extends AdapterBase {
	/**
	 * Created in fetch and cleared by destroy, so getAdView returns null before the first fetch or
	 * after destroy.
	 */
	private AdLayout adView = null;

	public Amazon(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void destroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	/**
	 * Kept in a field so the failure listener can register it as the app key and reuse it in the
	 * retry request.
	 */
	private String appId = null;

	@Override
	public void fetch(final Activity activity) {
		Log.d("Start Mediation Adapter For Amazon WebView.");

		appId = getParameters().get("appId");

		// Both sizes are parsed as ints, so a missing or non-numeric value throws
		// NumberFormatException out of fetch before any view exists.
		final int adsizeH = Integer.parseInt(getParameters().get("adsizeH"));
		final int adsizeW = Integer.parseInt(getParameters().get("adsizeW"));

		AdSize adSize = null;

		// Known pairs map to the SDK's predefined constants; any other pair, e.g. 468x60, becomes
		// a custom AdSize built from the same two numbers.
		if (adsizeW == 320 && adsizeH == 50) {
			adSize = AdSize.SIZE_320x50;
		} else if (adsizeW == 300 && adsizeH == 250) {
			adSize = AdSize.SIZE_300x250;
		} else if (adsizeW == 600 && adsizeH == 90) {
			adSize = AdSize.SIZE_600x90;
		} else if (adsizeW == 728 && adsizeH == 90) {
			adSize = AdSize.SIZE_728x90;
		} else if (adsizeW == 1024 && adsizeH == 50) {
			adSize = AdSize.SIZE_1024x50;
		} else {
			adSize = new AdSize(adsizeW, adsizeH);
		}

		adView = new AdLayout(activity, adSize);

		// The layout box uses the same width and height, passed through Dip.dipToPx with the
		// activity.
		adView.setLayoutParams(new FrameLayout.LayoutParams(
				Dip.dipToPx(activity, adsizeW),
				Dip.dipToPx(activity, adsizeH)));

		adView.setListener(new DefaultAdListener() {
			@Override
			public void onAdFailedToLoad(Ad ad, AdError adError) {
				// A missing app key is registered and the load retried once more.
				if (  adError != null
				   && adError.getMessage() != null
				   && adError.getMessage().contains("AdRegistration.setAppKey")
				   ) {
					AdRegistration.setAppKey(appId);
					// The retry uses the same targeting options as the first request at the end of
					// fetch.
					adView.loadAd(new AdTargetingOptions().setAdvancedOption("appId", appId));
				} else {
					onFailed();
				}
			}

			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties) {
				onReceived();
			}
		});

		// Loading starts only after the listener is set, so the first result reaches onAdLoaded or
		// onAdFailedToLoad.
		adView.loadAd(new AdTargetingOptions().setAdvancedOption("appId", appId));
	}

	@Override
	public ViewGroup getAdView() {
		return adView;
	}
}
