/*
 * Connects AppLovin interstitial ads to the mediation base class. loadProcess creates the dialog,
 * reads the zone id from the JSON in param, requests an ad and attaches display and click
 * listeners that forward events to the inherited listener. startProcess shows the ad once one has
 * been received, and finishProcess drops the dialog. Callers should call loadProcess and wait for
 * onReceiveAd before calling startProcess.
 */
package com.socdm.d.adgeneration.adapter.applovin;

import android.os.Build;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.impl.sdk.AppLovinInternalSdkSettings;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLovinInterstitialMediation extends ADGNativeInterfaceChild {
    private AppLovinInterstitialAdDialog interstitialDialog;
    private AppLovinAd loadedAd;

    public AppLovinInterstitialMediation() {
        super();
        // Sets the inherited isOriginInterstitial flag on every new instance.
        isOriginInterstitial = true;
    }

    @Override
    public boolean checkOSVersion() {
        // True only on API level 21 (Lollipop) or newer.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void finishProcess() {
        // Only the dialog is released; loadedAd is kept.
        if(interstitialDialog != null) {
            interstitialDialog = null;
        }
    }

    @Override
    public boolean loadProcess() {
        AppLovinInternalSdkSettings settings = new AppLovinInternalSdkSettings(ct);
        interstitialDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(adId, settings, ct), ct);
        String zoneId;
        try {
            JSONObject jsonObject = JsonUtils.fromJson(param);
            // A missing "zoneid" key throws JSONException, which makes the method return false
            // before any load request; interstitialDialog stays assigned from the line above.
            zoneId = jsonObject.getString("zoneid");
        } catch (JSONException e) {
            e.printStackTrace();

            LogUtils.w("not found zoneId.");
            return false;
        }
        // Loading is asynchronous. The ad is stored in loadedAd only when it arrives, and startProcess
        // depends on it.
        AppLovinSdk.getInstance(adId, settings, ct).getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                LogUtils.d("Interstitial Loaded");
                loadedAd = ad;
                listener.onReceiveAd();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                LogUtils.d("Interstitial failed to load with error code " + errorCode);
                // Nothing is stored here, so loadedAd keeps whatever an earlier load set.
                listener.onFailedToReceiveAd();
            }
        });
        // AppLovin's displayed and hidden events map to the inherited listener's show and close
        // callbacks.
        interstitialDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                listener.onShowInterstitial();
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                listener.onCloseInterstitial();
            }
        });
        interstitialDialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                listener.onClickAd();
            }
        });
        // True means only that the request was sent; the outcome arrives later through the load
        // listener.
        return true;
    }

    @Override
    public void startProcess() {
        // Showing needs both the dialog from loadProcess and a received ad. Otherwise the call
        // does nothing. The display listener reports the show.
        if(interstitialDialog != null && loadedAd != null) {
            interstitialDialog.showAndRender(loadedAd);
        }
    }

    @Override
    public void stopProcess() {
    }
}
