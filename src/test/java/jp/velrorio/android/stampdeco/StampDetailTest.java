/*
 * Exercises the stamp detail screen, reached from the New or Favourites grid, with stamps served
 * by the class's stub server. The tests cover stepping through the grid's id list, favourites,
 * sending and saving, sharing through a FileProvider URI, the storage permission answers and
 * handing a stamp back to a calling app. Permission dialogs are answered by calling
 * onRequestPermissionsResult directly, after clearing the activity's pending-request flag.
 * MediaStore inserts are recorded and not carried out, and stopping the server in the middle of a
 * test makes loads fail.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.load.resource.gif.GifDrawable;


import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The stamp detail screen, opened from a stamp grid, on the stub server's data. */
@RunWith(RobolectricTestRunner.class)
public class StampDetailTest {
    /**
     * As a class rule, the server runs across all tests. Tests may stop and restart it through
     * SERVER to force a failed load, so each such test must leave it running again.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * The app's MediaStore insert names the file path (DATA), which Robolectric's fake media provider
     * refuses; without that provider the resolver records the insert.
     */
    @Before
    public void recordMediaStoreInserts() {
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    /** Top screen (as the launcher or another app opens it) -> New tab -> the stamp in the given cell. */
    private static StampDetailActivity openFromNew(TopActivity top, int cell) {
        // The grid's cells carry their position as an Integer tag, so cell is a position, with 0
        // as the first stamp.
        NewStampActivity grid = AppDriver.open(top, R.id.btn_navi_new, NewStampActivity.class);
        grid.findViewById(R.id.content_wrap).findViewWithTag(cell).performClick();
        return AppDriver.open(grid, StampDetailActivity.class);
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String savedPath(String id) {
        // The public location where the app saves a stamp: the stampdecor folder in external
        // storage, with a file named StampDecor_<id>.gif.
        return Environment.getExternalStorageDirectory().getPath() + "/stampdecor/StampDecor_" + id + ".gif";
    }

    private static byte[] read(Uri uri) throws Exception {
        // Left open: closing Android's stream on the JVM needs reflection into java.io that Java 17 refuses.
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
        return in.readAllBytes();
    }

    /** The stamp the image view shows (under Glide's cross-fade), once it is there. */
    private static Drawable shownStamp(ImageView image) {
        // Waits for any drawable first. While Glide cross-fades, the view holds a
        // TransitionDrawable whose last layer is the incoming stamp, so that layer is unwrapped.
        // The result is returned so a caller can compare by identity to see that a new stamp has
        // arrived.
        AppDriver.waitFor(() -> image.getDrawable() != null);
        Drawable shown = image.getDrawable();
        if (shown instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) shown;
            shown = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        assertTrue(shown instanceof GifDrawable);
        return shown;
    }

    /**
     * The user answers the system's permission dialog for the request it shows (the platform takes one
     * request at a time: a second one made meanwhile is answered at once as cancelled).
     */
    private static void answer(Activity a, int requestCode, String[] permissions, int result) {
        // Clears the activity's pending-request flag first. Otherwise a later request would count
        // as overlapping this one and be answered at once as cancelled.
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        int[] results = new int[permissions.length];
        // Every permission gets the same answer, for example {DENIED} for a one-permission
        // request.
        Arrays.fill(results, result);
        a.onRequestPermissionsResult(requestCode, permissions, results);
    }

    private static void rationale(Activity a, boolean show) {
        // Sets the should-show-rationale answer for each storage permission. The test shows that
        // true leads to the plain denied message and false to the never-ask message.
        for (String p : AppDriver.STORAGE) {
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, show);
        }
    }

    @Test
    public void showsTheServersStampAndRetriesOrClosesAfterAFailedLoad() throws Exception {
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 1);
        ImageView image = detail.findViewById(R.id.image);
        Drawable first = shownStamp(image);
        // Download is enabled once the first stamp is shown.
        assertTrue(detail.findViewById(R.id.btnDownload).isEnabled());

        // The server is down only during the click and is restarted at once. The failure dialog
        // already exists when it is read, so the retry finds the server running again.
        SERVER.stop();
        AppDriver.click(detail, R.id.nextButton);
        SERVER.start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.becrash_ioerror),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Positive retries the load. The image then changes to a different drawable than the
        // first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        AppDriver.waitFor(() -> shownStamp(image) != first);

        SERVER.stop();
        AppDriver.click(detail, R.id.nextButton);
        SERVER.start();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative gives up on the load and closes the screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.settle();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void stepsThroughTheGridsListWithItsFavouriteStateAndHidesTheArrowsWithoutAList() {
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 0);
        // The grid passes its list of ids. Cell 0 is first in it, so there is no previous stamp.
        String[] ids = detail.getIntent().getStringArrayExtra("sz_id_list");
        assertEquals(View.GONE, visibility(detail, R.id.prevButton));
        assertEquals(View.VISIBLE, visibility(detail, R.id.nextButton));

        AppDriver.click(detail, R.id.nextButton);
        assertEquals(View.VISIBLE, visibility(detail, R.id.prevButton));
        // Marks ids[1] as a favourite. Stepping back to ids[0] shows the add button and stepping
        // forward shows remove, so the buttons follow each stamp's own state.
        AppDriver.click(detail, R.id.btnFavAdd);
        assertTrue(StampUtils.isFavorite(detail, ids[1]));
        AppDriver.click(detail, R.id.prevButton);
        assertEquals(View.GONE, visibility(detail, R.id.prevButton));
        assertEquals(View.VISIBLE, visibility(detail, R.id.btnFavAdd));
        assertEquals(View.GONE, visibility(detail, R.id.btnFavRemove));
        AppDriver.click(detail, R.id.nextButton);
        assertEquals(View.GONE, visibility(detail, R.id.btnFavAdd));
        assertEquals(View.VISIBLE, visibility(detail, R.id.btnFavRemove));

        // An id with no list extra, so the screen has nowhere to step and hides both arrows.
        Intent single = new Intent(RuntimeEnvironment.getApplication(), StampDetailActivity.class)
                .putExtra("sz_id", "1001").putExtra("sz_cipher", "ac7326e22f");
        StampDetailActivity alone = Robolectric.buildActivity(StampDetailActivity.class, single).setup().get();
        AppDriver.settle();
        assertEquals(View.GONE, visibility(alone, R.id.prevButton));
        assertEquals(View.GONE, visibility(alone, R.id.nextButton));
    }

    @Test
    public void favouriteAddedShowsInTheFavouritesTabAndIsRemovedThereAndCloseCloses() {
        TopActivity top = AppDriver.startApp();
        top.findViewById(R.id.btn_navi_new).performClick();
        NewStampActivity grid = AppDriver.open(top, NewStampActivity.class);
        grid.findViewById(R.id.content_wrap).findViewWithTag(2).performClick();
        StampDetailActivity detail = AppDriver.open(grid, StampDetailActivity.class);
        String id = detail.getIntent().getStringExtra("sz_id");
        AppDriver.click(detail, R.id.btnFavAdd);
        assertEquals(View.VISIBLE, visibility(detail, R.id.btnFavRemove));
        AppDriver.click(detail, R.id.btnOtherClose);
        assertTrue(detail.isFinishing());

        grid.findViewById(R.id.btn_navi_favo).performClick();
        FavoriteActivity favourites = AppDriver.open(grid, FavoriteActivity.class);
        View list = favourites.findViewById(R.id.mainlayout);
        // Favourite cells are found by the stamp id as their tag. Cell 0 is this stamp because it
        // is the only favourite in the test's fresh app.
        assertNotNull(list.findViewWithTag(id));
        list.findViewWithTag(0).performClick();
        detail = AppDriver.open(favourites, StampDetailActivity.class);
        assertEquals(id, detail.getIntent().getStringExtra("sz_id"));
        assertEquals(View.GONE, visibility(detail, R.id.btnFavAdd));
        AppDriver.click(detail, R.id.btnFavRemove);
        assertEquals(View.VISIBLE, visibility(detail, R.id.btnFavAdd));
        assertFalse(StampUtils.isFavorite(detail, id));
    }

    @Test
    public void aSendGoesIntoHistoryAndSendsAndDownloadsAreCountedOffTheUiThread() {
        AppDriver.grantStorage();
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 3);
        String id = detail.getIntent().getStringExtra("sz_id");
        int before = SERVER.server().rankingCount(id);
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are queued here instead of run, which shows what the click does on the main
        // thread alone. The finally block restores the executor, so later code runs tasks
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            detail.findViewById(R.id.mailButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            detail.findViewById(R.id.btnDownload).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The ranking count is unchanged while the tasks wait, but the history entry is already
        // written, so only the counting runs in the background.
        assertEquals(before, SERVER.server().rankingCount(id));
        StampDatabase db = new StampDatabase(detail).open();
        assertEquals(id, db.getHistory().get(0).getId());
        db.close();

        // Running the queued tasks adds one count for the send and one for the download, giving
        // before + 2.
        queued.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        AppDriver.settle();
        assertEquals(before + 2, SERVER.server().rankingCount(id));
    }

    @Test
    public void sendsToLineWithTheSavedFileOnlyWhenLineIsInstalled() {
        AppDriver.grantStorage();
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 4);
        String id = detail.getIntent().getStringExtra("sz_id");
        AppDriver.click(detail, R.id.lineButton);
        // Without the line app installed, only the toast is shown and nothing starts.
        assertEquals(detail.getString(R.string.google_line_not_install_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(detail).getNextStartedActivity());

        AppDriver.installLine();
        AppDriver.click(detail, R.id.lineButton);
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // The view intent names the saved file's path, and that file is non-empty, so the stamp is
        // saved before it is sent.
        assertEquals("line://msg/image/" + savedPath(id), sent.getDataString());
        assertTrue(new File(savedPath(id)).length() > 0);
    }

    @Test
    public void aSaveThatFailsSaysSoAndGivesNeitherTheGalleryNorLineTheMissingFile() {
        AppDriver.grantStorage();
        AppDriver.installLine();
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 7);
        // public storage refuses the file: a folder stands in its place
        new File(savedPath(detail.getIntent().getStringExtra("sz_id"))).mkdirs();
        for (int button : new int[] {R.id.btnDownload, R.id.lineButton}) {
            AppDriver.click(detail, button);
            assertEquals(detail.getString(R.string.request_send_photo_error), ShadowToast.getTextOfLatestToast());
        }
        // Both the download and the line button report the failure. No MediaStore insert is
        // recorded and no activity starts, so neither one is handed a path that does not exist.
        assertTrue(shadowOf(detail.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void sharesTheSavedCopyThroughAFileProviderUriInAChooser() throws Exception {
        AppDriver.grantStorage();
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 5);
        String id = detail.getIntent().getStringExtra("sz_id");
        AppDriver.click(detail, R.id.mailButton);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI comes from the app's FileProvider authority. Its bytes equal the copy in
        // the cache directory, so sharing sends that copy.
        assertEquals("jp.velrorio.android.stampdeco.provider", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(new File(detail.getCacheDir(), "StampDecor_" + id + ".gif").toPath()), read(uri));
    }

    @Test
    public void downloadAsksForStorageShowsTheDeniedAndNeverAskMessagesAndSavesWhenAllowed() {
        StampDetailActivity detail = openFromNew(AppDriver.startApp(), 6);
        String id = detail.getIntent().getStringExtra("sz_id");
        // Answers code 2 with a denial for the first storage permission before any download, with
        // no other effect checked.
        answer(detail, 2, new String[] {AppDriver.STORAGE[0]}, PackageManager.PERMISSION_DENIED);

        AppDriver.click(detail, R.id.btnDownload);
        rationale(detail, true);
        // Download asks with code 5 for all storage permissions. A denial while the rationale
        // should show gives the send-error toast, and the next click gives the permission-denied
        // toast.
        answer(detail, 5, AppDriver.STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(detail.getString(R.string.request_send_photo_error), ShadowToast.getTextOfLatestToast());
        AppDriver.click(detail, R.id.btnDownload);
        assertEquals(detail.getString(R.string.request_permission_denied), ShadowToast.getTextOfLatestToast());
        answer(detail, 3, new String[] {AppDriver.STORAGE[0]}, PackageManager.PERMISSION_DENIED);

        rationale(detail, false);
        AppDriver.click(detail, R.id.btnDownload);
        answer(detail, 5, AppDriver.STORAGE, PackageManager.PERMISSION_DENIED);
        // Once the rationale should no longer show, a denial gives the never-ask message, and
        // nothing is saved.
        assertEquals(detail.getString(R.string.storage_never_ask), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(savedPath(id)).exists());

        AppDriver.click(detail, R.id.btnDownload);
        AppDriver.grantStorage();
        // Granting code 5 after the click carries on with the save, and the file appears.
        answer(detail, 5, AppDriver.STORAGE, PackageManager.PERMISSION_GRANTED);
        assertTrue(new File(savedPath(id)).length() > 0);

        // with the permission held, the saved stamp is added to the gallery, then the interstitial runs
        ShadowLog.clear();
        AppDriver.click(detail, R.id.btnDownload);
        // With the permission already held, the save inserts a MediaStore row whose DATA is the
        // saved path. Then the success toast shows and the interstitial listener logs its close.
        ShadowContentResolver.InsertStatement insert = shadowOf(detail.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(savedPath(id), insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(detail.getString(R.string.request_save_photo_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("ADGinterstitialListener").stream()
                .anyMatch(l -> l.msg.equals("Did close interstitial ads.")));
    }

    @Test
    public void sendBackReturnsTheStampDownTheChainToTheAppThatAskedForOne() throws Exception {
        AppDriver.grantStorage();
        // Both request actions run the same flow. Only the shape of the returned result differs.
        for (String action : new String[] {Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK}) {
            Intent ask = new Intent(action).setType("image/*");
            TopActivity top = Robolectric.buildActivity(TopActivity.class, ask).setup().get();
            AppDriver.settle();
            top.findViewById(R.id.btn_navi_new).performClick();
            NewStampActivity grid = AppDriver.open(top, NewStampActivity.class);
            // Neither the top screen nor the grid finishes on opening the next screen, because
            // each waits for the result coming back.
            assertFalse(top.isFinishing());
            grid.findViewById(R.id.content_wrap).findViewWithTag(0).performClick();
            StampDetailActivity detail = AppDriver.open(grid, StampDetailActivity.class);
            assertFalse(grid.isFinishing());
            String id = detail.getIntent().getStringExtra("sz_id");
            assertEquals(View.GONE, visibility(detail, R.id.lineButton));
            assertEquals(View.VISIBLE, visibility(detail, R.id.btnSendContent));

            AppDriver.click(detail, R.id.btnSendContent);
            assertTrue(detail.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
            Intent result = shadowOf(detail).getResultIntent();
            if (action.equals(Intent.ACTION_GET_CONTENT)) {
                // For GET_CONTENT, the result grants read access to a URI whose bytes equal the
                // saved file.
                assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                assertArrayEquals(Files.readAllBytes(new File(savedPath(id)).toPath()), read(result.getData()));
            } else {
                // For PICK, the result carries the saved file's path as the request_image_url
                // extra instead.
                assertEquals(savedPath(id), result.getStringExtra("request_image_url"));
                assertTrue(new File(savedPath(id)).length() > 0);
            }
            shadowOf(grid).receiveResult(detail.getIntent(), Activity.RESULT_OK, result);
            assertTrue(grid.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
            shadowOf(top).receiveResult(grid.getIntent(), Activity.RESULT_OK, shadowOf(grid).getResultIntent());
            assertTrue(top.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
            // Intent keeps Object's equals, so this checks that the top screen returns the very
            // intent the detail screen produced.
            assertEquals(result, shadowOf(top).getResultIntent());
        }
    }
}
