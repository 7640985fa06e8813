/*
 * Replaces macros in a tracking URL with values from the video: its in-view ratio, playhead time,
 * a cache-busting string and the encoded media URL.
 */
package com.jalreza.nativead.video;

import android.media.MediaPlayer;

import com.jalreza.common.FormatUtil;
import com.jalreza.common.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AdstirNativeVideoAdMacroConverter {

    protected static String ConvertVideoMacro(String url, AdstirNativeVideo video) {
        // float:0.0f 〜 1.0f
        url = url.replace("${inview_ratio}", String.valueOf(video.getCurrentInviewRatio()));

        // currentPosition
        int currentPosition = 0;
        MediaPlayer mediaPlayer = video.getMediaPlayer();

        // The playhead is the player's position when a player exists, or 0 if the player throws
        // IllegalStateException. Without a player it is the full duration in ENDCARD and 0
        // otherwise, PREPARED included.
        if (mediaPlayer != null) {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
            }catch (IllegalStateException e){
                currentPosition = 0;
            }
        } else if (video.getCurrentState() == AdstirNativeVideo.State.PREPARED) {
        } else if (video.getCurrentState() == AdstirNativeVideo.State.ENDCARD) {
            currentPosition = video.getDuration();
        }

        // Converts the millisecond position into the string substituted for [CONTENTPLAYHEAD].
        String currentTime = FormatUtil.millis2periods(currentPosition);

        url = url.replace("[CONTENTPLAYHEAD]", currentTime);

        // cache buster converter
        url = url.replace("[CACHEBUSTING]", FormatUtil.getCachebustingString());

        // encoded asset url [option]
        try {
            // [ASSETURI] stays in place when no media has been selected.
            if(video.getMedia() != null) {
                String encoded = URLEncoder.encode(video.getMedia().getUrl(), "UTF-8");
                url = url.replace("[ASSETURI]", encoded);
            }
        } catch (UnsupportedEncodingException e) {
            Log.d(e);
        }
        return url;
    }
}
