/*
 * Static helpers for unit conversion, spinner adapters and index or key lookups over string-array
 * resources, Base64 decoding of prefixed text, favourite and gallery writes through StampDatabase,
 * and event logging to both Google Analytics and Firebase. The lookups pair the PICKUP_LABELS,
 * PICKUP_VALUES, CATEGORY_LABELS and GROUP_LABELS arrays by position, so entries at the same index
 * must correspond. An index past the end falls back to entry 0, and an unmatched key gives 0 or
 * "". The database methods open, work inside a transaction and close on both the success and the
 * exception path.
 */
package jp.velrorio.android.stampdeco.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.velrorio.android.stampdeco.R;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampNote;

public class StampUtils {
    public static int dpToPx(Context context, float dp) {
        // The dp value is cut to an int before scaling. For example, 1.5 dp at density 2.0 gives
        // (int) 1.5 = 1, then 1 × 2.0 = 2 px, not 3.
        return (int) (((int) dp) * context.getResources().getDisplayMetrics().density);
    }

    public static ArrayAdapter<String> createSortFavoriteAdapter(Context context) {
        String[] pickupListArray = context.getResources().getStringArray(R.array.PICKUP_LABELS);
        // context must be an AppCompatActivity, or this cast throws ClassCastException. The
        // adapter is built on its base context and filled with PICKUP_LABELS in resource order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(((AppCompatActivity) context).getBaseContext(),
                android.R.layout.simple_spinner_item);
        for (String label : pickupListArray) {
            adapter.add(label);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    public static String getSortKey(Context context, int index) {
        String[] pickupValueArray = context.getResources().getStringArray(R.array.PICKUP_VALUES);
        // An index at or past the end falls back to entry 0, so with 3 values index 5 returns the
        // first. A negative index is not caught and throws.
        if (pickupValueArray.length <= index) {
            index = 0;
        }
        return pickupValueArray[index];
    }

    public static String getSortName(Context context, int index) {
        String[] categoryValueArray = context.getResources().getStringArray(R.array.CATEGORY_LABELS);
        if (categoryValueArray.length <= index) {
            index = 0;
        }
        return categoryValueArray[index];
    }

    /**
     * True only when a favourite row exists with a non-null id; any database error counts as not
     * favourite.
     */
    public static boolean isFavorite(Context context, String id) {
        StampDatabase db = new StampDatabase(context);
        try {
            db.open();
            StampNote note = db.getFavorite(id);
            db.close();
            if (note == null || note.getId() == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            db.close();
            return false;
        }
    }

    public static ArrayAdapter<String> createSortAdapter(Context context) {
        String[] categoryListArray = context.getResources().getStringArray(R.array.CATEGORY_LABELS);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(((AppCompatActivity) context).getBaseContext(),
                android.R.layout.simple_spinner_item);
        for (String label : categoryListArray) {
            adapter.add(label);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Returns the first matching position, and 0 also when nothing matches.
     */
    public static int getSortKeyPosition(Context context, String key) {
        String[] pickupValueArray = context.getResources().getStringArray(R.array.PICKUP_VALUES);
        int idx = 0;
        for (int i = 0; i < pickupValueArray.length; i++) {
            if (pickupValueArray[i].equals(key)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static String getSortNameByKey(Context context, String key) {
        String[] pickupValueArray = context.getResources().getStringArray(R.array.PICKUP_VALUES);
        String sortName = "";
        for (int i = 0; i < pickupValueArray.length; i++) {
            // There is no break, so with duplicate keys the last match wins. The PICKUP_VALUES
            // position is then read from CATEGORY_LABELS through getSortName, and no match leaves
            // "".
            if (pickupValueArray[i].equals(key)) {
                sortName = getSortName(context, i);
            }
        }
        return sortName;
    }

    public static String getSortFavoriteNameByKey(Context context, String key) {
        String[] groupValueArray = context.getResources().getStringArray(R.array.GROUP_LABELS);
        String sortName = "";
        for (int i = 0; i < groupValueArray.length; i++) {
            // Matches key against GROUP_LABELS itself and maps that position into PICKUP_LABELS
            // via getSortFavoriteName. As in the other by-key lookups, the last match wins and no
            // match gives "".
            if (groupValueArray[i].equals(key)) {
                sortName = getSortFavoriteName(context, i);
            }
        }
        return sortName;
    }

    public static String getSortFavoriteKey(Context context, int index) {
        String[] groupListArray = context.getResources().getStringArray(R.array.GROUP_LABELS);
        if (groupListArray.length <= index) {
            index = 0;
        }
        return groupListArray[index];
    }

    /**
     * Like getSortKeyPosition, 0 means either the first entry or not found.
     */
    public static int getSortFavoriteKeyPosition(Context context, String key) {
        String[] groupListArray = context.getResources().getStringArray(R.array.GROUP_LABELS);
        int idx = 0;
        for (int i = 0; i < groupListArray.length; i++) {
            if (groupListArray[i].equals(key)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    public static String getSortFavoriteName(Context context, int index) {
        String[] nameValueArray = context.getResources().getStringArray(R.array.PICKUP_LABELS);
        if (nameValueArray.length <= index) {
            index = 0;
        }
        return nameValueArray[index];
    }

    public static String lookupByKey(String[] keys, String[] labels, String key) {
        if (keys == null || labels == null) {
            return "";
        }
        int i = 0;
        // Scanning stops at the first null key, so entries after it are never found. labels is
        // read at the matching index and must be at least that long, and a null key matches
        // nothing.
        while (i < keys.length && keys[i] != null) {
            if (keys[i].equals(key)) {
                return labels[i];
            }
            i++;
        }
        return "";
    }

    // Drops the first six characters and pads the rest with '=' to a multiple of four.
    public static String normalizeBase64(String text) {
        // text must be at least six characters long, or substring throws. Example: a 16-character
        // input leaves 10, 10 % 4 is 2, so two '=' are appended to reach 12.
        String base64 = text.substring(6);
        int mod = base64.length() % 4;
        if (mod == 0) {
            return base64;
        }
        int i = 0;
        while (i < 4 - mod) {
            base64 = base64.concat("=");
            i++;
        }
        return base64;
    }

    public static byte[] decodeBase64(String text) {
        // Android's Base64.decode throws IllegalArgumentException if the padded text is still
        // malformed.
        return Base64.decode(normalizeBase64(text), Base64.DEFAULT);
    }

    public static void setFavorite(Context context, String id, int sw) {
        // sw 1 adds the favourite and every other value removes it, while the OFF event is logged
        // only for 0. The event is sent before the database write, so it is logged even if the
        // write fails.
        if (sw == 0) {
            trackEvent(context, "STAMP_DETIAL", "BTN_PRESS_STAMP_FAVORITE_OFF", "[sz_id:" + id + "]", null);
        } else {
            trackEvent(context, "STAMP_DETIAL", "BTN_PRESS_STAMP_FAVORITE_ON", "[sz_id:" + id + "]", null);
        }
        StampDatabase db = new StampDatabase(context);
        try {
            db.open();
            db.beginTransaction();
            if (sw == 1) {
                db.addFavorite(id);
            } else {
                db.removeFavorite(id);
            }
            // Success is marked only after the add or remove returns. On an exception, the catch
            // ends the transaction without that mark and still closes the database.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (Exception e) {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * With sw 1 all paths are added in one transaction; otherwise only paths[0] is removed, and an
     * empty array throws into the rollback path.
     */
    public static void updateGallery(Context context, String[] paths, int sw) {
        StampDatabase db = new StampDatabase(context);
        try {
            db.open();
            db.beginTransaction();
            if (sw == 1) {
                // Every path is added inside the same transaction, so one failing add leaves the
                // whole transaction unmarked as successful.
                for (String path : paths) {
                    db.addGalleryItem(path);
                }
            } else {
                db.removeGalleryItem(paths[0]);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        } catch (Exception e) {
            db.endTransaction();
            db.close();
        }
    }

    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        // The same category, action and label go to Google Analytics as an event hit and to
        // Firebase as a select_content event. The Firebase bundle also carries a fixed App name.
        GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker).send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        Bundle bundle = new Bundle();
        bundle.putString("App", "StampDecorAndroid");
        bundle.putString("Category", category);
        bundle.putString("Action", action);
        bundle.putString("Label", label);
        FirebaseAnalytics.getInstance(context).logEvent("select_content", bundle);
    }
}
