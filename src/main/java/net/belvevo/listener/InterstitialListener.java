/*
 * Callbacks for interstitial ad events, with separate methods for load and show failures;
 * Interstitial uses a no-op subclass when given null.
 */
package net.belvevo.listener;

public abstract class InterstitialListener {
    public abstract void onCancelDisplayRate();

    public abstract void onCloseAd();

    public abstract void onShowAd();

    public abstract void onReceiveAd();

    public abstract void onTapAd();

    public abstract void onLoadFailure(final Exception e);

    public abstract void onShowFailure(final Exception e);
}
