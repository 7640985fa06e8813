/*
 * Exercises the campaign screens against the stub server: the list's two tabs and page bar, code
 * entry on the auth detail and secret screens, and the campaign detail with its favourites, hint
 * and stamp taps. The helpers wrap the AppDriver steps with loaded, which also waits until no
 * progress dialog is showing, so each assertion reads a screen whose load has finished. Unlocked
 * campaigns live in the app's StampDatabase: tests seed them with unlocked before starting the app
 * and read them back with stored. The last test swaps the shared server for one serving a copy of
 * the data that lacks one thumbnail, then restores the shared one.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampLayout;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stampserver.StampServer;

/** The campaign list, code entry (auth detail, secret code) and the campaign detail, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
    /**
     * Shared by every test of the class; the last test stops and restarts it through this field.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();
    /**
     * A new folder for each test, which JUnit deletes after it.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The auth token of campaign 701, both as seeded and as the right code stores it.
     */
    private static final String TOKEN_701 = "c297f6a806fec0e3";

    // ---------------------------------------------------------------- helpers

    /** Stores a campaign as unlocked on this device, as a past code entry did. */
    private static void unlocked(String cpId, String authId, String token) {
        // The database is opened before the write and closed after it, so each call leaves no
        // connection open.
        StampDatabase db = new StampDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // The code stored with the campaign is a fixed value; nothing here reads it back.
        db.saveCampaign(cpId, authId, token, "CODE");
        db.close();
    }

    /** The campaign's row in t_campaign (campaign id 0 when there is none). */
    private static StampLayout stored(String cpId) {
        StampDatabase db = new StampDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // A removed campaign still gives a row, one whose campaign id is 0, as the need-auth test
        // checks for 703.
        StampLayout row = db.getCampaign(cpId);
        db.close();
        return row;
    }

    /** Settles, then waits for the loading dialog to close (settle can miss a task a busy machine has not begun). */
    private static void loaded() {
        // Settling comes first so that the tasks that open the loading dialog have run before its
        // closing is waited for.
        AppDriver.settle();
        AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /**
     * Unlike AppDriver.click, this also waits out the loading dialog.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        loaded();
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // AppDriver.open asserts the started class and builds the screen; loaded then waits for
        // its first load.
        T next = AppDriver.open(from, screen);
        loaded();
        return next;
    }

    private static TopActivity startApp() {
        TopActivity top = AppDriver.startApp();
        loaded();
        return top;
    }

    /**
     * The list is reached the way a user does, by the top screen's campaign list button.
     */
    private static CampaignListActivity campaignList() {
        TopActivity top = startApp();
        top.findViewById(R.id.btn_ads_campaign_list).performClick();
        return open(top, CampaignListActivity.class);
    }

    /**
     * Only direct children, unlike AppDriver.all, which searches the whole tree by id.
     */
    private static List<View> children(Activity a, int id) {
        ViewGroup group = a.findViewById(id);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }

    /** The page bar's number buttons as "1", "2", ..., the current one (disabled) in brackets. */
    private static String pageBar(Activity a, int containerId) {
        // Each item holds its number button as first child. For example, one page gives "[1]", and
        // page 1 of two would give "[1]2".
        StringBuilder sb = new StringBuilder();
        for (View item : children(a, containerId)) {
            Button b = (Button) ((ViewGroup) item).getChildAt(0);
            sb.append(b.isEnabled() ? b.getText() : "[" + b.getText() + "]");
        }
        return sb.toString();
    }

    /** The stamp cells of the campaign detail, row by row. */
    private static List<View> cells(Activity detail) {
        // Rows of all_stamp_list are flattened, so index 0 is the first cell of the first row and
        // the next row's cells follow.
        List<View> out = new ArrayList<>();
        for (View row : children(detail, R.id.all_stamp_list)) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                out.add(((ViewGroup) row).getChildAt(i));
            }
        }
        return out;
    }

    /** Each stamp's favourite state as "+" or "-": its button's, checked against the stored favourites. */
    private static String favourites(Activity detail) {
        StringBuilder sb = new StringBuilder();
        for (View cell : cells(detail)) {
            View button = cell.findViewById(R.id.favorite_button);
            // Each button's tag is its stamp id, so the selected state is checked against what
            // StampUtils.isFavorite stores for that id; for example "+-" means only the first
            // stamp is a favourite.
            assertEquals(button.isSelected(), StampUtils.isFavorite(detail, (String) button.getTag()));
            sb.append(button.isSelected() ? "+" : "-");
        }
        return sb.toString();
    }

    private static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing androidx AlertDialog, not a progress dialog or a
        // dismissed alert.
        assertTrue("no alert dialog: " + d, d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The title of the alert on screen. */
    private static String alertTitle() {
        // The androidx alert shows its title in the view with appcompat's alertTitle id.
        return ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void pressAlertOk() {
        // OK can start the next step, such as removing a campaign or opening the detail, so its
        // load is waited for.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded();
    }

    /** Waits until the view shows an image of the given size (dp), as the screen scales it. */
    private static void showsImage(View view, int dp) {
        ImageView image = (ImageView) view;
        // The expected width in pixels comes from the same dp conversion the app uses, so the
        // check holds at any screen density.
        int px = StampUtils.dpToPx(RuntimeEnvironment.getApplication(), dp);
        // Images arrive on other threads, so the looper is run until a drawable of that width is
        // set.
        AppDriver.waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == px);
    }

    private static String webText(Activity a, int id) {
        // The description is HTML handed to the WebView, and this is the data of its last load.
        return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private static void submitCode(Activity a, String code) {
        ((EditText) a.findViewById(R.id.auth_code)).setText(code);
        // Submitting waits for the server's answer and the alert it leads to.
        click(a, R.id.auth_submit);
    }

    private static void assertDetailIntent(Intent i, String cpId, String authId, String token) {
        // The detail screen gets the campaign id, auth id and token as string extras under these
        // keys.
        assertEquals(CampaignDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(cpId, i.getStringExtra("cp_id"));
        assertEquals(authId, i.getStringExtra("cp_auth_id"));
        assertEquals(token, i.getStringExtra("cp_auth_token"));
    }

    // ---------------------------------------------------------------- what the screens do

    @Test
    public void firstTabShowsTheOpenCampaignsBannersPaged() {
        // Campaigns 701 and 702 make up the only page of banners.
        CampaignListActivity list = campaignList();
        List<String> tags = new ArrayList<>();
        for (View banner : children(list, R.id.campaignList)) {
            View button = banner.findViewById(R.id.thumbButton);
            tags.add((String) button.getTag());
            // Each banner must load its image at 300 dp.
            showsImage(button, 300);
        }
        assertEquals(List.of("701", "702"), tags); // 703 has ended, 704/705 are secret
        assertEquals(View.GONE, list.findViewById(R.id.noCampaignView).getVisibility());
        // One page gives one disabled number button, and both arrows are disabled.
        assertEquals("[1]", pageBar(list, R.id.pageContainer));
        assertFalse(list.findViewById(R.id.prevButton).isEnabled());
        assertFalse(list.findViewById(R.id.nextButton).isEnabled());
        // The last-page button reloads the only page, which keeps the same two banners and bar.
        click(list, R.id.lastButton);
        assertEquals(2, children(list, R.id.campaignList).size());
        assertEquals("[1]", pageBar(list, R.id.pageContainer));
    }

    @Test
    public void secondTabListsTheUnlockedCampaignsWithThumbnailAndTitle() {
        CampaignListActivity list = campaignList();
        click(list, R.id.tabTwoButton);
        // Nothing unlocked yet: the empty view, and no page bar left over from tab one.
        assertEquals(View.VISIBLE, list.findViewById(R.id.noCampaignView).getVisibility());
        assertEquals(0, children(list, R.id.campaignList).size());
        assertEquals("", pageBar(list, R.id.pageContainer));

        // Seeded while tab two shows, so the rows appear only after the tabs are switched and the
        // list reloads.
        unlocked("701", "9701", TOKEN_701);
        unlocked("703", "9703", "cbf712ca90bd1a2a");
        click(list, R.id.tabOneButton);
        // Tab one still fits on one page after the seeding.
        assertEquals("[1]", pageBar(list, R.id.pageContainer));
        click(list, R.id.tabTwoButton);
        List<String> titles = new ArrayList<>();
        for (View row : children(list, R.id.campaignList)) {
            TextView title = row.findViewById(R.id.titleLabel);
            if (title == null) {
                continue; // a divider
            }
            // Each row's tag is its campaign id.
            titles.add(row.getTag() + ":" + title.getText());
            showsImage(row.findViewById(R.id.thumbnailImage), 70);
        }
        // Sorted so that the check does not depend on the order of the rows.
        titles.sort(null);
        // The ended campaign 703 is still listed, since it was unlocked on this device.
        assertEquals(List.of("701:はるのキャンペーン", "703:ふゆのキャンペーン"), titles);
        assertEquals(View.GONE, list.findViewById(R.id.noCampaignView).getVisibility());
        assertEquals("[1]", pageBar(list, R.id.pageContainer));
    }

    @Test
    public void bannerAndRowTapsOpenCodeEntryDetailOrTheNeedAuthDialog() {
        unlocked("702", "9702", "cdf607adc38780da");
        unlocked("703", "9703", "cbf712ca90bd1a2a");
        CampaignListActivity list = campaignList();
        View banners = list.findViewById(R.id.campaignList);
        // 701 is not unlocked, so its banner opens code entry instead of the detail.
        banners.findViewWithTag("701").performClick();
        CampaignAuthDetailActivity auth = open(list, CampaignAuthDetailActivity.class);
        assertEquals("701", auth.getIntent().getStringExtra("cp_id"));
        // 702 is unlocked, so its banner starts the detail with the stored auth id and token.
        banners.findViewWithTag("702").performClick();
        assertDetailIntent(shadowOf(list).getNextStartedActivity(), "702", "9702", "cdf607adc38780da");

        click(list, R.id.tabTwoButton);
        View rows = list.findViewById(R.id.campaignList);
        // A row of tab two opens the same detail as the banner did.
        rows.findViewWithTag("702").performClick();
        assertDetailIntent(shadowOf(list).getNextStartedActivity(), "702", "9702", "cdf607adc38780da");
        rows.findViewWithTag("703").performClick(); // ended: ok_flag 0
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("再認証が必要です", alertTitle());
        // OK removes 703 from the device, while 702 keeps its stored auth id.
        pressAlertOk();
        assertEquals(0, stored("703").getCampaignId());
        assertEquals(9702, stored("702").getAuthId());
    }

    @Test
    public void codeEntryShowsThePreviewAndUnlocksWithTheRightCode() {
        TopActivity top = startApp();
        // The top screen's campaign banners open code entry like the list's banners.
        top.findViewById(R.id.campaign_layout).findViewWithTag("701").performClick();
        CampaignAuthDetailActivity auth = open(top, CampaignAuthDetailActivity.class);
        assertTrue(webText(auth, R.id.description_view).contains("コードを入れると限定スタンプがもらえます"));
        List<View> previews = children(auth, R.id.stamps_layout);
        // The campaign's two stamps are previewed at 70 dp each.
        assertEquals(2, previews.size());
        for (View preview : previews) {
            showsImage(preview, 70);
        }

        // An empty code gets the error alert.
        submitCode(auth, "");
        assertEquals("エラー", alertTitle());
        pressAlertOk();

        submitCode(auth, "SPRING24");
        assertEquals("認証完了", alertTitle());
        // The right code stores the auth id and token the server returned.
        assertEquals(9701, stored("701").getAuthId());
        assertEquals(TOKEN_701, stored("701").getAuthToken());
        pressAlertOk();
        // OK on the success alert opens the campaign detail.
        CampaignDetailActivity detail = open(auth, CampaignDetailActivity.class);
        assertDetailIntent(detail.getIntent(), "701", "9701", TOKEN_701);

        // A wrong code after a right one fails; the typed "#" is sent as part of the code.
        submitCode(auth, "SPRING24#1");
        assertEquals("エラー", alertTitle());
        // After the failure nothing is started, and auth_close finishes the screen.
        assertNull(shadowOf(auth).getNextStartedActivity());
        click(auth, R.id.auth_close);
        assertTrue(auth.isFinishing());
    }

    @Test
    public void secretCodeEntryUnlocksAndEnablesItsConfirmButtonOnSuccessOnly() {
        TopActivity top = startApp();
        top.findViewById(R.id.btn_ads_check).performClick();
        CampaignAuthSecretActivity secret = open(top, CampaignAuthSecretActivity.class);
        View confirm = secret.findViewById(R.id.secret_submit);
        // The confirm button starts disabled, and a failed entry leaves it so.
        assertFalse(confirm.isEnabled());

        submitCode(secret, "");
        assertEquals("エラー", alertTitle());
        pressAlertOk();
        assertFalse(confirm.isEnabled());

        submitCode(secret, "USAGI77");
        assertEquals("認証完了", alertTitle());
        // The right secret code unlocks campaign 704, a secret one not among the list's banners.
        assertEquals(9704, stored("704").getAuthId());
        assertTrue(confirm.isEnabled());
        pressAlertOk();
        CampaignDetailActivity detail = open(secret, CampaignDetailActivity.class);
        assertDetailIntent(detail.getIntent(), "704", "9704", "90249eeb8205326a");
        // The enabled confirm button starts the same detail again with the same extras.
        click(secret, R.id.secret_submit);
        assertDetailIntent(shadowOf(secret).getNextStartedActivity(), "704", "9704", "90249eeb8205326a");

        // A wrong code after a right one fails and disables the confirm button again.
        submitCode(secret, "USAGI77#1");
        assertEquals("エラー", alertTitle());
        // The failure after the success disables the confirm button, and auth_close then finishes
        // the screen.
        assertFalse(confirm.isEnabled());
        click(secret, R.id.auth_close);
        assertTrue(secret.isFinishing());
    }

    @Test
    public void campaignDetailShowsItsStampsWithFavouritesHintAndStampDetail() {
        unlocked("701", "9701", TOKEN_701);
        CampaignListActivity list = campaignList();
        list.findViewById(R.id.campaignList).findViewWithTag("701").performClick();
        CampaignDetailActivity detail = open(list, CampaignDetailActivity.class);
        // The detail shows its header title, the description HTML, and the total of two stamps on
        // one page.
        assertEquals("限定スタンプ詳細", ((TextView) detail.findViewById(R.id.header_title)).getText().toString());
        assertTrue(webText(detail, R.id.description_view).contains("はるの限定スタンプです"));
        assertEquals("全 2 件", ((TextView) detail.findViewById(R.id.total_count_view)).getText().toString());
        assertEquals("[1]", pageBar(detail, R.id.page_button_layout));
        // A single page leaves both arrow buttons disabled.
        assertFalse(detail.findViewById(R.id.prev_page_button).isEnabled());
        assertFalse(detail.findViewById(R.id.next_page_button).isEnabled());
        assertEquals(1, children(detail, R.id.all_stamp_list).size()); // one row of up to four
        List<View> cells = cells(detail);
        assertEquals(2, cells.size());
        for (View cell : cells) {
            // Each stamp shows its thumbnail at 70 dp.
            showsImage(cell.findViewById(R.id.stamp_item_button), 70);
        }

        // The first visit shows the hint, which closes.
        View hint = detail.findViewById(R.id.top_hint_layout);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The close button hides the hint.
        click(detail, R.id.close_button);
        assertEquals(View.GONE, hint.getVisibility());

        View favourite = cells.get(0).findViewById(R.id.favorite_button);
        // One press marks only the first stamp; a second press clears it.
        favourite.performClick();
        assertEquals("+-", favourites(detail));
        favourite.performClick();
        assertEquals("--", favourites(detail));
        // The add-all and remove-all buttons set and then clear every stamp on the page.
        click(detail, R.id.add_all_button);
        assertEquals("++", favourites(detail));
        click(detail, R.id.remove_all_button);
        assertEquals("--", favourites(detail));

        cells(detail).get(1).findViewById(R.id.stamp_item_button).performClick();
        // peekNextStartedActivity leaves the intent in place, so AppDriver.open below can still
        // take and open it.
        Intent stamp = shadowOf(detail).peekNextStartedActivity();
        assertEquals("1032", stamp.getStringExtra("sz_id"));
        assertEquals("1669a95df6", stamp.getStringExtra("sz_cipher"));
        assertEquals("かわいい", stamp.getStringExtra("sz_category"));
        // The tapped stamp's index among the page's cells: 1 is the second cell.
        assertEquals(1, stamp.getIntExtra("show_stamp_number", -1));
        // The ids and ciphers of all stamps on the page, in cell order, go along with the tapped
        // one.
        assertArrayEquals(new String[] {"1031", "1032"}, stamp.getStringArrayExtra("sz_id_list"));
        assertArrayEquals(new String[] {"5c739607b7", "1669a95df6"}, stamp.getStringArrayExtra("sz_cipher_list"));
        assertNotNull(AppDriver.open(detail, StampDetailActivity.class));

        // A second visit to the campaign shows no hint.
        list.findViewById(R.id.campaignList).findViewWithTag("701").performClick();
        // The hint's shown state outlives the first detail screen, so a new instance starts with
        // it hidden.
        CampaignDetailActivity again = open(list, CampaignDetailActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.top_hint_layout).getVisibility());
    }

    // ---------------------------------------------------------------- edge cases

    @Test
    public void aPressWhileTheListLoadsStartsNoSecondLoad() {
        CampaignListActivity list = campaignList();
        // Counts every AsyncTask started from here on, then runs it on the real pool so it still
        // completes.
        AtomicInteger loads = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            loads.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        // The second press comes while the first load is still running, so only one load starts.
        list.findViewById(R.id.firstButton).performClick();
        list.findViewById(R.id.firstButton).performClick();
        loaded();
        assertEquals(1, loads.get());
        assertEquals(2, children(list, R.id.campaignList).size());
        // Once the first load has ended, one more press starts a second one.
        click(list, R.id.firstButton); // once loaded, a press loads again
        assertEquals(2, loads.get());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // where no image data decodes to no bitmap, as on a device
    public void aStampWhoseThumbnailFailsKeepsTheRestOfItsRow() throws Exception {
        // The same data without the thumbnail of 1032, the last stamp of campaign 701's only row.
        File data = AppDriver.copyData(tmp.newFolder("data"));
        // Deleting the image file keeps the stamp's row in the data; only its thumbnail can no
        // longer be fetched.
        Files.delete(data.toPath().resolve("images/t_1032.png"));
        // The shared server is stopped first, and a server on the copied data is started on port
        // 18080 in its place.
        SERVER.stop();
        StampServer server = StampServer.start(18080, data);
        try {
            unlocked("701", "9701", TOKEN_701);
            CampaignListActivity list = campaignList();
            list.findViewById(R.id.campaignList).findViewWithTag("701").performClick();
            CampaignDetailActivity detail = open(list, CampaignDetailActivity.class);
            List<View> cells = cells(detail);
            // Only the stamp whose thumbnail loads keeps a cell, and its button's tag is 0.
            assertEquals(1, cells.size());
            assertEquals(0, cells.get(0).findViewById(R.id.stamp_item_button).getTag());
        } finally {
            // Run even when an assertion fails, so later tests get the shared server back.
            server.stop();
            SERVER.start();
        }
    }
}
