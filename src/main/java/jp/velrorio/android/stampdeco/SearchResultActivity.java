/*
 * Shows one page of stamp search results and lets the user page through them, open a stamp's
 * detail screen or toggle a favorite. onCreate reads the page, keyword and sort extras and calls
 * startLoading, which runs a StampSearchTask in the background. That task rebuilds the category
 * arrays from the "m_category" preference or from loadCategories, then calls fetchStamps to query
 * the search API, parse its XML and download thumbnails. onPostExecute then calls renderResults on
 * the UI thread, which rebuilds the page buttons and lays out the stamp tiles. The loading flag,
 * currentPage, totalPages and stamps are shared by the listeners, the task and rendering, and
 * startLoading starts a new task only when loading is 0.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * スタンプを検索するActivity
 */
public class SearchResultActivity extends StampBaseActivity {

	// キーワード
	private String keyword;
	
	// カテゴリ
	private String categoryFilter;
	
	// ソート順
	private String sortOrder;

	// スタンプ情報検索APIレスポンス
	private StampCount searchResponse;

	// サムネイル取得APIレスポンス
	private StampCount[] thumbnailResponses;

	// カテゴリ情報取得APIレスポンス
	private StampCount categoryResponse;

	// スタンプID・暗号・カテゴリ一覧
	private String[] stampIds;
	/**
	 * Parallel to stampIds: index i of stampIds, stampCiphers and stampCategories describes the
	 * same stamp. renderResults fills them, and all three go whole to the detail screen.
	 */
	private String[] stampCiphers;
	private String[] stampCategories;

	// カテゴリキー・カテゴリ名一覧
	private String[] categoryKeys;
	/**
	 * Parallel to categoryKeys, with index 0 holding the "all" entry. StampUtils.lookupByKey uses
	 * the pair to turn a stamp's category key into a display name.
	 */
	private String[] categoryNames;

	// 1ページに出力するスタンプ数
	private int stampsPerPage = 12;

	// カテゴリ格納数
	private int categoryCapacity = 4;

	// 検索結果ローディング状態
	int loading = 0;
	
	// スタンプ情報格納
	private List<StampMeta> stamps = null;
	
	/**
	 * Raw text of total_count from the search XML, shown as-is in the heading.
	 */
	private String totalCount = "0";
	
	/**
	 * currentPage is 1-based. The page buttons set it before a load, and this_page in the response
	 * overwrites it. totalPages comes from total_page and stays 0 until the first response.
	 */
	private int totalPages = 0,
				currentPage = 1;
	
	private LayoutInflater inflater;
	
	private TextView countText;
	
	private ScrollView scrollView;
	
	private LinearLayout pageButtonContainer;
	
	/**
	 * One button per page, in page order. Index 0 is page 1. Rebuilt together with
	 * pageButtonContainer in onSearchClicked.
	 */
	private ArrayList<Button> pageButtons;
	
	/**
	 * renderResults enables or disables these from currentPage and totalPages after every load.
	 */
	private Button nextButton, prevButton;
	/**
	 * ページボタンの処理、クリックされたページを読み込む
	 */
	View.OnClickListener pageClickListener = new View.OnClickListener() {
		// All four navigation buttons and every numbered page button share this listener, and it
		// tells them apart by view id.
		public void onClick(View v) {
			if (v.getId() == R.id.btn_first) {
				currentPage = 1;
				
			} else if (v.getId() == R.id.btn_last) {
				currentPage = totalPages;
				
			} else if (v.getId() == R.id.btn_next) {
				// Next stops at totalPages. For example, with 5 pages and currentPage 5 the page
				// stays 5, and the same page is loaded again.
				currentPage = currentPage >= totalPages ? currentPage : currentPage+1;
				
			} else if (v.getId() == R.id.btn_prev) {
				currentPage = currentPage > 1 ? currentPage-1 : 1;
				
			} else {
				// Numbered page buttons carry their page number as an Integer tag, set in
				// renderResults, and it is read back through toString.
				currentPage = Integer.parseInt(v.getTag().toString());
			}
			
			// Scrolls back to the top so that the new page is shown from its first row.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			
			startLoading();
		}
	};
	
	/**
	 * スタンプの処理、クリックされたスタンプの詳細画面へ遷移する
	 */
	View.OnClickListener stampClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the stamp's index in stamps, set in renderResults. The same index goes
			// out as show_stamp_number so the detail screen can find the stamp inside the full id,
			// cipher and category lists.
			StampMeta stamp = stamps.get(Integer.parseInt(v.getTag().toString()));

			Intent stampIntent = new Intent(SearchResultActivity.this, StampDetailActivity.class);
			stampIntent.putExtra("sz_id", stamp.getId());
			stampIntent.putExtra("sz_cipher", stamp.getCipher());
			// sz_category carries the category's display name, not its key.
			stampIntent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
			stampIntent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
			stampIntent.putExtra("sz_id_list", stampIds);
			stampIntent.putExtra("sz_cipher_list", stampCiphers);
			stampIntent.putExtra("sz_category_list", stampCategories);
			stampIntent.putExtra("category_key_list", categoryKeys);
			stampIntent.putExtra("category_name_list", categoryNames);
			stampIntent.putExtra("sp_name", "ビッグスタンプデコ");

			startActivity(stampIntent);
		}
	};
	
	/**
	 * お気に入りスタンプの処理
	 */
	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// クリックされたスタンプのお気に入り状況をトグル、View更新
			Button fav = (Button)v;
			// The tag holds the stamp ID. The stored flag (1 or 0) is flipped, and the button's
			// selected state is set to match it.
			if (StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
				fav.setSelected(false);
				StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
			} else {
				fav.setSelected(true);
				StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
			}
		}
	};

	/**
	 * カテゴリ選択時
	 */
	AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getId() == R.id.spinner_search) {
				// Only the sort spinner changes sortOrder. The new order is used on the next load.
				sortOrder = StampUtils.getSortKey(SearchResultActivity.this, position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * スタンプの追加
	 */
	private void startLoading() {
		// loading is 1 while a StampSearchTask runs. Only a new task is skipped then, so
		// clicks during a load do not start a second search.
		showRestartDialog();
		if (loading == 0) {
			// The progress indicator is shown before the task starts; onPostExecute dismisses it.
			showProgress();
			new StampSearchTask().execute();
		}
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_search_result;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_search_result;
	}
	
	@Override
	protected boolean hasNavigation() {
		return true;
	}
	
	@Override
	protected boolean hasHomeButton() {
		return true;
	}
	
	@Override
	protected boolean usesCustomTitle() {
		return true;
	}
	
	@Override
	protected boolean hasMenuButton() {
		return true;
	}
	
	@Override
	protected int getSelectedTab() {
		return 1;
	}
	
	@Override
	protected void initViews() {
		super.initViews();

		// The sort adapter and its listener are attached before setSelection, so the selection
		// also goes through sortSpinnerListener.
		spinner.setAdapter(StampUtils.createSortAdapter(this));
		spinner.setOnItemSelectedListener(sortSpinnerListener);
		// This runs inside super.onCreate, before onCreate sets sortOrder, so the "sort" extra is
		// read here. With no extra the first entry ("new") is selected.
		spinner.setSelection(StampUtils.getSortKeyPosition(this, getIntent().getStringExtra("sort")));
	}

	/**
	 * Runs on the background thread from doInBackground. It fills categoryKeys and categoryNames
	 * from slot 1 onward and saves every item to "m_category" as key__name__. For example, an item
	 * with id 5 and name A adds "5__A__", which lets later searches rebuild the arrays without a
	 * network call.
	 */
	protected void loadCategories() {
		StampDecoApiClient api = new StampDecoApiClient(this);
		StampTransform transformer = new StampTransform();
		
		// スタンプカテゴリ情報
		categoryResponse = api.listDefault();
		// The result code and body checked below are those of the transformed response.
		transformer.transformCategoryList(categoryResponse);
		
		// Parsing is done only when the transformed result code is "0" and the body is not empty.
		if (categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {
			// Pull parserのインスタンスを生成
			XmlPullParser parser = Xml.newPullParser();
			
			// カテゴリ格納配列
			categoryKeys = new String[categoryCapacity];
			// Slot 0 is reserved for "all". With categoryCapacity = 4, only three categories from
			// the XML fit.
			categoryNames = new String[categoryCapacity];
			
			// "すべて"を追加
			categoryKeys[0] = "0";
			categoryNames[0] = "全て";
			String categoryLabel = "";
			
			try {
				// Pull parserの設定
			    parser.setInput(new StringReader(categoryResponse.getBody()));
			    
			    // イベントタイプ
			    int evtType = parser.getEventType();
			    
			    // xmlからカテゴリ情報取得
			    int i = 0;
			    while (evtType != XmlPullParser.END_DOCUMENT) {
			        if (evtType == XmlPullParser.START_TAG) {
			            if (parser.getName().equals("ca1_id")) {
			            	// Writes go to i+1 because slot 0 holds "all". The ca1_id and ca1_name
			            	// of one item land at the same index.
			            	categoryKeys[i+1] = parser.nextText();
			            } else if (parser.getName().equals("ca1_name")) {
			            	categoryNames[i+1] = parser.nextText();
			            }

		        	}
			        // At the end of each item, the pair is added to the preference text and i
			        // moves on, so the next item fills the next slot.
			        if (evtType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
			        	categoryLabel += categoryKeys[i+1] + "__" + categoryNames[i+1] + "__";
			        	i++;
			        }
			        evtType = parser.next();
			    }
			    // Saved only when parsing reaches the end of the document. An exception skips this
			    // line and leaves the preference as it was.
			    putPreference("m_category", categoryLabel);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// パラメータ取得
		Intent receivedIntent = getIntent();
		// With no "page" extra, the search starts on page 1.
		currentPage = receivedIntent.getIntExtra("page", 1);
		
		keyword = receivedIntent.getStringExtra("keyword") != null 
				? receivedIntent.getStringExtra("keyword") : "";
		
		// The category filter is always "11", whatever the intent carries.
		categoryFilter = "11";
		// With no extra, this is "new", the same key that initViews selected in the spinner.
		sortOrder = receivedIntent.getStringExtra("sort") != null 
				? receivedIntent.getStringExtra("sort") : "new";
				
		// Created before startLoading because renderResults adds to and reads from this list.
		pageButtons = new ArrayList<Button>();
		
		// inflater
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		countText = (TextView)findViewById(R.id.count);
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		pageButtonContainer = (LinearLayout)findViewById(R.id.page_button_container);
		
		// ページ操作ボタン
		Button first = (Button)findViewById(R.id.btn_first);
		Button last = (Button)findViewById(R.id.btn_last);
		nextButton = (Button)findViewById(R.id.btn_next);
		prevButton = (Button)findViewById(R.id.btn_prev);
		
		// The same listener serves all four buttons and branches on the view id.
		first.setOnClickListener(pageClickListener);
		last.setOnClickListener(pageClickListener);
		nextButton.setOnClickListener(pageClickListener);
		prevButton.setOnClickListener(pageClickListener);
		
		// スタンプ一覧取得処理
		startLoading();
	}
	
	// スタンプ検索タスク（画面は変えず検索結果を再描画するのみ）
	public class StampSearchTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected String doInBackground(String... params) {
			// Marks a load in progress. onPostExecute resets it to 0 after rendering.
			loading = 1;

			// スタンプカテゴリ情報の取得
			String categories = getPreference("m_category");
			// The saved text is split on "__", so even indexes are keys and odd indexes are names,
			// and i/2+1 skips slot 0. For example, "5__A__7__B__" splits into [5, A, 7, B], giving
			// keys[1]=5, names[1]=A, keys[2]=7 and names[2]=B.
			if (categories != null && categories.length() >= 1) {
				String[] categoryArr = categories.split("__");
				
				// カテゴリ格納配列
				categoryKeys = new String[categoryCapacity];
				categoryNames = new String[categoryCapacity];
				
				// "すべて"を追加
				categoryKeys[0] = "0";
				categoryNames[0] = "全て";
				
				// カテゴリリストを登録
				for (int i = 0; i < categoryArr.length; i++) {
					if (i%2==0) {
						categoryKeys[i/2+1] = categoryArr[i];
					} else {
						categoryNames[i/2+1] = categoryArr[i];
					}
				}
			} else if (categoryKeys == null) {
				// The API is called only when no saved list exists and the arrays were never
				// built.
				loadCategories();
			}
			
			// スタンプの取得
			fetchStamps(keyword, categoryFilter, sortOrder, currentPage);

			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, where the views can be changed.
			renderResults();
			dismissProgress();
			// Cleared only after rendering, so a new load can start from here on.
			loading = 0;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-renders when returning to this screen so that favorite states changed elsewhere are
		// shown. Before the first load finishes, stamps is null and nothing is drawn.
		renderResults();
	}

	// キーワード検索（1ページ目から再検索）
	@Override
	protected void onSearchClicked() {
		// Emptying the container and the list makes the child count differ from totalPages (unless
		// it is 0), so renderResults builds the page buttons again.
		pageButtonContainer.removeAllViewsInLayout();
		pageButtonContainer.invalidate();
		pageButtons = null;
		pageButtons = new ArrayList<Button>();
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		currentPage = 1;
		keyword = searchField.getText().toString();
		startLoading();
		countText.requestFocus();
	}
	
	// 画面出力
	protected void renderResults() {
		Button pageButton;
		
		// stamps stays null until the first fetchStamps call has run.
		if (stamps != null) {
			// スタンプID群
			stampIds = null;
			stampCiphers = null;
			stampCategories = null;
			stampIds = new String[stamps.size()];
			stampCiphers = new String[stamps.size()];
			stampCategories = new String[stamps.size()];
			for (int i = 0; i < stamps.size(); i++) {
				StampMeta stamp = stamps.get(i);
				stampIds[i] = stamp.getId();
				stampCiphers[i] = stamp.getCipher();
				stampCategories[i] = stamp.getCategory();
			}
			
			// ページボタンの描画
			if (pageButtonContainer.getChildCount() != totalPages) {
				pageButtonContainer.removeAllViews();
				pageButtons.clear();
				for (int i = 1; i <= totalPages; i++) {
					View pageButtonLayout = inflater.inflate(R.layout.item_page, null);
					pageButton = (Button)pageButtonLayout.findViewById(R.id.btn_page);
					pageButton.setText(i+"");
					pageButton.setTag(i);
					pageButton.setOnClickListener(pageClickListener);
					if (i == currentPage) {
						pageButton.setEnabled(false);
					} else {
						pageButton.setEnabled(true);
					}

					pageButtonContainer.addView(pageButtonLayout);
					pageButtons.add(pageButton);
				}
				// scroll to left edge
				((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo(0, 0);
			} else {
				// 描画済みのRebuild
				for (int i = 1; i <= totalPages; i++) {
					// Page i's button sits at index i-1.
					pageButton = pageButtons.get(i-1);
					if (pageButton != null) {
						if (i == currentPage) {
							pageButton.setEnabled(false);
						} else {
							pageButton.setEnabled(true);
						}
					}
				}
				// scroll to current button
				((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40), 0);
			}
			
			if (currentPage <= 1) {
				prevButton.setEnabled(false);
			} else {
				prevButton.setEnabled(true);
			}
			if (currentPage < totalPages) {
				nextButton.setEnabled(true);
			} else {
				nextButton.setEnabled(false);
			}
			
			// Title range for 12 per page: page 2 gives (2-1)*12+1 = 13 to 2*12 = 24.
			setTitleText(getString(R.string.title_search_result)
					+ " ( "
					+ ((currentPage - 1) * stampsPerPage + 1)
					+ " \uff5e "
					+ (currentPage) * stampsPerPage
					+ " 件目)");

			// 見出し
			if (keyword != null && keyword.length() > 0) {
				countText.setText("全 " + totalCount + " 件 / " + StampUtils.getSortNameByKey(this, sortOrder) + " / " + keyword);
			} else {
				countText.setText("全 " + totalCount + " 件 / " + StampUtils.getSortNameByKey(this, sortOrder));
			}
			
			LinearLayout noRes = (LinearLayout)findViewById(R.id.no_result_box);
			
			// With an empty result, the no-result box is shown and no rows are added.
			if (stamps.size() == 0) {
				noRes.setVisibility(View.VISIBLE);
			} else {
				noRes.setVisibility(View.GONE);
			}

			// 動的Layout
			LinearLayout container = (LinearLayout)findViewById(R.id.stamps_container);
			LinearLayout currentRow = null;
			
			// Tiles from the previous page are removed before the new ones are added.
			container.removeAllViews();

			for (int i = 0; i < stamps.size(); i++) {
				try {
					// Every fourth stamp starts a new horizontal row with 10dp margins above and
					// below.
					if (i%4 == 0) {
						currentRow = new LinearLayout(this);
						currentRow.setOrientation(LinearLayout.HORIZONTAL);
						currentRow.setGravity(Gravity.CENTER_HORIZONTAL);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
						currentRow.setLayoutParams(layoutParams);
					}
					// A separator goes in before each row after the first. The row itself is added
					// only at its end, so the separator comes before it.
					if (i>=4 && i%4==0) {
						// 行ごと区切り線
						View separator = inflater.inflate(R.layout.item_separator, null);
						container.addView(separator);
					}
					
					// スタンプタイルの描画
					View stampLayout = inflater.inflate(R.layout.item_stamp, null);
					
					StampMeta stamp = stamps.get(i);
					// getThumbnail holds the base64 thumbnail prepared in fetchStamps.
					byte[] byteArray = Base64.decode(stamp.getThumbnail(), Base64.DEFAULT);

					// A missing or undecodable thumbnail throws here or in createScaledBitmap. The
					// catch below skips that tile, and its row is still added.
					Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
					
					// Scaled to a square of thumbnailSizeDp converted to pixels.
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(
							bmp, 
							StampUtils.dpToPx(this, thumbnailSizeDp), 
							StampUtils.dpToPx(this, thumbnailSizeDp), 
							false);

			        // ImageButtonを取得
					final ImageButton btn = (ImageButton)stampLayout.findViewById(R.id.existingVal_stamp);
					RequestBuilder<Drawable> request = Glide.with(this).load(resizedBitmap).apply(new RequestOptions());
					request.transition(DrawableTransitionOptions.withCrossFade());
					request.into(btn);
			        // Index into stamps, which stampClickListener uses to find the stamp.
			        btn.setTag(i);
			        btn.setOnClickListener(stampClickListener);

			        // お気に入りボタン
			        final Button fav = (Button)stampLayout.findViewById(R.id.favorite);
			        // The stamp ID, which favoriteClickListener uses as its key.
			        fav.setTag(stamp.getId());
			        fav.setOnClickListener(favoriteClickListener);
			        
			        if (StampUtils.isFavorite(this, stamp.getId())) {
			        	fav.setSelected(true);
			        } else {
			        	fav.setSelected(false);
			        }
			        
			        // 行に追加
			        currentRow.addView(stampLayout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 行末の場合はさらにLayoutに追加
				if (i%4==3 || stamps.size() == (i+1)) {
					container.addView(currentRow);
				}
			}

		}
	}

	// スタンプ情報取得
	protected void fetchStamps(String keyword, String category, String order, int page) {
		// Runs on the background thread. It replaces stamps with a fresh list, requests one page
		// of stampsPerPage items, builds a StampMeta for each item and then fetches the
		// thumbnails. The same response updates totalCount, totalPages and currentPage.
		StampDecoApiClient api = new StampDecoApiClient(this);
		StampTransform transformer = new StampTransform();
		
		stamps = null;
		stamps = new ArrayList<StampMeta>();
		
		searchResponse = api.searchByKeywordCategorySort(keyword, category, order, page, stampsPerPage);
		transformer.transformStampList(searchResponse);
		
		// If the call fails or the body is empty, stamps stays empty and renderResults shows the
		// no-result box.
		if (searchResponse.getResultCode().equals("0") && searchResponse.getBody().length() > 0) {
			// Pull parserのインスタンスを生成
			XmlPullParser parser = Xml.newPullParser();
			
			// スタンプ情報格納配列
			String[] szIds = new String[stampsPerPage];
			// Indexed by item order in the response, so index i in every array belongs to the i-th
			// item.
			String[] szSrcs = new String[stampsPerPage];
			String[] szCiphers = new String[stampsPerPage];
			String[] szCategories = new String[stampsPerPage];
			
			// サムネイル画像データ
			String thumbnailData = "";
			
			thumbnailResponses = new StampCount[stampsPerPage];
			
			try {
				// Pull parserの設定
			    parser.setInput(new StringReader(searchResponse.getBody()));
			    
			    // イベントタイプ
			    int evtType = parser.getEventType();
			    
			    // xmlから情報取得
			    int i = 0;
			    while (evtType != XmlPullParser.END_DOCUMENT) {
			        if (evtType == XmlPullParser.START_TAG) {
			            switch (parser.getName()) {
			            case "total_count":
			            	totalCount = parser.nextText();
			            	break;
			            case "total_page":
			            	// A non-numeric value throws NumberFormatException. The catch ends
			            	// parsing and keeps the items built so far.
			            	totalPages = Integer.parseInt(parser.nextText());
			            	break;
			            case "this_page":
			            	currentPage = Integer.parseInt(parser.nextText());
			            	break;
			            case "start_count":
			            	Integer.parseInt(parser.nextText());
			            	break;
			            case "end_count":
			            	Integer.parseInt(parser.nextText());
			            	break;
			            case "sz_id":
			            	szIds[i] = parser.nextText();
			            	break;
			            case "sz_thumbnail_file":
			            	szSrcs[i] = parser.nextText();
			            	break;
			            case "sz_cipher":
			            	szCiphers[i] = parser.nextText();
			            	break;
			            case "sz_category":
			            	szCategories[i] = parser.nextText();
			            	break;
			            }
		        	}
			        
			        // At the end of each item, a StampMeta is built from slot i. Its thumbnail
			        // source stays in szSrcs for the second pass.
			        if (evtType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						StampMeta stamp = new StampMeta();
						stamp.setId(szIds[i]);
						stamp.setCipher(szCiphers[i]);
						stamp.setCategory(szCategories[i]);
			        	stamps.add(stamp);
			        	i++;
			        }
			        
			        evtType = parser.next();
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
			
			// サムネイル取得
			if (szSrcs.length > 0) {
				// null が現れた時点で終了
				for (int i = 0; i < szSrcs.length && szSrcs[i] != null; i++) {
					// szSrcs[i] and stamps.get(i) come from the same item index, so each thumbnail
					// lands on its own stamp.
					thumbnailResponses[i] = api.getThumbnail(szSrcs[i]);
					transformer.transformThumbnail(thumbnailResponses[i]);
					
					if (thumbnailResponses[i].getBody().length() > 0) {
						// XMLパースしてbase64画像部分のみ変数に保持
						XmlPullParser thumbParser = Xml.newPullParser();
						// Reset for each thumbnail so that a failed parse does not reuse the
						// previous image.
						thumbnailData = "";
						
						try {
							thumbParser.setInput(new StringReader(thumbnailResponses[i].getBody()));
							int thumbEventType = thumbParser.getEventType();
							while (thumbEventType != XmlPullParser.END_DOCUMENT) {
						        if (thumbEventType == XmlPullParser.START_TAG) {
						            // If several data elements appear, the last one is kept.
						            if (thumbParser.getName().equals("data")) thumbnailData = thumbParser.nextText();
					        	}
						        thumbEventType = thumbParser.next();
						    }
						} catch (Exception e) {
						    e.printStackTrace();
						}

			    		// dataを登録
			    		if (thumbnailData.length() > 0) {
			    			
			    			// 先頭6文字を削除
			    			String tmp = thumbnailData.substring(6);

			    			// End padding character
			    			int mod = tmp.length() % 4;
			    			// Pads the text to a multiple of 4 for Base64. For example, a length
			    			// of 10 gives mod 2, so two "=" are added, making 12.
			    			if (mod != 0) {
								for (int j = 0; j < 4-mod; j++) {
									tmp = tmp.concat("=");
								}
							}

			    			stamps.get(i).setThumbnail(tmp);
			    		}
					}
				}
			}
		}
	}
}
