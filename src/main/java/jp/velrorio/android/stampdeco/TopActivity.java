/*
 * Builds the app's top screen. On create it starts four background loads at once: campaigns,
 * corners, features and recommends. Each load fetches data through StampDecoApiClient, passes it
 * through StampTransform, and parses the XML bodies into activity fields. Each task's
 * onPostExecute then builds that section's views on the UI thread and sets its loaded flag, and
 * checkAllLoaded hides the progress indicator once all four flags are set. Click listeners open
 * detail screens using the id stored in each view's tag. onWindowFocusChanged places the recommend
 * buttons in rows that wrap at the window width.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;
import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampBrand;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampDetail;
import jp.velrorio.android.stampdeco.model.StampLayout;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class TopActivity extends StampBaseActivity {
    private LayoutInflater inflater;
    private Spinner sortSpinner;
    private EditText topSearchField;
    /**
     * Sort key taken from the spinner's selected position and passed to the search screen. It
     * stays null until the spinner reports a selection.
     */
    private String sortOrder;

    /**
     * These four responses are written by the load methods on background threads. They hold the
     * raw list replies, whose bodies are parsed into the lists below.
     */
    private StampCount campaignResponse;
    private StampCount featureResponse;
    private StampCount cornerResponse;
    private StampCount recommendResponse;

    /**
     * campaignIds and campaignList are filled in the same order by loadCampaigns, so index i
     * refers to the same campaign in both. addCampaignBanners relies on this when it tags each
     * banner.
     */
    private List<StampCount> campaignList = null;
    private List<String> campaignIds = null;
    private List<String> cornerIds = null;
    private List<StampDetail> featureItems = null;
    /**
     * Thumbnail responses for the feature items, indexed like featureItems. Slots stay null after
     * the first item that has no thumbnail file.
     */
    private StampCount[] featureDetails;
    /**
     * Stays null until a corner load succeeds, which is why addCornerButtons checks it for null.
     */
    private List<StampCount> cornerList;
    private List<StampBrand> recommendItems = null;

    /**
     * One flag per section. reloadAll clears them and each task's onPostExecute sets its own,
     * always on the UI thread.
     */
    private boolean campaignLoaded = false;
    private boolean cornerLoaded = false;
    private boolean featureLoaded = false;
    private boolean recommendLoaded = false;

    /**
     * Called by all four onPostExecute methods. Only the call that finds every flag set dismisses
     * the progress indicator, so the order in which the tasks finish does not matter.
     */
    private void checkAllLoaded() {
        if (recommendLoaded && cornerLoaded && featureLoaded && campaignLoaded) {
            dismissProgress();
        }
    }

    /**
     * The flags are cleared before any task starts, so a task finishing early cannot see stale
     * true flags and dismiss the progress indicator too soon. executeOnExecutor with
     * THREAD_POOL_EXECUTOR runs the four tasks side by side, not one after another on AsyncTask's
     * default serial executor.
     */
    private void reloadAll() {
        campaignLoaded = false;
        recommendLoaded = false;
        cornerLoaded = false;
        featureLoaded = false;
        showProgress();
        new CampaignTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        new CornerTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        new FeatureTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
        new RecommendTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the button press as an analytics event, then opens the screen where a campaign code
     * is entered.
     */
    void ClickCampaignCodeInput(View view) {
        StampUtils.trackEvent(getApplicationContext(),
                "CAMPAIGN", "BTN_PRESS", "CAMPAIGN_CODE_INPUT", null);

        Intent intent = new Intent(this, CampaignAuthSecretActivity.class);
        startActivity(intent);
    }

    void ClickCampaignList(View view) {
        Intent intent = new Intent(this, CampaignListActivity.class);
        startActivity(intent);
    }

    void ClickCornerList(View view) {
        Intent intent = new Intent(this, CornerListActivity.class);
        startActivity(intent);
    }

    void ClickFeatureList(View view) {
        Intent intent = new Intent(this, FeatureListActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the category list with the fixed category id "11" and the localized recommend title as
     * its name.
     */
    void ClickRecommendList(View view) {
        Intent intent = new Intent(this, CategoryListActivity.class);
        intent.putExtra("ca1_id", "11");
        intent.putExtra("ca1_name", getString(R.string.relate_recommend));
        startActivity(intent);
    }

    /**
     * The keyword is the search field's current text, read once for the event and once for the
     * intent. The sort extra may be null if the spinner has not reported a selection yet.
     */
    void ClickSearch() {
        StampUtils.trackEvent(getApplicationContext(),
                "SEARCH", "BTN_PRESS_SEARCH_ALL", topSearchField.getText().toString(), null);

        Intent intent = new Intent(this, SearchResultActivity.class);
        intent.putExtra("keyword", topSearchField.getText().toString());
        intent.putExtra("sort", sortOrder);
        startActivity(intent);
    }

    /**
     * 非同期でキャンペーンのリストを読み込むAsyncTask
     *
     */
    public class CampaignTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            // Campaigns are loaded first, so the banners depend only on this call. The cache
            // pruning after it runs on the same background thread before onPostExecute.
            loadCampaigns();

            try {
                // Pruning starts only when the app's files directory holds more than 200 entries.
                // It then removes every file last modified more than 172800 seconds (48 hours)
                // ago. For example, a file written 50 hours ago is 180000 seconds old and is
                // deleted, while one written 47 hours ago (169200 s) is kept.
                File[] files = getFilesDir().listFiles();
                // キャッシュの削除
                if (files.length > 200) {
                    for (File file : files) {
                        Date now = new Date();
                        Date lastModified = new Date(file.lastModified());
                        int ageSeconds = (int) ((now.getTime() - lastModified.getTime()) / 1000);
                        if (ageSeconds > 172800) {
                            // deleteFile takes a name relative to the app's files directory, which
                            // is the directory listed above, so the bare file name is enough.
                            deleteFile(file.getName());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while pruning is only logged, so the campaign banners are still
                // added in onPostExecute.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Long l) {
            // Runs on the UI thread after loadCampaigns has filled campaignIds and campaignList.
            // The flag is set after the banners are added so the progress indicator does not
            // disappear before they exist.
            addCampaignBanners();
            campaignLoaded = true;
            checkAllLoaded();
        }
    }

    /**
     * 非同期で特集のリストを読み込むAsyncTask
     *
     */
    public class FeatureTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            // Fills featureItems and their thumbnails in the background. addFeatureBanners then
            // reads them on the UI thread.
            loadFeatures();
            return null;
        }

        @Override
        protected void onPostExecute(Long l) {
            addFeatureBanners();
            featureLoaded = true;
            checkAllLoaded();
        }
    }

    /**
     * 非同期でコーナーのリストを読み込むAsyncTask
     *
     */
    public class CornerTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            // Fills cornerIds and cornerList, which addCornerButtons reads by shared index.
            loadCorners();
            return null;
        }

        @Override
        protected void onPostExecute(Long l) {
            addCornerButtons();
            cornerLoaded = true;
            checkAllLoaded();
        }
    }

    /**
     * 非同期でおすすめのリストを読み込むAsyncTask
     *
     */
    public class RecommendTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            // Fills recommendItems. recommendClickListener also passes that list on to the detail
            // screen.
            loadRecommends();

            return null;
        }

        @Override
        protected void onPostExecute(Long l) {
            addRecommendButtons();
            recommendLoaded = true;
            checkAllLoaded();
        }
    }

    /**
     * Fetches the campaign list, reads each item's cp_id from the XML body, and then makes one
     * more request per id for its banner data. A new campaignIds list is made on every call, but
     * campaignList is replaced only when the list reply succeeds.
     */
    protected void loadCampaigns() {
        campaignIds = new ArrayList<String>();

        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        campaignResponse = client.listPagedStamps(1, 1);
        transform.transformCampaignList(campaignResponse);

        // The body is parsed only when the result code is "0" and the body is not empty. Otherwise
        // campaignList keeps its previous value, or null on the first load.
        if (campaignResponse.getResultCode().equals("0") && campaignResponse.getBody().length() > 0) {
            //サーバーから帰ってきた値をパースして、codesに設定
            XmlPullParser parser = Xml.newPullParser();
            // codes has a single slot. i advances at each closing item tag, so the cp_id of the
            // n-th item is written to slot n.
            String[] codes = new String[1];

            campaignList = new ArrayList<StampCount>();

            //パース処理。バナー数だけパース
            try {
                String tagName;
                parser.setInput(new StringReader(
                        campaignResponse.getBody()));
                int eventType = parser.getEventType();
                // An exception from the parser, or from writing past the end of codes, ends
                // parsing. Codes already stored are still used below.
                for (int i = 0; eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = parser.getName();
                        if (tagName.equals("cp_id")) {
                            codes[i] = parser.nextText();
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        tagName = parser.getName();
                        if (tagName.equals("item")) {
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The walk stops at the first empty slot. Each accepted id is added to campaignIds and
            // its banner response to campaignList, keeping the two lists aligned by index.
            if (codes.length > 0) {
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == null) {
                        break;
                    }

                    campaignIds.add(codes[i]);
                    // One network request per campaign, on the background thread. transformBanner
                    // prepares the reply that addCampaignBanners later parses for its data
                    // element.
                    StampCount campaignInfo = client.listByCpId(codes[i]);
                    transform.transformBanner(campaignInfo);
                    campaignList.add(campaignInfo);
                }
            }
        }
    }

    /**
     * The banner's tag holds its cp_id. A campaign found in the local database with a nonzero
     * campaign id counts as authorized. It opens the detail screen with the stored auth id and
     * token, and any other campaign opens the authorization screen.
     */
    View.OnClickListener campaignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            StampUtils.trackEvent(getApplicationContext(),
                    "CAMPAIGN", "BTN_PRESS_CAMPAIGN_BANNER", "[" + view.getTag() + "]", null);

            StampDatabase db = new StampDatabase(TopActivity.this);

            //自身が持つキャンペーンのデータが認証済みのものか
            boolean authorized = false;
            try {
                db.open();
                StampLayout realCampaign = db.getCampaign((String) view.getTag());

                // The database is closed before branching, so both paths leave it closed. The
                // catch below closes it too when the lookup or startActivity throws.
                db.close();

                if (realCampaign != null && realCampaign.getCampaignId() != 0) {
                    authorized = true;
                }

                //キャンペーンのIDを渡す
                Intent intent;
                if (authorized) {
                    intent = new Intent(
                            TopActivity.this, CampaignDetailActivity.class);
                    intent.putExtra("cp_id", (String) view.getTag());
                    // The auth id is turned into a string by concatenation, so the extra is always
                    // a String.
                    intent.putExtra("cp_auth_id", "" + realCampaign.getAuthId());
                    intent.putExtra("cp_auth_token", realCampaign.getAuthToken());
                    startActivity(intent);
                } else {
                    intent = new Intent(
                            TopActivity.this, CampaignAuthDetailActivity.class);
                    intent.putExtra("cp_id", (String) view.getTag());
                    startActivity(intent);
                }
            } catch (Exception e) {
                db.close();
            }
        }
    };

    /**
     * Opens the feature detail screen for the sp_id stored in the tapped view's tag by
     * addFeatureBanners.
     */
    View.OnClickListener featureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TopActivity.this, FeatureDetailActivity.class);
            intent.putExtra("sp_id", (String) view.getTag());
            startActivity(intent);
        }
    };

    /**
     * Corner buttons carry the sp_id in their tag too, but they open the corner detail screen.
     */
    View.OnClickListener cornerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TopActivity.this, CornerDetailActivity.class);
            intent.putExtra("sp_id", (String) view.getTag());
            startActivity(intent);
        }
    };

    /**
     * The tag holds the ca3_id. The whole recommend list is passed along as a Serializable extra,
     * so the cast assumes the list object is serializable.
     */
    View.OnClickListener recommendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(TopActivity.this, RecommendDetailActivity.class);
            intent.putExtra("ca3_id", (String) view.getTag());
            intent.putExtra("recommend_entity_list", (Serializable) recommendItems);
            startActivity(intent);
        }
    };

    AdapterView.OnItemSelectedListener sortSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Only the sort spinner updates sortOrder. The position is mapped to a key by
            // StampUtils.getSortKey.
            if (adapterView.getId() == R.id.sp_sort) {
                sortOrder = StampUtils.getSortKey(TopActivity.this, i);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With nothing selected, sortOrder keeps its last value.
            return;
        }
    };

    /**
     * Requests the feature list and fills featureItems from its items. It then fetches each item's
     * thumbnail file and stores the cleaned Base64 text on the item.
     */
    protected void loadFeatures() {
        featureItems = new ArrayList<StampDetail>();

        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // The arrays below have 8 slots each, matching the 8 passed as the last argument here.
        featureResponse = client.searchByKeyword("", 1, 8);
        transform.transformFeatureList(featureResponse);

        // On a failed or empty reply, featureItems stays as the empty list made above, so
        // addFeatureBanners draws nothing.
        if (featureResponse.getResultCode().equals("0") && featureResponse.getBody().length() > 0) {
            //サーバーから帰ってきた値をパースする
            XmlPullParser parser = Xml.newPullParser();
            String[] spIds = new String[8];
            String[] spNames = new String[8];
            String[] thumbnailFiles = new String[8];
            String[] szCounts = new String[8];
            featureDetails = new StampCount[8];

            //パース処理。バナー数だけパース
            try {
                parser.setInput(new StringReader(
                        featureResponse.getBody()));
                int eventType = parser.getEventType();
                // Each item fills slot i in all four arrays. The StampDetail is built when the
                // item closes, so its fields come from the same item.
                for (int i = 0; eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        // Tag names are mapped to a slot number first, and -1 means a tag not
                        // stored. The second switch then writes the element text into the matching
                        // array.
                        int tagNumber = -1;
                        switch (tagName) {
                            case "sp_id":
                                tagNumber = 0;
                                break;
                            case "sp_name":
                                tagNumber = 1;
                                break;
                            case "sz_thumbnail_file":
                                tagNumber = 2;
                                break;
                            case "sz_count":
                                tagNumber = 3;
                                break;
                        }
                        switch (tagNumber) {
                            case 0:
                                spIds[i] = parser.nextText();
                                break;
                            case 1:
                                spNames[i] = parser.nextText();
                                break;
                            case 2:
                                thumbnailFiles[i] = parser.nextText();
                                break;
                            case 3:
                                szCounts[i] = parser.nextText();
                                break;
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("item")) {
                            StampDetail stampDetail = new StampDetail();
                            stampDetail.setId(spIds[i]);
                            stampDetail.setName(spNames[i]);
                            // The item's sz_count value is kept as the item's note. Its thumbnail
                            // file name stays only in thumbnailFiles until the fetch below.
                            stampDetail.setNote(szCounts[i]);
                            featureItems.add(stampDetail);
                            i++;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // featureItems and thumbnailFiles share the index i. The walk stops at the first
            // item without a thumbnail, so later items keep a null thumbnail, and addFeatureBanners
            // skips them.
            if (featureItems.size() > 0) {
                for (int i = 0; i < featureItems.size(); i++) {
                    if (thumbnailFiles[i] == null) {
                        break;
                    }

                    // One request per thumbnail, made on the background thread.
                    featureDetails[i] = client.getThumbnail(thumbnailFiles[i]);
                    transform.transformThumbnail(featureDetails[i]);

                    // The decoded-ready Base64 string is stored in the item's thumbnail.
                    // addFeatureBanners draws only the items whose thumbnail is set.
                    if (featureDetails[i].getResultCode().equals("0") && featureDetails[i].getBody().length() > 0) {
                        XmlPullParser thumbParser = Xml.newPullParser();
                        try {
                            thumbParser.setInput(new StringReader(featureDetails[i].getBody()));
                            int eventType = thumbParser.getEventType();
                            // If the body holds several data elements, the last one wins. An empty
                            // result leaves the item without a thumbnail.
                            String base64Data = "";
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    String tagName = thumbParser.getName();
                                    if (tagName.equals("data")) {
                                        base64Data = thumbParser.nextText();
                                    }
                                }
                                eventType = thumbParser.next();
                            }
                            if (base64Data.length() > 0) {
                                // 先頭6文字を除き、Base64の長さを4の倍数に揃える
                                base64Data = base64Data.substring(6);
                                int length = base64Data.length();
                                if (length % 4 != 0) {
                                    for (int k = 0; k < 4 - (length % 4); k++) {
                                        base64Data = base64Data.concat("=");
                                    }
                                }
                                featureItems.get(i).setThumbnail(base64Data);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Buttons are rebuilt from scratch on each load. Their final positions are set later in
     * onWindowFocusChanged, which also runs once they are measured, as the window may have gained
     * focus before the data arrived.
     */
    protected void addRecommendButtons() {
        // removeAllViews makes a repeated load replace the buttons instead of adding to them.
        RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.layout_recommends);
        buttonsLayout.removeAllViews();

        for (int i = 0; i < recommendItems.size(); i++) {
            StampBrand item = recommendItems.get(i);
            // Inflated without a parent, so the row gets its size from onWindowFocusChanged, which
            // replaces its layout params.
            View inflatedView = inflater.inflate(R.layout.recommend_title_item, null);
            inflatedView.setTag(item.getId());
            inflatedView.setOnClickListener(recommendClickListener);

            TextView brandName = (TextView) inflatedView.findViewById(R.id.brand_name);
            brandName.setText(item.getName());

            Typeface font = ResourcesCompat.getFont(this, R.font.pt_sans_bold);
            brandName.setTypeface(font);

            buttonsLayout.addView(inflatedView);
        }
        // Posting runs the layout pass after the new buttons have been measured. Before that their
        // width and height are 0, and every button would land at the same place.
        buttonsLayout.post(new Runnable() {
            @Override
            public void run() {
                onWindowFocusChanged(hasWindowFocus());
            }
        });
    }

    /**
     * Fetches the corner list, keeps each item's sp_id, and requests banner data for each id.
     * cornerIds and cornerList are filled together, in the same order.
     */
    protected void loadCorners() {
        cornerIds = new ArrayList<String>();

        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // The corner list is requested with an empty keyword and 3 as the last argument.
        cornerResponse = client.searchByKeywordOther("", 1, 3);
        transform.transformCornerList(cornerResponse);

        // On failure cornerList is not replaced, so it keeps its previous value, or null on the
        // first load.
        if (cornerResponse.getResultCode().equals("0") && cornerResponse.getBody().length() > 0) {
            //サーバーから帰ってきた値をパースする
            XmlPullParser parser = Xml.newPullParser();
            String[] spIds = new String[4];
            String[] spNames = new String[3];

            cornerList = new ArrayList<StampCount>();

            //パース処理。バナー数だけパース
            try {
                parser.setInput(new StringReader(
                        cornerResponse.getBody()));
                int eventType = parser.getEventType();
                for (int i = 0; eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("sp_id")) {
                            spIds[i] = parser.nextText();
                        } else if (parser.getName().equals("sp_name")) {
                            spNames[i] = parser.nextText();
                        }

                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("item")) {
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ids are taken in order up to the first empty slot. Each one adds an entry to
            // cornerIds and one to cornerList at the same index.
            if (spIds.length > 0) {
                for (int i = 0; i < spIds.length; i++) {
                    if (spIds[i] == null) {
                        break;
                    }

                    cornerIds.add(spIds[i]);
                    // One request per corner for its banner, which transformBanner prepares for
                    // addCornerButtons.
                    StampCount cornerInfo = client.listBySpId(spIds[i]);
                    transform.transformBanner(cornerInfo);
                    cornerList.add(cornerInfo);
                }
            }
        }
    }

    /**
     * Fetches the featured list and turns each item into a StampBrand entry. A fresh list is made
     * first, so a failed reply leaves recommendItems empty rather than null.
     */
    protected void loadRecommends() {
        recommendItems = new ArrayList<StampBrand>();

        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        recommendResponse = client.listFeatured();
        transform.transform(recommendResponse);

        if (recommendResponse.getResultCode().equals("0") && recommendResponse.getBody().length() > 0) {
            //サーバーから帰ってきた値をパースする
            XmlPullParser parser = Xml.newPullParser();
            // Both arrays are sized by maxItems, and the loop condition keeps i below it.
            int maxItems = 15;
            String[] ca3Ids = new String[maxItems];
            String[] ca3Names = new String[maxItems];

            //パース処理。バナー数だけパース
            try {
                parser.setInput(new StringReader(
                        recommendResponse.getBody()));
                int eventType = parser.getEventType();
                // At most maxItems (15) items are collected. The loop stops once i reaches 15, even
                // if the document has more.
                for (int i = 0; i < maxItems && eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                        .next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("ca3_id")) {
                            ca3Ids[i] = parser.nextText();
                        } else if (parser.getName().equals("ca3_name")) {
                            ca3Names[i] = parser.nextText();
                        }

                    }
                    if (eventType == XmlPullParser.END_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("item")) {
                            // A recommend entry keeps ca3_id as its id and ca3_name as its name.
                            // The buttons show the name and are tagged with the id.
                            StampBrand stampBrand = new StampBrand();
                            stampBrand.setId(ca3Ids[i]);
                            stampBrand.setName(ca3Names[i]);
                            recommendItems.add(stampBrand);
                            i++;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The rating prompt is allowed only when the user has not rated, has not opted out, and has
     * launched the app at least 10 times. For example, with no rating and no opt-out, the 9th
     * launch gives false and the 10th gives true. The five strings supply the dialog's title and
     * button texts.
     */
    void showRatingDialog() {
        RmpAppirater.appLaunched(TopActivity.this,
                new RmpAppirater.ShowRateDialogCondition() {
                    @Override
                    public boolean isShowRateDialog(long numberOfAppLaunched, long numberOfUsesInPeriod, long secondsOfAppLaunched, int numberOfDaysUntilFirstLaunch, int numberOfLaunchTimesUntilFirstLaunch, Date ratedDate, Date lastReminderDate, boolean isOptOut) {
                        return (ratedDate == null) && !isOptOut && (numberOfAppLaunched >= 10);
                    }
                },
                new RmpAppirater.Options(getString(R.string.fourth_title), getString(R.string.fourth_no), getString(R.string.fourth_yes), getString(R.string.fourth_not_now), getString(R.string.fourth_after_that)));
    }

    /**
     * Each campaign banner response is parsed for its data element. The image is decoded from
     * Base64, scaled, and shown in an ImageButton tagged with the matching cp_id from campaignIds.
     */
    protected void addCampaignBanners() {
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.campaign_layout);
        bannerLayout.removeAllViews();
        Bitmap scaledImage = null;

        if (campaignList != null) {
            for (int i = 0; i < campaignList.size(); i++) {
                // Stops at the first missing response. Later banners are not drawn.
                if (campaignList.get(i) == null) {
                    break;
                }

                try {
                    // If the body has no data element, base64Data stays empty and no banner is
                    // added for this campaign.
                    String base64Data = "";
                    if (campaignList.get(i).getBody().length() > 0) {
                        XmlPullParser parser = Xml.newPullParser();
                        try {
                            parser.setInput(new StringReader(campaignList.get(i).getBody()));
                            int eventType = parser.getEventType();

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (parser.getName().equals("data")) {
                                        base64Data = parser.nextText();
                                    }
                                }
                                eventType = parser.next();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (base64Data.length() > 0) {
                            {
                                // 先頭6文字を除き、Base64の長さを4の倍数に揃える
                                base64Data = base64Data.substring(6);
                                int length = base64Data.length();
                                if (length % 4 != 0) {
                                    for (int k = 0; k < 4 - (length % 4); k++) {
                                        base64Data = base64Data.concat("=");
                                    }
                                }
                            }
                            // An image that cannot be decoded fails in the scaling step below. The
                            // outer catch logs it, and only this banner is skipped.
                            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                            Bitmap sourceImage = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                            // The bitmap is first scaled to 300×66 dp. Glide then loads it with a
                            // 600×132 pixel override, the same 300:66 aspect ratio at twice the
                            // pixel count.
                            scaledImage = Bitmap.createScaledBitmap(
                                    sourceImage, StampUtils.dpToPx(this, 300),
                                    StampUtils.dpToPx(this, 66), false);


                            View campaignBanner = inflater.inflate(R.layout.campaign_banner_item, null);
                            ImageButton campaignButton = (ImageButton) campaignBanner.findViewById(R.id.banner_button);
                            Glide
                                    .with(this)
                                    .load(scaledImage)
                                    .apply(new RequestOptions().override(600, 132))
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(campaignButton);
                            // Removing the default button background leaves only the banner image
                            // visible.
                            campaignButton.setBackgroundDrawable(null);
                            campaignButton.setOnClickListener(campaignClickListener);
                            // Index i in campaignIds matches index i in campaignList, so the tag
                            // is the cp_id of this banner.
                            campaignButton.setTag(campaignIds.get(i));
                            bannerLayout.addView(campaignBanner);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only feature items with a thumbnail get a row. Each row is tagged with the item's id so
     * featureClickListener can open its detail screen.
     */
    protected void addFeatureBanners() {
        LinearLayout featureLayout = (LinearLayout) findViewById(R.id.layout_features);
        featureLayout.removeAllViews();

        for (int i = 0; i < featureItems.size(); i++) {
            try {
                StampDetail stampDetail = featureItems.get(i);
                // Only items whose thumbnail was fetched and decoded in loadFeatures hold it.
                // Items without one are skipped entirely.
                if (stampDetail.getThumbnail() != null) {
                    // Index 0 never gets a separator, so no line is drawn above the first row.
                    if (i != 0) {
                        //毎度セパレータを一番上に挟むと意味が分からなくなるので
                        View separator = inflater.inflate(R.layout.item_separator, null);
                        featureLayout.addView(separator);
                    }

                    View inflatedView = inflater.inflate(R.layout.feature_banner_item, null);
                    inflatedView.setTag(stampDetail.getId());
                    inflatedView.setOnClickListener(featureClickListener);

                    byte[] imageBytes = Base64.decode(stampDetail.getThumbnail(), Base64.DEFAULT);
                    Bitmap sourceImage = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                    // Thumbnails are scaled to a square thumbnailSizeDp on each side, converted to
                    // pixels.
                    Bitmap scaledImage = Bitmap.createScaledBitmap(
                            sourceImage, StampUtils.dpToPx(this, thumbnailSizeDp),
                            StampUtils.dpToPx(this, thumbnailSizeDp), false);

                    ImageView bannerThumbnail = inflatedView.findViewById(R.id.banner_thumbnail);
                    Glide
                            .with(this)
                            .load(scaledImage)
                            .apply(new RequestOptions())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(bannerThumbnail);

                    featureLayout.addView(inflatedView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one ImageButton in code for each corner banner that contains image data. Buttons are
     * added in cornerList order and tagged with the sp_id at the same index in cornerIds.
     */
    protected void addCornerButtons() {
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.spBtnLayout);
        buttonLayout.removeAllViews();

        if (cornerList != null) {
            for (int i = 0; i < cornerList.size(); i++) {
                try {
                    String base64Data = "";
                    // A response with an empty body adds no button, but later indexes still read
                    // from cornerIds at their own position.
                    if (cornerList.get(i).getBody().length() > 0) {
                        XmlPullParser parser = Xml.newPullParser();
                        try {
                            parser.setInput(new StringReader(cornerList.get(i).getBody()));
                            int eventType = parser.getEventType();

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (parser.getName().equals("data")) {
                                        base64Data = parser.nextText();
                                    }
                                }
                                eventType = parser.next();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (base64Data.length() > 0) {
                            {
                                // 先頭6文字を除き、Base64の長さを4の倍数に揃える
                                base64Data = base64Data.substring(6);
                                int length = base64Data.length();
                                if (length % 4 != 0) {
                                    for (int k = 0; k < 4 - (length % 4); k++) {
                                        base64Data = base64Data.concat("=");
                                    }
                                }
                            }
                            byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                            Bitmap sourceImage = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                            // The bitmap is scaled to 300×50 dp and loaded through Glide with a
                            // 600×100 pixel override. The button itself is 300×54 dp with a 10 dp
                            // top margin between buttons.
                            Bitmap scaledImage = Bitmap.createScaledBitmap(
                                    sourceImage, StampUtils.dpToPx(this, 300),
                                    StampUtils.dpToPx(this, 50), false);

                            ImageButton cornerButton = new ImageButton(this);

                            Glide
                                    .with(this)
                                    .load(scaledImage)
                                    .apply(new RequestOptions().override(600, 100))
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(cornerButton);
                            cornerButton.setOnClickListener(cornerClickListener);
                            // The tag is read by cornerClickListener as the sp_id for the detail
                            // screen.
                            cornerButton.setTag(cornerIds.get(i));
                            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                    StampUtils.dpToPx(this, 300), StampUtils.dpToPx(this, 54));
                            buttonParams.setMargins(0, StampUtils.dpToPx(this, 10), 0, 0);
                            buttonLayout.addView(cornerButton, buttonParams);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // startedFromOtherApp and pickedFromOtherApp mark launches by another app with GET_CONTENT
        // or PICK. They are inherited fields that this class only sets.
        if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            startedFromOtherApp = 1;
        }

        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            pickedFromOtherApp = 1;
        }

        //レイアウトインフレーターを取得する
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        topSearchField = (EditText) findViewById(R.id.edit_search);

        sortSpinner = (Spinner) findViewById(R.id.sp_sort);
        // The listener is attached before the adapter, so the selection reported once the adapter
        // is set also updates sortOrder.
        sortSpinner.setOnItemSelectedListener(sortSelectedListener);
        sortSpinner.setAdapter(StampUtils.createSortAdapter(this));

        showRestartDialog();
        showProgress();

        // Starts all four loads. The progress indicator shown above stays up until checkAllLoaded
        // sees every section finished.
        reloadAll();

        loadExitAd();

        showRatingDialog();
    }

    /**
     * Lays out the recommend buttons left to right with 8 dp padding, starting a new row when the
     * next button would reach the window width. It runs on focus changes and also from the
     * Runnable posted by addRecommendButtons.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's width is used as the row limit.
        int windowWidth = wm.getDefaultDisplay().getWidth();

        RelativeLayout buttonsLayout = (RelativeLayout) findViewById(R.id.layout_recommends);
        int left = 0;
        int top = 0;
        int padding = StampUtils.dpToPx(this, 8);
        int numberOfLine = 0;

        for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
            View inflatedView = buttonsLayout.getChildAt(i);
            // Worked example with a 1080 px window, 24 px padding and 300 px buttons. Lefts go 0,
            // 324, 648 and 972, and the fourth check gives 300 + 972 + 24 = 1296 ≥ 1080, so that
            // button starts row 1.
            if (inflatedView.getWidth() + left + padding >= windowWidth) {
                numberOfLine++;
                left = 0;
                // The row's top is row number × this button's height + padding, and setMargins
                // adds padding again. With 100 px buttons, row 1 sits at 100 + 24 + 24 = 148 px.
                top = numberOfLine * inflatedView.getHeight() + padding;
            }

            // New params use the measured size, so views not yet laid out get 0 × 0 until a later
            // call.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
                    (inflatedView.getWidth(), inflatedView.getHeight());
            layoutParams.setMargins(left + padding, top + padding, 0, 0);

            inflatedView.setLayoutParams(layoutParams);
            // The next button starts after this one's width plus one padding.
            left = left + inflatedView.getWidth() + padding;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected String getScreenType() {
        return "TOP";
    }

    @Override
    protected boolean hasNavigation() {
        return true;
    }

    @Override
    protected boolean usesCustomTitle() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.top_title_text;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.top;
    }

    @Override
    protected int getSelectedTab() {
        return 1;
    }

    /**
     * Each menu handler logs an analytics event with a fixed label, then opens the link stored in
     * a string resource with ACTION_VIEW.
     */
    void click_btn_menu_recommend1() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "ヘルプ", null);

        Uri uri = Uri.parse(getString(R.string.recommend));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_facebook() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "facebookページ", null);

        Uri uri = Uri.parse(getString(R.string.facebook));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_twitter() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "Twitterページ", null);

        Uri uri = Uri.parse(getString(R.string.twitter));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_help() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "ヘルプ", null);

        Uri uri = Uri.parse(getString(R.string.help));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_question() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "facebookページ", null);

        Uri uri = Uri.parse(getString(R.string.question));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_privacy() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "facebookページ", null);

        Uri uri = Uri.parse(getString(R.string.privacy));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_review() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "アプリを評価", null);

        // This URI uses the market scheme and this app's package id, so it needs an installed app
        // that handles that scheme. Without one, startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse("market://details?id=jp.velrorio.android.stampdeco");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_line_stamp() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "LINEスタンプ一覧ページ", null);

        // This handler follows the same pattern, opening the line_stamp string resource.
        Uri uri = Uri.parse(getString(R.string.line_stamp));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_line_account() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "LINEアカウント", null);

        Uri uri = Uri.parse(getString(R.string.line_account));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_decor_hp() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "facebookページ", null);

        // This handler opens the decor_hp string resource the same way.
        Uri uri = Uri.parse(getString(R.string.decor_hp));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    void click_btn_menu_character_goods() {
        StampUtils.trackEvent(getApplicationContext(),
                "COMMON", "BTN_PRESS_MENU", "キャラクターグッズ", null);

        // This handler opens the character_goods string resource the same way.
        Uri uri = Uri.parse(getString(R.string.character_goods));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
