/*
 * Shows campaigns in two tabs. The first tab shows banner images for a ranked list fetched page by
 * page. The second lists campaigns whose auth ids are stored in the local StampDatabase.
 * reloadCurrentPage starts a PageLoadTask or an AuthLoadTask; its background step calls
 * loadThumbnailPage or loadAuthCampaigns, which fetch and parse XML responses into shared fields
 * such as totalPages, currentPage, campaignIds, thumbnailResponses and campaignItems, and its
 * UI-thread step draws the page bar and the rows from those fields. loadingState lets only one
 * load run at a time, and a tap on a row looks up the stored campaign to open the auth screen or
 * the detail screen, or offers to delete the stored record.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.entity.CampaignEntity;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampLayout;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class CampaignListActivity extends StampBaseActivity {
    /**
     * Holds the last campaign list response; each load in either tab overwrites it.
     */
    private StampCount response;
    /**
     * Holds tab one's banner responses, one slot per item position in the current page; a slot
     * stays null where no campaign id was read at that position.
     */
    private StampCount[] thumbnailResponses;
    /**
     * Holds tab two's thumbnail responses, indexed like the page's items; only slots whose item
     * named a thumbnail file are filled.
     */
    private StampCount[] authDetailResponses;

    //各種リクエストのステータス保持
    int loadingState = 0;

    //キャンペーン一覧データ格納
    private List<CampaignEntity> campaignItems = null;
    /**
     * Holds tab one's campaign ids. Each loaded page appends pageSize entries, null ones included,
     * and only loading page 1 or lower starts a new list; renderPagesAndThumbnails reads the last
     * pageSize entries.
     */
    private List<String> campaignIds = null;

    /**
     * Decides whether renderPagesAndThumbnails shows the empty-list view. loadThumbnailPage sets
     * it to false once it finds any campaign id, and nothing in this class sets it back to true.
     */
    private boolean emptyVisible = true;
    /**
     * Sets the items requested per page and also the size of every parse array, so an item past
     * the pageSize-th runs the index off the array end; the parse loop's catch then ends parsing.
     */
    private int pageSize = 10;
    /**
     * modeOne is the ranked banner tab and modeTwo is the stored-auth tab; currentMode holds one
     * of them and decides which task reloadCurrentPage starts.
     */
    private int modeOne = 1;
    private int modeTwo = 2;
    private int currentMode = modeOne;
    /**
     * Holds the auth ids joined with '-' by buildAuthIdList; loadAuthCampaigns sends it with each
     * request.
     */
    private String authIdList = "";

    /**
     * Holds the page count and current page as the server last reported them. Each load resets
     * them to 0 and 1, and they keep those values if the response fails or lacks total_page or
     * this_page.
     */
    private int totalPages = 0;
    private int currentPage = 1;
    private Button tabOneButton;
    private Button tabTwoButton;

    private Button nextPageButton;
    private Button prevPageButton;
    /**
     * Holds one button per page, in page order, so page p is at index p - 1; it is rebuilt
     * together with pageContainer's children.
     */
    private ArrayList<Button> pageButtons;
    private LinearLayout pageContainer;
    private LayoutInflater inflater;

    private ScrollView scrollView;

    /**
     * Handles taps on tab one's banners; each banner's tag is the campaign id string set in
     * renderPagesAndThumbnails. The tap is logged first, then the stored record picks the screen:
     * a missing record, or one with campaign id 0, opens the auth screen, and any other record
     * opens the detail screen.
     */
    View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            StampUtils.trackEvent(
                getApplicationContext(),
                "CAMPAIGN",
                "BTN_PRESS_CAMPAIGN_BANNER",
                "[" + view.getTag() + "]",
                null);

            //バナーキャンペーンをタップ
            StampDatabase database = new StampDatabase(CampaignListActivity.this);
            // Closes the database right after the lookup, before any activity starts. On an
            // exception the catch closes it again, and no screen is opened.
            try {
                database.open();
                StampLayout stampLayout = database.getCampaign((String)view.getTag());
                database.close();

                if (stampLayout == null || stampLayout.getCampaignId() == 0) {
                    //認証画面起動
                    Intent i = new Intent(CampaignListActivity.this, CampaignAuthDetailActivity.class);
                    i.putExtra("cp_id", (String)view.getTag());
                    CampaignListActivity.this.startActivity(i);
                } else {
                    //既に認証済の場合詳細画面へ
                    Intent i = new Intent(CampaignListActivity.this, CampaignDetailActivity.class);
                    i.putExtra("cp_id", (String)view.getTag());
                    i.putExtra("cp_auth_id", "" + stampLayout.getAuthId());
                    i.putExtra("cp_auth_token", stampLayout.getAuthToken());
                    CampaignListActivity.this.startActivity(i);
                }
            } catch (Exception e) {
                database.close();
            }
        }
    };

    /**
     * Handles taps on tab two rows whose ok flag is "1". It opens the detail screen only when a
     * stored record with a nonzero campaign id exists; otherwise the tap does nothing.
     */
    View.OnClickListener campaignClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //認証キャンペーン部分をタップ
            StampDatabase database = new StampDatabase(CampaignListActivity.this);
            try {
                database.open();
                StampLayout stampLayout = database.getCampaign((String)view.getTag());
                database.close();

                if (stampLayout != null && stampLayout.getCampaignId() != 0) {
                    //認証済の場合詳細画面へ
                    Intent i = new Intent(CampaignListActivity.this, CampaignDetailActivity.class);
                    i.putExtra("cp_id", (String)view.getTag());
                    i.putExtra("cp_auth_id", String.valueOf(stampLayout.getAuthId()));
                    i.putExtra("cp_auth_token", stampLayout.getAuthToken());
                    CampaignListActivity.this.startActivity(i);
                }
            } catch (Exception e) {
                database.close();
            }
        }
    };

    /**
     * Handles tab two rows whose ok flag is not "1". It shows a dialog and, on the positive
     * button, deletes the stored record for the row's campaign id. The id is copied into a final
     * local so the dialog listener can still read it after this tap has returned.
     */
    View.OnClickListener authRequiredClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //キャンペーンをタップ
            final String campaignId = (String)view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(CampaignListActivity.this);
            builder.setTitle(CampaignListActivity.this.getString(R.string.dialog_need_campaign_auth_title));
            builder.setMessage(CampaignListActivity.this.getString(R.string.dialog_need_campaign_auth_message));
            builder.setPositiveButton(CampaignListActivity.this.getString(R.string.dialog_need_campaign_auth_ok),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StampDatabase database = new StampDatabase(CampaignListActivity.this);
                            try {
                                database.open();
                                // Runs the removal inside a transaction that is marked successful
                                // before it ends; if removeCampaign throws, the catch ends the
                                // transaction without that mark.
                                database.beginTransaction();
                                database.removeCampaign(campaignId);
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                database.close();
                            } catch (Exception e) {
                                database.endTransaction();
                                database.close();
                            }
                        }
                    });

            AlertDialog alertDialog = builder.show();
            // Makes the dialog ignore touches outside it.
            alertDialog.setCanceledOnTouchOutside(false);
        }
    };

    /**
     * Switches between the two tabs. The active tab's button is disabled so it cannot be tapped
     * again while its list is shown.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tabOneButton) {
                currentMode = modeOne;
                tabOneButton.setEnabled(false);
                tabTwoButton.setEnabled(true);
            } else if (view.getId() == R.id.tabTwoButton) {
                // Rebuilds the auth id list from the database before tab two loads, so records
                // added or deleted since the last build are part of the request.
                buildAuthIdList();
                currentMode = modeTwo;
                tabOneButton.setEnabled(true);
                tabTwoButton.setEnabled(false);
            }

            //リロード
            scrollView.fullScroll(View.FOCUS_UP);
            // Switching tabs always starts from page 1 of the new list, and its page bar is built anew.
            currentPage = 1;
            pageContainer.removeAllViews();
            pageButtons.clear();
            reloadCurrentPage();
        }
    };

    /**
     * Handles the page bar. First and last jump to page 1 and to totalPages. Next and prev move by
     * one but stay within 1..totalPages; for example, next on page 5 of 5 stays on 5 and prev on
     * page 1 stays on 1. Any other view is a numbered page button whose Integer tag is parsed back
     * into its page number.
     */
    View.OnClickListener pageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.firstButton)
            {
                //1ページ目:
                currentPage = 1;
            }
            else
            if (view.getId() == R.id.lastButton)
            {
                // Sets currentPage to 0 when totalPages is 0, as after a failed load; the next
                // load then requests page 0, which loadThumbnailPage handles like page 1 when
                // resetting campaignIds.
                currentPage = totalPages;
            }
            else
            if (view.getId() == R.id.nextButton)
            {
                currentPage = currentPage >= totalPages ? currentPage : currentPage + 1;
            }
            else
            if (view.getId() == R.id.prevButton)
            {
                currentPage = currentPage > 1 ? currentPage - 1 : 1;
            }
            else
            {
                //ページ番号タップでそのページへ移動
                currentPage = Integer.parseInt(view.getTag().toString());
            }

            //リロード
            scrollView.fullScroll(View.FOCUS_UP);
            // Refreshes the page bar's enabled buttons only when the load finishes, in
            // renderPagesAndThumbnails.
            reloadCurrentPage();
        }
    };

    /**
     *  ページ再読み込み
     */
    private void reloadCurrentPage()
    {
        // Calls showRestartDialog on every reload request, including requests that are ignored
        // because a load is already running.
        showRestartDialog();
        // Treats 0 as idle. This method sets it to 1, and each task's onPostExecute sets it back
        // to 0, so a tap during a load does not start a second load.
        if (loadingState == 0)
        {
            loadingState = 1;
            showProgress();
            // Passes the task an empty Uri.Builder; doInBackground reads the page to load from
            // currentPage.
            Uri.Builder builder = new Uri.Builder();
            if (currentMode == modeOne)
            {
                new PageLoadTask(this).execute(builder);
            }
            else
            {
                new AuthLoadTask(this).execute(builder);
            }
        }
    }

    /**
     *  認証IDリスト生成
     */
    private void buildAuthIdList()
    {
        // Joins the nonzero auth ids of all stored campaigns with '-'; stored ids 12, 0 and 34
        // give "12-34". The list is cleared first, so it stays empty when nothing is stored or
        // when opening the database throws.
        authIdList = "";
        StampDatabase database = new StampDatabase(this);
        try
        {
            database.open();
            ArrayList<StampLayout> storedCampaigns =  database.getAllCampaigns();
            database.close();

            if (storedCampaigns != null && storedCampaigns.size() > 0)
            {
                for (StampLayout item : storedCampaigns)
                {
                    //認証IDがない場合スキップ
                    if (item.getAuthId() == 0) continue;

                    if (authIdList.length() == 0)
                    {
                        authIdList = item.getAuthId() + "";
                    }
                    else
                    {
                        authIdList = authIdList + "-" +  item.getAuthId();
                    }
                }
            }
        }
        catch (Exception e)
        {
            database.close();
        }
    }

    /**
     * 取得したキャンペーン数に合わせて一覧を構築する
     */
    protected void renderCampaignList()
    {
        // Rebuilds tab two's rows from campaignItems. campaignItems must be non-null, which holds
        // once loadAuthCampaigns has run; the empty view is shown exactly when it has no items.
        LinearLayout noCampaignView = (LinearLayout)findViewById(R.id.noCampaignView);

        if (campaignItems.size() == 0)
        {
            noCampaignView.setVisibility(View.VISIBLE);
        }
        else
        {
            noCampaignView.setVisibility(View.GONE);
        }

        //キャンペーン一覧
        LinearLayout campaignList = (LinearLayout)findViewById(R.id.campaignList);
        campaignList.removeAllViews();

        // Builds each row inside its own try. A failure such as a null ok flag, or a thumbnail
        // that does not decode and so passes null to createScaledBitmap, is logged and leaves out
        // only that row; a divider already added for it stays.
        for (int i = 0; i < campaignItems.size(); i++)
        {
            try
            {
                //区切り線
                if (i != 0)
                {
                    // Adds a divider before every row but the first, so n rows get n - 1 dividers.
                    View divider = inflater.inflate(R.layout.campaign_item_divider, null);
                    campaignList.addView(divider);
                }

                CampaignEntity campaignItem = campaignItems.get(i);
                //キャンペーンアイテムレイアウト
                View campaignView = inflater.inflate(R.layout.campaign_item, null);
                // Tags the row with its campaign id; the click listeners read the tag back as a
                // String.
                campaignView.setTag(campaignItem.getCpId());

                // Opens the detail flow only for an ok flag of exactly "1"; any other value,
                // including an empty one, gets the delete dialog.
                if (campaignItem.getOkFlag().equals("1"))
                {
                    campaignView.setOnClickListener(campaignClickListener);
                }
                else
                {
                    campaignView.setOnClickListener(authRequiredClickListener);
                }

                //サムネイル画像設定
                if (campaignItem.getThumbnailStr() != null)
                {
                    //サムネイル
                    Bitmap tempBitmap = BitmapFactory.decodeStream(
                        new ByteArrayInputStream(
                            Base64.decode(campaignItem.getThumbnailStr(), Base64.DEFAULT)
                        )
                    );
                    // The decoded thumbnail is scaled to a square of thumbnailSizeDp on each
                    // side.
                    Bitmap thumbnail = Bitmap.createScaledBitmap(
                        tempBitmap,
                        StampUtils.dpToPx(this, thumbnailSizeDp),
                        StampUtils.dpToPx(this, thumbnailSizeDp),
                        false
                    );

                    //サムネイルを適用する
                    ImageView thumbImage = (ImageView)campaignView.findViewById(R.id.thumbnailImage);
                    // Gives Glide the bitmap that is already scaled; it shows the bitmap on the
                    // row's image view with a cross-fade.
                    RequestOptions requestOptions = new RequestOptions();
                    RequestBuilder<Drawable> requestBuilder;
                    requestBuilder = Glide.with(this).load(thumbnail).apply(requestOptions);
                    requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                    requestBuilder.into(thumbImage);
                }

                //タイトルを設定
                TextView titleText = (TextView)campaignView.findViewById(R.id.titleLabel);
                titleText.setText(campaignItem.getCpTitle());
                titleText.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.notomarujpro_regular));

                //キャンペーンを追加
                campaignList.addView(campaignView);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * すべてのページのボタン、サムネイルを表示する
     */
    protected void renderPagesAndThumbnails()
    {
        //キャンペーンが取得できなかったとき
        LinearLayout noCampaignView = (LinearLayout)findViewById(R.id.noCampaignView);
        // Decides the empty view from emptyVisible only in tab one; in tab two renderCampaignList
        // runs after this and sets it again from campaignItems.
        if (emptyVisible)
        {
            noCampaignView.setVisibility(View.VISIBLE);
        }
        else
        {
            noCampaignView.setVisibility(View.GONE);
        }

        // The page buttons are built anew when their number is not totalPages, as on the first
        // render. Other renders just refresh their enabled state; pageButtons.get(i-1) relies on
        // one button per page.
        if (pageContainer.getChildCount() != totalPages)
        {
            pageContainer.removeAllViews();
            pageButtons.clear();
            for (int i=1; i <= totalPages; i++)
            {
                View pageItem = inflater.inflate(R.layout.page_item, null);
                Button pageButton = pageItem.findViewById(R.id.pageButton);
                pageButton.setText(i + "");
                pageButton.setTag(i);

                //ページを選択するリスナーを設定
                pageButton.setOnClickListener(pageClickListener);
                if (i == currentPage)
                {
                    pageButton.setEnabled(false);
                }
                else
                {
                    pageButton.setEnabled(true);
                }

                //ページを追加
                pageContainer.addView(pageItem);
                pageButtons.add(pageButton);
            }

            // Requires pageContainer's direct parent to be a HorizontalScrollView, or this cast
            // throws; after a rebuild the bar scrolls back to its start.
            HorizontalScrollView scrollView = (HorizontalScrollView)pageContainer.getParent();
            scrollView.scrollTo(0, 0);
        }
        else
        {
            for (int i=1; i <= totalPages; i++)
            {
                Button pageButton = pageButtons.get(i-1);
                if (pageButton != null)
                {
                    if (i == currentPage)
                    {
                        pageButton.setEnabled(false);
                    }
                    else
                    {
                        pageButton.setEnabled(true);
                    }
                }
            }

            HorizontalScrollView scrollView = (HorizontalScrollView)pageContainer.getParent();
            // Scrolls the bar to an offset of (currentPage - 3) × 40dp, so page 5 gives 80dp.
            // Pages 1 and 2 give a negative offset, which HorizontalScrollView clamps to 0.
            scrollView.scrollTo((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40), 0);
        }

        // Disables both arrows when totalPages is 0: currentPage is then 1, and 1 < 0 is false.
        if (currentPage <= 1)
        {
            prevPageButton.setEnabled(false);
        }
        else
        {
            prevPageButton.setEnabled(true);
        }

        if (currentPage < totalPages)
        {
            nextPageButton.setEnabled(true);
        }
        else
        {
            nextPageButton.setEnabled(false);
        }

        //サムネイル (タブ2の一覧はrenderCampaignListで構築する)
        if (currentMode != modeOne) return;
        // Reuses the campaignList container for tab one's banners and clears it before the new
        // page's banners are added.
        LinearLayout thumbnails = (LinearLayout)findViewById(R.id.campaignList);
        thumbnails.removeAllViews();

        //サムネイルがある場合
        if (thumbnailResponses != null)
        {
            for (int i=0; i < thumbnailResponses.length; i++)
            {
                // Stops at the first null slot, which marks a position where no campaign id was
                // read; later slots are not shown.
                if (thumbnailResponses[i] == null) break;

                try
                {
                    if (thumbnailResponses[i].getBody().length() > 0)
                    {
                        // Keeps only the text of <data> elements; if there are several, the last
                        // one wins, and a parse error keeps whatever was read before it.
                        XmlPullParser parser = Xml.newPullParser();
                        String base64Data = "";
                        try {
                            parser.setInput(new StringReader(thumbnailResponses[i].getBody()));
                            int eventType = parser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    String name = parser.getName();
                                    switch (name) {
                                        case "data":
                                            base64Data = parser.nextText();
                                            break;
                                    }
                                }
                                eventType = parser.next();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (base64Data.length() > 0)
                        {
                            //サムネイル
                            Bitmap tempBitmap = BitmapFactory.decodeStream(
                                    new ByteArrayInputStream(
                                            StampUtils.decodeBase64(base64Data)
                                    )
                            );

                            // Scales every banner to 300 × 66 dp whatever its source size, with
                            // filtering turned off.
                            Bitmap thumbnail = Bitmap.createScaledBitmap(
                                    tempBitmap,
                                    StampUtils.dpToPx(this, 300),
                                    StampUtils.dpToPx(this, 66),
                                    false
                            );

                            //キャンペーンレイアウト
                            View campLayout = inflater.inflate(R.layout.campaign_thumb_item, null);
                            ImageButton thumbBtn = (ImageButton) campLayout.findViewById(R.id.thumbButton);
                            RequestOptions requestOptions = new RequestOptions();
                            RequestBuilder<Drawable> requestBuilder;
                            requestBuilder = Glide.with(this).load(thumbnail).apply(requestOptions);
                            requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                            requestBuilder.into(thumbBtn);
                            // Removes the button's background so only the loaded image shows.
                            thumbBtn.setBackgroundDrawable(null);
                            // Tags the banner with an id from the latest pageSize block of
                            // campaignIds. After two loads the list holds 20 entries, so slot i
                            // maps to entry 20 - 10 + i = 10 + i.
                            thumbBtn.setOnClickListener(thumbnailClickListener);
                            //IDリストは前ページ分も保持しているため、現在ページ分の先頭から参照する
                            thumbBtn.setTag(campaignIds.get(campaignIds.size() - thumbnailResponses.length + i));
                            thumbnails.addView(campLayout);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Looks up and wires the tab buttons, page bar and arrow buttons before reloadCurrentPage,
        // because the render step uses pageContainer, pageButtons and both arrows.
        super.onCreate(savedInstanceState);

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Button
        tabOneButton = (Button)findViewById(R.id.tabOneButton);
        tabTwoButton = (Button)findViewById(R.id.tabTwoButton);
        tabOneButton.setOnClickListener(tabClickListener);
        tabTwoButton.setOnClickListener(tabClickListener);
        // Starts tab one disabled, matching currentMode's starting value of modeOne.
        tabOneButton.setEnabled(false);
        tabTwoButton.setEnabled(true);

        //ページボタンリストビュー
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        pageContainer = (LinearLayout)findViewById(R.id.pageContainer);
        pageButtons = new ArrayList<>();

        Button firstButton = (Button)findViewById(R.id.firstButton);
        Button lastButton = (Button)findViewById(R.id.lastButton);
        nextPageButton = (Button)findViewById(R.id.nextButton);
        prevPageButton = (Button)findViewById(R.id.prevButton);

        //各ページボタンリスナーを追加する
        firstButton.setOnClickListener(pageClickListener);
        lastButton.setOnClickListener(pageClickListener);
        nextPageButton.setOnClickListener(pageClickListener);
        prevPageButton.setOnClickListener(pageClickListener);

        //データ取得開始
        reloadCurrentPage();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Loads tab two in the background. loadAuthCampaigns runs off the UI thread, and the views are
     * updated in onPostExecute on the UI thread. The constructor does not store its argument; the
     * task works on the enclosing activity's fields directly.
     */
    public class AuthLoadTask extends AsyncTask<Uri.Builder, Void, String>
    {
        public AuthLoadTask(AppCompatActivity activity)
        {
        }

        @Override
        protected String doInBackground(Uri.Builder... params)
        {
            // Reads currentPage when the task runs, so the page chosen by the last tap or tab
            // switch is the one requested.
            loadAuthCampaigns(currentPage);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs renderCampaignList after renderPagesAndThumbnails so the empty view ends up set
            // from campaignItems. renderPagesAndThumbnails returns before touching campaignList in
            // this tab.
            renderPagesAndThumbnails();
            renderCampaignList();
            dismissProgress();
            // Clears loadingState last, so another reload can start only after the views show this
            // load.
            loadingState = 0;
        }
    }

    /**
     * Loads tab one in the background; onPostExecute draws both the page bar and the banners from
     * the fields loadThumbnailPage filled.
     */
    public class PageLoadTask extends AsyncTask<Uri.Builder, Void, String>
    {
        public PageLoadTask(AppCompatActivity activity)
        {
        }

        @Override
        protected String doInBackground(Uri.Builder... params)
        {
            loadThumbnailPage(currentPage);
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            renderPagesAndThumbnails();
            dismissProgress();
            loadingState = 0;
        }
    }

    /**
     * 認証キャンペーン一覧データ取得
     * @param page: The page number
     */
    protected void loadAuthCampaigns(int page)
    {
        // Fetches one page of tab two's campaigns for authIdList and fills campaignItems,
        // totalPages and currentPage from the XML. campaignItems is replaced before the request,
        // so a failed request leaves an empty list.
        totalPages = 0;
        currentPage = 1;

        campaignItems = new ArrayList<>();

        //キャンペーン一覧API取得
        StampDecoApiClient apiClient = new StampDecoApiClient(CampaignListActivity.this);
        StampTransform transform = new StampTransform();
        // Applies transformCampaignList to the response before its result code and body are
        // checked.
        response = apiClient.postIdListPaged(authIdList, page, pageSize);
        transform.transformCampaignList(response);

        // Parses only a result code of "0" with a non-empty body; otherwise the method returns
        // with totalPages 0, currentPage 1 and no items.
        if (response.getResultCode().equals("0") && response.getBody().length() > 0)
        {
            XmlPullParser parser = Xml.newPullParser();
            // Collects each item's values in arrays of pageSize slots, indexed by the item's
            // position in the response.
            int dataLen = pageSize;
            String[] authIds = new String[dataLen];
            String[] campaignIds = new String[dataLen];
            String[] campaignTitles = new String[dataLen];
            String[] okFlags = new String[dataLen];
            String[] thumbnails = new String[dataLen];

            authDetailResponses = new StampCount[dataLen];

            int index = 0;
            try
            {
                parser.setInput(new StringReader(response.getBody()));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        switch (name) {
                            // Reads and drops total_count, start_count and end_count. A
                            // non-numeric start_count or end_count throws, and the catch below
                            // logs it, ending the parse with the items added so far.
                            case "total_count":
                                parser.nextText();
                                break;
                            case "total_page":
                                totalPages = Integer.parseInt(parser.nextText());
                                break;
                            case "this_page":
                                currentPage = Integer.parseInt(parser.nextText());
                                break;
                            case "start_count":
                                Integer.parseInt(parser.nextText());
                                break;
                            case "end_count":
                                Integer.parseInt(parser.nextText());
                                break;
                            case "cp_auth_id":
                                authIds[index] = parser.nextText();
                                break;
                            case "cp_id":
                                campaignIds[index] = parser.nextText();
                                break;
                            case "cp_title":
                                campaignTitles[index] = parser.nextText();
                                break;
                            case "ok_flag":
                                okFlags[index] = parser.nextText();
                                break;
                            case "sz_thumbnail_file":
                                thumbnails[index] = parser.nextText();
                                break;
                        }
                    }

                    //１回終了
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                        // Turns the values gathered at the current index into one CampaignEntity
                        // at each closing item tag, then moves the index on. The thumbnail file
                        // name stays in thumbnails[index] and is fetched after parsing.
                        CampaignEntity campaign = new CampaignEntity();
                        campaign.setCpAuthId(authIds[index]);
                        campaign.setCpId(campaignIds[index]);
                        campaign.setCpTitle(campaignTitles[index]);
                        campaign.setOkFlag(okFlags[index]);
                        campaignItems.add(campaign);
                        index += 1;
                    }
                    eventType = parser.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //サムネイルの取得
            if (thumbnails.length > 0)
            {
                // Fetches the image for each slot that named a thumbnail file and puts its <data>
                // text on the campaign at the same index.
                for (int i=0; i<thumbnails.length; i++)
                {
                    if (thumbnails[i] == null) continue;
                    authDetailResponses[i] = apiClient.getThumbnail(thumbnails[i]);
                    transform.transformThumbnail(authDetailResponses[i]);
                    String base64Data = "";

                    if (authDetailResponses[i].getBody().length() > 0)
                    {
                        XmlPullParser thumbParser = Xml.newPullParser();
                        try {
                            thumbParser.setInput(new StringReader(authDetailResponses[i].getBody()));
                            int eventType = thumbParser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if (eventType == XmlPullParser.START_TAG)
                                {
                                    String name = thumbParser.getName();
                                    switch (name) {
                                        case "data":
                                            base64Data = thumbParser.nextText();
                                            break;
                                    }
                                }
                                eventType = thumbParser.next();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (base64Data.length() > 0)
                        {
                            // Drops the first six characters of the data text, then appends '='
                            // until the length is a multiple of 4. A 10-character remainder gives
                            // 10 % 4 = 2, so two '=' are added, making 12.
                            base64Data = base64Data.substring(6);
                            int len = base64Data.length() % 4;
                            if (len != 0)
                            {
                                for (int j = 0; j < 4 - len; j++)
                                {
                                    base64Data = base64Data.concat("=");
                                }
                            }
                            // Stores the padded text; renderCampaignList decodes it with
                            // Base64.DEFAULT.
                            campaignItems.get(i).setThumbnailStr(base64Data);
                        }
                    }
                }
            }
        }
    }

    /**
     * キャンペーン一覧データ取得
     * @param page: The page number
     */
    protected void loadThumbnailPage(int page)
    {
        // Fetches one page of the ranking for tab one, records its campaign ids and fetches one
        // banner per id. totalPages and currentPage are reset first and then taken from the
        // response.
        totalPages = 0;
        currentPage = 1;
        // Starts a new id list for page 1 or below; later pages append to it, and
        // renderPagesAndThumbnails relies on that when it reads the last pageSize ids.
        if (page <= 1)
        {
            campaignIds = null;
            campaignIds = new ArrayList<>();
        }

        StampDecoApiClient apiClient = new StampDecoApiClient(CampaignListActivity.this);
        StampTransform transform = new StampTransform();
        response = apiClient.listPagedRanking(page, pageSize);
        transform.transformCampaignList(response);

        if (response.getResultCode().equals("0") && response.getBody().length() > 0)
        {
            XmlPullParser parser = Xml.newPullParser();
            int dataLen = pageSize;
            // Shadows the campaignIds field with this local array; the field is reached as
            // this.campaignIds below.
            String[] campaignIds = new String[dataLen];

            // Replaces the banner responses only after a successful response; a failed request
            // leaves the previous page's responses in place.
            thumbnailResponses = new StampCount[dataLen];

            int index = 0;
            try
            {
                parser.setInput(new StringReader(response.getBody()));
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        switch (name) {
                            case "total_count":
                                parser.nextText();
                                break;
                            case "total_page":
                                totalPages = Integer.parseInt(parser.nextText());
                                break;
                            case "this_page":
                                currentPage = Integer.parseInt(parser.nextText());
                                break;
                            case "start_count":
                                Integer.parseInt(parser.nextText());
                                break;
                            case "end_count":
                                Integer.parseInt(parser.nextText());
                                break;
                            // Keeps only cp_id from each item, at the index that each closing item
                            // tag advances.
                            case "cp_id":
                                campaignIds[index] = parser.nextText();
                                break;
                        }
                    }

                    //１回終了
                    if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                        index += 1;
                    }
                    eventType = parser.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //サムネイルの取得
            if (campaignIds.length > 0)
            {
                // Appends all pageSize slots, null ones too, so the field grows by exactly
                // pageSize per loaded page. Banners are requested only for non-null ids, so null
                // ids leave null slots in thumbnailResponses.
                for (int i=0; i<campaignIds.length; i++)
                {
                    this.campaignIds.add(campaignIds[i]);

                    if (campaignIds[i] != null)
                    {
                        // Marks the list as non-empty for renderPagesAndThumbnails once any id is
                        // found.
                        emptyVisible = false;
                        // Makes one banner request per id, one after another on the background
                        // thread, before onPostExecute can run.
                        thumbnailResponses[i] = apiClient.listByCpId(campaignIds[i]);
                        transform.transformBanner(thumbnailResponses[i]);
                    }
                }
            }
        }
    }

    @Override
    protected boolean hasNavigation()
    {
        return true;
    }

    @Override
    protected boolean hasHomeButton()
    {
        return true;
    }

    @Override
    protected boolean usesCustomTitle()
    {
        return true;
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.label_title_campaigns;
    }

    @Override
    protected int getLayoutResId()
    {
        // Returns the layout for this screen. The views this class looks up by id, such as
        // pageContainer, campaignList, noCampaignView and the page arrows, are expected to be in
        // it.
        return R.layout.activity_campaign_list;
    }

    @Override
    protected int getSelectedTab()
    {
        return 1;
    }
}
