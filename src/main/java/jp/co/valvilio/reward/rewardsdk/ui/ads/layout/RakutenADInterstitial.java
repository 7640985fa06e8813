/*
 * Presents a full-screen overlay ad: a translucent grey backdrop holding a centred column with a
 * close-button bar above a fixed-size scroll view that wraps a WebView. Every constructor builds
 * this layout through setupViews, which also fixes the ad size to full screen. loadAd checks
 * device support and requires the context to be a usable, ready Activity, then stores that
 * activity and calls requestAd. When the ad arrives, notifyAdReceived attaches the overlay to the
 * activity's decor view. close removes it from whatever parent holds it.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RAdSize;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RakutenAdCommonView;

import util.DeviceInfo;

import view.Base64ImageDrawable;
import view.ViewFactory;

public class RakutenADInterstitial extends RakutenAdCommonView {

    /**
     * Set only by loadAd. While this is null, attachToActivity does nothing.
     */
    public Activity activity;

    /**
     * Assigned while the layout is built in createScrollContainer, and it holds the WebView as its
     * only child.
     */
    public ScrollView scrollView;

    /**
     * Each constructor calls setupViews, so the whole overlay layout exists before any ad is
     * requested.
     */
    public RakutenADInterstitial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupViews();

    }
    public RakutenADInterstitial(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }


    public RakutenADInterstitial(Context context) {
        super(context);

        setupViews();
    }

    /**
     * Looks up the platform status_bar_height dimension by name, where an id of 0 means it was not
     * found. If the lookup fails or yields 0 pixels, it falls back to 10dp.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        if (result <= 0){
            result = ViewFactory.dpToPx( getResources(), 10);
        }

        return result;
    }

    /**
     * The anonymous listener closes the overlay whenever the reported angle is anything other than
     * 0.
     */
    public final void registerOrientationListener(){
        new OrientationEventListener(getContext()) {

            @Override
            public void onOrientationChanged(int angle) {

                if( angle != 0 ){
                    close();
                }

            }
        };

    }

    /**
     * Declared as an inner class so that onClick can call the enclosing view's close(). The
     * private constructor limits creation to this class.
     */
    public class CloseButtonClickListener implements View.OnClickListener {

        private CloseButtonClickListener() {}

        @Override
        public void onClick(View v) {
            close();
        }
    };


    /**
     * The root fills its parent and centres the content column inside it.
     */
    public final RelativeLayout createRootLayout( ){
        RelativeLayout rootLayout = new RelativeLayout( getContext());
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setGravity(Gravity.CENTER);

        rootLayout.setLayoutParams(rootLayoutParams);

        rootLayout.addView(createContentLayout());

        return rootLayout;
    }

    /**
     * The order of the addView calls sets the vertical order: the close bar sits above the scroll
     * container.
     */
    public final LinearLayout createContentLayout( ){

        LinearLayout contentLayout  = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentLayoutParams);

        contentLayout.addView(createCloseButtonBar());
        contentLayout.addView(createScrollContainer());

        return contentLayout;
    }


    /**
     * The bar is 75dp tall with the button centred in it. The 30dp button plus its 270dp left
     * margin spans 300dp, the same width as the scroll view, so when both are centred the button's
     * right edge lines up with the ad's right edge.
     */
    public final LinearLayout createCloseButtonBar(){
        LinearLayout bar = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewFactory.dpToPx(this.getResources(), 75));
        params.weight = 1f;
        bar.setLayoutParams(params);
        bar.setGravity(Gravity.CENTER);



        ImageButton closeButton = new ImageButton(getContext());
        LinearLayout.LayoutParams btnLayoutParam = new LinearLayout.LayoutParams( ViewFactory.dpToPx(this.getResources(), 30), ViewFactory.dpToPx(this.getResources(), 30));
        btnLayoutParam.setMargins( ViewFactory.dpToPx(this.getResources(), 270), 0, 0, 0);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setOnClickListener( new CloseButtonClickListener());
        // The close icon is built from an inline Base64 image rather than from a resource.
        closeButton.setImageDrawable( new Base64ImageDrawable("iVBORw0KGgoAAAANSUhEUgAAAFoAAABaCAYAAAA4qEECAAAIv0lEQVR4Xu2dUXLUOBCG3R5IXsMj46GKnGDDCUhOkOQEkBNATsDmBIETkD0BwwlgT7CzJ0i2GA+PO68xGYvqKXnLo1FLLVmWnCyuShWFPbb0ufWr1W5JkP06ohCAKE/59ZDsF+hIRjBo0N+/f39+d3f3HFmMRqMDIcRemwsAzFar1RL/79mzZ18jMfN6zGBAz+fzgzzPD4UQv2VZdiD/XCu1RPh1Xc/yPP8T//306dMb15v0cX1S0IvF4kQIcZxl2UmWZRvWGrCyMyEEWvsfk8lkFvC+TreKDhotFwDe9AyXgnADAB9ub2+v9vf315IT64gG+tu3b4ej0eidEOIwVuUMz0HI0zzPL2JJS++gPQFjE8e/f+q6XndyALBsN/3r6+u9R48eoZbjuef4l2VZo+/rDpR5XFVVdd63hfcGGj2Guq4vpUTY6nwjhJgKIT6H8B7w2avV6hAAXjIlCi38Q1EUv9sK6nu+F9CLxeKtEOKdpYNbCiGuYnRSstN9xXjp2HGe9dFpBgWNzXl3d/eTRYfRei8mkwlCjnpIS38DAK8tRnAR2rqDgUYtzvP8k6ECyQCrbxMN4vHjx+8A4C31pgHg6+3t7Wko7Q4Cej6fvwaAj0She9c/32aBFi6E+GhogcGkpDPo+Xx+SVkGWgUAnMVyoXyBSw1HQ9ENmrAvOeqq251Al2WJhUO90x3Bdc4XJOd30ktC6Vu7jMrRGbY3aANkjDecjcfjKaeCQ7vGVK8ulu0FuixL9DfRfQv+5ocA3tDneFu2M2hDIWZVVR2F6qVTAzfBrqpq37WeTqBlQOgvDYQHBbmpn8moiqJ44WIMbNDoe+7s7CBkNY6wzPP8xdA9Cxco7Wsp2EKI95PJ5Jx7XzbosiyxR8a4cfvw1ixuAYdwHdUnAcApt9NngZZ+JoLeOGRcIPpQOgV8ytC4em0FLSXjWnXmXZtOCjghn2mQzquiKM5sz7KCJkZ+M9fOoN3BpAgotUHI4Ncht9k3v5XxnC8q1Lquj2zhXSNoOVpCa1Yl44XPkLQ1GGBZgc1KfM5Ly0RY+FUdQ6JO0qczPAw1jMfjI1N5jKB1oyRfydDcKzrsNuQGiitsSkptVk2CJqx5yRX/9ts1DGujwdZB9oWtc/lsVk2CJuA4B4osIVSsa++wTZAl7GVRFE9cpKgsS5TUjTGFyaq1oGXB/lV9Zh9rxntYony9wuZA9gkWEQZEGo0WtPzmhx9W24ezNTPlo7ksuGX3BbkpsM6qq6p6oouDaEGXZYlD7Y24bJ7n+12H2TEtu2/IsqVuRTEB4Hw8Hr9XZWgLNNEJTouiOHXRMOraGLBjQMb6Eay0Y4wt0DrZcHWBbC+kT9ixILfkYysGpJMPHegv6sdKSndsQE3n+4AdGzLWT9cp6gxzC3RZlkIBFEw2VPAhYaeAbJCPrY59A7RuLE+JexdrDu2NpILckg/VebgpimK/Xc8N0Dp9tg0tQwDvYtmpIUv52Eq5UOV2A7SuwkVRWCN8qWAPATKl06qBqhatdoTe4VAf+C6WPRTIWE+O5KoWjcPudrZObx1hFz8b85l3dnbWoU7iPtE/sWmciI2RtApa9Tg6Dbt9rFqOuEwZUHgJ5vNRc16iQ5ZlVtlteB6DBM2ErXuPSSBjQRaLxYbsqmHT/0DrdCb0iNDVwhma3b5lMsidQcdw7WzwmbCTQn4QoKlPR7FGrzZDaM53ko7UFs1w4docgsezuZA7W3RKjXaE3DBJBptt0YSLksS984ScFPa9A82AjD40TvJU8wCTykhZlsbB3qBGhhzIzYdUhjcSVUacRoY283fpHFyvdYHc3HsosHV542p4eRDROx/IQ4Kt+8pijN7p8oCFEF55dlyL7gJ5KLB1+XjGeDQn3McFyLkuBOQhwNakZ5i/sBAuXi+h0pCQU8ImsrrM3wwlaPX7l3Nems2a+4CcCnaXr+C67Bv2XI2UkFPA1k250GV1bX0PJKa4BfFJ+7Rk9QXHcP0I2eBlKkn52EpJ7ZpEExNyLMsm8qR5uXcStG4KsnfcIwXkGLB12aRUMqg2lYBI3ttyWWx6jOdTQu4TNjFxiPTQnDL+fcKm1BxFCSHalxGLZjunVajhCqyPaYInCZp4Y15zWIjs+GiQLZbtPI+dMB5jizdmIeneWpZlXlqtwI4OmYDtDJlyFmyt3QiamsDom/0vYV/6zBnh9Afca6SMHPgse0HMC7f2X9a8Op222aZ6cSt8366jltHgfFu1gpYeCA7L1cwgLwm5b3Cb8hq8J1YsyAoaH0TM0so4b/K+gmWONNlrlbBAS9hbUy4wB+4hL4rSwDYsjsKeS84GbZAQr577vli6YRzAkoymnmzQ0qpxBfOtBVJwCWKfHnzosGXnh+nBav/kXF8n0Ca9fmiwDZC9xgDOoKXDTuUvO7/pIVp14+/rcrB9HQAv0BbYuKruqc/CKUOATnlYWDbb6M9Ufm/QFtjYvM5dV3dJCVr6ydhStRlQXSCvA05dK2eJik2rqjpzXfWwa5lcfy9DDQhZuzdAV8hBQONNTEsbo689VOtGK7Ys2O3V8eledGeLVpx6XONDO4kH4yOr1erCtpqWqzX6Xs/YhwB3JzrtunSGlx9tq5R0ibAJUtPSMDieDLi04BMAwJWCyS1EcIGuHz9+XISUvGAW3Q6+2NbPl9dG2+UHDSDLsleMTRR6W/s6OOgGuOxgUEpI6261kCkA4CZi01BNFZ8PAMcAgF6EdQOcPqy4rQC9gVa029hUFUnC3dpwV6G/m2307u7uZlQzbrbia3YWyvMcFw5kbxOFUlbXNbqivW5Y1jvoDsBtXUKn87H7imigGyoOu/x0Akn8eL2b0Wg0+hBKoriFjA66KZjcAwX189ilqXMr1rpuvdMbAHx2XfTV41nkT5KBbpcI3a7d3d3Duq5fumqspmZrjcfOFXeO61t7uS9jEKB1hW06udFotCeEMHouzVZ8QxkM9Toy5L7Z/+t1g7Xoh/ZCfgK/SizEOVEzxwAAAABJRU5ErkJggg==").toDrawable(getContext()) );

        // FIT_XY stretches the icon to fill the 30dp square. The transparent background removes
        // the default button frame.
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        closeButton.setLayoutParams(btnLayoutParam);


        bar.addView(closeButton);
        return bar;
    }

    public final LinearLayout createScrollContainer(){
        LinearLayout scrollLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        params.setMargins(0, 0, 0,  0);
        // The bottom padding is 75dp minus the status bar height. With a 24dp status bar that
        // gives 51dp, which roughly balances the 75dp bar above so the ad sits near the vertical
        // centre.
        scrollLayout.setPadding(0, 0, 0, ViewFactory.dpToPx(this.getResources(), 75) - getStatusBarHeight() );

        scrollLayout.setLayoutParams(params);
        scrollLayout.setGravity(Gravity.CENTER);

        scrollView = new ScrollView( getContext() );
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // This must run before the addView below, because createWebView is what assigns webView.
        createWebView();

        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.addView(webView, webViewParams);

        scrollView.setBackgroundColor(Color.WHITE);


        // The scroll view is fixed at 300x400dp. The WebView inside fills that width and scrolls
        // vertically within it.
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams( ViewFactory.dpToPx(this.getResources(), 300) , ViewFactory.dpToPx(this.getResources(), 400));
        scrollViewParams.gravity = Gravity.CENTER;
        scrollView.setLayoutParams(scrollViewParams);

        scrollLayout.addView(scrollView);

        return scrollLayout;
    }

    public final void createWebView(){


        // Unlike the banner, this always uses the view's own context. configureWebView runs only
        // after the field is assigned.
        this.webView = new WebView(getContext());
        configureWebView(getContext());


        webView.setBackgroundColor(Color.WHITE);
    }

    /**
     * Adds the overlay on top of the whole window through the decor view. It is silently skipped
     * when activity is null or not usable and ready.
     */
    public final void attachToActivity(){
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayoutParams.setMargins(0, 0, 0 ,0);

        if( (activity != null) && ViewFactory.isActivityUsable(activity) && ViewFactory.isActivityReady(activity)){
            ((ViewGroup)activity.getWindow().getDecorView()).addView(this, rootLayoutParams);
        }

    }

    /**
     * Calling close again does nothing, because after the first removal there is no parent left.
     */
    public void close(){

        if(getParent() != null && getParent() instanceof  ViewGroup ){
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }

    /**
     * The parent class is notified before attaching, and the overlay appears only once an ad has
     * been received.
     */
    @Override
    public void notifyAdReceived() {
        super.notifyAdReceived();

        this.attachToActivity();
    }

    public void loadAd(){

        // An unsupported device reports failure with code 1007 to the listener, if one is set, and
        // requests nothing.
        if( DeviceInfo.isUnsupported() ){
            if( listener != null ){
                listener.didFailedToReceiveAd("Not Support", 1007);
            }
        }else{


            // A context that is not an Activity leads to no request and no callback.
            if (getContext() instanceof  Activity){

                Activity activity = (Activity)getContext();

                if( (activity != null)
                        && ViewFactory.isActivityUsable(activity)
                        && ViewFactory.isActivityReady(activity)
                        ){
                    WeakReference<Activity> rActivity = new WeakReference<Activity>(activity);
                    this.activity = rActivity.get();
                    requestAd();
                }

            }
        }
    }

    @Override
    public void setupViews() {

        // adSize is reset to the full-screen value on every setupViews call, whatever was set
        // before.
        this.adSize = RAdSize.FULLSCREEN.toAPI();

        setPadding(0,0, 0,0);
        // An alpha of 204 out of 255 makes the grey backdrop 80% opaque.
        setBackgroundColor(Color.argb(204, 124 , 124, 124));
        registerOrientationListener();

        addView(createRootLayout());

    }
}
