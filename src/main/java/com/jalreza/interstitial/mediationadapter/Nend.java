/*
 * Connects the Nend video ad SDK to the mediation framework's AdapterBase for two ad types,
 * "instl" (interstitial video) and "vrm" (rewarded video). fetch records the spot number, checks
 * the OS level and that four Nend activities are declared in the manifest, then runs hasFreeSpace
 * in the background and calls load on the UI thread only if it returned true. load reads the
 * spotID and apiKey parameters, creates the matching Nend video object once, attaches its listener
 * and starts loading, then starts a thread that polls for about fifteen seconds and reports a
 * timeout if no result arrived. The two listeners turn Nend callbacks into the base class's
 * onLoad, onFailed, onStart, onReward, onFinished and onClose calls, and share the isLoadReported
 * flag with that polling thread. show plays a loaded video, and destroy releases both video
 * objects.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.jalreza.common.AdstirErrorCode;
import com.jalreza.common.AdstirErrorNumber;
import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.common.StringUtil;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardErrorCode;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.util.ArrayList;
import java.util.Map;

import net.nend.android.NendAdInterstitialVideo;
import net.nend.android.NendAdRewardItem;
import net.nend.android.NendAdRewardedListener;
import net.nend.android.NendAdRewardedVideo;
import net.nend.android.NendAdVideo;
import net.nend.android.NendAdVideoListener;

public class Nend extends AdapterBase {

	/**
	 * Used by init to pick this adapter's configs and in its log messages.
	 */
	private final static String NAME = "Nend";
	private final static String apiKeyParamStr = "apiKey";
	private final static String spotIDParamStr = "spotID";
	/**
	 * The spot number from the latest fetch; both listeners and the timeout report against it, so
	 * a newer fetch replaces the spot that pending callbacks report on.
	 */
	private int spot_no;
	/**
	 * Format string with eight placeholders, handed to the base class through
	 * getRewardedVideoCallbackUrl.
	 */
	private static final String REWARDED_VIDEO_CALLBACK_URL = "https://vr.reward-host.example/video/reward/callback/nend_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

	// setting ready condition
	private final int MAX_CHECK_COUNT = 15;
	/**
	 * Together with MAX_CHECK_COUNT, the polling thread waits up to 15 × 1000 ms, about 15 s,
	 * before reporting Timeout.
	 */
	private final int THREAD_SLEEP_TIME = 1000;

	/** Interstitial Video Object */
	private NendAdInterstitialVideo mNendAdInterstitialVideo;

	/**　Reward Video Object　*/
	private NendAdRewardedVideo mNendAdRewardedVideo;

	/**
	 * Set once a listener has reported the current load's result, so the polling thread only
	 * reports a timeout.
	 */
	private volatile boolean isLoadReported = false;

	/**
	 * Listener for "vrm"; get_reward records whether onRewarded fired since the last load so
	 * onCompleted can tell a rewarded play from a cancelled one.
	 */
	private NendAdRewardedListener rewardedListener = new NendAdRewardedListener() {

		private boolean get_reward = false;

		@Override
		public void onClosed(NendAdVideo nendAdVideo) {
			onClose();
		}
		
		@Override
		public void onCompleted(NendAdVideo nendAdVideo) {
			// Example: onLoaded sets get_reward to false, the video completes with no onRewarded,
			// so onRewardCanceled is reported and then onFinished; with a reward, only onFinished
			// is reported.
			if (!get_reward) {
				onRewardCanceled();
			}
			// FinishedはonCompletedの時に呼ばせることにする
			onFinished(new AdstirVideoRewardResult());
		}
		
		@Override
		public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
			AdstirErrorCode adstirErrorCode = getAdstirErrorCode(errorCode);
			Log.d(adstirErrorCode.getMessage());
			// Set before onFailed so the polling thread stops and its final check skips the
			// Timeout report.
			isLoadReported = true;
			onFailed(spot_no, adstirErrorCode);
		}

		@Override
		public void onFailedToPlay(NendAdVideo nendAdVideo) {
			onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
		}

		@Override
		public void onLoaded(NendAdVideo nendAdVideo) {
			isLoadReported = true;
			onLoad(spot_no);
			get_reward = false;
		}
		
		@Override
		public void onRewarded(NendAdVideo nendAdVideo, NendAdRewardItem rewardItem) {
			// Starts the base class's reward callback thread, then reports the reward; get_reward
			// is set last so a later onCompleted does not report a cancel.
			Thread rewardCallbackThread = getRewardCallbackThread();
			rewardCallbackThread.start();
			onReward();
			get_reward = true;
		}

		@Override
		public void onShown(NendAdVideo nendAdVideo) {
			// For rewarded video the start is reported on onShown, while the interstitial listener
			// reports it on onStarted.
			onStart();
		}

		@Override
		public void onStarted(NendAdVideo nendAdVideo) {
			// Undefined
		}
		
		@Override
		public void onStopped(NendAdVideo nendAdVideo) {
			// Undefined
		}
		
		@Override
		public void onAdClicked(NendAdVideo nendAdVideo) {
			// Undefined
		}
		
		@Override
		public void onInformationClicked(NendAdVideo nendAdVideo) {
			// Undefined
		}
	};
	
	/**
	 * Listener for "instl"; it has no reward tracking and reports onFinished on close, just before
	 * onClose.
	 */
	private NendAdVideoListener interstitialListener = new NendAdVideoListener() {

		@Override
		public void onClosed(NendAdVideo nendAdVideo) {
			onFinished(new AdstirVideoRewardResult());
			onClose();
		}

		@Override
		public void onCompleted(NendAdVideo nendAdVideo) {
			// Undefined
		}

		@Override
		public void onFailedToLoad(NendAdVideo nendAdVideo, int errorCode) {
			AdstirErrorCode adstirErrorCode = getAdstirErrorCode(errorCode);
			Log.d(adstirErrorCode.getMessage());
			isLoadReported = true;
			onFailed(spot_no, adstirErrorCode);
		}

		@Override
		public void onFailedToPlay(NendAdVideo nendAdVideo) {
			onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
		}

		@Override
		public void onLoaded(NendAdVideo nendAdVideo) {
			isLoadReported = true;
			onLoad(spot_no);
		}

		@Override
		public void onShown(NendAdVideo nendAdVideo) {
			// Undefined
		}

		@Override
		public void onStarted(NendAdVideo nendAdVideo) {
			onStart();
		}
		
		@Override
		public void onStopped(NendAdVideo nendAdVideo) {
			// Undefined
		}
		
		@Override
		public void onAdClicked(NendAdVideo nendAdVideo) {
			// Undefined
		}
		
		@Override
		public void onInformationClicked(NendAdVideo nendAdVideo) {
			// Undefined
		}
	};

	/**
	 * Picks a message and error number from the Nend code, then wraps them for the current type.
	 * Example: 204 gives "no ads found" with NoFill; 503 falls to default and gives "Server Error"
	 * with Internal; 400 keeps UnKnown with "Illegal Request".
	 */
	private AdstirErrorCode getAdstirErrorCode(int errorCode) {
		String errMsg = "Unknown Error";
        AdstirErrorNumber adstirErrorNumber = AdstirErrorNumber.UnKnown;
		switch (errorCode) {
			case 204: // Success but Ads not found
				errMsg = "no ads found";
                adstirErrorNumber = AdstirErrorNumber.NoFill;
				break;
			case 400: // Bad input
				errMsg = "Illegal Request";
				break;
			case 600: // Internal SDK error
				errMsg = "Nend Inner SDK Error";
                adstirErrorNumber = AdstirErrorNumber.Internal;
				break;
			case 601: // Ads download failure
				errMsg = "Ads Download failure";
                adstirErrorNumber = AdstirErrorNumber.NoFill;
				break;
			case 602:
				errMsg = "Unknown Error";
				break;
			case 603: // ネットワーク不可
				errMsg = "Invalid Network";
				break;
			default: // Server error (500系)
				if (errorCode >= 500 && errorCode <= 599) {
					errMsg = "Server Error";
                    adstirErrorNumber = AdstirErrorNumber.Internal;
				}else{
					errMsg = "Unknown Error";
				}
				break;
		}
        final String errorMessage = errMsg;
        final AdstirErrorNumber errorNumber = adstirErrorNumber;
        // getIntCode looks up the constant with the same name as errorNumber in the interstitial
        // or video-reward enum; Enum.valueOf throws IllegalArgumentException if that enum has no
        // such name. Any type other than "instl" uses the video-reward codes.
        if(getType().equals("instl")) {
            return new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errorMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirInterstitialErrorCode.valueOf(errorNumber.toString()).getIntCode();
                }
            };
        }else{
            return new AdstirErrorCode() {
                @Override
                public String getMessage() {
                    return errorMessage;
                }

                @Override
                public int getIntCode() {
                    return AdstirVideoRewardErrorCode.valueOf(errorNumber.toString()).getIntCode();
                }
            };
        }
    }

	/**
	 * Returns an empty string when the parameter is absent; load treats empty as InvalidSpot.
	 */
	private String getApiKey() {
		Map<String, String> parameters = getParameters();
		if (!parameters.containsKey(apiKeyParamStr)) {
			return "";
		}
		return parameters.get(apiKeyParamStr);
	}
	
	private String getSpotId() {
        Map<String, String> parameters = getParameters();
		if (!parameters.containsKey(spotIDParamStr)) {
			return "";
		}
		return parameters.get(spotIDParamStr);
	}
	
    // 初期化実行ステータス
    private static int initStatus;
    // 初期化実行ステータス参照
    public static int getInitStatus() {
        // initStatus is static and starts at 0; init treats 1 (executed) and 2 (already done) as
        // initialized and skips.
        return initStatus;
    }
    // 初期化実行ステータスセット
    public static void setInitExec() {
        initStatus = 1;
    }
    // 初期化実行済みステータスセット
    public static void setInitAlready() {
        initStatus = 2;
    }

    public static boolean isAllowedAdapter() {
        return isAllowed;
    }

    private static boolean isAllowed = true;
    /**
     * Static and shared by all instances; init replaces it with an empty array below API 14, so
     * getAllowedTypes then returns no types.
     */
    private static String[] allowedTypes = {"instl", "vrm"};
    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }
    /**
     * Only records the init status; no Nend SDK call happens here. It skips when no config matches
     * NAME and the allowed types, or when the status is already 1 or 2.
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            allowedTypes = new String[0];
            return;
        }
        if (AdapterBase.getAvailableConfigs(configs, NAME, allowedTypes).size() == 0) {
            Log.d("Skipping initialization of " + NAME);
        } else if (getInitStatus() == 1 || getInitStatus() == 2) {
            Log.d("Skipping initialization of " + NAME);
            Log.d("initialization status is " + getInitStatus());
        } else {
            //初期化処理
            setInitExec();
            Log.d("Initialization of " + NAME + " is successful");
        }
    }

	@Override
	public void destroy() {
		// Nulling the video objects also stops a running polling thread at its next check.
		releaseRewardVideoInstance();
	    releaseInterstitialVideoInstance();
	}

	@Override
	protected String getRewardedVideoCallbackUrl() {
		return REWARDED_VIDEO_CALLBACK_URL;
	}

	@Override
	protected String getSdkKey() {
		// Empty because Nend credentials come from the apiKey and spotID parameters instead.
		return "";
	}

	@Override
	public void pause() {
		// Undefined
	}

	@Override
	public void resume(Activity activity) {
		// Undefined
	}

	@Override
	public void fetch(int spot_no) {
        // Stored before any check so listeners and the polling thread that load starts later
        // report against this spot.
        this.spot_no = spot_no;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.NoFill));
			return;
		}

        // activity is the inherited field; its application context is used for the manifest
        // lookups.
        Context context = activity.getApplicationContext();

		// check definition of nend's activity on AndroidManifest.xml
		if(!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.interstitial.NendAdInterstitialActivity")) {
			Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
			return;
		}

		if(!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.fullboard.NendAdFullBoardActivity")) {
			Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
			return;
		}

        if(!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdInterstitialVideoActivity")) {
            Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }

        if(!AndroidManifest.hasActivities(context, "net.nend.android.internal.ui.activities.video.NendAdRewardedVideoActivity")) {
            Log.e("There has no definition of the Nend's activity in AndroidManifest.xml. Please check the manual.");
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
            return;
        }

        // doInBackground runs off the UI thread and onPostExecute on it, so load and the Nend
        // calls it makes run on the UI thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return hasFreeSpace();
            }

            @Override
            protected void onPostExecute(Boolean hasFreeSpace) {
                super.onPostExecute(hasFreeSpace);
                if(hasFreeSpace) {
                    load();
                }else{
                    onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
                }
            }
        }.execute();
	}

    private void load(){
		String spotIDStr = getSpotId();
		String apiKey = getApiKey();
		int spotID;
		
		// A missing or empty value fails with InvalidSpot before any SDK object is created.
		if(StringUtil.isEmpty(spotIDStr) || StringUtil.isEmpty(apiKey))
		{
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
			return;
		}

		try
		{
			// A non-numeric spotID such as "12a" throws NumberFormatException and fails with
			// InvalidSpot.
			spotID = Integer.valueOf(spotIDStr);
		}
		catch (NumberFormatException e)
		{
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
			return;
		}

		// Cleared before loadAd so only a result from this load stops the polling thread.
		isLoadReported = false;
		try{
			if(getType().equals("vrm")) {
				// The video object is created once and reused; spotID or apiKey changes in later
				// loads are not applied until destroy releases it.
				if (mNendAdRewardedVideo == null) {
					mNendAdRewardedVideo = new NendAdRewardedVideo(activity, spotID, apiKey);
					mNendAdRewardedVideo.setAdListener(rewardedListener);
				}

				mNendAdRewardedVideo.loadAd();
			} else if(getType().equals("instl")) {
				if (mNendAdInterstitialVideo == null) {
					mNendAdInterstitialVideo = new NendAdInterstitialVideo(activity, spotID, apiKey);
					mNendAdInterstitialVideo.setAdListener(interstitialListener);
				}

				mNendAdInterstitialVideo.loadAd();
			} else {
				onFailed(spot_no, getErrorCode(AdstirErrorNumber.InvalidSpot));
				return;
			}
		}
		catch(Exception e)
		{
			// Any exception from creating or loading the Nend object is reported as Internal, and
			// no polling thread starts.
			Log.e(e);
            onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
			return;
		}
		catch(NoClassDefFoundError e)
		{
			// Thrown when Nend SDK classes are absent at runtime; caught before the general Error
			// clause because it is a subclass of Error.
			Log.e("Please check the document for Nend");
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
			return;
		}
		catch(Error e)
		{
			Log.e(e);
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.Internal));
			return;
		}

		//setting thread for load timeout
		Thread load_thread = new Thread(new Runnable() {
			public void run() {
				// Checks once a second up to MAX_CHECK_COUNT times, returning early once a
				// listener has reported or the video object has been released.
				for( int i=0; i<MAX_CHECK_COUNT; i++)
				{
					// The listeners report the result; this thread stops once they have, or once
					// destroy() has released the video object.
					if(isLoadReported)
					{
						return;
					}
					if(getType().equals("vrm"))
					{
						if(mNendAdRewardedVideo == null){
							return;
						}
					}else if(getType().equals("instl"))
					{
						if(mNendAdInterstitialVideo == null){
							return;
						}
					}
					
					try {
						Thread.sleep(THREAD_SLEEP_TIME);
					} catch (InterruptedException e) {
						// An interrupt only cuts one wait short; the loop keeps counting.
						e.printStackTrace();
					}
				}
				
				// The flag is checked again on the UI thread because a listener may report during
				// the last sleep; only an unreported load gets Timeout.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(!isLoadReported) {
							onFailed(spot_no, getErrorCode(AdstirErrorNumber.Timeout));
						}
					}
				});
			}
		});
		load_thread.start();
	}

	@Override
	public boolean show(final int spot_no) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Below API 14 this reports onFailed with NoFill rather than onStartFailed.
			onFailed(spot_no, getErrorCode(AdstirErrorNumber.NoFill));
			return false;
		}

		//指定したspotのロードが完了しているならば、広告を出す
		try
		{
			if(getType().equals("vrm"))
			{
				if(mNendAdRewardedVideo != null && mNendAdRewardedVideo.isLoaded()){
					mNendAdRewardedVideo.showAd(activity);
					return true;
				}
			}else
			{
				if(mNendAdInterstitialVideo != null && mNendAdInterstitialVideo.isLoaded()){
					mNendAdInterstitialVideo.showAd(activity);
					return true;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
		onStartFailed(spot_no, getErrorCode(AdstirErrorNumber.FailedToPlayback));
        return false;
	}

	private void releaseRewardVideoInstance() {
		// releaseAd is called before nulling, and the null lets the next load create a fresh
		// object.
		if (mNendAdRewardedVideo != null) {
			mNendAdRewardedVideo.releaseAd();
			mNendAdRewardedVideo = null;
		}
	}
	
	private void releaseInterstitialVideoInstance() {
		if (mNendAdInterstitialVideo != null) {
			mNendAdInterstitialVideo.releaseAd();
			mNendAdInterstitialVideo = null;
		}
	}

}
