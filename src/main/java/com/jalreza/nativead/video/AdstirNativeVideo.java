/*
 * Holds one native video ad's settings and playback state: tracking URLs, candidate medias, media
 * events, the current MediaPlayer and visibility thresholds. selectVideo narrows the candidates by
 * network and aspect ratio and stores the choice as the current media. Each accepted
 * setCurrentInviewRatio call moves the last ratio into previousInviewRatio. shouldInviewPlay and
 * shouldInviewStop compare that pair against inviewRatio and outviewRatio, so the ratio must be
 * updated before either check is made.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import com.jalreza.common.Log;
import com.jalreza.common.Network;
import com.jalreza.common.StringUtil;
import com.jalreza.nativead.AdstirNativeAdResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class AdstirNativeVideo {
    private String mediaId;
    private int spotNo;

    private int repeatWait = 5;

    private String clickThroughUrl;
    private AdstirNativeAdResponse nativeAdResponse;

    private String[] clickTrackingUrls;
    private int duration;
    private String altImage;
    private String mediaFile;
    private Endcard endcard;
    private AdstirNativeMedia media;
    private AdstirNativeMedia[] medias;

    private String errorUrl;
    private AdstirMediaEventList mediaEvents;
    private ArrayList<Icon> icons = new ArrayList<Icon>();

    private boolean isAutoRepeat = true;
    private boolean soundSetting = false;
    /**
     * Only values in [0,1] are accepted; others are logged and the old value is kept.
     */
    private float volumeRatio = 1f;
    private boolean autoPlay = true;
    /**
     * Visible fractions that trigger play when crossed upward and stop when crossed downward;
     * their setters ignore values outside [0,1].
     */
    private float inviewRatio = 0.5f;
    private float outviewRatio = 0f;
    /**
     * The latest and the prior visible fraction, shifted together by setCurrentInviewRatio.
     */
    private float currentInviewRatio = 0f;
    private float previousInviewRatio = 0f;

    private MediaPlayer mediaPlayer;
    private ReplaceImage replaceImage;
    /**
     * Starts at INIT and changes only through setCurrentState; the in-view checks and the macro
     * converter read it.
     */
    private State currentState = State.INIT;

    enum State {
        INIT,
        IDLE,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        REPLACEIMAGE,
        ENDCARD
    }

    AdstirNativeVideo(String mediaId, int spotNo) {
        this.mediaId = mediaId;
        this.spotNo = spotNo;
    }

    /**
     * Returns null when altImage is empty; otherwise returns an async image view whose click is
     * forwarded to the ad response when one was given.
     */
    ImageViewAsync createImageView(Context context) {
        if(StringUtil.isEmpty(altImage)){
            return null;
        }
        ImageViewAsync imageView = new ImageViewAsync(context, altImage);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAdResponse != null) {
                    nativeAdResponse.click();
                }
            }
        });
        return imageView;
    }


    /**
     * Reads the alternative image from the response, so nativeAdResponse must be non-null.
     */
    public AdstirNativeVideo(String mediaId, int spotNo, AdstirNativeAdResponse nativeAdResponse) {
        this.mediaId = mediaId;
        this.spotNo = spotNo;
        this.nativeAdResponse = nativeAdResponse;
        this.altImage = nativeAdResponse.getImage();
    }

    /**
     * Returns the value stored under the key nearest to ratio, taking the lower key on a tie;
     * valuesByKey must be non-empty, because first() and last() throw on an empty set.
     */
    private static int valueAtNearestKey(HashMap<Integer, Integer> valuesByKey, int ratio) {
        TreeSet<Integer> set = new TreeSet<>(valuesByKey.keySet());

        int floorKey;
        try {
            // floor returns null when every key is above ratio; unboxing that null throws
            // NullPointerException, and the smallest key is used instead.
            floorKey = set.floor(ratio);
        } catch (NullPointerException e) {
            floorKey = set.first();
        }

        int ceilingKey;
        try {
            // Likewise, ceiling returns null when every key is below ratio, and the largest key is
            // used.
            ceilingKey = set.ceiling(ratio);
        } catch (NullPointerException e) {
            ceilingKey = set.last();
        }


        // Example: keys 0 and 6931471, ratio 5000000 gives floorDistance 5000000 and
        // ceilingDistance 1931471, so the value under 6931471 is returned.
        int floorDistance = Math.abs(floorKey - ratio);
        int ceilingDistance = Math.abs(ceilingKey - ratio);

        if (floorDistance > ceilingDistance) {
            return valuesByKey.get(ceilingKey);
        } else {
            return valuesByKey.get(floorKey);
        }
    }

    String getClickThroughUrl() {
        return clickThroughUrl;
    }

    void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    String[] getClickTrackingUrl() {
        return clickTrackingUrls;
    }

    void setClickTrackingUrls(String[] clickTrackingUrls) {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    float getCurrentInviewRatio() {
        return currentInviewRatio;
    }

    State getCurrentState() {
        return currentState;
    }

    void setCurrentState(State currentState) {
        this.currentState = currentState;
    }

    int getDuration() {
        return duration;
    }

    void setDuration(int duration) {
        // Negative durations are ignored; zero is accepted.
        if (duration >= 0) {
            this.duration = duration;
        }
    }

    Endcard getEndcard() {
        return endcard;
    }

    void setEndcard(Endcard endcard) {
        this.endcard = endcard;
    }

    String getErrorUrl() {
        return errorUrl;
    }

    void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }

    ArrayList<Icon> getIcons() {
        return icons;
    }

    void setIcons(ArrayList<Icon> icons) {
        this.icons = icons;
    }

    void setInviewRatio(float inviewRatio) {
        if ((1 < inviewRatio) || (inviewRatio < 0)) {
            return;
        }
        this.inviewRatio = inviewRatio;
    }

    AdstirNativeMedia getMedia() {
        return media;
    }

    AdstirMediaEventList getMediaEvents() {
        return mediaEvents;
    }

    /**
     * Rebuilds the name index at once so has() reflects the new events; passing null throws here.
     */
    void setMediaEvents(AdstirMediaEventList mediaEvents) {
        this.mediaEvents = mediaEvents;
        this.mediaEvents.updateBelongs();
    }

    String getMediaFile() {
        return mediaFile;
    }

    void setMediaFile(String mediaFile) {
        this.mediaFile = mediaFile;
    }

    String getMediaId() {
        return mediaId;
    }

    MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only a null argument releases the current player; passing another player replaces the old
     * one without releasing it.
     */
    void setMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
        }
        this.mediaPlayer = mediaPlayer;
    }

    AdstirNativeMedia[] getMedias() {
        return medias;
    }

    void setMedias(AdstirNativeMedia[] medias) {
        this.medias = medias;
    }

    void setOutviewRatio(float outviewRatio) {
        if ((1 < outviewRatio) || (outviewRatio < 0)) {
            return;
        }
        this.outviewRatio = outviewRatio;
    }

    boolean isAutoPlay() {
        return autoPlay;
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    int getRepeatWait() {
        return repeatWait;
    }

    void setRepeatWait(int repeatWait) {
        if (repeatWait >= 0) {
            this.repeatWait = repeatWait;
        }
    }

    ReplaceImage getReplaceImage() {
        return replaceImage;
    }

    void setReplaceImage(ReplaceImage replaceImage) {
        this.replaceImage = replaceImage;
    }

    int getSpotNo() {
        return spotNo;
    }

    boolean isAutoRepeat() {
        return isAutoRepeat;
    }

    void setAutoRepeat(boolean autoRepeat) {
        this.isAutoRepeat = autoRepeat;
    }

    boolean isSoundSetting() {
        return soundSetting;
    }

    void setSoundSetting(boolean soundSetting) {
        this.soundSetting = soundSetting;
    }

    void resetPreviousInviewRatio() {
        this.previousInviewRatio = 0f;
    }

    /**
     * With one media it is chosen directly; with none, medias.length is 0 and selection stays
     * null. Otherwise the largest area is picked on wifi and the smallest elsewhere, then among
     * those the one whose scaled log of height over width lies nearest to the scaled log of the
     * ratio.
     */
    AdstirNativeMedia selectVideo(Context context, double widthHeightRatio) {
        AdstirNativeMedia selected = null;
        // medias must have been set beforehand, or reading its length throws.
        if (medias.length == 1) {
            selected = medias[0];
        } else if (medias.length > 1) {

            Size idsFromArea = new Size();
            // Groups indexes by pixel area, so medias with equal areas share one list in Size.
            for (int i = 0; i < medias.length; i++) {
                idsFromArea.put(medias[i].getWidth() * medias[i].getHeight(), i);
            }


            ArrayList<Integer> appropriate;
            // The largest-area group is used only when the network name is exactly "wifi".
            if (Network.getNetworkEnvName(context).equals("wifi")) {
                appropriate = idsFromArea.get(idsFromArea.lastKey());
            } else {
                appropriate = idsFromArea.get(idsFromArea.firstKey());
            }

            // Indexes in the aspect map below refer to this narrowed array, not to medias.
            AdstirNativeMedia[] extractedFromResolution = new AdstirNativeMedia[appropriate.size()];
            for (int i = 0; i < appropriate.size(); i++) {
                extractedFromResolution[i] = medias[appropriate.get(i)];
            }

            HashMap<Integer, Integer> idFromAspectRatio = new HashMap<>();

            for (int i = 0; i < extractedFromResolution.length; i++) {
                // Example: 1080 wide by 1920 high gives ln(1920/1080) ≈ 0.575364, key 5753641.
                // Entries whose keys truncate to the same int overwrite each other, so the later
                // index wins.
                idFromAspectRatio.put((int) (10000000 * (Math.log((float) extractedFromResolution[i].getHeight() / extractedFromResolution[i].getWidth()))), i);
            }

            // The ratio is log-scaled the same way as the keys, so both are compared on one scale.
            selected = extractedFromResolution[valueAtNearestKey(idFromAspectRatio, (int) (10000000 * Math.log(widthHeightRatio)))];
        }

        // Kept as the current media, which the macro converter URL-encodes into [ASSETURI].
        media = selected;
        return selected;
    }

    void setVolumeRatio(float volumeRatio) {
        if (0d <= volumeRatio && volumeRatio <= 1d) {
            this.volumeRatio = volumeRatio;
        } else {
            Log.e("volumeRatio is invalid : "+ volumeRatio + ". using default value.");
        }
    }

    /**
     * True only with auto play on, outside PLAYING, and when visibility rose since the last update
     * and either reached 1 or crossed inviewRatio or outviewRatio upward. Example: 0.3 to 0.6 with
     * inviewRatio 0.5 gives true; 0.6 to 0.8 gives false.
     */
    boolean shouldInviewPlay() {
        if (!autoPlay) return false;

        switch (currentState) {
            case PLAYING:
                return false;
        }

        if (previousInviewRatio >= currentInviewRatio) {
            return false;
        }

        if (currentInviewRatio >= 1.0) {
            return true;
        }

        // A previous ratio equal to inviewRatio still counts as crossing, while the outviewRatio
        // test below needs the previous ratio strictly below it.
        if ((previousInviewRatio <= inviewRatio) && (inviewRatio <= currentInviewRatio)) {
            return true;
        }

        if ((previousInviewRatio < outviewRatio) && (outviewRatio <= currentInviewRatio)) {
            return true;
        }

        return false;
    }

    /**
     * True only while PLAYING with auto play on, when visibility fell and either reached 0 or
     * crossed inviewRatio or outviewRatio downward. Example: 0.7 to 0.4 with inviewRatio 0.5 gives
     * true; 0.4 to 0.2 with outviewRatio 0 gives false.
     */
    boolean shouldInviewStop() {
        if (currentInviewRatio >= previousInviewRatio) {
            return false;
        }

        if (!this.autoPlay) {
            return false;
        }

        switch (currentState) {
            case PLAYING:
                break;
            default:
                return false;
        }

        if (currentInviewRatio <= 0) {
            return true;
        }

        if ((previousInviewRatio >= inviewRatio) && (inviewRatio >= currentInviewRatio)) {
            return true;
        }

        if ((previousInviewRatio >= outviewRatio) && (outviewRatio >= currentInviewRatio)) {
            return true;
        }

        return false;
    }

    void setCurrentInviewRatio(float currentInviewRatio) {
        // NaN fails both comparisons, so it and values outside [0,1] leave both ratios unchanged.
        if(!((currentInviewRatio >= 0) && (currentInviewRatio <= 1))){
            return;
        }

        this.previousInviewRatio = this.currentInviewRatio;
        this.currentInviewRatio = currentInviewRatio;
    }

    /**
     * An empty alternative image marks the ad as video.
     */
    public boolean isVideoAd() {
        return StringUtil.isEmpty(altImage);
    }

    /**
     * Sorted map from area to the list of media indexes with that area, so firstKey and lastKey
     * give the smallest and largest groups.
     */
    private class Size extends TreeMap<Integer, ArrayList<Integer>> {
        public ArrayList<Integer> put(Integer key, Integer value) {


            ArrayList<Integer> list = null;
            // put appends to an existing list instead of replacing it; super.put then returns that
            // same list, or null for a new key.
            if (get(key) == null) {
                list = new ArrayList<>();

            } else {
                list = get(key);

            }
            list.add(value);

            return super.put(key, list);
        }
    }

}
