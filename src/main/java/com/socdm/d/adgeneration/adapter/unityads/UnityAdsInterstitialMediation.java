/*
 * Runs a Unity Ads interstitial for the ADG mediation layer. loadProcess takes the game id from
 * adId and the zone from the JSON param, initializes the SDK or rebinds its listener, then
 * schedules a StatusCheckTask as a fallback report. The SDK ready and error callbacks and that
 * task all check and set isResultSent, so each load reports receive or failure once. startProcess
 * shows the zone only when it is ready, and show, close and click events pass straight to the ADG
 * listener.
 */
package com.socdm.d.adgeneration.adapter.unityads;

import android.app.Activity;
import android.os.Handler;

import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChildListener;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;
import com.socdm.d.adgeneration.utils.TimerUtils;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class UnityAdsInterstitialMediation extends ADGNativeInterfaceChild {

    private final UnityAdsListener unityAdsListener = new UnityAdsListener();

    /**
     * Null until loadProcess parses it, and startProcess and the ready callback both read it.
     */
    private String zoneId = null;

    private Timer timer = null;
    /**
     * Reset to false on every load and set by whichever path reports first.
     */
    private Boolean isResultSent = false;

    public UnityAdsInterstitialMediation() {
        isOriginInterstitial = true;
    }

    private void cancelTimer() {
        TimerUtils.stopTimer(timer);
        timer = null;
    }

    @Override
    public boolean checkOSVersion() {
        return UnityAds.isSupported();
    }

    @Override
    public boolean loadProcess() {
        if (adId == null) {
            LogUtils.w("gameId is not found.");
            return false;
        }
        try {
            // A param like {"zone":"video"} sets zoneId to "video". Bad JSON or a missing key
            // makes the load fail at once.
            zoneId = JsonUtils.fromJson(param).getString("zone");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.w("not found zoneId.");
            return false;
        }
        // The SDK is initialized once. Later loads only point its static listener at this
        // instance. Both paths need ct to be an Activity.
        if(!UnityAds.isInitialized()) {
            UnityAds.initialize((Activity) ct, adId, unityAdsListener, enableTestMode);
        } else {
            UnityAds.setListener(unityAdsListener);
        }
        // Drops any earlier check task so two timers never race to report, and lets this load
        // report its own result.
        cancelTimer();
        isResultSent = false;

        // Reports the result if no ready callback arrives in time
        timer = new Timer();
        // When the zone is already ready, the task fires after 1 ms and reports receive. Otherwise
        // it waits 5000 ms, then reports ready or failure.
        if (UnityAds.isReady(zoneId)) {
            timer.schedule(new StatusCheckTask(listener, zoneId), 1);
        } else {
            timer.schedule(new StatusCheckTask(listener, zoneId), 5 * 1000);
        }

        return true;
    }

    @Override
    public void startProcess() {
        // If the zone is not ready, nothing is shown and no callback follows.
        if (UnityAds.isReady(zoneId)) {
            // The listener is set again here because the static setter may have been pointed at
            // another instance since load.
            UnityAds.setListener(unityAdsListener);
            UnityAds.show((Activity) ct, zoneId);
        }
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void finishProcess() {
    }

    private class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsReady(final String zoneId) {
            // Ready events for other zones, or after a result was sent, are ignored.
            if (zoneId.equals(UnityAdsInterstitialMediation.this.zoneId) && !isResultSent) {
                LogUtils.d("Interstitial Loaded");
                cancelTimer();
                isResultSent = true;
                listener.onReceiveAd();
            }
        }

        @Override
        public void onUnityAdsStart(String zoneId) {
            listener.onShowInterstitial();
        }

        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
            listener.onCloseInterstitial();
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            // The error is not matched to a zone. It fails the load only if nothing was reported,
            // and otherwise it is just logged.
            LogUtils.d(message);
            if (!isResultSent) {
                isResultSent = true;
                listener.onFailedToReceiveAd();
            }
        }

        @Override
        public void onUnityAdsClick(String zoneId) {
            listener.onClickAd();
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {}
    }

    private class StatusCheckTask extends TimerTask {

        /**
         * If either the listener or the zone string has been collected, the task reports nothing.
         */
        WeakReference<ADGNativeInterfaceChildListener> listenerRef;
        WeakReference<String> zoneIdRef;
        /**
         * Built in the constructor, so posts go to the looper of the thread that ran loadProcess,
         * not the Timer thread.
         */
        Handler handler = new Handler();
        StatusCheckTask(ADGNativeInterfaceChildListener listener, String zoneId) {
            listenerRef = new WeakReference<>(listener);
            zoneIdRef = new WeakReference<>(zoneId);
        }

        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    LogUtils.d("CheckStatusTask is running.");
                    if (listenerRef == null || listenerRef.get() == null || zoneIdRef == null || zoneIdRef.get() == null) {
                        LogUtils.d("Canceled CheckStatusTask.");
                        return;
                    }
                    ADGNativeInterfaceChildListener listener = listenerRef.get();
                    if (UnityAds.isReady(zoneIdRef.get()) && !isResultSent) {
                        isResultSent = true;
                        listener.onReceiveAd();
                    } else if (!isResultSent) {
                        isResultSent = true;
                        listener.onFailedToReceiveAd();
                    }
                }
            });
        }
    }

}
