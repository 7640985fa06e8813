/*
 * Bridges a Google Mobile Ads custom-event interstitial to AdstirInterstitial.
 * requestInterstitialAd is the entry point: it stores the listener, requires the context to be an
 * Activity, parses serverParameter into AdstirMediationParams, initialises AdstirVideoAds, builds
 * an AdstirInterstitial with this object as both its listener and its click listener, and starts
 * the load. The AdstirInterstitial callbacks are then turned into calls on the stored listener.
 * showInterstitial shows the ad only once canShow reports true, and the lifecycle calls forward to
 * the interstitial whenever one exists.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.jalreza.common.AdstirMediationParams;
import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.security.InvalidParameterException;

public class AdstirInterstitialMediationAdapter
        implements AdstirInterstitialClickListener,
            AdstirInterstitialListener,
            CustomEventInterstitial
{
    private Activity activity = null;
    /**
     * Stays null until requestInterstitialAd gets past the Activity check and parameter parsing,
     * which is why every method that uses it checks for null first.
     */
    private AdstirInterstitial interstitial = null;
    /**
     * Null until the first request, so any callback that arrives before requestInterstitialAd is
     * silently dropped.
     */
    private CustomEventInterstitialListener gadListener = null;

    /* 広告クリック */
    @Override
    public void onClick(int spotNo) {
        if(gadListener != null) {
            /* 広告のクリックを通知 */
            gadListener.onAdClicked();
            /* ユーザが広告をクリックしたことで離脱したことを通知 */
            gadListener.onAdLeftApplication();
        }
    }
    /* 広告クローズ */
    @Override
    public void onClose(int spotNo) {
        if(gadListener != null) {
            /* 完全に広告が閉じた時に呼び出され、アプリに処理を戻す */
            gadListener.onAdClosed();
        }
    }
    /* メモリの解放 */
    @Override
    public void onDestroy() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }
    /* 広告ロード失敗 */
    @Override
    public void onFailed(int spotNo) {
        // The spot number is ignored, and every load failure reaches the listener as no fill,
        // whatever its cause.
        if(gadListener != null) {
            /* 広告のロードに失敗したことを通知 */
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
    /* ロード完了 */
    @Override
    public void onLoad(int spotNo) {
        if(gadListener != null ) {
            /* 広告のロードが完了したことを通知 */
            gadListener.onAdLoaded();
        }
    }
    /* アプリポーズ */
    @Override
    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }
    /* アプリレジューム */
    @Override
    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }
    /**
     * Nothing is reported on finish because the end of the ad already reaches the listener through
     * onClose.
     */
    @Override
    public void onFinished(int spotNo) {
        /* nop */
    }
    /* 広告再生成功 */
    @Override
    public void onStart(int spotNo) {
        if(gadListener != null) {
            /* 広告が表示されたことを通知 */
            gadListener.onAdOpened();
        }
    }
    /* 広告再生失敗 */
    @Override
    public void onStartFailed(int spotNo) {
        // A failed playback is reported as a close rather than as an error, so the app regains
        // control even though nothing was shown.
        if(gadListener != null) {
            /* 広告が閉じたことを通知 */
            gadListener.onAdClosed();
        }
    }
    /* インタースティシャル広告ロード開始 */
    @Override
    public void requestInterstitialAd(
            Context context,
            CustomEventInterstitialListener listener,
            String serverParameter,
            MediationAdRequest mediationAdRequest,
            Bundle extra)
    {
        // Stored before any check so that each early-exit path below can report its failure
        // through it.
        gadListener = listener;
        try {
            // A context that is not an Activity, such as an application context, ends the request
            // with an internal error before anything else is set up.
            activity = (Activity) context;
        } catch (ClassCastException ex) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        /* serverParameter値読み込み  */
        AdstirMediationParams adstirParam = null;
        // Any exception thrown while parsing is reported as an invalid request; the three catch
        // branches differ only in type and all return before any SDK setup.
        try {
            adstirParam = new AdstirMediationParams(serverParameter);
        } catch (InvalidParameterException ex) {
            Log.e(ex);
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        } catch (NullPointerException ex) {
            Log.e(ex);
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        } catch (Exception ex) {
            Log.e(ex);
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        /* adstirインタースティシャル広告 初期化 */
        AdstirVideoAds.init(
                activity,
                adstirParam.getMediaId(),
                adstirParam.getSpotNos() );
        // Initialisation receives every spot number from getSpotNos, while this interstitial is
        // bound to the single spot from getSpotNo.
        interstitial = new AdstirInterstitial(
                activity,
                adstirParam.getMediaId(),
                adstirParam.getSpotNo() );
        // Both listeners are attached before load so that the load result and later clicks reach
        // this adapter.
        interstitial.setAdstirInterstitialListener(this);
        interstitial.setAdstirInterstitialClickListener(this);

        /* 位置情報の設定 */
        Location location = mediationAdRequest.getLocation();
        // Location is optional and is passed on only when the request carries one.
        if (location != null) {
            interstitial.setLocation(location);
        }

        /* インタースティシャル広告 ロード開始 */
        interstitial.load();
    }
    /* インタースティシャル広告表示 */
    @Override
    public void showInterstitial() {
        // Without a built interstitial, or before it is ready, the call does nothing and no
        // listener callback fires.
        if (interstitial != null && interstitial.canShow()) {
            interstitial.show();
        }
    }
}
