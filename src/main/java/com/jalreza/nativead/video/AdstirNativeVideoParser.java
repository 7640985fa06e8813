/*
 * Builds an AdstirNativeVideo from one ad JSON object, after first refusing devices below API 21
 * and devices for which AppUtil.isPlayerProblemDevice() returns true. It reads the keys duration,
 * click, track, impression, video, icon, endCard, replaceImage and ext in that order and passes
 * each value to the matching setter. Keys read with no has() guard (duration, click.clickThrough,
 * impression, video) throw JSONException when absent, which ends the whole parse. Tracking and
 * impression URLs are merged into one AdstirMediaEventList, and quartile events get
 * millisecond-style offsets computed from the duration.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.os.Build;

import com.jalreza.common.AppUtil;
import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdstirNativeVideoParser {

	public static AdstirNativeVideo parse(Context context, JSONObject root, String adSpotId, int spotNo) throws JSONException, AdstirNativeVideoParserException {
		
		// The device checks run before any JSON is read, so an unsupported device fails with the
		// same exception type whatever the payload holds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new AdstirNativeVideoParserException("Native video can not be used unless it is API level 21 or higher.");
		}
		if (AppUtil.isPlayerProblemDevice()) {
			throw new AdstirNativeVideoParserException("This device is not supported.");
		}
		
		AdstirNativeVideo video = new AdstirNativeVideo(adSpotId, spotNo);
		
		// Read first because the quartile offsets below are computed from it.
		int duration = root.getInt("duration");
		video.setDuration(duration);
		
		if (root.has("error")) {
			video.setErrorUrl(root.getString("error"));
		}
		
		// getJSONObject throws when "click" is missing, so clickJson is non-null from here on.
		JSONObject clickJson = root.getJSONObject("click");
		video.setClickThroughUrl(clickJson.getString("clickThrough"));
		
		// An absent, null or empty clickTracking array leaves the click tracking URLs unset.
		if (clickJson != null && clickJson.has("clickTracking") && !clickJson.isNull("clickTracking")) {
			JSONArray ctJson = clickJson.getJSONArray("clickTracking");
			if(ctJson != null && ctJson.length() > 0) {
				String[] ctList = new String[ctJson.length()];
				for(int i = 0; i < ctJson.length(); i++) {
					ctList[i] = ctJson.getString(i);
				}
				video.setClickTrackingUrls(ctList);
			}
		}
		
		AdstirMediaEventList mediaEvents =  new AdstirMediaEventList();
		if(root.has("track")) {
			JSONArray array = root.getJSONArray("track");
			if(array != null && array.length() > 0) {
				// Event types that fire on a player action rather than at a playback position, so
				// they are stored without an offset.
				List<String> ignorePostfixList = Arrays.asList(
						MediaTrackEvent.CREATIVE_VIEW,
						MediaTrackEvent.START,
						MediaTrackEvent.COMPLETED,
						MediaTrackEvent.MUTED,
						MediaTrackEvent.UNMUTED,
						MediaTrackEvent.PAUSE,
						MediaTrackEvent.REWIND,
						MediaTrackEvent.RESUME,
						MediaTrackEvent.FULLSCREEN,
						MediaTrackEvent.EXIT_FULLSCREEN,
						MediaTrackEvent.EXPAND,
						MediaTrackEvent.COLLAPSE,
						MediaTrackEvent.ACCEPT_INVITAION_LINEAR,
						MediaTrackEvent.CLOSE_LINEAR,
						MediaTrackEvent.SKIP);
				// Each entry must have "url" and "type" strings or the parse throws. A type that
				// matches no branch is dropped but still logged.
				for(int i = 0; i < array.length(); i++) {
					JSONObject trackJson = array.getJSONObject(i);
					String url = trackJson.getString("url");
					String postfix = trackJson.getString("type");
					if (ignorePostfixList.contains(postfix)) {
						mediaEvents.add(new AdstirMediaEvent(postfix, url));
					} else if (postfix.equals(MediaTrackEvent.FIRST_QUARTILE)) {
						// Multiplying before dividing keeps integer precision, e.g. duration 30000
						// gives 7500, 15000 and 22500; duration 10 gives 2, 5 and 7.
						mediaEvents.add(new AdstirProgressEvent(postfix, url, 1 * duration / 4));
					} else if (postfix.equals(MediaTrackEvent.MID_POINT)) {
						mediaEvents.add(new AdstirProgressEvent(postfix, url, 2 * duration / 4));
					} else if (postfix.equals(MediaTrackEvent.THIRD_QUARTILE)) {
						mediaEvents.add(new AdstirProgressEvent(postfix, url, 3 * duration / 4));
					} else if (postfix.equals(MediaTrackEvent.PROGRESS)) {
						// Only progress events carry their own offset, which is required here.
						int offset = trackJson.getInt("offset");
						mediaEvents.add(new AdstirProgressEvent(postfix, url, offset));
					}
					Log.d("Tracking " + postfix + " = " + url);
				}
			}
		}
		
		// Required key. Each URL becomes a progress event at impDelayMillis (0 when absent), so
		// impressions fire through the same offset mechanism as quartiles.
		JSONArray array = root.getJSONArray("impression");
		if(array != null && array.length() > 0) {
			int impDelayMillis = 0;
			if (root.has("impDelayMillis"))
				impDelayMillis = root.getInt("impDelayMillis");
			for(int i = 0; i < array.length(); i++) {
				String url = array.getString(i);
				mediaEvents.add(new AdstirProgressEvent(MediaTrackEvent.IMPRESSION, url, impDelayMillis));
				Log.d("Impression Url = " + array.getString(i));
			}
		}
		
		// Set after both loops so the list holds tracking and impression events together.
		video.setMediaEvents(mediaEvents);
		
		JSONArray vArray = root.getJSONArray("video");
		// The array is sized to every entry, and an entry that fails the check below leaves its
		// slot null.
		AdstirNativeMedia[] mediaList = new AdstirNativeMedia[vArray.length()];
		for(int i = 0; i < vArray.length(); i++) {
			JSONObject videoJson = vArray.getJSONObject(i);
			String src = videoJson.getString("src");
			String type = videoJson.getString("type");
			int width = videoJson.getInt("width");
			int height = videoJson.getInt("height");
			
			// Width and height must each lie between 1 and 4999, e.g. 1920x1080 passes and 0x720
			// does not.
			if(src != null && type != null && (0 < width && width < 5000) && (0 < height && height < 5000)) {
				AdstirNativeMedia media = new AdstirNativeMedia();
				media.setType(type);
				media.setUrl(src);
				media.setWidth(width);
				media.setHeight(height);
				mediaList[i] = media;
			}
		}
		// Tests the array length, so it fires when "video" is an empty array.
		if(mediaList.length == 0) throw new AdstirNativeVideoParserException("This JSON has no videos.");
		
		video.setMedias(mediaList);
		
		// A malformed icon is logged and skipped while the others are kept; the list is set even
		// if every icon failed and it is empty.
		if(root.has("icon") && !root.isNull("icon")) {
			array = root.getJSONArray("icon");
			if(array != null && array.length() > 0) {
				ArrayList<Icon> iconList = new ArrayList<Icon>();
				for(int i = 0; i < array.length(); i++) {
					try {
						iconList.add(new Icon(array.getJSONObject(i)));
					} catch (JSONException e) {
						Log.d(e);
					}
				}
				video.setIcons(iconList);
			}
		}
		
		// Unlike icons, a bad end card or replace image aborts the parse with a parser exception.
		if (root.has("endCard")){
			JSONObject endCardJson = root.getJSONObject("endCard");
			try {
				video.setEndcard(new Endcard(endCardJson));
			} catch (InstantiationException e) {
				throw new AdstirNativeVideoParserException("End Card parse exception: " + e.toString());
			}
		}
		
		if (root.has("replaceImage")) {
			JSONObject replaceImageJson = root.getJSONObject("replaceImage");
			try {
				video.setReplaceImage(new ReplaceImage(replaceImageJson));
			} catch (InstantiationException e) {
				throw new AdstirNativeVideoParserException("ReplaceImage parse exception: " + e.toString());
			}
		}
		
		if (root.has("ext")){
			JSONObject extJson = root.getJSONObject("ext");
			if(extJson.has("isAutoRepeat")){
				video.setAutoRepeat(extJson.getBoolean("isAutoRepeat"));
			}
			if(extJson.has("repeatWait")) {
				video.setRepeatWait(extJson.getInt("repeatWait"));
			}
			if(extJson.has("soundSetting")){
				// Only the exact text "ON" enables sound; any other value sets it off.
				video.setSoundSetting(extJson.getString("soundSetting").equals("ON"));
			}
			if(extJson.has("volumeRatio")){
				// Ratios arrive as strings; a non-numeric value makes Float.valueOf throw an
				// unchecked NumberFormatException that escapes this method.
				video.setVolumeRatio(Float.valueOf(extJson.getString("volumeRatio")));
			}
			if(extJson.has("autoPlay")) {
				video.setAutoPlay(extJson.getBoolean("autoPlay"));
			}
			if(extJson.has("inviewRatio")){
				video.setInviewRatio(Float.valueOf(extJson.getString("inviewRatio")));
			}
			if(extJson.has("outviewRatio")){
				video.setOutviewRatio(Float.valueOf(extJson.getString("outviewRatio")));
			}
		}
		
		return video;
		
	}
	
}
