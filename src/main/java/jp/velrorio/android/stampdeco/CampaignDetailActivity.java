/*
 * Shows one campaign's stamps as a paged grid of thumbnails, with the campaign's description, a
 * total count, a favorite toggle per stamp, and buttons that add or remove favorites for the whole
 * page. reloadStamps starts a StampLoadTask. Its background step reads category key and name
 * pairs, from a stored preference or the API, then calls fetchStamps, which requests one page by
 * auth id and token, parses the XML list, fetches each thumbnail and stores the result in
 * stampMetas. onPostExecute calls refreshView, which rebuilds the page buttons, the description
 * and the grid from stampMetas and the shared fields totalPages and currentPage.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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
 * Screen settings come from the fixed values returned by the overrides at the end of the class.
 */
public class CampaignDetailActivity extends StampBaseActivity {

	/**
	 * Raw category list response, kept after loadCategories has transformed and parsed it.
	 */
	private StampCount categoryResult;
	private StampCount stampListResult;
	/**
	 * One thumbnail response per page slot; slot i matches the i-th thumbnail found in the list
	 * response.
	 */
	private StampCount[] thumbnailResults;
    /**
     * categoryKeys and categoryNames are parallel arrays. Index 0 is the "all" entry with key "0",
     * and later indices hold categories in the order they were read; lookupByKey maps a stamp's
     * category key to its name through them.
     */
    private String[] categoryKeys;
    private String[] categoryNames;

	/**
	 * Reload guard: 1 while a StampLoadTask is running, 0 otherwise.
	 */
	int loading = 0;

	private String campaignId;
	private String authId;
	private String authToken;

	/**
	 * stampIds, stampCiphers and stampCategories are rebuilt by refreshView in stampMetas order
	 * and handed to the detail screen, so index i in them is the same stamp as grid tag i.
	 */
	private String[] stampIds;
	private String[] stampCiphers;
	private String[] stampCategories;
	private List<StampMeta> stampMetas = null;
	private ScrollView scrollView;
	private LinearLayout pageButtonLayout;
	private ArrayList<Button> pageButtons;
	private Button prevPageButton;
	private Button nextPageButton;

	private WebView descriptionView;
	private TextView totalCountView;
	private Button addAllButton;
	private Button removeAllButton;

	/**
	 * pageSize is both the page size sent with the request and the length of the parsing arrays;
	 * maxCategories is the length of the category arrays, including the "all" slot.
	 */
	private int pageSize = 20;
    private int maxCategories = 4;

	/**
	 * These four values are overwritten from the list response; currentPage is also replaced by
	 * the server's this_page value.
	 */
	private String campaignComment = "";
	private String totalCount = "0";
	private int totalPages = 0;
	private int currentPage = 1;

	/**
	 * The campaign comment is wrapped in this head and foot so the WebView reads it as UTF-8 HTML.
	 */
	String htmlHead = "<html lang=\"ja\"><head><meta charset=\"utf-8\" /></head><body>";
	String htmlFoot = "</body></html>";

    private LayoutInflater inflater;

	private RelativeLayout hintLayout;
	private ImageButton closeButton;

	View.OnClickListener closeHintListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only hides the hint; the preference that keeps it from reappearing is written when
            // reloadStamps shows it.
            if (v.getId() == R.id.close_button) {
                if (hintLayout != null) {
                	hintLayout.setVisibility(View.GONE);
                }
            }
        }
    };

	/**
	 * Writes favorite flag 1 (add) or 0 (remove) for every stamp on the loaded page only, then
	 * redraws so each favorite button's selected state matches the stored flag.
	 */
	View.OnClickListener bulkToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.add_all_button) {
                if(stampMetas != null) {
                    for (int i=0; i<stampMetas.size(); i++) {
                    	StampMeta s = stampMetas.get(i);
                    	StampUtils.setFavorite(getApplicationContext(), s.getId(), 1);
                    }
                }
            } else if (v.getId() == R.id.remove_all_button) {
                if(stampMetas != null) {
                    for (int i=0; i<stampMetas.size(); i++) {
                    	StampMeta s = stampMetas.get(i);
                    	StampUtils.setFavorite(getApplicationContext(), s.getId(), 0);
                    }
                }
            }
            refreshView();
        }
    };

	View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Example with 5 pages: on page 3, next gives 4; on page 5, next stays 5; on page 1,
        	// prev stays 1. Whatever the choice, the page is then fetched again.
        	if (v.getId() == R.id.start_page_button) {
        		currentPage = 1;
        	} else if (v.getId() == R.id.last_page_button) {
        		currentPage = totalPages;
        	} else if (v.getId() == R.id.next_page_button) {
        		currentPage = (currentPage >= totalPages) ? currentPage : (currentPage + 1);
        	} else if (v.getId() == R.id.prev_page_button) {
        		currentPage = (currentPage > 1) ? (currentPage - 1) : 1;
        	} else {
        		// Numbered page buttons carry their page number as an Integer tag set in
        		// refreshView.
        		currentPage = Integer.parseInt(v.getTag().toString());
        	}

    		// スクロールを一番上に表示
            scrollView.fullScroll(ScrollView.FOCUS_UP);

    		// 再取得
    		reloadStamps();
        }
    };

	View.OnClickListener stampClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the stamp's index in stampMetas. The same index is sent as
            // show_stamp_number, so the detail screen can find this stamp in the id, cipher and
            // category lists sent with it.
            StampMeta stampData = stampMetas.get(Integer.parseInt(v.getTag().toString()));

            Intent intent = new Intent(CampaignDetailActivity.this, StampDetailActivity.class);
            intent.putExtra("sz_id", stampData.getId());
            intent.putExtra("sz_cipher", stampData.getCipher());
            // Sends the category name rather than its key, looked up through the parallel category
            // arrays.
            intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stampData.getCategory()));
            intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
            intent.putExtra("sz_id_list", stampIds);
            intent.putExtra("sz_cipher_list", stampCiphers);
            intent.putExtra("sz_category_list", stampCategories);
            intent.putExtra("category_key_list", categoryKeys);
            intent.putExtra("category_name_list", categoryNames);
            intent.putExtra("not_disp_ad", 1);
            intent.putExtra("sp_name", "ビッグスタンプデコ");

            startActivity(intent);
        }
    };

	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Button button = (Button) v;

    		// The tag holds the stamp id. The stored flag and the button's selected state are
    		// flipped together, so the button keeps matching storage.
    		if (StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())) {
    			button.setSelected(false);
    			StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
    		} else {
    			button.setSelected(true);
    			StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used by refreshView to inflate page buttons, separators and stamp cells.
		this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Intent intent = getIntent();
		campaignId = intent.getStringExtra("cp_id");
		authId = intent.getStringExtra("cp_auth_id");
		// A missing token becomes an empty string; campaignId and authId may stay null.
		authToken = (intent.getStringExtra("cp_auth_token") != null) ? intent.getStringExtra("cp_auth_token") : "";

		descriptionView = (WebView)findViewById(R.id.description_view);
		totalCountView = (TextView)findViewById(R.id.total_count_view);
		addAllButton = (Button)findViewById(R.id.add_all_button);
		removeAllButton = (Button)findViewById(R.id.remove_all_button);
		closeButton = (ImageButton)findViewById(R.id.close_button);

		addAllButton.setOnClickListener(bulkToggleListener);
		removeAllButton.setOnClickListener(bulkToggleListener);
		closeButton.setOnClickListener(closeHintListener);

		scrollView = (ScrollView)findViewById(R.id.scrollView);
		pageButtonLayout = (LinearLayout)findViewById(R.id.page_button_layout);
		pageButtons = new ArrayList<Button>();

		Button startPageButton = (Button)findViewById(R.id.start_page_button);
		Button lastPageButton = (Button)findViewById(R.id.last_page_button);
		nextPageButton = (Button)findViewById(R.id.next_page_button);
		prevPageButton = (Button)findViewById(R.id.prev_page_button);
		startPageButton.setOnClickListener(pageClickListener);
		lastPageButton.setOnClickListener(pageClickListener);
		nextPageButton.setOnClickListener(pageClickListener);
		prevPageButton.setOnClickListener(pageClickListener);

        // First load. onResume also calls refreshView, which draws nothing until this load has set
        // stampMetas.
        reloadStamps();
    }

	@Override
	public void onResume() {
		super.onResume();

		// Redraws on return from other screens, so favorite changes made there show on this grid.
		refreshView();
	}

    /**
     * 読み込み処理
     */
	private void reloadStamps() {
		// Runs before the loading check, so it happens on every reload request, including one that
		// is then dropped.
		showRestartDialog();

		// 読み込み中の場合は処理を抜ける
		if (loading != 0) {
			return;
		}

		showProgress();

		StampLoadTask task = new StampLoadTask(this);
		Uri.Builder uriBuilder =  new Uri.Builder();

		// Set before the task starts and cleared in onPostExecute; while it is nonzero, a reload
		// returns without starting another task.
		loading = 1;
		task.execute(uriBuilder);

		// 説明文
		hintLayout = (RelativeLayout)findViewById(R.id.top_hint_layout);
		// The hint is shown once per campaign. The preference key includes the campaign id, an
		// empty value means it was never shown, and it is marked "1" when the hint is turned from
		// gone to visible.
		if (hintLayout != null && getPreference("first_disp_campaign_" + campaignId).equals("")) {
			if (hintLayout.getVisibility() == View.GONE) {
				hintLayout.setVisibility(View.VISIBLE);
				putPreference("first_disp_campaign_" + campaignId, "1");
			}
		}
	}

	/**
	 * doInBackground loads categories and the current page and always returns null. onPostExecute
	 * runs on the UI thread, redraws, logs the first-page view and clears the loading guard.
	 */
	public class StampLoadTask extends AsyncTask<Uri.Builder, Void, String> {

		public StampLoadTask(AppCompatActivity activity) {}

		@Override
        protected String doInBackground(Uri.Builder... params) {
			// カテゴリーを読み込み
			String categoryString = getPreference("m_category");
            if (categoryString != null && categoryString.length() >= 1) {
                // The preference holds keys and names alternately, joined by "__". Example:
                // "10__Cute__20__Funny" gives keys {"0","10","20",null} and names
                // {"全て","Cute","Funny",null}; the pair at positions 2k and 2k+1 goes to index k+1.
                String categoryArray[] = categoryString.split("__");

                categoryKeys = new String[maxCategories];
                categoryNames = new String[maxCategories];
                categoryKeys[0] = "0";
                categoryNames[0] = "全て";
                for (int i=0; i<categoryArray.length; i++) {
                    if (i % 2 == 0) {
                        categoryKeys[(i / 2) + 1] = categoryArray[i];
                    } else {
                        categoryNames[(i / 2) + 1] = categoryArray[i];
                    }
                }
            } else {
            	// Without the preference, categories are requested from the API only while
            	// categoryKeys is still null, so a failed request is retried on the next load.
            	if (categoryKeys == null) {
            		loadCategories();
            	}
            }

            fetchStamps(authId, authToken, currentPage);

  			return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	refreshView();

        	// The campaign view event is logged only for page 1 and only when a campaign id is
        	// present.
        	if (currentPage == 1) {
        		if (campaignId != null && campaignId.length() > 0) {
        	    	StampUtils.trackEvent(getApplicationContext(), "CAMPAIGN", "DISP_CAMPAIGN_SCREEN", "cp_id: " + campaignId, null);
        		}
        	}

        	// 処理を終了する
    		dismissProgress();

    		// 読み込み状態を更新
    		loading = 0;
        }
    }

	/**
	 * Runs on the background thread. It fills a new list and puts it into stampMetas when done, so
	 * the screen keeps the shown page while loading, and a failed request leaves an empty list
	 * rather than the previous page.
	 */
	protected void fetchStamps(String authId, String authToken, int pageNum)
	{
		List<StampMeta> fetchedMetas = new ArrayList<StampMeta>();
		StampDecoApiClient client = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();

		// The transform runs on the response before its result code and body are read.
		stampListResult = client.listByAuth(authId, authToken, pageNum, pageSize);
		transform.transformStampList(stampListResult);

		// A result code of "0" is treated as success here, with the XML in the body; any
		// other result code leaves the list empty.
		if (stampListResult.getResultCode().equals("0") && stampListResult.getBody().length() > 0) {
            XmlPullParser parser = Xml.newPullParser();
            // Slots are indexed by counter, the number of items finished so far, so each child tag
            // fills the slot of the item it is inside. Campaign-level tags such as total_page are
            // read wherever they appear in the document.
            String sz_ids[] = new String[pageSize];
            String sz_thumbnails[] = new String[pageSize];
            String sz_ciphers[] = new String[pageSize];
            String sz_categories[] = new String[pageSize];
            thumbnailResults = new StampCount[pageSize];
            int counter = 0;
            try {
                parser.setInput(new StringReader(stampListResult.getBody()));

                int parserStatus = parser.getEventType();

                while (parserStatus != XmlPullParser.END_DOCUMENT) {
                    if(parserStatus == XmlPullParser.START_TAG) {
                        if(parser.getName().equals("sz_id")) {
                            sz_ids[counter] = parser.nextText();
                        } else if(parser.getName().equals("sz_thumbnail_file")) {
                            sz_thumbnails[counter] = parser.nextText();
                        } else if(parser.getName().equals("sz_cipher")) {
                            sz_ciphers[counter] = parser.nextText();
                        } else if(parser.getName().equals("sz_category")) {
                            sz_categories[counter] = parser.nextText();
                        } else if(parser.getName().equals("cp_comment2")) {
                        	campaignComment = parser.nextText();
                        } else if(parser.getName().equals("total_count")) {
                        	totalCount = parser.nextText();
                        } else if(parser.getName().equals("total_page")) {
                        	// A value here that is not a number throws, and the catch ends the
                        	// parse; items completed before that stay in fetchedMetas.
                        	totalPages = Integer.parseInt(parser.nextText());
                        } else if(parser.getName().equals("this_page")) {
                        	currentPage = Integer.parseInt(parser.nextText());
                        } else if(parser.getName().equals("start_count")) {
                        	Integer.parseInt(parser.nextText());
                        } else if(parser.getName().equals("end_count")) {
                        	Integer.parseInt(parser.nextText());
                        }
                    } else if(parserStatus == XmlPullParser.END_TAG) {
                        // The closing item tag turns the current slot into a StampMeta and moves
                        // to the next slot; the thumbnail is added later.
                        if(parser.getName().equals("item")) {
                            StampMeta meta = new StampMeta();
                            meta.setId(sz_ids[counter]);
                            meta.setCipher(sz_ciphers[counter]);
                            meta.setCategory(sz_categories[counter]);
                            fetchedMetas.add(meta);
                            counter++;
                        }
                    }
                    parserStatus = parser.next();
                } // while
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every pageSize slot is checked, and each present thumbnail costs one request, made
            // in order on the background thread.
            if (sz_thumbnails.length > 0) {
	            for (int i=0; i<sz_thumbnails.length; i++) {
	                // A null slot is an item without a thumbnail file, or past the page's items.
	                if (sz_thumbnails[i] == null) continue;

	                thumbnailResults[i] = client.getThumbnail(sz_thumbnails[i]);
	                transform.transformThumbnail(thumbnailResults[i]);

	                String thumbnailData = "";
	                if (thumbnailResults[i].getBody().length() > 0) {
	                    parser = Xml.newPullParser();
	                    try {
	                        parser.setInput(new StringReader(thumbnailResults[i].getBody()));

	                        int parserStatus = parser.getEventType();

	                        while (parserStatus != XmlPullParser.END_DOCUMENT) {
	                            if(parserStatus == XmlPullParser.START_TAG) {
	                                if(parser.getName().equals("data")) {
	                                	// If several data elements appear, the last one is kept.
	                                	thumbnailData = parser.nextText();
	                                }
	                            }
	                            parserStatus = parser.next();
	                        } // while
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }

	                    if (thumbnailData.length() > 0) {
		                    // 先頭6文字を除いてBase64部分のみにする
		                    thumbnailData = thumbnailData.substring(6);

		                    // Base64にパディング追加
		                    int len = thumbnailData.length() % 4;
		                    // Example: 10 characters left after trimming gives 10 % 4 = 2, so two
		                    // "=" are added, making 12; a length that is a multiple of 4 is left
		                    // as is.
		                    if (len != 0) {
		                    	for (int j = 0; j < 4 - len; j++) {
		                    		thumbnailData = thumbnailData.concat("=");
		                    	}
		                    }

		                    // Thumbnail i is matched to fetchedMetas entry i by position, so
		                    // thumbnails and items are expected in the same order in the list
		                    // response.
		                    fetchedMetas.get(i).setThumbnail(thumbnailData);
	                    }
	                }
	            }
            }
		}
		// Assigned only after all parsing and thumbnail requests, so refreshView sees either the
		// old list or the complete new one.
		stampMetas = fetchedMetas;
	}

	/**
	 * Requests the default category list. Slot 0 is set to the "all" entry; each item's ca1_id and
	 * ca1_name go to slot catg_counter + 1, and the counter moves on at each closing item tag, so
	 * two items fill slots 1 and 2. If the request fails, categoryKeys stays as it was.
	 */
	protected void loadCategories()
	{
        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        categoryResult = client.listDefault();
        transform.transformCategoryList(categoryResult);
        if (categoryResult.getResultCode().equals("0") && categoryResult.getBody().length() > 0) {
            XmlPullParser parser = Xml.newPullParser();
            String sz_category_key = "";
            String sz_category_name = "";
            categoryKeys = new String[maxCategories];
            categoryNames = new String[maxCategories];
            int catg_counter = 0;
            categoryKeys[catg_counter] = "0";
            categoryNames[catg_counter] = "全て";
            try {
                parser.setInput(new StringReader(categoryResult.getBody()));

                int parserStatus = parser.getEventType();

                while (parserStatus != XmlPullParser.END_DOCUMENT) {
                    if(parserStatus == XmlPullParser.START_TAG) {
                        if(parser.getName().equals("ca1_id")) {
                            sz_category_key = parser.nextText();
                            categoryKeys[catg_counter + 1] = sz_category_key;
                        } else if(parser.getName().equals("ca1_name")) {
                            sz_category_name = parser.nextText();
                            categoryNames[catg_counter + 1] = sz_category_name;
                        }
                    }

                    if(parserStatus == XmlPullParser.END_TAG) {
                        if(parser.getName().equals("item")) {
                        	catg_counter++;
                        }
                    }
                    parserStatus = parser.next();
                } // while
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Rebuilds the whole screen from stampMetas. It is called after each load, on resume and after
	 * the bulk favorite buttons.
	 */
	protected void refreshView(){
		setTitleText("限定スタンプ詳細");

		// Nothing is drawn until a load has finished and set stampMetas.
		if(stampMetas == null) return;

        stampIds = null;
        stampCiphers = null;
        stampCategories = null;
        // New arrays are built on every redraw so that the lists sent to the detail screen follow
        // the current page's order.
        stampIds = new String[stampMetas.size()];
        stampCiphers = new String[stampMetas.size()];
        stampCategories = new String[stampMetas.size()];
        for(int i = 0; i < stampMetas.size(); i++){
            StampMeta meta = stampMetas.get(i);

            stampIds[i] = meta.getId();
            stampCiphers[i] = meta.getCipher();
            stampCategories[i] = meta.getCategory();
        }

		// ページ用ボタンを作成
        if (pageButtonLayout.getChildCount() != totalPages) {
        	pageButtonLayout.removeAllViews();
        	pageButtons.clear();
        	// ページ数追加
            for (int i=1; i<=totalPages; i++) {
                View pageButtonView = inflater.inflate(R.layout.page_button, null);
                Button btn = (Button)pageButtonView.findViewById(R.id.page_button);

                btn.setText(i + "");
                // The Integer tag is read back by pageClickListener as the page to load.
                btn.setTag(i);
                btn.setOnClickListener(pageClickListener);

                if (i == currentPage) {
                	btn.setEnabled(false);
                } else {
                	btn.setEnabled(true);
                }

                pageButtonLayout.addView(pageButtonView);
                pageButtons.add(btn);
            }

            ((HorizontalScrollView)pageButtonLayout.getParent()).scrollTo(0, 0);
        } else {
            // Reuses the existing buttons and only updates which one is disabled. The strip is
            // then scrolled by (currentPage - 3) × 40 dp; for example, page 5 gives an offset of 2
            // × 40 dp.
            for (int i=1; i<=totalPages; i++) {
            	Button btn = pageButtons.get(i - 1);
            	if (btn != null) {
                    if (i == currentPage) {
                    	btn.setEnabled(false);
                    } else {
                    	btn.setEnabled(true);
                    }
            	}
            }

            // スクロール処理
            int dpOffset = StampUtils.dpToPx(getApplicationContext(), 40);
            ((HorizontalScrollView)pageButtonLayout.getParent()).scrollTo((currentPage - 3) * dpOffset, 0);
        }

		// Prev is disabled on page 1, and next on the last page; with totalPages still 0, next is
		// disabled as well.
		if (currentPage <= 1) {
			prevPageButton.setEnabled(false);
		} else {
			prevPageButton.setEnabled(true);
		}

		if (currentPage >= totalPages) {
			nextPageButton.setEnabled(false);
		} else {
			nextPageButton.setEnabled(true);
		}

		// キャンペーン説明文
		descriptionView.loadDataWithBaseURL(null, htmlHead + campaignComment + htmlFoot, "text/html", "UTF-8", null);
		// Shows the total_count text from the response unchanged.
		totalCountView.setText("全 " + totalCount + " 件");

		LinearLayout masterStampLayout = (LinearLayout)findViewById(R.id.all_stamp_list);
		// The grid is cleared and rebuilt from scratch on each redraw.
		masterStampLayout.removeAllViews();

		LinearLayout rowLayout = null;
        for (int i = 0; i < stampMetas.size(); i++) {
            try {
                // A new row starts every four stamps. Example with 6 stamps: rows start at i = 0
                // and i = 4, a separator goes in at i = 4, and the rows are attached at i = 3 and
                // i = 5.
                if (i % 4 == 0) {
                    // ４件ごとで改行
                    rowLayout = new LinearLayout(this);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.setMargins(0, StampUtils.dpToPx(CampaignDetailActivity.this, 10), 0, StampUtils.dpToPx(CampaignDetailActivity.this, 10));
                    rowLayout.setLayoutParams(llp);
                }

                if (i >= 4 && i % 4 == 0) {
                    // ４件目以降区切り線を追加
                	masterStampLayout.addView(inflater.inflate(R.layout.item_separator, null));
                }

                View stampCell = inflater.inflate(R.layout.stamp_item1, null);
                StampMeta stamp = stampMetas.get(i);
                // The thumbnail is stored as Base64 in the stamp's thumbnail field; stamps without
                // thumbnail data throw here and are skipped by the catch, leaving no cell.
                byte[] bytes = Base64.decode(stamp.getThumbnail(), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));

                // Scales the bitmap to a square of thumbnailSizeDp converted to pixels, with
                // filtering off.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, StampUtils.dpToPx(CampaignDetailActivity.this, thumbnailSizeDp), StampUtils.dpToPx(CampaignDetailActivity.this, thumbnailSizeDp), false);
                ImageButton stampButton = (ImageButton)stampCell.findViewById(R.id.stamp_item_button);
                // Glide puts the scaled bitmap into the button with a cross-fade.
                RequestBuilder<Drawable> request = Glide.with(this).load(scaledBitmap).apply(new RequestOptions());
                request.transition(DrawableTransitionOptions.withCrossFade());
                request.into(stampButton);
                // The stamp button's tag is its index, for stampClickListener; the favorite
                // button's tag is the stamp id, for favoriteClickListener.
                stampButton.setTag(i);
                stampButton.setOnClickListener(stampClickListener);

                Button favoriteButton = (Button)stampCell.findViewById(R.id.favorite_button);
                favoriteButton.setTag(stamp.getId());
                favoriteButton.setOnClickListener(favoriteClickListener);
                // The selected state shows the stored favorite flag, so it stays in step after
                // bulk changes and after returning from other screens.
                if (StampUtils.isFavorite(this, stamp.getId())) {
                	favoriteButton.setSelected(true);
                } else {
                	favoriteButton.setSelected(false);
                }

                rowLayout.addView(stampCell);
            } catch (Exception e) {
            	e.printStackTrace();
            }

            // A row is attached when it has four cells or when the last stamp has been added,
            // so a short final row is still shown, also when one of its stamps was skipped.
            if (i % 4 == 3 || stampMetas.size() == i + 1) {
            	masterStampLayout.addView(rowLayout);
            }
        }
	}

    /**
     * These overrides return fixed values for this screen: screen type "DETAIL", navigation, home
     * and search buttons, and a custom title all on, the app name as the title,
     * activity_campaign_detail as the layout, and tab 1.
     */
    @Override
    protected String getScreenType(){
        return "DETAIL";
    }

    @Override
    protected boolean hasNavigation(){
        return true;
    }

    @Override
    protected boolean hasHomeButton(){
        return true;
    }

    @Override
    protected boolean hasSearchButton(){
        return true;
    }

    @Override
    protected boolean usesCustomTitle(){
        return true;
    }

    @Override
    protected int getTitleResId(){
        return R.string.app_name;
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.activity_campaign_detail;
    }

    @Override
    protected int getSelectedTab(){
        return 1;
    }

}
