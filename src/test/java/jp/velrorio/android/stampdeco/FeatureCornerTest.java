/*
 * Drives the feature and corner lists and their detail screens from the top screen under
 * Robolectric, against a local stamp server. checkStampGrid holds the checks the two detail
 * screens share, taking each screen's view ids as arguments, since sp 501 and sp 601 show the same
 * 20 stamps. shown reads the tags of the favourite buttons, which carry the stamp ids, to give the
 * order in which stamps are displayed. The missing-thumbnail test stops the shared server, serves
 * changed data on port 18080, and restores the shared server in finally.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.velrorio.android.stampdeco.util.StampUtils;
import stampserver.StampServer;

/** The feature and corner lists and details, reached from the top screen. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCornerTest {
    /**
     * One server serves the whole class, and a test that stops it restarts it in finally.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * A fresh folder for each test, used for data served by a replacement server.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** The tags of the favourite buttons of a stamp grid: the sz_ids shown, in order. */
    private static List<Object> shown(Activity a, int grid, int favourite) {
        // The tags come out in view order, so the list also gives the order in which stamps are
        // displayed.
        List<Object> ids = new ArrayList<>();
        for (View v : AppDriver.all(a.findViewById(grid), favourite)) {
            ids.add(v.getTag());
        }
        return ids;
    }

    /**
     * The stamp grid of a feature or corner detail opened on sp 501 or 601 (the same 20 stamps): name, comment,
     * a page of 12 thumbnails, favourite toggle, a tapped stamp, paging, and the sort order with a keyword search.
     */
    private static void checkStampGrid(StampBaseActivity d, String name, String text, int comment, int count,
            int grid, int stamp, int favourite, int next) {
        assertEquals(name, AppDriver.text(d, R.id.header_title));
        assertEquals(text, AppDriver.text(d, comment));
        assertEquals("全 20 件 / 新着順", AppDriver.text(d, count));
        List<View> stamps = AppDriver.all(d.findViewById(grid), stamp);
        // The first page holds 12 of the 20 stamps.
        assertEquals(12, stamps.size());
        // Thumbnails load asynchronously, so the check waits for the last tile on the page.
        AppDriver.waitFor(() -> ((ImageView) stamps.get(11)).getDrawable() != null);
        assertEquals("1017", shown(d, grid, favourite).get(0));

        // The second favourite button belongs to stamp 1016, the second newest.
        View fav = AppDriver.all(d.findViewById(grid), favourite).get(1);
        AppDriver.click(fav);
        assertTrue(fav.isSelected());
        assertTrue(StampUtils.isFavorite(d, "1016"));
        AppDriver.click(fav);
        assertFalse(fav.isSelected() || StampUtils.isFavorite(d, "1016"));

        AppDriver.click(stamps.get(1));
        Intent started = shadowOf(d).peekNextStartedActivity();
        assertEquals("1016", started.getStringExtra("sz_id"));
        // The stamp's cipher is passed through as one of the intent's extras.
        assertEquals("e5375eb196", started.getStringExtra("sz_cipher"));
        assertEquals("おもしろ", started.getStringExtra("sz_category"));
        assertEquals(1, started.getIntExtra("show_stamp_number", -1));
        // The id list holds only the 12 stamps on the current page, not all 20.
        assertEquals(12, started.getStringArrayExtra("sz_id_list").length);
        assertEquals(name, started.getStringExtra("sp_name"));
        AppDriver.open(d, StampDetailActivity.class);

        // The next page holds the remaining 20 - 12 = 8 stamps.
        AppDriver.click(d.findViewById(next));
        assertEquals(8, AppDriver.all(d.findViewById(grid), stamp).size());

        // The sort spinner the base sets up records the order; the next search uses it.
        AppDriver.search(d, "ねこ", 1);
        assertEquals("全 4 件 / 人気順 / ねこ", AppDriver.text(d, count));
        // Four ねこ stamps, in popularity order.
        assertEquals(List.of("1001", "1004", "1002", "1030"), shown(d, grid, favourite));
    }

    @Test
    public void featureListShowsPagesOfBannersSearchesAndOpensAFeature() {
        // Taps the given button on the top screen and opens the screen it started.
        FeatureListActivity list = AppDriver.open(AppDriver.startApp(), R.id.btn_ads_four, FeatureListActivity.class);
        LinearLayout rows = list.findViewById(R.id.result_list);
        assertEquals("特集スタンプ(全 13 件)", AppDriver.text(list, R.id.header_title));
        // 13 features at 10 per page, so page 2 holds 3 rows.
        assertEquals(10, rows.getChildCount());
        AppDriver.waitFor(() -> ((ImageView) rows.getChildAt(9)).getDrawable() != null);

        AppDriver.click(AppDriver.all(list.findViewById(R.id.page_buttons), R.id.page_button).get(1));
        assertEquals(3, rows.getChildCount());
        assertTrue(list.findViewById(R.id.prev_page).isEnabled());
        assertFalse(list.findViewById(R.id.next_page).isEnabled());

        // A search made while a page is still loading is what the list then shows.
        AppDriver.all(list.findViewById(R.id.page_buttons), R.id.page_button).get(0).performClick();
        list.findViewById(R.id.header_search).performClick();
        ((EditText) list.findViewById(R.id.edittext_search)).setText("いぬ");
        list.findViewById(R.id.btn_search).performClick();
        AppDriver.settle();
        // The search result wins over the page load that was still pending.
        assertEquals("全 1 件 / いぬ", AppDriver.text(list, R.id.result_count));
        assertEquals(1, rows.getChildCount());
        AppDriver.click(rows.getChildAt(0));
        FeatureDetailActivity detail = AppDriver.open(list, FeatureDetailActivity.class);
        // The only いぬ match is feature 502.
        assertEquals("502", detail.getIntent().getStringExtra("sp_id"));
        assertEquals("いぬ特集", AppDriver.text(detail, R.id.header_title));
    }

    @Test
    public void featureDetailShowsAPageOfStampsSortsSearchesPagesAndOpensAStamp() {
        TopActivity top = AppDriver.startApp();
        // The top screen's feature banners open the feature detail (feature 501 first).
        AppDriver.click(((ViewGroup) top.findViewById(R.id.layout_features)).getChildAt(0));
        FeatureDetailActivity detail = AppDriver.open(top, FeatureDetailActivity.class);
        checkStampGrid(detail, "ねこ特集", "ねこのスタンプを集めました", R.id.stamp_message, R.id.message, R.id.container,
                R.id.stamp_button, R.id.favorite_button, R.id.getNextPage);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where no image data decodes to no bitmap, as on a device
    public void aStampWithoutAThumbnailLeavesTheRestOfItsRowAndPageShown() throws Exception {
        // Stamp 1001 has no thumbnail file: the last on page 2 of feature 501 and corner 601, the first of their
        // ねこ stamps by popularity.
        SERVER.stop();
        // Serves a copy of the data with the thumbnail file of stamp 1001 removed.
        StampServer server = StampServer.start(18080, AppDriver.dataWithoutThumbnail(tmp.newFolder(), "1001"));
        try {
            TopActivity top = AppDriver.startApp();
            AppDriver.click(((ViewGroup) top.findViewById(R.id.layout_features)).getChildAt(0));
            FeatureDetailActivity feature = AppDriver.open(top, FeatureDetailActivity.class);
            AppDriver.click(((ViewGroup) top.findViewById(R.id.spBtnLayout)).getChildAt(0));
            CornerDetailActivity corner = AppDriver.open(top, CornerDetailActivity.class);
            Object[][] grids = {{feature, R.id.container, R.id.favorite_button, R.id.getNextPage},
                    {corner, R.id.stamps_for_display, R.id.favorite, R.id.button_next}};
            for (Object[] g : grids) {
                StampBaseActivity d = (StampBaseActivity) g[0];
                // Page 2 would hold 8 stamps, and leaving out 1001 leaves 7.
                AppDriver.click(d.findViewById((int) g[3]));
                assertEquals(List.of("1019", "1010", "1008", "1007", "1005", "1004", "1002"),
                        shown(d, (int) g[1], (int) g[2]));
                AppDriver.search(d, "ねこ", 1);
                // Four ねこ stamps by popularity, minus 1001, leaves 3.
                assertEquals(List.of("1004", "1002", "1030"), shown(d, (int) g[1], (int) g[2]));
            }
        } finally {
            server.stop();
            SERVER.start();
        }
    }

    @Test
    public void cornerListShowsPagesOfCornersSearchesAndOpensACorner() {
        CornerListActivity list = AppDriver.open(AppDriver.startApp(), R.id.btn_ads_blog, CornerListActivity.class);
        LinearLayout rows = list.findViewById(R.id.cornerListLayout);
        assertEquals("コーナー(全 15 件)", AppDriver.text(list, R.id.header_title));
        List<View> labels = AppDriver.all(rows, R.id.textView);
        // 15 corners at 12 per page, so page 2 holds 3.
        assertEquals(12, labels.size());
        // Each label gives the corner name and its stamp count.
        assertEquals("今週のおすすめ (20件)", ((TextView) labels.get(0)).getText().toString());
        List<View> thumbnails = AppDriver.all(rows, R.id.thumbnail);
        AppDriver.waitFor(() -> ((ImageView) thumbnails.get(11)).getDrawable() != null);

        AppDriver.click(AppDriver.all(list.findViewById(R.id.pageButtonsLayout), R.id.page_button).get(1));
        assertEquals(3, AppDriver.all(rows, R.id.textView).size());
        assertTrue(list.findViewById(R.id.prevPageButton).isEnabled());

        AppDriver.search(list, "ねこ", 0);
        assertEquals("全 1 件 / ねこ", AppDriver.text(list, R.id.cornerTotal));
        AppDriver.click(rows.getChildAt(0));
        CornerDetailActivity detail = AppDriver.open(list, CornerDetailActivity.class);
        // Corner 613 is the only ねこ match.
        assertEquals("613", detail.getIntent().getStringExtra("sp_id"));
        assertEquals("ねこコーナー", AppDriver.text(detail, R.id.header_title));
    }

    @Test
    public void cornerDetailShowsAPageOfStampsSortsSearchesPagesAndOpensAStamp() {
        CornerListActivity list = AppDriver.open(AppDriver.startApp(), R.id.btn_ads_blog, CornerListActivity.class);
        AppDriver.click(((ViewGroup) list.findViewById(R.id.cornerListLayout)).getChildAt(0));
        CornerDetailActivity detail = AppDriver.open(list, CornerDetailActivity.class);
        checkStampGrid(detail, "今週のおすすめ", "編集部のおすすめ", R.id.corner_comment, R.id.search_result_info,
                R.id.stamps_for_display, R.id.stamp_image, R.id.favorite, R.id.button_next);
    }

    @Test
    public void anEmptyResultShowsEachScreensNoResultView() {
        TopActivity top = AppDriver.startApp();
        AppDriver.click(top.findViewById(R.id.btn_ads_four));
        FeatureListActivity features = AppDriver.open(top, FeatureListActivity.class);
        AppDriver.click(((ViewGroup) features.findViewById(R.id.result_list)).getChildAt(0));
        FeatureDetailActivity feature = AppDriver.open(features, FeatureDetailActivity.class);
        AppDriver.click(top.findViewById(R.id.btn_ads_blog));
        CornerListActivity corners = AppDriver.open(top, CornerListActivity.class);
        AppDriver.click(((ViewGroup) corners.findViewById(R.id.cornerListLayout)).getChildAt(0));
        CornerDetailActivity corner = AppDriver.open(corners, CornerDetailActivity.class);

        // Each screen is paired with the view it shows for an empty result. That view is hidden
        // before the search and shown after a search that matches nothing.
        Object[][] screens = {{features, R.id.empty_list_guide}, {feature, R.id.notfound},
                {corners, R.id.emptyMessage}, {corner, R.id.no_item}};
        for (Object[] s : screens) {
            Activity a = (Activity) s[0];
            assertEquals(View.GONE, a.findViewById((Integer) s[1]).getVisibility());
            AppDriver.search(a, "zzz", 0);
            assertEquals(View.VISIBLE, a.findViewById((Integer) s[1]).getVisibility());
        }
    }
}
