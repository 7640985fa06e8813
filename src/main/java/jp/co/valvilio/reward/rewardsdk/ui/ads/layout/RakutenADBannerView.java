/*
 * Displays a banner ad as a single WebView sized from an RAdSize. The size arrives from the XML
 * attribute or from setSize, and either path also sets the inherited adSize from size.toAPI().
 * setupViews clears the children and adds a WebView only when a size is known. A banner built in
 * code without a size therefore has no WebView until setSize is called. The ready flag chooses
 * whether the WebView gets the application context.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RAdSize;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RakutenAdCommonView;

import res.AdViewStyleable;

import view.ViewFactory;

public class RakutenADBannerView extends RakutenAdCommonView {


    /**
     * Stays null until an attribute or setSize provides it, and setupViews checks it before
     * creating any WebView.
     */
    public RAdSize size = null;

    public RakutenADBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read before setupViews, so size and ready are already set when the
        // WebView is created.
        applyAttributes(attrs);
        setupViews();

    }


    public RakutenADBannerView(Context context, boolean ready) {
        super(context);
        // ready is assigned before setupViews so the right context is used for the WebView.
        this.ready = ready;
        setupViews();
    }

    public RakutenADBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
        setupViews();

    }
    public RakutenADBannerView(Context context) {
        super(context);

        // No attributes and no size here, so setupViews adds nothing until setSize is called.
        setupViews();
    }



    /**
     * 取得した広告サイズを取得
     * @return RAdSize 設定された広告サイズ
     */
    public RAdSize getSize(){
        return this.size;
    }



    /**
     * 広告サイズを指定
     * @param size 広告サイズ
     */
    public void setSize(RAdSize size){
        // size must be non-null because toAPI() is called on it. Each call replaces the current
        // WebView with a freshly sized one.
        this.size = size;
        this.adSize = size.toAPI();
        this.setupViews();
    }


    /**
     * 広告のViewを設定
     */
    @Override
    public void setupViews() {


        setBackgroundColor(Color.WHITE);
        // Clearing first keeps repeated setupViews calls from stacking several WebViews.
        removeAllViews();
        if( size != null ){
            // the flag selects the application context for the WebView
            webView = new WebView(ready ? getContext().getApplicationContext() : getContext());
            // Converts dp to pixels for this device, so a 320x50 size occupies 320x50 dp on any
            // screen density.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewFactory.dpToPx(this.getResources(), size.getW()), ViewFactory.dpToPx(this.getResources(), size.getH()));
            webView.setLayoutParams(params);
            // configureWebView runs only after webView has been assigned, since it works on that
            // field.
            configureWebView(getContext());
            webView.setBackgroundColor(Color.WHITE);
            addView(webView);

        }
    }

    public final void applyAttributes(AttributeSet attrs){
        TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, AdViewStyleable.RakutenAdBannerView);
        String  sizeValue = attributes.getString(AdViewStyleable.RakutenAdBannerView_adSize);

        if( sizeValue != null  ) {


            this.size = RAdSize.fromValue(sizeValue);

            this.adSize = this.size.toAPI();
        }


        // ready defaults to false when the attribute is absent. The TypedArray is recycled only
        // after both attributes have been read.
        ready = attributes.getBoolean(AdViewStyleable.RakutenAdBannerView_ready , false);
        attributes.recycle();
    }

}
