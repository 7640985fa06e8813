/*
 * Connects a Google Mobile Ads custom-event native request to an Adstir native ad. requestNativeAd
 * first checks the request, the context and the parameter string, then starts an AdstirNativeAd
 * load. When a response arrives, it builds the mapper, marks the icon and image downloads as
 * pending, and starts each download. Each download callback fills in the mapper and clears its own
 * flag. onLoad passes the mapper to the listener on the UI thread once no flag is pending, and
 * onFailed reports error codes on that same thread.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

import java.util.ArrayList;
import java.util.List;

public class AdstirNativeMediationAdapter implements CustomEventNative {
    private AdstirNativeAd adstirNativeAd;
    private Activity activity;
    private NativeAdOptions nativeAdOptions;
    private AdstirUnifiedNativeAdMapper mapper;
    private CustomEventNativeListener customEventNativeListener;
    /**
     * True from receipt until the icon download callback stores the icon; false when the response
     * has no icon URL.
     */
    private Boolean isLoadingIcon;
    /**
     * Same as isLoadingIcon, but for the main image download.
     */
    private Boolean isLoadingImage;
    /**
     * Scale given to each mapped icon and image.
     */
    public static final double ADSTIR_SDK_IMAGE_SCALE = 1.0;

    @Override
    public void requestNativeAd(Context context,
                                CustomEventNativeListener customEventNativeListener,
                                final String parameters,
                                NativeMediationAdRequest request,
                                Bundle bundle) {

        this.nativeAdOptions = request.getNativeAdOptions();

        // Only unified native requests are served; anything else fails as an invalid request
        // before any other check.
        if (!request.isUnifiedNativeAdRequested()) {
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // The context must be an Activity, because later callbacks post to its UI thread and
        // decode bitmaps with its resources.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // The parameter must be exactly "mediaId,spotNo". For example, "abc,3" gives media "abc"
        // and spot 3. "abc" and "a,b,c" fail, and so does "abc,", because split drops the trailing
        // empty part and leaves one element.
        String[] params = parameters.split(",");
        if (params.length != 2) {
            Log.e("Invalid AdMob Mediation Parameter.");
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        String mediaId = params[0];
        String spotNo = params[1];
        int intSpotNo = 0;
        // Integer.parseInt does not trim, so "abc, 3" fails here as an invalid request.
        try {
            intSpotNo = Integer.parseInt(spotNo);
        } catch (Exception e) {
            Log.e("invalid AdMob Mediation Parameter.");
            customEventNativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        this.nativeAdOptions = request.getNativeAdOptions();

        // Stored only after validation, because onFailed and onLoad read the field, while the
        // earlier failures use the parameter directly.
        this.customEventNativeListener = customEventNativeListener;
        isLoadingIcon = false;
        isLoadingImage = false;

        // The listener is attached before getAd starts the request, so the result always reaches
        // one of these callbacks.
        adstirNativeAd = new AdstirNativeAd(this.activity, mediaId, intSpotNo);
        adstirNativeAd.setListener(new AdstirNativeAdListener() {
            @Override
            public void onFailed() {
                // Adstir returned no ad, so this is reported as no fill rather than as an error.
                AdstirNativeMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_NO_FILL);
            }

            @Override
            public void onReceive(final AdstirNativeAdResponse adstirNativeAdResponse) {
                // The mapper exists before onLoad runs below, so even an immediate delivery has a
                // mapper to hand over.
                AdstirNativeMediationAdapter.this.mapper = new AdstirUnifiedNativeAdMapper(adstirNativeAdResponse, context);
                // Both flags are set before either download starts, so the first to finish cannot
                // report the ad while the other is still pending. With neither, the ad is
                // reported at once.
                AdstirNativeMediationAdapter.this.isLoadingIcon = adstirNativeAdResponse.getIcon() != null && !adstirNativeAdResponse.getIcon().equals("");
                AdstirNativeMediationAdapter.this.isLoadingImage = adstirNativeAdResponse.getImage() != null && !adstirNativeAdResponse.getImage().equals("");
                AdstirNativeMediationAdapter.this.onLoad();

                // A download starts only when its URL is non-empty, which matches the condition
                // used to set isLoadingIcon.
                if (adstirNativeAdResponse.getIcon() != null && !adstirNativeAdResponse.getIcon().equals("")) {
                    adstirNativeAdResponse.setOnLoadIconListener(new AdstirNativeAdResponse.AdstirLoadIconListener() {
                        @Override
                        public void onFailed() {
                            AdstirNativeMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        }

                        @Override
                        public void onLoad(byte[] iconBytes) {
                            // The raw bytes become a bitmap drawable, and the mapped icon keeps
                            // the response's icon URL as its URI.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                            BitmapDrawable drawable = new BitmapDrawable(AdstirNativeMediationAdapter.this.activity.getResources(), bitmap);
                            AdstirNativeMediationAdapter.this.mapper.setIcon(new AdstirNativeMappedImage(drawable, Uri.parse(adstirNativeAdResponse.getIcon()), ADSTIR_SDK_IMAGE_SCALE));
                            // The lock makes clearing this flag and testing both flags a single
                            // step against the image callback, which does the same thing.
                            synchronized (AdstirNativeMediationAdapter.this) {
                                AdstirNativeMediationAdapter.this.isLoadingIcon = false;
                                AdstirNativeMediationAdapter.this.onLoad();
                            }
                        }
                    });
                    // Starts the icon download; its result arrives through the listener set just
                    // above.
                    adstirNativeAdResponse.getIconAsBytes();
                }


                if (adstirNativeAdResponse.getImage() != null && !adstirNativeAdResponse.getImage().equals("")) {
                    adstirNativeAdResponse.setOnLoadImageListener(new AdstirNativeAdResponse.AdstirLoadImageListener() {
                        @Override
                        public void onFailed() {
                            AdstirNativeMediationAdapter.this.onFailed(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                        }

                        @Override
                        public void onLoad(byte[] imageBytes) {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            BitmapDrawable drawable = new BitmapDrawable(AdstirNativeMediationAdapter.this.activity.getResources(), bitmap);
                            // The Google API takes a list of images; Adstir supplies one main
                            // image, so the list has one element.
                            List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
                            images.add(new AdstirNativeMappedImage(drawable, Uri.parse(adstirNativeAdResponse.getImage()), ADSTIR_SDK_IMAGE_SCALE));
                            AdstirNativeMediationAdapter.this.mapper.setImages(images);
                            synchronized (AdstirNativeMediationAdapter.this) {
                                AdstirNativeMediationAdapter.this.isLoadingImage = false;
                                AdstirNativeMediationAdapter.this.onLoad();
                            }
                        }
                    });
                    // Starts the image download; its result arrives through the listener set
                    // above.
                    adstirNativeAdResponse.getImageAsBytes();
                }
            }
        });
        adstirNativeAd.getAd();
    }

    /**
     * Receives no fill from the Adstir listener and internal error from a failed download; the
     * call is posted to the Activity's UI thread.
     */
    public void onFailed(final int errorCode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customEventNativeListener.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Both the icon and image callbacks call this, and the ad is delivered only when neither
     * download is still pending. A response with no icon and no image calls it once at receipt.
     */
    public void onLoad() {
        if (!isLoadingIcon && !isLoadingImage) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customEventNativeListener.onAdLoaded(mapper);
                }
            });
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        // Null when the request failed before the ad was created.
        if (adstirNativeAd != null) {
            adstirNativeAd.destroy();
        }
    }
}
