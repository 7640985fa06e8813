/*
 * A RelativeLayout that loads banner ads and rotates them. load() checks the frame id and network,
 * then fetches the advertising ID; its callback runs startLoading(), which builds the request,
 * adds two ad views and sends the first request. Responses come back through BannerLoadCallback.
 * They go to handleDirectResponse() for external SDK networks and to handleResponse() otherwise.
 * The state field gates every step: INIT, then LOAD, then VIEW, with BACKGROUND while hidden. In
 * VIEW, each new ad fills the standby view, and a Handler timer later swaps it on screen.
 */
package net.belvevo.view;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.exception.AdNetworkApiException;
import net.belvevo.exception.DisplaySizeTooSmallException;
import net.belvevo.exception.FrameIdNotFoundException;
import net.belvevo.exception.NetworkNotFoundException;
import net.belvevo.exception.ParentNotFoundException;
import net.belvevo.internal.api.url.AdRequestUrlBuilder;
import net.belvevo.internal.api.url.FrameUrlBuilder;
import net.belvevo.banner.AdBannerLoader;
import net.belvevo.banner.AdBannerView;
import net.belvevo.internal.entity.AdList;
import net.belvevo.internal.entity.AdSize;
import net.belvevo.internal.entity.AdvertisingId;
import net.belvevo.network.AdNetwork;
import net.belvevo.advertising.AdvertisingIdLoader;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.listener.BannerListener;
import net.belvevo.log.Logger;

public class BannerView extends RelativeLayout {
    private static final Logger LOG = new Logger(BannerView.class);

    /**
     * A shared, stateless fallback, so listener is never null and callbacks need no null checks.
     */
    private static final NoOpBannerListener NO_OP_LISTENER = new NoOpBannerListener();

    private final String frameId;
    /**
     * Created on the constructing thread, so refresh runnables run on that thread; it carries only
     * refresh timers, which pause() clears.
     */
    private final Handler handler;

    /**
     * INIT until a request is sent, LOAD while waiting for the first ad, VIEW once one is shown,
     * BACKGROUND while hidden; response handling and the lifecycle methods branch on it.
     */
    private BannerState state;
    private BannerListener listener;

    /**
     * activeView holds the ad on screen; standbyView takes the next ad out of sight until
     * refreshAd() swaps the two.
     */
    private AdBannerView activeView;
    private AdBannerView standbyView;

    private AdBannerLoader loader;
    private AdvertisingIdLoader advertisingIdLoader;
    private AdvertisingId advertisingId;

    private boolean testMode = false;

    private AdNetwork adNetwork = AdNetwork.OTHER;
    private String adNetworkOption = "";
    private String adNetworkExtra = "";

    /**
     * The size in dp from the most recent config shown; it is 0x0 until the first response.
     */
    private AdSize viewSize = new AdSize(0, 0);

    public BannerView(Context context, String frameId, BannerListener listener) {
        this(context, frameId, listener, false);
    }

    public BannerView(Context context, String frameId, BannerListener listener, boolean testMode) {
        super(context);

        this.frameId = frameId;
        this.handler = new Handler();
        this.state = BannerState.INIT;

        if (listener == null) {
            this.listener = NO_OP_LISTENER;
        } else {
            this.listener = listener;
        }
        // Requests use an empty ID until the asynchronous fetch started by load() reports back.
        setAdvertisingId(AdvertisingId.empty());
        this.advertisingIdLoader = new AdvertisingIdLoader();
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.testMode = testMode;

        LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
    }

    // Preparations

    private void prepareRequest() throws UnsupportedEncodingException, MalformedURLException {
        URL frameUrl = FrameUrlBuilder.build(frameId);
        // Network settings are read here, after the advertising ID arrives, so setAdNetwork()
        // calls made later do not change this loader.
        URL requestUrl = AdRequestUrlBuilder.build(getContext(), frameId, advertisingId, testMode, adNetwork, adNetworkOption, adNetworkExtra);
        loader = new AdBannerLoader(frameUrl, requestUrl, new BannerLoadCallback(this, listener));
    }

    private void setupAdViews() {
        // Clears views left from any earlier setup before the two fresh ad views are added.
        removeAllViews();

        activeView = new AdBannerView(getContext(), this, listener, testMode);
        addView(activeView);

        standbyView = new AdBannerView(getContext(), this, listener, testMode);
        addView(standbyView);
    }

    // Life cycle

    private void pause() {
        LOG.debug("pause()");

        // Only an active banner pauses; INIT is left alone so load() still works. Removing all
        // handler messages cancels any pending refresh.
        if (state == BannerState.LOAD || state == BannerState.VIEW) {
            state = BannerState.BACKGROUND;
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void resume() {
        LOG.debug("resume()");

        if (state == BannerState.BACKGROUND) {
            // Back in LOAD, the next response takes the first-ad branch into activeView. loader is
            // set at this point, because BACKGROUND is reached only from LOAD or VIEW, and both
            // come after prepareRequest().
            state = BannerState.LOAD;
            loader.load(false);
        }
    }

    // Callbacks

    private class BannerLoadCallback implements AdBannerLoader.LoadListener {
        private final BannerView owner;
        private final BannerListener listener;

        public BannerLoadCallback(BannerView owner, BannerListener listener) {
            this.owner = owner;
            this.listener = listener;
        }

        @Override
        public void onLoaded(final AdBannerLoader.BannerResult result) {
            if (owner.usesExternalSdk()) {
                owner.handleDirectResponse(result);
            } else {
                owner.handleResponse(result);
            }
        }

        @Override
        public void onLoadError(final AdBannerLoader.BannerResult result, final Exception e) {
            LOG.debugWithThrowable("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            // The failure is reported, yet the result still goes to the same handler as in
            // onLoaded, so whatever it carries can still be shown.
            listener.onFailure(owner, new AdNetworkApiException(e));

            if (owner.usesExternalSdk()) {
                owner.handleDirectResponse(result);
            } else {
                owner.handleResponse(result);
            }
        }

        @Override
        public void onFailure(Exception e) {
            LOG.debugWithThrowable("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            // No result exists here, so only the failure is reported and state is left as it is.
            listener.onFailure(owner, new AdNetworkApiException(e));
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        switch (visibility) {
            case VISIBLE:
                // This must run before state leaves BACKGROUND, because it fires only in that
                // state.
                notifyBackground();
                if (usesExternalSdk()) {
                    // A paused external SDK banner skips the reload and goes straight back to VIEW.
                    if (state == BannerState.BACKGROUND) {
                        state = BannerState.VIEW;
                    }
                } else {
                    resume();
                }
                break;

            case GONE:
            case INVISIBLE:
                pause();
                break;

            default:
                break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        switch (visibility) {
            case VISIBLE:
                // Unlike a window visibility change, this path resumes with a reload even for
                // external SDK banners and never checks for a return to the app.
                resume();
                break;

            case GONE:
            case INVISIBLE:
                pause();
                break;

            default:
                break;
        }
    }

    private boolean validateFrameAndNetwork() {
        // After either failure state stays INIT, so load() can be retried.
        if (TextUtils.isEmpty(frameId)) {
            LOG.debug("AdBannerListener#onFailure(AdBanner banner, FrameIdNotFoundException e)");
            listener.onFailure(this, new FrameIdNotFoundException());
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            LOG.debug("AdBannerListener#onFailure(AdBanner banner, NetworkNotFoundException e)");
            listener.onFailure(BannerView.this, new NetworkNotFoundException());
            return false;
        }
        return true;
    }

    private boolean validateResponse(AdBannerLoader.BannerResult result) {
        // The parent check is skipped for banners served through an external SDK.
        if (!usesExternalSdk() && getParent() == null) {
            LOG.debug("AdBannerListener#onFailure(AdBanner banner, ParentNotFoundException e)");
            listener.onFailure(BannerView.this, new ParentNotFoundException());
            return false;
        }
        if (isDisplaySizeTooSmall(getContext(), result)) {
            LOG.debug("AdBannerListener#onFailure(AdBanner banner, DisplaySizeTooSmallException e)");
            listener.onFailure(BannerView.this, new DisplaySizeTooSmallException());
            return false;
        }
        return true;
    }

    public void load() {
        LOG.debug("load()");

        // Only INIT proceeds. state changes first in startLoading(), so a second call made while
        // the advertising ID is still being fetched restarts that fetch, since start() cancels the
        // earlier task.
        if (state != BannerState.INIT) {
            LOG.debug("This banner is already loading.");
            return;
        }

        if (validateFrameAndNetwork()) {
            advertisingIdLoader.start(getContext(), new AdvertisingIdCallback(this));
        }
    }

    private class AdvertisingIdCallback implements AdvertisingIdLoader.Callback {
        private final BannerView owner;

        public AdvertisingIdCallback(BannerView owner) {
            this.owner = owner;
        }

        @Override
        public void onAdvertisingIdLoaded(AdvertisingId advertisingId) {
            owner.setAdvertisingId(advertisingId);
            owner.startLoading();
        }
    }

    private void setAdvertisingId(AdvertisingId advertisingId) {
        this.advertisingId = advertisingId;
    }

    private void startLoading() {
        try {
            prepareRequest();
            setupAdViews();

            // LOAD is set before the request, so its response takes the first-ad branch.
            state = BannerState.LOAD;
            loader.load();
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            LOG.debugWithThrowable("AdBannerListener#onFailure(AdBanner banner, Exception e)", e);
            listener.onFailure(BannerView.this, new AdNetworkApiException(e));
        }
    }

    private void handleResponse(AdBannerLoader.BannerResult result) {
        try {
            if (!validateResponse(result)) {
                return;
            }

            switch (state) {
                // First ad: it goes into activeView and state becomes VIEW. With refresh enabled,
                // the next ad is requested at once, and its response arrives in the VIEW branch.
                case LOAD:
                    state = BannerState.VIEW;
                    activeView.reset();
                    showAd(activeView, result);
                    // The view is shown only if it reports a loaded ad.
                    if (activeView.isLoaded()) {
                        activeView.show();
                    } else {
                        activeView.hide();
                    }

                    loader.sendImpression(activeView.getImpressionUrl());

                    if (result.getConfig().refresh.enabled) {
                        loader.load();
                    }
                    break;

                case VIEW:
                    // Later ads load into the hidden standbyView; the timer then brings it on
                    // screen through refreshAd().
                    standbyView.reset();
                    showAd(standbyView, result);
                    if (result.getConfig().refresh.enabled) {
                        scheduleRefresh(result.getConfig().refresh.interval);
                    }
                    break;

                // Results that arrive in INIT, BACKGROUND or DESTROY, for example after pause(),
                // are dropped.
                default:
                    return;
            }
        } catch (RuntimeException e) {
            LOG.debug("AdBannerListener#onFailure(AdBanner banner, AdIllegalStateException e)");
            listener.onFailure(BannerView.this, new AdIllegalStateException(e));
        }
    }

    private void handleDirectResponse(AdBannerLoader.BannerResult result) {
        if (!validateResponse(result)) {
            return;
        }

        switch (state) {
            case LOAD:
                state = BannerState.VIEW;
                activeView.reset();
                // With no ads the view stays hidden, and the config's impression URL is sent
                // instead of the view's.
                if (AdList.isEmpty(result.getAds())) {
                    activeView.hide();
                    loader.sendImpression(result.getConfig().impressionUrl);
                } else {
                    showAd(activeView, result);
                    activeView.show();
                    loader.sendImpression(activeView.getImpressionUrl());
                }
                break;

            // Only the first result is handled; no refresh is scheduled, and later results arrive
            // in VIEW and are dropped.
            default:
                return;
        }
    }

    private void refreshAd() {
        LOG.debug("This banner has been refreshed.");

        // The active view is hidden and the standby one shown, with its impression sent. The swap
        // then makes the shown view active and leaves the other free for the next load.
        activeView.hide();

        if (standbyView.isLoaded()) {
            standbyView.show();
        } else {
            standbyView.hide();
        }
        loader.sendImpression(standbyView.getImpressionUrl());

        swapViews();
    }

    private void swapViews() {
        AdBannerView temp = activeView;
        activeView = standbyView;
        standbyView = temp;
    }

    private boolean isDisplaySizeTooSmall(Context context, AdBannerLoader.BannerResult result) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float density = context.getResources().getDisplayMetrics().density;

        // Compares screen pixels with the ad size in dp times density: a 320x50 ad at density 3.0
        // needs 960x150 pixels, so a display 720 pixels wide fails.
        return (display.getWidth() < (result.getConfig().size.width * density) ||
                display.getHeight() < (result.getConfig().size.height * density));
    }

    private void showAd(AdBannerView view, AdBannerLoader.BannerResult result) {
        // viewSize follows every result, fillers included.
        viewSize = result.getConfig().size;
        if (!AdList.isEmpty(result.getAds())) {
            view.loadAd(result.getConfig(), result.getAds());

            LOG.debug("AdBannerListener#onReceiveAd(AdBanner banner)");
            // onReceiveAd fires only when ads are present; a filler gives no callback.
            listener.onReceiveAd(BannerView.this);
        } else {
            view.loadFiller(result.getConfig());
        }
    }

    private void scheduleRefresh(long millis) {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Skips the swap if the banner left VIEW before the delay ended.
                if (state == BannerState.VIEW) {
                    refreshAd();
                    // This load's response arrives in the VIEW branch and schedules the next
                    // refresh, which keeps the rotation going.
                    loader.load();
                }
            }
        }, millis);
    }

    private boolean usesExternalSdk() {

        // Results for these networks go through handleDirectResponse() and are never rotated.
        return adNetwork == AdNetwork.ADMOB || adNetwork == AdNetwork.MOPUB;
    }

    // Background processing

    private void notifyBackground() {
        // This method is only called from onWindowVisibilityChanged() as of now.
        if (state == BannerState.BACKGROUND && activeView.getAndInitClickFlag()) {
            LOG.debug("AdBannerListener#onBackApplication(AdBanner banner)");
            listener.onBackApplication(BannerView.this);
        }
    }

    // Custom ad network target
    public void setAdNetwork(AdNetwork adNetwork, String adNetworkOption, String adNetworkExtra) {
        // Null arguments become OTHER and empty strings, so the request builder never receives
        // null from here.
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

    // Size

    public int getHeightInDp() {
        // Both sizes are in dp from the last config shown, and 0 before any.
        return viewSize.height;
    }

    public int getWidthInDp() {
        return viewSize.width;
    }

    // Default listener

    private static class NoOpBannerListener extends BannerListener {

        @Override
        public void onReceiveAd(BannerView banner) {
            // Do nothing
        }

        @Override
        public void onTapAd(BannerView banner) {
            // Do nothing
        }

        @Override
        public void onFailure(BannerView banner, Exception e) {
            // Do nothing
        }

        @Override
        public void onBackApplication(BannerView banner) {
            // Do nothing
        }

    }

    private enum BannerState {
        INIT, LOAD, VIEW, BACKGROUND, DESTROY
    }
}
