/*
 * Collects the fields of one user event into two JSON objects that AdstirUserEventTracker later
 * sends. The Builder owns a single AdstirUserEvent. Each setter writes into either its original
 * object, which uses fixed keys from Constants, or, for setParameter, its optional object, which
 * uses keys the caller chooses. build adds the event name and the static media symbol, then
 * returns that same instance. The media symbol and test mode are static, so they apply to every
 * event, and the symbol must be set before build is called. A JSONException from a put is caught
 * inside each setter, and the setter still returns the builder.
 */
package com.jalreza.user_event;

import static com.jalreza.user_event.Constants.CATEGORY;
import static com.jalreza.user_event.Constants.DATE_FORMAT_PATTERN;
import static com.jalreza.user_event.Constants.EPISODE;
import static com.jalreza.user_event.Constants.EVENT;
import static com.jalreza.user_event.Constants.INSTALL_DATETIME;
import static com.jalreza.user_event.Constants.MEDIA_SYMBOL;
import static com.jalreza.user_event.Constants.PAYMENT_RATE;
import static com.jalreza.user_event.Constants.TITLE;
import static com.jalreza.user_event.Constants.USER_NAME;

import com.jalreza.common.Log;
import com.jalreza.common.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdstirUserEvent {

    /**
     * Shared by every event in the process. It stays empty until setMediaSymbol accepts a value,
     * and build will not produce an event while it is empty.
     */
    private static String MediaSymbol = "";

    public static String getMediaSymbol() {
        return MediaSymbol;
    }

    public static void setMediaSymbol(final String symbol) {

        // A null or empty symbol is logged and ignored, so an earlier valid symbol stays in place.
        if (StringUtil.isEmpty(symbol)) {
            Log.e("not-null and blank can not be set to a symbol.");
        } else {
            MediaSymbol = symbol;
        }
    }

    /**
     * Read by AdstirUserEventTracker.trackEvent. When true, events are only logged and are not
     * sent.
     */
    protected static boolean testMode;

    /**
     * Instances are created only through Builder.
     */
    private AdstirUserEvent() {
    }

    /**
     *
     * Setting the media symbol
     *
     * @return AdstirUserEvent
     */
    private AdstirUserEvent setMediaSymbolToObject() {
        // Copies the symbol's value as it is at build time, so a later setMediaSymbol call does
        // not change events already built.
        try {
            original.put(MEDIA_SYMBOL, MediaSymbol);
        } catch (JSONException e) {
            Log.e(e);
        }

        return this;
    }

    // 送信データ
    protected JSONObject original = new JSONObject();
    /**
     * Holds setParameter values under caller-chosen keys. Keeping them apart from original means a
     * custom key such as TITLE cannot overwrite a fixed field. The tracker sends this object under
     * "optional".
     */
    protected JSONObject optional = new JSONObject();

    public static void setTestMode(final boolean testMode) {
        AdstirUserEvent.testMode = testMode;
    }

    /**
     * Accepts only keys made of one or more ASCII letters, digits, underscores or hyphens. For
     * example, "item_id-2" passes, while "item id", "a.b" and "" are rejected.
     */
    protected static boolean validKey(final String key) {
        return (!StringUtil.isEmpty(key) && key.matches("^[\\w-]+$"));
    }

    /**
     * AdstirUserEventクラスのBuilderクラスです。
     */
    public static final class Builder {

        /**
         * Created together with the builder, so every build call on one Builder returns this same
         * object, and setter calls made after build still change it.
         */
        private AdstirUserEvent event = new AdstirUserEvent();

        /**
         * Build the event with the given event name.
         *
         * @param event
         * @return the built event, or null if no media symbol is set
         */
        public AdstirUserEvent build(final String event) {

            // Checked at build time rather than when the Builder is created. When the symbol is
            // missing, build returns null, but the fields stay in the builder, so a later build
            // after setMediaSymbol succeeds.
            if (StringUtil.isEmpty(MediaSymbol)) {
                Log.e("Media Symbol is not set.\n" + "Please set with setMediaSymbol()");
                return null;
            }

            // An empty name is only logged, and the event is still returned without an EVENT key,
            // which is also what build() with no argument produces.
            if (StringUtil.isEmpty(event)) {
                Log.e("Event has not been set.");
            } else {
                try {
                    this.event.original.put(EVENT, event);
                } catch (JSONException e) {
                    Log.e(e);
                }
            }

            return this.event.setMediaSymbolToObject();
        }

        public AdstirUserEvent build() {
            return build("");
        }

        /**
         *
         * set category
         *
         * @param category
         * @return custom Builder
         */
        public Builder setCategory(final String category) {

            Log.d("category is " + category);

            // An empty category clears any earlier value instead of storing an empty entry.
            if (StringUtil.isEmpty(category)) {
                event.original.remove(CATEGORY);
                return this;
            }

            // Even a single category is sent as a one-element array, the same shape the list
            // overload produces.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(category);

            try {
                event.original.put(CATEGORY, jsonArray);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * set category
         *
         * @param categories
         * @return custom Builder
         */
        public Builder setCategory(final List<String> categories) {

            Log.d("categocy is " + categories);

            try {
                final JSONArray jsonArray = new JSONArray();

                // Empty entries are skipped, so ["a", "", "b"] is stored as ["a", "b"].
                for (final String category : categories) {
                    if (!StringUtil.isEmpty(category)) {
                        jsonArray.put(category);
                    }
                }

                // If no entry is left, the key is removed so that an earlier category does not
                // remain.
                if (jsonArray.length() > 0) {
                    event.original.put(CATEGORY, jsonArray);
                } else {
                    Log.d("category is null value.");
                    event.original.remove(CATEGORY);
                }

            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         * set episode.
         *
         * @param episode
         * @return custom Builder
         */
        public Builder setEpisode(final int episode) {

            Log.d("Episode is " + episode);

            try {
                event.original.put(EPISODE, episode);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * set install time.
         *
         * @param date
         * @return custom Builder
         */
        public Builder setInstallDatetime(final Date date) {
            // A null date clears any earlier install time rather than keeping it.
            if (date == null) {
                Log.e("setInstallDatetime argment is not arrow null.");
                event.original.remove(INSTALL_DATETIME);
                return this;
            }

            // A new formatter is made on each call instead of sharing a SimpleDateFormat, which is
            // not thread-safe. With Asia/Tokyo, the Z part comes out as +0900 for current dates,
            // giving a value ending like "12:00:00+0900".
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

            try {
                event.original.put(INSTALL_DATETIME, sdf.format(date));
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * Set any value in to be sent to the server.
         *
         * @param key must match the regular expression <code>"^[\w-]+$"</code>.
         * @param value
         * @return custom Builder
         */
        public Builder setParameter(final String key, final boolean value) {

            // An invalid key is logged and skipped, and the builder is returned unchanged so the
            // chain continues.
            if (!validKey(key)) {
                Log.e("Invalid key :" + key + "." + "input value [ " + value + " ] is not set. " + "Please set Alphanumeric, - and _");
                return this;
            }

            try {
                // Putting the same key again overwrites its previous value, whichever overload set
                // it.
                event.optional.put(key, value);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * Set any value in to be sent to the server.
         *
         * @param key must match the regular expression <code>"^[\w-]+$"</code>.
         * @param value
         * @return custom Builder
         */
        public Builder setParameter(final String key, final String value) {

            if (!validKey(key)) {
                Log.e("Invalid key :" + key + "." + "input value [ " + value + " ] is not set. " + "Please set Alphanumeric, - and _");
                return this;
            }

            try {
                event.optional.put(key, value);
            } catch (JSONException e) {
                // Unlike the other setters, this one sends a JSONException to printStackTrace
                // instead of Log.
                e.printStackTrace();
            }

            return this;
        }

        /**
         *
         * Set any value in to be sent to the server.
         *
         * @param key must match the regular expression <code>"^[\w-]+$"</code>.
         * @param value
         * @return custom Builder
         */
        public Builder setParameter(final String key, final int value) {
            if (!validKey(key)) {
                Log.e("Invalid key :" + key + "." + "input value [ " + value + " ] is not set. " + "Please set Alphanumeric, - and _");
                return this;
            }

            try {
                event.optional.put(key, value);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * set payment amount.
         *
         * @param paymentAmount
         * @return custom Builder
         */
        public Builder setPaymentAmount(final int paymentAmount) {

            Log.d("PaymentAmount is " + paymentAmount);

            try {
                // Stored as given with no range check, so zero and negative amounts are sent.
                event.original.put(Constants.PAYMENT_AMOUNT, paymentAmount);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * Set payment rate.
         *
         * @param paymentRate
         * @return custom Builder
         */
        public Builder setPaymentRate(final String paymentRate) {

            Log.d("PaymentRate is " + paymentRate);

            try {
                // Constants.PaymentRate supplies named values, but any string is accepted. With
                // org.json, putting a null value removes the key.
                event.original.put(PAYMENT_RATE, paymentRate);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * Set Title.
         *
         * @param title
         * @return custom Builder
         */
        public Builder setTitle(final String title) {

            Log.d("Title is " + title);

            try {
                // As with the other string setters, a null title removes TITLE, because org.json
                // drops a key when it is put with null.
                event.original.put(TITLE, title);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }

        /**
         *
         * set User name.
         *
         * @param userName
         * @return custom Builder
         */
        public Builder setUserName(final String userName) {

            Log.d("UserName is " + userName);

            try {
                // Stored as plain JSON here. trackEvent encrypts the whole payload before it
                // leaves the device.
                event.original.put(USER_NAME, userName);
            } catch (JSONException e) {
                Log.e(e);
            }

            return this;
        }
    }
}
