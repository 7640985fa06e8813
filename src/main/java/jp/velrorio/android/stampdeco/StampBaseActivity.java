/*
 * Base screen for the app's activities: it builds the title bar, the bottom navigation and the
 * shared ad banners, and it carries the "launched by another app" state from screen to screen.
 * onCreate asks subclasses, through the abstract and overridable hooks, which layout, title,
 * header buttons and selected tab to use. It then moves the application-wide banner views into
 * this layout's frames. Two intent extras mark a screen as started or picked from another app.
 * startActivity copies them into every outgoing intent and, when either is set, starts the next
 * screen for a result, so onActivityResult can pass a RESULT_OK back and finish each screen in the
 * chain. Interstitial and exit ads are created lazily and dismissed in onStop.
 */
package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

import jp.velrorio.android.stampdeco.util.ConnectionChecker;
import jp.velrorio.android.stampdeco.util.StampUtils;

/**
 * Subclasses supply the layout, navigation and title choices; every lifecycle step below depends
 * on those hooks.
 */
public abstract class StampBaseActivity extends AppCompatActivity {

    protected TextView titleView = null;
    protected EditText searchField = null;
    protected TextView labelView = null;
    protected Spinner spinner = null;
    protected Button searchButton = null;
    public int thumbnailSizeDp = 70;
    private ProgressDialog progressDialog;
    private ADGInterstitial interstitialAd;
    private ADGInterstitial exitInterstitialAd;
    private MyApplication myApplication;
    private FrameLayout smallBannerFrame;
    private FrameLayout largeBannerFrameA;
    private FrameLayout largeBannerFrameB;
    private FrameLayout largeBannerFrameC;
    private FrameLayout rectBannerFrame;
    /**
     * Read from the intent in onCreate; only the value 1 counts as true, and 0 is used when the
     * extra is absent.
     */
    protected int startedFromOtherApp;
    /**
     * Same convention as startedFromOtherApp, for screens opened to pick something for another
     * app.
     */
    protected int pickedFromOtherApp;
    /**
     * Looked up only when the header search button is clicked, so it stays null until then; the
     * toggle and search handlers check for that.
     */
    protected LinearLayout menuLayout;
    /**
     * Looked up on the first click of the header submenu button; null before that.
     */
    protected RelativeLayout subMenuLayout;
    /**
     * Shared by every navigation button: it maps the clicked id to a screen and starts it through
     * the overridden startActivity. When launched by another app, the current screen is kept in
     * the stack so the result can travel back through it.
     */
    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = null;
            if (v.getId() == R.id.btn_navi_home) {
                // Home on the top screen is a no-op instead of restarting it.
                if (getScreenType().equals("TOP")) {
                    return;
                } else {
                    i = new Intent(StampBaseActivity.this, TopActivity.class);
                }
            } else if (v.getId() == R.id.btn_navi_new) {
                i = new Intent(StampBaseActivity.this, NewStampActivity.class);
            } else if (v.getId() == R.id.btn_navi_popular) {
                i = new Intent(StampBaseActivity.this, PopularActivity.class);
            } else if (v.getId() == R.id.btn_navi_favo) {
                i = new Intent(StampBaseActivity.this, FavoriteActivity.class);
            } else if (v.getId() == R.id.btn_navi_history) {
                i = new Intent(StampBaseActivity.this, HistoryActivity.class);
            } else if (v.getId() == R.id.btn_navi_gallery) {
                i = new Intent(StampBaseActivity.this, GalleryActivity.class);
            }
            // An unknown id leaves i null, so the click does nothing.
            if (i != null) {
                StampBaseActivity.this.startActivity(i);
                if (!isStartedFromOtherApp() && !isPickedFromOtherApp()) {
                    StampBaseActivity.this.finish();
                }
            }
        }
    };

    /**
     * Recursively clears the image, progress, thumb and background drawables of a view and all of
     * its descendants; null is ignored.
     */
    public static void cleanupView(View view) {
        if (view != null) {
            if (view instanceof ImageButton) {
                ((ImageButton) view).setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            } else if (view instanceof SeekBar) {
                ((SeekBar) view).setProgressDrawable(null);
                ((SeekBar) view).setThumb(null);
            }
            // Backgrounds are cleared for every view type, including groups, before recursing into
            // their children.
            view.setBackgroundDrawable(null);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    cleanupView(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * The exit ad's CloseAdListener finishes the screen when the ad closes. If loadExitAd never
     * ran, the screen finishes at once.
     */
    void showExitAd() {
        if (exitInterstitialAd != null) {
            exitInterstitialAd.show();
        } else {
            finish();
        }
    }

    /**
     * Created only once; later calls do nothing while the ad object exists.
     */
    public void loadInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new ADGInterstitial(this);
            interstitialAd.setLocationId(getString(R.string.adg_popup_location_id));
            interstitialAd.setFullScreen(true);
            interstitialAd.setSpan(60, true);
            // On most load failures this listener preloads both ads again.
            interstitialAd.setAdListener(new InterstitialAdListener());
            interstitialAd.preload();
        }
    }

    /**
     * Does nothing until loadInterstitialAd has run.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show();
        }
    }

    public boolean isStartedFromOtherApp() {
        return (startedFromOtherApp == 1);
    }

    public boolean isPickedFromOtherApp() {
        return (pickedFromOtherApp == 1);
    }

    /**
     * Clearing the field lets showProgress build a new dialog next time; calling this with no
     * dialog open does nothing.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The banner views belong to MyApplication and are reused across screens, so each one is
     * detached from its previous parent before being added here, because a view can have only one
     * parent. Frames missing from this layout are skipped. Requires setContentView and
     * myApplication to be set, and a non-null banner for each frame that exists.
     */
    void setupAdFrames() {
        smallBannerFrame = findViewById(R.id.banner_frame_small);
        if (smallBannerFrame != null) {
            FrameLayout view = myApplication.getSmallBanner();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            smallBannerFrame.addView(view);
        }
        largeBannerFrameA = findViewById(R.id.banner_frame_a);
        if (largeBannerFrameA != null) {
            FrameLayout view = myApplication.getLargeBannerA();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            largeBannerFrameA.addView(view);
        }
        largeBannerFrameB = findViewById(R.id.banner_frame_b);
        if (largeBannerFrameB != null) {
            FrameLayout view = myApplication.getLargeBannerB();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            largeBannerFrameB.addView(view);
        }
        largeBannerFrameC = findViewById(R.id.banner_frame_c);
        if (largeBannerFrameC != null) {
            FrameLayout view = myApplication.getLargeBannerC();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            largeBannerFrameC.addView(view);
        }
        rectBannerFrame = findViewById(R.id.banner_frame_rect);
        if (rectBannerFrame != null) {
            FrameLayout view = myApplication.getRectBanner();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
            rectBannerFrame.addView(view);
        }
    }


    /**
     * Called from onCreate only when hasMenuButton is true. The layout must contain header_menu
     * and btn_search, since both are used without null checks.
     */
    protected void initViews() {
        this.titleView = findViewById(R.id.picker_title);
        this.searchField = findViewById(R.id.edittext_search);
        this.labelView = findViewById(R.id.picker_label);
        this.spinner = findViewById(R.id.spinner_search);
        this.searchButton = findViewById(R.id.btn_search);
        ImageButton btnMenu = findViewById(R.id.header_menu);
        /*  pickerのmenulayout  */
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the header search button has been clicked once, menuLayout is null, so
                // this toggle does nothing.
                if (menuLayout != null) {
                    if (menuLayout.getVisibility() == View.GONE) {
                        menuLayout.setVisibility(View.VISIBLE);
                    } else {
                        menuLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuLayout != null) {
                    // The menu is hidden before the search hook runs.
                    menuLayout.setVisibility(View.GONE);
                }
                onSearchClicked();
            }
        });
    }

    /**
     * Search hook; the default does nothing, and subclasses override it to run their search.
     */
    protected void onSearchClicked() {
    }

    /**
     * Layout passed to setContentView in onCreate.
     */
    protected abstract int getLayoutResId();

    /**
     * Header title shown only when usesCustomTitle is true.
     */
    protected int getTitleResId() {
        return R.string.app_name;
    }

    /**
     * Tab shown as selected: 1 to 6 stand for home, new, popular, favorite, history and gallery in
     * that order, and the default 0 selects none.
     */
    protected int getSelectedTab() {
        return 0;
    }

    /**
     * ナビゲーションを表示する場合にtrue
     */
    protected abstract boolean hasNavigation();

    /**
     * When false, the header home button is made invisible but keeps its space.
     */
    protected boolean hasHomeButton() {
        return false;
    }

    /**
     * When true, the help button is removed and the header submenu button toggles sub_menu_layout
     * instead.
     */
    protected boolean hasSearchButton() { return false; }

    /**
     * メニュを表示する場合にtrue
     */
    protected boolean hasMenuButton() {
        return false;
    }

    /**
     * カスタムタイトルを使う場合にtrue
     */
    protected abstract boolean usesCustomTitle();

    /**
     * Shows the offline dialog only when there is no connection; when connected nothing happens.
     */
    public void showRestartDialog() {
        if (!ConnectionChecker.isConnected(this)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.dialog_attention_no_connection));
            dialog.setMessage(getString(R.string.dialog_attention_no_connection_message));
            dialog.setPositiveButton(getString(R.string.button_return), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Relaunches the app's launch activity; CLEAR_TOP removes the screens above it
                    // when it is already in the task.
                    Intent i = getBaseContext().getPackageManager()
                            .getLaunchIntentForPackage(getBaseContext().getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            dialog.setNegativeButton(getString(R.string.button_exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Taps outside the dialog are ignored, so a choice has to be made with a button.
            AlertDialog alert = dialog.show();
            alert.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * At most one dialog exists at a time; it cannot be cancelled by the user and is closed by
     * dismissProgress, which onPause also calls.
     */
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.dialog_attention_loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the one startActivity uses when the app was launched by another app. A
        // RESULT_OK from the next screen becomes this screen's result and it finishes, so the
        // result travels back along the chain to the caller. Other results are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below, or the platform rejects
        // the request.
        if (usesCustomTitle()) {
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Needed by setupAdFrames and by the lifecycle methods that pause and start the banners.
        myApplication = (MyApplication) this.getApplication();

        setContentView(getLayoutResId());

        // Must follow setContentView because the banner frames are found in the new layout.
        setupAdFrames();
        Intent i = getIntent();
        // Example: an intent with neither extra gives 0 and 0, an ordinary in-app launch; the
        // picker case carries the pick extra as 1.
        startedFromOtherApp = i.getIntExtra("isOtherAppStartActivity", 0);
        pickedFromOtherApp = i.getIntExtra("isOtherAppStartActivityPick", 0);

        FirebaseAnalytics.getInstance(this);

        if (usesCustomTitle()) {
            // Installs the title bar layout, whose header views are looked up next.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);

            ImageButton headerHome = findViewById(R.id.header_home);
            if (hasHomeButton()) {
                headerHome.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /*
                                TopActivityに遷移
                         */
                        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                        startActivity(intent);
                        // Launched by another app, this screen stays so the result can pass back.
                        if (!isStartedFromOtherApp() && !isPickedFromOtherApp()) {
                            finish();
                        }
                    }
                });
            } else {
                headerHome.setVisibility(View.INVISIBLE);
            }

            //　searchボタン
            ImageButton btnSearch = findViewById(R.id.header_search);
            // The header search button depends on hasMenuButton, not hasSearchButton; menuLayout
            // itself is resolved on the first click.
            if (hasMenuButton()) {
                initViews();
                btnSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menuLayout = findViewById(R.id.menu_layout);
                        if (menuLayout != null) {
                            if (menuLayout.getVisibility() == View.GONE) {
                                menuLayout.setVisibility(View.VISIBLE);
                            } else {
                                menuLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } else {
                // Invisible rather than gone, so the header keeps its spacing.
                btnSearch.setVisibility(View.INVISIBLE);
            }
            //ヘルプボタン
            ImageButton btnHelp = findViewById(R.id.header_help);
            btnHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StampUtils.trackEvent(getApplicationContext(),
                            "COMMON", "BTN_PRESS", "HELP", null);
                    /*
                            使い方ページを表示
                     */
                    Uri webpage = Uri.parse(getString(R.string.url_help_uri));
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }
            });
            ImageButton btnSubMenu = findViewById(R.id.header_submenu);
            if (hasSearchButton()) {
                // Help is removed without leaving space, and the submenu button takes its place.
                btnHelp.setVisibility(View.GONE);
                btnSubMenu.setVisibility(View.VISIBLE);
                btnSubMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        subMenuLayout = findViewById(R.id.sub_menu_layout);
                        if (subMenuLayout != null) {
                            if (subMenuLayout.getVisibility() == View.GONE) {
                                subMenuLayout.setVisibility(View.VISIBLE);
                            } else {
                                subMenuLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }


            TextView headerTitle = findViewById(R.id.header_title);

            // The title comes from the subclass hook, which defaults to the app name.
            headerTitle.setText(getResources().getText(getTitleResId()));
        }

        if (hasNavigation()) {
            Button homeButton = findViewById(R.id.btn_navi_home);
            Button newButton = findViewById(R.id.btn_navi_new);
            Button popularButton = findViewById(R.id.btn_navi_popular);
            Button favoButton = findViewById(R.id.btn_navi_favo);
            Button historyButton = findViewById(R.id.btn_navi_history);
            Button galleryButton = findViewById(R.id.btn_navi_gallery);
            // Home always gets the listener, even when it is the selected tab; the listener
            // ignores it only on the TOP screen.
            if (homeButton != null) {
                homeButton.setOnClickListener(navigationClickListener);
                if (getSelectedTab() != 1) {
                    homeButton.setSelected(false);
                } else {
                    homeButton.setSelected(true);
                }
            }
            if (newButton != null) {
                // Each other button gets the listener only when it is not the selected tab.
                // Example: getSelectedTab() returning 3 marks popular as selected and leaves it
                // without a click handler, so tapping the current tab does nothing.
                if (getSelectedTab() != 2) {
                    newButton.setOnClickListener(navigationClickListener);
                    newButton.setSelected(false);
                } else {
                    newButton.setSelected(true);
                }
            }
            if (popularButton != null) {
                if (getSelectedTab() != 3) {
                    popularButton.setOnClickListener(navigationClickListener);
                    popularButton.setSelected(false);
                } else {
                    popularButton.setSelected(true);
                }
            }
            if (favoButton != null) {
                if (getSelectedTab() != 4) {
                    favoButton.setOnClickListener(navigationClickListener);
                    favoButton.setSelected(false);
                } else {
                    favoButton.setSelected(true);
                }
            }
            if (historyButton != null) {
                if (getSelectedTab() != 5) {
                    historyButton.setOnClickListener(navigationClickListener);
                    historyButton.setSelected(false);
                } else {
                    historyButton.setSelected(true);
                }
            }
            if (galleryButton != null) {
                if (getSelectedTab() != 6) {
                    galleryButton.setOnClickListener(navigationClickListener);
                    galleryButton.setSelected(false);
                } else {
                    galleryButton.setSelected(true);
                }
            }
        }

        // Bound last, after the content view and title bar are in place, so the bindings can find
        // their views.
        ButterKnife.bind(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Launched by another app: the screen closes and the result chain unwinds back.
                if (isStartedFromOtherApp() || isPickedFromOtherApp()) {
                    super.finish();
                } else {
                    // The top screen shows the exit ad, a detail screen simply closes, and any
                    // other screen returns to the top screen. Back is always consumed, and other
                    // keys return false.
                    if (getScreenType().equals("TOP")) {
                        showExitAd();
                    } else if (getScreenType().equals("DETAIL")) {
                        finish();
                    } else {
                        Intent i = new Intent(this, TopActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // The banners are shared across screens, so each one is paused when this screen leaves the
        // foreground and restarted in onResume; null banners are skipped.
        if (myApplication.getLargeBannerA() != null) {
            myApplication.getLargeBannerA().pause();
        }
        if (myApplication.getSmallBanner() != null) {
            myApplication.getSmallBanner().pause();
        }
        if (myApplication.getLargeBannerB() != null) {
            myApplication.getLargeBannerB().pause();
        }
        if (myApplication.getLargeBannerC() != null) {
            myApplication.getLargeBannerC().pause();
        }
        if (myApplication.getRectBanner() != null) {
            myApplication.getRectBanner().pause();
        }
        super.onPause();
        // A loading dialog never outlives the screen's foreground time.
        this.dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the same shared banners that onPause paused.
        if (myApplication.getLargeBannerA() != null) {
            myApplication.getLargeBannerA().start();
        }
        if (myApplication.getSmallBanner() != null) {
            myApplication.getSmallBanner().start();
        }
        if (myApplication.getLargeBannerB() != null) {
            myApplication.getLargeBannerB().start();
        }
        if (myApplication.getLargeBannerC() != null) {
            myApplication.getLargeBannerC().start();
        }
        if (myApplication.getRectBanner() != null) {
            myApplication.getRectBanner().start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        //Google Analytics
		// 処理概要：アナリティクスにアプリ名とスクリーン名、アクティビティ名を送信します。
        Tracker tracker = myApplication.getTracker();
        // The package name and the class name relative to it are joined with no separator: for
        // this package and TopActivity, the screen name is
        // "jp.velrorio.android.stampdecoTopActivity".
        tracker.setScreenName(getPackageName() + this.getLocalClassName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        // Both ads are dismissed whenever the screen stops, so neither stays on screen over
        // another activity.
        if (interstitialAd != null) {
            interstitialAd.dismiss();
        }
        if (exitInterstitialAd != null) {
            exitInterstitialAd.dismiss();
        }
        super.onStop();

    }

    /**
     * Every start from this class passes through here, including the navigation, header and
     * help-button starts, so the next screen inherits the two launch flags. Example: with pick set
     * to 1 and start set to 0, the intent gets pick 1 and start 0 and is started for result with
     * code 1.
     */
    @Override
    public void startActivity(Intent intent) {
        final boolean isActivityStartedFromOtherApp = isStartedFromOtherApp();
        final boolean isActivityPickedFromOtherApp = isPickedFromOtherApp();

        if (isActivityPickedFromOtherApp) {
            intent.putExtra("isOtherAppStartActivityPick", 1);
        } else {
            intent.putExtra("isOtherAppStartActivityPick", 0);
        }
        if (isActivityStartedFromOtherApp) {
            intent.putExtra("isOtherAppStartActivity", 1);
        } else {
            intent.putExtra("isOtherAppStartActivity", 0);
        }

        // Launched by another app, the new screen is started for a result so onActivityResult can
        // relay its answer.
        if (isActivityPickedFromOtherApp
                || isActivityStartedFromOtherApp) {
            // 他所Appの場合
            startActivityForResult(intent, 1);
        } else { // 自アプリ
            super.startActivity(intent);
        }
    }

    /**
     * Created once. CloseAdListener closes the screen when the ad is dismissed, and inherits the
     * reload-on-failure handling from InterstitialAdListener.
     */
    public void loadExitAd() {
        if (exitInterstitialAd == null) {
            exitInterstitialAd = new ADGInterstitial(this);
            exitInterstitialAd.setLocationId(getString(R.string.adg_exit_popup_location_id));
            exitInterstitialAd.setFullScreen(true);
            exitInterstitialAd.setAdListener(new CloseAdListener(this));
            exitInterstitialAd.preload();
        }
    }

    /**
     * Returns an empty string when the key has never been stored.
     */
    public String getPreference(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(key, "");
    }

    /**
     * Requires the custom title bar, since header_title is used without a null check.
     */
    protected void setTitleText(String text) {
        TextView headerTitle = findViewById(R.id.header_title);
        headerTitle.setText(text);
    }

    /**
     * apply writes to disk in the background, but getPreference sees the new value right away.
     */
    public void putPreference(String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Subclasses return "TOP" or "DETAIL" to change the home and back behavior; the value must not
     * be null, because equals is called on it.
     */
    protected String getScreenType() {
        return "";
    }

    /**
     * An inner class, so it reads this activity's ad fields; CloseAdListener extends it to add
     * finishing on close.
     */
    public class InterstitialAdListener extends ADGInterstitialListener {
        @Override
        public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
            Log.d("ADGinterstitialListener", "Failed to receive an ad.");
            // Missing connection, exceeded limit and no available ad are not retried; any other
            // error preloads both ads again, not only the one that failed.
            switch (code) {
                case NEED_CONNECTION:
                case EXCEED_LIMIT:
                case NO_AD:
                    break;
                default:
                    if (null != interstitialAd) {
                        interstitialAd.preload();
                    }
                    if (null != exitInterstitialAd) {
                        exitInterstitialAd.preload();
                    }
            }
        }

        @Override
        public void onReceiveAd() {
            Log.d("ADGinterstitialListener", "Received an ad.");
        }

        @Override
        public void onClickAd() {
            Log.d("ADGinterstitialListener", "Did click ad.");
        }

        @Override
        public void onCloseInterstitial() {
            Log.d("ADGinterstitialListener", "Did close interstitial ads.");
        }
    }
}
