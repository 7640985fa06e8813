/*
 * Shows one page of stamps for the spot passed in the intent, filtered by keyword, category and
 * sort order, with numbered page links, previous/next buttons, favorite toggles and a tap-through
 * to StampDetailActivity. requestStampList starts a LoadStampsTask unless the loading flag is set.
 * In the background the task first restores the category key/name arrays from the "m_category"
 * preference, or loads them from the API. It then calls fetchStamps, which parses the search XML
 * into stampItems and the paging fields and fetches each thumbnail. onPostExecute runs
 * renderStamps, which rebuilds the ID arrays, page links and a four-per-row grid, then clears the
 * flag; all of this state lives in plain fields shared by both threads.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

/**
 * スタンプ関連用のActivity(フィーチャー一覧) <br/>
 * ・スタンプ一覧表示<br/>
 * ・スタンプ検索ボタン<br/>
 * ・スタンプ詳細ボタン(activity_stamp_detailへ遷移)<br/>
 * ・お気に入りボタン
 */
public class FeatureDetailActivity extends StampBaseActivity {

    /* PROPERTY
    レイアウト制御用のクラス
     */
    private LayoutInflater inflater;

    // メッセージ表示
    private TextView countView, commentView;

    // スクロール制御
    private ScrollView scrollView;

    // 1ページあたりの表示数
    private int pageSize = 12;

    // ページ数
    private int totalPages = 0;

    // カレントページ
    private int currentPage = 1;

    // 読み込み中フラグ（1: 読み込み中）
    private int loading = 0;

    // ページのリンクコンテナ
    private LinearLayout pageContainer;
    /**
     * Enabled or disabled by renderStamps from currentPage and totalPages after every load.
     */
    private Button nextButton, prevButton;
    /**
     * One Button per numbered page link, in the same order as pageContainer's children;
     * renderStamps reads index i-1 for page i when it reuses existing links instead of rebuilding
     * them.
     */
    private ArrayList<Button> pageButtons;

    // フィルター変数
    private String spId;
    /**
     * Defaults to an empty string when the intent has no "keyword" extra, and is replaced by the
     * search field text in onSearchClicked.
     */
    private String keyword;
    /**
     * Defaults to "11" when the "sz_category" extra is absent; sortOrder defaults to "new" and is
     * later changed only by the sort spinner.
     */
    private String categoryFilter;
    private String sortOrder;

    // スタンプの ID、暗号、カテゴリ配列
    private String[] stampIds;
    /**
     * Parallel to stampItems: index i of each array describes stampItems entry i, and the arrays
     * are handed whole to the detail screen.
     */
    private String[] stampCiphers;
    private String[] stampCategories;

    // カテゴリ配列（名前と値）
    private String[] categoryKeys;
    /**
     * Slot 0 always holds "0" / "全て"; categories read from the API or the preference fill slots
     * from 1 upward.
     */
    private String[] categoryNames;
    /**
     * Fixed length for both category arrays, leaving slots 1 to 3 for parsed categories.
     */
    private int categoryCapacity = 4;

    // 検索レスポンス格納
    private StampCount categoryResponse;
    private StampCount searchResponse;
    /**
     * One response per page slot; index i holds the thumbnail reply for the i-th parsed item.
     */
    private StampCount[] thumbnailResponses;

    // 通常データ
    private List<StampMeta> stampItems = null;
    /**
     * Overwritten from the sp_name, sp_comment and total_count elements of each search response;
     * totalCount is kept as the raw text.
     */
    private String spName = "";
    private String spComment = "";
    private String totalCount = "0";

    /* ON LOAD EVENT
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before the first load so renderStamps can clear and fill it.
        pageButtons = new ArrayList<Button>();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 前の画面で指定したフィルタを保持
        final Intent intent = getIntent();
        // No default is applied, so spId may be null; it is passed unchanged to the search call
        // and the tracking label.
        spId = intent.getStringExtra("sp_id");
        if(intent.getStringExtra("keyword") != null) {
            keyword = intent.getStringExtra("keyword");
        } else {
            keyword = "";
        }
        if(intent.getStringExtra("sz_category") != null) {
            categoryFilter = intent.getStringExtra("sz_category");
        } else {
            categoryFilter = "11";
        }
        if(intent.getStringExtra("sort") != null) {
            sortOrder = intent.getStringExtra("sort");
        } else {
            sortOrder = "new";
        }

        // メッセージ表示部分
        commentView = (TextView) findViewById(R.id.stamp_message);
        countView = (TextView) findViewById(R.id.message);

        // スクロール制御用
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // ページ送り
        pageContainer = (LinearLayout) findViewById(R.id.pageContainer);
        // The first and last page buttons are kept only as locals because renderStamps never
        // changes their state.
        Button firstPage = (Button) findViewById(R.id.gotFirstPage);
        Button lastPage = (Button) findViewById(R.id.gotoLastPage);
        nextButton = (Button) findViewById(R.id.getNextPage);
        prevButton = (Button) findViewById(R.id.getPrevPage);

        // All four buttons share pageClickListener, which tells them apart by view id.
        firstPage.setOnClickListener(pageClickListener);
        lastPage.setOnClickListener(pageClickListener);
        nextButton.setOnClickListener(pageClickListener);
        prevButton.setOnClickListener(pageClickListener);

        // 一覧データ表示
        requestStampList();
    }

    /* ON RESUME EVENT
     */
    @Override
    public void onResume() {

        super.onResume();
        // Does nothing while stampItems is still null on the first resume. On a later resume, such
        // as returning from the detail screen, it redraws the page so favorite marks reread the
        // stored state.
        renderStamps();
    }

    /**
     * ソート用スピナーの設定
     */
    @Override
    protected void initViews() {

        super.initViews();
        spinner.setAdapter(StampUtils.createSortAdapter(this));
        spinner.setOnItemSelectedListener(sortSpinnerListener);
        // Takes the position from the raw "sort" extra, which may be null, rather than from the
        // defaulted sortOrder field; mapping that to a position is left to StampUtils.
        spinner.setSelection(StampUtils.getSortKeyPosition(this, getIntent().getStringExtra("sort")));
    }

    @Override
    protected boolean hasNavigation(){

        return true;
    }

    @Override
    protected boolean hasHomeButton(){

        return true;
    }

    @Override
    protected boolean usesCustomTitle(){

        return true;
    }

    @Override
    protected int getTitleResId() {

        return R.string.app_name;
    }

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_feature_detail;
    }

    @Override
    protected int getSelectedTab(){

        return 1;
    }

    @Override
    protected boolean hasMenuButton(){

        return true;
    }

    @Override
    protected void onSearchClicked(){

        // Empties the page link bar so renderStamps sees a child count that differs from
        // totalPages and rebuilds the links for the new result set.
        pageContainer.removeAllViewsInLayout();
        pageContainer.invalidate();
        pageButtons = null;
        pageButtons = new ArrayList<Button>();

        scrollView.fullScroll(ScrollView.FOCUS_UP);
        // A new search always restarts at page 1 with the typed keyword, while the current
        // category and sort order are kept.
        currentPage = 1;
        keyword = searchField.getText().toString();
        requestStampList();

        // Moves focus to the result count text, away from the search field.
        countView.requestFocus();
    }

    /**
     * ページ送りボタンのクリックイベント
     */
    View.OnClickListener pageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Every branch only sets currentPage; the shared code after the branches scrolls to
            // the top and reloads, even when the page number did not change.
            if(v.getId() == R.id.gotFirstPage) {

                currentPage = 1;

            } else if(v.getId() == R.id.gotoLastPage) {

                // totalPages comes from the total_page element of the last parsed response.
                currentPage = totalPages;

            } else if(v.getId() == R.id.getNextPage) {

                // Clamps at the last page: with currentPage 3 and totalPages 3, the page stays 3
                // and page 3 is fetched again.
                if(currentPage >= totalPages){

                    currentPage = currentPage;
                } else {
                    currentPage++;
                }


            } else if(v.getId() == R.id.getPrevPage) {

                // Clamps at 1, so the previous button on page 1 just reloads page 1.
                if(currentPage <= 1) {
                    currentPage = 1;
                } else {
                    currentPage--;
                }

            } else {

                // Numbered page links carry their page number as an Integer tag set in
                // renderStamps, so any other view id is read as a page link.
                currentPage = Integer.parseInt(v.getTag().toString());
            }

            // ページトップにスクロール
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            // データ読み込み
            requestStampList();
        }
    };

    /**
     * お気に入りボタンのクリックイベント
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the stamp id set in renderStamps. The stored flag (1 or 0) and the
            // button's selected state are flipped together without reloading the list.
            Button button = (Button)v;
            if(StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
                button.setSelected(false);
                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
            } else {
                button.setSelected(true);
                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
            }
        }
    };

    /**
     * ソート用スピナーの選択イベント
     */
    AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            // Only records the new sort key; the order takes effect on the next search or page
            // request, not immediately.
            if(parent.getId() == R.id.spinner_search){
                sortOrder = StampUtils.getSortKey(FeatureDetailActivity.this, pos);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * スタンプのクリックイベント
     */
    View.OnClickListener stampClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the stamp's position in stampItems, so it indexes both stampItems and the
            // parallel ID arrays.
            StampMeta stamp = stampItems.get(Integer.parseInt(v.getTag().toString()));
            // 詳細モーダル表示
            Intent intent = new Intent(FeatureDetailActivity.this, StampDetailActivity.class);
            // 選択されたスタンプの基本データ
            intent.putExtra("sz_id", stamp.getId());
            intent.putExtra("sz_cipher", stamp.getCipher());
            // Sends the category name rather than its key, looked up through the parallel
            // categoryKeys/categoryNames arrays.
            intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
            // The same index into the sz_id_list, sz_cipher_list and sz_category_list arrays sent
            // below.
            intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
            // 表示中スタンプのID一覧
            intent.putExtra("sz_id_list", stampIds);
            intent.putExtra("sz_cipher_list", stampCiphers);
            intent.putExtra("sz_category_list", stampCategories);
            // カテゴリ値/名前の配列
            intent.putExtra("category_key_list", categoryKeys);
            intent.putExtra("category_name_list", categoryNames);
            // 選択されたスタンプのスポット
            intent.putExtra("sp_name", spName);
            // 画面を開く
            startActivity(intent);
        }
    };

    /**
     * スタンプ一覧の取得
     */
    private void requestStampList(){

        // Runs before the loading check, so it is called even when a load is already in progress.
        showRestartDialog();

        // While a task is running, further requests are dropped. A currentPage changed meanwhile
        // is not fetched, and the running response's this_page value can overwrite it.
        if(loading == 0){
            showProgress();
            new LoadStampsTask().execute();
        }
    }

    /**
     * カテゴリ一覧の取得
     */
    protected void loadCategories() {

        // Called from doInBackground, so the blocking API call runs off the UI thread.
        StampDecoApiClient apiClient = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        categoryResponse = apiClient.listDefault();
        // The transform is applied to the response before its result code and body are read.
        transform.transformCategoryList(categoryResponse);

        // Categories are parsed only when the result code is exactly "0" and the body is
        // non-empty; otherwise the arrays are left as they were.
        if(categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {

            XmlPullParser parser = Xml.newPullParser();
            // Counts the completed item elements; each item's ca1_id and ca1_name go to slot
            // count+1 so slot 0 keeps the "全て" entry.
            int count = 0;
            categoryKeys = new String[categoryCapacity];
            categoryNames = new String[categoryCapacity];
            categoryKeys[0] = "0";
            categoryNames[0] = "全て";
            String categoryLabel = "";

            try {

                parser.setInput(new StringReader(categoryResponse.getBody()));
                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if(eventType == XmlPullParser.START_TAG) {

                        if(parser.getName().equals("ca1_id")){
                            categoryKeys[count+1] = parser.nextText();
                        }else if(parser.getName().equals("ca1_name")){
                            categoryNames[count+1] = parser.nextText();
                        }
                    }

                    if(eventType == XmlPullParser.END_TAG) {

                        if(parser.getName().equals("item")){
                            // Appends "key__name__" per item. For example, items 5/A and 7/B give
                            // "5__A__7__B__", the form LoadStampsTask splits back into the arrays.
                            categoryLabel += categoryKeys[count+1] + "__" + categoryNames[count+1] + "__";
                            count++;
                        }
                    }

                    eventType = parser.next();
                }
                // Reached only if the whole body parses without an exception; after a failure
                // nothing is cached and the next load calls the API again.
                putPreference("m_category", categoryLabel);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取得スタンプを画面にはりつける
     */
    protected void renderStamps() {

        // stampItems stays null until the first fetch finishes, so earlier calls draw nothing.
        if(stampItems != null) {

            if(currentPage == 1){
                // Sent whenever page 1 is drawn, including redraws from onResume, with the label
                // "[spId:spName]".
                StampUtils.trackEvent(getApplicationContext(), "FEATURE", "DISPLAY", "[" + spId + ":" + spName + "]", null);
            }

            // スタンプ関連変数の宣言
            stampIds = null;
            stampCiphers = null;
            stampCategories = null;

            // Rebuilt on every render, sized to the current page's items.
            stampIds = new String[stampItems.size()];
            stampCiphers = new String[stampItems.size()];
            stampCategories = new String[stampItems.size()];

            for(int i = 0; i < stampItems.size(); i++){

                StampMeta stamp = stampItems.get(i);
                stampIds[i] = stamp.getId();
                stampCiphers[i] = stamp.getCipher();
                stampCategories[i] = stamp.getCategory();
            }

            // ページリンク
            if(pageContainer.getChildCount() != totalPages) {
                // The link bar is rebuilt only when its child count differs from totalPages, such
                // as on the first render or after onSearchClicked emptied it. Each link is tagged
                // with its Integer page number and the current page's link is disabled.
                pageContainer.removeAllViews();
                pageButtons.clear();

                for(int i = 1; i <= totalPages; i++){

                    View view = inflater.inflate(R.layout.list_page_link, null);
                    Button pageLink = (Button) view.findViewById(R.id.pageButton);
                    pageLink.setText(i+"");
                    pageLink.setTag(i);
                    pageLink.setOnClickListener(pageClickListener);

                    if(i == currentPage){
                        pageLink.setEnabled(false);
                    } else {
                        pageLink.setEnabled(true);
                    }

                    pageContainer.addView(view);
                    pageButtons.add(pageLink);
                }

                // The cast requires pageContainer's direct parent to be a HorizontalScrollView;
                // after a rebuild the bar returns to its start.
                HorizontalScrollView scrollParent = (HorizontalScrollView) pageContainer.getParent();
                scrollParent.scrollTo(0, 0);

            } else {

                for(int i = 1; i <= totalPages; i++){

                    // Existing links are reused and only their enabled state changes, so the tag
                    // and listener set at build time remain.
                    Button pageLink = pageButtons.get(i-1);

                    if(pageLink != null) {

                        if(i == currentPage){

                            pageLink.setEnabled(false);
                        } else {

                            pageLink.setEnabled(true);
                        }
                    }
                }

                HorizontalScrollView scrollParent = (HorizontalScrollView) pageContainer.getParent();
                // Scrolls so the current link sits about two links from the left, assuming 40dp
                // per link. Page 5 gives (5-3)*px(40dp), 80dp of offset; pages 1 and 2 give a
                // negative x, which HorizontalScrollView clamps to 0.
                scrollParent.scrollTo((currentPage-3)*(StampUtils.dpToPx(getApplicationContext(), 40.0F)), 0);
            }

            // 前ページ/次ページリンクの設定
            if(currentPage <= 1) {
                prevButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
            }

            // With totalPages 0 or on the last page, next is disabled.
            if(currentPage < totalPages) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }

            // ヘッダー
            setTitleText(spName);

            // メッセージの表示
            commentView.setText(spComment);
            if(keyword != null && keyword.length() > 0) {
                // Builds "全 N 件 / sort name / keyword"; with totalCount "25" and no keyword, the
                // text ends after the sort name.
                countView.setText("全 " + totalCount + " 件 / " + StampUtils.getSortNameByKey(this, sortOrder) + " / " + keyword);
            } else {
                countView.setText("全 " + totalCount + " 件 / " + StampUtils.getSortNameByKey(this, sortOrder));
            }

            // 対象が無い場合の処理
            LinearLayout notfoundMessage = (LinearLayout) findViewById(R.id.notfound);
            // Shown whenever the page has no items, including when fetchStamps found no result
            // code "0" or an empty body.
            if(stampItems.size() == 0){
                notfoundMessage.setVisibility(View.VISIBLE);
            } else {
                notfoundMessage.setVisibility(View.GONE);
            }

            // スタンプ表示コンテナ情報の取得
            LinearLayout container = (LinearLayout) findViewById(R.id.container);

            // スタンプコンテナの初期化
            container.removeAllViews();

            // 表示用のレイアウト
            LinearLayout containerRow = null;

            // スタンプを１つずつ表示していく
            for(int i = 0; i< stampItems.size(); i++){

                // Each cell has its own try, so one failing stamp is skipped while the row-closing
                // check below still runs for that index.
                try {

                    // 1行４つの表示(0,4,8...になったら初期化)
                    if(i%4 == 0){

                        // A new row starts at indexes 0, 4, 8 and so on, giving four stamps per
                        // row.
                        containerRow = new LinearLayout(this);
                        containerRow.setOrientation(LinearLayout.HORIZONTAL);
                        containerRow.setGravity(Gravity.CENTER_HORIZONTAL);

                        // マージンを設定
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        // 10dp above and below each row, converted to pixels for this display.
                        layoutParams.setMargins(0, StampUtils.dpToPx(this, 10.0F), 0, StampUtils.dpToPx(this, 10.0F));
                        containerRow.setLayoutParams(layoutParams);
                    }

                    // 1行ごとに仕切り線を追加
                    if(i >= 4 && i%4 == 0){

                        // Inserted before every row after the first, at indexes 4, 8 and so on, so
                        // no separator precedes the top row.
                        View line = inflater.inflate(R.layout.list_stamp_line, null);
                        container.addView(line);
                    }

                    // xmlファイルを取得
                    View view = inflater.inflate(R.layout.list_stamp, null);

                    // スタンプデータを取得（base64デコード後にリサイズ）
                    StampMeta stamp = stampItems.get(i);

                    // The thumbnail field holds only the padded Base64 set in fetchStamps. A stamp
                    // without a thumbnail has no thumbnail data here, so its decode throws and that cell is
                    // skipped by the catch.
                    byte[] binaryData = Base64.decode(stamp.getThumbnail(), Base64.DEFAULT);
                    InputStream inputStream = new ByteArrayInputStream(binaryData);

                    // BitmapFactory returns null for undecodable bytes, and createScaledBitmap
                    // then throws, so the cell is dropped by the catch.
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    // Both width and height come from thumbnailSizeDp, so every thumbnail
                    // becomes square whatever its source ratio.
                    Bitmap stampImage = Bitmap.createScaledBitmap(image, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);

                    ImageButton stampBtn = (ImageButton) view.findViewById(R.id.stamp_button);

                    // Glide loads the already scaled bitmap into the image button with a
                    // cross-fade.
                    RequestBuilder<Drawable> request = Glide.with(this).load(stampImage).apply(new RequestOptions());
                    request.transition(DrawableTransitionOptions.withCrossFade());
                    request.into(stampBtn);

                    // インデックス値のセット
                    stampBtn.setTag(i);
                    stampBtn.setOnClickListener(stampClickListener);

                    // お気に入りボタン
                    Button favoriteBtn = (Button) view.findViewById(R.id.favorite_button);
                    favoriteBtn.setTag(stamp.getId());
                    favoriteBtn.setOnClickListener(favoriteClickListener);
                    // The selected state is reread from storage on every render, so changes made
                    // on the detail screen show after onResume.
                    if(StampUtils.isFavorite(this, stamp.getId())){
                        favoriteBtn.setSelected(true);
                    }else{
                        favoriteBtn.setSelected(false);
                    }

                    // １行にスタンプをセット
                    containerRow.addView(view);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 4つ目のスタンプ、または最後のスタンプの後は行をコンテナに追加
                if(i%4 == 3 || stampItems.size() == i+1){
                    // Closes a row after its fourth stamp or after the last stamp. For example,
                    // with 6 items the rows are added at i=3 and i=5.
                    container.addView(containerRow);
                }
            }
        }
    }

    /**
     * リクエストを実行するAsyncTaskクラス
     */
    public class LoadStampsTask extends AsyncTask<String, Integer, Long> {

        @Override
        protected Long doInBackground(String... params) {

            // Set here in the background step; onPostExecute clears it on the UI thread.
            loading = 1;

            // 保存済みカテゴリの取り出し
            String cachedValues = getPreference("m_category");

            // The cached string alternates keys and names. For example, "5__A__7__B__" splits to
            // [5, A, 7, B] because trailing empty strings are dropped, giving keys[1]=5,
            // names[1]=A, keys[2]=7 and names[2]=B.
            if(cachedValues != null && cachedValues.length() >= 1) {

                String[] categoryArray = cachedValues.split("__");

                categoryKeys = new String[categoryCapacity];
                categoryNames = new String[categoryCapacity];
                categoryKeys[0] = "0";
                categoryNames[0] = "全て";

                for (int i = 0; i < categoryArray.length; i++) {

                    if (i % 2 == 0) {
                        categoryKeys[i / 2 + 1] = categoryArray[i];
                    } else {
                        categoryNames[i / 2 + 1] = categoryArray[i];
                    }
                }

            } else if(categoryKeys == null) {

                // Categories are fetched from the API only when there is no cached string and the
                // arrays have never been filled.
                loadCategories();
            }

            // Uses the field values as they stand now; fetchStamps may then overwrite currentPage
            // from the response's this_page.
            fetchStamps(spId, keyword, categoryFilter, sortOrder, currentPage);

            return null;
        }

        /**
         * 通信処理が行われた後の画面処理
         */
        @Override
        protected void onPostExecute(Long result) {

            // スタンプを貼り付ける処理
            renderStamps();
            // Draws the results first, then hides the progress indicator, then reopens loading so
            // requestStampList can start another task.
            dismissProgress();
            loading = 0;
        }
    }

    /**
     * スタンプ一覧の取得
     */
    protected void fetchStamps(String spId, String keyword, String categoryFilter, String sortOrder, int currentPage) {

        // Replaced by an empty list on every fetch, so a failed or empty response renders as an
        // empty page.
        stampItems = null;
        stampItems = new ArrayList<StampMeta>();

        // スタンプ取得
        StampDecoApiClient apiClient = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // A blocking call made on the task's background thread, asking for pageSize (12) items of
        // the given page.
        searchResponse = apiClient.searchBySpKeyword(spId, keyword, categoryFilter, sortOrder, currentPage, pageSize);
        transform.transformStampList(searchResponse);

        // Items are only parsed when the result code is exactly "0" and the body is non-empty.
        // Otherwise stampItems stays empty, and the notfound panel is shown.
        if(searchResponse.getResultCode().equals("0") && searchResponse.getBody().length() > 0) {

            XmlPullParser parser = Xml.newPullParser();
            // Scratch arrays indexed by item position; each field read inside an item goes to slot
            // count.
            String[] thumbnails = new String[pageSize];
            String[] ids = new String[pageSize];
            String[] ciphers = new String[pageSize];
            String[] categories = new String[pageSize];
            thumbnailResponses = new StampCount[pageSize];

            try {

                // スタンプ一覧情報
                parser.setInput(new StringReader(searchResponse.getBody()));
                int eventType = parser.getEventType();
                // Number of completed item elements so far; it advances only on an item end tag.
                int count = 0;

                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if(eventType == XmlPullParser.START_TAG) {

                        switch (parser.getName()) {

                            // 基本データの抽出
                            case "sp_name":
                                spName = parser.nextText();
                                break;

                            case "sp_comment":
                                spComment = parser.nextText();
                                break;

                            case "total_count":
                                totalCount = parser.nextText();
                                break;

                            case "total_page":
                                // A non-numeric value throws into the catch below, which ends
                                // parsing but keeps the items already added.
                                totalPages = Integer.parseInt(parser.nextText());
                                break;

                            case "this_page":
                                // The parameter of the same name shadows the field, so this. is
                                // needed to store the server's page number in the field.
                                this.currentPage = Integer.parseInt(parser.nextText());
                                break;

                            case "start_count":
                                // start_count and end_count are parsed but their values are
                                // discarded.
                                Integer.parseInt(parser.nextText());
                                break;

                            case "end_count":
                                Integer.parseInt(parser.nextText());
                                break;

                            // ここからスタンプに関するデータ群
                            case "sz_id":
                                ids[count] = parser.nextText();
                                break;

                            case "sz_thumbnail_file":
                                thumbnails[count] = parser.nextText();
                                break;

                            case "sz_cipher":
                                ciphers[count] = parser.nextText();
                                break;

                            case "sz_category":
                                categories[count] = parser.nextText();
                                break;
                        }
                    }

                    // 最後にカウントアップ
                    if(eventType == XmlPullParser.END_TAG) {

                        if(parser.getName().equals("item")){

                            // Each item becomes a StampMeta from its id, cipher and category; the
                            // thumbnail is filled in later by the loop below.
                            StampMeta stamp = new StampMeta();

                            stamp.setId(ids[count]);
                            stamp.setCipher(ciphers[count]);
                            stamp.setCategory(categories[count]);

                            stampItems.add(stamp);

                            count++;
                        }
                    }

                    eventType = parser.next();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // スタンプデータを取得して格納
            if(thumbnails.length > 0) {

                // Null slots are skipped, so thumbnails are fetched only for the items that carried
                // a sz_thumbnail_file. Index i matches the i-th stampItems entry.
                for (int i = 0; i < thumbnails.length; i++) {

                    if(thumbnails[i] == null){
                        continue;
                    }

                    // Thumbnails are requested one at a time in item order, each as its own
                    // blocking call.
                    thumbnailResponses[i] = apiClient.getThumbnail(thumbnails[i]);
                    transform.transformThumbnail(thumbnailResponses[i]);

                    // Stays empty when the body has no data element, and then the stamp gets no
                    // thumbnail.
                    String base64Data = "";

                    if(thumbnailResponses[i].getBody().length() > 0) {

                        XmlPullParser dataParser = Xml.newPullParser();

                        try {

                            dataParser.setInput(new StringReader(thumbnailResponses[i].getBody()));
                            int eventType = dataParser.getEventType();

                            while (eventType != XmlPullParser.END_DOCUMENT) {

                                if(eventType == XmlPullParser.START_TAG) {

                                    if(dataParser.getName().equals("data")){

                                        // If several data elements appear, the last one wins.
                                        base64Data = dataParser.nextText();
                                    }
                                }

                                eventType = dataParser.next();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(base64Data.length() > 0) {

                            // Drops the first six characters, then pads with "=" to a multiple of
                            // four. For example, 16 characters of data leave 10, 10 % 4 = 2, and
                            // "==" is appended to reach 12.
                            String thumbnail = base64Data.substring(6);
                            int mod = thumbnail.length() % 4;

                            if (mod != 0) {

                                for (int t = 0; t < (4 - mod); t++) {
                                    thumbnail = thumbnail.concat("=");

                                }
                            }

                            // 設定
                            stampItems.get(i).setThumbnail(thumbnail);
                        }
                    }
                }
            }
        }
    }
}
