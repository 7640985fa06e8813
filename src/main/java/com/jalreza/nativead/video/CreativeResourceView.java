/*
 * Container that renders one Icon's resource: HTML icons go into a WebView whose touches are
 * turned into clicks on this container, and any other type goes into an ImageViewAsync that
 * downloads the image source. It starts GONE, so the caller decides when to show it, and release
 * frees its child when it is detached or called directly.
 */
package com.jalreza.nativead.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

class CreativeResourceView extends RelativeLayout {

	private WebView webView;
	private ImageViewAsync imageView;
	
	public CreativeResourceView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Clears each field after releasing it, so a second call does nothing.
	 */
	public void release() {
		if (webView != null) {
			removeView(webView);
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		if (imageView != null) {
			removeView(imageView);
			imageView.release();
			imageView = null;
		}
	}
	
	/**
	 * Content is inserted at index 0, beneath any views the caller adds later.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public CreativeResourceView(final Context context, Icon icon) {
		super(context);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		if (icon.getType().equals("html")) {
			webView = new WebView(context);
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setSupportMultipleWindows(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setHorizontalFadingEdgeEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
	
			webView.loadDataWithBaseURL(null, icon.getHtml(), "text/html", "UTF-8", null);

			webView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// callOnClick exists from API 15, hence the version check. Only the finger
					// lift triggers it, so a tap makes exactly one click.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && event.getAction() == MotionEvent.ACTION_UP) {
						// Calls View.callOnClick on the outer container, which fires any
						// OnClickListener set on it rather than one on the WebView.
						CreativeResourceView.super.callOnClick();
					}
					// Consuming every event keeps touches from reaching the web content itself.
					return true;
				}
			});
			addView(webView, 0, params);
		} else {
			imageView = new ImageViewAsync(context, icon.getImgSrc());
			addView(imageView, 0, params);
		}
		setVisibility(View.GONE);
	}
	
}
