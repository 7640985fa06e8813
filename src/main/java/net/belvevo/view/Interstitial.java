/*
 * A facade for a standard interstitial that owns one InterstitialAdView at a time and forwards
 * show() straight to it. The constructor stores "" for a null or empty frame id and a no-op
 * listener for null, then builds the first view immediately. load() reports a failure while an ad
 * is on screen and reuses the view while it is still in its init state. Otherwise it destroys the
 * view and loads a replacement. Targeting set through setAdNetwork() reaches a view only when
 * load() runs.
 */
package net.belvevo.view;

import android.content.Context;
import android.text.TextUtils;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.interstitial.InterstitialAdView;
import net.belvevo.network.AdNetwork;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.listener.InterstitialListener;
import net.belvevo.log.Logger;

public class Interstitial {
    private static final Logger LOG = new Logger(Interstitial.class);

    private static final NoOpInterstitialListener NO_OP_LISTENER = new NoOpInterstitialListener();

    private final Context context;
    private final String frameId;
    private final InterstitialListener listener;

    private InterstitialAdView ad;

    private AdNetwork adNetwork = AdNetwork.OTHER;
    private String adNetworkOption = "";
    private String adNetworkExtra = "";

    public Interstitial(Context context, String frameId, InterstitialListener listener) {
        this.context = context;

        if (!TextUtils.isEmpty(frameId)) {
            this.frameId = frameId;
        } else {
            // A missing id still produces an ad view; it is simply built with "".
            this.frameId = "";
        }

        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = NO_OP_LISTENER;
        }

        // Targeting is applied at load time, not at construction.
        this.ad = new InterstitialAdView(this.context, this.frameId, this.listener);

        LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
    }

    private void recreateAd() {
        // The old view is destroyed first, and the new one receives targeting before it starts
        // loading.
        ad.destroy();

        ad = new InterstitialAdView(context, frameId, listener);
        ad.setTargeting(adNetwork, adNetworkOption, adNetworkExtra);
        ad.load();
    }

    public void load() {
        LOG.debug("load()");

        if (ad.isShowing()) {
            LOG.debug("The ad is showing now.");
            LOG.debug("AdInterstitialListener#onLoadFailure(AdIllegalStateException e)");
            // The failure goes through the listener, and the current ad keeps showing.
            listener.onLoadFailure(new AdIllegalStateException("The ad is showing now."));
            return;
        }

        // Only a view still in its init state is loaded again in place; any other view is replaced
        // by a new one.
        if (ad.isInit()) {
            ad.setTargeting(adNetwork, adNetworkOption, adNetworkExtra);
            ad.load();
        } else {
            recreateAd();
        }
    }

    public void show() {
        LOG.debug("show()");

        ad.show();
    }

    public void setAdNetwork(AdNetwork adNetwork, String adNetworkOption, String adNetworkExtra) {
        // Null values fall back to OTHER and empty strings, and they take effect at the next
        // load().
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

    private static class NoOpInterstitialListener extends InterstitialListener {

        @Override
        public void onCancelDisplayRate() {
            // Do nothing
        }

        @Override
        public void onCloseAd() {
            // Do nothing
        }

        @Override
        public void onShowAd() {
            // Do nothing
        }

        @Override
        public void onReceiveAd() {
            // Do nothing
        }

        @Override
        public void onTapAd() {
            // Do nothing
        }

        @Override
        public void onLoadFailure(Exception e) {
            // Do nothing
        }

        @Override
        public void onShowFailure(Exception e) {
            // Do nothing
        }
    }
}
