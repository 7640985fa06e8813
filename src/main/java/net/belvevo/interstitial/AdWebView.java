/*
 * A WebView that renders one orientation's interstitial ad. Its orientation is fixed at
 * construction, and loadAd picks that orientation's slot from the config, sizes and centres
 * itself, and loads the slot's HTML filled with the ad data. clearContent and releaseWebView tear
 * it down, and setViewable tells the loaded creative that it is fully visible.
 */
package net.belvevo.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import net.belvevo.internal.model.AdConfig;
import net.belvevo.internal.model.AdList;
import net.belvevo.advertising.HtmlTemplate;
import net.belvevo.advertising.LayoutParamsUtil;
import net.belvevo.log.Logger;

/**
 * WebViewの管理を行う
 */
public class AdWebView extends WebView {

    private static final Logger LOG = new Logger(AdWebView.class);

    private int orientation;

    /**
     * Used by the two-argument constructor; on its own it leaves orientation at 0, which loadAd
     * treats as landscape.
     */
    AdWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    AdWebView(Context context, int orientation) {
        this(context);
        // Zero size until loadAd replaces these params with the slot's size.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setJavaScriptEnabled(true);
        // With no cache, each load requests the creative's resources again.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // webviewの範囲を透過
        setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        this.orientation = orientation;
    }

    /**
     * Uses the orientation given at construction, not the device's current one, so each instance
     * always shows its own slot; any value other than portrait selects the landscape slot.
     */
    void loadAd(AdConfig config, AdList list) {
        AdConfig.AdSlot slot;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            slot = config.portrait;
        } else {
            slot = config.landscape;
        }

        RelativeLayout.LayoutParams layoutParams = LayoutParamsUtil.createLayoutParams(
                getContext(),
                slot.size
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(layoutParams);


        String html = slot.html;
        // The ad data is substituted into the slot's HTML template before loading.
        String replaced = HtmlTemplate.replaceUseMraid(html, list.data.adData, true);

        // The base URL gives relative references in the HTML an origin to resolve against.
        loadDataWithBaseURL("http://sdk.adserver.example/", replaced, "text/html", "utf-8", null);
        LOG.debug("It loaded the ad data.");
    }

    void clearContent() {
        stopLoading();
        // An empty page replaces the old creative before history and cache are cleared.
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);
    }

    /**
     * The client is detached before destroy so it gets no further callbacks; the instance must not
     * be used afterwards.
     */
    void releaseWebView() {
        clearContent();
        setWebViewClient(null);
        destroy();
    }

    /**
     * The script reports full exposure and viewability only when the ad frame element and its
     * bridge object exist; otherwise it does nothing.
     */
    public void setViewable() {
        // 100%の状態で表示された
        loadUrl("javascript:" +
                "if(document.getElementById('zucksadif')&&document.getElementById('zucksadif').contentWindow.mraidbridge){" +
                "document.getElementById('zucksadif').contentWindow.mraidbridge.setExposure(100.0);" +
                "document.getElementById('zucksadif').contentWindow.mraidbridge.setIsViewable(true);" +
                "}");
    }
}
