/*
 * Shows a paged grid of stamps whose ids come from the local posting history, fetched from the
 * remote API one page at a time. onCreate reads the start page and category filter from the
 * launching intent, joins the history ids into a dash-separated list and calls reload, which
 * starts a LoadStampsTask when none is running. The task fills the category arrays from a saved
 * preference or the API, then fetchStamps parses the page's XML into StampMeta entries and
 * attaches Base64 thumbnails. Back on the UI thread, renderStamps rebuilds the page buttons and a
 * grid of four stamps per row. The page, stamp and favorite listeners share currentPage,
 * totalPages, stamps and the per-page arrays with these methods.
 */
package jp.velrorio.android.stampdeco;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bumptech.glide.RequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.model.StampTag;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class HistoryActivity extends StampBaseActivity {

	/**
	 * One thumbnail response per slot of the current page, indexed like the parsed items and
	 * replaced by each fetch.
	 */
	private StampCount[] thumbnailResponses;
	private StampCount categoryResponse;
	private StampCount searchResponse;

	private ScrollView scrollView;
	private Button		 nextPageButton;
	private Button		 previousPageButton;
	private LinearLayout pageButtonLayout;
	private ArrayList<Button> pageButtons;
	
	/**
	 * Parallel arrays of the rendered page's ids, ciphers and categories, built by renderStamps
	 * and passed whole to the detail screen along with the tapped index.
	 */
	private String[] stampIds;
	private String[] stampCiphers;
	private String[] stampCategories;

	// カテゴリーの配列
	private String[] categoryKeys;
	private String[] categoryNames;

	/**
	 * Category key sent with every fetch; "0" means all categories, the key that always sits at
	 * index 0 of categoryKeys.
	 */
	private String categoryFilter;
	
	/**
	 * Items requested per page; it also sets the length of the per-item arrays that fetchStamps
	 * parses into.
	 */
	private int pageSize = 12;
	/**
	 * Length of both category arrays; slot 0 is the "all" entry, so three slots remain for other
	 * categories.
	 */
	private int maxCategories = 4;
	private LayoutInflater inflater;

	/**
	 * Holds 1 while a LoadStampsTask runs and 0 otherwise; reload starts a task only at 0, so a
	 * tap during a load starts no second fetch.
	 */
	int loading = 0;
	
	private List<StampMeta> stamps = null;
	private String stampIdList = "";

	/**
	 * Set from the response's total_page; stays 0 until the first fetch, which leaves no page
	 * buttons and both arrows disabled.
	 */
	private int totalPages = 0;
	private int currentPage = 1;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageButtons = new ArrayList<Button>();

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		Intent intent = super.getIntent();
		
		// The page extra defaults to 1, and a missing or empty category extra becomes "0", all
		// categories.
		currentPage = intent.getIntExtra("page", 1);
		categoryFilter = intent.getStringExtra("sz_category");
		if (categoryFilter == null || categoryFilter.length() == 0) {
			categoryFilter = "0";
		}
		
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		pageButtonLayout = (LinearLayout) findViewById(R.id.pageButtons);

		Button firstPageButton = ((Button) findViewById(R.id.firstPageButton));
		Button lastPageButton = ((Button) findViewById(R.id.lastPageButton));
		nextPageButton = ((Button) findViewById(R.id.nextPageButton));
		previousPageButton = ((Button) findViewById(R.id.previousPageButton));

		firstPageButton.setOnClickListener(pageClickListener);
		lastPageButton.setOnClickListener(pageClickListener);
		nextPageButton.setOnClickListener(pageClickListener);
		previousPageButton.setOnClickListener(pageClickListener);
		
		// 全カテゴリ選択
		stampIdList = "";
		

		// 投稿履歴からカテゴリ取得
		StampDatabase helper = new StampDatabase(this);
		// On a database failure the helper is closed in the catch and reload still runs with the
		// ids joined so far.
		try {
			helper.open();
			ArrayList<StampTag> stampTags = helper.getHistory();
			helper.close();
			// History tags are joined with "-" into one stamp id list, and tags with a null id
			// are skipped. For example, tags "a" and "b" give "a-b". If the database fails, the
			// list stays empty.
			if (stampTags != null && stampTags.size() > 0) 
				for (StampTag tag: stampTags) {
					if (tag.getId() == null) continue;
					if (stampIdList.length() == 0) {
						stampIdList = tag.getId();
					} else {
						stampIdList += "-" + tag.getId();
					}
				}
		} catch (Exception e) {
			helper.close();
		}

		reload();
	}

	/**
	 * Maps the clicked view to a new currentPage: first gives 1, last gives totalPages, and next
	 * and previous stay within 1..totalPages. For example, on page 3 of 5 next gives 4, while on
	 * page 5 it stays 5. Any other view is a numbered page button.
	 */
	View.OnClickListener pageClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			if (v.getId() == R.id.firstPageButton) {
				currentPage = 1;
			} else if (v.getId() == R.id.lastPageButton) {
				currentPage = totalPages;
			} else if (v.getId() == R.id.nextPageButton) {
				if (currentPage >= totalPages) {
					currentPage = currentPage;
				} else {
					currentPage += 1;
				}
			} else if (v.getId() == R.id.previousPageButton) {
				if (currentPage > 1)
					currentPage -= 1;
				else
					currentPage = 1;
			} else {
				// Numbered buttons carry their page number as the tag, set as an Integer in
				// renderStamps and parsed back from its text here.
				currentPage = Integer.parseInt(v.getTag().toString());
			}
			
			
			// Scrolling to the top before reloading makes the new page show from its first row.
			scrollView.fullScroll(ScrollView.FOCUS_UP);
			reload();

		}
	};
	
	View.OnClickListener stampClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
						
			// The image's tag is its index in stamps, set in renderStamps; the same index goes out
			// as show_stamp_number.
			StampMeta stamp = stamps.get(Integer.parseInt(v.getTag().toString()));
			Intent intent = new Intent(HistoryActivity.this, StampDetailActivity.class);
			
			// スタンプ詳細・投稿画面の呼び出し
			intent.putExtra("sz_id", stamp.getId());
			intent.putExtra("sz_cipher", stamp.getCipher());
			// Sends what StampUtils.lookupByKey returns for the stamp's category key from the
			// parallel key and name arrays.
			intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
			intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));

			intent.putExtra("sz_id_list", stampIds);
			intent.putExtra("sz_cipher_list", stampCiphers);
			intent.putExtra("sz_category_list", stampCategories);
			intent.putExtra("category_key_list", categoryKeys);
			intent.putExtra("category_name_list", categoryNames);
			HistoryActivity.this.startActivity(intent);
		}
	};

	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			// The button's tag is the stamp id. The current state is read from storage rather than
			// the button, then the stored flag flips between 1 and 0 and the selected state is set
			// to match.
			Button button = (Button)v;
			
			boolean favorite = StampUtils.isFavorite(getApplicationContext(), v.getTag().toString());
			if (favorite) {
				button.setSelected(false);
				StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
			} else {
				button.setSelected(true);
				StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
			}
			
		}
	};

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens a confirm dialog. Yes opens TopActivity and finishes this
		// screen only when it was neither started nor picked from another app; No just closes the
		// dialog. Menu, search and other keys return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			androidx.appcompat.app.AlertDialog.Builder ad = new androidx.appcompat.app.AlertDialog.Builder(HistoryActivity.this);
			
			ad.setMessage(getString(R.string.return_home_confirm));
			ad.setPositiveButton(getString(R.string.return_home_yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						Intent intent = new Intent(HistoryActivity.this, TopActivity.class);
						startActivity(intent);
						if(!isStartedFromOtherApp() && !isPickedFromOtherApp()) {
							finish();
						}
					}});
			ad.setNegativeButton(getString(R.string.return_home_no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
					}});

			ad.show();

			return true;
		case KeyEvent.KEYCODE_MENU:
			return false;
		case KeyEvent.KEYCODE_SEARCH:
			// 無効
			return false;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private void reload() {
		// showRestartDialog runs on every reload, even when a load is already running and no task
		// starts.
		showRestartDialog();
		if (loading == 0) {
			showProgress();
			new LoadStampsTask().execute();
		}
	}
	
	public class LoadStampsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The flag is set only once the background work begins, so it stays 0 between execute
			// and this line.
			loading = 1;
			
			// The preference holds keys and names in turn, joined with "__". For example,
			// "10__A__20__B" gives keys ["0","10","20",null] and names ["全て","A","B",null], as
			// k/2+1 maps each pair to the slot after "all". The API is asked only when the
			// preference is empty and no categories are loaded yet.
			String categoryString = getPreference("m_category");
			if (categoryString != null && categoryString.length() >= 1) {
				String[] categories = categoryString.split("__");
				categoryKeys = new String[maxCategories];
				categoryNames = new String[maxCategories];
				categoryKeys[0] = "0";
				categoryNames[0] = "全て";
				for (int k = 0; k < categories.length;k++) {
					if (k % 2 == 0) {
						categoryKeys[k/2+1] = categories[k];
					} else{
						categoryNames[k/2+1] = categories[k];
					}
				}
			} else if (categoryKeys == null) {
				loadCategories();
			}
			// fetchStamps uses currentPage as the requested page, and the response's this_page may
			// overwrite it.
			fetchStamps(stampIdList, currentPage);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so the views are built there; loading is
			// cleared only after rendering.
			renderStamps();
			dismissProgress();
			loading = 0;
		}

	}

	protected void loadCategories() {
		// Requests the default category list, lets StampTransform process the response, and then
		// reads it as XML items.
		StampDecoApiClient apimanager = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();
		categoryResponse = apimanager.listDefault();
		transform.transformCategoryList(categoryResponse);
		
		// The body is parsed only when the result code is "0" and the body is not empty. Otherwise the
		// category arrays keep their earlier values, which may still be null.
		if (categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			
			int k = 0;
			categoryKeys = new String[maxCategories];
			categoryNames = new String[maxCategories];
			categoryKeys[0] = "0";
			categoryNames[0] = "全て";
			try {
				parser.setInput(new StringReader(categoryResponse.getBody()));
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						if(parser.getName().equals("ca1_id")){
							// Each item's ca1_id and ca1_name go to slot k+1, because slot 0 is
							// "all".
							categoryKeys[k+1] = parser.nextText();
						} else if (parser.getName().equals("ca1_name")) {
							categoryNames[k+1] = parser.nextText();
						}
					}
					// k moves to the next slot only when an item closes, so both fields of one
					// item share a slot.
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						++k;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests one page filtered by the history id list, categoryFilter and the device_kind
	 * string. Each item's fields are collected into slot i, and a StampMeta is appended when the
	 * item closes. Thumbnails are then fetched one by one for the filled slots.
	 */
	protected void fetchStamps(String stampIdList, int page) {
		// A new list for each fetch means renderStamps sees only this page; with a non-"0" result
		// code or an empty body the list stays empty and the empty view is shown.
		stamps = null;
		stamps = new ArrayList<StampMeta>();
		StampDecoApiClient apimanager = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();
		searchResponse = apimanager.fetchByIdList(stampIdList, "", categoryFilter, getText(R.string.device_kind).toString(), page, pageSize);
		transform.transformStampList(searchResponse);
		
		if (searchResponse.getResultCode().equals("0") && searchResponse.getBody().length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			int i = 0;
			
			String[] ids = new String[pageSize];
			String[] thumbnails = new String[pageSize];
			String[] ciphers = new String[pageSize];
			String[] categories = new String[pageSize];
			thumbnailResponses = new StampCount[pageSize];

			try {
				parser.setInput(new StringReader(searchResponse.getBody()));
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						switch (parser.getName()) {
							case "total_count":
								// These totals are read only to move the parser past their text;
								// their values are not kept.
								parser.nextText();
								break;
							case "total_page":
								// totalPages decides how many page buttons exist and the target of
								// the last button.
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
								ids[i] = parser.nextText();
								break;
							case "sz_thumbnail_file":
								thumbnails[i] = parser.nextText();
								break;
							case "sz_cipher":
								ciphers[i] = parser.nextText();
								break;
							case "sz_category":
								categories[i] = parser.nextText();
								break;
							default:
								break;
						}
					}
					// The thumbnail is not set here; it is attached later from the thumbnails slot
					// with the same index.
					if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
						StampMeta stamp = new StampMeta();
						stamp.setId(ids[i]);
						stamp.setCipher(ciphers[i]);
						stamp.setCategory(categories[i]);
						stamps.add(stamp);
						++i;
					}
					eventType = parser.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// thumbnails always has pageSize slots, so the loop scans every slot, including ones
			// past the last item.
			if (thumbnails.length > 0) {
							
				String thumbnail = "";
				for (int j = 0; j < thumbnails.length; j++) {
					// Entries are filled in the same order as the items; a null is an item without
					// a thumbnail file, or past this page's results.
					if (thumbnails[j] == null) continue;

					// One API request per thumbnail, made in turn on the background thread.
					thumbnailResponses[j] = apimanager.getThumbnail(thumbnails[j]);
					transform.transformThumbnail(thumbnailResponses[j]);
					
					thumbnail = "";
					if (thumbnailResponses[j].getResultCode().equals("0") && thumbnailResponses[j].getBody().length() > 0) {
						XmlPullParser imageParser = Xml.newPullParser();
						
						try {
							imageParser.setInput(new StringReader(thumbnailResponses[j].getBody()));
	
							int eventType = imageParser.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								if (eventType == XmlPullParser.START_TAG) {
	
									// When more than one data element appears, the last one's text
									// is kept.
									if (imageParser.getName().equals("data")) {
										thumbnail = imageParser.nextText();
									}
								}
								eventType = imageParser.next();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (thumbnail.length() > 0) {
							// 先頭6文字を除き、Base64のパディングを補う
							thumbnail = thumbnail.substring(6);
							int len = thumbnail.length();
							// For example, a stripped length of 10 gives 10 % 4 = 2, so two "="
							// are added to make 12; a length of 12 adds none.
							if ((len % 4) != 0) {
								for (int pad = 0; pad < (4 - len % 4); pad++) thumbnail += "=";
							}
							// Index j matches the stamps index because items are appended in the
							// same order as their slots are filled.
							stamps.get(j).setThumbnail(thumbnail);
						}
					}
				}
			}
		}
	}
	
	

	/**
	 * Returns with no changes while stamps is null. Otherwise it copies the page into the parallel
	 * arrays, updates the page buttons and arrows, shows or hides the empty view, and rebuilds the
	 * grid.
	 */
	protected void renderStamps() {
		if (stamps == null) return;
		
		stampIds = null;
		stampCiphers = null;
		stampCategories = null;
		
		stampIds = new String[stamps.size()];
		stampCiphers = new String[stamps.size()];
		stampCategories = new String[stamps.size()];
		for (int k = 0;k < stamps.size();k++) {
			StampMeta stamp = stamps.get(k);
			stampIds[k] = stamp.getId();
			stampCiphers[k] = stamp.getCipher();
			stampCategories[k] = stamp.getCategory();			
		}
		
		// Page buttons are built anew when their number is not totalPages, as on the first render;
		// other renders only change which button is enabled.
		if (pageButtonLayout.getChildCount() != totalPages) {
			pageButtonLayout.removeAllViews();
			pageButtons.clear();
			for (int i = 1; i <= totalPages; i++) {
				View pageFrame = inflater.inflate(R.layout.widget_page_button, null);
				Button pageButton = (Button) pageFrame.findViewById(R.id.pageButton);
				pageButton.setText(""+i);
				pageButton.setTag(i);
				pageButton.setOnClickListener(pageClickListener);
				if (i == currentPage) {
					pageButton.setEnabled(false);
				} else {
					pageButton.setEnabled(true);
				}
				pageButtonLayout.addView(pageFrame);
				pageButtons.add(pageButton);
			}
			((HorizontalScrollView) pageButtonLayout.getParent()).scrollTo(0,0);
		} else {
			for (int i = 1; i <= totalPages; i++) {
				Button button = pageButtons.get(i-1);
				if (button != null) {
					if (i == currentPage) {
						button.setEnabled(false);
					} else {
						button.setEnabled(true);
					}
				} 

			}
			// Scrolls the page strip so the current page sits about third from the left, with each
			// button taken as 40dp. For example, page 5 scrolls by 2 × 40dp.
			int scrollTo = currentPage - 3;
			((HorizontalScrollView) pageButtonLayout.getParent()).scrollTo(scrollTo * StampUtils.dpToPx(getApplicationContext(), 40), 0);

		}
		
		// Previous is disabled on page 1, and next on the last page or while totalPages is 0.
		if (currentPage <= 1) {
			previousPageButton.setEnabled(false);
		} else {
			previousPageButton.setEnabled(true);
		}
		if (currentPage < totalPages) {
			nextPageButton.setEnabled(true);
		} else {
			nextPageButton.setEnabled(false);
		}

		LinearLayout empty = (LinearLayout) findViewById(R.id.empty_stamps);
		if (stamps.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}

		LinearLayout stampLayout = (LinearLayout) findViewById(R.id.stampLayout);
		stampLayout.removeAllViews();
		LinearLayout stampsLine = null;


		// A new row starts at every fourth stamp, a separator goes before each row after the
		// first, and a row is added after its fourth stamp or after the last stamp. For example, 6
		// stamps give a row of four, a separator, then a row of two.
		for (int i = 0; i < stamps.size(); ++i) {
			try {
				if ((i % 4) == 0) {
					stampsLine = new LinearLayout(this);
					stampsLine.setOrientation(LinearLayout.HORIZONTAL);
					stampsLine.setGravity(Gravity.CENTER_HORIZONTAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
					stampsLine.setLayoutParams(params);
				}
				if (i >= 4 && (i % 4) == 0) {
					View separator = inflater.inflate(R.layout.split_base, null);
					stampLayout.addView(separator);
				}
	
				View stampFrame = inflater.inflate(R.layout.stamp_base, null);
	
				StampMeta stamp = stamps.get(i);
				
				ImageButton stampImage = (ImageButton) stampFrame.findViewById(R.id.stampImage);
	
				// A stamp whose thumbnail is missing or fails to decode throws here; the catch
				// skips its frame, but its row is still added.
				byte[] byteArray = Base64.decode(stamp.getThumbnail(), Base64.DEFAULT);
				Bitmap stampImg = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray));
				// The bitmap is scaled to a square of thumbnailSizeDp and shown through Glide with
				// a cross-fade.
				stampImg = Bitmap.createScaledBitmap(stampImg, StampUtils.dpToPx(HistoryActivity.this, thumbnailSizeDp), StampUtils.dpToPx(HistoryActivity.this, thumbnailSizeDp), false);
		        RequestBuilder<Drawable> requestBuilder = com.bumptech.glide.Glide.with(HistoryActivity.this).load(stampImg).apply(new com.bumptech.glide.request.RequestOptions());
		          
		        requestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
		        requestBuilder.into(stampImage);
	
				// The index tag is what stampClickListener uses to find this stamp in stamps.
				stampImage.setTag(i);
				stampImage.setOnClickListener(stampClickListener);
			
				
				Button button = (Button) stampFrame.findViewById(R.id.stampFavoriteButton);
				button.setTag(stamp.getId());
				button.setOnClickListener(favoriteClickListener);
				
				boolean favorite = StampUtils.isFavorite(HistoryActivity.this, stamp.getId());
				if (favorite) {
					button.setSelected(true);
				} else {
					button.setSelected(false);
				}
	
				stampsLine.addView(stampFrame);
	
				// After display the Base64 text is cleared; later clicks use only the id, cipher
				// and category.
				stamp.setThumbnail(null);

			} catch (Exception e) {
				e.printStackTrace();
			}

			if ((i % 4) == 3 || (stamps.size() == i + 1)) {
				stampLayout.addView(stampsLine);
			}

		}
	}

    @Override
    protected boolean hasNavigation() {
        return true;
    }
    @Override
    protected boolean hasHomeButton() {
        return false;
    }
    @Override
    protected boolean usesCustomTitle() {
        return true;
    }
    @Override
    protected int getTitleResId() {
        return R.string.history_title;
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_history;
    }
    @Override
    protected int getSelectedTab() {
        return 5;
    }
}
