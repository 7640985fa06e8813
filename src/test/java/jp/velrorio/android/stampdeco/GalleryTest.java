/*
 * Drives the app's gallery screens end to end under Robolectric, starting each test from the top
 * screen through AppDriver. Photos are real PNG files in external storage, 20 pixels high, and
 * each is told apart by its width, so every check reads a view's drawable shape back into a width.
 * The gallery table is filled directly through StampUtils.updateGallery, while the picker reads
 * its images from MediaRows, registered under the media authority. Robolectric does not launch
 * started activities, so the helpers check each started intent, then build or open the next screen
 * themselves and hand results back with receiveResult.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampLabel;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery tab, the device image picker and a gallery photo, from the top screen. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * As a class rule, the stub server starts once before the first test of this class and stops
     * after the last, so all tests share one running server.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * One result per requested permission. These are passed alongside AppDriver.STORAGE to
     * onRequestPermissionsResult, so the two entries line up with its two permissions.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    /** The media store's image rows (path, id), as its provider answers the picker's query. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static and read on every query, so a test changes what the next picker sees just by
         * reassigning it, as the empty array before the third picker does. Each row is {path, id},
         * and an empty array gives an empty cursor.
         */
        static Object[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The column order DATA then _ID must match each row's {path, id} order, because
            // addRow fills columns by position.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * The provider only answers queries. onCreate reports success so the provider counts as
         * ready, and the other operations do nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** A photo on the device, told apart by its width (its height is 20). */
    private static File file(int width) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/p" + width + ".png");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // A blank RGB image of width x 20. Only its proportions matter to width(), for example
            // 40 x 20 reads back as 40.
            ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
        }
        return file;
    }

    /** Puts photos of these widths on the device and in the app's gallery table. */
    private static void gallery(int... widths) throws IOException {
        // The paths keep the order of the widths given. All of them go to StampUtils.updateGallery
        // in one call, which writes the table the gallery screen reads.
        String[] paths = new String[widths.length];
        for (int i = 0; i < widths.length; i++) {
            paths[i] = file(widths[i]).getPath();
        }
        StampUtils.updateGallery(RuntimeEnvironment.getApplication(), paths, 1);
    }

    /** The width of the photo a view shows, from its shape (20: nothing, or a square placeholder). */
    private static int width(ImageView view) {
        // The width is scaled from the drawable's proportions, not its pixel size, so a scaled
        // copy still reads back the file's width. For example, 80 x 40 gives round(20 * 80 / 40) =
        // 40. A missing drawable and a square one both give 20, which is why the test files start
        // at width 30.
        Drawable d = view.getDrawable();
        return d == null ? 20 : Math.round(20f * d.getIntrinsicWidth() / d.getIntrinsicHeight());
    }

    private static int loaded(ImageView view) {
        // Polls until the view shows something other than nothing or a square placeholder. A photo
        // 20 wide would never pass this, so the tests avoid that width.
        AppDriver.waitFor(() -> width(view) != 20);
        return width(view);
    }

    /** The photos the gallery shows, row by row, each by its width once loaded. */
    private static List<List<Integer>> rows(GalleryActivity g) {
        // Five photos come out as [[four widths], [one width]]. The order within each row is
        // whatever the gallery chose, so callers either sort the lists or compare against this
        // same reading.
        ViewGroup list = g.findViewById(R.id.result_list);
        List<List<Integer>> rows = new ArrayList<>();
        for (int r = 0; r < list.getChildCount(); r++) {
            if (list.getChildAt(r) instanceof LinearLayout) { // not the line between two rows
                ViewGroup row = (ViewGroup) list.getChildAt(r);
                List<Integer> photos = new ArrayList<>();
                for (int c = 0; c < row.getChildCount(); c++) {
                    // loaded() waits on each thumbnail in turn, so this returns only once every
                    // cell has its photo.
                    photos.add(loaded(row.getChildAt(c).findViewById(R.id.gallery_thumb)));
                }
                rows.add(photos);
            }
        }
        return rows;
    }

    private static View cell(GalleryActivity g, int index, int id) {
        // Always reads from the first row, so index is a position within that row, and id picks
        // the view inside that cell, either the thumbnail or the delete button.
        ViewGroup row = (ViewGroup) ((ViewGroup) g.findViewById(R.id.result_list)).getChildAt(0);
        return row.getChildAt(index).findViewById(id);
    }

    /**
     * Flattens the rows and sorts them, so a check can cover which photos are shown without
     * depending on the gallery's order.
     */
    private static List<Integer> sorted(List<List<Integer>> rows) {
        List<Integer> all = new ArrayList<>();
        rows.forEach(all::addAll);
        Collections.sort(all);
        return all;
    }

    private static List<String> stored() {
        // A fresh database handle is opened and closed here, so the check reads what the app
        // committed and not state held by the activity.
        StampDatabase db = new StampDatabase(RuntimeEnvironment.getApplication()).open();
        List<String> paths = new ArrayList<>();
        for (StampLabel item : db.getGalleryItems()) {
            paths.add(item.getPath());
        }
        db.close();
        // Sorted, so a check can list the expected paths by name. p30 sorts before p50, which is
        // why List.of(a, c) matches.
        Collections.sort(paths);
        return paths;
    }

    private static AlertDialog dialog(String message) {
        // The cast assumes the latest dialog is an androidx AlertDialog. The message check makes
        // sure the right dialog is open before a caller presses one of its buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** "Add photos": the picker is started by its action for request code 100; it opens as the system resolves it. */
    private static CustomGalleryActivity picker(GalleryActivity g) {
        // The click only records the started intent. The checks cover its request code of 100 and
        // its custom action string, which is a literal string and not a platform constant.
        g.findViewById(R.id.multi_pick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(g).getNextStartedActivityForResult();
        assertEquals(100, pick.requestCode);
        assertEquals("Intent.ACTION_MULTIPLE_PICK", pick.intent.getAction());
        assertEquals(CustomGalleryActivity.class.getName(),
                g.getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
        return Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(pick.intent)).setup().get();
    }

    /** The images the picker shows, each by its width, once its grid holds them. */
    private static List<Integer> cells(GridView grid, int count) {
        // Waits until the grid holds exactly count cells and then waits for each thumbnail. Only
        // the grid's current child views are read, so count must not exceed what is on screen.
        AppDriver.waitFor(() -> grid.getChildCount() == count);
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            widths.add(loaded(grid.getChildAt(i).findViewById(R.id.stamp_thumbnail)));
        }
        return widths;
    }

    private static boolean tap(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // Uses the position as the item id as well. The checkbox state read after the click is the
        // toggled state, so tapping the same cell twice returns true and then false.
        grid.performItemClick(cell, position, position);
        return cell.findViewById(R.id.checkbox).isSelected();
    }

    @Test
    public void galleryTabShowsItsPhotosFourARowBehindTheStoragePermissionAndBackLeavesForTheTop() throws Exception {
        // The photos are stored before the screen opens, so they are in the table from the start.
        // They stay hidden until the permission is granted.
        gallery(30, 40, 50, 60, 70);
        GalleryActivity g = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_gallery, GalleryActivity.class);
        assertArrayEquals(AppDriver.STORAGE, shadowOf(g).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ((ViewGroup) g.findViewById(R.id.result_list)).getChildCount());

        // Both request codes, 0 and 1, give the same rationale toast and leave the list empty.
        g.onRequestPermissionsResult(0, AppDriver.STORAGE, DENIED);
        assertEquals(g.getString(R.string.storage_permission_rationale), ShadowToast.getTextOfLatestToast());
        g.onRequestPermissionsResult(1, AppDriver.STORAGE, DENIED); // the read request's denial alike
        assertEquals(g.getString(R.string.storage_permission_rationale), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) g.findViewById(R.id.result_list)).getChildCount());

        // Granted in the shadow package manager before the callback reports it, so any permission
        // check the screen makes in response also passes.
        AppDriver.grantStorage();
        g.onRequestPermissionsResult(0, AppDriver.STORAGE, GRANTED);
        List<List<Integer>> rows = rows(g);
        // Five photos fill rows four at a time, giving 4 and then 1. The shared count text reports
        // all 5.
        assertEquals(4, rows.get(0).size());
        assertEquals(1, rows.get(1).size());
        assertEquals(List.of(30, 40, 50, 60, 70), sorted(rows));
        assertEquals("全 5 件", ((TextView) g.findViewById(R.id.result_count)).getText().toString());
        assertEquals(View.GONE, g.findViewById(R.id.empty_list_guide).getVisibility());

        // A back key press asks for confirmation first. Only the positive button opens the top
        // screen and finishes the gallery.
        g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.press(dialog(g.getString(R.string.lbl_notify_leave)).getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.open(g, TopActivity.class);
        assertTrue(g.isFinishing());
    }

    @Test
    public void anEmptyGalleryShowsItsGuideAndAddPhotosPicksDeviceImagesNewestFirstThenReloadsWithThem() throws Exception {
        AppDriver.grantStorage();
        File a = file(30);
        File b = file(40);
        File c = file(50);
        // The rows come in id order a, b, c, with widths 30, 40 and 50. The picker lists them as
        // 50, 40, 30, the reverse of the provider's order.
        MediaRows.rows = new Object[][] {{a.getPath(), 1}, {b.getPath(), 2}, {c.getPath(), 3}};
        Robolectric.setupContentProvider(MediaRows.class, "media");
        GalleryActivity g = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_gallery, GalleryActivity.class);
        assertEquals(View.VISIBLE, g.findViewById(R.id.empty_list_guide).getVisibility());

        CustomGalleryActivity picker = picker(g);
        GridView grid = picker.findViewById(R.id.gridGallery);
        assertEquals(List.of(50, 40, 30), cells(grid, 3));
        assertTrue(tap(grid, 0));
        // Cancelling after a tap returns RESULT_CANCELED with no intent and stores nothing, so a
        // selection alone does not change the table.
        picker.findViewById(R.id.btn_cancel).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
        assertEquals(List.of(), stored());

        picker = picker(g);
        grid = picker.findViewById(R.id.gridGallery);
        cells(grid, 3);
        // Taps 50, 40, then 40 again, which clears it, then 30. Only 50 and 30 stay selected, so a
        // and c are stored.
        assertTrue(tap(grid, 0));
        assertTrue(tap(grid, 1));
        assertFalse(tap(grid, 1));
        assertTrue(tap(grid, 2));
        picker.findViewById(R.id.btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(List.of(a.getPath(), c.getPath()), stored());
        // Confirm writes to the table itself. The gallery reloads when it receives the result,
        // even with no data intent, and then shows 30 and 50.
        shadowOf(g).receiveResult(new Intent("Intent.ACTION_MULTIPLE_PICK"), Activity.RESULT_OK, null);
        assertEquals(List.of(30, 50), sorted(rows(g)));
        assertEquals(View.GONE, g.findViewById(R.id.empty_list_guide).getVisibility());

        // With no rows, the next picker's query is empty and it shows its empty view.
        MediaRows.rows = new Object[0][];
        View empty = picker(g).findViewById(R.id.emptyView);
        AppDriver.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // each picker's loading thread ends once its images are in
        AppDriver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == CustomGalleryActivity.class));
    }

    @Test
    public void pickerOpenedBeforeTheStoragePermissionLoadsThumbnailsOnceGranted() throws Exception {
        // Thirty files with widths 30 to 59 and ids 1 to 30, more than the grid shows at once, so
        // the last cells are built only after scrolling.
        Object[][] rows = new Object[30][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {file(30 + i).getPath(), i + 1};
        }
        MediaRows.rows = rows;
        Robolectric.setupContentProvider(MediaRows.class, "media");
        GalleryActivity g = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_gallery, GalleryActivity.class);
        // Denying in the gallery leaves the picker to make its own request when it opens.
        g.onRequestPermissionsResult(0, AppDriver.STORAGE, DENIED);
        CustomGalleryActivity picker = picker(g);
        GridView grid = picker.findViewById(R.id.gridGallery);
        AppDriver.waitFor(() -> grid.getChildCount() > 0);

        // The picker asks once (code 0): a request made while another is pending gets no answer on a device.
        assertEquals(0, shadowOf(picker).getLastRequestedPermission().requestCode);
        // The permission arrives after the grid's first cells already exist without it, so the
        // cells built later by scrolling must load under the new grant.
        AppDriver.grantStorage(); // the answer, after its grid was built
        picker.onRequestPermissionsResult(0, AppDriver.STORAGE, GRANTED);
        // Position 29 is the last one. Because the picker reverses the rows, it holds row 0, whose
        // width is 30 + 0 = 30.
        grid.setSelection(29);
        AppDriver.waitFor(() -> grid.getLastVisiblePosition() == 29);
        assertEquals(30, loaded(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.stamp_thumbnail)));
    }

    @Test
    public void deleteAsksFirstThenTheGalleryReloadsWithoutThePhoto() throws Exception {
        AppDriver.grantStorage();
        gallery(30, 40, 50);
        GalleryActivity g = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_gallery, GalleryActivity.class);
        // Remembers the first row's widths in the order shown, so the deletion can be checked
        // against the middle one.
        List<Integer> shown = rows(g).get(0);

        cell(g, 1, R.id.btn_delete_photo).performClick();
        // The positive button leaves all three photos stored.
        AppDriver.press(dialog(g.getString(R.string.lbl_delete_item_conformation)).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(3, stored().size());

        cell(g, 1, R.id.btn_delete_photo).performClick();
        // The negative button deletes the photo. The gallery then reloads with the remaining two
        // in the same order, and the count text drops to 2.
        AppDriver.press(dialog(g.getString(R.string.lbl_delete_item_conformation)).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(List.of(List.of(shown.get(0), shown.get(2))), rows(g));
        assertEquals("全 2 件", ((TextView) g.findViewById(R.id.result_count)).getText().toString());
        assertEquals(2, stored().size());
        assertFalse(stored().contains(file(shown.get(1)).getPath()));
    }

    @Test
    public void aTappedPhotoOpensWithPreviousNextLineShareAndClose() throws Exception {
        AppDriver.grantStorage();
        gallery(30, 40, 50);
        GalleryActivity g = AppDriver.open(AppDriver.startApp(), R.id.btn_navi_gallery, GalleryActivity.class);
        List<Integer> shown = rows(g).get(0);
        // The middle cell is opened, so both Next and Previous have a photo to move to.
        cell(g, 1, R.id.gallery_thumb).performClick();
        StampDetailGalleryActivity d = AppDriver.open(g, StampDetailGalleryActivity.class);
        ImageView image = d.findViewById(R.id.image);
        AppDriver.waitFor(() -> width(image) == shown.get(1));

        d.findViewById(R.id.NextButton).performClick();
        AppDriver.waitFor(() -> width(image) == shown.get(2));
        // At the last photo, Next is hidden, and it comes back after stepping back with Previous.
        assertEquals(View.GONE, d.findViewById(R.id.NextButton).getVisibility());
        d.findViewById(R.id.PreviousButton).performClick();
        AppDriver.waitFor(() -> width(image) == shown.get(1));
        assertEquals(View.VISIBLE, d.findViewById(R.id.NextButton).getVisibility());

        d.findViewById(R.id.DetailLineShareButton).performClick();
        assertEquals(d.getString(R.string.error_no_line), ShadowToast.getTextOfLatestToast());
        // Without the line app installed, the button only shows a toast and starts nothing.
        assertNull(shadowOf(d).getNextStartedActivity());
        AppDriver.installLine();
        d.findViewById(R.id.DetailLineShareButton).performClick();
        Intent send = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("line://msg/image/" + file(shown.get(1)).getPath(), send.getDataString());

        d.findViewById(R.id.DetailShareButton).performClick();
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The stream is a content URI from the app's provider authority. Its path is the file's
        // location under external storage, placed after the external segment.
        assertEquals(Uri.parse("content://jp.velrorio.android.stampdeco.provider/external/DCIM/p" + shown.get(1) + ".png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        d.findViewById(R.id.btnTitleBackIcon).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void startedByAnotherAppAPhotoIsImportedBackToTheCallerAsAReadableContentUri() throws Exception {
        AppDriver.grantStorage();
        gallery(30, 40);
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Started with a GET_CONTENT request for an image, which changes what the detail screen
        // offers.
        TopActivity top = Robolectric.buildActivity(TopActivity.class, getContent).setup().get();
        AppDriver.settle();
        GalleryActivity g = AppDriver.open(top, R.id.btn_navi_gallery, GalleryActivity.class);
        int photo = rows(g).get(0).get(0);
        cell(g, 0, R.id.gallery_thumb).performClick();
        StampDetailGalleryActivity d = AppDriver.open(g, StampDetailGalleryActivity.class);
        // In this mode, Share is hidden and Import is shown.
        assertEquals(View.GONE, d.findViewById(R.id.DetailShareButton).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ImportStampButton).getVisibility());

        d.findViewById(R.id.ImportStampButton).performClick();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Intent result = shadowOf(d).getResultIntent();
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Each screen passes the result down in turn, detail to gallery to top, by feeding it to
        // the previous screen's receiveResult.
        shadowOf(g).receiveResult(d.getIntent(), Activity.RESULT_OK, result);
        shadowOf(top).receiveResult(g.getIntent(), Activity.RESULT_OK, shadowOf(g).getResultIntent());
        assertTrue(top.isFinishing());
        // The top screen finishes with a content URI whose bytes match the chosen photo's file, so
        // the caller can read it through the granted permission.
        Uri uri = shadowOf(top).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri); // left open: its close needs java.io opened
        assertArrayEquals(Files.readAllBytes(file(photo).toPath()), in.readAllBytes());
    }
}
