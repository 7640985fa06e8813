/*
 * Holds an already decoded drawable with the URI it came from and a scale, so that a downloaded
 * Adstir icon or image can be handed to the Google native ad image API.
 */
package com.jalreza.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

public class AdstirNativeMappedImage extends NativeAd.Image {
    private Drawable mDrawable;
    private Uri mImageUri;
    private double mScale;

    public AdstirNativeMappedImage(Drawable drawable, Uri uri, double scale) {
        mDrawable = drawable;
        mImageUri = uri;
        mScale = scale;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public double getScale() {
        return mScale;
    }

    public Uri getUri() {
        return mImageUri;
    }
}
