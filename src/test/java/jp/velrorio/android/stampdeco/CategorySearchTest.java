/*
 * Drives the app under Robolectric from the top screen, against a local stamp server, to check the
 * category list, category detail, search result and recommend detail screens. Each test starts the
 * app through AppDriver, taps its way to a screen, and asserts on view text, child counts, view
 * positions and the extras of the intents that were started. checkGrid checks one stamp grid's
 * favourites, its detail launch and its redraw after a return. checkPaging walks a page bar. Both
 * build on views, a depth-first collector of views of one type. Tests that need other data stop
 * the shared server, start a StampServer over a prepared folder on the same port 18080, and
 * restart the shared server in finally so later tests see the usual data.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velrorio.android.stampdeco.model.StampBrand;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stampserver.StampServer;

/** The category list and detail, the search result and the recommend detail, from the top screen. */
@RunWith(RobolectricTestRunner.class)
public class CategorySearchTest {
    /**
     * One server serves the whole class. Any test that stops it restarts it in a finally block,
     * because the other tests expect it to be running.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * Gives each test a fresh folder, where it prepares the data for a replacement server.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The category names expected as the category_name_list extra. The last three are the kinds
     * the category detail stores in the m_category preference.
     */
    private static final String[] KINDS = {"全て", "かわいい", "おもしろ", "メッセージ"};

    @Test
    public void categoryListLaysOutTheTreeToTheScreenAndOpensTheSearchAndTheDetails() {
        // Starts the app and returns the top screen, from which every screen below is reached.
        TopActivity top = AppDriver.startApp();
        // A narrow width keeps the four animal items from fitting on one row, so the layout must
        // wrap; the assertion after the loop checks this.
        RuntimeEnvironment.setQualifiers("w100dp");
        top.findViewById(R.id.btn_ads_news_list).performClick();
        ActivityController<CategoryListActivity> c = AppDriver.controller(top, CategoryListActivity.class);
        CategoryListActivity list = c.get();
        // The list places its buttons when its window gains focus, so focus is taken away and then
        // given back before any position is read.
        c.windowFocusChanged(false).windowFocusChanged(true); // the progress dialog goes and the buttons are placed
        AppDriver.settle();
        assertEquals("おすすめ", AppDriver.text(list, R.id.header_title));
        assertEquals("おすすめ 全て", AppDriver.text(list, R.id.category_list_all));
        ViewGroup tree = list.findViewById(R.id.category_detail_layout);
        // The tree alternates a heading with that heading's group of items, so the even children
        // 0, 2, 4 and 6 are the four headings and each odd child holds its items.
        assertEquals(Arrays.asList("どうぶつ", "きせつ", "あいさつ", "たべもの"),
                Arrays.asList(texts(tree.getChildAt(0)), texts(tree.getChildAt(2)), texts(tree.getChildAt(4)), texts(tree.getChildAt(6))));
        ViewGroup animals = (ViewGroup) tree.getChildAt(1);
        assertEquals("どうぶつ 全て, ねこ, いぬ, うさぎ", texts(animals));
        // The display width is the right edge that no item button may cross.
        int width = list.getWindowManager().getDefaultDisplay().getWidth();
        View first = animals.getChildAt(0), last = animals.getChildAt(3);
        for (int i = 0; i < animals.getChildCount(); i++) {
            assertTrue(animals.getChildAt(i).getRight() <= width);
        }
        assertTrue("the last item starts a new row", last.getTop() > first.getBottom());

        list.findViewById(R.id.category_list_all).performClick();
        SearchResultActivity all = AppDriver.open(list, SearchResultActivity.class);
        // The header's "all" button opens a search over category 11, which holds 30 stamps sorted
        // newest first.
        assertEquals("11", all.getIntent().getStringExtra("sz_category"));
        assertEquals("全 30 件 / 新着順", AppDriver.text(all, R.id.count));

        // The group's first child is the whole sub-category button. Its intent carries ca2_id but
        // no ca3_id, along with the sub-category's brands as id:name pairs.
        first.performClick();
        // getNextStartedActivity removes the intent from the queue, so the next tap is read on its
        // own.
        Intent whole = shadowOf(list).getNextStartedActivity();
        assertEquals(CategoryDetailActivity.class.getName(), whole.getComponent().getClassName());
        assertEquals("21", whole.getStringExtra("ca2_id"));
        assertEquals("どうぶつ", whole.getStringExtra("ca2_name"));
        assertEquals("11", whole.getStringExtra("sz_category"));
        assertEquals("21:どうぶつ 全て, 211:ねこ, 212:いぬ, 213:うさぎ", brands(whole));
        // Child 2 of the group is item 212. Its intent adds ca3_id and keeps the same ca2_name and
        // brand list as the whole sub-category.
        animals.getChildAt(2).performClick();
        Intent item = shadowOf(list).getNextStartedActivity();
        assertEquals("212", item.getStringExtra("ca3_id"));
        assertEquals("どうぶつ", item.getStringExtra("ca2_name"));
        assertEquals(brands(whole), brands(item));
    }

    @Test
    public void categoryListWhoseWindowHadFocusBeforeItsButtonsWereBuiltStillLaysThemOut() {
        TopActivity top = AppDriver.startApp();
        RuntimeEnvironment.setQualifiers("w100dp");
        top.findViewById(R.id.btn_ads_news_list).performClick();
        ActivityController<CategoryListActivity> c = Robolectric.buildActivity(CategoryListActivity.class,
                shadowOf(top).getNextStartedActivity());
        // Replaces the AsyncTask executor. The lambda runs the load's background work and then
        // reports window focus at once, before the posted result builds the buttons, so focus
        // arrives too early for layout.
        ShadowPausedAsyncTask.overrideExecutor(load -> {
            load.run();
            c.get().onWindowFocusChanged(true); // the load is parsed, its views are not built yet
        });
        // setup creates, starts and resumes the activity, which starts the load through the
        // overridden executor.
        c.setup();
        // Runs the posted result. The buttons are built only now, after focus already came, and
        // must still be laid out in wrapped rows.
        AppDriver.settle();
        ViewGroup animals = (ViewGroup) ((ViewGroup) c.get().findViewById(R.id.category_detail_layout)).getChildAt(1);
        assertTrue("the last item starts a new row", animals.getChildAt(3).getTop() > animals.getChildAt(0).getBottom());
    }

    @Test
    public void categoryDetailShowsTheItemAndSwitchesSortsAndSearches() {
        TopActivity top = AppDriver.startApp();
        top.findViewById(R.id.btn_ads_news_list).performClick();
        CategoryListActivity list = AppDriver.open(top, CategoryListActivity.class);
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.category_detail_layout)).getChildAt(1)).getChildAt(1).performClick();
        // A controller, rather than a bare activity, lets checkGrid drive the screen's lifecycle.
        ActivityController<CategoryDetailActivity> c = AppDriver.controller(list, CategoryDetailActivity.class);
        CategoryDetailActivity detail = c.get();
        assertEquals("どうぶつ", AppDriver.text(detail, R.id.header_title));
        Spinner items = detail.findViewById(R.id.categorySpinner);
        // The list tapped item ねこ (group child 1), so the detail opens with that item chosen in
        // the spinner.
        assertEquals("ねこ", items.getSelectedItem());
        assertEquals("全 6 件 / 新着順", AppDriver.text(detail, R.id.countLabel));
        // Six ねこ stamps, newest first.
        checkGrid(c, R.id.categoryDetailList, "1018", "1030", "1004", "1003", "1002", "1001");
        // Opening the detail stores the kinds as id__name__ pairs in the default shared
        // preferences; the new-stamp screen reads them back below.
        assertEquals("12__かわいい__13__おもしろ__14__メッセージ__",
                PreferenceManager.getDefaultSharedPreferences(detail).getString("m_category", ""));

        // Spinner position 0 is the whole sub-category, which holds 11 stamps.
        items.setSelection(0);
        AppDriver.settle();
        assertEquals("全 11 件 / 新着順", AppDriver.text(detail, R.id.countLabel));
        ViewGroup rows = detail.findViewById(R.id.categoryDetailList);
        // 11 stamps at four per row make rows of 4, 4 and 3; the two separator lines bring the
        // child count to 5.
        assertEquals(5, rows.getChildCount()); // 4 + 4 + 3, a line between rows
        assertEquals(4, ((ViewGroup) rows.getChildAt(0)).getChildCount());

        // Sort position 1 is popularity order, and the label then adds the sort and the keyword.
        AppDriver.search(detail, "しろ", 1);
        assertEquals("全 2 件 / 人気順 / しろ", AppDriver.text(detail, R.id.countLabel));
        assertEquals(2, views(rows, ImageButton.class).size());
        // A keyword that matches nothing shows noneLayout and leaves the grid empty.
        AppDriver.search(detail, "zzz", 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.noneLayout).getVisibility());
        assertEquals(0, rows.getChildCount());

        // another screen reads the stored categories
        detail.findViewById(R.id.btn_navi_new).performClick();
        // The new-stamp screen reads the stored kinds, and its first cell, tagged 0, passes them
        // on as the same array.
        NewStampActivity news = AppDriver.open(detail, NewStampActivity.class);
        news.findViewById(R.id.content_wrap).findViewWithTag(0).performClick();
        assertArrayEquals(KINDS, shadowOf(news).getNextStartedActivity().getStringArrayExtra("category_name_list"));
    }

    @Test
    public void searchResultShowsTheTopScreensSearchThenItsOwn() {
        // The top screen's keyword and sort choice travel as extras, and sort position 1 becomes
        // the "popular" value.
        TopActivity top = AppDriver.startApp();
        ((EditText) top.findViewById(R.id.edit_search)).setText("ねこ");
        ((Spinner) top.findViewById(R.id.sp_sort)).setSelection(1);
        AppDriver.settle();
        top.findViewById(R.id.btn_menu_search).performClick();
        ActivityController<SearchResultActivity> c = AppDriver.controller(top, SearchResultActivity.class);
        SearchResultActivity result = c.get();
        assertEquals("popular", result.getIntent().getStringExtra("sort"));
        assertEquals(1, ((Spinner) result.findViewById(R.id.spinner_search)).getSelectedItemPosition());
        assertEquals("全 6 件 / 人気順 / ねこ", AppDriver.text(result, R.id.count));
        // The header shows the slot range of a 12-stamp page even though only 6 stamps match.
        assertEquals("検索結果 ( 1 ～ 12 件目)", AppDriver.text(result, R.id.header_title));
        // Popularity order differs from the newest-first order the category detail shows for the
        // same six stamps.
        checkGrid(c, R.id.stamps_container, "1001", "1004", "1002", "1030", "1003", "1018");

        AppDriver.search(result, "いぬ", 0);
        assertEquals("全 3 件 / 新着順 / いぬ", AppDriver.text(result, R.id.count));
        ViewGroup stamps = result.findViewById(R.id.stamps_container);
        // A tapped tile passes the ids of every current result, newest first.
        views(stamps, ImageButton.class).get(0).performClick();
        assertArrayEquals(new String[] {"1007", "1006", "1005"},
                shadowOf(result).getNextStartedActivity().getStringArrayExtra("sz_id_list"));
        AppDriver.search(result, "zzz", 0);
        assertEquals(View.VISIBLE, result.findViewById(R.id.no_result_box).getVisibility());
        assertEquals(0, stamps.getChildCount());
    }

    @Test
    public void eachGridPagesThroughItsStamps() throws Exception {
        // Searching with an empty keyword returns all 30 stamps, on pages of 12, 12 and 6.
        TopActivity top = AppDriver.startApp();
        top.findViewById(R.id.btn_menu_search).performClick();
        SearchResultActivity result = AppDriver.open(top, SearchResultActivity.class);
        checkPaging(result, R.id.page_button_container, R.id.stamps_container,
                R.id.btn_first, R.id.btn_prev, R.id.btn_next, R.id.btn_last, 12, 12, 6);

        // The data set's sub-categories and items hold 12 stamps at most: 14 more cats give ねこ two pages.
        File more = AppDriver.copyData(tmp.newFolder());
        // cats collects stamp rows 2001 to 2014 under item 211. members collects ",2001,...,2014"
        // so it can follow an existing id list directly.
        StringBuilder cats = new StringBuilder(), members = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            members.append(",").append(2000 + i);
            cats.append(2000 + i).append("\tc").append(i).append("\t12\t211\tねこ").append(i)
                    .append("\tcat\t2023-01-01\t0\tt_1001.png\ts_1001.png\n");
        }
        // APPEND keeps the existing rows and adds the new ones after them.
        Files.write(new File(more, "stamps.tsv").toPath(), cats.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // きせつ gets 21 more items, more than the 20 slots the category list first sets aside for one sub-category.
        StringBuilder items = new StringBuilder();
        // Item rows 2241 to 2261 under sub-category 22.
        for (int i = 1; i <= 21; i++) {
            items.append("ca3\t").append(2240 + i).append("\t22\tきせつ").append(i).append('\n');
        }
        Files.write(new File(more, "categories.tsv").toPath(), items.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The corner's id list ends in 1030 on its own line, and replace adds the new members
        // after it.
        Path specials = more.toPath().resolve("specials.tsv"); // and the first corner (601) holds them too
        Files.writeString(specials,
                Files.readString(specials).replace("1027,1029,1030\n", "1027,1029,1030" + members + "\n"));
        // Grids opened before the stamps were added: a tapped page builds the page bar anew for the larger count.
        NewStampActivity news = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
        PopularActivity popular = AppDriver.open(top, R.id.btn_navi_popular, PopularActivity.class);
        CornerListActivity corners = AppDriver.open(top, R.id.btn_ads_blog, CornerListActivity.class);
        AppDriver.click(((ViewGroup) corners.findViewById(R.id.cornerListLayout)).getChildAt(0));
        CornerDetailActivity corner = AppDriver.open(corners, CornerDetailActivity.class);
        CategoryListActivity categories = AppDriver.open(top, R.id.btn_ads_news_list, CategoryListActivity.class);
        ((ViewGroup) ((ViewGroup) categories.findViewById(R.id.category_detail_layout)).getChildAt(1)).getChildAt(1).performClick();
        CategoryDetailActivity cat = AppDriver.open(categories, CategoryDetailActivity.class);
        ((ViewGroup) top.findViewById(R.id.layout_recommends)).getChildAt(0).performClick();
        RecommendDetailActivity recommend = AppDriver.open(top, RecommendDetailActivity.class);
        // Frees port 18080 for the server over the enlarged data.
        SERVER.stop();
        StampServer server = StampServer.start(18080, more);
        try {
            // Expected pages after the change: the full search has 30 + 14 = 44 stamps, so 4 pages
            // of 12. Corner 601 goes from 20 to 34 stamps, so 3 pages. ねこ goes from 6 to 20
            // stamps, so 2 pages in both the category detail and the recommend detail.
            pagesGrow(result, R.id.page_button_container, 4);
            pagesGrow(news, R.id.page_bar, 4);
            pagesGrow(corner, R.id.page_button, 3);
            pagesGrow(popular, R.id.pageButtonContainer, 4);
            pagesGrow(cat, R.id.pageButtonContainer, 2);
            pagesGrow(recommend, R.id.pageButtonContainer, 2);
            // A new start makes the category list load its tree from the enlarged data.
            top = AppDriver.startApp();
            top.findViewById(R.id.btn_ads_news_list).performClick();
            CategoryListActivity list = AppDriver.open(top, CategoryListActivity.class);
            ViewGroup tree = list.findViewById(R.id.category_detail_layout);
            // The added items join an existing sub-category, so the tree still has four headings
            // and four groups.
            assertEquals(8, tree.getChildCount());
            assertEquals(25, ((ViewGroup) tree.getChildAt(3)).getChildCount()); // きせつ 全て and 24 items
            ((ViewGroup) tree.getChildAt(1)).getChildAt(1).performClick();
            // ねこ now has 20 stamps, shown as pages of 12 and 8.
            checkPaging(AppDriver.open(list, CategoryDetailActivity.class), R.id.pageButtonContainer, R.id.categoryDetailList,
                    R.id.firstPageButton, R.id.preFirstPageButton, R.id.nextPageButton, R.id.lastPageButton, 12, 8);
            ((ViewGroup) top.findViewById(R.id.layout_recommends)).getChildAt(0).performClick();
            checkPaging(AppDriver.open(top, RecommendDetailActivity.class), R.id.pageButtonContainer, R.id.stampList,
                    R.id.home, R.id.prev, R.id.next, R.id.last, 12, 8);
        } finally {
            // Runs even after a failed assertion, so the shared server is always back for the next
            // test.
            server.stop();
            SERVER.start();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where no image data decodes to no bitmap, as on a device
    public void aStampWithoutAThumbnailLeavesTheRestOfItsRowShown() throws Exception {
        // Stamp 1001 has no thumbnail file: the last of the ねこ stamps, newest first, on each screen.
        SERVER.stop();
        // Serves a copy of the data with the thumbnail file of stamp 1001 removed.
        StampServer server = StampServer.start(18080, AppDriver.dataWithoutThumbnail(tmp.newFolder(), "1001"));
        try {
            TopActivity top = AppDriver.startApp();
            top.findViewById(R.id.btn_ads_news_list).performClick();
            CategoryListActivity list = AppDriver.open(top, CategoryListActivity.class);
            ((ViewGroup) ((ViewGroup) list.findViewById(R.id.category_detail_layout)).getChildAt(1)).getChildAt(1).performClick();
            View grid = AppDriver.open(list, CategoryDetailActivity.class).findViewById(R.id.categoryDetailList);
            // Six ねこ stamps minus the one without a thumbnail leaves five tiles.
            assertEquals(5, views(grid, ImageButton.class).size());
            ((ViewGroup) top.findViewById(R.id.layout_recommends)).getChildAt(0).performClick();
            grid = AppDriver.open(top, RecommendDetailActivity.class).findViewById(R.id.stampList);
            assertEquals(5, views(grid, ImageButton.class).size());
            ((EditText) top.findViewById(R.id.edit_search)).setText("ねこ");
            top.findViewById(R.id.btn_menu_search).performClick();
            grid = AppDriver.open(top, SearchResultActivity.class).findViewById(R.id.stamps_container);
            assertEquals(5, views(grid, ImageButton.class).size());
        } finally {
            server.stop();
            SERVER.start();
        }
    }

    @Test
    public void recommendDetailShowsTheTappedTagsStamps() throws Exception {
        TopActivity top = AppDriver.startApp();
        ViewGroup tags = top.findViewById(R.id.layout_recommends);
        tags.getChildAt(0).performClick();
        ActivityController<RecommendDetailActivity> c = AppDriver.controller(top, RecommendDetailActivity.class);
        RecommendDetailActivity recommend = c.get();
        // The first recommend tag opens item 211.
        assertEquals("211", recommend.getIntent().getStringExtra("ca3_id"));
        assertEquals("おすすめスタンプ", AppDriver.text(recommend, R.id.header_title));
        assertEquals("全 6 件", AppDriver.text(recommend, R.id.totalCount));
        checkGrid(c, R.id.stampList, "1018", "1030", "1004", "1003", "1002", "1001");

        // The screen draws only a list whose load is complete, not one it is still filling.
        // The first stamp's cached thumbnail becomes a pipe: the next load waits there, its stamps read and
        // their thumbnails not yet filled in.
        File cached = top.getFileStreamPath("t_1018.png");
        // The thumbnail bytes are saved so they can be written into the pipe later.
        byte[] thumbnail = Files.readAllBytes(cached.toPath());
        cached.delete();
        // A named pipe replaces the cached file. A read of it blocks until a writer opens it and
        // sends data, which holds the next load in the middle. This needs a host with mkfifo.
        new ProcessBuilder("mkfifo", cached.getPath()).start().waitFor();
        tags.getChildAt(0).performClick();
        ActivityController<RecommendDetailActivity> loading = Robolectric.buildActivity(RecommendDetailActivity.class,
                shadowOf(top).getNextStartedActivity()).setup();
        View grid = loading.get().findViewById(R.id.stampList);
        FileOutputStream pipe = new FileOutputStream(cached); // opens when the load reads it
        try {
            // The pause and resume give the screen a chance to draw while the load is still
            // blocked in the pipe.
            loading.pause().resume();
            assertEquals(0, AppDriver.all(grid, R.id.favoriteButton).size()); // no cells without thumbnails
        } finally {
            // Writing the bytes and closing the pipe lets the blocked load finish.
            pipe.write(thumbnail);
            pipe.close();
        }
        AppDriver.settle();
        // Once the load ends, all six cells appear.
        assertEquals(6, AppDriver.all(grid, R.id.favoriteButton).size());

        // With no server running, the second tag's load fails and the screen shows dataNothing.
        SERVER.stop();
        try {
            tags.getChildAt(1).performClick();
            RecommendDetailActivity failed = AppDriver.open(top, RecommendDetailActivity.class);
            assertEquals(View.VISIBLE, failed.findViewById(R.id.dataNothing).getVisibility());
        } finally {
            SERVER.start();
        }
    }

    /**
     * Checks one grid showing the given stamps: thumbnails, the favourite toggle, a tapped stamp opening the
     * detail with its extras, and the tiles and favourite marks redrawn on return.
     */
    private static <T extends Activity> void checkGrid(ActivityController<T> c, int listId, String... ids) {
        // Works on the activity that the controller holds.
        T grid = c.get();
        ViewGroup list = grid.findViewById(listId);
        List<ImageButton> tiles = views(list, ImageButton.class);
        assertEquals(ids.length, tiles.size());
        // Thumbnails load asynchronously, so the check waits until every tile has a drawable.
        AppDriver.waitFor(() -> tiles.stream().allMatch(t -> t.getDrawable() != null));
        // The grid's buttons follow the tile order, so button 0 is the favourite toggle of ids[0].
        Button fav = views(list, Button.class).get(0);
        fav.performClick();
        // One tap both selects the button and stores the favourite, and a second tap clears both.
        assertTrue(fav.isSelected() && StampUtils.isFavorite(grid, ids[0]));
        fav.performClick();
        assertFalse(fav.isSelected() || StampUtils.isFavorite(grid, ids[0]));

        // Tapping tile 1 passes position 1 and the grid's full id list, along with one cipher per
        // id.
        tiles.get(1).performClick();
        // peek leaves the intent in the queue so that AppDriver.open can launch it.
        Intent detail = shadowOf(grid).peekNextStartedActivity();
        assertEquals(ids[1], detail.getStringExtra("sz_id"));
        assertEquals(1, detail.getIntExtra("show_stamp_number", -1));
        assertArrayEquals(ids, detail.getStringArrayExtra("sz_id_list"));
        assertEquals(ids.length, detail.getStringArrayExtra("sz_cipher_list").length);
        assertArrayEquals(KINDS, detail.getStringArrayExtra("category_name_list"));
        // The stamp's category is one of the three stored kinds and never the first entry of
        // KINDS.
        assertTrue(Arrays.asList(KINDS).subList(1, 4).contains(detail.getStringExtra("sz_category")));
        assertEquals("ビッグスタンプデコ", detail.getStringExtra("sp_name"));
        AppDriver.open(grid, StampDetailActivity.class);

        // Marks a favourite the way the detail screen would, while the grid is in the background.
        StampUtils.setFavorite(grid, ids[2], 1); // marked in the detail meanwhile
        // A full stop-and-restart round trip makes the grid redraw its tiles and favourite marks.
        c.pause().stop().restart().start().resume();
        AppDriver.settle();
        List<ImageButton> again = views(list, ImageButton.class);
        assertEquals(ids.length, again.size());
        AppDriver.waitFor(() -> again.stream().allMatch(t -> t.getDrawable() != null));
        // Button 2 now reflects the favourite set on ids[2].
        assertTrue(views(list, Button.class).get(2).isSelected());
    }

    /** Checks the paging: next, last, previous, first and a numbered button, on a grid of the given page sizes. */
    private static void checkPaging(Activity grid, int pagesId, int listId, int first, int prev, int next, int last,
            int... sizes) {
        int n = sizes.length;
        // Each step is a button id and the page expected after the tap. A 0 means no tap, to check
        // page 1; -1 means tap the last numbered button. With sizes 12, 12 and 6, n is 3, and the
        // pages visited are 1, 2, 3, 2, 1 and 3.
        int[][] steps = {{0, 1}, {next, 2}, {last, n}, {prev, n - 1}, {first, 1}, {-1, n}};
        for (int[] step : steps) {
            // The page buttons are collected before the tap and checked after it.
            List<Button> pages = views(grid.findViewById(pagesId), Button.class);
            if (step[0] != 0) {
                (step[0] < 0 ? pages.get(n - 1) : grid.findViewById(step[0])).performClick();
                AppDriver.settle();
            }
            int page = step[1];
            assertEquals(n, pages.size());
            for (int i = 0; i < n; i++) {
                assertEquals(String.valueOf(i + 1), pages.get(i).getText().toString());
                // Only the current page's button is disabled.
                assertEquals(i + 1 != page, pages.get(i).isEnabled());
            }
            assertEquals(page > 1, grid.findViewById(prev).isEnabled());
            assertEquals(page < n, grid.findViewById(next).isEnabled());
            // The tile count must match the size given for that page.
            assertEquals(sizes[page - 1], views(grid.findViewById(listId), ImageButton.class).size());
        }
    }

    /** Taps page 1 of a grid whose page count has grown since its page bar was built. */
    private static void pagesGrow(Activity grid, int pagesId, int n) {
        // Tapping page 1 reloads the grid from the server, which rebuilds the page bar for the new
        // count.
        AppDriver.click(views(grid.findViewById(pagesId), Button.class).get(0));
        assertEquals(n, views(grid.findViewById(pagesId), Button.class).size());
    }

    /** The texts in a view, in order, joined by ", ". */
    private static String texts(View view) {
        // Collects text views depth-first. A Button is a TextView, so button labels are included.
        List<String> out = new ArrayList<>();
        for (TextView t : views(view, TextView.class)) {
            out.add(t.getText().toString());
        }
        return String.join(", ", out);
    }

    private static String brands(Intent intent) {
        List<String> out = new ArrayList<>();
        // The brands travel as one serializable list of StampBrand.
        for (StampBrand b : (List<StampBrand>) intent.getSerializableExtra("recommend_entity_list")) {
            out.add(b.getId() + ":" + b.getName());
        }
        return String.join(", ", out);
    }

    private static <V extends View> List<V> views(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        // A match is added without searching inside it, so a match nested under another match is
        // not collected.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
