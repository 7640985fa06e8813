/*
 * Robolectric tests that start the app from its top screen against a local stamp server and check
 * the four tab screens. They cover each screen's listing order at twelve stamps a page, paging,
 * favourite toggling, the extras handed to the detail screen, the back-key confirmation, and
 * behaviour on empty lists, a stopped server and failing thumbnail calls. Expected orders come
 * from the server's stamps.tsv, read once into STAMPS and NEWEST, and from the server's ranking
 * counts. Favourites and history are seeded straight through StampDatabase. Tests that stop the
 * shared SERVER put another server on port 18080 and restart SERVER in a finally block, so later
 * tests find it running.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampNote;
import jp.velrorio.android.stampdeco.model.StampTag;
import jp.velrorio.android.stampdeco.util.StampUtils;
import stampserver.StampServer;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The tab screens New, Popular, Favourites and History, from the app's start on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {
    /**
     * One server serves the whole class; tests that stop it must start it again before they
     * return.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * A fresh folder per test, used to build server data with a thumbnail file left out.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** The stub server's public stamps (stamps.tsv, 1001-1030) by sz_id, newest first: id, cipher, category... */
    private static final Map<String, String[]> STAMPS = new LinkedHashMap<>();
    /**
     * Every kept sz_id in newest-first order, taken from the key order of STAMPS.
     */
    private static final List<String> NEWEST;
    static {
        try {
            // Skips comment and blank lines, splits on tabs and keeps ids up to 1030. It sorts
            // descending on the seventh column joined to the id as one string, so rows equal in
            // that column fall back to the id: "X1002" sorts above "X1001", putting 1002 first.
            Files.readAllLines(Paths.get("stubs/server/data/stamps.tsv")).stream()
                    .filter(l -> !l.startsWith("#") && !l.isBlank()).map(l -> l.split("\t"))
                    .filter(r -> Integer.parseInt(r[0]) <= 1030)
                    .sorted(Comparator.comparing((String[] r) -> r[6] + r[0]).reversed())
                    .forEach(r -> STAMPS.put(r[0], r));
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the read failure is
            // wrapped.
            throw new UncheckedIOException(e);
        }
        // STAMPS is a LinkedHashMap, so its key set keeps the sorted insertion order.
        NEWEST = new ArrayList<>(STAMPS.keySet());
    }

    /** The sz_ids of the stamps shown, in order, read from their favourite buttons' tags. */
    private static List<String> ids(Activity a, int favButton) {
        List<String> out = new ArrayList<>();
        // Each favourite button carries its stamp's sz_id as a String tag; a non-String tag would
        // fail the cast.
        for (View v : AppDriver.all(a.getWindow().getDecorView(), favButton)) {
            out.add((String) v.getTag());
        }
        return out;
    }

    /** The public stamps in the server's weekly ranking: most sent first, then newest. */
    private static List<String> ranked() {
        List<String> r = new ArrayList<>(NEWEST);
        // List.sort is stable, so stamps with equal counts keep their newest-first order. Negating
        // gives most sent first: counts 5 and 3 become -5 and -3.
        r.sort(Comparator.comparingInt(id -> -SERVER.server().rankingCount(id)));
        return r;
    }

    /** Stores favourites and history rows as the app's cells and detail screen do. */
    private static void store(Context c, List<String> ids) {
        // Each id gets both a favourite and a history row, so one list feeds both screens.
        StampDatabase db = new StampDatabase(c);
        db.open();
        for (String id : ids) {
            db.addFavorite(id);
            db.addHistory(id);
        }
        db.close();
    }

    /** The stored favourites (newest first, as the screen asks) or history, as the screens read them. */
    private static List<String> stored(Context c, boolean history) {
        StampDatabase db = new StampDatabase(c);
        db.open();
        List<String> out = new ArrayList<>();
        if (history) {
            for (StampTag t : db.getHistory()) out.add(t.getId());
        } else {
            // The "DESC" argument asks for the newest first, matching the favourites screen's
            // default sort.
            for (StampNote n : db.getFavoritesByDate("DESC")) out.add(n.getId());
        }
        db.close();
        return out;
    }

    @Test
    public void newShowsTheNewestStampsTwelveAPage() {
        NewStampActivity n = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_new, NewStampActivity.class);
        assertEquals("新着スタンプ", AppDriver.text(n, R.id.header_title));
        assertEquals(NEWEST.subList(0, 12), ids(n, R.id.stamp_favorite_button));
        // three rows of four with a line between rows, and a page button for each of the 3 pages
        assertEquals(5, ((ViewGroup) n.findViewById(R.id.content_wrap)).getChildCount());
        assertEquals(3, ((ViewGroup) n.findViewById(R.id.page_bar)).getChildCount());
        assertEquals(View.GONE, n.findViewById(R.id.no_stamps_found_message).getVisibility());
        // Thumbnails arrive after the screen is built, so each image is polled until it has a
        // drawable.
        for (View image : AppDriver.all(n.getWindow().getDecorView(), R.id.stamp_image)) {
            AppDriver.waitFor(() -> ((ImageButton) image).getDrawable() != null);
        }
    }

    @Test
    public void popularShowsTheWeeklyRankingByItsCounts() {
        PopularActivity p = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_popular, PopularActivity.class);
        assertEquals(ranked().subList(0, 12), ids(p, R.id.favorite));
        assertEquals("人気 ( 1 ～ 12 件目)", AppDriver.text(p, R.id.header_title));
        List<View> ranks = AppDriver.all(p.getWindow().getDecorView(), R.id.text_rank);
        assertEquals("1位", ((TextView) ranks.get(0)).getText().toString());
        assertEquals("12位", ((TextView) ranks.get(11)).getText().toString());
        List<View> medals = AppDriver.all(p.getWindow().getDecorView(), R.id.image_rank);
        // Only the top ranks show a medal; the first uses the rank_1 drawable and the fourth
        // rank's medal is hidden.
        assertEquals(R.drawable.rank_1, shadowOf(((ImageView) medals.get(0)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, medals.get(3).getVisibility());
        AppDriver.waitFor(() -> ((ImageButton) p.findViewById(R.id.button)).getDrawable() != null);
    }

    @Test
    public void favouritesShowTheCellsMarkedWithSearchAndSort() throws InterruptedException {
        NewStampActivity n = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_new, NewStampActivity.class);
        View grid = n.findViewById(R.id.content_wrap);
        for (String id : new String[] {"1018", "1017", "1030"}) {
            // The first click needs no wait. Each later one waits just over a second so every
            // favourite gets a distinct stored time.
            Thread.sleep(id.equals("1018") ? 0 : 1100); // favourites are ordered by their time, kept to the second
            // findViewWithTag with the sz_id string reaches the favourite button, since cells are
            // tagged with Integer positions.
            grid.findViewWithTag(id).performClick();
            assertTrue(grid.findViewWithTag(id).isSelected());
        }
        // Two clicks store and then remove 1016, so it must not appear among the favourites.
        View off = grid.findViewWithTag("1016");
        off.performClick();
        off.performClick();
        assertFalse(off.isSelected());

        FavoriteActivity f = AppDriver.open(n, R.id.btn_navi_favo, FavoriteActivity.class);
        // Newest first reverses the click order: 1030 was marked last.
        assertEquals(Arrays.asList("1030", "1017", "1018"), ids(f, R.id.button_favorite));
        assertEquals("全 3 件 / 登録が新しい順", AppDriver.text(f, R.id.count_text));
        assertTrue(f.findViewById(R.id.button_favorite).isSelected());

        f.findViewById(R.id.header_search).performClick();
        assertEquals(View.VISIBLE, f.findViewById(R.id.menu_layout).getVisibility());
        // The picker shows the screen's sort, and a search that leaves it as it is keeps that sort.
        assertEquals("登録が新しい順", ((Spinner) f.findViewById(R.id.spinner_search)).getSelectedItem().toString());
        ((EditText) f.findViewById(R.id.edittext_search)).setText("ねこ");
        // The search keeps two of the three favourites and adds the keyword to the count line.
        AppDriver.click(f, R.id.btn_search);
        assertEquals("全 2 件 / 登録が新しい順 / ねこ", AppDriver.text(f, R.id.count_text));

        // The third argument picks the oldest-first sort. The same two matches then come in click
        // order, and the menu closes.
        AppDriver.search(f, "ねこ", 3); // 登録が古い順
        assertEquals(Arrays.asList("1018", "1030"), ids(f, R.id.button_favorite));
        assertEquals("全 2 件 / 登録が古い順 / ねこ", AppDriver.text(f, R.id.count_text));
        assertEquals(View.GONE, f.findViewById(R.id.menu_layout).getVisibility());
    }

    /** Opens a stamp of the New screen on the detail screen and sends it there (the mail button). */
    private static void send(NewStampActivity n, int cell) {
        // The Integer tag is the cell's position on the page. Integer and String tags never equal
        // each other, so this cannot hit a favourite button.
        n.findViewById(R.id.content_wrap).findViewWithTag(cell).performClick();
        // The mail button is the send action that writes the history row checked later.
        AppDriver.open(n, StampDetailActivity.class).findViewById(R.id.mailButton).performClick();
        AppDriver.settle();
    }

    @Test
    public void historyShowsTheStampsSentNewestFirst() throws InterruptedException {
        NewStampActivity n = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_new, NewStampActivity.class);
        send(n, 0);
        Thread.sleep(1100); // history is ordered by its time, kept to the second
        send(n, 2);
        HistoryActivity h = AppDriver.open(n, R.id.btn_navi_history, HistoryActivity.class);
        assertEquals("履歴", AppDriver.text(h, R.id.header_title));
        // The stamp sent second, at cell 2, comes first.
        assertEquals(Arrays.asList(NEWEST.get(2), NEWEST.get(0)), ids(h, R.id.stampFavoriteButton));
        assertEquals(View.GONE, h.findViewById(R.id.empty_stamps).getVisibility());
        AppDriver.waitFor(() -> ((ImageButton) h.findViewById(R.id.stampImage)).getDrawable() != null);
    }

    /** Walks a pager (next, last, previous, first, a page number) checking the page shown after each. */
    private static void pages(Activity a, int bar, int first, int prev, int next, int last, int fav, List<String> all) {
        // Page count rounds up: 30 stamps give 3 pages, and 25 also give 3.
        int count = (all.size() + 11) / 12;
        // Each step pairs a button with the page it must show; 0 means the page-number button
        // tagged with that page. With 3 pages: next to 2, last to 3, previous to 2, first to 1,
        // then the button for page 3.
        int[][] steps = {{next, 2}, {last, count}, {prev, count - 1}, {first, 1}, {0, count}};
        for (int[] step : steps) {
            ViewGroup buttons = a.findViewById(bar);
            (step[0] != 0 ? a.findViewById(step[0]) : buttons.findViewWithTag(step[1])).performClick();
            AppDriver.settle();
            // Page p shows items (p - 1) * 12 up to p * 12, cut at the list end; page 3 of 30 is
            // subList(24, 30).
            assertEquals(all.subList((step[1] - 1) * 12, Math.min(step[1] * 12, all.size())), ids(a, fav));
            assertEquals(count, buttons.getChildCount());
            // The current page's button is disabled, previous is off on page 1, and next is off on
            // the last page.
            assertFalse(buttons.findViewWithTag(step[1]).isEnabled());
            assertEquals(step[1] > 1, a.findViewById(prev).isEnabled());
            assertEquals(step[1] < count, a.findViewById(next).isEnabled());
        }
    }

    @Test
    public void eachScreenPages() {
        TopActivity top = AppDriver.startApp();
        // Twenty-five rows give favourites and history three pages each, like New's thirty.
        store(top, NEWEST.subList(0, 25)); // written as the cells' favourite button and the detail screen do
        NewStampActivity n = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
        pages(n, R.id.page_bar, R.id.page_first, R.id.prev_button, R.id.next_button, R.id.page_last,
                R.id.stamp_favorite_button, NEWEST);
        PopularActivity p = AppDriver.open(n, R.id.btn_navi_popular, PopularActivity.class);
        pages(p, R.id.pageButtonContainer, R.id.firstPageButton, R.id.previousPageButton, R.id.nextPageButton,
                R.id.lastPageButton, R.id.favorite, ranked());
        FavoriteActivity f = AppDriver.open(p, R.id.btn_navi_favo, FavoriteActivity.class);
        // The expected order is read back with the same queries the screens use.
        pages(f, R.id.page_button_container, R.id.first_page_button, R.id.prev_page_button, R.id.next_page_button,
                R.id.last_page_button, R.id.button_favorite, stored(f, false));
        HistoryActivity h = AppDriver.open(f, R.id.btn_navi_history, HistoryActivity.class);
        pages(h, R.id.pageButtons, R.id.firstPageButton, R.id.previousPageButton, R.id.nextPageButton,
                R.id.lastPageButton, R.id.stampFavoriteButton, stored(h, true));
    }

    /**
     * Toggles the second stamp's favourite button twice (stored, then back), then taps the stamp and checks the
     * detail screen starts with the extras it reads.
     */
    private static void tapsACell(Activity a, int grid, int fav, String spName) {
        List<String> shown = ids(a, fav);
        // The second shown stamp must be one of the public stamps in STAMPS; any other id gives
        // null here and fails on the next line.
        String[] stamp = STAMPS.get(shown.get(1));
        View button = a.findViewById(grid).findViewWithTag(stamp[0]);
        // The two rounds start from the button's current state and its opposite, so the check
        // holds for a seeded favourite and for an unmarked stamp alike. Each click must flip both
        // the button and the stored flag.
        for (boolean was : new boolean[] {button.isSelected(), !button.isSelected()}) {
            button.performClick();
            assertEquals(!was, button.isSelected());
            assertEquals(!was, StampUtils.isFavorite(a, stamp[0]));
        }
        // Position tag 1 is the second cell, the same stamp whose index is checked as
        // show_stamp_number.
        a.findViewById(grid).findViewWithTag(1).performClick();
        Intent it = AppDriver.open(a, StampDetailActivity.class).getIntent();
        assertEquals(stamp[0], it.getStringExtra("sz_id"));
        assertEquals(stamp[1], it.getStringExtra("sz_cipher"));
        String[] keys = {"0", "12", "13", "14"};
        String[] names = {"全て", "かわいい", "おもしろ", "メッセージ"};
        // Maps the stamp's category key to its name by position: key "12" is index 1, giving
        // "かわいい".
        assertEquals(names[Arrays.asList(keys).indexOf(stamp[2])], it.getStringExtra("sz_category"));
        assertEquals(1, it.getIntExtra("show_stamp_number", -1));
        assertEquals(shown, Arrays.asList(it.getStringArrayExtra("sz_id_list")));
        // The cipher and category arrays run parallel to sz_id_list, so index 1 belongs to the
        // tapped stamp.
        assertEquals(stamp[1], it.getStringArrayExtra("sz_cipher_list")[1]);
        assertEquals(stamp[2], it.getStringArrayExtra("sz_category_list")[1]);
        assertArrayEquals(keys, it.getStringArrayExtra("category_key_list"));
        assertArrayEquals(names, it.getStringArrayExtra("category_name_list"));
        assertEquals(spName, it.getStringExtra("sp_name"));
    }

    @Test
    public void aCellTogglesItsFavouriteAndOpensTheDetailScreenWithItsExtras() {
        TopActivity top = AppDriver.startApp();
        store(top, NEWEST.subList(0, 3));
        NewStampActivity n = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
        tapsACell(n, R.id.content_wrap, R.id.stamp_favorite_button, "ビッグスタンプデコ");
        PopularActivity p = AppDriver.open(n, R.id.btn_navi_popular, PopularActivity.class);
        tapsACell(p, R.id.stamp_layout, R.id.favorite, "ビッグスタンプデコ");
        FavoriteActivity f = AppDriver.open(p, R.id.btn_navi_favo, FavoriteActivity.class);
        tapsACell(f, R.id.mainlayout, R.id.button_favorite, "ビッグスタンプデコ");
        HistoryActivity h = AppDriver.open(f, R.id.btn_navi_history, HistoryActivity.class);
        tapsACell(h, R.id.stampLayout, R.id.stampFavoriteButton, null); // History sends no sp_name
    }

    /** Back asks first: "no" stays, "yes" opens the top screen and closes this one. */
    private static void backAsks(Activity a, String message) {
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // The back key must be consumed; it raises the confirmation dialog.
            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            d.getButton(answer).performClick();
            AppDriver.settle();
            assertFalse(d.isShowing());
            // "No" leaves the screen open with no activity started. "Yes" finishes it.
            assertEquals(answer == DialogInterface.BUTTON_POSITIVE, a.isFinishing());
            if (answer == DialogInterface.BUTTON_NEGATIVE) {
                assertNull(shadowOf(a).peekNextStartedActivity());
            }
        }
        // getNextStartedActivity also takes the intent off the queue, so each screen checks only
        // its own start.
        assertEquals(TopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeGoingToTheTopScreen() {
        NewStampActivity n = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_new, NewStampActivity.class);
        backAsks(n, "トップ画面に移動しますか？");
        PopularActivity p = AppDriver.open(n, R.id.btn_navi_popular, PopularActivity.class);
        backAsks(p, "トップ画面に戻りますか？");
        HistoryActivity h = AppDriver.open(p, R.id.btn_navi_history, HistoryActivity.class);
        backAsks(h, "トップ画面に戻りますか？");
        // Favourites has no confirmation of its own: the base screen's back goes to the top screen.
        FavoriteActivity f = AppDriver.open(h, R.id.btn_navi_favo, FavoriteActivity.class);
        f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The latest dialog is still History's, already dismissed, so no new confirmation was
        // shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(f.isFinishing());
        AppDriver.open(f, TopActivity.class);
    }

    @Test
    public void emptyResultsAndAStoppedServerLeaveTheScreensUsable() throws IOException {
        TopActivity top = AppDriver.startApp();
        FavoriteActivity f = AppDriver.open(top, R.id.btn_navi_favo, FavoriteActivity.class);
        // A fresh start has no favourites or history, so both screens show their empty message and
        // a zero count.
        assertEquals(View.VISIBLE, f.findViewById(R.id.text_no_stamp).getVisibility());
        assertEquals("全 0 件 / 登録が新しい順", AppDriver.text(f, R.id.count_text));
        HistoryActivity h = AppDriver.open(f, R.id.btn_navi_history, HistoryActivity.class);
        assertEquals(View.VISIBLE, h.findViewById(R.id.empty_stamps).getVisibility());

        // The finally block restarts the server even when an assertion fails, keeping it up for
        // the other tests.
        SERVER.stop();
        PopularActivity p;
        try {
            NewStampActivity n = AppDriver.open(h, R.id.btn_navi_new, NewStampActivity.class);
            assertEquals(View.VISIBLE, n.findViewById(R.id.no_stamps_found_message).getVisibility());
            // Paging an empty listing must not crash the screen.
            n.findViewById(R.id.next_button).performClick();
            AppDriver.settle();
            p = AppDriver.open(n, R.id.btn_navi_popular, PopularActivity.class);
            assertEquals(View.VISIBLE, p.findViewById(R.id.null_layout).getVisibility());
        } finally {
            SERVER.start();
        }
        // With the server back, the first-page button reloads the ranking and hides the empty
        // layout.
        p.findViewById(R.id.firstPageButton).performClick();
        AppDriver.settle();
        assertEquals(ranked().subList(0, 12), ids(p, R.id.favorite));
        assertEquals(View.GONE, p.findViewById(R.id.null_layout).getVisibility());
    }

    /**
     * A one-stamp list answer whose thumbnail name is filled in with a call number.
     */
    private static final String ONE_STAMP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><total_count>1</total_count>"
            + "<total_page>1</total_page><this_page>1</this_page><item><sz_id>1001</sz_id>"
            + "<sz_thumbnail_file>%s.png</sz_thumbnail_file><sz_cipher>ac7326e22f</sz_cipher>"
            + "<sz_category>12</sz_category></item></response>\n";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where no image data decodes to no bitmap, as on a device
    public void aStampWithoutAThumbnailLeavesTheRestOfItsRowShown() throws IOException {
        // Stamp 1001 has no thumbnail file: the oldest, the last on New's last page, of the favourites and of
        // the history.
        SERVER.stop();
        // Serves the same data on port 18080, with stamp 1001's thumbnail file left out.
        StampServer server = StampServer.start(18080, AppDriver.dataWithoutThumbnail(tmp.newFolder(), "1001"));
        try {
            TopActivity top = AppDriver.startApp();
            // Both ids are stored, but only 1002 may be shown: 1001's cell is dropped everywhere.
            store(top, Arrays.asList("1001", "1002"));
            NewStampActivity n = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
            AppDriver.click(n, R.id.page_last);
            // The last page would hold items 24 to 29. Stamp 1001, the oldest, is the last of
            // these and is left out, leaving five.
            assertEquals(NEWEST.subList(24, 29), ids(n, R.id.stamp_favorite_button));
            FavoriteActivity f = AppDriver.open(n, R.id.btn_navi_favo, FavoriteActivity.class);
            assertEquals(Arrays.asList("1002"), ids(f, R.id.button_favorite));
            HistoryActivity h = AppDriver.open(f, R.id.btn_navi_history, HistoryActivity.class);
            assertEquals(Arrays.asList("1002"), ids(h, R.id.stampFavoriteButton));
        } finally {
            server.stop();
            SERVER.start();
        }
    }

    @Test
    public void aFailedThumbnailCallAndTheFavouriteSortKey() throws IOException {
        TopActivity top = AppDriver.startApp();
        SERVER.stop();
        // In the stub's place: every list holds one stamp (a thumbnail named after the call's number, so none is cached
        // yet), every thumbnail call answers HTTP 500.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // A JDK HttpServer on the loopback address takes the port the stopped server used.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        // The handler runs on the server's threads while the test reads calls, hence the
        // synchronized list.
        fake.createContext("/", ex -> {
            calls.add(ex.getRequestURI().toString());
            boolean thumbnail = ex.getRequestURI().getPath().endsWith("/GetThumbnail");
            // The size is read after the add, so the first call names its thumbnail 1.png, the
            // second 2.png, and so on.
            byte[] body = (thumbnail ? "error" : String.format(ONE_STAMP, calls.size())).getBytes(StandardCharsets.UTF_8);
            // Thumbnail paths answer HTTP 500; every other request gets the one-stamp list with
            // status 200.
            ex.sendResponseHeaders(thumbnail ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_OK, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        try {
            // Each screen finishes its load (its page button is built) and shows no image-less cell.
            Activity a = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.page_bar)).getChildCount());
            a = AppDriver.open(a, R.id.btn_navi_popular, PopularActivity.class);
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.pageButtonContainer)).getChildCount());
            a = AppDriver.open(a, R.id.btn_navi_favo, FavoriteActivity.class);
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.page_button_container)).getChildCount());
            assertEquals("全 1 件 / 登録が新しい順", AppDriver.text(a, R.id.count_text));
            a = AppDriver.open(a, R.id.btn_navi_history, HistoryActivity.class);
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.pageButtons)).getChildCount());
        } finally {
            fake.stop(0);
            SERVER.start();
        }
        // The recorded calls are the failure message. The prefix ends in "&", so more parameters
        // must follow page=1.
        assertTrue(calls.toString(), calls.stream().anyMatch(
                c -> c.startsWith("/api/GetIdListImage?app=stampdeco&keyword=&sz_category=0&sort=fix&page=1&")));
    }
}
