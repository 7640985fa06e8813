/*
 * Loads a banner's config and ad list over HTTP on a dedicated background thread and delivers the
 * result to a LoadListener on the main thread. The config is cached after its first successful
 * fetch, so later loads can skip it and fetch only ads. Every fetch and impression ping is posted
 * to one worker Handler, so they run one at a time in posting order. The cache is read and written
 * only inside those worker runnables, which confines it to that thread. Listener calls are posted
 * through a main-looper Handler.
 */
package net.belvevo.banner;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.net.URL;

import net.belvevo.exception.HttpStatusException;
import net.belvevo.internal.http.HttpClient;
import net.belvevo.internal.model.AdList;
import net.belvevo.internal.model.BannerConfig;
import net.belvevo.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告情報を読み込むクラスです
 */
public class AdBannerLoader {

    private static final Logger logger = new Logger(AdBannerLoader.class);

    private final URL configUrl;

    private final URL adsUrl;

    private final LoadListener listener;

    /**
     * The worker thread is started in the constructor and runs every blocking network call.
     */
    private final HandlerThread connectionThread;

    /**
     * Created after start(), because getLooper() needs a running thread.
     */
    private final Handler workerHandler;

    /**
     * Posts listener callbacks onto the UI thread.
     */
    private final Handler mainHandler;

    /**
     * Holds the last config that was fetched and parsed successfully, and is null until then. A
     * failed fetch leaves the previous value in place. It is touched only on the worker thread, so
     * no locking is needed.
     */
    private BannerConfig cachedConfig;

    /**
     * コンストラクタ
     *
     * @param configUrl コンフィグの読み込みURL
     * @param adsUrl    広告の読み込みURL
     * @param listener  Listener
     */
    public AdBannerLoader(URL configUrl, URL adsUrl, LoadListener listener) {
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
     * @return BannerConfig オブジェクト
     * @throws IOException         通信失敗
     * @throws JSONException       読み込みJsonの構文異常
     * @throws HttpStatusException HTTPステータスの異常
     */
    private BannerConfig fetchConfig() throws IOException, JSONException, HttpStatusException {
        // Blocking call, run only from worker runnables. Its exceptions propagate to
        // load(useCache).
        String json = HttpClient.get(configUrl);
        return new BannerConfig(new JSONObject(json));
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
     * キャッシュしたConfig情報を使って、広告情報を読み込みます
     */
    public void load() {
        // Delegates with true, so after the first success only the ad list is fetched.
        load(true);
    }

    /**
     * 広告情報を読み込みます
     *
     * @param useCache キャッシュしたConfig情報を使うか
     */
    public void load(final boolean useCache) {
        // Example: on the first call cachedConfig is null, so the config and the ads are both
        // fetched. A second load() reuses the cached config and fetches only ads. load(false)
        // always refetches the config and replaces the cache on success.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // It is assigned exactly once on each path, which makes it effectively final and
                // lets the runnables below capture it.
                BannerConfig config;

                if (useCache && cachedConfig != null) {
                    config = cachedConfig;

                } else {
                    try {
                        config = fetchConfig();

                        logger.debug("Load AdBanner config. URL=" + configUrl.toString());

                        // The cache is updated only after the parse succeeds, so a malformed
                        // response never replaces a good config.
                        cachedConfig = config;

                    } catch (IOException | JSONException | HttpStatusException e) {
                        logger.debugWithThrowable("Load failure of the AdBanner config. URL=" + configUrl.toString(), e);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A config failure ends the load before any ads are requested.
                                listener.onFailure(e);
                            }
                        });
                        return;
                    }
                }

                final AdList ads;
                try {
                    ads = fetchAds();
                    logger.debug("Load ads. URL=" + adsUrl.toString());

                } catch (IOException | JSONException | HttpStatusException e) {
                    logger.debugWithThrowable("Load failure of the AdBanner ads. URL=" + adsUrl.toString(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener still gets the config, paired with an empty ad list.
                            listener.onLoadError(new BannerResult(config, AdList.empty()), e);
                        }
                    });
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(new BannerResult(config, ads));
                    }
                });
            }
        });
    }

    /**
     * 広告のインプレッションを送信します
     *
     * @param url インプレッションの送信URL
     */
    public void sendImpression(final URL url) {
        // A null URL is logged and nothing is sent.
        if (url == null) {
            logger.debug("URL is null");
            return;
        }

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on the worker, queued behind any pending load, and failures are
                    // only logged.
                    HttpClient.send(url);

                    logger.debug("Send AdBanner impression. URL=" + url);

                } catch (IOException | HttpStatusException e) {
                    logger.debugWithThrowable("It failed to send impressions. URL=" + url, e);
                }
            }
        });
    }

    /**
     * Carries the config and the ads to the listener as one value.
     */
    public static class BannerResult {
        private final BannerConfig config;

        private final AdList ads;

        public BannerResult(BannerConfig config, AdList ads) {
            this.config = config;
            this.ads = ads;
        }

        public BannerConfig getConfig() {
            return config;
        }

        public AdList getAds() {
            return ads;
        }
    }

    /**
     * Each method is invoked on the main thread, and exactly one of them per load call.
     */
    public interface LoadListener {
        void onLoaded(BannerResult result);

        void onLoadError(BannerResult result, Exception exception);

        void onFailure(Exception e);
    }
}
