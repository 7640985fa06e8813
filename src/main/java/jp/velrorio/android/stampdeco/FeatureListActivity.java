/*
 * Lists feature banners for a keyword search, one page at a time, with numbered page buttons.
 * reload starts a FetchPageTask, whose background step fetchPage calls the API client. fetchPage
 * reads the paging fields and the sp_id list from the XML response, then fetches one banner per id
 * into items and itemIds. onPostExecute then calls renderPage on the main thread. renderPage
 * rebuilds the pager and decodes each banner into a tappable ImageButton that opens
 * FeatureDetailActivity. All of these share keyword, currentPage, totalPages, items and itemIds as
 * fields, and loading and reloadAgain keep at most one fetch running at a time.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import jp.velrorio.android.stampdeco.util.StampUtils;

public class FeatureListActivity extends StampBaseActivity {


    /**
     * Set to 1 while a fetch runs and back to 0 in onPostExecute. reload starts no new fetch while
     * it is non-zero; it marks reloadAgain instead, so the new page or keyword is fetched once the
     * running fetch ends, and that fetch's result is not shown.
     */
    int loading = 0;

    /**
     * Set by reload when a fetch is already running, and read and cleared in onPostExecute.
     * Several requests made during one fetch collapse into a single follow-up fetch that uses the
     * latest keyword and currentPage.
     */
    private boolean reloadAgain = false;

    /**
     * Passed to the search call as the page size, and also used as the length of the sp_id and
     * sp_name arrays that fetchPage fills for one page.
     */
    private int pageSize = 10;
    private LayoutInflater inflater;


    private TextView countView;


    /**
     * Each banner button gets its sp_id string as its tag in renderPage, so the cast to String
     * holds for those buttons; the id is passed on to the detail screen as the "sp_id" extra.
     */
    View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(FeatureListActivity.this,FeatureDetailActivity.class);
            intent.putExtra("sp_id", (String)view.getTag());
            startActivity(intent);

        }
    };

    /**
     * Works out the new 1-based currentPage from the view that was tapped, then fetches that page.
     * Next and previous stay within bounds: with 5 pages, next on page 5 stays on 5, and previous
     * on page 1 stays on 1.
     */
    View.OnClickListener pagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.first_page) {
                currentPage = 1;
            } else if (view.getId() == R.id.last_page) {
                currentPage = totalPages;
            } else if (view.getId() == R.id.next_page) {
                currentPage = (currentPage >= totalPages) ? currentPage : currentPage + 1;
            } else if (view.getId() == R.id.prev_page) {
                currentPage = (currentPage >= 2) ? currentPage - 1 : 1;
            } else {
                // Numbered page buttons carry their page as an Integer tag (set in renderPage), so
                // toString followed by parseInt gives it back; for example, the button labelled
                // "4" gives 4.
                currentPage = Integer.parseInt(view.getTag().toString());
            }
            // Scrolls to the top before the fetch, so the new page is seen from its first banner.
            scrollView.fullScroll(View.FOCUS_UP);

            reload();
        }
    };

    private ScrollView scrollView;
    private LinearLayout pageContainer;
    private Button nextButton;
    private Button prevButton;
    private ArrayList<Button> pageButtons;


    /**
     * items and itemIds are parallel lists: index i of itemIds is the sp_id of the banner at index
     * i of items, because fetchPage adds to both in the same loop step.
     */
    private List<StampCount> items = null;
    private List<String> itemIds = null;

    /**
     * The last search response. fetchPage reads its result code and XML body after
     * transformFeatureList has run on it.
     */
    private StampCount response;

    /**
     * Replaced with the search field text in onSearchClicked and sent with every fetch. When it is
     * non-empty it is also shown after the count.
     */
    private String keyword = "";
    /**
     * Kept as the raw text of the total_count element and shown as it is in the title and in the
     * count line.
     */
    private String totalCount = "0";
    private int totalPages = 0;
    /**
     * 1-based. The pager listener sets it before a fetch, and fetchPage then overwrites it with
     * the response's this_page value.
     */
    private int currentPage = 1;


    @Override
    protected boolean hasNavigation() {
        return true;
    }

    @Override
    protected boolean hasHomeButton() {
        return true;
    }

    @Override
    protected boolean usesCustomTitle() {
        return true;
    }

    @Override
    protected boolean hasMenuButton() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.lbl_special_stamps;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feature_list;
    }

    @Override
    protected int getSelectedTab() {
        return 1;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Uses the custom title with a fixed caption and hides the label and spinner views that
        // the base layout provides.
        titleView.setText("特集を探す");
        labelView.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
    }


    /**
     * Runs on the main thread from onPostExecute and draws the pager, title, count, empty-list
     * guide and banner rows from the fields that the last successful fetchPage filled.
     */
    protected void renderPage() {



        // Page buttons are inflated anew when their number is not totalPages, as after a new
        // search. Other pages only toggle enabled state, so pageButtons holds one entry per page,
        // in order, for the else branch.
        if (pageContainer.getChildCount() != totalPages) {
            pageContainer.removeAllViews();
            pageButtons.clear();

            for (int i = 1; i <= totalPages; i++) {
                View pageItem = inflater.inflate(R.layout.page_button, null);
                Button pageButton = (Button) pageItem.findViewById(R.id.page_button);
                pageButton.setText("" + i);
                pageButton.setTag(i);
                pageButton.setOnClickListener(pagerClickListener);

                if (i == currentPage) {
                    pageButton.setEnabled(false);
                } else {
                    pageButton.setEnabled(true);
                }


                pageContainer.addView(pageItem);
                pageButtons.add(pageButton);
            }

            // The page container's parent is cast to HorizontalScrollView; after a rebuild the
            // strip goes back to its start.
            HorizontalScrollView hs = (HorizontalScrollView) pageContainer.getParent();
            hs.scrollTo(0, 0);

        } else {
            for (int i = 1; i <= totalPages; i++) {
                Button pageButton = pageButtons.get(i - 1);
                if (pageButton != null) {
                    if (i == currentPage) {
                        pageButton.setEnabled(false);
                    } else {
                        pageButton.setEnabled(true);
                    }
                }
            }

            HorizontalScrollView hs = (HorizontalScrollView) pageContainer.getParent();
            // Aims to keep the current page button near the third slot, assuming buttons about
            // 40dp wide. Page 7 scrolls by 4 × 40dp = 160dp. Pages 1 and 2 give a negative offset,
            // which HorizontalScrollView clamps to 0.
            hs.scrollTo((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40), 0);
        }



        // Previous is off on page 1 and next is off on the last page. When totalPages is 0 (no
        // results), both are off.
        if (currentPage <= 1) {
            prevButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
        }

        if (currentPage < totalPages) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }



        // The title shows the total count, for example "…(全 25 件)" when total_count is 25.
        setTitleText(getString(getTitleResId())+"(全 "+totalCount+" 件)");

        if (keyword != null && keyword.length() > 0) {
            countView.setText("全 "+totalCount+" 件 / " + keyword);
        } else {
            countView.setText("全 "+totalCount+" 件 ");
        }


        LinearLayout emptyListGuide=(LinearLayout)this.findViewById(R.id.empty_list_guide);

        // Reads itemIds without a null check. itemIds is set to a new list at the start of every
        // fetchPage call, and renderPage only runs after one.
        if(itemIds.size()==0){
            emptyListGuide.setVisibility(View.VISIBLE);
        }else{
            emptyListGuide.setVisibility(View.GONE);
        }


        final LinearLayout listContainer=(LinearLayout)this.findViewById(R.id.result_list);
        listContainer.removeAllViews();

        // The loop stops at the first null entry, so any entries after a null one are not shown.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == null) {
                    break;
                }

                try {

                    // Each body is XML whose <data> element holds Base64 image bytes. Items with
                    // an empty body or no <data> are skipped and get no row.
                    if (items.get(i).getBody().length() > 0) {
                        // データのデコード処理
                        String base64Data = "";
                        XmlPullParser xpp = android.util.Xml.newPullParser();

                        try {
                            xpp.setInput(new StringReader(items.get(i).getBody()));
                            int eventType = xpp.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if (xpp.getName().equals("data")) {
                                        // If a body holds more than one <data> element, the text
                                        // of the last one is used.
                                        base64Data = xpp.nextText();
                                    }
                                }
                                eventType = xpp.next();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (base64Data.length() > 0) {
                            InputStream is = new ByteArrayInputStream(StampUtils.decodeBase64(base64Data));

                            // The decoded bitmap is scaled to 300×50dp and placed in a 300×54dp
                            // slot with a 10dp top margin. The extra 4dp is the button's padding
                            // area, since the background is cleared.
                            Bitmap image = BitmapFactory.decodeStream(is);
                            // リサイズ
                            int dstWidth = StampUtils.dpToPx(this, 300);
                            int dstHeight = StampUtils.dpToPx(this, 50);
                            Bitmap scaledImage = Bitmap.createScaledBitmap(image, dstWidth, dstHeight, false);

                            ImageButton btnStamp = new ImageButton(this);

                            // Glide loads the already-scaled in-memory bitmap into the button and
                            // cross-fades it in.
                            RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(scaledImage).apply(new RequestOptions());
                            requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                            requestBuilder.into(btnStamp);

                            btnStamp.setBackgroundDrawable(null);
                            btnStamp.setOnClickListener(detailClickListener);
                            // The tag uses the same index i, so the tap opens the feature that
                            // matches this banner through the parallel itemIds list.
                            btnStamp.setTag(itemIds.get(i));

                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(StampUtils.dpToPx(this, 300), StampUtils.dpToPx(this, 54));
                            param.setMargins(0, StampUtils.dpToPx(this, 10), 0, 0);
                            listContainer.addView(btnStamp, param);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Shows the progress indicator on every call, but dismissProgress only runs after the last
     * queued fetch has been rendered.
     */
    private void reload() {
        showProgress();

        if (loading == 0) {
            loading = 1;
            new FetchPageTask().execute();
        } else {
            reloadAgain = true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must exist before the first renderPage, because renderPage clears it and fills it
        // without a null check.
        pageButtons = new ArrayList<>();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        countView=(TextView)this.findViewById(R.id.result_count);


        scrollView=(ScrollView)this.findViewById(R.id.scrollView);
        pageContainer=(LinearLayout)this.findViewById(R.id.page_buttons);

        Button firstButton=(Button)this.findViewById(R.id.first_page);
        Button lastButton=(Button)this.findViewById(R.id.last_page);

        nextButton=(Button)this.findViewById(R.id.next_page);
        prevButton=(Button)this.findViewById(R.id.prev_page);

        firstButton.setOnClickListener(pagerClickListener);
        lastButton.setOnClickListener(pagerClickListener);
        nextButton.setOnClickListener(pagerClickListener);
        prevButton.setOnClickListener(pagerClickListener);


        // The first fetch uses the empty keyword and page 1.
        reload();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Clearing the page container leaves it with zero children. That makes renderPage rebuild the
     * page buttons for the new result whenever the new search has at least one page.
     */
    @Override
    protected void onSearchClicked() {
        pageContainer.removeAllViewsInLayout();
        pageContainer.invalidate();
        pageButtons = null;
        pageButtons = new ArrayList<>();
        scrollView.fullScroll(View.FOCUS_UP);
        currentPage = 1;
        keyword = searchField.getText().toString();
        reload();
        countView.requestFocus();
    }

    /**
     * doInBackground runs fetchPage on a worker thread and returns nothing. onPostExecute runs on
     * the main thread, so the fields that fetchPage wrote are read there by renderPage.
     */
    public class FetchPageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // loading is also set in reload. This line does not guard reload on its own.
            loading = 1;

            fetchPage(keyword, currentPage);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (reloadAgain) {
                // A newer page or keyword was asked for during this fetch: fetch that, not show this.
                reloadAgain = false;
                loading = 0;
                reload();
                return;
            }
            renderPage();
            dismissProgress();
            loading = 0;
        }
    }


    /**
     * Does blocking network calls: one search request, then one listBySpId request per id found.
     * For a full page of 10 that is 11 requests. It must therefore run off the main thread, as
     * FetchPageTask does.
     */
    protected void fetchPage(String searchWord, int pageNumber) {

        // itemIds is emptied on every call, while items is replaced only when the result code is
        // "0" and the body is not empty.
        itemIds = null;
        itemIds = new ArrayList<String>();


        StampDecoApiClient client = new StampDecoApiClient(this);



        StampTransform transform = new StampTransform();

        response = client.searchByKeywordAlt(searchWord, pageNumber, pageSize);

        transform.transformFeatureList(response);


        // A result code of "0" is the success case here. The fields are updated only then, so on any
        // other code the previous page's items stay in place.
        if (response.getResultCode().equals("0")) {
            if (response.getBody().length() > 0) {
                XmlPullParser xpp = android.util.Xml.newPullParser();
                int eventType;

                // item_index goes up at each closing </item>, so the sp_id and sp_name of one item
                // land at the same index. The ids keep the order of the response.
                String[] sp_ids = new String[pageSize];
                String[] sp_names = new String[pageSize];
                int item_index = 0;

                items = new ArrayList<StampCount>();

                try {
                    xpp.setInput(new StringReader(response.getBody()));
                    eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            switch (xpp.getName()) {
                                case "total_count":   //　総件数
                                    totalCount = xpp.nextText();
                                    break;

                                case "total_page":
                                    totalPages = Integer.parseInt(xpp.nextText());
                                    break;

                                case "this_page":
                                    currentPage = Integer.parseInt(xpp.nextText());
                                    break;

                                case "start_count":
                                    int startCount = Integer.parseInt(xpp.nextText());
                                    break;

                                case "end_count":
                                    int endCount = Integer.parseInt(xpp.nextText());
                                    break;

                                case "sp_id":
                                    sp_ids[item_index] = xpp.nextText();
                                    break;

                                case "sp_name":
                                    sp_names[item_index] = xpp.nextText();
                                    break;
                            }
                        }
                        if (eventType == XmlPullParser.END_TAG) {
                            if (xpp.getName().equals("item")) {
                                item_index++;
                            }
                        }
                        eventType = xpp.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 個別の特集情報取得
                if (sp_ids.length > 0) {
                    // Stops at the first empty slot, so only as many ids as the response held are
                    // fetched.
                    for(int i=0; i<sp_ids.length;i++){
                        if (sp_ids[i] == null) {
                            break;
                        }
                        itemIds.add(sp_ids[i]);
                        // 特集1件の情報取得
                        StampCount featureInfo = client.listBySpId(sp_ids[i]);
                        // transformBanner is applied to each feature response before it is stored.
                        // renderPage later reads its body as XML with a <data> element.
                        transform.transformBanner(featureInfo);
                        items.add(featureInfo);
                    }
                }
            }
        }

    }

}
