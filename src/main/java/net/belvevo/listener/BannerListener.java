/*
 * Callbacks that a BannerView reports to for received ads, taps, failures and return to the app;
 * BannerView substitutes a no-op subclass for a null listener.
 */
package net.belvevo.listener;

import net.belvevo.view.BannerView;

public abstract class BannerListener {
    public abstract void onReceiveAd(final BannerView banner);

    public abstract void onTapAd(final BannerView banner);

    public abstract void onFailure(final BannerView banner, final Exception e);

    public abstract void onBackApplication(final BannerView banner);
}
