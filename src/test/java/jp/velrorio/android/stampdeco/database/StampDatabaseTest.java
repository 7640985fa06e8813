/*
 * Writes local data through StampUtils and StampDatabase, then reads it back with a StampDatabase
 * that each test opens and closes around its reads. setDate rewrites the date column directly
 * through StampDatabaseHelper on its own connection, so that orders by date are fixed. The tests
 * call setDate only while their StampDatabase is closed.
 */
package jp.velrorio.android.stampdeco.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.model.StampLabel;
import jp.velrorio.android.stampdeco.model.StampLayout;
import jp.velrorio.android.stampdeco.model.StampNote;
import jp.velrorio.android.stampdeco.model.StampTag;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local data the screens keep: favourites, history, gallery photos and unlocked campaigns. */
@RunWith(RobolectricTestRunner.class)
public class StampDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Rows written in one second share their date; spread them so the date orders are defined. */
    private void setDate(String table, String key, String id, String date) {
        // A separate writable connection is opened and closed here, so it does not stay open
        // beside the test's StampDatabase.
        SQLiteDatabase db = new StampDatabaseHelper(context).getWritableDatabase();
        // The table and column names are joined into the SQL text, while the date and id are bound
        // as arguments.
        db.execSQL("update " + table + " set date = ? where " + key + " = ?", new Object[]{date, id});
        db.close();
    }

    /**
     * Collects the ids in the order the list returns them, so order assertions compare whole
     * lists.
     */
    private static List<String> ids(ArrayList<StampNote> notes) {
        List<String> ids = new ArrayList<>();
        for (StampNote note : notes) {
            ids.add(note.getId());
        }
        return ids;
    }

    @Test
    public void favouritesAreAddedRemovedAndListedInEachOrder() {
        // A third argument of 1 adds a favourite, and 0 removes it, as the test does further down.
        StampUtils.setFavorite(context, "20", 1);
        StampUtils.setFavorite(context, "100", 1);
        StampUtils.setFavorite(context, "7", 1);
        assertTrue(StampUtils.isFavorite(context, "20"));
        setDate("t_favorite", "sz_id", "20", "2024-01-02 00:00:00");
        setDate("t_favorite", "sz_id", "100", "2024-01-03 00:00:00");
        setDate("t_favorite", "sz_id", "7", "2024-01-01 00:00:00");

        StampDatabase db = new StampDatabase(context).open();
        // Sorted by date descending, 100 (Jan 3) comes before 20 (Jan 2), which comes before 7
        // (Jan 1); ascending gives the reverse order.
        assertEquals(List.of("100", "20", "7"), ids(db.getFavoritesByDate("DESC")));
        assertEquals(List.of("7", "20", "100"), ids(db.getFavoritesByDate("ASC")));
        // Only the size is checked, because the test sets no use counts that would fix an order.
        assertEquals(3, db.getFavoritesByUseCount("DESC").size());
        // sz_id is text, so "100" sorts before "20".
        assertEquals(List.of("100", "20", "7"), ids(db.getAllFavorites()));
        db.close();

        StampUtils.setFavorite(context, "20", 0);
        assertFalse(StampUtils.isFavorite(context, "20"));
        db.open();
        // After 20 is removed, the two remaining favourites keep their date order.
        assertEquals(List.of("100", "7"), ids(db.getFavoritesByDate("DESC")));
        db.close();
        // An id that was never added is not a favourite.
        assertFalse(StampUtils.isFavorite(context, "999"));
    }

    @Test
    public void historyListsViewedStampsNewestFirstOnce() {
        StampDatabase db = new StampDatabase(context).open();
        db.addHistory("3");
        db.addHistory("4");
        // Viewing stamp 3 a second time must not give a second entry in the list.
        db.addHistory("3");
        db.close();
        setDate("t_history", "sz_id", "3", "2024-01-01 00:00:00");
        setDate("t_history", "sz_id", "4", "2024-01-02 00:00:00");
        db.open();
        List<String> ids = new ArrayList<>();
        for (StampTag tag : db.getHistory()) {
            ids.add(tag.getId());
        }
        db.close();
        // The newest date comes first, and each stamp appears once.
        assertEquals(List.of("4", "3"), ids);
    }

    @Test
    public void galleryRowsAreAddedTogetherAndRemovedOneByOne() {
        // Mode 1 adds both paths; mode 0 then removes only the listed path, leaving b.png.
        StampUtils.updateGallery(context, new String[]{"/sdcard/a.png", "/sdcard/b.png"}, 1);
        StampUtils.updateGallery(context, new String[]{"/sdcard/a.png"}, 0);
        StampDatabase db = new StampDatabase(context).open();
        ArrayList<StampLabel> items = db.getGalleryItems();
        db.close();
        assertEquals(1, items.size());
        assertEquals("/sdcard/b.png", items.get(0).getPath());
    }

    @Test
    public void storedCampaignAuthIsReadBackAndRemoved() {
        StampDatabase db = new StampDatabase(context).open();
        db.saveCampaign("3", "301", "tok3", "CODE3");
        StampLayout auth = db.getCampaign("3");
        // The string ids given to saveCampaign are read back as ints.
        assertEquals(3, auth.getCampaignId());
        assertEquals(301, auth.getAuthId());
        assertEquals("tok3", auth.getAuthToken());
        assertEquals(1, db.getAllCampaigns().size());
        db.removeCampaign("3");
        // A removed or missing campaign gives a StampLayout whose campaign id is 0 rather than
        // null.
        assertEquals(0, db.getCampaign("3").getCampaignId());
        assertEquals(0, db.getAllCampaigns().size());
        db.close();
    }
}
