/*
 * Static helpers shared across the app. They convert dp to pixels and map sort labels, keys and
 * positions between parallel string-array resources. They also turn a prefixed Base64 string into
 * bytes and record favourites and gallery paths through DBAdapter transactions. setFavorite also
 * logs a Google Analytics event, sent by sendGAEvent through a tracker built from the
 * ga_trackingId resource.
 */
package jp.velrorio.android.stampdeco.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.ArrayAdapter;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.velrorio.android.stampdeco.R;
import jp.velrorio.android.stampdeco.database.DBAdapter;
import jp.velrorio.android.stampdeco.entity.TFavoriteEntity;

public class AppUtil {

	/**
	 * dp is cut to an int before scaling and the product is cut again. For example, dp 1.5 at
	 * density 2.0 becomes 1 × 2.0, giving 2 rather than 3.
	 */
	public static int DPtoPX(Context context,float dp){
	 	 float scale = context.getResources().getDisplayMetrics().density;
	 	 return (int)(((int)dp) *scale);
	}

	/**
	 * context must be an Activity because of the cast below. The adapter lists the sort array's
	 * labels in resource order.
	 */
	public static ArrayAdapter<String> getSortAdapter(Context context) {

		String[] sortItems;
		Resources resource = context.getResources();
		sortItems = resource.getStringArray(R.array.sort);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(
				((Activity)context).getBaseContext(), android.R.layout.simple_spinner_item);
		for(int i = 0; i < sortItems.length; i++){
			adapter.add(sortItems[i]);
		}
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Only positions at or past the array's length fall back to 0, the first label.
	 */
	public static String getSortName(Context context, int position) {

		String[] sortItems;
		Resources resource = context.getResources();
		sortItems = resource.getStringArray(R.array.sort);
		int count = sortItems.length;
		if(count <= position) {
			position = 0;
		}
		return sortItems[position];
	}

	/**
	 * Depends on sort_key and sort being parallel arrays. The loop does not break, so the last
	 * matching key wins, and an unmatched key returns "".
	 */
	public static String getSortName(Context context, String key) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_key);
		String sort = "";
		for(int i = 0; i < sortKey.length; i++){
			if(sortKey[i].equals(key)) {
				sort = getSortName(context, i);
			}
		}
		return sort;
	}

	public static String getSortKey(Context context, int position) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_key);
		int count = sortKey.length;
		if(count <= position) {
			position = 0;
		}
		return sortKey[position];
	}

	/**
	 * Returns the first matching index. An unmatched key also returns 0, the same as a match at
	 * index 0.
	 */
	public static int getSortKeyPosition(Context context, String key) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_key);
		int position = 0;
		for(int i = 0; i < sortKey.length; i++){
			if(sortKey[i].equals(key)) {
				position = i;
				break;
			}
		}
		return position;
	}

	public static ArrayAdapter<String> getSortFavoriteAdapter(Context context) {

		String[] sortItems;
		Resources resource = context.getResources();
		sortItems = resource.getStringArray(R.array.sort_favorite);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				((Activity)context).getBaseContext(), android.R.layout.simple_spinner_item);
		for(int i = 0; i < sortItems.length; i++){
			adapter.add(sortItems[i]);
		}
		adapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Same lookup as getSortName with the favourite arrays: the last match wins and an unmatched
	 * key gives "".
	 */
	public static String getSortFavoriteName(Context context, String key) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_favorite_key);
		String sort = "";
		for(int i = 0; i < sortKey.length; i++){
			if(sortKey[i].equals(key)) {
				sort = getSortFavoriteName(context, i);
			}
		}
		return sort;
	}

	/**
	 * Positions at or past the array's length fall back to the first label.
	 */
	public static String getSortFavoriteName(Context context, int position) {

		String[] sortItems;
		Resources resource = context.getResources();
		sortItems = resource.getStringArray(R.array.sort_favorite);
		int count = sortItems.length;
		if(count <= position) {
			position = 0;
		}
		return sortItems[position];
	}

	public static String getSortFavoriteKey(Context context, int position) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_favorite_key);
		int count = sortKey.length;
		if(count <= position) {
			position = 0;
		}
		return sortKey[position];
	}

	/**
	 * Returns the first match, or 0 when nothing matches.
	 */
	public static int getSortFavoriteKeyPosition(Context context, String key) {

		String[] sortKey;
		Resources resource = context.getResources();
		sortKey = resource.getStringArray(R.array.sort_favorite_key);
		int position = 0;
		for(int i = 0; i < sortKey.length; i++){
			if(sortKey[i].equals(key)) {
				position = i;
				break;
			}
		}
		return position;
	}

	/**
	 * Walks key until the array ends, a null entry appears or str matches, then returns the name
	 * at the same index. It returns "" when either array is null or there is no match.
	 */
	public static String getCategoryName(String[] key, String[] name, String str) {

		if(key == null || name == null) {
			return "";
		}
		int i = 0;
		String category = "";
		while(true) {
			if(key.length <= i || key[i] == null) {
				break;
			}
			if(key[i].equals(str)) {
				category = name[i];
				break;
			}
			i++;
		}
		return category;
	}

	/**
	 * Drops the first six characters, then pads with "=" to a multiple of four for Base64. For
	 * example, 10 remaining characters give 10 % 4 = 2, so two "=" are added, making 12. The input
	 * must have at least six characters.
	 */
	public static String getImageStr(String str) {

		String string = str.substring(6);
		int x = string.length() % 4;
		if (x != 0) {
			for(int i = 0; i < 4 - x; i++) {
				string = string.concat("=");
			}
		}
		return string;
	}

	public static byte[] getImageByte(String str) {

		// Decodes the padded remainder from getImageStr using the platform Base64 decoder.
		byte[] imageByte = Base64.decode(getImageStr(str), Base64.DEFAULT);
		return imageByte;
	}

	/**
	 * Opens and closes its own DBAdapter for each call. The result is true only when a row with a
	 * non-null sz_id comes back, and any exception yields false after closing.
	 */
	public static boolean isFavorite(Context context, String id) {

		DBAdapter adapter = new DBAdapter(context);
		boolean bookmark = false;
		try {
			adapter.open();
			TFavoriteEntity entity = adapter.getTFavorite(id);
			adapter.close();
			if (entity != null && entity.getSz_id() != null) {
				bookmark = true;
			}
		} catch (Exception e) {
			adapter.close();
		}
		return bookmark;
	}

	public static void setFavorite(Context context, String id, int flag) {

		// The analytics event is sent before the database write and does not depend on its
		// outcome.
		if (flag == 0) {
			/***** Google Analytics *****/
			sendGAEvent(context, "STAMP_DETIAL", "BTN_PRESS_STAMP_FAVORITE_OFF",
					"[sz_id:" + id + "]", null);
		} else {
			/***** Google Analytics *****/
			sendGAEvent(context, "STAMP_DETIAL", "BTN_PRESS_STAMP_FAVORITE_ON",
					"[sz_id:" + id + "]", null);
		}
		DBAdapter adapter = new DBAdapter(context);
		try {
			adapter.open();
			adapter.beginTrn();
			// A flag of 1 inserts the favourite and any other value deletes it. The commit runs
			// before endTrn. On an exception, endTrn and close run without a commit.
			if (flag == 1) {
				adapter.insertTFavorite(id);
			} else {
				adapter.deleteTFavorite(id);
			}
			adapter.commit();
			adapter.endTrn();
			adapter.close();
		} catch (Exception e) {
			adapter.endTrn();
			adapter.close();
		}
	}

	/**
	 * A flag of 1 inserts every path in one transaction. Any other flag deletes only path[0], so
	 * the array must have at least one element.
	 */
	public static void setGallery(Context context, String[] path, int flag) {

		DBAdapter adapter = new DBAdapter(context);
		try {
			adapter.open();
			adapter.beginTrn();
			if (flag == 1) {
				for(int i = 0; i < path.length; i++) {
					adapter.insertTGallery(path[i]);
				}
			} else {
				adapter.deleteTGallery(path[0]);
			}
			adapter.commit();
			adapter.endTrn();
			adapter.close();
		} catch (Exception e) {
			adapter.endTrn();
			adapter.close();
		}
	}
	
	/**
	 * Builds a new tracker from the tracking-ID resource on every call, then sends one event with
	 * the given category, action and label.
	 */
	public static void sendGAEvent(Context context, String category,
			String action, String label, Long value) {

		GoogleAnalytics myGa = GoogleAnalytics.getInstance(context);
		Tracker myTracker = myGa.newTracker(R.string.ga_trackingId);
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(
				category).setAction(action).setLabel(label);
		myTracker.send(event.build());
	}
}
