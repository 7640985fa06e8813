/*
 * Displays one ad's HTML in a transparent web view with no scroll bars and JavaScript on. Callers
 * load markup with loadAdHtml, may signal viewability with markViewable, and end with release,
 * after which the view is destroyed.
 */
package net.belvevo.ad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.belvevo.ad.model.AdList;
import net.belvevo.ad.model.AdResponseData;
import net.belvevo.ad.model.ViewSize;
import net.belvevo.advertising.HtmlTemplate;
import net.belvevo.log.Logger;

import org.json.JSONException;

public class AdWebView extends WebView {

    private static final Logger logger = new Logger(AdWebView.class);

    /**
     * Fills its parent; LOAD_NO_CACHE makes page loads ignore the HTTP cache.
     */
    @SuppressLint("SetJavaScriptEnabled")
    AdWebView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Merges the ad markup into the configuration's HTML at the given size, then loads it under a
     * fixed base URL so relative references in the markup resolve against that host; a
     * JSONException from the merge means nothing is loaded.
     */
    void loadAdHtml(final AdResponseData config, final AdList ads, final ViewSize size) throws JSONException {
        final String html = HtmlTemplate.replaceAdViewSizeAndMraid(config.html, ads.ad.markup, size, true);
        loadDataWithBaseURL("http://sdk.adserver.example/", html, "text/html", "utf-8", null);
        logger.debug("It loaded the ad data.");
    }

    void release() {
        clearContent();
        setWebViewClient(null);
        destroy();
    }

    /**
     * The script acts only when the ad frame element exists and its window exposes the bridge
     * object; then it reports 100 percent exposure and a viewable state.
     */
    public void markViewable() {
        loadUrl("javascript:if(document.getElementById('zucksadif')&&document.getElementById('zucksadif').contentWindow.mraidbridge)" +
                "{document.getElementById('zucksadif').contentWindow.mraidbridge.setExposure(100.0);" +
                "document.getElementById('zucksadif').contentWindow.mraidbridge.setIsViewable(true);}");
    }

    /**
     * Leaves a blank document with no history or cache, so the next loadAdHtml starts empty.
     */
    void clearContent() {
        stopLoading();
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
    }
}
