/*
 * A WebView that shows a single banner built from an HTML template. It starts hidden and
 * zero-sized. loadAd or loadFiller fills the template, sets the layout size for the ad, records an
 * impression URL and sets the loaded flag, which callers then read back. Link navigation is
 * intercepted: each URL is opened through an ACTION_VIEW intent rather than inside the view. A
 * link is reported to the listener as a tap unless it carries a marker parameter, and it is then
 * recorded in a click flag that is read once. reset() clears the content and all three state
 * fields.
 */
package net.belvevo.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import net.belvevo.internal.entity.AdSize;
import net.belvevo.internal.model.AdList;
import net.belvevo.internal.model.BannerConfig;
import net.belvevo.advertising.HtmlTemplate;
import net.belvevo.advertising.LayoutParamsUtil;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.listener.BannerListener;
import net.belvevo.log.Logger;
import net.belvevo.view.BannerView;

/**
 * 広告を表示するViewです.
 */
public class AdBannerView extends WebView {

    private static final Logger logger = new Logger(AdBannerView.class);

    /**
     * True only once content has been loaded. loadFiller with the filler disabled leaves it false.
     */
    private boolean loaded;

    /**
     * Set by both load methods, including a disabled filler, and cleared by reset().
     */
    private URL impressionUrl;

    /**
     * Selects the scaling branch in buildHtml. It is only set by the four-argument constructor.
     */
    private boolean adjustSize = false;

    /**
     * Set by the link handler, and cleared by getAndInitClickFlag() or reset().
     */
    private boolean clicked = false;

    /**
     * コンストラクタです
     *
     * @param context コンテキスト
     */
    public AdBannerView(Context context) {
        super(context);
    }

    /**
     * AdBannerコンポーネント用のコンストラクタです.
     *
     * @param context    コンテキスト
     * @param bannerView AdBannerコンポーネント
     * @param listener   イベントListener
     * @param adjustSize サイズの自動調整（縮小）
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AdBannerView(Context context, final BannerView bannerView, final BannerListener listener, boolean adjustSize) {
        this(context);

        this.adjustSize = adjustSize;

        // 初期状態は非表示
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));

        // スクロールバーを非表示に設定する
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Webviewの設定
        getSettings().setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE, every load fetches the ad's resources again instead of reusing
        // cached copies.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        setBackgroundColor(Color.TRANSPARENT);

        // ハードウェアアクセラレーションを無効化する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, hence the version check.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // タッチ操作のスクロールを無効化する
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming ACTION_MOVE stops drag scrolling. Down and up events still reach the
                // WebView, so taps on links work.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });

        // Stays gone until show() is called, even after content has loaded.
        setVisibility(View.GONE);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logger.debug("errorCode=" + errorCode);
                logger.debug("description=" + description);
                logger.debug("failingUrl=" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView handle a null URL itself.
                if (url == null) {
                    return false;
                }

                // belvevo_dncb=1 を含まないURLのみタップイベントを投げる
                if (url.contains("belvevo_dncb=1") == false) {
                    logger.debug("AdBannerListener#onTapAd(AdBanner banner)");
                    listener.onTapAd(bannerView);
                    clicked = true;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // If no app can handle the intent, the link is dropped and only logged.
                if (NetworkUtils.isIntentAvailable(view.getContext(), intent)) {
                    view.getContext().startActivity(intent);

                } else {
                    logger.debug("This intent is not available. URL=" + url);
                }

                // Returning true means the WebView never navigates away from the ad.
                return true;
            }
        });
    }

    /**
     * 広告を読み込みます.
     *
     * @param config 広告コンフィグ情報
     * @param ads    広告情報
     */
    public void loadAd(BannerConfig config, AdList ads) {
        // buildHtml also sets this view's layout params as a side effect, so the size matches the
        // new content.
        String html = buildHtml(config.template, ads.ad.tag, config.size);
        // Relative URLs in the template resolve against this base URL.
        loadDataWithBaseURL("http://sdk.banner-ads.example/", html, "text/html", "utf-8", null);
        impressionUrl = ads.ad.impressionUrl;
        loaded = true;

        logger.debug("It loaded the ad data.");
    }

    /**
     * フィラー広告を読み込みます.
     *
     * @param config 広告コンフィグ情報
     */
    public void loadFiller(BannerConfig config) {
        // When the filler is disabled, no HTML is loaded, but the config's impression URL is still
        // recorded.
        if (config.fillerEnabled) {
            String html = buildHtml(config.template, config.fillerTag, config.size);
            loadDataWithBaseURL("http://sdk.banner-ads.example/", html, "text/html", "utf-8", null);
            impressionUrl = config.impressionUrl;
            loaded = true;

            logger.debug("It loaded the filler data.");

        } else {
            impressionUrl = config.impressionUrl;
            loaded = false;

            logger.debug("It loaded no data.");
        }
    }

    /**
     * インプレッションURLを取得します.
     *
     * @return URL
     */
    public URL getImpressionUrl() {
        return impressionUrl;
    }

    /**
     * 表示状態のフラグです
     *
     * @return 表示状態
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * 広告をリセットし、読み込み前の状態にします.
     */
    public void reset() {
        stopLoading();
        // Loading an empty document replaces the ad that is currently shown.
        loadData("", "text/html", "utf-8");
        clearHistory();
        clearCache(true);

        loaded = false;
        impressionUrl = null;
        clicked = false;
    }

    /**
     * 広告ビューを表示します.
     */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * 広告ビューを非表示にします.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * 広告サイズに合わせてHTMLを構築します.
     *
     * @param template  HTMLテンプレート
     * @param adData    広告ソース
     * @param adSize     広告サイズ
     * @return HTMLソース
     */
    private String buildHtml(String template, String adData, AdSize adSize) {
        // Both branches set the layout params before returning HTML, so a call to buildHtml always
        // resizes the view.
        if (adjustSize) {
            // 広告サイズの縮小に合わせてレイアウトを変更する
            setLayoutParamWithAdjustBannerSize(adSize);

            int shortSide = getDisplayShortSide();
            // Example: a short side of 1080 px, an ad width of 320 and a density of 3.0 give 1080
            // / 960 = 1.125.
            float scale = toDensityRatio(shortSide, adSize.width);
            return HtmlTemplate.replaceAdScale(template, adData, scale);

        } else {
            // デフォルトの挙動
            setLayoutParams(LayoutParamsUtil.createLayoutParams(getContext(), adSize));
            return HtmlTemplate.replaceAdData(template, adData);
        }
    }

    /**
     * 論理ディスプレイの短辺を取得します
     *
     * @return 短辺の画素数
     */
    private int getDisplayShortSide() {
        int displayWidth;
        int displayHeight;
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();

        // Display.getSize exists from API 13. Older devices fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
            displayWidth = screenSize.x;
            displayHeight = screenSize.y;

        } else {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }

        // The smaller dimension gives the same result in portrait and landscape.
        return displayWidth > displayHeight ? displayHeight : displayWidth;
    }

    /**
     * アスペクト比を計算します（常に縦 / 横）
     *
     * @param adSize 広告サイズ
     * @return アスペクト比
     */
    private float getAspectRatio(AdSize adSize) {
        // The cast avoids integer division. For height 50 and width 320 it yields 0.15625 instead
        // of 0.
        return (float) adSize.height / adSize.width;
    }

    /**
     * 特定の解像度をDensityに合わせて比率に変換します.
     *
     * @param px 解像度
     * @param base ベース解像度
     * @return Density比率
     */
    private float toDensityRatio(int px, int base) {
        // Multiplying by a float density makes the whole division floating point.
        return px / (base * getResources().getDisplayMetrics().density);
    }

    /**
     * HTMLに応じたサイズ変更とレイアウトの変更を行います.
     *
     * @param adSize     広告サイズ
     */
    private void setLayoutParamWithAdjustBannerSize(AdSize adSize) {
        int shortSide = getDisplayShortSide();
        float aspectRatio = getAspectRatio(adSize);

        // The short side is recomputed here independently of the value in buildHtml.
        setLayoutParams(LayoutParamsUtil.createScaledLayoutParams(shortSide, aspectRatio));
    }

    /**
     * 広告がクリックされたかを取得し、クリック状態をリセットします.
     * @return クリック状態
     */
    public boolean getAndInitClickFlag() {
        // Read-and-clear: each tap is reported once, and later calls return false until the next
        // tap.
        if (clicked) {
            clicked = false;
            return true;

        } else {
            return false;
        }
    }
}
