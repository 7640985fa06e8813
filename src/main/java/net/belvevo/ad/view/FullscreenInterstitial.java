/*
 * Shows a full-screen interstitial ad as a view added straight to the window manager, governed by
 * the State field. load() checks the frame id and network and fetches an advertising id; the id
 * callback builds a FullscreenLoader, whose callbacks move LOADING to LOADED or FAILURE and report
 * through the listener. show() gets past canShow only from LOADED and after a random draw against
 * the display rate; it then adds the view to the window, attaches the AdWebView, locks portrait
 * and sends the impression. close() removes the view, restores orientation and releases loader and
 * web view into DESTROY.
 */
package net.belvevo.ad.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.ad.api.request.AdRequestUrlBuilder;
import net.belvevo.ad.api.request.ConfigurationUrlBuilder;
import net.belvevo.ad.model.AdvertisingId;
import net.belvevo.ad.model.ViewSize;
import net.belvevo.network.AdNetwork;
import net.belvevo.advertising.AdvertisingIdLoader;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.AdOutOfStockException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.listener.FullscreenListener;
import net.belvevo.log.Logger;

import org.json.JSONException;

@SuppressLint("ViewConstructor")
public class FullscreenInterstitial extends RelativeLayout {

    private static final Logger logger = new Logger(FullscreenInterstitial.class);
    /**
     * Created anew for every load in setupWebView and set to null by release.
     */
    private AdWebView webView;
    /**
     * On success this is the ad's impression URL; after a load error it is the configuration's
     * tracking URL.
     */
    private URL trackingUrl;
    private FullscreenLoader loader;
    private State state;
    private FullscreenListener listener;
    /**
     * Threshold for the random draw in shouldShow; it starts at 1.0, so the draw always passes
     * until a loaded configuration supplies another rate.
     */
    private double displayRate;
    private AdvertisingId advertisingId;
    private final String frameId;
    private AdvertisingIdLoader idFetcher;
    /**
     * Saved in show before portrait is locked, and put back when the view is removed from the
     * window.
     */
    private int originalOrientation;
    /**
     * Set on every failure path; canShow hands it to onShowFailure when a show is tried in
     * FAILURE.
     */
    private Exception causeException;
    /**
     * These defaults match what setNetworkInfo stores for null arguments.
     */
    private AdNetwork adNetwork = AdNetwork.OTHER;
    private String adNetworkOption = "";
    private String adNetworkExtra = "";

    /**
     * Starts in INIT with the default advertising id, which IdFetchListener swaps for the fetched
     * one before any request URL is built.
     */
    public FullscreenInterstitial(final Context context, final String frameId, final FullscreenListener listener) {
        super(context);
        this.frameId = frameId;
        this.listener = listener;
        markInit();
        displayRate = 1.0;
        setAdvertisingId(AdvertisingId.getDefault());
        idFetcher = new AdvertisingIdLoader();
    }

    /**
     * Also runs on every configuration change, so viewability is sent to the page again after the
     * view is rebuilt.
     */
    private void attachWebView() {
        removeAllViews();
        addView(webView);
        webView.markViewable();
    }

    /**
     * Neither failure changes state, so load can simply be called again once the frame id or
     * network is present.
     */
    private boolean canLoad() {
        logger.debug("validateOnLoad()");
        if (TextUtils.isEmpty(frameId)) {
            logger.debug("AdFullscreenInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
            listener.onLoadFailure(new FrameIdNotFoundException());
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            logger.debug("AdFullscreenInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
            listener.onLoadFailure(new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    /**
     * The order decides which failure is reported. A FAILURE state releases the instance, so a
     * second show reports the destroyed case. The display-rate draw comes last, so it runs only
     * from LOADED; a cancelled draw leaves LOADED in place and a later show draws again.
     */
    private boolean canShow() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(NetworkNotFoundException e)");
            listener.onShowFailure(new NetworkNotFoundException());
            return false;
        }
        if (isInit()) {
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):init");
            listener.onShowFailure(new AdIllegalStateException("The ad is not loaded. Please load again."));
            return false;
        }
        if (isLoading()) {
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
            listener.onShowFailure(new AdIllegalStateException("The ad is loading."));
            return false;
        }
        if (isFailed()) {
            logger.debugWithThrowable("AdFullscreenInterstitialListener#onShowFailure(Exception e):failure", causeException);
            listener.onShowFailure(causeException);
            release();
            return false;
        }
        if (isDestroyed()) {
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
            listener.onShowFailure(new AdIllegalStateException("The ad is destroyed. Please load again."));
            return false;
        }
        if (isShowing()) {
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e):show");
            listener.onShowFailure(new AdIllegalStateException("The ad is showing now."));
            return false;
        }
        if (!shouldShow()) {
            logger.debug("AdFullscreenInterstitialListener#onCancelDisplayRate()");
            listener.onCancelDisplayRate();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the view was really removed, and close uses that to decide whether to
     * fire onCloseAd. Orientation is restored only after a successful removal.
     */
    private boolean detachFromWindow() {
        if (isDestroyed()) {
            return false;
        }
        if (getParent() == null || getWindowToken() == null) {
            logger.debug("View not attached to window manager.");
            return false;
        }
        try {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
            restoreOrientation();
            return true;
        } catch (IllegalArgumentException exception) {
            logger.debugWithThrowable("View not attached to window manager.", exception);
            return false;
        }
    }

    /**
     * Building the loader comes first, so a URL failure stops before a web view exists. LOADING is
     * set before load() so the loader's callbacks get past their isLoading checks.
     */
    private void loadAd() {
        if (!createLoader()) {
            return;
        }
        setupLayout();
        setupWebView();
        markLoading();
        loader.load();
    }

    /**
     * If a request URL cannot be built, the state becomes FAILURE, the listener is told, and false
     * stops loadAd.
     */
    private boolean createLoader() {
        try {
            final URL configurationUrl = ConfigurationUrlBuilder.build(frameId);
            final URL responseUrl = AdRequestUrlBuilder.build(getContext(), frameId, advertisingId, false, adNetwork, adNetworkOption, adNetworkExtra);
            loader = new FullscreenLoader(configurationUrl, responseUrl, new FullscreenLoader.LoadCallback() {

                @Override
                public void onLoaded(FullscreenLoader.FullscreenResult result) {
                    // Drops results that arrive after the instance left LOADING, for instance
                    // after release turned it into DESTROY.
                    if (!isLoading()) {
                        return;
                    }
                    try {
                        // The rate and LOADED are stored before rendering; if rendering throws,
                        // the state becomes FAILURE but the new rate stays.
                        setCurrentDisplayRate(result.getConfig().displayRate);
                        markLoaded();
                        renderResponse(result);
                        logger.debug("AdFullscreenInterstitialListener#onReceiveAd()");
                        listener.onReceiveAd();
                    } catch (JSONException exception) {
                        setCauseException(new AdNetworkApiException(exception));
                        markFailure();
                        logger.debugWithThrowable("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", exception);
                        // The listener gets a new wrapper around the same cause, not the object
                        // kept in causeException.
                        listener.onLoadFailure(new AdNetworkApiException(exception));
                    }
                }

                @Override
                public void onLoadError(FullscreenLoader.FullscreenResult result, Exception exception) {
                    if (!isLoading()) {
                        return;
                    }
                    RuntimeException listenerException;
                    // A 204 status becomes AdOutOfStockException; any other error becomes
                    // AdNetworkApiException.
                    if (isOutOfStock(exception)) {
                        listenerException = new AdOutOfStockException(exception);
                    } else {
                        listenerException = new AdNetworkApiException(exception);
                    }
                    // The configuration's tracking URL is sent at once, before the failure is
                    // reported.
                    applyTracking(result);
                    setCauseException(listenerException);
                    markFailure();
                    logger.debugWithThrowable("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", exception);
                    listener.onLoadFailure(listenerException);
                }

                // HTTP 204 means there is no ad to deliver
                private boolean isOutOfStock(Exception exception) {
                    return exception instanceof HttpStatusException && ((HttpStatusException) exception).statusCode == HttpURLConnection.HTTP_NO_CONTENT;
                }

                // This callback has no LOADING check, so it sets FAILURE and notifies in whatever
                // state the instance is in.
                @Override
                public void onFailure(Exception exception) {
                    setCauseException(new AdNetworkApiException(exception));
                    markFailure();
                    logger.debugWithThrowable("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", exception);
                    listener.onLoadFailure(new AdNetworkApiException(exception));
                }
            });
        } catch (MalformedURLException | UnsupportedEncodingException exception) {
            setCauseException(new AdNetworkApiException(exception));
            markFailure();
            logger.debugWithThrowable("AdFullscreenInterstitialListener#onLoadFailure(Exception e)", exception);
            listener.onLoadFailure(new AdNetworkApiException(exception));
            return false;
        }
        return true;
    }

    private void setupLayout() {
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    private void setupWebView() {
        final WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                logger.debug("errorCode=" + errorCode);
                logger.debug("description=" + description);
                logger.debug("failingUrl=" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                // The close scheme is handled here and never reaches the page.
                if (url.startsWith("zucksadclose://")) {
                    close();
                    return true;
                }
                // Links carrying belvevo_dncb=1 open like any other link but are not reported as a
                // tap.
                if (!url.contains("belvevo_dncb=1")) {
                    logger.debug("AdFullscreenInterstitialListener#onTapAd()");
                    listener.onTapAd();
                }
                // FLAG_ACTIVITY_NEW_TASK allows startActivity from a context that is not an
                // activity. When no app handles the intent, returning false lets the web view load
                // the URL itself.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (NetworkUtils.isIntentAvailable(view.getContext(), intent)) {
                    close();
                    view.getContext().startActivity(intent);
                    return true;
                }
                logger.debug("This intent is not available. URL=" + url);
                return false;
            }
        };
        webView = new AdWebView(getContext());
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Turns pixels into dp by dividing by density and takes the status bar off the vertical side;
     * in landscape it swaps width and height, so the size stays portrait-shaped to match
     * lockPortrait. Example: 1080x1920 px, density 3, status bar 72 px gives 360 by (1920-72)/3 =
     * 616 dp; a 1920x1080 landscape display gives the same 360 by 616.
     */
    private ViewSize getViewSize() {
        final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            return new ViewSize(
                    (int) (display.getHeight() / getResources().getDisplayMetrics().density),
                    (int) ((display.getWidth() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
        }
        return new ViewSize(
                (int) (display.getWidth() / getResources().getDisplayMetrics().density),
                (int) ((display.getHeight() - getStatusBarHeight()) / getResources().getDisplayMetrics().density));
    }

    /**
     * From an Activity this is the top of the visible window frame in pixels. Other contexts get a
     * fixed pixel value by density: 19 for low, 38 for high, 25 for medium and every other
     * density.
     */
    private int getStatusBarHeight() {
        if (getContext() instanceof Activity) {
            final Rect visibleFrame = new Rect();
            ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
            return visibleFrame.top;
        }
        final int densityDpi = getResources().getDisplayMetrics().densityDpi;
        int statusBarHeight = 25;
        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = 19;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                break;
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = 38;
                break;
        }
        return statusBarHeight;
    }

    /**
     * With FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL the overlay takes no key focus, and touches
     * outside its bounds reach the windows behind it.
     */
    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return params;
    }

    private boolean isDestroyed() {
        return state == State.DESTROY;
    }

    public boolean isShowing() {
        return state == State.SHOW;
    }

    /**
     * Math.random() returns a value in [0, 1), so a rate of 0.3 passes about 30 percent of draws
     * and 1.0 passes every time; the AdNetwork.MOPUB value skips the draw.
     */
    private boolean shouldShow() {
        return Math.random() <= displayRate || adNetwork == AdNetwork.MOPUB;
    }

    private boolean isFailed() {
        return state == State.FAILURE;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The web view is re-attached on each configuration change, such as rotation.
        super.onConfigurationChanged(newConfig);
        attachWebView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window closes the ad, with the same release and callback as an explicit
        // close.
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            close();
        }
    }

    private void restoreOrientation() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(originalOrientation);
        }
    }

    private void saveOrientation() {
        if (getContext() instanceof Activity) {
            originalOrientation = ((Activity) getContext()).getRequestedOrientation();
        }
    }

    /**
     * Uses loader, so it may only be called once createLoader has succeeded and before release.
     */
    private void trackImpression() {
        loader.sendImpression(trackingUrl);
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        this.advertisingId = advertisingId;
    }

    private void setCauseException(Exception exception) {
        this.causeException = exception;
    }

    private void setCurrentDisplayRate(double displayRate) {
        this.displayRate = displayRate;
    }

    private void lockPortrait() {
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void markDestroyed() {
        state = State.DESTROY;
    }

    private void markFailure() {
        state = State.FAILURE;
    }

    private void markInit() {
        state = State.INIT;
    }

    private void markLoaded() {
        state = State.LOADED;
    }

    private void markLoading() {
        state = State.LOADING;
    }

    private void markShow() {
        state = State.SHOW;
    }

    public boolean isInit() {
        return state == State.INIT;
    }

    public boolean isLoading() {
        return state == State.LOADING;
    }

    /**
     * State stays INIT until the advertising id arrives; the request itself starts from
     * IdFetchListener.
     */
    public void load() {
        if (!canLoad()) {
            return;
        }
        idFetcher.start(getContext(), new IdFetchListener(this));
    }

    /**
     * release runs even when detaching failed, but onCloseAd fires only when the view was removed
     * from the window.
     */
    public void close() {
        final boolean detached = detachFromWindow();
        release();
        if (detached) {
            logger.debug("AdFullscreenInterstitialListener#onCloseAd()");
            listener.onCloseAd();
        }
    }

    /**
     * Orientation is saved before the view is added, so restoring it later returns the host's own
     * setting. The impression goes out after onShowAd.
     */
    public void show() {
        if (!canShow()) {
            return;
        }
        try {
            saveOrientation();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).addView(this, getWindowManagerLayoutParams());
            attachWebView();
            lockPortrait();
            markShow();
            logger.debug("AdFullscreenInterstitialListener#onShowAd()");
            listener.onShowAd();
            trackImpression();
        } catch (WindowManager.BadTokenException exception) {
            logger.debugWithThrowable("The view context has already died.", exception);
            logger.debug("AdFullscreenInterstitialListener#onShowFailure(AdIllegalStateException e)");
            markFailure();
            listener.onShowFailure(new AdIllegalStateException(exception));
            release();
        }
    }

    /**
     * Null arguments become OTHER or empty strings. The values take effect when the next load
     * builds its request URL.
     */
    public void setNetworkInfo(AdNetwork adNetwork, String adNetworkOption, String adNetworkExtra) {
        if (adNetwork == null) {
            this.adNetwork = AdNetwork.OTHER;
        } else {
            this.adNetwork = adNetwork;
        }
        if (adNetworkOption == null) {
            this.adNetworkOption = "";
        } else {
            this.adNetworkOption = adNetworkOption;
        }
        if (adNetworkExtra == null) {
            this.adNetworkExtra = "";
        } else {
            this.adNetworkExtra = adNetworkExtra;
        }
    }

    private void applyTracking(FullscreenLoader.FullscreenResult result) {
        trackingUrl = result.getConfig().trackingUrl;
        trackImpression();
    }

    /**
     * Does nothing in INIT or DESTROY, so calling it twice is harmless. The loader and web view are
     * missing when the request URLs failed to build. After this the fields are null and the
     * instance cannot load again.
     */
    public void release() {
        if (isInit() || isDestroyed()) {
            return;
        }
        markDestroyed();
        idFetcher.cancel();
        idFetcher = null;
        if (loader != null) {
            loader.release();
            loader = null;
        }
        removeAllViews();
        if (webView != null) {
            webView.release();
            webView = null;
        }
    }

    private void renderResponse(FullscreenLoader.FullscreenResult result) throws JSONException {
        // Clears any earlier page first; the ad's impression URL then replaces any tracking URL
        // set before.
        webView.clearContent();
        webView.loadAdHtml(result.getConfig(), result.getAds(), getViewSize());
        trackingUrl = result.getAds().ad.impressionUrl;
    }

    /**
     * The normal path is INIT to LOADING to LOADED to SHOW. FAILURE can be entered from loading or
     * showing, and DESTROY is set by release from any state except INIT.
     */
    private enum State {
        INIT, LOADING, LOADED, SHOW,
        FAILURE, DESTROY
    }

    /**
     * Keeps an explicit owner reference; only a loaded id continues the load, so nothing is
     * requested until this callback fires.
     */
    private class IdFetchListener implements AdvertisingIdLoader.Callback {

        private final FullscreenInterstitial owner;

        IdFetchListener(final FullscreenInterstitial owner) {
            this.owner = owner;
        }

        @Override
        public void onAdvertisingIdLoaded(AdvertisingId id) {
            owner.setAdvertisingId(id);
            owner.loadAd();
        }
    }
}
