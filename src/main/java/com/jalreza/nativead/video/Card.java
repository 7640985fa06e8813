/*
 * Base for a card defined in JSON as {"type":"html","html":...}, whose constructor rejects any
 * other type with InstantiationException. createCardView lazily builds a single hidden WebView,
 * showCard loads the stored HTML into it and makes it visible, hideCard hides it again and release
 * destroys it. The view must be created before showCard can succeed.
 */
package com.jalreza.nativead.video;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

abstract class Card {

	private String type;
	private String html;
	private WebView view;
	
	public Card(JSONObject typeJson) throws InstantiationException {
		try {
			String cardType = typeJson.getString("type");
			if (cardType == null || !cardType.equals("html")) {
				throw new InstantiationException("Card type is not html.");
			}
			setType("html");
			setHtml(typeJson.getString("html"));
		} catch (JSONException e) {
			// JSON errors are wrapped so callers catch one exception type; the parser turns it
			// into its own exception.
			throw new InstantiationException("JSON parse error:" + e.toString());
		}
	}
	
	public WebView createCardView(Context context) {
		// Repeated calls return the same WebView until release clears it.
		if (view == null) {
			view = new WebView(context);
			view.setBackgroundColor(Color.TRANSPARENT);
			WebSettings settings = view.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setDomStorageEnabled(true);
			settings.setSupportMultipleWindows(true);
			settings.setSupportZoom(true);
			// 8 MiB.
			settings.setAppCacheMaxSize(8 * 1024 * 1024);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			// API レベル17からの定義のため、条件分岐
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			    settings.setMediaPlaybackRequiresUserGesture(false);
			}
			view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			view.setHorizontalScrollBarEnabled(false);
			view.setHorizontalFadingEdgeEnabled(false);
			view.setVerticalScrollBarEnabled(false);
			view.setVisibility(View.GONE);		// はじめは非表示
		}
		return view;
	}
	
	public String getHtml() {
		return html;
	}
	
	public String getType() {
		return type;
	}
	
	public WebView getView() {
		return view;
	}

	// 非表示にする. 非表示になったあと true.
	public boolean hideCard() {
		// Returns false when no view exists yet or the view is already hidden.
		if (view == null) return false;
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
			return true;
		}
		return false;
	}
	
	/**
	 * Requires createCardView to have run, since view is used without a null check. Afterwards
	 * view is null, so createCardView builds a fresh WebView.
	 */
	public void release() {
		view.stopLoading();
		view.setWebViewClient(null);
		view.setWebChromeClient(null);
		view.removeAllViews();
		view.destroy();
		view = null;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public boolean showCard() {
		// Returns false before createCardView. The HTML is reloaded on every call, not only the
		// first.
		if (view == null || !type.equals("html")) return false;
		view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		view.setVisibility(View.VISIBLE);
		return true;
	}
	
}
