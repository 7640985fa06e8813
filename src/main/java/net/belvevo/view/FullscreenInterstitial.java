/*
 * The public entry point for a full-screen interstitial, wrapping one FullscreenInterstitialAdView
 * at a time. The constructor turns a null or empty frame id into "" and a null listener into a
 * no-op, then creates the first view at once. load() refuses while an ad is showing. It loads the
 * current view if that view is still in its init state; otherwise it releases the view and loads a
 * fresh one. Network settings reach a view only when a load starts, so setAdNetwork() must come
 * before load() to affect that request.
 */
package net.belvevo.view;

import android.content.Context;
import android.text.TextUtils;

import net.belvevo.exception.AdIllegalStateException;
import net.belvevo.internal.fullscreen.FullscreenInterstitialAdView;
import net.belvevo.network.AdNetwork;
import net.belvevo.advertising.NetworkUtils;
import net.belvevo.listener.FullscreenListener;
import net.belvevo.log.Logger;

public class FullscreenInterstitial {
    private static final Logger LOG = new Logger(FullscreenInterstitial.class);

    private static final NoOpFullscreenListener NO_OP_LISTENER = new NoOpFullscreenListener();

    private final Context context;
    private final String frameId;
    private final FullscreenListener listener;

    private FullscreenInterstitialAdView ad;

    private AdNetwork adNetwork = AdNetwork.OTHER;
    private String adNetworkOption = "";
    private String adNetworkExtra = "";

    public FullscreenInterstitial(Context context, String frameId, FullscreenListener listener) {
        this.context = context;

        if (!TextUtils.isEmpty(frameId)) {
            this.frameId = frameId;
        } else {
            // An empty id is kept as "" rather than rejected; the ad view is created either way.
            this.frameId = "";
        }

        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = NO_OP_LISTENER;
        }

        // Network settings are not applied yet; load() passes them before the first request.
        this.ad = new FullscreenInterstitialAdView(this.context, this.frameId, this.listener);

        LOG.debug("SDK version=" + NetworkUtils.getSdkVersion() + ", frame id=" + this.frameId);
    }

    private void recreateAd() {
        // The old view is released before the field is overwritten, and the new one gets the
        // settings before its load starts.
        ad.release();

        ad = new FullscreenInterstitialAdView(context, frameId, listener);
        ad.setNetworkInfo(adNetwork, adNetworkOption, adNetworkExtra);
        ad.load();
    }

    public void load() {
        LOG.debug("load()");

        if (ad.isShowing()) {
            LOG.debug("The ad is showing now.");
            LOG.debug("AdFullscreenInterstitialListener#onLoadFailure(AdIllegalStateException e)");
            // The refusal goes to the listener instead of a thrown exception, and the showing ad
            // is left untouched.
            listener.onLoadFailure(new AdIllegalStateException("The ad is showing now."));
            return;
        }

        // A view still in its init state is loaded directly; one that has already been used is
        // replaced.
        if (ad.isInit()) {
            ad.setNetworkInfo(adNetwork, adNetworkOption, adNetworkExtra);
            ad.load();
        } else {
            recreateAd();
        }
    }

    public void show() {
        LOG.debug("show()");

        // No state check happens here; the view itself decides how to respond.
        ad.show();
    }

    public void setAdNetwork(AdNetwork adNetwork, String adNetworkOption, String adNetworkExtra) {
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

    private static class NoOpFullscreenListener extends FullscreenListener {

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
