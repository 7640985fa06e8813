/*
 * Turns ads from the Appnext SDK into native banner items. The ad queue, loading flag, activity
 * and API instance are static, so they are shared by every adapter instance, and one request for
 * 20 ads can serve several later fetches from the same activity. fetch checks the platform,
 * classpath and parameters, then takes a queued ad, waits briefly for a load already running, or
 * starts a new load. structBanner maps the chosen ad onto a NativeBannerItem and relays
 * impression, click and opt-out events to the API.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.os.Build;

import com.jalreza.common.Log;
import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class Appnext extends NativeBannerAdapterBase {
	/**
	 * Ads not yet shown; onAdsLoaded fills it and each fetch drains one with poll.
	 */
	private static LinkedList<AppnextAd> adsList = new LinkedList<AppnextAd>();
	/**
	 * True from starting a request until onAdsLoaded or onError, so fetches arriving meanwhile
	 * wait instead of issuing another request.
	 */
	private static boolean isLoading = false;
	/**
	 * Activity the queue was loaded for; a fetch from any other activity clears the queue and
	 * reloads.
	 */
	private static Activity activity = null;
	private static AppnextAPI api = null;

	public Appnext(Map<String, String> parameters) {
		super(parameters);
	}

	private void structBanner(final AppnextAd ad) {
		NativeBannerItem banner = new NativeBannerItem();

		banner.setTitle(ad.getAdTitle());
		banner.setDescription(ad.getAdDescription());
		banner.setIcon(ad.getImageURL());
		banner.setImage(ad.getWideImageURL());
		banner.setCta(ad.getButtonText());
		banner.setRating(ad.getStoreRating());
		banner.setAdvertiser(ad.getAdPackage());
		banner.setClickUrl("https://ad-stir.com/nativebanner/click");
		banner.setOptoutUrl("https://ad-stir.com/nativebanner/optout");

		// Display, click and opt-out events go to the API only when both api and the ad are
		// non-null.
		load(banner, new NativeBannerListener() {
			@Override
			public void onDisplayed() {
				if (api != null && ad != null) {
					api.adImpression(ad);
				}
			}

			@Override
			public void onAdClicked() {
				onClicked();

				if (api != null && ad != null) {
					api.adClicked(ad);
				}
			}

			@Override
			public void onAdLoad() {
				onReceived();
			}

			@Override
			public void onAdLoadFailed() {
				onFailed();
			}

			@Override
			public void onOptoutClicked() {
				if (api != null && ad != null) {
					api.privacyClicked(ad);
				}
			}
		});
	}

	@Override
	protected void destroy() {
		super.destroy();
	}

	@Override
	protected void fetch(final Activity activity) {
		super.fetch(activity);

		// Below API level 14 the adapter fails at once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			onFailed();
			return;
		}

		try {
			// Probes for the advertising id class by reflection; if it is absent the fetch fails
			// instead of loading.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		} catch (ClassNotFoundException e) {
			Log.d("Appnext cannot be initialized, because AdvertisingIdClient hasn't been referenced.");
			onFailed();
			return;
		}

		String android_id = getParameters().get("android_id");
		if (android_id == null) {
			onFailed();
			return;
		}

		// Three paths: reuse a queued ad, wait on a load already running for this activity, or
		// start a fresh load.
		if (adsList.size() > 0 && Appnext.activity == activity) {
			AppnextAd item = adsList.poll();

			if (item != null) {
				structBanner(item);
			} else {
				onFailed();
			}
		} else if (isLoading && Appnext.activity == activity) {
			// Polling runs off the UI thread; up to 100 tries of 10 ms each give a wait of about
			// one second.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Wait for the pending load to deliver ads; after 100 tries stop waiting, and the
					// still empty queue below ends in onFailed.
					for (int i = 0; adsList.size() == 0; i++) {
						if (i >= 100) {
							break;
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// structBanner and the failure callback run back on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppnextAd item = adsList.poll();
							if (item != null) {
								structBanner(item);
							} else {
								onFailed();
							}
						}
					});
				}
			}).start();
		} else {
			isLoading = true;

			// Recording the activity before loading lets later fetches from it take the waiting
			// path.
			adsList.clear();
			Appnext.activity = activity;

			// Any previous API instance is finished before being replaced.
			if (api != null) {
				api.finish();
			}
			api = new AppnextAPI(activity, android_id);

			api.setAdListener(new AppnextAPI.AppnextAdListener() {
				@Override
				public void onAdsLoaded(ArrayList<AppnextAd> ads) {
					// Every returned ad is queued, then one is taken for this fetch and the rest
					// stay for later fetches.
					if (ads.size() != 0) {
						for (AppnextAd ad : ads) {
							adsList.add(ad);
						}
					}

					AppnextAd item = adsList.poll();

					if (item != null) {
						structBanner(item);
					} else {
						onFailed();
					}

					isLoading = false;
				}

				@Override
				public void onError(String error) {
					onFailed();

					isLoading = false;
				}
			});

			// Requests 20 ads in one call so later fetches can be served from the queue.
			api.loadAds(new AppnextAdRequest().setCount(20));
		}
	}
}
