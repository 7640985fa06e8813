/*
 * Layout that shows one AdstirNativeVideo, either as a fallback image or as a NativeVideoView
 * player. load() first releases and removes whatever an earlier load added, then uses the image
 * when video.createImageView returns non-null and builds a player otherwise. The listener is kept
 * here and forwarded to the current player, and release() also runs when the view is detached.
 */
package com.jalreza.nativead.video;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

public class AdstirNativeVideoView extends RelativeLayout {

	private AdstirNativeVideoListener listener;
	private NativeVideoView nativeVideoView;
	private ImageViewAsync imageView;
	private Context context;
	private SurfaceView surfaceView;
	
	public AdstirNativeVideoView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}
	
	/**
	 * The cast requires the context to be an Activity on API 22 and below, otherwise it throws
	 * ClassCastException. The added surface has zero height, so it takes no visible space.
	 */
	private void initView(final Context context){
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// API 5.1以下向けの修正
					surfaceView = new SurfaceView(context);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
					addView(surfaceView, params);
				}});
		}
	}
	
	private void showAltImage(ImageViewAsync imageView) {
		this.imageView = imageView;
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, params);
	}
	
	private void showVideo(AdstirNativeVideo video) {
		nativeVideoView = new NativeVideoView(context);
		// The listener is attached before load so callbacks raised during loading reach it.
		nativeVideoView.setAdstirNativeVideoListener(listener);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(nativeVideoView, params);
		nativeVideoView.load(video);
	}
	
	public void load(AdstirNativeVideo video) {
		// Releases the image or player of an earlier load, then clears previous children,
		// including the surface view added by initView.
		release();
		removeAllViews();
		// A null video leaves the layout empty and reports VIDEO_NOT_SPECIFIED only if a listener
		// is set.
		if (video == null) {
			if (listener != null) listener.onFailed(ErrorCode.VIDEO_NOT_SPECIFIED);
			return;
		}
		ImageViewAsync imageView = video.createImageView(context);
		if (imageView == null) {
			showVideo(video);
		} else {
			showAltImage(imageView);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Fields are nulled after release, so repeated calls skip already-freed content.
	 * removeAllViewsInLayout then drops any remaining children without requesting a new layout
	 * pass.
	 */
	public void release() {
		if (imageView != null) {
			removeView(imageView);
			imageView.release();
			imageView = null;
		}
		if (nativeVideoView != null) {
			removeView(nativeVideoView);
			nativeVideoView.release();
			nativeVideoView = null;
		}
		if (surfaceView != null){
			removeView(surfaceView);
		}
		removeAllViewsInLayout();
	}
	
	/**
	 * Can be called before or after load; a player that already exists gets the new listener at
	 * once.
	 */
	public void setAdstirNativeVideoListener(AdstirNativeVideoListener listener) {
		this.listener = listener;
		if(nativeVideoView != null){
			nativeVideoView.setAdstirNativeVideoListener(this.listener);
		}
	}
	
	public AdstirNativeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public AdstirNativeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView(context);
	}
	
}
