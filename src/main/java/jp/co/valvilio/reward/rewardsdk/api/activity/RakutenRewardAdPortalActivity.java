/*
 * Shows the ad portal in a full-screen WebView with a close button and a link to the main reward
 * portal. On creation it lays out the views, picks a close icon by display scale, configures the
 * WebView, installs SDKWebViewClient and loads the portal URL. That URL is the lifecycle manager's
 * base URL plus app code, SDK version, signin state and, when present, app name and advertising
 * ID. Each navigation the client sees goes through handleUrl: portal, reward and allow-listed
 * hosts stay in the WebView, and other URLs leave through the external-protocol prefix, as shop
 * items, or through the SDK browser activity. Main-frame load errors swap in a bundled error page.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import lifecycle.RewardLifecycleManager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.TextView;

import core.AppCodeProvider;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.web.DefaultChromeClient;

import jp.co.valvilio.reward.rewardsdk.exception.AdRequestException;

import util.SdkUrls;
import util.StringUtils;
import util.UrlParser;

import resources.RewardLayout;
import resources.RewardId;

import db.AppConfig;

import ui.Base64ImageDrawable;
import ui.ViewFactory;

import device.DeviceIdentifier;

import links.UrlBuilder;

import java.util.Locale;

/**
 * Used to display Rakuten Reward Portal.
 */
public class RakutenRewardAdPortalActivity extends RakutenRewardAdActivity {

    public WebView webView;
    public ImageButton closeButton;
    /**
     * Matched case-insensitively by isAllowedHost against the exact host or any subdomain of it.
     */
    public String[] whitelist = {
            "portal.sample.example",
            "localhost",
            "ad-proxy.sample.example",
            "files.sample.example",
            "verify.sample.example",
            "analytics.sample.example",
            "securepubads.g.doubleclick.net",
            "googlesyndication.com"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RewardLayout.rewardsdk_ad_portal);
        closeButton = findViewById(RewardId.close_btn);
        // Displays with a scale above 2.0 get the first encoded image, all others the second.
        if(ViewFactory.getScale(getResources())>2.0) {
            closeButton.setImageDrawable(new Base64ImageDrawable("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAACIUlEQVR4Xu3bMUrEQBTG8W/xFBYeyM5CELQUBMHzaKWdhWKhlRcST6EgDxIIkkxm3rz3zUwmtmbX+f/ysiuzmwM6/zl03o8dYJ+AzgX2SyAwAKcAHoff3wL4aGxYzgDcD2u+BvA5t/7QBHwDOB4e9AvgEsBrIwgXAJ4BHA3r/QJwkgMgj20F4X+8rF0FICP0NlFsAWEuXk7cOYD31AmQ45eesMbLYWmtVwBeli7dmHeBFhBU8YISA1D7JKjjUwBqRciKTwWoDSE7XgNQC4JJvBagNIJZfA5AKQTT+FwANoJ5vAUAC8El3grAG8Et3hLAC8E13hrAGsE93gPACoES7wWQi0CL9wTQIlDjvQFSEejxDIBYhCLxLIA1BNmTmG5gyvGyjRXcyZGDLH5iN0Qs/tbSWZbnHndvx3jalhsTYGkSprj0nWc2QAiBHs98DZie5blLgT7644LYE7AUP66HPgVMgK5fBEOfLWz+bTDmg5XN/iMUEz9e/0UQPF8DUuKLIXgBaOKLIHgA5MTTEawBLOKpCJYAlvE0BCsAj3gKggWAZ7w7Qi4AI94VIQeAGe+GoAUoEe+CoAEoGW+OkApQQ7wpQgpATfFmCLEANcabIMQA1ByfjbAG0EJ8FkIIoPsvS0/vFyi2ba34SGpualVfl+/+hgm5ZeYJwA+Au0ZvmXkY1n+juWVGMX3tPWTtXaC9osQV7wCJYJs7fJ+AzZ3SxKA/JvogUJaRkH4AAAAASUVORK5CYII=").toDrawable(this));
        } else {
            closeButton.setImageDrawable(new Base64ImageDrawable("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABCklEQVRYR9WXMRLCIBBFXzovoJew1NbC1gNbamGrpafwApYOjplhkgB/mVViSrL8/wK7C+lo/HSN/ZkdwAVYAAfg4bw6S+AIPIFdrz1cgSuwAe7A3hEimJ+BNXADtimAFXD6BHpBxOYjzakc8ITImodVSCVhcaKQH5JGrgokgQSIPLdUhrJQBGKaUwIIuhZBS+ybWQFQIczmFoASRJW5FSAFEcb7JmPuHeoWxMk+/NrwLnQ4s3nNCvQgMUQYqzL/W4CmWzCV7T9Lwlypfb0MFQMlZnR0KGVoEbbESq3YLGg8O7JnQY35VJ/I9ohZXkiaXsk8zaXtmN21vPmPiXDZ9Q1RGpGv40CtOcALTZmKIQ7ivAkAAAAASUVORK5CYII=").toDrawable(this));
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePortal();
            }
        });
        TextView openRewardPortalView = findViewById(RewardId.open_reward_portal);
        openRewardPortalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRewardPortal();
            }
        });

        // configureWebView reads this field, so it must run after the assignment. loadPortal comes
        // last so the very first navigation already passes through SDKWebViewClient.
        webView = findViewById(RewardId.reward_portal);
        configureWebView();
        webView.setWebViewClient(new SDKWebViewClient());
        webView.setWebChromeClient(new DefaultChromeClient());
        loadPortal();
    }

    public final void configureWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted only where the API exists (Lollipop and later);
            // mixed content is refused there too, so http resources on an https page do not load.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    }

    public final void loadPortal() {
        // The base URL comes from the lifecycle manager; buildPortalUrl fills in the app code and
        // query parameters.
        webView.loadUrl(buildPortalUrl(RewardLifecycleManager.getInstance().getAdPortalUrl()));
    }

    public final boolean isAllowedHost(String url) {
        // A URL with no host part yields null here and is treated as not allowed.
        String urlHost = Uri.parse(url).getHost();
        if (urlHost == null) {
            return false;
        }
        urlHost = urlHost.toLowerCase(Locale.ROOT);
        for (String host : whitelist) {
            String allowed = host.toLowerCase(Locale.ROOT);
            // Example: m.files.sample.example ends with .files.sample.example and is allowed,
            // while xfiles.sample.example matches neither test, because the leading dot is
            // required.
            if (urlHost.equals(allowed) || urlHost.endsWith("." + allowed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check WebResourceRequest URL.
     *
     * @param url URL that the portal is requesting
     * @return true if URL is an external URL to be handled here,
     * else false (an allowed internal portal URL)
     */
    public final boolean shouldHandleUrl(String url) {
        // Checks run in order (null, portal URL, reward URL, allowed host); the first match keeps
        // the URL in the WebView, and only a URL failing all of them is handled outside it.
        if (url == null) return false;
        if (SdkUrls.isPortalUrl(url)) {
            return false;
        }
        if (SdkUrls.isRewardUrl(url)) {
            return false;
        }
        if (isAllowedHost(url)) {
            return false;
        }
        return true;
    }

    /**
     * Build URL with required parameters, if parameters are not available, return NULL.
     *
     * @param baseUrl requested portal base url
     * @return reward portal URL with required parameters else null
     */
    public final String buildPortalUrl(String baseUrl) {
        String appCode = null;

        // With no app code there is nothing to put into the URL, so the method returns null
        // without building anything.
        if ((appCode = AppCodeProvider.getInstance(getApplicationContext()).getAppCode()) != null) {
            try {
                UrlBuilder builder = new UrlBuilder()
                        .setUrl(baseUrl.replace("<appCode>", appCode));
                builder.addParameter("sdkversion", RakutenReward.getInstance().getVersion());
                String signin = String.valueOf(RakutenReward.getInstance().getUser().isSignin());
                builder.addParameter("signin", signin);
                String appName = RewardLifecycleManager.getInstance().getAppName();
                // Optional parameters: appname and adid are added only when non-null and
                // non-empty, so a missing value leaves the parameter out entirely.
                if (appName != null && !appName.isEmpty()){
                    builder.addParameter("appname", RewardLifecycleManager.getInstance().getAppName());
                }
                String adid = DeviceIdentifier.getAdvertisingId(getApplicationContext());
                if (adid != null && !adid.isEmpty()){
                    builder.addParameter("adid", DeviceIdentifier.getAdvertisingId(getApplicationContext()));
                }

                // An AdRequestException from the builder is swallowed and falls through to the
                // null return.
                return builder.build();
            } catch (AdRequestException ignored) {
            }
        }
        return null;
    }

    public final void closePortal() {
        finish();
    }

    public final void openRewardPortal() {
        // The return value of openPortal is ignored, and this activity stays open whether or not
        // the reward portal opened.
        RakutenReward.getInstance().openPortal();
    }

    public final boolean isExternalProtocol(String url) {
        String protocol = AppConfig.getInstance().getValue("rewardadsdkexternalprotocol");
        // The prefix comes from AppConfig under rewardadsdkexternalprotocol; a plain startsWith
        // test decides.
        return url.startsWith(protocol);
    }

    public final boolean handleUrl(WebView view, String url) {
        // Handled URLs are routed by priority: external-protocol prefix first, then shop-item
        // URLs, else the SDK browser. The WebView load is stopped afterwards. The return value
        // tells the client whether it must override the navigation.
        boolean shouldHandleUrl = shouldHandleUrl(url);
        if (shouldHandleUrl) {
            if (isExternalProtocol(url)) {
                String externalProtocol = AppConfig.getInstance().getValue("rewardadsdkexternalprotocol");
                String externalUrl = url.startsWith(externalProtocol) ? StringUtils.removePrefix(url, externalProtocol) : url;
                openExternalUrl(view, externalUrl);
            } else if (UrlParser.isShopItemUrl(url)) {
                openShopItem(url);
            } else {
                openInBrowser(url);
            }
            webView.stopLoading();
        }
        return shouldHandleUrl;
    }

    public final void openInBrowser(String url) {
        try {
            // Any failure to start the browser activity is ignored and the portal stays as it is.
            Intent intent = new Intent(RakutenRewardAdPortalActivity.this, RakutenRewardBrowserActivity.class);
            intent.putExtra("weburl", url);
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public class SDKWebViewClient extends WebViewClient {
        /**
         * Private so only the enclosing activity creates the client, which needs its handleUrl and
         * webView.
         */
        private SDKWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only GET navigations are routed through handleUrl; others, such as form posts, get
            // the default behaviour. This overload serves newer API levels, and the String
            // overload below serves older ones.
            if(request != null && request.getUrl() != null && "GET".equals(request.getMethod())) {
                String url = request.getUrl().toString();
                if (handleUrl(view, url)) {
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && handleUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A URL with this reload prefix cancels the load and rebuilds the portal URL, which
            // picks up current values such as signin state.
            if (url.startsWith("rakuten-reward-sdk://reload:")) {
                webView.stopLoading();
                loadPortal();
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This callback replaces whatever failed with the bundled error page from the app's
            // assets.
            webView.loadUrl("file:///android_asset/rewardsdk_error.html");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures swap in the error page, so a failing sub-resource such as
            // one image leaves the portal visible.
            if (request.isForMainFrame()) {
                webView.loadUrl("file:///android_asset/rewardsdk_error.html");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Defers to the default handling; HTTP error statuses do not trigger the error page.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Defers to the default handling, which cancels the load on an SSL error.
            super.onReceivedSslError(view, handler, error);
        }
    }
}
