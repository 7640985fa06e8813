/*
 * Fetches a fullscreen interstitial's config and then its ad list over HTTP on a background
 * thread, and reports the result to a LoadCallback on the main thread. Loads and impression pings
 * are posted to a worker Handler bound to one dedicated HandlerThread, so they run one at a time
 * in the order they were posted. Results come back through a main-looper Handler. The released
 * flag is set by release() and checked inside every main-thread runnable, so no callback fires
 * after release. Once release() quits the thread, later calls have no thread to run on.
 */
package net.belvevo.ad.view;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.http.HttpClient;
import net.belvevo.internal.model.AdList;
import net.belvevo.internal.model.AdResponseData;
import net.belvevo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class FullscreenLoader {

    private static final Logger logger = new Logger(FullscreenLoader.class);

    private final URL configUrl;

    private final URL adsUrl;

    private final LoadCallback listener;

    /**
     * The single worker thread that runs every blocking HTTP call.
     */
    private final HandlerThread connectionThread;

    /**
     * Built after connectionThread.start(), because a HandlerThread's looper exists only once the
     * thread is running.
     */
    private final Handler workerHandler;

    /**
     * Bound to the main looper so that every listener call happens on the UI thread.
     */
    private final Handler mainHandler;

    /**
     * Read only inside runnables on the main looper. This catches results the worker posts after
     * release() has already cleared the main queue.
     */
    private boolean released;

    /**
     * コンストラクタ
     *
     * @param configUrl コンフィグの読み込みURL
     * @param adsUrl    広告の読み込みURL
     * @param listener  Listener
     */
    FullscreenLoader(URL configUrl, URL adsUrl, LoadCallback listener) {
        this.configUrl = configUrl;
        this.adsUrl = adsUrl;
        this.listener = listener;

        connectionThread = new HandlerThread("connection");
        connectionThread.start();

        workerHandler = new Handler(connectionThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 広告情報のコンフィグを読み込みます
     *
     * @return AdResponseData オブジェクト
     * @throws IOException         通信失敗
     * @throws JSONException       読み込みJsonの構文異常
     * @throws HttpStatusException HTTPステータスの異常
     */
    private AdResponseData fetchConfig() throws IOException, JSONException, HttpStatusException {
        // Blocks on the network and must only run on the worker thread. Any of the three
        // exceptions goes straight back to load().
        String json = HttpClient.get(configUrl);
        return new AdResponseData(new JSONObject(json));
    }

    /**
     * 広告情報を読み込みます
     *
     * @return AdList オブジェクト
     * @throws IOException         通信失敗
     * @throws JSONException       読み込みJsonの構文異常
     * @throws HttpStatusException HTTPステータスの異常
     */
    private AdList fetchAds() throws IOException, JSONException, HttpStatusException {
        String json = HttpClient.get(adsUrl);
        return new AdList(new JSONObject(json));
    }

    /**
     * 広告のインプレッションを送信します
     *
     * @param url インプレッションの送信URL
     */
    void sendImpression(final URL url) {
        // A null URL is logged and ignored, and nothing is posted to the worker.
        if (url == null) {
            logger.debug("URL is null");
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failed impression is only logged. There is no retry and the listener is not
                // told.
                try {
                    HttpClient.send(url);

                    logger.debug("Send AdFullscreenInterstitial impression. URL=" + url);

                } catch (IOException | HttpStatusException e) {
                    logger.debugWithThrowable("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    /**
     * Runs two stages in order on the worker. If the config fails, the ads are never fetched and
     * onFailure is called. If only the ads fail, onLoadError gets the loaded config with
     * AdList.empty(). If both succeed, onLoaded is called. Unless the loader is released, each
     * call produces exactly one callback.
     */
    void load() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Declared final so the main-thread runnables below can capture it.
                final AdResponseData config;
                try {
                    config = fetchConfig();

                    logger.debug("Load AdFullscreenInterstitial config. URL=" + configUrl.toString());

                } catch (IOException | JSONException | HttpStatusException e) {
                    logger.debugWithThrowable("Load failure of the AdFullscreenInterstitial config. URL=" + configUrl.toString(), e);

                    // A multi-catch parameter is implicitly final, so e can be captured by the
                    // runnable.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released) {
                                listener.onFailure(e);
                            }
                        }
                    });
                    return;
                }

                final AdList ads;
                try {
                    ads = fetchAds();
                    logger.debug("Load ads. URL=" + adsUrl.toString());

                } catch (IOException | JSONException | HttpStatusException e) {
                    logger.debugWithThrowable("Load failure of the AdFullscreenInterstitial ads. URL=" + adsUrl.toString(), e);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released) {
                                // Partial result: the caller keeps a usable config even though no
                                // ads arrived.
                                listener.onLoadError(new FullscreenResult(config, AdList.empty()), e);
                            }
                        }
                    });
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            listener.onLoaded(new FullscreenResult(config, ads));
                        }
                    }
                });
            }
        });
    }

    /**
     * The flag is set first so that any result the worker posts during or after this call is
     * dropped. The two queues are then cleared of pending work, and the looper is quit. A fetch
     * already running on the worker is not interrupted; its later post is dropped, either because
     * the looper has quit or because of the flag.
     */
    void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        connectionThread.quit();
    }

    /**
     * Every method is invoked on the main thread, and at most one of them per load() call.
     */
    public interface LoadCallback {
        void onLoaded(FullscreenResult result);

        void onLoadError(FullscreenResult result, Exception exception);

        void onFailure(Exception e);
    }

    /**
     * Holds a config and an ad list together so that a single callback argument can carry both.
     */
    static class FullscreenResult {
        private final AdResponseData config;

        private final AdList ads;

        FullscreenResult(AdResponseData config, AdList ads) {
            this.config = config;
            this.ads = ads;
        }

        public AdResponseData getConfig() {
            return config;
        }

        public AdList getAds() {
            return ads;
        }
    }
}
