/*
 * An ad view whose request URL is built from a media id, a spot number and the app's package name.
 * It can be configured from layout XML attributes or from code, and both routes end in the same
 * init, which stores the values and sets the interval to 0. getUrl adds an optional id as uid and
 * a random value to each URL.
 */
package com.jalreza.webview.rtb;

import android.content.Context;
import android.util.AttributeSet;

import com.jalreza.ad.BaseAdView;
import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.Random;

public class RtbView extends BaseAdView {

	private String origin = null;
	private String media = null;
	private String spot = null;

	public RtbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public RtbView(Context context, String media, int spot) {
		super(context);
		init(context, media, spot);
	}

	private void init(final Context context, AttributeSet attrs) {
		String media = null;
		int spot = 0;

		// With no attributes, media stays null and spot 0, and init still runs with those values.
		if (attrs != null) {
			media = attrs.getAttributeValue(null, "media");
			String spotText = attrs.getAttributeValue(null, "spot");

			// Missing media or spot returns before init, so the fields stay null and the center
			// and interval attributes are never read.
			if (media == null || media.length() == 0 || spotText == null || spotText.length() == 0) {
				Log.e("RtbView media param err");
				return;
			}

			try {
				spot = Integer.parseInt(spotText);
			} catch (Exception e) {
				Log.e("RtbView spot param err");
				return;
			}

			String center = attrs.getAttributeValue(null, "center");
			if (center != null) {
				try {
					setCenter(Boolean.parseBoolean(center));
				} catch (Exception e) {
					Log.e("RtbView center param err");
				}
			}

			String interval = attrs.getAttributeValue(null, "interval");
			if (interval != null) {
				try {
					setInterval(Long.parseLong(interval));
				} catch (Exception e) {
					Log.e("RtbView interval param err");
				}
			}
		}

		init(context, media, spot);
	}

	private void init(final Context context, final String media, final int spot) {
		Log.i("RtbView init");

		this.media = media;
		// Spot is kept as text since it is only appended to the URL.
		this.spot = Integer.toString(spot);
		// The package name becomes the origin parameter sent with every request.
		this.origin = context.getPackageName();

		setInterval(0);
	}

	@Override
	protected String getUrl(String id) {
		StringBuilder url = new StringBuilder();
		url.append("https://rtb.ad-stir.com/rtb/");
		url.append("?app_id=");
		url.append(Http.encodeURIComponent(media));
		url.append("&ad_space_no=");
		url.append(spot);
		url.append("&platform=app");

		url.append("&origin=");
		url.append(Http.encodeURIComponent(origin));

		// A null id leaves out both the id and uid parameters.
		if (id != null) {
			url.append("&id=google");
			url.append("&uid=");
			url.append(Http.encodeURIComponent(id));
		}

		// Random value so each request URL is unique.
		Random rnd = new Random();
		// Gives a value from 0 to 2147483645 inclusive.
		int h = rnd.nextInt(2147483646);

		url.append("&h=");
		url.append(h);

		return url.toString();
 	}

	/**
	 * Overriding here redeclares start in this package, so RTBMediationAdapter can call it; stop
	 * below does the same.
	 */
	@Override
	protected void start() {
		super.start();
	}

	@Override
	protected void stop() {
		super.stop();
	}
}
