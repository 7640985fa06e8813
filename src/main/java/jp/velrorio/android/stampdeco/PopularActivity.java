/*
 * Shows a paged ranking of stamps, four to a row, with numbered page buttons,
 * first/previous/next/last buttons, favorite toggles and a tap-through to the detail screen. A
 * PopularLoadTask fills the category key/name arrays from a saved preference or the API and
 * fetches one page of stamp XML plus one Base64 thumbnail per stamp. Its onPostExecute then calls
 * renderStamps on the UI thread. The task and the UI share the fields currentPage, totalPages,
 * stamps and the category arrays, and the loading flag stops loadStamps from starting another task
 * while one is marked as running. Page clicks change currentPage and call loadStamps again, and
 * the fetch may overwrite currentPage and totalPages with the server's values.
 */
package jp.velrorio.android.stampdeco;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class PopularActivity extends StampBaseActivity {
    /**
     * Stamps of the page being shown. fetchStamps replaces this list on the worker thread, and
     * renderStamps and stampClickListener read it on the UI thread. While it is null, before the
     * first fetch, renderStamps returns at once.
     */
    private List<StampMeta> stamps = null;
    /**
     * Parallel arrays of categoryCount entries. Slot 0 is the fixed entry with key "0", and slots
     * 1 to 3 take key/name pairs from the preference or the category XML. Both arrays are passed
     * whole to the detail screen.
     */
    private String[] categoryKeys;
    private String[] categoryNames;

    /**
     * Per-stamp arrays rebuilt by each render, so index i in each matches stamps.get(i) and the
     * tag on the i-th image button.
     */
    private String[] stampIds;
    private String[] stampCiphers;
    private String[] stampCategories;

    private LayoutInflater inflater;

    private int totalPages = 0;
    /**
     * pageSize is the page size sent to the API and the capacity of the parse arrays in
     * fetchStamps. It also drives the rank and title numbers.
     */
    private int pageSize = 12;
    /**
     * Sizes the category arrays, leaving three slots after the fixed first entry.
     */
    private int categoryCount = 4;
    private int currentPage = 1;
    /**
     * While this is 1, the group arithmetic in renderStamps and fetchStamps reduces to the plain
     * page: startNum is currentPage - 1 and the thumbnail position is i.
     */
    private int pagesPerGroup = 1;

    private ScrollView scrollView;
    private LinearLayout pageButtonContainer;
    private ArrayList<Button> pageButtons;

    /**
     * Latest raw responses. thumbnailResponses holds one entry per thumbnail request of the latest
     * fetch, in item order.
     */
    private StampCount stampResponse = null;
    private StampCount[] thumbnailResponses = null;
    private StampCount categoryResponse = null;

    private Button previousPageButton;
    private Button nextPageButton;

    /**
     * Sent as the category in both fetch modes. onCreate replaces it with the sz_category extra
     * when that extra is present and non-empty.
     */
    private String categoryFilter = "11";
    private int searchType = 1;

    /**
     * Set to 1 at the start of doInBackground and back to 0 at the end of onPostExecute.
     * loadStamps starts a task only while it is 0.
     */
    int loading = 0;

    /**
     * These overrides configure the base activity: navigation shown, no home button, a custom
     * title from R.string.top_popular, layout R.layout.popular and tab 3 selected.
     */
    @Override
    protected boolean hasNavigation() {
        return true;
    }

    @Override
    protected boolean hasHomeButton() {
        return false;
    }

    @Override
    protected boolean usesCustomTitle() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.top_popular;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.popular;
    }

    @Override
    protected int getSelectedTab() {
        return 3;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The page extra defaults to 1. A later fetch may replace currentPage with the server's
        // this_page value.
        currentPage = intent.getIntExtra("page", 1);

        categoryFilter = intent.getStringExtra("sz_category");
        if (categoryFilter == null || categoryFilter.isEmpty()) {
            categoryFilter = "11";
        }

        pageButtons = new ArrayList<Button>();

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        pageButtonContainer = (LinearLayout)findViewById(R.id.pageButtonContainer);

        Button firstPageButton = (Button)findViewById(R.id.firstPageButton);
        Button lastPageButton = (Button)findViewById(R.id.lastPageButton);
        nextPageButton = (Button)findViewById(R.id.nextPageButton);
        previousPageButton = (Button)findViewById(R.id.previousPageButton);

        // All four fixed buttons share pageClickListener, which tells them apart by view id.
        firstPageButton.setOnClickListener(pageClickListener);
        lastPageButton.setOnClickListener(pageClickListener);
        nextPageButton.setOnClickListener(pageClickListener);
        previousPageButton.setOnClickListener(pageClickListener);

        // The grid stays empty until the background task started here reaches onPostExecute.
        loadStamps();
    }

    /**
     * Calls showRestartDialog on every request, then starts a PopularLoadTask with the progress
     * indicator only when loading is 0. A request made while loading is 1 starts no task.
     */
    private void loadStamps() {
        showRestartDialog();

        if (loading == 0) {
            showProgress();

            new PopularLoadTask().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed to show a confirmation dialog. Other keys return false
        // without reaching the superclass handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                dialog.setMessage(getString(R.string.exit_message));
                dialog.setPositiveButton(getString(R.string.exit_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton){
                                // Exit button tap

                                Intent intent = new Intent(PopularActivity.this, TopActivity.class);
                                startActivity(intent);
                                // TopActivity is started in every case, but this activity finishes
                                // only when it was neither started nor picked from another app.
                                if (!isStartedFromOtherApp() && !isPickedFromOtherApp()) {
                                    finish();
                                }
                            }
                        });
                // A null listener on the cancel button only closes the dialog.
                dialog.setNegativeButton(getString(R.string.exit_cancel), null);
                dialog.show();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on the worker thread when no category preference exists and no categories are loaded
     * yet. It fills the arrays only when the transformed response has result code "0" and a
     * non-empty body. Otherwise categoryKeys keeps its previous value, which may be null.
     */
    protected void loadCategories() {
        StampDecoApiClient apiClient = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // カテゴリ一覧を取得
        categoryResponse = apiClient.listDefault();
        transform.transformCategoryList(categoryResponse);

        if (categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {
            // ロードに成功

            // カテゴリ一覧を解析

            XmlPullParser xmlPullParser = Xml.newPullParser();
            // index counts finished item elements, so the ca1_id and ca1_name of the first item go
            // to slot 1 and those of the next item to slot 2. A value from a fourth item throws
            // inside the try, which stops the parse and keeps the earlier slots.
            int index = 0;

            categoryKeys = new String[categoryCount];
            categoryNames = new String[categoryCount];

            categoryKeys[0] = "0";
            categoryNames[0] = "全て";

            try {
                xmlPullParser.setInput(new StringReader(categoryResponse.getBody()));

                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (xmlPullParser.getName().equals("ca1_id")) {
                            categoryKeys[index + 1] = xmlPullParser.nextText();
                        } else if (xmlPullParser.getName().equals("ca1_name")) {
                            categoryNames[index + 1] = xmlPullParser.nextText();
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("item")) {
                        index++;
                    }

                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread after each fetch. It rebuilds the per-stamp arrays, matches the pager
     * buttons and title to currentPage and totalPages, then rebuilds the grid four stamps per row.
     */
    protected void renderStamps() {
        if (stamps == null) {
            return;
        }

        stampIds = null;
        stampCiphers = null;
        stampCategories = null;

        stampIds = new String[stamps.size()];
        stampCiphers = new String[stamps.size()];
        stampCategories = new String[stamps.size()];

        for (int i = 0; i < stamps.size(); i++) {
            StampMeta stamp = stamps.get(i);
            stampIds[i] = stamp.getId();
            stampCiphers[i] = stamp.getCipher();
            stampCategories[i] = stamp.getCategory();
        }

        // The numbered page buttons are inflated anew when their number is not totalPages, as on
        // the first render. Other renders only change which one is disabled. The disabled button
        // marks the current page.
        if (pageButtonContainer.getChildCount() != totalPages) {
            pageButtonContainer.removeAllViews();
            pageButtons.clear();
            for (int i = 1; i <= totalPages; i++) {
                View pageButtonView = inflater.inflate(R.layout.page_button, null);
                Button button = (Button) pageButtonView.findViewById(R.id.page_button);

                button.setText("" + i);
                // The tag holds the page number that pageClickListener parses for numbered
                // buttons.
                button.setTag(i);
                button.setOnClickListener(pageClickListener);

                if (i == currentPage) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }

                pageButtonContainer.addView(pageButtonView);
                pageButtons.add(button);
            }

            // A rebuilt pager starts scrolled to the left edge.
            HorizontalScrollView scrollParent = (HorizontalScrollView) pageButtonContainer.getParent();

            scrollParent.scrollTo(0, 0);

        } else {
            for (int i = 1; i <= totalPages; i++) {
                // pageButtons matches the container's children in this branch, so index i - 1 is
                // the button for page i.
                Button button = pageButtons.get(i - 1);
                if (button != null) {
                    if (i == currentPage) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }
                }
            }

            HorizontalScrollView scrollParent = (HorizontalScrollView) pageButtonContainer.getParent();
            // Scrolls 40 dp per page so the current button sits two places from the left; page 5
            // gives 40 × 2 = 80 dp. Pages 1 and 2 give negative offsets, which
            // HorizontalScrollView clamps to 0.
            scrollParent.scrollTo(StampUtils.dpToPx(getApplicationContext(),40) * (currentPage - 3), 0);
        }

        // Previous is off on page 1 and next is off from the last page on, the same bounds
        // pageClickListener applies.
        if (currentPage <= 1) {
            previousPageButton.setEnabled(false);
        } else {
            previousPageButton.setEnabled(true);
        }

        if (currentPage < totalPages) {
            nextPageButton.setEnabled(true);
        } else {
            nextPageButton.setEnabled(false);
        }

        // With pageSize 12 and pagesPerGroup 1, page 3 gives startNum 2 and a title range of 25 to
        // 36, even when the page holds fewer stamps.
        int startNum = ((currentPage - 1) / pagesPerGroup) * pagesPerGroup;

        setTitleText(getString(R.string.top_popular) + " ( " + (startNum * pageSize + 1) + " ～ " + currentPage * pageSize + " 件目)");

        LinearLayout nullLayout = (LinearLayout) findViewById(R.id.null_layout);

        // An empty list shows the null layout in place of stamps.
        if (stamps.size() == 0) {
            nullLayout.setVisibility(View.VISIBLE);

        } else {
            nullLayout.setVisibility(View.GONE);

        }

        LinearLayout stampLayout = (LinearLayout) findViewById(R.id.stamp_layout);

        stampLayout.removeAllViews();

        // A row is created at indices 0, 4 and 8 and added to stampLayout after its fourth stamp
        // or after the last stamp, so 10 stamps give rows of 4, 4 and 2.
        LinearLayout row = null;
        for (int i = 0; i < stamps.size(); i++) {
            try {
                if (i % 4 == 0) {
                    row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_HORIZONTAL);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    params.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
                    row.setLayoutParams(params);
                }
                // A divider is added before every row except the first, so dividers sit only
                // between rows.
                if (i >= 4 && i % 4 == 0) {
                    // Horizontal line
                    View dividerView = inflater.inflate(R.layout.stamp_divider, null);
                    stampLayout.addView(dividerView);
                }

                View stampView = inflater.inflate(R.layout.recommended_stamp, null);

                // 順位（1ページ目だけ）
                if (currentPage == 1) {
                    // Only positions 0 to 2 of page 1 get a medal image. Other positions leave
                    // image_rank untouched.
                    ImageView rankImageView = (ImageView) stampView.findViewById(R.id.image_rank);

                    if (i == 0) {
                        rankImageView.setVisibility(View.VISIBLE);
                        rankImageView.setImageResource(R.drawable.rank_1);
                    } else if (i == 1) {
                        rankImageView.setVisibility(View.VISIBLE);
                        rankImageView.setImageResource(R.drawable.rank_2);
                    } else if (i == 2) {
                        rankImageView.setVisibility(View.VISIBLE);
                        rankImageView.setImageResource(R.drawable.rank_3);
                    }
                }

                // 順位
                TextView rankTextView = (TextView) stampView.findViewById(R.id.text_rank);
                // Overall rank from page and position: page 2 with i = 0 gives (2 - 1) × 12 + 0 +
                // 1 = 13.
                rankTextView.setText(((currentPage - 1 )* pageSize + i + 1) + "位");

                StampMeta stamp = stamps.get(i);

                // The thumbnail is the padded Base64 text set in fetchStamps. If it is null or fails
                // to decode, the exception is caught and only this stamp is skipped.
                Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(stamp.getThumbnail(), Base64.DEFAULT)));
                // thumbnailSizeDp is converted to pixels for both sides, so the bitmap is scaled
                // to a square without filtering.
                bmp = Bitmap.createScaledBitmap(bmp, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);

                ImageButton imageButton = (ImageButton) stampView.findViewById(R.id.button);

                RequestOptions options = new RequestOptions();

                // Glide receives the already scaled bitmap and cross-fades it into the button.
                Glide.with(this)
                        .load(bmp)
                        .apply(options)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageButton);

                // The image button's tag is the stamp's index in stamps, which stampClickListener
                // reads. The favorite button is tagged with the stamp id.
                imageButton.setTag(i);
                imageButton.setOnClickListener(stampClickListener);

                Button favoriteButton = (Button) stampView.findViewById(R.id.favorite);
                favoriteButton.setTag(stamp.getId());
                favoriteButton.setOnClickListener(favoriteClickListener);

                if (StampUtils.isFavorite(this, stamp.getId())) {
                    favoriteButton.setSelected(true);
                } else {
                    favoriteButton.setSelected(false);
                }

                row.addView(stampView);

                // The Base64 text is cleared once the bitmap exists, so the list no longer holds
                // the string.
                stamp.setThumbnail(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if ( i % 4 == 3 || stamps.size() == (i + 1)) {
                stampLayout.addView(row);
            }
        }
    }

    /**
     * Loads categories and one page of stamps off the UI thread, then renders on it. The
     * parameters and progress are unused, and doInBackground always returns null.
     */
    public class PopularLoadTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            loading = 1;

            // The m_category preference alternates key and name joined by "__". i / 2 + 1 maps
            // them into slots, so a__A__b__B puts a/A in slot 1 and b/B in slot 2.
            String categoryString = getPreference("m_category");

            if (categoryString != null && categoryString.length() >= 1) {
                String[] categoryListArray = categoryString.split("__");

                categoryKeys = new String[categoryCount];
                categoryNames = new String[categoryCount];

                categoryKeys[0] = "0";
                categoryNames[0] = "全て";

                for (int i = 0; i < categoryListArray.length; i++) {
                    if (i % 2 == 0) {
                        categoryKeys[i / 2 + 1] = categoryListArray[i];
                    } else {
                        categoryNames[i / 2 + 1] = categoryListArray[i];
                    }
                }
            } else if (categoryKeys == null) {
                loadCategories();
            }

            // fetchStamps receives the field values, and its parse writes this_page and total_page
            // back into the fields.
            fetchStamps(categoryFilter, currentPage);

            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread. The flag is cleared only after the grid and the progress
            // indicator are updated.
            renderStamps();

            dismissProgress();

            loading = 0;
        }
    }

    /**
     * Replaces stamps with a new empty list first, so a failed or empty response leaves an empty
     * list and renderStamps shows the null layout. totalPages then keeps its previous value.
     */
    protected void fetchStamps(String categoryFilter, int currentPage) {
        stamps = null;

        stamps = new ArrayList<StampMeta>();

        StampDecoApiClient apiClient = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // searchType 1 lists the category given as categoryFilter. Any other value runs a text search
        // with an empty keyword, using the category and the sort key at index 1 as the sort.
        if (searchType == 1) {
            // 全一覧

            stampResponse = apiClient.listByCategory(categoryFilter, currentPage, pageSize);

        } else {
            // 文字検索

            stampResponse = apiClient.searchByKeywordCategorySort("", categoryFilter, StampUtils.getSortKey(this, 1), currentPage, pageSize);
        }

        // transformStampList is applied to the response before its result code and body are
        // checked.
        transform.transformStampList(stampResponse);

        if (stampResponse.getResultCode().equals("0") && stampResponse.getBody().length() > 0) {
            // 取得に成功
            XmlPullParser xmlPullParser = Xml.newPullParser();

            // These arrays collect each item's fields by index and hold at most pageSize items. A
            // field of a thirteenth item throws inside the try, which ends the parse and keeps the
            // first twelve stamps.
            String[] thumbnails = new String[pageSize];
            String[] szIdList = new String[pageSize];
            String[] szCipherList = new String[pageSize];
            String[] szCategoryList = new String[pageSize];

            thumbnailResponses = new StampCount[pageSize];

            int index = 0;

            try {
                xmlPullParser.setInput(new StringReader(stampResponse.getBody()));

                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        switch (xmlPullParser.getName()) {

                            // ページャー関連
                            case "this_page":
                                // The parameters shadow the fields, so this. targets the fields.
                                // The server's page number replaces the requested one.
                                this.currentPage = Integer.parseInt(xmlPullParser.nextText());
                                break;
                            case "total_page":
                                this.totalPages = Integer.parseInt(xmlPullParser.nextText());
                                // The cap of 100 bounds how many page buttons renderStamps
                                // inflates.
                                if (totalPages > 100) {
                                    totalPages = 100;
                                }
                                break;
                            case "total_count":
                                // These counts are read to move the parser on and then discarded.
                                // A non-numeric start or end count throws and ends the parse.
                                xmlPullParser.nextText();
                                break;
                            case "start_count":
                                Integer.parseInt(xmlPullParser.nextText());
                                break;
                            case "end_count":
                                Integer.parseInt(xmlPullParser.nextText());
                                break;

                            // スタンプ
                            case "sz_id":
                                szIdList[index] = xmlPullParser.nextText();
                                break;
                            case "sz_thumbnail_file":
                                thumbnails[index] = xmlPullParser.nextText();
                                break;
                            case "sz_cipher":
                                szCipherList[index] = xmlPullParser.nextText();
                                break;
                            case "sz_category":
                                szCategoryList[index] = xmlPullParser.nextText();
                                break;
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("item")) {

                        // Each closing item tag turns the collected fields into a StampMeta. The
                        // thumbnail path stays in thumbnails[index] for the loop below.
                        StampMeta stamp = new StampMeta();
                        stamp.setId(szIdList[index]);
                        stamp.setCipher(szCipherList[index]);
                        stamp.setCategory(szCategoryList[index]);
                        stamps.add(stamp);

                        index++;
                    }

                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // サムネイル
            if (thumbnails.length > 0) {
                // The loop stops at the first item without a thumbnail path, so later paths are
                // not requested. i is both the item index and the request index.
                for (int i = 0; i < thumbnails.length && thumbnails[i] != null; i++) {
                    thumbnailResponses[i] = apiClient.getThumbnail(thumbnails[i]);
                    transform.transformThumbnail(thumbnailResponses[i]);

                    if (thumbnailResponses[i].getResultCode().equals("0") && thumbnailResponses[i].getBody().length() > 0) {
                        // ロードに成功

                        // サムネイル情報を解析
                        XmlPullParser thumbnailXmlPullParser = Xml.newPullParser();

                        try {
                            thumbnailXmlPullParser.setInput(new StringReader(thumbnailResponses[i].getBody()));
                            String thumbnail = "";
                            int thumbEventType = thumbnailXmlPullParser.getEventType();
                            while (thumbEventType != XmlPullParser.END_DOCUMENT) {
                                if (thumbEventType == XmlPullParser.START_TAG) {
                                    // If several data elements appear, the last one is kept.
                                    if (thumbnailXmlPullParser.getName().equals("data")) {
                                        thumbnail = thumbnailXmlPullParser.nextText();
                                    }
                                }

                                thumbEventType = thumbnailXmlPullParser.next();
                            }

                            // 先頭6文字を除去し、長さが4の倍数になるまで "=" を補う
                            if (thumbnail.length() > 0) {
                                // Example: text of length 16 leaves 10 after stripping, 10 % 4 is
                                // 2, and two "=" bring it to 12. Text of 1 to 5 characters makes
                                // substring throw, so that stamp keeps no thumbnail.
                                thumbnail = thumbnail.substring(6);

                                int baseLength = 4;
                                int currLength = thumbnail.length();

                                if ((currLength % baseLength) != 0) {
                                    for (int j = 0; j < (baseLength - (currLength % baseLength)); j++) {
                                        thumbnail += "=";
                                    }
                                }

                                // サムネイルをセット
                                int fixedPage = this.currentPage % pagesPerGroup == 0 ? pagesPerGroup : this.currentPage % pagesPerGroup;

                                // Any page % 1 is 0, so fixedPage is 1 while pagesPerGroup is 1,
                                // and arrayPos is just i, the index the item got in stamps.
                                int arrayPos = (fixedPage - 1) * pageSize + i;

                                stamps.get(arrayPos).setThumbnail(thumbnail);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets currentPage from the pressed button, scrolls the list to the top and requests a reload.
     * Numbered buttons reach the last branch, which parses the page number from their tag.
     */
    View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.firstPageButton) {
                currentPage = 1;
            } else if (v.getId() == R.id.lastPageButton) {
                currentPage = totalPages;
            } else if (v.getId() == R.id.nextPageButton) {
                // Next and previous keep the page within 1 to totalPages even when their buttons
                // are enabled.
                currentPage = currentPage < totalPages ? currentPage + 1 : currentPage;
            } else if (v.getId() == R.id.previousPageButton) {
                currentPage = currentPage > 1 ? currentPage - 1 : 1;
            } else {
                currentPage = Integer.parseInt(v.getTag().toString());
            }

            scrollView.fullScroll(ScrollView.FOCUS_UP);

            loadStamps();
        }
    };

    /**
     * The tag is the index into stamps. The detail screen receives the chosen stamp, its position
     * as show_stamp_number, the page's id, cipher and category arrays, and both category arrays.
     */
    View.OnClickListener stampClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            StampMeta stamp = stamps.get(Integer.parseInt(v.getTag().toString()));

            Intent intent = new Intent(PopularActivity.this, StampDetailActivity.class);

            intent.putExtra("sz_id", stamp.getId());
            intent.putExtra("sz_cipher", stamp.getCipher());
            // Carries what StampUtils.lookupByKey returns for the stamp's category over the two
            // category arrays.
            intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
            intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
            intent.putExtra("sz_id_list", stampIds);
            intent.putExtra("sz_cipher_list", stampCiphers);
            intent.putExtra("sz_category_list", stampCategories);
            intent.putExtra("category_key_list", categoryKeys);
            intent.putExtra("category_name_list", categoryNames);
            intent.putExtra("sp_name", "ビッグスタンプデコ");

            startActivity(intent);
        }
    };

    /**
     * Toggles the stored favorite flag for the stamp id in the button tag, writing 1 or 0 through
     * StampUtils and showing the new state as the button's selected state.
     */
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button) v;

            if (StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
                button.setSelected(false);

                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
            } else {
                button.setSelected(true);

                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
            }
        }
    };
}
