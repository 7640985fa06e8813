/*
 * Fetches an interstitial ad's config and then its ad list over HTTP on one private worker thread,
 * and reports the outcome on the main thread through a Listener. Each load runs as a single task
 * on the worker. The task takes the config first, reusing the cached one when asked and present,
 * then the ad list, and it posts at most one listener call. The cached config is read and written
 * only on the worker thread. The destroyed flag is checked inside the posted main-thread
 * callbacks. Impression pings share the same worker queue, so they run in order with loads.
 */
package net.belvevo.interstitial;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import net.belvevo.internal.model.AdConfig;
import net.belvevo.internal.model.AdList;
import net.belvevo.internal.http.HttpClient;
import net.belvevo.exception.HttpStatusException;
import net.belvevo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {

    private static final Logger LOG = new Logger(AdLoader.class);

    /**
     * onFailure means the config could not be loaded, onLoadError means the config loaded but the
     * ad list did not, and onLoadSuccess carries both; all three are called from the main-thread
     * handler.
     */
    public interface Listener {
        void onLoadSuccess(LoadResult result);

        void onLoadError(LoadResult result, Exception e);

        void onFailure(Exception e);
    }

    /**
     * Pairs the config with the ad list; after an ad list failure the list is AdList.empty().
     */
    static class LoadResult {
        private final AdConfig config;
        private final AdList ads;

        LoadResult(AdConfig config, AdList ads) {
            this.config = config;
            this.ads = ads;
        }

        public AdConfig getConfig() {
            return config;
        }

        public AdList getAds() {
            return ads;
        }

    }

    private final URL configUrl;
    private final URL adsUrl;
    private final HandlerThread workerThread;
    private final Handler workerHandler;
    private final Handler mainHandler;
    private final Listener listener;
    /**
     * Set only by a successful config fetch on the worker thread, and kept for later loads of this
     * instance.
     */
    private AdConfig cachedConfig;
    /**
     * Read by every posted main-thread callback at delivery time.
     */
    private boolean destroyed;

    /**
     * Starts the worker thread at once; only destroy quits it, so each instance needs destroy to
     * end its thread.
     */
    AdLoader(URL configUrl, URL adsUrl,
             Listener listener) {
        this.configUrl = configUrl;
        this.adsUrl = adsUrl;
        this.listener = listener;
        workerThread = new HandlerThread("connection");
        workerThread.start();
        workerHandler = new Handler(this.workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Blocks on the network and must run on the worker thread; HttpClient and JSON parse failures
     * propagate to the catch in load.
     */
    private AdConfig loadConfig() throws IOException, JSONException, HttpStatusException {
        String json = HttpClient.get(this.configUrl);
        return new AdConfig(new JSONObject(json));
    }

    private AdList loadAds()
            throws IOException, JSONException, HttpStatusException {
        String json = HttpClient.get(this.adsUrl);
        return new AdList(new JSONObject(json));
    }

    /**
     * Passes true, so a config cached by an earlier load of this same instance is reused and only
     * the ad list is fetched again.
     */
    void reload() {
        load(true);
    }

    void load(final boolean useCache) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final AdConfig config;
                // With useCache false, or before any successful fetch, a fresh config request is
                // made.
                if (useCache && cachedConfig != null) {
                    config = cachedConfig;
                } else {
                    try {
                        config = loadConfig();
                        LOG.debug("Load AdInterstitial config. URL=" + configUrl.toString());
                        // Cached only after parsing succeeded, so a failed fetch keeps the
                        // previous cached value.
                        cachedConfig = config;
                    } catch (IOException | JSONException | HttpStatusException e) {
                        LOG.debugWithThrowable("Load failure of the AdInterstitial config. URL=" + configUrl.toString(), e);
                        // The destroyed check runs on the main thread when the callback is
                        // delivered, not when it is posted.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!destroyed) {
                                    listener.onFailure(e);
                                }
                            }
                        });
                        // Ends the task: without a config the ad list is never requested.
                        return;
                    }
                }

                final AdList loadedAds;
                try {
                    loadedAds = loadAds();
                } catch (IOException | JSONException | HttpStatusException e) {
                    LOG.debugWithThrowable("Load failure of the AdInterstitial ads. URL=" + adsUrl.toString(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!destroyed) {
                                // The config still goes out, so the receiver can use its sizes and
                                // URL even without ads.
                                listener.onLoadError(new LoadResult(config, AdList.empty()), e);
                            }
                        }
                    });
                    return;
                }
                LOG.debug("Load ads. URL=" + adsUrl.toString());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed) {
                            listener.onLoadSuccess(new LoadResult(config, loadedAds));
                        }
                    }
                });
            }
        });
    }

    /**
     * A null URL is logged and dropped; a failed send is only logged, never retried or reported to
     * the listener.
     */
    void sendImpression(final URL url) {
        if (url == null) {
            LOG.debug("URL is null");
            return;
        }
        // Queued behind any running load on the same worker, so it is sent after that load
        // finishes.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.send(url);
                    LOG.debug("Send AdInterstitial impression. URL=" + url);
                } catch (IOException | HttpStatusException e) {
                    LOG.debugWithThrowable("It failed to send impressions. URL=" + url, e);
                }
            }
        });

    }

    /**
     * Pending main-thread callbacks are removed first, and the flag drops those that a load already
     * running posts later, so no listener call arrives after destroy; quit then stops the worker
     * looper, dropping queued requests that have not started.
     */
    void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        workerThread.quit();
    }
}
