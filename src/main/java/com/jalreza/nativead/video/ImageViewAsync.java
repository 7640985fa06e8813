/*
 * ImageView that starts downloading its image on a new thread as soon as it is constructed, using
 * Http.loadBitmap. The result is posted back through a Handler bound to the constructing thread,
 * which sets the bitmap and then calls the listener that switches to FIT_START scaling with
 * adjusted bounds. release cancels a result that has not been applied yet and recycles the bitmap,
 * and it also runs on detach.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.jalreza.common.Http;

class ImageViewAsync extends ImageView {

	private String imageUrl;
	private Bitmap bitmap;
	/**
	 * Handler() binds to the constructing thread's Looper, so this view must be built on a thread
	 * that has one, such as the UI thread, or construction throws.
	 */
	private Handler handler = new Handler();
	private Runnable runnable;
	private ImageDownloadListener listener = null;
	
	public ImageViewAsync(Context context, String imageUrl) {
		super(context);
		this.imageUrl = imageUrl;
		setOnDownloadListener(new ImageDownloadListener(){
			@Override
			public void onDownloadSuccess(ImageViewAsync imageAsync) {
				imageAsync.setScaleType(ScaleType.FIT_START);
				imageAsync.setAdjustViewBounds(true);
			}
		});
		loadImage();
	}
	
	private void loadImage() {
		runnable = new Runnable() {
			@Override
			public void run() {
				bitmap = Http.loadBitmap(imageUrl);
				// The bitmap is applied on the handler's thread, because the download thread must
				// not touch the view.
				handler.post(new Runnable(){
					@Override
					public void run() {
						setImageBitmap(bitmap);
						listener.onDownloadSuccess(ImageViewAsync.this);
					}
				});
			}
		};
		new Thread(runnable).start();
	}

	private void setOnDownloadListener(ImageDownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}
	
	protected void release() {
		if (handler != null) {
			// Drops a pending result so a bitmap is not set after release; the download thread
			// itself keeps running.
			handler.removeCallbacksAndMessages(null);
		}
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		setImageBitmap(null);
	}
	
	interface ImageDownloadListener {
		void onDownloadSuccess(ImageViewAsync imageAsync);
	}
	
}
