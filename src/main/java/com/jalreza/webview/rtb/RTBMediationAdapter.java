/*
 * Bridges the Google ads custom event banner interface to RtbView. The server parameter carries a
 * media id and spot number, an RtbView is built from them and started, and only its first outcome,
 * success or failure, is relayed to the mediation listener.
 */
package com.jalreza.webview.rtb;

import android.app.Activity;

import com.jalreza.ad.AdErrorCode;
import com.jalreza.ad.AdListener;
import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Log;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class RTBMediationAdapter implements CustomEventBanner {
	@Override
	public void requestBannerAd(
			final CustomEventBannerListener listener,
			final Activity activity,
			final String label,
			String parameter,
			AdSize adSize,
			MediationAdRequest mediationAdRequest,
			Object customEventExtra) {

		// The parameter must split into exactly two comma-separated parts, e.g. "abc,3" gives
		// media abc and spot 3, while "abc" or "abc,3,x" fails at once.
		final String[] param = parameter.split(",");
		if (param.length != 2) {
			Log.e(label + " invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		final String media = param[0];
		String spot = param[1];

		int spotNo = 0;

		// A non-numeric spot such as "abc,x" is logged and reported as a failure before any view
		// is made.
		try {
			spotNo = Integer.parseInt(spot);
		} catch (Exception e) {
			Log.e(label + " invalid AdMob Mediation Parameter.");
			listener.onFailedToReceiveAd();
			return;
		}

		Log.i(label + " start.");

		final RtbView ad = new RtbView(activity, media, spotNo);
		ad.setInterval(0);

		ad.setListener(new AdListener() {
			// Makes the listener report at most once: after the first success or failure, every
			// later callback is ignored.
			private boolean isReported = false;

			@Override
			public void onReceived(BaseAdView baseAdView) {
				Log.i(label + " received.");

				if (isReported) {
					return;
				}

				listener.onReceivedAd(ad);

				isReported = true;
			}

			@Override
			public void onError(BaseAdView baseAdView, AdErrorCode adErrorCode) {
				if (isReported) {
					return;
				}

				Log.i(label + " failed.");

				// On failure the view is stopped before the listener is told, so it does not keep
				// requesting.
				ad.stop();
				listener.onFailedToReceiveAd();

				isReported = true;
			}

			@Override
			public void onFailed(BaseAdView baseAdView) {
				if (isReported) {
					return;
				}

				Log.i(label + " failed.");

				ad.stop();
				listener.onFailedToReceiveAd();

				isReported = true;
			}
		});

		ad.start();
	}

	@Override
	public void destroy() {
	}
}
