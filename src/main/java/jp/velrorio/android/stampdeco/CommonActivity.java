/*
 * Provides the shared base for the app's screens, built from hooks that subclasses answer.
 * onCreate asks getHeaderDispFlag, getLayoutId, getFooterDispFlag and the other flag methods how
 * to set the window feature, content view, header buttons, title and footer tab highlight, then
 * loads a banner ad if the layout has one. Two int extras mark a launch from another app; the
 * startActivity override passes them to every child and switches to startActivityForResult, so a
 * RESULT_OK can travel back through onActivityResult. It also offers a managed progress dialog,
 * preference string helpers and filtering of ad ids against the "m_ad" preference.
 */
package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import jp.velrorio.android.stampdeco.util.AppUtil;

/**
 * <h3> 共通Activity </h3>
 * 主に下記を共通化
 * ヘッダー・フッター・広告・読み込み中ダイアログ
 */
public abstract class CommonActivity extends Activity {

	// 他アプリ連携時のActivity起動リクエストコード
	public final int REQUEST_ACTIVITY_OTHER_APP_START = 1;

	// ヘッダー検索ボックス用
	protected ScrollView searchScrollView;
	/**
	 * These stay null unless setSearchView runs, which onCreate does only when both the header and
	 * the search flag are on.
	 */
	protected TextView searchHeaderTitle = null;
	protected EditText editSearch = null;
	protected TextView sortTextView = null;
	protected Spinner spinnerSort = null;
	protected Button btnHeaderSearch = null;

	// ヘッダーチェックボックス用
	protected RelativeLayout checkView;

	// プログレスダイアログ定数
	static final protected int DIALOG_PROGRESS = 0;
	
	/**
	 * Set by onCreateDialog when the progress dialog is built, and cleared in onPause so the next
	 * dispDialog builds a new one.
	 */
	private ProgressDialog progressDialog;

	// 広告
    AdView mAdView;
	
	// インテントID
	protected int isOtherAppStartActivity;
	/**
	 * A value of 1 means the screen sits in a chain started by another app; onCreate reads both
	 * from the launching intent, and a missing extra leaves 0.
	 */
	protected int isOtherAppStartActivityPick ;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// ヘッダーなしの場合
		if(!getHeaderDispFlag()) {
			// Android requires window features to be requested before any content is added, so
			// this must come before setContentView below.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			// ヘッダーあり(>ヘッダーあり自体の表示フラグはサブクラスでコントロール)
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		// The feature choice above is already made here, so the layout set next takes the window
		// with or without the custom title.
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		Intent i = this.getIntent();
		isOtherAppStartActivity = i.getIntExtra("isOtherAppStartActivity", 0);
		isOtherAppStartActivityPick = i.getIntExtra("isOtherAppStartActivityPick", 0);

		// ●ヘッダーなしの場合は以下処理しない。
		if (getHeaderDispFlag()) {

			// ヘッダーデザイン指定
			this.getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE,
					R.layout._custom_title);

			// 戻りボタン
			ImageButton btnBack = (ImageButton)findViewById(R.id.btn_back);
			
			// 戻るボタン表示時のみ
			if (getHeaderBackDispFlag()) {
				// Back only finishes this activity, which returns to whatever is below it on the
				// stack.
				btnBack.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
			} else {
				// 表示しない場合
				btnBack.setVisibility(View.INVISIBLE);
			}

			// 検索ボタン
			ImageButton btnHeaderSearch = (ImageButton)findViewById(R.id.btn_header_search);
			// This local ImageButton hides the Button field of the same name; setSearchView
			// assigns the field, which is the execute button inside the search box.
			if (getHeaderSearchDispFlag()) {
				// 検索レイアウトセット
				setSearchView();
				btnHeaderSearch.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The search box is looked up on each click and kept in the field, which
						// the close and execute listeners from setSearchView also use.
						searchScrollView = (ScrollView) findViewById(R.id.search_box);
						if( searchScrollView != null )
						{
							if( searchScrollView.getVisibility() == View.GONE )
							{
								searchScrollView.setVisibility( View.VISIBLE );
							}
							else
							{
								searchScrollView.setVisibility( View.GONE );
							}
						}
					}
				});
			} else {
				// 検索ボタン非表示
				btnHeaderSearch.setVisibility(View.INVISIBLE);
			}

			// HELPボタン
			ImageButton btnHelp = (ImageButton)findViewById(R.id.btn_help);
			// The help URL comes from a string resource; startActivity here runs the override
			// below, so the launch flags go along too.
			btnHelp.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// GA
					AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS", "HELP", null);
					// リソースからURLを取得する
					Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_help));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});

			// ヘッダーチェックボタン
			ImageButton btnHeaderCheck = (ImageButton)findViewById(R.id.btn_header_check);
			// 表示する場合
			if (getHeaderCheckDispFlag()) {
				// When the check button is on, it takes the help button's place in the header.
				btnHelp.setVisibility(View.GONE);
				btnHeaderCheck.setVisibility(View.VISIBLE);
				btnHeaderCheck.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						checkView = (RelativeLayout) findViewById(R.id.check_box);
						if( checkView != null )
						{
							if( checkView.getVisibility() == View.GONE )
							{
								checkView.setVisibility( View.VISIBLE );
							}
							else
							{
								checkView.setVisibility( View.GONE );
							}
						}
					}
				});
			}

			// ヘッダーメニューボタン
			ImageButton btnHeaderMenu = (ImageButton)findViewById(R.id.btn_header_menu);

			// タイトル項目
			TextView title = (TextView)findViewById(R.id.title_text);
			// The title resource comes from getHeaderTitleId, which defaults to R.string.title.
			title.setText(getResources().getText(getHeaderTitleId()));

		} //ヘッダーある場合　以上


		// ●フッターなしの場合は以下処理しない。
		if (getFooterDispFlag()) {
			// フッター処理
			Button btnTop = (Button)findViewById(R.id.btn_top);
			// A layout may leave out any footer button, so each one is null-checked before use.
			Button btnNew = (Button)findViewById(R.id.btn_new_stamp);
			Button btnPopular = (Button)findViewById(R.id.btn_popular);
			Button btnFavorite = (Button)findViewById(R.id.btn_favorite);
			Button btnHistory = (Button)findViewById(R.id.btn_history);
			Button btnGallery = (Button)findViewById(R.id.btn_gallery);

			// リスナー設定及び選択状態の制御
			if (btnTop != null) {
				btnTop.setOnClickListener(btnFooterClick);
				// Display types 1 to 6 match top, new, popular, favorite, history and gallery in
				// that order. For type 3, the popular button is selected and gets no listener, so
				// tapping it does nothing, while the other five navigate. Top is the exception: it
				// keeps its listener even when selected. The default type 0 selects none.
				if (getThisActivityDispType() != 1) {
					btnTop.setSelected(false);
				} else {
					btnTop.setSelected(true);
				}
			}
			if (btnNew != null) {
				if (getThisActivityDispType() != 2) {
					btnNew.setOnClickListener(btnFooterClick);
					btnNew.setSelected(false);
				} else {
					btnNew.setSelected(true);
				}
			}
			if (btnPopular != null) {
				if (getThisActivityDispType() != 3) {
					btnPopular.setOnClickListener(btnFooterClick);
					btnPopular.setSelected(false);
				} else {
					btnPopular.setSelected(true);
				}
			}
			if (btnFavorite != null) {
				if (getThisActivityDispType() != 4) {
					btnFavorite.setOnClickListener(btnFooterClick);
					btnFavorite.setSelected(false);
				} else {
					btnFavorite.setSelected(true);
				}
			}
			if (btnHistory != null) {
				if (getThisActivityDispType() != 5) {
					btnHistory.setOnClickListener(btnFooterClick);
					btnHistory.setSelected(false);
				} else {
					btnHistory.setSelected(true);
				}
			}
			if (btnGallery != null) {
				if (getThisActivityDispType() != 6) {
					btnGallery.setOnClickListener(btnFooterClick);
					btnGallery.setSelected(false);
				} else {
					btnGallery.setSelected(true);
				}
			}
		}

		// AdMob 広告作成
		AdRequest adRequest = new AdRequest.Builder().build();
		// AdView作成
		mAdView = (AdView)findViewById(R.id.adView);
		// リスナー登録
		if(mAdView != null){
			// The empty AdListener keeps the default ad callbacks.
			mAdView.setAdListener(new AdListener() {});
			// 広告ロード
			mAdView.loadAd(adRequest);
		}

	}

	/*
	 * Activityの起動
	 */
	@Override
	public void startActivity(Intent intent) {
		// Every outgoing intent, external viewers included, gets both flags, so the next screen
		// knows whether it is in an other-app chain.
		if(isOtherAppStartPick()) intent.putExtra("isOtherAppStartActivityPick", 1);
		else intent.putExtra("isOtherAppStartActivityPick", 0);
		if(isOtherAppStart()) intent.putExtra("isOtherAppStartActivity", 1);
		else intent.putExtra("isOtherAppStartActivity", 0);
		// 他アプリから読み込まれる場合
		if(isOtherAppStartPick() || isOtherAppStart()){
			// Inside an other-app chain each launch expects a result, so a RESULT_OK from a deep
			// screen returns step by step to the calling app.
			startActivityForResult(intent, REQUEST_ACTIVITY_OTHER_APP_START);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// 他アプリ連携
		if ( requestCode == REQUEST_ACTIVITY_OTHER_APP_START) {
			// Only RESULT_OK unwinds the chain; any other result code leaves this screen open.
			switch ( resultCode ) {
			// 成功の場合
			case RESULT_OK:
				// The child's intent is passed up as is, so the data it carries reaches the first
				// activity's caller.
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * onStart
	 */
	@Override
	public void onStart() {
		super.onStart();
		// アナリティクス有効化
		Tracker t = ((MyApplication) getApplication()).getTracker();
		// The screen name is the package name followed directly, with no separator, by the class
		// name relative to the package, for example the package followed by TopActivity.
		t.setScreenName(getPackageName() + this.getLocalClassName());
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mAdView != null){
			// The ad is resumed only if the layout had an adView and onCreate loaded it.
			mAdView.resume();
		}
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		// The ad is paused before super.onPause, in the reverse of the resume order.
		if(mAdView != null){
			mAdView.pause();
		}
		super.onPause();
		// The progress dialog is removed on pause so it does not stay shown over a screen that has
		// left the foreground.
		if (progressDialog != null) {
			progressDialog = null;
			rmDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * onStop
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	// 画面解放時処理(DrawableをnullCLEARし循環参照を解消)
    @Override
    protected void onDestroy() {
		// The ad is destroyed first; then the view tree under R.id.root is cleared, which does
		// nothing if the layout has no view with that id.
		if(mAdView != null){
			mAdView.destroy();
		}
    	// 明示的な解放
        cleanupView(findViewById(R.id.root));
    	super.onDestroy();
    }

    // 画面解放時処理(「DrawableをnullCLEARし循環参照を解消」)
    public static final void cleanupView(View view) {
        // Goes depth first through the tree: it clears the image drawable of image views and
        // buttons, the progress drawable and thumb of seek bars, and the background of every view,
        // then repeats for each child of a ViewGroup.
        if (view != null) {
            if(view instanceof ImageButton) {
                ImageButton ib = ((ImageButton)view);
                ib.setImageDrawable(null);
            }
            else if(view instanceof ImageView) {
                ImageView iv = ((ImageView)view);
                iv.setImageDrawable(null);
            }
            else if(view instanceof SeekBar) {
                SeekBar sb = ((SeekBar)view);
                sb.setProgressDrawable(null);
                sb.setThumb(null);
            }
            view.setBackgroundDrawable(null);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                int size = vg.getChildCount();
                for (int i = 0; i < size; ++i) {
                    cleanupView(vg.getChildAt(i));
                }
            }
        }
    }


	// ダイアログ表示
	public void dispDialog(int dialogType) {
		// showDialog calls onCreateDialog only the first time an id is shown, or after rmDialog
		// removed it.
		this.showDialog(dialogType);
	}
	// ダイアログ解除
	public void rmDialog(int dialogType) {
		this.removeDialog(dialogType);
	}
	// ダイアログ設定
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		// For any id other than DIALOG_PROGRESS, the result is whatever the superclass returns.
		Dialog dialog = super.onCreateDialog(dialogType);
		ProgressDialog dig = new ProgressDialog(this);
		// ダイアログ表示内容を指定
		switch (dialogType) {
			// プログレスダイアログ
			case DIALOG_PROGRESS :
				dig.setMessage("読み込み中です...");
				// The dialog can't be cancelled by the user; only rmDialog or onPause takes it
				// down.
				dig.setCancelable(false);
				dialog = dig;
				progressDialog = dig;
			break;
		}
		return dialog;
	}

	// フッター分岐リスナー
	View.OnClickListener btnFooterClick = new View.OnClickListener() {
		// 処理する
		public void onClick(View v) {
			// Maps the tapped footer button to its screen; a view with no matching id starts
			// nothing.
			Intent intent = null;
			if (v.getId() == R.id.btn_top) {
				intent = new Intent(CommonActivity.this, TopActivity.class);
			}
			else if (v.getId() == R.id.btn_new_stamp) {
				intent = new Intent(CommonActivity.this, NewStampActivity.class);
			}
			else if (v.getId() == R.id.btn_popular) {
				intent = new Intent(CommonActivity.this, PopularActivity.class);
			}
			else if (v.getId() == R.id.btn_favorite) {
				intent = new Intent(CommonActivity.this, FavoriteActivity.class);
			}
			else if (v.getId() == R.id.btn_history) {
				intent = new Intent(CommonActivity.this, HistoryActivity.class);
			}
			else if (v.getId() == R.id.btn_gallery) {
				intent = new Intent(CommonActivity.this, GalleryActivity.class);
			}

			// 画面起動
			if (intent != null) {
				startActivity(intent);

				// A normal launch finishes this screen so tabs don't pile up. Inside an other-app
				// chain this screen stays, so the result can pass back through it.
				if(!isOtherAppStart() && !isOtherAppStartPick()) {
					finish();
				}

			}
		}
	};

	// メニュー分岐リスナー
	View.OnClickListener btnMenuClick = new View.OnClickListener() {
		// 処理する
		public void onClick(View v) {
			Intent intent = null;
			// Each menu branch sends a GA event with its own label and then opens an outside
			// intent through the startActivity override.
			if (v.getId() == R.id.btn_menu_help) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "ヘルプ", null);
				// リソースからURLを取得する
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_help));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			else if (v.getId() == R.id.btn_menu_introduction) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "友達に紹介", null);
				// 処理
				intent = new Intent();  
				// Sends the introduction text as plain text to any app the user picks.
				intent.setAction(Intent.ACTION_SEND);  
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_TEXT,getResources().getText(R.string.introduction_text));  
				startActivity(intent);

			}
			else if (v.getId() == R.id.btn_menu_review) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "アプリを評価", null);
				// A market: URI opens the store page for this app's package.
				Uri uri = Uri.parse("market://details?id=jp.velrorio.android.stampdeco");

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			else if (v.getId() == R.id.btn_menu_facebook) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "facebookページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_facebook));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// おすすめ広告ページを開く
			else if (v.getId() == R.id.btn_menu_recommend1) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "ヘルプ", null);
				// リソースからURLを取得する
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_velrorio_ad));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			// DECORのホームページにLINK
			else if (v.getId() == R.id.btn_menu_decor_hp) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "facebookページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_decor_hp));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// プライバシーポリシーを開く
			else if (v.getId() == R.id.btn_menu_privacy) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "facebookページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_privacy));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// アプリに対するお問い合わせ
			else if (v.getId() == R.id.btn_menu_question) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "facebookページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_question));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// LINEスタンプを別アプリでオープンする
			else if (v.getId() == R.id.btn_menu_line_stamp) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "LINEスタンプ一覧ページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_line_stamp));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// LINEアカウント別アプリでオープンする
			else if (v.getId() == R.id.btn_menu_line_account) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "LINEアカウント", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_line_account));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
			// twitter別アプリでオープンする
			else if (v.getId() == R.id.btn_menu_twitter) {
				AppUtil.sendGAEvent(getApplicationContext(), "COMMON", "BTN_PRESS_MENU", "Twitterページ", null);
				Uri uri = Uri.parse((String)getResources().getText(R.string.web_view_twitter));

				intent = new Intent(Intent.ACTION_VIEW, uri);
				// 処理
				startActivity(intent);
			}
		}
	};

	// << 上書きしない >>
	protected void setHeaderTitle(String title)
	{
		// The title view exists only in the custom title, so this needs a screen with the header
		// on.
		TextView titleText = (TextView) findViewById(R.id.title_text );
		titleText.setText(title);
	}

	public String getSPData(String key) {
		// A missing key gives "", which getNoDispAdId treats as having no hidden ads.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
	}

	/**
	 * データをSPに登録
	 *
	 * @param key
	 * @param name
	 */
	public void setSPData(String key, String name) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(key, name);
		// apply writes to disk in the background, but the in-memory value is updated at once, so a
		// getSPData call right after sees it.
		editor.apply();
	}

	public boolean isOtherAppStart(){
		// Only exactly 1 counts as true; 0 or any other value is false.
		return isOtherAppStartActivity==1?true:false;
	}

	public boolean isOtherAppStartPick(){
		return isOtherAppStartActivityPick==1?true:false;
	}
	
	// 非表示広告IDが存在するか否かチェック
	public String[] getNoDispAdId(String adLocation, String[] adLocationId){

		// 大元のデータをSPから取得
		String spData = this.getSPData("m_ad");
		
		// 区切り文字で一旦分解
		String[] splitString = spData.split("__");

		// 非表示となる広告IDを格納
		String[] noDispAdId = new String[20];
		
		// j counts the matched ids, and isNoDispAdId marks that the last location token matched.
		int j = 0;
		boolean isNoDispAdId = false;
		// "m_ad" holds tokens split by "__", alternating location and ad id, so even indexes are
		// locations and odd indexes are ids. A location at the end with no id after it is ignored.
		// An empty preference splits to one empty token and matches nothing.
		for(int i = 0; i < splitString.length;i++){
			if(i%2==0){
				// 広告設定場所が一致する場合
				if(adLocation.equals(splitString[i])){
					isNoDispAdId = true;
				}
			}else if(i%2==1){
				if(isNoDispAdId){
					// There is room for at most 20 matched ids.
					noDispAdId[j++] = splitString[i];
					isNoDispAdId = false;
				}
			}
		}
		
		// Example: with "m_ad" set to "A__40__B__100__A__60" and location "A", ids 40 and 60 are
		// collected. The input {"10","40","60"} then becomes {"10"}.
		if(j!=0){
			int newListIndex = 0;
			String[] newAdLocationId = new String[adLocationId.length];
			for(int i = 0; i < adLocationId.length; i++){
				// contains uses equals, so the null slots left in noDispAdId never match a real
				// id.
				if(!Arrays.asList(noDispAdId).contains(adLocationId[i])){
					// リストに存在しないカウントのみ
					newAdLocationId[newListIndex++] = adLocationId[i];
				}
			}
			// Trims to the kept count; the order of the input is kept.
			return Arrays.copyOf(newAdLocationId, newListIndex);
		}
		
		// 非表示設定されていなければ指定リストをそのまま返す
		return adLocationId;
	}
	
	//<<オーバーライドされることのあるメソッド(基本のものはこの中に記述)>>
	//abstractだから実装してね
	//ヘッダー有無
	abstract protected boolean getHeaderDispFlag();

	//ヘッダー戻るボタン表示有無 (Override用メソッド
	protected boolean getHeaderBackDispFlag() {
		// Off unless a subclass overrides it. When off, the back button is made invisible but
		// still takes up its space.
		return false;
	}
	
	//ヘッダー検索ボタン表示有無 (Override用メソッド
	protected boolean getHeaderSearchDispFlag() {
		return false;
	}
	
	//ヘッダーチェックボタン表示有無 (Override用メソッド
	protected boolean getHeaderCheckDispFlag() {
		return false;
	}

	//abstractだから実装してね
	//レイアウトID
	abstract protected int getLayoutId();

	//ヘッダーに表示するタイトル内容ID (Override用メソッド
	protected int getHeaderTitleId() {
		return R.string.title;
	}
	
	// (abstract)フッター有無
	abstract protected boolean getFooterDispFlag();
	
	//フッターの選択状態に使う画面の識別区分 (Override用メソッド
	protected int getThisActivityDispType() {
		// 0 matches no footer button, so no tab is selected.
		return 0;
	}

	//このActivityのコンテキスト取得 (Override用メソッド
	protected Context getThisActivityContext() {
		return this;
	}

	// 上書き可能なメソッド
	protected void setSearchView() {
		// Assigns the search fields from the layout. It runs only from onCreate and only when the
		// search flag is on.
		searchHeaderTitle = (TextView)findViewById(R.id.search_header_title);
		editSearch = (EditText)findViewById(R.id.edit_search);

		sortTextView = (TextView)findViewById(R.id.condition_sort_text);
		spinnerSort = (Spinner)findViewById(R.id.spinner_search_sort);

		btnHeaderSearch = (Button)findViewById(R.id.btn_exe_search);
		ImageButton btnSearchClose = (ImageButton)findViewById(R.id.btn_search_header_close);

		// The close button toggles the same box as the header search button. searchScrollView is
		// null until the header button has been tapped, and until then this does nothing.
		btnSearchClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if( searchScrollView != null )
				{
					if( searchScrollView.getVisibility() == View.GONE )
					{
						searchScrollView.setVisibility( View.VISIBLE );
					}
					else
					{
						searchScrollView.setVisibility( View.GONE );
					}
				}
			}
		});
	
		// Execute hides the box and then calls the exeSearch hook.
		btnHeaderSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchScrollView.setVisibility( View.GONE );
				exeSearch();
			}
		});
	}
	/**
	 * Does nothing by default; a subclass overrides it to run its search with the fields set in
	 * setSearchView.
	 */
	protected void exeSearch() {
		
	}
}
