/*
 * Listener for the exit interstitial that finishes the owning activity when the ad is closed;
 * failure handling comes from the inherited listener.
 */
package jp.velrorio.android.stampdeco;

class CloseAdListener extends StampBaseActivity.InterstitialAdListener {
    final StampBaseActivity activity;

    CloseAdListener(StampBaseActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    public void onCloseInterstitial() {
        activity.finish();
    }
}
