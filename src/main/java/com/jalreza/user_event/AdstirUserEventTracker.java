/*
 * Sends a built AdstirUserEvent to the user-event endpoint. trackEvent stamps the event with the
 * current time and nests its original and optional objects under "default" and "optional". It then
 * waits for the Google Play advertising id. In that callback, the JSON is AES-encrypted and, if an
 * id came back, passed as the udata parameter of a URL that getUrl fills with app, device, locale
 * and carrier details before a single Http.getHttp request is made. A null event, an old Android
 * version or test mode each stop the call before anything is sent.
 */
package com.jalreza.user_event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jalreza.common.Cipher;
import com.jalreza.common.GooglePlayId;
import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.common.StringUtil;
import com.jalreza.common.endpoint.EndPoint;
import com.jalreza.common.endpoint.EndPointType;
import com.jalreza.common.endpoint.UserEventEndPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdstirUserEventTracker {

    /**
     * Sent as uid_type alongside the uid value that comes from GooglePlayId.
     */
    private static final String uid_type = "google";

    private static EndPoint endPoint = new UserEventEndPoint();

    private static final String DIGEST = "DIGEST_PLACEHOLDER";
    private static final String IV = "IV_PLACEHOLDER";

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization makes that creation happen once, even across threads.
     */
    private static class AdstirUserEventTrackerHolder {
        private static final AdstirUserEventTracker INSTANCE = new AdstirUserEventTracker();
    }

    private AdstirUserEventTracker() {
    }

    /**
     * Singleton
     */
    public static AdstirUserEventTracker getInstance() {
        return AdstirUserEventTrackerHolder.INSTANCE;
    }

    private String getUrl(final Context context, final String udata, final String gaid) {
        final HashMap<String, String> params = new HashMap<>();

        final PackageManager manager = context.getPackageManager();

        try {
            // If the version name cannot be read, app_ver is simply left out.
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            params.put("app_ver", info.versionName);
        } catch (Exception e) {
            Log.e(e);
        }

        params.put("udata", udata);
        params.put("origin", context.getPackageName());
        params.put("uid_type", uid_type);
        params.put("sdk_ver", String.valueOf(21403));
        params.put("osv", android.os.Build.VERSION.RELEASE);
        params.put("device", android.os.Build.MODEL);
        params.put("locale", Locale.getDefault().getLanguage());
        params.put("ua", Http.getUA(context));
        params.put("connt", Network.getNetworkEnvName(context));
        params.put("uid", gaid);

        try {
            TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Carrier codes are added only when the SIM is ready and reports a non-empty operator.
            if (tel.getSimState() == TelephonyManager.SIM_STATE_READY) {

                String code = tel.getSimOperator();

                if (!StringUtil.isEmpty(code)) {
                    // The operator string is split after its first three characters. For example,
                    // "44010" gives mcc 440 and mnc 10, and parseInt drops any leading zero of the
                    // mnc.
                    params.put("mcc", String.valueOf(Integer.parseInt(code.substring(0, 3))));
                    params.put("mnc", String.valueOf(Integer.parseInt(code.substring(3, code.length()))));
                }
            }

        } catch (SecurityException e) {
            // operator codes are optional
        }

        return Http.makeURL(endPoint.get(EndPointType.AD), params);
    }

    public void trackEvent(final Context context, final AdstirUserEvent event) {

        if (event == null) {
            Log.e("Unable to send data. event is null.");
            return;
        }

        // JELLY_BEAN is API level 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Log.i("Not supported under Android 4.1.");
            return;
        }

        // Test mode returns before the timestamp is added, so the logged data has no TIMESTAMP.
        if (AdstirUserEvent.testMode) {
            Log.i("AdstirUserEvent is Test Mode." + " \n" + "default key-value set :" + event.original.toString() + "\n" + "optional key-value set :" + event.optional.toString() + "\n" + "This Data will not be sent to the server.");
            return;
        }

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT_PATTERN);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        try {
            // This writes into the caller's event, so tracking the same event again overwrites its
            // TIMESTAMP with the newer time.
            event.original.put(Constants.TIMESTAMP, sdf.format(date));
        } catch (JSONException e) {
            Log.e(e);
        }

        HashMap<String, JSONObject> keyValueSets = new HashMap<>();
        keyValueSets.put("default", event.original);
        keyValueSets.put("optional", event.optional);
        // Produces the shape {"default": {...}, "optional": {...}}, which is what gets encrypted.
        final JSONObject outputJson = new JSONObject(keyValueSets);

        Log.d("JSON : " + outputJson.toString());

        final String userAgent = Http.getUA(context);

        GooglePlayId.getGooglePlayId(context, new GooglePlayId.GooglePlayIdListenner() {

            @Override
            public void returnGooglePlayId(String googlePlayId) {

                String encrypted = "";

                // If encryption throws, encrypted stays "", and that empty string is still used as
                // udata.
                try {
                    encrypted = Cipher.encodeAES(outputJson.toString(), DIGEST, IV, ALGORITHM);
                } catch (Exception e) {
                    Log.e(e);
                }

                // An empty id is treated as an opt-out: the payload has already been encrypted,
                // but no request is made.
                if (StringUtil.isEmpty(googlePlayId)) {
                    Log.i("User is Optouted. adstir SDK not send to UserData");
                } else {
                    String url = getUrl(context, encrypted, googlePlayId);
                    Log.d("track URL: " + url);
                    Http.getHttp(url, 10, userAgent);
                }
            }
        });
    }
}
