/*
 * A full-screen interstitial that loads an ad in the background and later shows it as a window
 * added through the WindowManager. load checks the frame ID and network, then waits for the
 * advertising ID. It then builds the request URLs and an AdLoader, whose LoaderListener fills the
 * portrait and landscape web views and reports to the app's InterstitialListener. One State field
 * drives every step: loader success and error results are accepted only in LOADING, show proceeds
 * only from LOADED, and destroy moves to DESTROY and frees the loader and web views. While shown,
 * the web view for the current orientation is attached, and closing removes the window and
 * destroys the view.
 */
package net.belvevo.interstitial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.internal.entity.AdSize;
import net.belvevo.internal.model.AdvertisingId;
import net.belvevo.internal.http.url.AdRequestUrlBuilder;
import net.belvevo.internal.http.url.UrlBuilder;
import net.belvevo.advertising.AdvertisingIdLoader;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.listener.InterstitialListener;
import net.belvevo.log.Logger;
import net.belvevo.network.AdNetwork;

@SuppressLint("ViewConstructor")
public class InterstitialAdView extends RelativeLayout {
    private static final Logger LOG = new Logger(InterstitialAdView.class);

    /**
     * INIT on construction and during the advertising ID lookup, LOADING once the loader starts,
     * LOADED or FAILURE from the loader callbacks, SHOW after show, and DESTROY after destroy or
     * close.
     */
    private enum State {
        INIT,
        LOADING,
        LOADED,
        SHOW,
        FAILURE,
        DESTROY
    }

    private final String frameId;

    private InterstitialListener listener;
    private AdvertisingId advertisingId;
    private URL adUrl;
    private AdWebView portraitWebView;
    private AdWebView landscapeWebView;
    private State state;
    /**
     * Chance from 0 to 1 that show displays the ad; 1.0 until a loaded config supplies its own
     * rate.
     */
    private double displayRate;
    private AdLoader loader;
    /**
     * Reported by show when the state is FAILURE; always set together with markFailed.
     */
    private Exception causeException;
    private AdvertisingIdLoader advertisingIdProvider;
    /**
     * These targeting values are read only when the next load builds the ad request URL.
     */
    private AdNetwork adNetwork = AdNetwork.OTHER;
    private String targetingKey = "";
    private String targetingValue = "";

    public InterstitialAdView(Context context, String frameId, InterstitialListener listener) {
        super(context);
        this.frameId = frameId;
        this.listener = listener;
        markInit();
        displayRate = 1.0d;
        // An initial ID; the ID delivered to AdvertisingIdReceiver replaces it before any request
        // is built.
        setAdvertisingId(AdvertisingId.fetch());
        advertisingIdProvider = new AdvertisingIdLoader();
    }

    private boolean isDestroyed() {
        return state == State.DESTROY;
    }

    private void markDestroyed() {
        state = State.DESTROY;
    }

    private boolean shouldDisplay() {
        // Math.random returns a value in [0, 1), so a rate of 0.25 passes about one show in four
        // and 1.0 always passes; the ADMOB network bypasses the rate.
        return (Math.random() <= this.displayRate || adNetwork == AdNetwork.ADMOB);
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        this.advertisingId = advertisingId;
    }

    private void setCurrentDisplayRate(double displayRate) {
        this.displayRate = displayRate;
    }

    private void markInit() {
        state = State.INIT;
    }

    private boolean isFailed() {
        return state == State.FAILURE;
    }

    private void markLoaded() {
        state = State.LOADED;
    }

    private void markLoading() {
        state = State.LOADING;
    }

    private void markFailed() {
        state = State.FAILURE;
    }

    private void setCauseException(Exception exception) {
        causeException = exception;
    }

    private void markShowing() {
        state = State.SHOW;
    }

    private WindowManager.LayoutParams getWindowManagerLayoutParams() {
        // An application window covering the whole screen with a translucent format, so the dimmed
        // background shows through; it does not take key focus.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * Needs both web views to exist. Only one is attached at a time, and it is told it is fully
     * visible each time it is attached, including after a rotation.
     */
    private void updateOrientation() {
        removeAllViews();
        int orientation = getContext().getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            addView(portraitWebView);
            portraitWebView.setViewable();
        } else {
            addView(landscapeWebView);
            landscapeWebView.setViewable();
        }
    }

    /**
     * True only when this call actually took the view off the window. Once destroyed it returns
     * false, so a close after destroy never reports onCloseAd again.
     */
    private boolean removeFromWindow() {
        if (isDestroyed()) {
            return false;
        }
        // Without a parent or a window token, the view was never added or is already gone.
        if (getParent() != null && getWindowToken() != null) {
            try {
                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
                return true;
            } catch (IllegalArgumentException e) { // view has already been removed.
                LOG.debugWithThrowable("View not attached to window manager.", e);
                return false;
            }
        }
        LOG.debug("View not attached to window manager.");
        return false;
    }

    private void beginLoading() {
        // On a URL failure the listener has already been told and the state is FAILURE, so no web
        // views are created.
        if (!createLoader()) {
            return;
        }
        setupBackground();
        setupWebViews();
        // Set before reload so that the results, which arrive later on the main thread, pass the
        // LOADING check.
        markLoading();
        // The loader is new, so its config cache is empty and both requests go out.
        loader.reload();
    }

    private boolean createLoader() {
        try {
            URL configUrl = UrlBuilder.build(frameId);
            URL adsUrl = AdRequestUrlBuilder.build(getContext(), frameId, advertisingId, false, adNetwork, targetingKey, targetingValue);
            loader = new AdLoader(configUrl, adsUrl, new LoaderListener(this, listener));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            // The stored cause and the reported exception are separate instances wrapping the same
            // error.
            setCauseException(new AdNetworkApiException(e));
            markFailed();
            LOG.debugWithThrowable("AdInterstitialListener#onLoadFailure(Exception e)", e);
            listener.onLoadFailure(new AdNetworkApiException(e));
            return false;
        }
        return true;
    }

    private void setupBackground() {
        // Alpha 170 of 255 gives roughly two-thirds opaque black behind the ad.
        setBackgroundColor(Color.argb(170, 0, 0, 0));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void setupWebViews() {
        // A single client instance is shared by both web views.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LOG.debug("errorCode=" + errorCode);
                LOG.debug("description=" + description);
                LOG.debug("failingUrl=" + failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return false;
                }
                // The creative asks to close through this scheme; returning true keeps the web
                // view from loading it.
                if (url.startsWith("zucksadclose://")) {
                    close();
                    return true;
                }
                // URLs carrying belvevo_dncb=1 are not reported as taps
                if (!url.contains("belvevo_dncb=1")) {
                    LOG.debug("AdInterstitialListener#onTapAd()");
                    listener.onTapAd();
                }
                // Other links open outside the ad: when some activity can handle the URL, the ad
                // closes first and then the activity starts in a new task.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (NetworkUtils.canHandleIntent(view.getContext(), intent)) {
                    close();
                    view.getContext().startActivity(intent);
                    return true;
                } else {
                    LOG.debug("This intent is not available. URL=" + url);
                    // Returning false lets the web view load the URL itself.
                    return false;
                }
            }
        };

        portraitWebView = new AdWebView(getContext(), Configuration.ORIENTATION_PORTRAIT);
        portraitWebView.setWebViewClient(webViewClient);
        landscapeWebView = new AdWebView(getContext(), Configuration.ORIENTATION_LANDSCAPE);
        landscapeWebView.setWebViewClient(webViewClient);
    }

    public boolean isShowing() {
        return state == State.SHOW;
    }

    public boolean isLoading() {
        return state == State.LOADING;
    }

    public boolean isInit() {
        return state == State.INIT;
    }

    /**
     * Loading begins only when this callback delivers the advertising ID.
     */
    private class AdvertisingIdReceiver implements AdvertisingIdLoader.Callback {
        private final InterstitialAdView owner;

        public AdvertisingIdReceiver(InterstitialAdView owner) {
            this.owner = owner;
        }

        @Override
        public void onAdvertisingIdLoaded(AdvertisingId advertisingId) {
            owner.setAdvertisingId(advertisingId);
            owner.beginLoading();
        }
    }

    private boolean validateOnLoad() {
        LOG.debug("validateOnLoad()");
        // Both checks report through onLoadFailure and leave the state unchanged.
        if (TextUtils.isEmpty(frameId)) {
            LOG.debug("AdInterstitialListener#onLoadFailure(FrameIdNotFoundException e)");
            listener.onLoadFailure(new FrameIdNotFoundException());
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            LOG.debug("AdInterstitialListener#onLoadFailure(NetworkNotFoundException e)");
            listener.onLoadFailure(new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    public void load() {

        if (!validateOnLoad()) {
            return;
        }
        // Asynchronous: the state stays INIT until the ID arrives and beginLoading runs, and
        // destroy cancels this lookup.
        advertisingIdProvider.start(getContext(), new AdvertisingIdReceiver(this));
    }

    /**
     * The checks run in order with the network first, so an offline device reports
     * NetworkNotFoundException whatever the state. A FAILURE state reports the stored cause and
     * destroys the view, so a later show reports the destroyed state. The display-rate draw comes
     * last and changes no state, so a cancelled show leaves the ad LOADED and show can be tried
     * again.
     */
    private boolean validateOnShow() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            LOG.debug("AdInterstitialListener#onShowFailure(NetworkNotFoundException e)");
            listener.onShowFailure(new NetworkNotFoundException());
            return false;
        }
        if (isInit()) {
            LOG.debug("AdInterstitialListener#onShowFailure(AdIllegalStateException e):init");
            listener.onShowFailure(new AdIllegalStateException("The ad is not loaded. Please load again."));
            return false;
        }
        if (isLoading()) {
            LOG.debug("AdInterstitialListener#onShowFailure(AdIllegalStateException e):loading");
            listener.onShowFailure(new AdIllegalStateException("The ad is loading."));
            return false;
        }
        if (isFailed()) {
            LOG.debugWithThrowable("AdInterstitialListener#onShowFailure(Exception e):failure", this.causeException);
            listener.onShowFailure(causeException);
            destroy();
            return false;
        }
        if (isDestroyed()) {
            LOG.debug("AdInterstitialListener#onShowFailure(AdIllegalStateException e):destroy");
            listener.onShowFailure(new AdIllegalStateException("The ad is destroyed. Please load again."));
            return false;
        }
        if (isShowing()) {
            LOG.debug("AdInterstitialListener#onShowFailure(AdIllegalStateException e):show");
            listener.onShowFailure(new AdIllegalStateException("The ad is showing now."));
            return false;
        }
        if (!shouldDisplay()) {
            LOG.debug("AdInterstitialListener#onCancelDisplayRate()");
            listener.onCancelDisplayRate();
            return false;
        }
        return true;
    }

    public void show() {
        if (!validateOnShow()) {
            return;
        }
        try {
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).addView(this, getWindowManagerLayoutParams());
            updateOrientation();
            markShowing();
            LOG.debug("AdInterstitialListener#onShowAd()");
            listener.onShowAd();
            // Sends the impression URL set when the web views were populated.
            sendImpression();
        } catch (WindowManager.BadTokenException e) {
            LOG.debugWithThrowable("The view context has already died.", e);
            LOG.debug("AdInterstitialListener#onShowFailure(AdIllegalStateException e)");
            markFailed();
            listener.onShowFailure(new AdIllegalStateException(e));
            // The view ends destroyed, so a new load is needed before another show.
            destroy();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both views were loaded in advance, so a rotation only swaps which one is attached.
        updateOrientation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any loss of window visibility ends the ad through close.
        if (visibility == INVISIBLE || visibility == GONE) {
            close();
        }
    }

    public void close() {
        // Removal must come before destroy, which sets DESTROY and would make removeFromWindow
        // return false.
        boolean wasRemoved = removeFromWindow();
        destroy();
        // onCloseAd fires only when this call removed the window, so repeated close calls report
        // it once.
        if (wasRemoved) {
            LOG.debug("AdInterstitialListener#onCloseAd()");
            listener.onCloseAd();
        }
    }

    /**
     * On an ad-list error the impression URL comes from the config, and that impression is sent
     * immediately.
     */
    private void applyAdUrl(AdLoader.LoadResult loadResult) {
        adUrl = loadResult.getConfig().url;
        sendImpression();
    }

    /**
     * A null network becomes OTHER, and a null key or value becomes an empty string; the values
     * apply from the next load.
     */
    public void setTargeting(AdNetwork adNetwork, String key, String value) {
        if (adNetwork == null) {
            this.adNetwork = AdNetwork.OTHER;
        } else {
            this.adNetwork = adNetwork;
        }
        if (key == null) {
            this.targetingKey = "";
        } else {
            this.targetingKey = key;
        }
        if (value == null) {
            this.targetingValue = "";
        } else {
            this.targetingValue = value;
        }
    }

    private void sendImpression() {
        loader.sendImpression(adUrl);
    }

    /**
     * Both orientations are loaded up front so that a rotation while shown only swaps views. The
     * ad list's URL then becomes the impression URL sent on show.
     */
    private void populateWebViews(AdLoader.LoadResult loadResult) {
        portraitWebView.clearContent();
        portraitWebView.loadAd(loadResult.getConfig(), loadResult.getAds());

        landscapeWebView.clearContent();
        landscapeWebView.loadAd(loadResult.getConfig(), loadResult.getAds());
        adUrl = loadResult.getAds().data.adUrl;
    }

    public void destroy() {
        // A pending advertising ID lookup is always cancelled, so no load starts after destroy; the
        // provider is kept so that load can be called again. Beyond that, destroy is a no-op before
        // load and on a second call. In INIT the loader and web views do not exist yet, nor after
        // the request URLs failed to build.
        advertisingIdProvider.cancel();
        if (isInit() || isDestroyed()) {
            return;
        }
        markDestroyed();
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
        removeAllViews();

        if (portraitWebView != null) {
            portraitWebView.releaseWebView();
            portraitWebView = null;
        }

        if (landscapeWebView != null) {
            landscapeWebView.releaseWebView();
            landscapeWebView = null;
        }
    }

    /**
     * Compares the screen, in portrait terms, with both slots scaled by density; if either slot
     * doesn't fit, the load fails. Example: a 1080x1920 portrait screen at density 3 fits a
     * 320x480 portrait slot as 960x1440. It also fits a 480x320 landscape slot, whose 1440 width
     * is checked against the 1920 height and whose 960 height against the 1080 width.
     */
    private boolean isDisplaySizeTooSmall(AdLoader.LoadResult loadResult) {
        Display disp = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        float density = getContext().getResources().getDisplayMetrics().density;
        // screen size
        int orientation = getContext().getResources().getConfiguration().orientation;
        int displayWidth, displayHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayHeight = disp.getHeight();
            displayWidth = disp.getWidth();
        } else { // ORIENTATION_LANDSCAPE
            // Swapped so that width and height always mean the sides as seen in portrait, whatever
            // the current rotation.
            displayHeight = disp.getWidth();
            displayWidth = disp.getHeight();
        }

        // ad size
        AdSize portraitSize = loadResult.getConfig().portrait.size;
        AdSize landscapeSize = loadResult.getConfig().landscape.size;

        if (displayWidth < portraitSize.width * density
                || displayHeight < portraitSize.height * density
                || displayHeight < landscapeSize.width * density
                || displayWidth < landscapeSize.height * density) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Feeds loader results into the owner's state and then the app's listener.
     */
    private class LoaderListener implements AdLoader.Listener {
        private final InterstitialAdView owner;
        private final InterstitialListener listener;

        private LoaderListener(InterstitialAdView owner, InterstitialListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        public void onLoadSuccess(AdLoader.LoadResult loadResult) {
            // Drops results that arrive after the state left LOADING, such as after destroy.
            if (!owner.isLoading()) {
                return;
            }
            // The size check runs on the error path too, because the config is present there.
            if (owner.isDisplaySizeTooSmall(loadResult)) {
                owner.setCauseException(new DisplaySizeTooSmallException());
                owner.markFailed();
                LOG.debug("AdInterstitialListener#onLoadFailure(DisplaySizeTooSmallException e)");
                this.listener.onLoadFailure(new DisplaySizeTooSmallException());
            } else {
                // The rate is stored before the state becomes LOADED, so show draws with the
                // config's rate.
                owner.setCurrentDisplayRate(loadResult.getConfig().displayRate);
                owner.markLoaded();
                owner.populateWebViews(loadResult);
                LOG.debug("AdInterstitialListener#onReceiveAd()");
                listener.onReceiveAd();
            }
        }

        @Override
        public void onLoadError(AdLoader.LoadResult loadResult, Exception e) {
            if (!owner.isLoading()) {
                return;
            }
            if (owner.isDisplaySizeTooSmall(loadResult)) {
                owner.setCauseException(new DisplaySizeTooSmallException());
                owner.markFailed();
                LOG.debug("AdInterstitialListener#onLoadFailure(DisplaySizeTooSmallException e)");
                this.listener.onLoadFailure(new DisplaySizeTooSmallException());
            } else {
                owner.applyAdUrl(loadResult);
                owner.setCauseException(new AdNetworkApiException(e));
                owner.markFailed();
                LOG.debugWithThrowable("AdInterstitialListener#onLoadFailure(Exception e)", e);
                this.listener.onLoadFailure(new AdNetworkApiException(e));
            }
        }

        /**
         * This runs without the LOADING check; only the loader's destroy keeps a config failure
         * from marking the view failed after destroy.
         */
        @Override
        public void onFailure(Exception e) {
            owner.setCauseException(new AdNetworkApiException(e));
            owner.markFailed();
            LOG.debugWithThrowable("AdInterstitialListener#onLoadFailure(Exception e)", e);
            this.listener.onLoadFailure(new AdNetworkApiException(e));
        }
    }
}
