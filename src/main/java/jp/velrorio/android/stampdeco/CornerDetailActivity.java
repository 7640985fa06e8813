/*
 * Shows a paged grid of stamps for one corner identified by spId, loaded on a background task and
 * drawn on the UI thread. onCreate reads the corner id, keyword, category filter and sort from the
 * Intent, wires the paging buttons and calls refreshStamps, which starts LoadStampsTask only while
 * loading is 0. The task fills the category arrays from the "m_category" preference or from
 * loadCategories, then fetchStamps parses the list XML into stampItems and the page fields and
 * fetches each thumbnail. onPostExecute calls showStamps, which rebuilds the page buttons, the
 * header texts and the rows of four stamp cells from those shared fields.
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

import org.xmlpull.v1.XmlPullParser;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

/**
 * spinner, searchField, thumbnailSizeDp, setTitleText and the progress and preference helpers used
 * below are inherited, not declared here.
 */
public class CornerDetailActivity extends StampBaseActivity {
	private String spId;
	/**
	 * Sent to the search API as the page size and used to size the per-page parse arrays in
	 * fetchStamps, so a response must not list more than pageSize items.
	 */
	private int pageSize;
	/**
	 * Slot 0 of each category array is reserved for the "全て" entry, so at most categoryCapacity -
	 * 1 server categories fit.
	 */
	private int categoryCapacity;
	private String keyword;
	private String categoryFilter;
	private String sortOrder;
	
	private LayoutInflater inflater;
	private TextView commentView;
	private TextView countView;
	private ScrollView scrollView;
	private LinearLayout pageButtonLayout;
	private ArrayList<Button> pageButtons;
	private Button nextButton;
	private Button prevButton;
	
	private List<StampMeta> stampItems = null;
	/**
	 * stampIds, stampCiphers and stampCategories are parallel to stampItems: index i in each
	 * belongs to the stamp at index i.
	 */
	private String[] stampIds;
	private String[] stampCiphers;
	private String[] stampCategories;
	/**
	 * categoryKeys and categoryNames are parallel arrays in which index 0 is always "0" / "全て" and
	 * the server categories start at index 1.
	 */
	private String[] categoryKeys;
	private String[] categoryNames;
	
	private StampCount categoryResponse;
	private StampCount listResponse;
	private StampCount[] thumbnailResponses;
	private String spName;
	private String spComment;
	private String totalCount;
	/**
	 * 1-based page number; fetchStamps overwrites it with the page the server reports.
	 */
	private int currentPage;
	private int totalPages;
	
	// 現在ローディング中か否か
	private int loading;
	
	/**
	 * totalPages starts at 0, so no numbered page buttons exist until the first response arrives.
	 */
	public CornerDetailActivity() {
		this.pageSize = 12;
		this.categoryCapacity = 4;
		this.loading = 0;
		this.spName = "";
		this.spComment = "";
		this.totalCount = "0";
		this.currentPage = 1;
		this.totalPages = 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		this.spId = intent.getStringExtra("sp_id");
		// Missing extras fall back to "" for the keyword, "11" for the category filter and "new"
		// for the sort order.
		this.keyword = (intent.getStringExtra("keyword") != null) ? intent.getStringExtra("keyword") : "";
		
		this.categoryFilter = (intent.getStringExtra("sz_category") != null) ? intent.getStringExtra("sz_category") : "11";
		
		this.sortOrder = (intent.getStringExtra("sort") != null) ? intent.getStringExtra("sort") : "new";
		pageButtons = new ArrayList<Button>();
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.commentView = (TextView)findViewById(R.id.corner_comment);
		this.countView = (TextView)findViewById(R.id.search_result_info);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		pageButtonLayout = (LinearLayout)findViewById(R.id.page_button);
		
		Button firstButton = (Button)findViewById(R.id.button_first);
		Button lastButton = (Button)findViewById(R.id.button_last);
		nextButton = (Button)findViewById(R.id.button_next);
		prevButton = (Button)findViewById(R.id.button_prev);
		firstButton.setOnClickListener(pageClickListener);
		lastButton.setOnClickListener(pageClickListener);
		nextButton.setOnClickListener(pageClickListener);
		prevButton.setOnClickListener(pageClickListener);
		
		// Until the task finishes, stampItems stays null, so the showStamps call in onResume
		// returns at once.
		refreshStamps();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		spinner.setAdapter(StampUtils.createSortAdapter(this));
		spinner.setOnItemSelectedListener(sortSpinnerListener);
		// Passes the raw "sort" extra, which may be null, rather than the defaulted sortOrder
		// field.
		spinner.setSelection(StampUtils.getSortKeyPosition(this, getIntent().getStringExtra("sort")));
	}
	
	@Override
	protected void onSearchClicked() {
		// Emptying the row makes its child count differ from totalPages, which forces showStamps
		// to rebuild the numbered buttons.
		pageButtonLayout.removeAllViewsInLayout();
		pageButtonLayout.invalidate();
		pageButtons = null;
		pageButtons = new ArrayList<Button>();
		
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		// A new search always starts at page 1 and also applies whatever sortOrder the spinner
		// last set.
		this.currentPage = 1;
		this.keyword = searchField.getText().toString();
		refreshStamps();
		countView.requestFocus();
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
	protected int getTitleResId() {
		return R.string.app_name;
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.corner_page_layout;
	}
	
	@Override
	protected int getSelectedTab() {
		return 1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the last loaded result, so each favourite button's selected state is read
		// again from StampUtils.isFavorite.
		showStamps();
	}
	
	private void refreshStamps() {
		// Runs on every call, before the loading check.
		showRestartDialog();
		
		if (loading == 0) {
			showProgress();
			// The task reads currentPage, keyword, categoryFilter and sortOrder from the fields
			// when it runs, so they must be set before this call.
			new LoadStampsTask().execute();
		}
	}
	
	// ページング用イベント
	View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (v.getId() == R.id.button_first) {
				currentPage = 1;
			}
			else if (v.getId() == R.id.button_last) {
				currentPage = totalPages;
			}
			else if (v.getId() == R.id.button_next) {
				// Next and prev clamp to the range 1..totalPages: with totalPages 5, next on page
				// 5 stays 5 and prev on page 1 stays 1.
				currentPage = (currentPage >= totalPages) ? currentPage : currentPage + 1;
			}
			else if (v.getId() == R.id.button_prev) {
				currentPage = (currentPage > 1) ? currentPage - 1 : 1;
			}
			else {
				// Numbered buttons carry their page number as a tag, set in showStamps.
				currentPage = Integer.parseInt(v.getTag().toString());
			}
			
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			refreshStamps();
		}
	};
	
	// ステッカー用イベント
	View.OnClickListener stampClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the stamp's index in stampItems, set when its cell is built.
			StampMeta stamp = stampItems.get(Integer.parseInt(v.getTag().toString()));
				Intent intent = new Intent(CornerDetailActivity.this, StampDetailActivity.class);
				intent.putExtra("sz_id", stamp.getId());
				intent.putExtra("sz_cipher", stamp.getCipher());
				// The stamp's category key is turned into a display name through the parallel
				// categoryKeys and categoryNames arrays.
				intent.putExtra("sz_category", StampUtils.lookupByKey(
						categoryKeys, categoryNames, stamp.getCategory()));
				
				// The index is sent together with the parallel id, cipher and category arrays,
				// whose entries line up with it.
				intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
				intent.putExtra("sz_id_list", stampIds);
				intent.putExtra("sz_cipher_list", stampCiphers);
				intent.putExtra("sz_category_list", stampCategories);
				intent.putExtra("category_key_list", categoryKeys);
				intent.putExtra("category_name_list", categoryNames);
				intent.putExtra("sp_name", spName);
				startActivity(intent);
		}
	};
	
	// お気に入り用イベント
	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button favButton = (Button)v;
			// The tag holds the stamp id. The handler toggles the stored flag: a favourite becomes
			// 0 and unselected, any other stamp becomes 1 and selected.
			if (StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
				favButton.setSelected(false);
				StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
				return;
			}
			
			favButton.setSelected(true);
			StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
		}
	};
	
	// 並び順選択イベント
	AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
			// Only stores the chosen key; nothing is reloaded until the next search or page change
			// calls refreshStamps.
			if (adapter.getId() == R.id.spinner_search) {
				// 並び順取得
				sortOrder = StampUtils.getSortKey(CornerDetailActivity.this, position);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	/**
	 * コーナーに含まれているステッカーの一覧を表示する
	 */
	protected void showStamps() {
		
		// stampItems is null until the first fetch completes.
		if (this.stampItems == null) {
			return;
		}
		
		// The arrays are rebuilt on each call so they stay index-aligned with the stampItems list
		// fetchStamps last created.
		this.stampIds = null;
		this.stampCiphers = null;
		this.stampCategories = null;
		this.stampIds = new String[this.stampItems.size()];
		this.stampCiphers = new String[this.stampItems.size()];
		this.stampCategories = new String[this.stampItems.size()];
		
		for (int i = 0; i < this.stampItems.size(); i++) {
			StampMeta stamp = this.stampItems.get(i);
			this.stampIds[i] = stamp.getId();
			this.stampCiphers[i] = stamp.getCipher();
			this.stampCategories[i] = stamp.getCategory();
		}
		
		// Page buttons are built anew when their number is not totalPages: on first display, after
		// onSearchClicked clears the row, or when the page count changes.
		if (this.pageButtonLayout.getChildCount() != this.totalPages) {
			this.pageButtonLayout.removeAllViews();
			this.pageButtons.clear();
			// ページ遷移ボタンの設定
			for (int i = 1; i <= this.totalPages; i++) {
				View tmpView = inflater.inflate(R.layout.common_page_button, null);
				Button tmpBtn = (Button)tmpView.findViewById(R.id.btn_num);
				tmpBtn.setText(i + "");
				// The tag is an Integer; pageClickListener reads it back through toString and
				// parseInt.
				tmpBtn.setTag(i);
				tmpBtn.setOnClickListener(this.pageClickListener);
				
				// The button for the current page is disabled, and every other button is enabled.
				if (i == this.currentPage) {
					tmpBtn.setEnabled(false);
				} else {
					tmpBtn.setEnabled(true);
				}
				
				this.pageButtonLayout.addView(tmpView);
				this.pageButtons.add(tmpBtn);
			}
			((HorizontalScrollView)this.pageButtonLayout.getParent()).scrollTo(0, 0);
		}
		else {
			int scrollPosition = 0;
			for (int i = 1; i <= this.totalPages; i++) {
				// In this branch the child count equals totalPages, and pageButtons was filled in
				// the same loop that added those children, so indexes 0..totalPages-1 exist.
				Button tmpBtn = this.pageButtons.get(i - 1);
				if (tmpBtn != null) {
					if (i == this.currentPage) {
						tmpBtn.setEnabled(false);
					} else {
						tmpBtn.setEnabled(true);
					}
				}
			}
			// Scrolls so the current page sits about two buttons from the left edge: page 5 gives
			// (5 - 3) * 40dp = 80dp, while pages 1 and 2 give zero or a negative offset.
			scrollPosition = (this.currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40.0F);
			((HorizontalScrollView)this.pageButtonLayout.getParent()).scrollTo(scrollPosition, 0);
		}
		
		if (this.currentPage <= 1) {
			this.prevButton.setEnabled(false);
		} else {
			this.prevButton.setEnabled(true);
		}
		
		if (this.currentPage < this.totalPages) {
			this.nextButton.setEnabled(true);
		} else {
			this.nextButton.setEnabled(false);
		}
		
		setTitleText(this.spName);
		this.commentView.setText(this.spComment);
		
		// キーワード
		if (this.keyword != null && this.keyword.length() > 0) {
			// With a keyword the header reads, for example, "全 25 件 / <sort name> / <keyword>";
			// without one the keyword part is left off.
			this.countView.setText("全 " + this.totalCount +
					" 件 / " + StampUtils.getSortNameByKey(this, sortOrder) + " / " + this.keyword);
		} else {
			this.countView.setText("全 " + this.totalCount +
					" 件 / " + StampUtils.getSortNameByKey(this, sortOrder));
		}
		
		// 該当件数なしの表示
		LinearLayout noItem = (LinearLayout)findViewById(R.id.no_item);
		// An empty but non-null stampItems, which fetchStamps leaves after any failed or empty
		// response, shows the "no item" layout.
		if (stampItems.size() == 0) {
			noItem.setVisibility(View.VISIBLE);
		} else {
			noItem.setVisibility(View.GONE);
		}
		
		// 表示用の全ステッカーレイアウト
		LinearLayout stampsForDisplay = (LinearLayout)findViewById(R.id.stamps_for_display);
		stampsForDisplay.removeAllViews();
		
		LinearLayout horizontalStamps = null;
		
		// Cells are grouped in rows of four. Index i % 4 == 0 starts a new row, a separator goes
		// in before every row after the first, and a row is added at i % 4 == 3 or at the last
		// item. With 6 items, row 0-3 is added at i=3, the separator at i=4 and row 4-5 at i=5.
		for (int i = 0; i < stampItems.size(); i++) {
			// An exception while building a cell drops only that cell. The row is still added,
			// because the check that adds it lies outside the try.
			try {
				if (i % 4 == 0) {
					horizontalStamps = new LinearLayout(this);
					horizontalStamps.setOrientation(LinearLayout.HORIZONTAL);
					horizontalStamps.setGravity(Gravity.CENTER_HORIZONTAL);
					LinearLayout.LayoutParams llparam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llparam.setMargins(0,
							StampUtils.dpToPx(CornerDetailActivity.this, 10.0F),
							0,
							StampUtils.dpToPx(CornerDetailActivity.this, 10.0F));
					horizontalStamps.setLayoutParams(llparam);
				}
				
				if (i >= 4 && i % 4 == 0) {
					// ステッカーセル間マージンを挟み込む
					View separateLayout = inflater.inflate(R.layout.common_separate_row, null);
					stampsForDisplay.addView(separateLayout);
				}
				
				View stampLayout = inflater.inflate(R.layout.common_stamp_cell, null);
				
				StampMeta stamp = stampItems.get(i);
				
				byte[] stampBytes = null;
				// The Base64 thumbnail string stored by fetchStamps is decoded to a bitmap, scaled
				// to a square of thumbnailSizeDp, and then handed to Glide with a cross-fade.
				stampBytes = Base64.decode(stamp.getThumbnail(), Base64.DEFAULT);
				Bitmap tmpBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(stampBytes));
				tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap,
						StampUtils.dpToPx(CornerDetailActivity.this, thumbnailSizeDp),
						StampUtils.dpToPx(CornerDetailActivity.this, thumbnailSizeDp),
						false);
				
				ImageButton tmpBtn = (ImageButton)stampLayout.findViewById(R.id.stamp_image);

				RequestBuilder<Drawable> thumbnailRequest = Glide.with(this).load(tmpBitmap).apply(new RequestOptions());
				thumbnailRequest.transition(DrawableTransitionOptions.withCrossFade());
				thumbnailRequest.into(tmpBtn);
				
				tmpBtn.setTag(i);
				tmpBtn.setOnClickListener(stampClickListener);
				
				Button favButton = (Button)stampLayout.findViewById(R.id.favorite);
				favButton.setTag(stamp.getId());
				favButton.setOnClickListener(favoriteClickListener);
				
				// The favourite state is read from StampUtils each time, so it reflects changes
				// made while this screen was away.
				if (StampUtils.isFavorite(this, stamp.getId())) {
					favButton.setSelected(true);
				} else {
					favButton.setSelected(false);
				}
				
				horizontalStamps.addView(stampLayout);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (i % 4 == 3 || stampItems.size() == i + 1) {
				stampsForDisplay.addView(horizontalStamps);
			}
		}
	}
	
	/**
	 * Runs on the task's background thread, since it makes a synchronous API call. Items fill
	 * slots from index 1, and each closing item tag appends "key__name__" to the label. Keys a, b
	 * with names X, Y give "a__X__b__Y__", which is saved under "m_category" for LoadStampsTask to
	 * split on later runs.
	 */
	protected void loadCategories() {
		StampDecoApiClient client = new StampDecoApiClient(this);
		StampTransform transformer = new StampTransform();
		
		categoryResponse = client.listDefault();
		transformer.transformCategoryList(categoryResponse);
		
		// 結果読み込み
		if (categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			
			int k = 1;
			// If there are more items than the free slots, the index exception is caught and the
			// preference is not saved.
			categoryKeys = new String[categoryCapacity];
			categoryNames = new String[categoryCapacity];
			categoryKeys[0] = "0";
			categoryNames[0] = "全て";
			String categoryLabel = "";
			
			try {
				parser.setInput(new StringReader(categoryResponse.getBody()));
				int eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if (parser.getName().equals("ca1_id")) {
							categoryKeys[k] = parser.nextText();
						}
						
						else if (parser.getName().equals("ca1_name")) {
							categoryNames[k] = parser.nextText();
						}
					}
					
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						categoryLabel += categoryKeys[k] + "__" + categoryNames[k] + "__";
						k++;
					}
					
					eventType = parser.next();
				}
				putPreference("m_category", categoryLabel);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * コーナーに含まれるステッカーを一覧取得
	 */
	protected void fetchStamps(String spId, String keyword, String szCategory, String sortOrder, int page) {
		// A fresh list is made on every call, so no earlier page's items stay in stampItems.
		this.stampItems = null;
		this.stampItems = new ArrayList<StampMeta>();
		
		StampDecoApiClient client = new StampDecoApiClient(this);
		StampTransform transformer = new StampTransform();
		
		listResponse = client.searchBySpAndKeyword(spId, keyword, szCategory,
				sortOrder, page, this.pageSize);
		transformer.transformStampList(listResponse);
		
		// A result code of "0" together with a non-empty body is treated as the success case; any other
		// combination leaves stampItems empty but non-null.
		if (listResponse.getResultCode().equals("0") && listResponse.getBody().length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			int k = 0;
			
			// The per-item arrays are indexed by k, the count of closed item elements, which keeps
			// each field of one item in the same slot.
			String[] stampResultIds = new String[pageSize];
			String[] stampResultThumbnailFiles = new String[pageSize];
			String[] stampResultCiphers = new String[pageSize];
			String[] stampResultCategories = new String[pageSize];
			
			thumbnailResponses = new StampCount[pageSize];
			
			try {
				parser.setInput(new StringReader(listResponse.getBody()));
				int eventType = parser.getEventType();
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						switch (parser.getName()) {
							case "sz_id" : stampResultIds[k] = parser.nextText(); break;
							case "sz_thumbnail_file" : stampResultThumbnailFiles[k] = parser.nextText(); break;
							case "sz_cipher" : stampResultCiphers[k] = parser.nextText(); break;
							case "sz_category" : stampResultCategories[k] = parser.nextText(); break;
							// These page-level tags write straight into the activity fields that
							// showStamps reads, and this_page replaces the requested currentPage.
							case "sp_name" : spName = parser.nextText(); break;
							case "sp_comment" : spComment = parser.nextText(); break;
							case "total_count" : totalCount = parser.nextText(); break;
							case "total_page" : totalPages = Integer.parseInt(parser.nextText()); break;
							case "this_page" : currentPage = Integer.parseInt(parser.nextText()); break;
							case "start_count" : Integer.parseInt(parser.nextText()); break;
							case "end_count" : Integer.parseInt(parser.nextText()); break;
							default: {
								break;
							}
						}
					}
					
					// Each closing item tag turns slot k into a StampMeta. Its thumbnail is filled
					// in below through the same index, since stampItems is in k order.
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						StampMeta stamp = new StampMeta();
						stamp.setId(stampResultIds[k]);
						stamp.setCipher(stampResultCiphers[k]);
						stamp.setCategory(stampResultCategories[k]);
						stampItems.add(stamp);
						k++;
					}
					
					eventType = parser.next();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (stampResultThumbnailFiles.length > 0) {
				// ステッカーの個数分のループ
				for (int i = 0; i < stampResultThumbnailFiles.length; i++) {
					// Slots past the last parsed item stay null and are skipped, so index i always
					// matches an existing entry in stampItems.
					if (stampResultThumbnailFiles[i] == null) {
						continue;
					}
					
					// サムネイル情報の取得
					thumbnailResponses[i] = client.getThumbnail(stampResultThumbnailFiles[i]);
					transformer.transformThumbnail(thumbnailResponses[i]);
					
					String tmpImg = "";
					
					// 読み込んだ結果を解析
					if (thumbnailResponses[i].getBody().length() > 0) {
						parser = Xml.newPullParser();
						try {
							parser.setInput(new StringReader(thumbnailResponses[i].getBody()));
							int eventType = parser.getEventType();
							
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// If the response holds more than one data element, the last one
								// wins.
								if (eventType == XmlPullParser.START_TAG && parser.getName().equals("data")) {
									tmpImg = parser.nextText();
								}
								
								eventType = parser.next();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						
						if (tmpImg.length() > 0) {
							// 先頭6文字を除き、Base64のパディングを補う
							String b64ImgStr = tmpImg.substring(6);
							int padding = b64ImgStr.length() % 4;
							if (padding != 0) {
								for (int j = 0; j < (4 - padding); j++) {
									b64ImgStr = b64ImgStr.concat("=");
								}
							}
							
							stampItems.get(i).setThumbnail(b64ImgStr);
						}
					}
				}
			}
		}
	}
	
	/**
	 * doInBackground does all network and parsing work, and onPostExecute then renders on the UI
	 * thread.
	 */
	public class LoadStampsTask extends AsyncTask<String, Integer, Long> {
		@Override
		protected Long doInBackground(String... strings) {
			loading = 1;
			
			// カテゴリ情報読み込み
			String categoryData = getPreference("m_category");
			// A cached value is split on "__", so "a__X__b__Y__" becomes [a, X, b, Y]: even
			// positions go to keys and odd positions to names, each shifted by 1 to keep slot 0
			// for "全て".
			if (categoryData != null && categoryData.length() >= 1) {
				// 設定済みの場合、それを使う
				String[] splitCat = categoryData.split("__");
				categoryKeys = new String[categoryCapacity];
				categoryNames = new String[categoryCapacity];
				categoryKeys[0] = "0";
				categoryNames[0] = "全て";
				for (int i = 0; i < splitCat.length; i++) {
					if (i % 2 == 0) {
						categoryKeys[(i / 2) + 1] = splitCat[i];
					} else {
						categoryNames[(i / 2) + 1] = splitCat[i];
					}
				}
			} else if (categoryKeys == null) {
				// API経由で問い合わせる
				loadCategories();
			}
			
			fetchStamps(spId, keyword, categoryFilter, sortOrder, currentPage);
			return null;
		}
		
		@Override
		protected void onPostExecute(Long result) {
			showStamps();
			
			// 解析
			if (currentPage == 1 && spName != null && spName.length() > 0) {
				StampUtils.trackEvent(getApplicationContext(), "CORNER", "DISPLAY", "[" + spId + ":" + spName + "]", null);
			}
			
			dismissProgress();
			// Cleared last, after rendering, so refreshStamps cannot start a new task while
			// showStamps is still using the shared fields.
			loading = 0;
		}
	}
}
