/*
 * Drives the app from its launcher, with AppDriver against the stub server the class rule holds,
 * checking the bottom navigation tabs, the dialog shown when no network is active, what the back
 * key and the header's home button do in a normal start and in an image-picking start, and the
 * rating prompt on the tenth launch. Each test begins at AppDriver.startApp or a TopActivity it
 * builds itself, then follows each started intent with AppDriver.open, which asserts the class of
 * the next started activity before building it. The launch helper clears the record of shown
 * alerts, so each launch's prompt is judged on its own.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Navigation, the offline dialog, the back key and the rating prompt, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobsTest {
    /**
     * JUnit applies a class rule once around all tests of the class, so every test here talks to
     * the same stub server.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    /**
     * Index order is the tab number that assertSelectedTab compares with: 0 is home, and the
     * navigation test pairs its i-th screen class with TABS[i + 1].
     */
    private static final int[] TABS = {R.id.btn_navi_home, R.id.btn_navi_new, R.id.btn_navi_popular,
            R.id.btn_navi_favo, R.id.btn_navi_history, R.id.btn_navi_gallery};

    @Test
    public void navigationOpensEachTabWithItMarkedAndHeaderHelpOpensTheHelpPage() {
        TopActivity top = AppDriver.startApp();
        assertSelectedTab(top, 0);
        // On the top screen, its own tab starts nothing.
        top.findViewById(R.id.btn_navi_home).performClick();
        assertNull(shadowOf(top).getNextStartedActivity());
        assertEquals(View.INVISIBLE, top.findViewById(R.id.header_home).getVisibility());
        top.findViewById(R.id.header_help).performClick();
        assertEquals("https://stampdeco.example/help/", shadowOf(top).getNextStartedActivity().getDataString());

        // screen follows the current screen: each tab press finishes it, and the screen it started
        // becomes the next one pressed from.
        Activity screen = top;
        Class<?>[] tabs = {NewStampActivity.class, PopularActivity.class, FavoriteActivity.class,
                HistoryActivity.class, GalleryActivity.class};
        // For example, i = 0 presses btn_navi_new on the top screen and expects NewStampActivity
        // with only tab 1 selected.
        for (int i = 0; i < tabs.length; i++) {
            screen.findViewById(TABS[i + 1]).performClick();
            assertTrue(screen.isFinishing());
            // The cast is unchecked because tabs holds Class<?>, while AppDriver.open needs a
            // Class<T> for a T that is an Activity.
            @SuppressWarnings("unchecked")
            Activity next = AppDriver.open(screen, (Class<Activity>) tabs[i]);
            assertSelectedTab(next, i + 1);
            screen = next;
        }
        screen.findViewById(R.id.btn_navi_home).performClick();
        assertSelectedTab(AppDriver.open(screen, TopActivity.class), 0);
    }

    @Test
    public void offlineShowsTheDialogWhoseButtonsRestartOrExit() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, getActiveNetworkInfo returns null, so the app starts
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        TopActivity top = AppDriver.startApp();
        List<AlertDialog> shown = new ArrayList<>();
        // Only AlertDialogs are kept, which leaves out any progress dialogs shown while loading.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                shown.add((AlertDialog) d);
            }
        }
        assertEquals("splash and top", 2, shown.size());
        // Index 1 is the top screen's dialog; the splash screen's dialog came first.
        AlertDialog dialog = shown.get(1);
        assertTrue(dialog.isShowing());
        assertEquals("インターネットに接続されていません。接続を確認してください。",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("終了", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button starts the splash screen again with CLEAR_TOP and leaves the top
        // screen open.
        AppDriver.press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent restart = shadowOf(top).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(top.isFinishing());
        // Pressing a button dismisses the alert, so it is shown again before its negative button
        // is tried on the same screen.
        dialog.show();
        AppDriver.press(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(top.isFinishing());
    }

    @Test
    public void backAndHeaderHomeReturnToTopAndBackOnTopClosesThroughTheExitAd() {
        TopActivity top = AppDriver.startApp();
        top.findViewById(R.id.btn_ads_campaign_list).performClick();
        CampaignListActivity list = AppDriver.open(top, CampaignListActivity.class);
        // The header's home finishes the list and starts the top screen; the back key below does
        // the same.
        list.findViewById(R.id.header_home).performClick();
        assertTrue(list.isFinishing());
        AppDriver.open(list, TopActivity.class);
        top.findViewById(R.id.btn_ads_campaign_list).performClick();
        list = AppDriver.open(top, CampaignListActivity.class);
        back(list);
        assertTrue(list.isFinishing());
        AppDriver.open(list, TopActivity.class);
        // Back on the top screen finishes it.
        back(top);
        assertTrue(top.isFinishing());

        // Started by another app to pick an image, back only closes each screen; the header's home and a tab
        // screen's "to the top" open the top screen and keep this one, so the result can pass back.
        AppDriver.grantStorage(); // the gallery asks for nothing then
        // Each action marks the screens opened from it with its own extra: ACTION_PICK with
        // isOtherAppStartActivityPick, ACTION_GET_CONTENT with isOtherAppStartActivity.
        for (String action : new String[] {Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK}) {
            TopActivity picker = Robolectric.buildActivity(TopActivity.class,
                    new Intent(action).setType("image/*")).setup().get();
            // Built directly rather than through AppDriver.open, so its background loads are run
            // here.
            AppDriver.settle();
            picker.findViewById(R.id.btn_ads_campaign_list).performClick();
            CampaignListActivity pickerList = AppDriver.open(picker, CampaignListActivity.class);
            assertEquals(1, pickerList.getIntent().getIntExtra(
                    action.equals(Intent.ACTION_PICK) ? "isOtherAppStartActivityPick" : "isOtherAppStartActivity", 0));
            pickerList.findViewById(R.id.header_home).performClick();
            AppDriver.open(pickerList, TopActivity.class);
            assertFalse(pickerList.isFinishing());
            // Back alone closes the list and starts nothing in its place.
            back(pickerList);
            assertTrue(pickerList.isFinishing());
            assertNull(shadowOf(pickerList).getNextStartedActivity());
            List<Class<? extends Activity>> screens = List.of(NewStampActivity.class, PopularActivity.class,
                    HistoryActivity.class, GalleryActivity.class);
            int[] tabs = {R.id.btn_navi_new, R.id.btn_navi_popular, R.id.btn_navi_history, R.id.btn_navi_gallery};
            // screens.get(i) is the class tabs[i] opens; back on each one shows an alert whose
            // positive button opens the top screen and keeps the tab screen open.
            for (int i = 0; i < tabs.length; i++) {
                Activity screen = AppDriver.open(picker, tabs[i], screens.get(i));
                back(screen);
                AlertDialog toTop = (AlertDialog) ShadowDialog.getLatestDialog();
                AppDriver.press(toTop.getButton(DialogInterface.BUTTON_POSITIVE));
                AppDriver.open(screen, TopActivity.class);
                assertFalse(screen.isFinishing());
            }
            back(picker);
            assertTrue(picker.isFinishing());
        }
    }

    @Test
    public void ratingPromptRemembersRatedAndOpensTheStore() {
        // The prompt's positive button opens the app's store page from the application context.
        android.app.AlertDialog prompt = launchTenTimes();
        assertEquals("評価する", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        AppDriver.press(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=jp.velrorio.android.stampdeco",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // A further launch shows no prompt, so the rated state outlives the launches.
        assertNull(launch());
    }

    /** Launches the app nine times without the prompt; returns the prompt of the tenth. */
    private static android.app.AlertDialog launchTenTimes() {
        // Launches 1 to 9 must show no prompt; the tenth call below must show it.
        for (int i = 1; i < 10; i++) {
            assertNull("launch " + i, launch());
        }
        android.app.AlertDialog prompt = launch();
        assertEquals("アプリの評価", shadowOf(prompt).getTitle().toString());
        return prompt;
    }

    /** Starts the top screen as a launch does; returns the rating prompt if it appeared. */
    private static android.app.AlertDialog launch() {
        // Cleared first, so getLatestAlertDialog can only return a dialog from this launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(TopActivity.class).create();
        AppDriver.settle(); // its loads end here, not in the next test
        android.app.AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // The exact class check leaves out subclasses of android.app.AlertDialog, such as a
        // ProgressDialog shown while loading, so only a plain alert counts as the prompt.
        return latest != null && latest.getClass() == android.app.AlertDialog.class ? latest : null;
    }

    private static void back(Activity activity) {
        // Only the ACTION_DOWN event is sent; the screens must react to it without a matching
        // ACTION_UP.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void assertSelectedTab(Activity screen, int tab) {
        for (int i = 0; i < TABS.length; i++) {
            // Exactly one tab is selected: for tab 2, only btn_navi_popular is selected and the
            // other five are not.
            assertEquals("tab " + i, i == tab, screen.findViewById(TABS[i]).isSelected());
        }
    }
}
