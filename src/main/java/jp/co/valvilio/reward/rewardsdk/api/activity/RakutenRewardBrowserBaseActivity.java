/*
 * Hosts a web page in a WebView and covers it with a loading overlay or an error overlay while it
 * loads or fails. onCreate reads the start URL from the intent, and loadUrl sends it with the
 * shared request headers. DefaultWebViewClient tracks page loads and errors and switches the
 * overlays through the activity's show and hide methods. Errors set the shared hasError flag,
 * which stops a finished page from removing the overlays until retryClick clears it. A null
 * loadingView or errorView field means that overlay is not on screen.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import callback.ErrorViewCallback;
import callback.LoadingCloseCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.util.Map;

import config.ConfigManager;
import config.Environment;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.internal.view.ErrorView;
import jp.co.valvilio.reward.rewardsdk.internal.view.LoadingView;

import web.ApiRequestConfig;
import web.SdkUrls;
import web.WebErrorLogger;

import org.json.JSONException;

/**
 * The activity also acts as the callback for both overlays, so their close and retry actions come
 * back to closeErrorView, closeLoading and retryClick.
 */
public class RakutenRewardBrowserBaseActivity extends RakutenRewardAdActivity
        implements LoadingCloseCallback, ErrorViewCallback {

    public WebView webView;
    public ErrorView errorView;
    public LoadingView loadingView;
    public String webUrl;
    /**
     * Set by the web client on sign-out and on errors, and cleared only by retryClick; while true,
     * onPageFinished leaves the overlays as they are.
     */
    public boolean hasError = false;
    public String logTag = "RewardWebView";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null if the intent has no "weburl" extra; retryClick reloads this same value.
        webUrl = getIntent().getStringExtra("weburl");
        // Android requires window features to be requested before any content is set, so
        // subclasses must add their views only after calling this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is saved and restored only while no loading overlay is shown; otherwise neither
        // the activity nor the WebView state is handled here.
        if (loadingView == null) {
            super.onRestoreInstanceState(savedInstanceState);
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (loadingView == null) {
            super.onSaveInstanceState(outState);
            webView.saveState(outState);
        }
    }

    public class DefaultWebViewClient extends WebViewClient {
        /**
         * Counts pages that have started but not yet finished, and is reset to 0 whenever an error
         * or sign-out is handled.
         */
        public int pageDepth = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // If sign out, show error view.
            if (url.contains(ConfigManager.getInstance().getUrl("rewardsignout"))) {
                // After a sign-out URL the depth is reset to 0 and then raised to 1 by the
                // increment below, so only the sign-out page itself counts.
                pageDepth = 0;
                hasError = true;
                showErrorView();
            }

            pageDepth++;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The depth never drops below 0, even if more finish events arrive than start events.
            if (pageDepth > 0) {
                pageDepth--;
            }

            // After an error the loading overlay stays up, because hasError blocks this path until
            // retryClick resets it.
            if (!hasError) {
                hideLoadingView();
                hideErrorView();
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, SslErrorHandler handler, SslError error) {
            // Only in STG environment, we trust all server certificates.
            // Do not perform in production environment since that can compromise user's data.
            if (ConfigManager.getInstance().getEnvironment() == Environment.STG) {
                handler.proceed();
            } else {
                pageDepth = 0;
                super.onReceivedSslError(view, handler, error);
                hideLoadingView();
                hideErrorView();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            // resetViews removes the error overlay and puts up the loading overlay, which stays
            // because hasError is set below.
            resetViews();

            // The error log is built and sent only if a web error listener is registered; if
            // building the JSON fails, nothing is sent and the error is still handled.
            try {
                String logObject = WebErrorLogger.buildErrorLog(errorCode, description, failingUrl);
                if (RakutenReward.getInstance().getWebErrorListener() != null) {
                    RakutenReward.getInstance().getWebErrorListener().rewardWebLogError(logObject);
                }
            } catch (JSONException e) {
                // the log entry is skipped
            }

            pageDepth = 0;
            hasError = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // Errors on SDK page, API or log URLs are ignored here, and asset URLs are not part of
            // this check. A null request or URL is also ignored.
            if (request != null && request.getUrl() != null && !SdkUrls.isSdkPageUrl(request.getUrl().toString())
                    && !SdkUrls.isSdkApiUrl(request.getUrl().toString()) && !SdkUrls.isSdkLogUrl(request.getUrl().toString())) {
                view.stopLoading();
                resetViews();

                try {
                    String logObject = WebErrorLogger.buildResourceErrorLog(request, error);
                    if (RakutenReward.getInstance().getWebErrorListener() != null) {
                        RakutenReward.getInstance().getWebErrorListener().rewardWebLogError(logObject);
                    }
                } catch (JSONException e) {
                    // the log entry is skipped
                }

                pageDepth = 0;
                hasError = true;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // A 404 response is ignored on API 21 and above, so no overlay change or log entry
            // happens for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && errorResponse != null) {
                if (errorResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return;
                }
            }

            // Nothing is handled in the LOCAL environment or for SDK requests. Below API 21,
            // isSdkRequest returns false, so all other responses are handled.
            if (ConfigManager.getInstance().getEnvironment() != Environment.LOCAL && !isSdkRequest(request)) {
                view.stopLoading();
                resetViews();

                try {
                    String logObject = WebErrorLogger.buildHttpErrorLog(request, errorResponse);
                    if (RakutenReward.getInstance().getWebErrorListener() != null) {
                        RakutenReward.getInstance().getWebErrorListener().rewardWebLogError(logObject);
                    }
                } catch (JSONException e) {
                    // the log entry is skipped
                }

                pageDepth = 0;
                hasError = true;
            }
        }
    }

    public final void resetViews() {
        hideErrorView();
        showLoadingView();
    }

    public final boolean isSdkRequest(WebResourceRequest request) {
        // The URL checks need WebResourceRequest.getUrl, which exists only from API 21. On older
        // versions no request counts as an SDK request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            return SdkUrls.isSdkPageUrl(url) || SdkUrls.isSdkApiUrl(url) || SdkUrls.isSdkAssetUrl(url)
                    || SdkUrls.isSdkLogUrl(url);
        } else {
            return false;
        }
    }

    /**
     * Only one loading overlay exists at a time: a second call adds nothing while loadingView is
     * set.
     */
    public final void showLoadingView() {
        if (loadingView == null) {
            loadingView = new LoadingView(this, this);
            addOverlayView(loadingView);
        }
    }

    public final void hideLoadingView() {
        // The field is set to null after dismiss so that showLoadingView can add a new overlay
        // later.
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
    }

    public void showErrorView() {
        if (errorView == null) {
            errorView = new ErrorView(this, this);
            addOverlayView(errorView);
        }
    }

    public final void hideErrorView() {
        if (errorView != null) {
            errorView.dismiss();
            errorView = null;
        }
    }

    @Override
    public void closeErrorView() {
        finish();
    }

    @Override
    public void closeLoading() {
        finish();
    }

    @Override
    public void retryClick() {
        hideLoadingView();
        showErrorView();
        hasError = false;
        loadUrl(webUrl);
    }

    public final void addOverlayView(View view) {
        // addContentView places the view on top of the existing content and makes it fill the
        // window.
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Requires webView to be assigned first, since every step here reads or changes its settings.
     */
    public void configureWebSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        appendSdkUserAgent();
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP content is never loaded into an HTTPS page.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    }

    public void loadUrl(String url) {
        // Headers come from getRequestHeaders, so a subclass that overrides it changes the headers
        // for both loadUrl and loadUrlWithHeaders.
        webView.loadUrl(url, getRequestHeaders(this));
    }

    public Map<String, String> getRequestHeaders(Context context) {
        return ApiRequestConfig.getHeaders();
    }

    public final void appendSdkUserAgent() {
        // Each call reads the current user agent string. If no custom user agent is set, calling
        // it a second time appends the suffix again.
        String ua = webView.getSettings().getUserAgentString();
        String userAgent = RakutenReward.getInstance().getCustomUserAgent();
        if (userAgent == null) {
            userAgent = ua;
        }
        // For example, if the custom user agent is "App" and the version is "2.0", the result is
        // "App RakutenRewardSDK/jp/2.0".
        webView.getSettings().setUserAgentString(userAgent + " RakutenRewardSDK/jp/"
                + RakutenReward.getInstance().getVersion());
    }

    public void loadUrlWithHeaders(WebView webView, String url) {
        webView.loadUrl(url, getRequestHeaders(this));
    }
}
