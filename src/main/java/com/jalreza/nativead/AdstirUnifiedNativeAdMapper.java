/*
 * Copies an Adstir native response into a Google unified native ad mapper. The constructor sets
 * the text fields and the rating. When the response carries a video ad, it creates a video view,
 * starts loading it on the UI thread, and uses it as the media view. Click and impression
 * overrides are left off, so the Google SDK detects both and calls handleClick and
 * recordImpression, each of which reports to the Adstir response.
 */
package com.jalreza.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jalreza.nativead.video.AdstirNativeVideoListener;
import com.jalreza.nativead.video.AdstirNativeVideoView;
import com.jalreza.nativead.video.ErrorCode;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

public class AdstirUnifiedNativeAdMapper extends UnifiedNativeAdMapper {
    private AdstirNativeAdResponse adstirNativeAdResponse;
    private AdstirNativeVideoView videoView;

    public AdstirUnifiedNativeAdMapper(final AdstirNativeAdResponse adstirNativeAdResponse, Context context) {

        this.adstirNativeAdResponse = adstirNativeAdResponse;

        setHeadline(this.adstirNativeAdResponse.getTitle());
        setBody(this.adstirNativeAdResponse.getDescription());
        setCallToAction(this.adstirNativeAdResponse.getCta());
        setStarRating(this.adstirNativeAdResponse.getRating());
        // Video content is declared only when a video object exists and marks itself as a video
        // ad.
        if ((adstirNativeAdResponse.getVideo() != null) && adstirNativeAdResponse.getVideo().isVideoAd()) {
            setHasVideoContent(true);

            videoView = new AdstirNativeVideoView(context);
            // Every video event callback is empty, so load or playback failures are not passed to
            // the Google SDK.
            videoView.setAdstirNativeVideoListener(new AdstirNativeVideoListener() {
                @Override
                public void onLoad() {
                }

                @Override
                public void onFailed(ErrorCode code) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onStartFailed(ErrorCode code) {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onStop() {
                }
            });
            // Throws ClassCastException if the context is not an Activity. The load is posted to
            // the UI thread, while the view is set as the media view at once.
            Activity activity = (Activity) context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.load(adstirNativeAdResponse.getVideo());
                }
            });
            setMediaView(videoView);

        } else {
            setHasVideoContent(false);
        }
        setOverrideClickHandling(false);
        setOverrideImpressionRecording(false);
    }

    @Override
    public void recordImpression() {
        adstirNativeAdResponse.impression();
    }

    @Override
    public void handleClick(View view) {
        adstirNativeAdResponse.click();
    }
}
