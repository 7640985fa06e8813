/*
 * Drives the whole app from launch and checks what the top screen stores, shows and opens. The
 * ServerRule server is shared by every test in the class. Each test starts a fresh TopActivity
 * with AppDriver.startApp and then taps views. After a tap that should open an in-app screen,
 * AppDriver.open is given the expected activity class, and its result is used as the opened
 * screen. Taps that leave the app are read with shadowOf(top).getNextStartedActivity instead.
 */
package jp.velrorio.android.stampdeco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import jp.velrorio.android.stampdeco.database.StampDatabase;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start and what the top screen shows and opens. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {
    /**
     * As a ClassRule, the server is set up once around all tests of the class, not once per test.
     */
    @ClassRule
    public static final ServerRule SERVER = new ServerRule();

    @Test
    public void startGoesFromSplashToTopStoringUserAgentAndAdConfig() {
        TopActivity top = AppDriver.startApp();

        // The user agent is read from the "user_info" preferences. Only its leading part is fixed
        // here, and passing the agent as the assertion message prints the whole value when the
        // check fails.
        String agent = top.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("user_agent", "");
        assertTrue(agent, agent.startsWith("DECOME/スタンプデコ/1.0.0/1/"));
        // The ad configuration is compared as one exact string, so any change in the order, the
        // "__" separators or a single value fails this check.
        assertEquals("TOP__10__adg__banner__TOP__40__admob__banner__TOP__60__applovin__rect__"
                + "NEW__100__adg__banner__RANKING__100__admob__banner__FAVORITE__100__adg__banner__"
                + "HISTORY__100__admob__banner__", top.getPreference("m_ad"));
        assertEquals("スタンプデコ", AppDriver.text(top, R.id.header_title));
    }

    @Test
    public void topShowsTheServersDataAndEachTapOpensItsScreen() {
        TopActivity top = AppDriver.startApp();
        // The one progress dialog is closed once the four loads are done.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Starting the app must show exactly one dialog, a ProgressDialog, and by the time
        // startApp returns that dialog must already be dismissed.
        assertEquals(1, dialogs.size());
        assertTrue(dialogs.get(0) instanceof ProgressDialog);
        assertFalse(dialogs.get(0).isShowing());

        ViewGroup campaigns = top.findViewById(R.id.campaign_layout);
        assertEquals(1, campaigns.getChildCount());
        ImageButton banner = campaigns.getChildAt(0).findViewById(R.id.banner_button);
        // The banner image may arrive after the campaign row is built, so the test waits until the
        // button has a drawable.
        AppDriver.waitFor(() -> banner.getDrawable() != null);
        // Feature banners: 8 rows with a separator between them, newest first.
        ViewGroup features = top.findViewById(R.id.layout_features);
        // 15 children are 8 feature rows plus the 7 separators between them, so a row sits at
        // every even index.
        assertEquals(15, features.getChildCount());
        View feature = features.getChildAt(0);
        // A positive height shows that the separator at index 1 was laid out with a size, not
        // collapsed to zero.
        assertTrue("separator shown", features.getChildAt(1).getHeight() > 0);
        ImageView thumbnail = feature.findViewById(R.id.banner_thumbnail);
        AppDriver.waitFor(() -> thumbnail.getDrawable() != null);
        ViewGroup corners = top.findViewById(R.id.spBtnLayout);
        assertEquals(3, corners.getChildCount());
        ImageButton corner = (ImageButton) corners.getChildAt(0);
        AppDriver.waitFor(() -> corner.getDrawable() != null);
        ViewGroup recommends = top.findViewById(R.id.layout_recommends);
        // The server's recommend list gives 10 entries, and the first one is checked by its brand
        // name.
        assertEquals(10, recommends.getChildCount());
        assertEquals("ねこ", ((TextView) recommends.getChildAt(0).findViewById(R.id.brand_name)).getText().toString());
        // placed side by side once measured, though no focus change came after they arrived
        assertTrue(recommends.getChildAt(9).getLeft() > recommends.getChildAt(0).getRight());

        // A campaign not unlocked opens its code entry, an unlocked one its stamps.
        banner.performClick();
        // Before any campaign is saved locally, the banner opens the code-entry screen and passes
        // the campaign id as "cp_id".
        assertEquals("701", AppDriver.open(top, CampaignAuthDetailActivity.class).getIntent().getStringExtra("cp_id"));
        // Saving campaign 701 with its auth id, token and code marks it unlocked, so the second
        // tap on the same banner goes to CampaignDetailActivity instead.
        StampDatabase db = new StampDatabase(top);
        db.open();
        db.saveCampaign("701", "9701", "c2f9cc4232a4400b", "SPRING24");
        db.close();
        banner.performClick();
        // The unlocked screen receives the stored auth id and token back as extras, in addition to
        // the campaign id.
        Intent unlocked = AppDriver.open(top, CampaignDetailActivity.class).getIntent();
        assertEquals("701", unlocked.getStringExtra("cp_id"));
        assertEquals("9701", unlocked.getStringExtra("cp_auth_id"));
        assertEquals("c2f9cc4232a4400b", unlocked.getStringExtra("cp_auth_token"));

        // Feature banners open the feature detail and corner buttons the corner detail, each by sp_id.
        feature.performClick();
        // The header title shows that the detail screen received the first feature row, the newest
        // one.
        assertEquals("ねこ特集", AppDriver.text(AppDriver.open(top, FeatureDetailActivity.class), R.id.header_title));
        corner.performClick();
        assertEquals("今週のおすすめ", AppDriver.text(AppDriver.open(top, CornerDetailActivity.class), R.id.header_title));
        recommends.getChildAt(0).performClick();
        Intent recommend = AppDriver.open(top, RecommendDetailActivity.class).getIntent();
        // The tapped entry's id travels as "ca3_id", and the whole list of 10 entries is passed as
        // a serializable extra, not only the tapped one.
        assertEquals("211", recommend.getStringExtra("ca3_id"));
        assertEquals(10, ((List<?>) recommend.getSerializableExtra("recommend_entity_list")).size());
    }

    @Test
    public void listButtonsAndSearchOpenTheirScreens() {
        TopActivity top = AppDriver.startApp();
        // Each button's screen is checked right after its click, before the next button is
        // pressed.
        AppDriver.click(top, R.id.btn_ads_campaign_list);
        AppDriver.open(top, CampaignListActivity.class);
        AppDriver.click(top, R.id.btn_ads_check);
        AppDriver.open(top, CampaignAuthSecretActivity.class);
        AppDriver.click(top, R.id.btn_ads_four);
        AppDriver.open(top, FeatureListActivity.class);
        AppDriver.click(top, R.id.btn_ads_blog);
        AppDriver.open(top, CornerListActivity.class);
        AppDriver.click(top, R.id.btn_ads_news_list);
        // Only the category list's header text is checked, which confirms that this button opens
        // the recommend category.
        assertEquals("おすすめ", AppDriver.text(AppDriver.open(top, CategoryListActivity.class), R.id.header_title));

        ((EditText) top.findViewById(R.id.edit_search)).setText("ねこ");
        ((Spinner) top.findViewById(R.id.sp_sort)).setSelection(1);
        // Spinner position 1 maps to the sort key "popular", the same mapping that StampUtilsTest
        // checks with getSortKeyPosition.
        AppDriver.click(top, R.id.btn_menu_search);
        Intent search = AppDriver.open(top, SearchResultActivity.class).getIntent();
        assertEquals("ねこ", search.getStringExtra("keyword"));
        assertEquals("popular", search.getStringExtra("sort"));
        // Opening the search results must leave the top screen running.
        assertFalse(top.isFinishing());
    }

    @Test
    public void menuLinksOpenTheirPages() {
        TopActivity top = AppDriver.startApp();
        // buttons and pages are parallel arrays: the button at index i must open the page at index
        // i, so both arrays must change together.
        int[] buttons = {R.id.btn_menu_help, R.id.btn_menu_review, R.id.btn_menu_facebook, R.id.btn_menu_recommend1,
                R.id.btn_menu_decor_hp, R.id.btn_menu_privacy, R.id.btn_menu_question, R.id.btn_menu_line_stamp,
                R.id.btn_menu_character_goods, R.id.btn_menu_line_account, R.id.btn_menu_twitter};
        // Index 1, the review button, opens a market: URI for the app's own package rather than a
        // web page.
        String[] pages = {"https://stampdeco.example/help/", "market://details?id=jp.velrorio.android.stampdeco",
                "https://stampdeco.example/facebook/", "https://stampdeco.example/recommend/",
                "https://stampdeco.example/decor/", "https://stampdeco.example/privacy/",
                "https://stampdeco.example/question/", "https://stampdeco.example/line_stamp/",
                "https://stampdeco.example/goods/", "https://stampdeco.example/line_account/",
                "https://stampdeco.example/twitter/"};
        for (int i = 0; i < buttons.length; i++) {
            AppDriver.click(top, buttons[i]);
            // getNextStartedActivity takes the started intent off the queue, so each loop pass
            // sees only the intent from its own click.
            Intent page = shadowOf(top).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getDataString());
        }
    }
}
