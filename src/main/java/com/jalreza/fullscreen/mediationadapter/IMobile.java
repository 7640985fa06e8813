/*
 * Adapts a spot-based ad source to AdapterBase. fetch reads publisherId, mediaId and spotId from
 * the parameters, passes them to g.b and g.c, and builds a full-size LinearLayout. It then
 * registers a callback object for the spot and passes the layout to g.a. The callback maps show
 * completion to onReceived, its error to onFailed and its click to onClicked. getAdView hands the
 * layout to the caller, and destroy unregisters the spot's callback once a layout exists.
 */
package com.jalreza.fullscreen.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import c.a.a.a.a.c_2;
import c.a.a.a.a.g;
import c.a.a.a.a.h;

import com.jalreza.common.Log;

import java.util.Map;

public class IMobile extends AdapterBase {

    private LinearLayout layout = null;

    private String publisherId = null;
    private String mediaId = null;
    private String spotId = null;

    public IMobile(Map<String, String> params) {

        super(params);
    }

    @Override
    public void destroy() {

        g.b();

        if (layout != null) {

            // Releases this spot's listener, which stays registered while the ad is shown.
            g.a(spotId, null);
            // Clearing the layout makes getAdView return null after destroy, and makes a second
            // destroy skip the unregister call.
            layout = null;
        }
    }

    @Override
    public void fetch(final Activity activity) {

        com.jalreza.common.Log.d("Start Mediation Adapter For IMobile WebView.");
        publisherId = getParameters().get("publisherId");
        mediaId = getParameters().get("mediaId");
        spotId = getParameters().get("spotId");
        // An empty string counts as missing, the same as null. Only the first failure reported
        // reaches the listener, because the AdapterBase latch drops later outcomes.
        if (publisherId == null || publisherId.equals("")) {
            onFailed();
        }
        if (mediaId == null || mediaId.equals("")) {
            onFailed();
        }
        if (spotId == null || spotId.equals("")) {
            onFailed();
        }
        try {
            g.b(activity, publisherId, mediaId, spotId);
            g.c(spotId);

            // LinearLayout生成して返す。
            layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // onReceived fires on show completion, not on ready. Ready only attaches the ad to the
            // layout; the listener set below stays registered until destroy.
            h adListener = new h() {
                /**
                 * アドメディアの広告受信完了時に呼び出し
                 */
                @Override
                public void onAdReadyCompleted() {

                    // LinearLayoutにWebViewを設定
                    g.a(activity, spotId, layout);
                }

                @Override
                public void onAdShowCompleted() {

                    onReceived();
                }

                @Override
                public void onAdCloseCompleted() {
                }

                @Override
                public void onFailed(c_2 error) {

                    // Qualified with IMobile.this because the unqualified name would resolve to
                    // the callback's own onFailed(c_2).
                    IMobile.this.onFailed();
                }

                @Override
                public void onAdCliclkCompleted() {

                    onClicked();
                }
            };
            g.a(spotId, adListener);
            if (layout != null) {

                g.a(activity, spotId, layout);
            }
        } catch(Exception ex) {

            // Any exception thrown while setting up, registering or attaching becomes a failure
            // report. It is dropped by the AdapterBase latch if an outcome already went out.
            onFailed();
        }
    }

    @Override
    public ViewGroup getAdView() {

        // Null until fetch builds the layout, still null if fetch threw before that, and null
        // again after destroy.
        return layout;
    }
}
