/*
 * Shows one page of stamps as a grid of thumbnails, with page buttons, a category filter and
 * per-stamp favorite toggles. onCreate reads the start page and category from the Intent, wires
 * the buttons and calls loadStamps, which starts LoadStampsTask. The task fills the category
 * arrays in the background, from a stored preference or from the API, then fetchStamps parses the
 * search XML into stamps and attaches Base64 thumbnails. onPostExecute then calls renderStamps on
 * the UI thread to build the grid and page bar. The fields stamps, currentPage, totalPages and the
 * category arrays are written by the background task and read by the UI code and click listeners.
 */
package jp.velrorio.android.stampdeco;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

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
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class NewStampActivity extends StampBaseActivity
{

    /**
     * Number of stamps requested per page; it also sizes the per-page parse arrays in fetchStamps,
     * so an item index past it cannot be stored.
     */
    private int pageSize = 12;
    /**
     * Length of both category arrays. Slot 0 always holds key "0", so at most categoryCount - 1
     * loaded categories fit.
     */
    private int categoryCount = 4;

    private LayoutInflater inflater;

    private ScrollView scrollView;

    private LinearLayout pageBar;

    private Button nextButton;

    private Button prevButton;

    /**
     * Holds the numbered page buttons in the same order as pageBar's children, so page n is at
     * index n - 1.
     */
    private ArrayList<Button> pageButtons;

    private StampCount searchResponse;

    private StampCount[] thumbnailResponses;

    private StampCount categoryResponse;

    private String[] categoryKeys;

    private String[] categoryNames;

    /**
     * stampIds, stampCiphers and stampCategories are parallel arrays indexed like stamps;
     * renderStamps rebuilds them and the stamp click handler passes them to the detail screen.
     */
    private String[] stampIds;

    private String[] stampCiphers;

    private String[] stampCategories;

    /**
     * Set to 1 while LoadStampsTask runs and back to 0 after rendering; loadStamps starts a new
     * task only when it is 0.
     */
    int loading = 0;

    /**
     * Replaced with a new list by every fetchStamps call; renderStamps clears each thumbnail
     * string after drawing it.
     */
    private List<StampMeta> stamps = null;

    @Override
    protected int getLayoutResId()
    {

        return R.layout.new_stamps;
    }

    @Override
    protected int getSelectedTab()
    {

        return 2;
    }

    @Override
    protected boolean hasNavigation()
    {

        return true;
    }

    @Override
    protected boolean hasHomeButton()
    {

        return false;
    }

    @Override
    protected boolean usesCustomTitle()
    {

        return true;
    }

    @Override
    protected int getTitleResId()
    {

        return R.string.custom_title_new;
    }

    /**
     * Shows progress and starts a load only when no task is marked as running, so repeated page
     * clicks do not stack tasks once the flag is set.
     */
    private void loadStamps()
    {

        if (loading == 0) {
            showProgress();

            new LoadStampsTask().execute();
        }
    }

    /**
     * Network and XML work runs in doInBackground, and view work runs in onPostExecute on the UI
     * thread, which is why rendering happens only there.
     */
    public class LoadStampsTask extends AsyncTask<String, Integer, Long>
    {

        @Override
        protected void onPostExecute(Long result)
        {

            // 取得した最新スタンプを描画します
            renderStamps();

            dismissProgress();

            // The flag is cleared only after rendering, so a new load cannot start while the grid
            // is still being rebuilt.
            loading = 0;
        }

        @Override
        protected Long doInBackground(String... params)
        {

            loading = 1;

            // The preference holds key/name pairs joined by "__"; when it is empty, categories
            // come from the API instead.
            String categoryPref = getPreference("m_category");

            if (categoryPref == null || categoryPref.length() < 1) {
                // API categories are loaded only while categoryKeys is still null, so a second
                // load in the same activity reuses them.
                if (categoryKeys == null) {
                    loadCategories();
                }
            } else {
                // For "a__b__c__d", i = 0 sets key 1 to a, i = 1 sets name 1 to b, i = 2 sets key
                // 2 to c and i = 3 sets name 2 to d, because (i / 2) + 1 maps each pair to the
                // next slot after the fixed slot 0.
                String[] categoryArray = categoryPref.split("__");

                categoryKeys = new String[categoryCount];
                categoryNames = new String[categoryCount];

                categoryKeys[0] = "0";
                categoryNames[0] = "全て";

                for (int i = 0; i < categoryArray.length; i++) {
                    if (i % 2 == 0) {
                        categoryKeys[(i / 2) + 1] = categoryArray[i];
                    } else {
                        categoryNames[(i / 2) + 1] = categoryArray[i];
                    }
                }
            }

            // Reads the fields categoryFilter and currentPage at the moment the task runs, so a
            // page click must set currentPage before calling loadStamps.
            fetchStamps(categoryFilter, currentPage);

            return null;
        }
    }

    /**
     * Also restored in onCreate when the Intent carries no category or an empty one.
     */
    private String categoryFilter = "11";

    /**
     * Set from the response's total_page and capped at 100; it controls how many page buttons
     * exist and whether next is enabled.
     */
    private int totalPages = 0;
    private int currentPage = 1;

    /**
     * Runs on the background thread from LoadStampsTask. The response passes through
     * transformCategoryList before its result code and body are read.
     */
    protected void loadCategories()
    {

        StampDecoApiClient api = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        categoryResponse = api.listDefault();

        transform.transformCategoryList(categoryResponse);

        // Categories are parsed only when the result code is "0"; otherwise categoryKeys stays
        // null.
        if (categoryResponse.getResultCode().equals("0")) {

            if (categoryResponse.getBody().length() > 0) {

                XmlPullParser xpp = Xml.newPullParser();

                // Counts closed item elements, so each item's ca1_id and ca1_name land in slot i +
                // 1, after the fixed "0" entry.
                int i = 0;

                categoryKeys = new String[categoryCount];
                categoryNames = new String[categoryCount];

                categoryKeys[0] = "0";
                categoryNames[0] = "全て";

                try {
                    xpp.setInput(new StringReader(categoryResponse.getBody()));
                    int eventType = xpp.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {

                            if (xpp.getName().equals("ca1_id")) {
                                categoryKeys[i + 1] = xpp.nextText();
                            } else if (xpp.getName().equals("ca1_name")) {
                                categoryNames[i + 1] = xpp.nextText();
                            }
                        }

                        if (eventType == XmlPullParser.END_TAG) {
                            if (xpp.getName().equals("item")) {
                                i++;
                            }
                        }

                        eventType = xpp.next();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called on the UI thread after fetchStamps. It does nothing while stamps is null, so the
     * views keep their previous content.
     */
    protected void renderStamps()
    {

        if (stamps != null) {

            // The arrays are rebuilt from the current page's stamps so that indexes match the cell
            // tags that the stamp click handler reads.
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

            // Page buttons are built anew when their number is not totalPages, as on the first
            // render; other renders just update which button is disabled.
            if (pageBar.getChildCount() != totalPages) {
                pageBar.removeAllViews();
                pageButtons.clear();
                for (int i = 1; i <= totalPages; i++) {
                    View pageButtonView = inflater.inflate(R.layout.components_page_button, null);
                    Button pageButton = (Button)pageButtonView.findViewById(R.id.page_button);
                    pageButton.setText("" + i);
                    // The page number stored as the tag is what pageClickListener parses when a
                    // numbered button is pressed.
                    pageButton.setTag(i);
                    pageButton.setOnClickListener(pageClickListener);

                    if (i == currentPage) {
                        pageButton.setEnabled(false);
                    } else {
                        pageButton.setEnabled(true);
                    }

                    pageBar.addView(pageButtonView);
                    pageButtons.add(pageButton);
                }

                ((HorizontalScrollView)pageBar.getParent()).scrollTo(0, 0);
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

                ((HorizontalScrollView)pageBar.getParent()).scrollTo((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40), 0);
            }

            // With totalPages 3, page 1 disables prev and enables next, and page 3 enables prev
            // and disables next.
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

            LinearLayout resultEmpty = (LinearLayout)findViewById(R.id.no_stamps_found_message);

            // An empty page shows the no-stamps message; the grid below is still cleared.
            if (stamps.size() == 0) {
                resultEmpty.setVisibility(View.VISIBLE);
            } else {
                resultEmpty.setVisibility(View.GONE);
            }

            LinearLayout contentWrap = (LinearLayout)findViewById(R.id.content_wrap);
            contentWrap.removeAllViews();

            LinearLayout row = null;

            // Lays stamps out four per row: a new row starts at indexes 0, 4, 8 and so on, and a
            // decor view is inserted before every row except the first.
            for (int i = 0; i < stamps.size(); i++) {
                try {
                    if (i % 4 == 0) {
                        row = new LinearLayout(this);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_HORIZONTAL);

                        LayoutParams rowLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                        rowLp.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
                        row.setLayoutParams(rowLp);
                    }

                    if (i >= 4) {
                        if (i % 4 == 0) {
                            View separator = inflater.inflate(R.layout.components_stamp_decor_top, null);
                            contentWrap.addView(separator);
                        }
                    }

                    View stampCell = inflater.inflate(R.layout.components_stamp_cell, null);
                    StampMeta stamp = stamps.get(i);

                    // The thumbnail set by fetchStamps is padded Base64, decoded here to bytes and
                    // then to a Bitmap.
                    ByteArrayInputStream bais =
                            new ByteArrayInputStream(Base64.decode(stamp.getThumbnail(), Base64.DEFAULT));
                    Bitmap bmp = BitmapFactory.decodeStream(bais);

                    // Each thumbnail is scaled to a square of thumbnailSizeDp converted to pixels.
                    bmp = Bitmap.createScaledBitmap(bmp, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);

                    ImageButton stampImage = (ImageButton)stampCell.findViewById(R.id.stamp_image);

                    // Glide loads the already decoded bitmap into the button with a cross-fade.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(bmp).apply(new RequestOptions());
                    requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                    requestBuilder.into(stampImage);

                    // The tag is the stamp's index in stamps, which the stamp click handler uses
                    // to look it up.
                    stampImage.setTag(i);
                    stampImage.setOnClickListener(stampClickListener);

                    Button favoriteButton = (Button)stampCell.findViewById(R.id.stamp_favorite_button);
                    // The favorite button carries the stamp id, and its selected state mirrors the
                    // stored favorite flag.
                    favoriteButton.setTag(stamp.getId());
                    favoriteButton.setOnClickListener(favoriteClickListener);
                    if (StampUtils.isFavorite(this, stamp.getId())) {
                        favoriteButton.setSelected(true);
                    } else {
                        favoriteButton.setSelected(false);
                    }

                    row.addView(stampCell);

                    // Drops the stamp's Base64 text once its bitmap has been built for this cell.
                    stamp.setThumbnail(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A row is added to the layout when it holds four cells or when the last stamp
                // has been placed, so a partial final row still shows, also when a cell was skipped.
                if (i % 4 == 3 || stamps.size() == i + 1) {
                    contentWrap.addView(row);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Defaults to page 1 when the Intent has no page extra.
        currentPage = intent.getIntExtra("page", 1);
        categoryFilter = intent.getStringExtra("sz_category");

        if (categoryFilter == null || categoryFilter.isEmpty()) {
            categoryFilter = "11";
        }

        // Must exist before the first render, which clears it and adds to it.
        pageButtons = new ArrayList<Button>();

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        pageBar = (LinearLayout)findViewById(R.id.page_bar);
        Button pageFirst = (Button)findViewById(R.id.page_first);
        Button pageLast = (Button)findViewById(R.id.page_last);
        nextButton = (Button)findViewById(R.id.next_button);
        prevButton = (Button)findViewById(R.id.prev_button);

        // All four navigation buttons share one listener, which tells them apart by view id;
        // numbered buttons fall through to their tag.
        pageFirst.setOnClickListener(pageClickListener);
        pageLast.setOnClickListener(pageClickListener);
        nextButton.setOnClickListener(pageClickListener);
        prevButton.setOnClickListener(pageClickListener);

        loadStamps();
    }

    View.OnClickListener pageClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            if (v.getId() == R.id.page_first) {
                currentPage = 1;
            } else if (v.getId() == R.id.page_last) {
                currentPage = totalPages;
            } else if (v.getId() == R.id.next_button) {
                // Next and prev stay within 1..totalPages: on page 3 of 3, next keeps 3, and on
                // page 1, prev keeps 1.
                currentPage = currentPage >= totalPages ? currentPage : currentPage + 1;
            } else if (v.getId() == R.id.prev_button) {
                currentPage = currentPage > 1 ? currentPage - 1 : 1;
            } else {
                // Numbered page buttons carry their page number as the tag, set in renderStamps.
                currentPage = Integer.parseInt(v.getTag().toString());
            }

            // Jumps the grid back to the top before the new page loads.
            scrollView.fullScroll(ScrollView.FOCUS_UP);

            loadStamps();
        }
    };

    View.OnClickListener stampClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            // The tag holds the tapped stamp's index in stamps, set when its cell was built.
            StampMeta stamp = stamps.get(Integer.parseInt(v.getTag().toString()));

            Intent intent = new Intent(NewStampActivity.this, StampDetailActivity.class);
            intent.putExtra("sz_id", stamp.getId());
            intent.putExtra("sz_cipher", stamp.getCipher());
            // The category key is turned into its display name through the category key and name
            // arrays.
            intent.putExtra("sz_category",
                            StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
            // Passes the tapped position together with the full id, cipher and category lists of
            // the page.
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

    View.OnClickListener favoriteClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {

            Button button = (Button)v;

            // Toggles the stored flag between 1 and 0 and flips the button's selected state to
            // match.
            if (StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
                button.setSelected(false);
                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
            } else {
                button.setSelected(true);
                StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
            }
        }
    };

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {

        // Back asks for confirmation before going to TopActivity; returning true consumes the key
        // so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(getString(R.string.confim_move_to_top));
            alertDialog.setPositiveButton(getString(R.string.move_to_top),
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                            Intent intent = new Intent(NewStampActivity.this, TopActivity.class);
                            startActivity(intent);

                            // This screen is finished only when it was neither started nor picked
                            // from another app.
                            if (!isStartedFromOtherApp() && !isPickedFromOtherApp()) {
                                finish();
                            }
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.cancel), null);
            alertDialog.show();

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume()
    {

        super.onResume();
    }

    /**
     * The parameters shadow the fields of the same names; the this_page tag writes the field
     * through this.currentPage. It runs on the background thread.
     */
    protected void fetchStamps(String categoryFilter, int currentPage)
    {

        // A new list per call, so stamps from the previous page never mix with this one.
        stamps = null;
        stamps = new ArrayList<StampMeta>();

        StampDecoApiClient api = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        searchResponse = null;

        // Searches with an empty keyword, the given category, the sort key from
        // StampUtils.getSortKey and the page and page size.
        searchResponse = api.searchByKeywordCategorySort("", categoryFilter,
                                                         StampUtils.getSortKey(this, 0),
                                                         currentPage, pageSize);

        transform.transformStampList(searchResponse);


        // A result code of "0" is treated as the success case here; any other code leaves stamps as an
        // empty list.
        if (searchResponse.getResultCode().equals("0")) {

            if (searchResponse.getBody().length() > 0) {
                XmlPullParser xpp = Xml.newPullParser();

                int i = 0;

                // Each item's fields are stored at index i, which advances when an item element
                // closes, so all four arrays line up by item.
                String[] sz_ids = new String[pageSize];
                String[] sz_ciphers = new String[pageSize];
                String[] sz_thumbnail_files = new String[pageSize];
                String[] sz_categories = new String[pageSize];

                thumbnailResponses = new StampCount[pageSize];

                try {
                    xpp.setInput(new StringReader(searchResponse.getBody()));
                    int eventType = xpp.getEventType();
                    String name = "";

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            name = xpp.getName();

                            switch (name) {
                            case ("total_page"):
                                // A total of 250 pages is stored as 100, which limits how many
                                // page buttons renderStamps builds.
                                totalPages = Integer.parseInt(xpp.nextText());
                                if (totalPages > 100) {
                                    totalPages = 100;
                                }
                                break;

                            case ("this_page"):
                                // The server's page number replaces the requested one, so the page
                                // bar reflects the page actually returned.
                                this.currentPage = Integer.parseInt(xpp.nextText());
                                break;

                            case ("total_count"):
                                xpp.nextText();
                                break;

                            case ("start_count"):
                                Integer.parseInt(xpp.nextText());
                                break;

                            case ("end_count"):
                                Integer.parseInt(xpp.nextText());
                                break;

                            case ("sz_id"):
                                sz_ids[i] = xpp.nextText();
                                break;

                            case ("sz_thumbnail_file"):
                                sz_thumbnail_files[i] = xpp.nextText();
                                break;

                            case ("sz_cipher"):
                                sz_ciphers[i] = xpp.nextText();
                                break;

                            case ("sz_category"):
                                sz_categories[i] = xpp.nextText();
                                break;
                            }
                        }

                        if (eventType == XmlPullParser.END_TAG) {
                            if (xpp.getName().equals("item")) {
                                // Each closed item becomes one StampMeta in document order; its
                                // thumbnail is attached later by the same index.
                                final StampMeta newItem = new StampMeta();
                                newItem.setId(sz_ids[i]);
                                newItem.setCipher(sz_ciphers[i]);
                                newItem.setCategory(sz_categories[i]);
                                stamps.add(newItem);
                                i++;
                            }
                        }

                        eventType = xpp.next();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                if (sz_thumbnail_files.length > 0) {
                    // Stops at the first slot with no thumbnail file, so index t matches the stamp
                    // built from the same item.
                    for (int t = 0; t < sz_thumbnail_files.length && sz_thumbnail_files[t] != null; t++) {
                        thumbnailResponses[t] = api.getThumbnail(sz_thumbnail_files[t]);
                        transform.transformThumbnail(thumbnailResponses[t]);
                        String stampBase64Image = "";

                        // Only a result code of "0" with a non-empty body is parsed; otherwise
                        // that stamp keeps no thumbnail.
                        if (thumbnailResponses[t].getResultCode().equals("0") && thumbnailResponses[t].getBody().length() > 0) {

                            XmlPullParser thumbParser = Xml.newPullParser();

                            try {
                                thumbParser.setInput(new StringReader(thumbnailResponses[t].getBody()));

                                int thumbEventType = thumbParser.getEventType();

                                while (thumbEventType != XmlPullParser.END_DOCUMENT) {
                                    if (thumbEventType == XmlPullParser.START_TAG) {

                                        // If several data elements appear, the last one read is
                                        // kept.
                                        if (thumbParser.getName().equals("data")) {
                                            stampBase64Image = thumbParser.nextText();
                                        }
                                    }

                                    thumbEventType = thumbParser.next();
                                }
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }

                            if (stampBase64Image.length() > 0) {

                                // The first six characters of the data text are dropped before the
                                // rest is treated as Base64.
                                String stampImage = stampBase64Image.substring(6);

                                // Pads to a multiple of four: a length of 10 gives mod 2, so two
                                // "=" are added to reach 12.
                                int mod = stampImage.length() % 4;
                                if (mod != 0) {
                                    for (int m = 0; m < 4- mod; m++) {
                                        stampImage = stampImage.concat("=");
                                    }
                                }

                                stamps.get(t).setThumbnail(stampImage);
                            }
                        }
                    }
                }
            }
        }
    }
}
