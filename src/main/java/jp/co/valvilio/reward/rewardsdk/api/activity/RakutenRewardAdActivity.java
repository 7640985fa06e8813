/*
 * Gives ad activities two ways to leave the WebView: a shop-item URL is parsed and shown in the
 * SDK browser activity, and any other URL is passed to whichever app can view it.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import model.ShopItem;

import util.UrlParser;

/**
 * Used to display ads.
 */
public class RakutenRewardAdActivity extends DisplayActivity {

    public void openShopItem(String url)
    {
        ShopItem shopItem = UrlParser.parseShopItem(url);
        // A URL that UrlParser cannot turn into a shop item is ignored silently; the extras keys
        // weburl, shop_code and item_id are what the browser activity receives.
        if(shopItem != null) {
            Intent intent = new Intent(this, RakutenRewardBrowserActivity.class);
            intent.putExtra("weburl", shopItem.getWebUrl());
            intent.putExtra("shop_code", shopItem.getShopCode());
            intent.putExtra("item_id", shopItem.getItemId());
            startActivity(intent);
        }
    }

    /**
     * Open external url in a browser.
     */
    public void openExternalUrl(WebView webView, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Starts in a new task so the launch works from the web view's context; any failure, such
        // as no app handling the URL, is swallowed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            webView.getContext().startActivity(intent);
        } catch (Exception ignored) {
        }

    }
}
