/*
 * Sets up app-wide services when the process starts: multidex support, the AppLovin and Google
 * Mobile Ads SDKs, a consent-info request, and five AdGeneration banner objects that other code
 * fetches through getters. The banner fields are shared with the inner listener class, which can
 * restart them after a failed load. A Google Analytics tracker is created lazily on first request.
 * The banners are built in onCreate, so each banner getter returns null until onCreate has run.
 */
package jp.velrorio.android.stampdeco;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application
{
	/**
	 * Created on first use by getTracker and reused after that.
	 */
	Tracker tracker;

	// Adgeneration objects
	private ADG				smallBanner;
	private ADG				largeBannerA;
	private ADG				largeBannerB;
	private ADG				largeBannerC;
	private ADG				rectBanner;

	public MyApplication()
	{
		new HashMap<String, String>();
	}

	/**
	 * Every banner gets its own listener instance, but all of them read the same outer banner
	 * fields. A failure on any one banner can therefore restart all five.
	 */
	class AdGenerationListener extends ADGListener
	{

		@Override
		public void onClickAd()
		{
			Log.d("ADGListener", "Did click ad.");
		}

		@Override
		public void onFailedToReceiveAd(ADGConsts.ADGErrorCode error)
		{
			Log.d("ADGListener", "Failed to receive an ad.");
			// NEED_CONNECTION, NO_AD and EXCEED_LIMIT are left alone. Any other error code calls
			// start() on each banner that is not null, including banners that did not fail.
			switch (error) {
			case NEED_CONNECTION:
			case NO_AD:
			case EXCEED_LIMIT:
				break;
			default:
				if (largeBannerA != null) {
					largeBannerA.start();
				}
				if (smallBanner != null) {
					smallBanner.start();
				}
				if (largeBannerB != null) {
					largeBannerB.start();
				}
				if (largeBannerC != null) {
					largeBannerC.start();
				}
				if (rectBanner != null) {
					rectBanner.start();
				}
				break;
			}
		}

		@Override
		public void onReceiveAd()
		{
			Log.d("ADGListener", "Received an ad.");

		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Runs directly after super.attachBaseContext so that classes from secondary dex files can
		// be loaded before onCreate runs.
		MultiDex.install(this);
	}

	/**
	 * The method is synchronized, so two threads calling it first at the same time create only one
	 * tracker. Later calls return that same instance.
	 */
	synchronized public Tracker getTracker()
	{
		if (tracker == null)
		{
			final GoogleAnalytics analytics = GoogleAnalytics.getInstance(MyApplication.this);
			tracker = analytics.newTracker(R.xml.global_tracker);
			tracker.enableAdvertisingIdCollection(true);
		}
		return tracker;
	}

	/**
	 * Each banner takes its location id from a string resource and is given a frame size. Only the
	 * small banner also enables frame expansion. The banners are configured here but not started.
	 * Calling this again replaces all five with new objects.
	 */
	public void initAdBanners()
	{
		smallBanner = new ADG(MyApplication.this);
		smallBanner.setLocationId(getResources().getString(R.string.adg_small_id)); 
		smallBanner.setAdFrameSize(ADG.AdFrameSize.SP);
		smallBanner.setExpandFrame(true);
		smallBanner.setAdListener(new AdGenerationListener());

		largeBannerA = new ADG(MyApplication.this);
		largeBannerA.setLocationId(getResources().getString(R.string.adg_large_a_id));
		largeBannerA.setAdFrameSize(ADG.AdFrameSize.LARGE);
		largeBannerA.setAdListener(new AdGenerationListener());

		largeBannerB = new ADG(MyApplication.this);
		largeBannerB.setLocationId(getResources().getString(R.string.adg_large_b_id));
		largeBannerB.setAdFrameSize(ADG.AdFrameSize.LARGE);
		largeBannerB.setAdListener(new AdGenerationListener());

		largeBannerC = new ADG(MyApplication.this);
		largeBannerC.setLocationId(getResources().getString(R.string.adg_large_c_id));
		largeBannerC.setAdFrameSize(ADG.AdFrameSize.LARGE);
		largeBannerC.setAdListener(new AdGenerationListener());

		rectBanner = new ADG(MyApplication.this);
		rectBanner.setLocationId(getResources().getString(R.string.adg_rect_id));
		rectBanner.setAdFrameSize(ADG.AdFrameSize.RECT);
		rectBanner.setAdListener(new AdGenerationListener());

	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AppLovinSdk.initializeSdk(this);

		// The callback logs the status of every adapter in the map. The version lines come from a
		// new Facebook adapter created on each pass, so they print the same values for every key.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
				for (String adapterClass : statusMap.keySet()) {
					AdapterStatus status = statusMap.get(adapterClass);

					FacebookMediationAdapter adapter = new FacebookMediationAdapter();
					VersionInfo versionInfo = adapter.getVersionInfo();
					VersionInfo sdkVersion = adapter.getSDKVersionInfo();

					Log.d("MyApp",
							String.format("Adapter name: %s, Description: %s, Latency: %d",
									adapterClass, status.getDescription(), status.getLatency()));

					Log.d("TAG", String.format(
							"Adapter version: %d.%d.%03d",
							versionInfo.getMajorVersion(),
							versionInfo.getMinorVersion(),
							versionInfo.getMicroVersion()));

					Log.d("TAG", String.format(
							"SDK version: %d.%d.%d",
							sdkVersion.getMajorVersion(),
							sdkVersion.getMinorVersion(),
							sdkVersion.getMicroVersion()));
				}
			}
		});

		// 0.5f sets the app's ad audio to half volume, on the 0 to 1 scale.
		MobileAds.setAppVolume(0.5f);

		ConsentInformation consentInformation = ConsentInformation
				.getInstance(getApplicationContext());
		String[] publisherIds = { getString(R.string.publisher_id) };
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {

			}

			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {

			}
		});

		AppLovinSdk.initializeSdk(this);

		initAdBanners();
		
		// Glide stores its request tag on views under this id. This keeps it separate from the
		// views' plain setTag values.
		ViewTarget.setTagId(R.id.glide_tag);
	}

	//
	// AdGeneration Banners
	//

	public ADG getSmallBanner()
	{
		// Returns null if called before onCreate has run initAdBanners; the same holds for the
		// other banner getters.
		return smallBanner;
	}

	public ADG getLargeBannerA()
	{
		return largeBannerA;
	}

	public ADG getLargeBannerB()
	{
		return largeBannerB;
	}

	public ADG getLargeBannerC()
	{
		return largeBannerC;
	}

	public ADG getRectBanner()
	{
		return rectBanner;
	}

}
