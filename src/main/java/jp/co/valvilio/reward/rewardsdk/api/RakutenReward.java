/*
 * Acts as the SDK's public entry point: one lazily created, process-wide instance holds status,
 * user, opt-out, analytics, user-agent and listener state, and passes each operation to the core,
 * lifecycle and configuration singletons. Most actions first check SdkAvailability. Portal,
 * sign-in-page and action-logging calls also refuse while status is APPCODEINVALID, and they
 * return false when nothing was forwarded. Sign-in and sign-out register their optional listener
 * before starting, so the callback is in place before the operation begins. The ad portal methods
 * start the portal activity for a result only from an Activity, and only once an app code exists.
 */
package jp.co.valvilio.reward.rewardsdk.api;

import lifecycle.RewardLifecycleManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import core.AppCodeProvider;
import core.RewardApiClient;
import core.SigninManager;
import core.SignoutManager;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardAdPortalActivity;
import jp.co.valvilio.reward.rewardsdk.api.config.RewardConfiguration;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardMissionDataListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardWebErrorListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

import util.SdkAvailability;
import util.DateFormatter;

import request.AppDataRequest;
import endpoint.HostConfig;
import device.DeviceIdentifier;
import callback.RpgClientCallback;

public class RakutenReward {

    /**
     * Request code for startActivityForResult
     */
    public static final int ADPORTALCALLBACK = 9999;

    /**
     * Starts as OFFLINE and changes only through setStatus or direct field writes; openPortal,
     * openSignin and logAction compare it against APPCODEINVALID.
     */
    public Status status = Status.OFFLINE;
    public static RakutenReward instance;
    public boolean optedOut;
    public String customUserAgent;
    public boolean analytics = false;
    /**
     * Never null at startup; buildPortalUrl reads isSignin from whichever user object is current
     * here, so setUser changes what the portal is told.
     */
    public RakutenRewardUser user = new RakutenRewardUser();
    public RakutenRewardListener listener;
    public RakutenRewardWebErrorListener webErrorListener;




    /**
     * Synchronized so that two threads making the first call together still end up sharing one
     * instance.
     */
    public static synchronized RakutenReward getInstance() {
        if (instance == null) instance = new RakutenReward();
        return instance;
    }

    /**
     * Sync AppCode from SDK
     *
     */
    @Deprecated
    public void syncAppCode(Activity activity) {
        // Returns silently when the SDK is unavailable or no activity is given, so nothing is
        // loaded or attached.
        if (SdkAvailability.isUnavailable() || activity == null)
            return;
        // The app code is loaded against the application context first; the activity is then
        // attached to the lifecycle manager and only after that synced.
        Context context = activity.getApplicationContext();
        AppCodeProvider.getInstance(context).loadAppCode(context);
        RewardLifecycleManager.getInstance().attachActivity(activity);
        RewardLifecycleManager.getInstance().syncActivity(activity);
    }

    /**
     * Sync App data from SDK
     */
    @Deprecated
    public void syncAppData(Context context) {
        if (SdkAvailability.isUnavailable())
            return;
        String appCode = AppCodeProvider.getInstance(context).getAppCode();
        // An invalid app code sets APPCODEINVALID through the lifecycle manager and stops before
        // any request, which later makes openPortal, openSignin and logAction return false.
        if (!AppCodeProvider.isValidAppCode(appCode)) {
            RewardLifecycleManager.getInstance().updateStatus(Status.APPCODEINVALID);
            return;
        }
        // When the current app code differs from the one saved for this device, a reset request
        // goes to the same reward host before the app data is sent.
        if (!appCode.equals(DeviceIdentifier.getSavedAppCode(context))) {
            AppDataRequest.reset(HostConfig.getInstance().getValue("rewardhost"), AppDataRequest.createHandler());
        }
        // The request carries the current time formatted by DateFormatter; an encoding failure
        // ends the call with no signal to the caller.
        try {
            AppDataRequest.send(HostConfig.getInstance().getValue("rewardhost"), appCode, DateFormatter.format(new Date()), AppDataRequest.createHandler());
        } catch (UnsupportedEncodingException ignored){

        }
    }
    /**
     * Sync user data from SDK
     */
    @Deprecated
    public void syncUserData() {
        if (SdkAvailability.isUnavailable())
            return;
        // Unlike the portal and logging calls, this is not gated on status, only on availability.
        RewardApiClient.getInstance().syncUserData(false,null,null);
    }

    /**
     * Fetch mission data from the SDK
     */
    @Deprecated
    public void syncMissionData(final RakutenRewardMissionDataListener missionDataListener) {
        // No availability or status check here; the client's completion callback is turned into
        // updateMissionData on the given listener.
        RewardApiClient.getInstance().syncMissionData(new RpgClientCallback() {

            @Override
            public void rpgclientcallback() {
                missionDataListener.updateMissionData();
            }
        });
    }

    /**
     * Sync the UI enabled setting
     */
    public void syncUiEnabled(boolean uiEnabled) {
        // The setting lives in RewardConfiguration, not on this object; isUiEnabled reads it back
        // from there.
        RewardConfiguration.getInstance().syncUiEnabled(uiEnabled);
    }


    public Status getStatus() {
        return this.status;
    }

    /**
     * Set the SDK status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public String getVersion() {
        // Fixed string sent as the sdkversion parameter when the ad portal builds its URL.
        return "5.4.0";
    }

    /**
     * Get and set UI enabled/disabled
     */
    @Deprecated
    public boolean isUiEnabled(){
        return RewardConfiguration.getInstance().isUiEnabled();
    }

    @Deprecated
    public void setUiEnabled(Context context, boolean uiEnabled){
        // Unlike syncUiEnabled, this variant passes a context along with the value.
        RewardConfiguration.getInstance().setUiEnabled(context,uiEnabled);
    }

    /**
     * Get and set Analytics enabled/disabled
     */
    public boolean isAnalytics() {
        // Only stored here and defaults to false; nothing in these files reads it besides this
        // getter.
        return analytics;
    }

    public void setAnalytics(boolean analytics) {
        this.analytics = analytics;
    }

    /**
     *Set custom user agent
     */
    public void setUserAgent(String customUserAgent){
        // Stored as given, null until set; getCustomUserAgent returns it unchanged.
        this.customUserAgent = customUserAgent;
    }
    /**
     * get custom user agent
     */
    public String getCustomUserAgent(){
        return this.customUserAgent;
    }


    /**
     *Set Opted out to true/false
     */
    public void setOptedOut(boolean optedOut) {
        // A plain flag on this object; within these files only isOptedOut reads it.
        this.optedOut = optedOut;
    }
    /**
     * get Opted out
     */
    public boolean isOptedOut(){return optedOut;}


    public RakutenRewardUser getUser() {
        return this.user;
    }


    public void setUser(RakutenRewardUser user) {
        // Replaces the whole user object; the next portal URL takes its signin value from the new
        // one.
        this.user = user;
    }

    /**
     * Whether a notification is presented
     */
    public boolean isNotificationPresented() {
        // Answered by the lifecycle manager; this class keeps no notification state of its own.
        return RewardLifecycleManager.getInstance().isNotificationPresented();
    }

    /**
     * Set listener for Reward events
     */
    public void setListener(RakutenRewardListener listener) {
        this.listener = listener;
    }

    /**
     * Retrieve listener provided for Reward events
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public RakutenRewardListener getListener() {
        // Null until setListener is called, hence @Nullable.
        return this.listener;
    }

    /**
     * Set listener for Reward WebView and other web resource errors
     */
    public void setWebErrorListener(RakutenRewardWebErrorListener webErrorListener) {
        this.webErrorListener = webErrorListener;
    }

    /**
     * Retrieve listener provided for Reward WebView and other web resource errors
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public RakutenRewardWebErrorListener getWebErrorListener() {
        return this.webErrorListener;
    }


    /**
     * Open the Reward Portal.
     */
    public boolean openPortal() {
        // Result is true only when the SDK is available and status is not APPCODEINVALID. For
        // example, an available SDK with an invalid app code returns false without calling
        // anything. An unavailable SDK returns false and also notifies the lifecycle manager
        // through onSdkUnavailable.
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            if (status != Status.APPCODEINVALID){
                RewardApiClient.getInstance().openPortal();
                res = true;
            }

        } else {
            RewardLifecycleManager.getInstance().onSdkUnavailable();
        }
        return res;
    }

    /**
     * Open the signin page.
     */
    public boolean openSignin() {
        // Same gating as openPortal: availability, then status, with onSdkUnavailable only in the
        // unavailable case.
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            if (status != Status.APPCODEINVALID){
                RewardApiClient.getInstance().openSignin();
                res = true;
            }

        } else {
            RewardLifecycleManager.getInstance().onSdkUnavailable();
        }
        return res;
    }
    /**
     * Signin
     */
    public boolean doSignin(Context context, String username, String password, RakutenRewardSigninListener listener) {
        // Not gated on status. A null listener leaves any earlier registered listener in place,
        // and the listener is set before signin so it is already registered when the sign-in
        // starts.
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            if(listener!=null){
                SigninManager.getInstance(context).setListener(listener);
            }
            SigninManager.getInstance(context).signin(username,password);
            res = true;
        }
        return res;
    }
    /**
     * Cancel signin
     */
    public boolean cancelSignin(){
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            // Obtains the sign-in manager without a context; the result is true whenever the SDK
            // is available, whether or not a sign-in was running.
            SigninManager.getInstance(null).cancel();
            res = true;
        }
        return res;
    }
    /**
     * Remove the signin listener
     */
    public void removeSigninListener(){
        // Runs even when the SDK is unavailable, so a listener can always be detached.
        SigninManager.getInstance(null).setListener(null);
    }
    /**
     * Signout
     */
    public boolean doSignout(Context context,RakutenRewardSignoutListener listener) {
        // Mirrors doSignin, except that the context goes to signout on each call rather than to
        // getInstance.
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            if(listener!=null){
                SignoutManager.getInstance().setListener(listener);
            }
            SignoutManager.getInstance().signout(context);
            res= true;
        }
        return res;
    }
    /**
     * Cancel signout
     */
    public boolean cancelSignout(){
        boolean res = false;
        if (!SdkAvailability.isUnavailable()) {
            SignoutManager.getInstance().cancel();
            res = true;
        }
        return res;
    }
    /**
     * Remove the signout listener
     */
    public void removeSignoutListener(){
        // No availability check, matching removeSigninListener.
        SignoutManager.getInstance().setListener(null);
    }

    /**
     * Log a reward action.
     */
    public boolean logAction(String actionId) {
        boolean res = false;
        // Both conditions must hold; otherwise nothing is logged and false tells the caller the
        // action was dropped.
        if (!SdkAvailability.isUnavailable() && status != Status.APPCODEINVALID) {
            RewardApiClient.getInstance().logAction(actionId, 0);
            res= true;
        }
        return res;
    }


    public boolean openAdPortal(Context context){
        // startActivityForResult needs an Activity, so any other context, or none, returns false
        // before anything is read.
        if (context == null || !(context instanceof Activity)) return false;
        // Only a null check on the app code here, not the validity check that syncAppData applies.
        String appCode = AppCodeProvider.getInstance(context.getApplicationContext()).getAppCode();

        // The portal result comes back to the caller's onActivityResult under ADPORTALCALLBACK
        // (9999).
        if (appCode != null) {
            ((Activity) context).startActivityForResult(new Intent(context, RakutenRewardAdPortalActivity.class), ADPORTALCALLBACK);
            return true;
        }
        return false;
    }

    /**
     * Same as the one-argument version, but the caller picks the request code to match in
     * onActivityResult.
     */
    public boolean openAdPortal(Context context, int requestCode){
        if (context == null || !(context instanceof Activity)) return false;
        String appCode = AppCodeProvider.getInstance(context.getApplicationContext()).getAppCode();

        if (appCode != null) {
            ((Activity) context).startActivityForResult(new Intent(context, RakutenRewardAdPortalActivity.class), requestCode);
            return true;
        }
        return false;
    }



}
