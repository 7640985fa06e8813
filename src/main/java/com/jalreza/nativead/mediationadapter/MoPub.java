/*
 * Loads a MoPub static native ad into AdapterBase's result map. fetch checks that the MoPub
 * classes are present, checks the OS level and the "adUnitId" parameter, and initializes the SDK
 * if it is not yet initialized. On that first initialization, a GDPR consent dialog is loaded when
 * it applies; in either case the ad is then requested through loadMoPubAd. The network listener
 * copies the ad's fields and calls onReceived, or calls onFailed. imp, click and destroy act on
 * the StaticNativeAd stored at load.
 */
package com.jalreza.nativead.mediationadapter;

import android.app.Activity;
import android.os.Build;

import com.jalreza.common.Log;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.Map;

public class MoPub extends AdapterBase {
    private String adUnitId;
    /**
     * Static, so it is shared by all instances and replaced each time SDK initialization finishes.
     */
    private static PersonalInfoManager mPersonalInfoManager;
    private StaticNativeAd staticNativeAd;
    private MoPubNative moPubNative;

    public MoPub(Map<String, String> param) {
        super(param);
    }

    @Override
    public void fetch(final Activity activity) {
        Log.d("Start Mediation Adapter For MoPub Native");
        try {
            // Probes for a class from the MoPub SDK. If it is absent, fetch logs and returns
            // without calling onFailed, so the listener receives no result.
            Class.forName("com.mopub.volley.NetworkResponse");
        } catch (ClassNotFoundException e) {
            Log.e("Please check the document for MoPub");
            return;
        }

        // Below ICE_CREAM_SANDWICH_MR1, failure is reported without touching the SDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Log.d("MoPub supports Android 4.1 or higher");
            onFailed();
            return;
        }

        this.adUnitId = this.getParameters().get("adUnitId");
        // A missing or empty "adUnitId" entry fails before any SDK call.
        if (this.adUnitId == null || this.adUnitId.equals("")) {
            onFailed();
            return;
        }

        // The ad unit id also serves as the SDK configuration id. The ad request waits for the
        // initialization callback and is not made in parallel with it.
        if (!com.mopub.common.MoPub.isSdkInitialized()) {
            com.mopub.common.MoPub.initializeSdk(activity, new SdkConfiguration.Builder(this.adUnitId).build(), new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    Log.i("MoPub SDK initialized.");
                    mPersonalInfoManager = com.mopub.common.MoPub.getPersonalInformationManager();
                    try {
                        if (mPersonalInfoManager != null) {
                            if (mPersonalInfoManager.gdprApplies()) {
                                mPersonalInfoManager.shouldShowConsentDialog();
                                // The consent dialog loads asynchronously and is shown only once
                                // loaded, while the ad request below proceeds without waiting for
                                // it.
                                mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                                    @Override
                                    public void onConsentDialogLoaded() {
                                        if (mPersonalInfoManager != null) {
                                            mPersonalInfoManager.showConsentDialog();
                                        }
                                    }

                                    @Override
                                    public void onConsentDialogLoadFailed(MoPubErrorCode moPubErrorCode) {
                                        // The ad request below goes out regardless, so its own
                                        // outcome is what reaches the listener.
                                        MoPubLog.i("Consent dialog failed to load.");
                                    }
                                });
                            }
                        }
                    } catch (Throwable throwable) {
                        // Any throwable from consent handling is reported as a failure, and the ad
                        // request is skipped.
                        Log.e(throwable);
                        onFailed();
                        return;
                    }
                    loadMoPubAd(activity);
                }
            });
        } else {
            loadMoPubAd(activity);
        }
    }

    private void loadMoPubAd(Activity activity) {
        try {
            // If the SDK is not initialized at this point, nothing is requested and no result is
            // reported.
            if (com.mopub.common.MoPub.isSdkInitialized()) {
                moPubNative = new MoPubNative(activity, MoPub.this.adUnitId, moPubNativeNetworkListener);
                // The renderer is registered before makeRequest. Its binder uses layout id 0,
                // because fields are read from the ad object rather than bound to views.
                ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                moPubNative.makeRequest();
            }
        } catch (NoClassDefFoundError e) {
            Log.e("NoClassDefFoundError for MoPub");
            onFailed();
        } catch (Exception e) {
            onFailed();
        }
    }

    /**
     * Created with the instance, so it exists before loadMoPubAd passes it to MoPubNative.
     */
    MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
        @Override
        public void onNativeLoad(final NativeAd nativeAd) {
            // Assumes the loaded ad is a static native ad; imp, click and destroy use this field
            // later.
            staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
            setTitle(staticNativeAd.getTitle());
            setIcon(staticNativeAd.getIconImageUrl());
            setImage(staticNativeAd.getMainImageUrl());
            setCta(staticNativeAd.getCallToAction());
            setDescription(staticNativeAd.getText());
            // The star rating is a nullable Double; when it is null, the rate stays 0.
            if (staticNativeAd.getStarRating() != null) {
                setRate(staticNativeAd.getStarRating());
            }
            onReceived();
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            onFailed();
        }
    };

    /**
     * imp and click rely on staticNativeAd, which is set only after a successful load; destroy
     * skips it until then.
     */
    @Override
    public void imp() {
        // Passes a null view, since this adapter binds no views of its own.
        staticNativeAd.recordImpression(null);
    }

    @Override
    public void click() {
        staticNativeAd.handleClick(null);
    }

    @Override
    public void destroy() {
        if (staticNativeAd != null) {
            staticNativeAd.destroy();
        }
    }
}
