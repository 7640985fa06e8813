/*
 * Shows one recommended category's stamps as a paged grid, four per row, with page buttons, a
 * total count and a favorite toggle on each stamp. onCreate reads the intent extras, binds the
 * views and calls reloadPage, which starts LoadStampsTask unless one is already running. On a
 * background thread the task fills the category key and name arrays, from the "m_category"
 * preference or from loadCategories, and then calls fetchStamps, which searches, parses the XML
 * and fetches every thumbnail. onPostExecute then calls renderPage. The paging listener changes
 * currentPage and reloads, and a stamp tap opens StampDetailActivity with the current page's
 * parallel arrays.
 */
package jp.velrorio.android.stampdeco;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampBrand;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

public class RecommendDetailActivity extends StampBaseActivity {
	private StampCount searchResponse; //スタンプ検索結果
    private StampCount categoryResponse; //カテゴリー検索結果
    private StampCount[] thumbnailResponses; //サムネイルデータ取得結果

    /**
     * Sent to searchByCa3 as the page size and used as the length of the per-item arrays in
     * fetchStamps, so parsing holds at most 12 items per page.
     */
    private int pageSize = 12;
    /**
     * Slot 0 holds the "全て" entry with key "0", so slots 1 to 3 take the parsed categories.
     */
    private int categoryCapacity = 3+1;
    
    private String categoryId;
    private String keyword; //キーワード検索文字列
    private String categoryFilter; //絵文字カテゴリコード
    private String sortOrder; //ソート順文字列
	private String[] categoryKeys; //[配列設定]カテゴリーID
    private String[] categoryNames; //[配列設定]カテゴリー名
    private List<StampMeta> stampList = null; //表示スタンプリスト

    // [配列設定]スタンプID
    private String[] stampIds;
    // [配列設定]スタンプ認証暗号
    private String[] stampCiphers;
    // [配列設定]スタンプカテゴリー
    private String[] stampCategories;
    
    private List<StampBrand> recommendList = null;
    
    private TextView totalCountView;
    private LayoutInflater layoutInflater;
    private Button nextButton;
    private Button prevButton;
    private ScrollView scrollView;
    
    private LinearLayout pageButtonContainer;
    private ArrayList<Button> pageButtons;

    private String totalCount = "0"; //総スタンプ件数
    private int totalPages = 0; //最大ページ数
    private int currentPage = 1; //現在のページ
    /**
     * Set to 1 at the start of doInBackground and back to 0 in onPostExecute; reloadPage starts a
     * task only while it is 0.
     */
    int loading = 0; //非同期遅延読み込み制御フラグ
    
    //ページ移動
    View.OnClickListener pageClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if (v.getId() == R.id.home) { //最初へ>>
    			currentPage = 1;
    		} else if (v.getId() == R.id.last) { //最後へ<<
    			currentPage = totalPages;
    		} else if (v.getId() == R.id.next) { //次へ＞
    			// Clamped at the last page: on page 5 of 5, next leaves currentPage at 5.
    			currentPage = (currentPage >= totalPages)? currentPage : currentPage + 1;
    		} else if (v.getId() == R.id.prev) { //前へ＜
    			// Clamped at the first page, so prev on page 1 stays on 1.
    			currentPage = (currentPage > 1)? currentPage - 1 : 1;
    		} else { //数値ボタン
    			// Numbered buttons carry their page number as an Integer tag set in renderPage;
    			// toString and parseInt turn it back into an int.
    			currentPage = Integer.parseInt(v.getTag().toString());
    		}
    		// Scrolls to the top first so the new page is shown from its first row.
    		scrollView.fullScroll(ScrollView.FOCUS_UP);
    		reloadPage();
    	}
    };
    
    //スタンプコンテンツ画像選択
    View.OnClickListener stampClickListener = new View.OnClickListener() {
        public void onClick(View view) {
			// The tag is the stamp's position in stampList, set by renderPage, so it also indexes
			// stampIds, stampCiphers and stampCategories.
			StampMeta meta = stampList.get(Integer.parseInt(view.getTag().toString()));
			Intent intent = new Intent(RecommendDetailActivity.this, StampDetailActivity.class);
			intent.putExtra("sz_id", meta.getId());
			intent.putExtra("sz_cipher", meta.getCipher());
			// Looks up the stamp's category code in the parallel categoryKeys and categoryNames
			// arrays to pass on a category name.
			intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, meta.getCategory()));
			intent.putExtra("show_stamp_number", Integer.parseInt(view.getTag().toString()));
			// Passes the whole current page as parallel arrays, together with show_stamp_number,
			// so the detail screen knows every stamp on this page and which one was tapped.
			intent.putExtra("sz_id_list", stampIds);
			intent.putExtra("sz_cipher_list", stampCiphers);
			intent.putExtra("sz_category_list", stampCategories);
			intent.putExtra("category_key_list", categoryKeys);
			intent.putExtra("category_name_list", categoryNames);
			intent.putExtra("sp_name", "ビッグスタンプデコ");
			startActivity(intent);
        }
    };
    
    //お気に入り登録
    View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button button = (Button) view;
        	// The tag is the stamp id. The stored flag flips between 1 and 0, and the button's
        	// selected state is set to match.
        	if (StampUtils.isFavorite(getApplicationContext(), view.getTag().toString())) {
        		//登録済みの場合は削除
        		button.setSelected(false);
        		StampUtils.setFavorite(getApplicationContext(), view.getTag().toString(), 0);
        	} else {
        		//未登録の場合は登録
        		button.setSelected(true);
        		StampUtils.setFavorite(getApplicationContext(), view.getTag().toString(), 1);
        	}
        }
    };

	@Override
    protected boolean hasNavigation(){
    	return true;
    }

	@Override
    protected boolean hasHomeButton(){
    	return true;
    }    

    @Override
    protected boolean usesCustomTitle() {
    	return true;
    }

    @Override
    protected int getTitleResId() {
    	return R.string.title_recommend;
    }

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_recommend_detail_scroll;
	}

	/**
	 * Index 1 is reported as the selected tab in the base activity's navigation.
	 */
	@Override
	protected int getSelectedTab() {
		return 1;
	}
	
    /**
     * Linear search for the StampBrand whose id equals categoryId. It returns 0 when the list is
     * null or nothing matches, so renderPage then uses the first entry's name.
     */
    private int findCurrentIndex() {
    	if (recommendList != null) {
    		for (int i=0; i<recommendList.size(); i++) {
    			if (recommendList.get(i).getId().equals(categoryId)) {
    				return i;
    			}
    		}
    	}
    	return 0;
    }
    
    /**
     * Any progress indicator is dismissed first. A new task starts only when none is running;
     * otherwise no load begins, and currentPage keeps the value the click set.
     */
    private void reloadPage() {
    	dismissProgress();
		if (loading == 0) {
			showProgress();
        	new LoadStampsTask().execute();
    	}
    }

    /**
     * [画面処理]カテゴリーリスト初期化の処理を実行します
     *
     */
    protected void loadCategories() {
        // API呼び出し
        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();

        // Synchronous network call; it is only reached from doInBackground, off the UI thread.
        categoryResponse = client.listDefault();

        // Base64デコード＆復号処理を実行します
        transform.transformCategoryList(categoryResponse);

        // Only a result code of "0" with a non-empty body is parsed; otherwise the category arrays
        // keep their previous contents.
        if (categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0) {
            // カテゴリーキー配列作成
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // i counts the finished item elements. The fields of item i go into slot i+1 because
            // slot 0 is reserved for "全て".
            int i = 0;
            categoryKeys = new String[categoryCapacity];
            categoryNames = new String[categoryCapacity];
            categoryKeys[0] = "0";
            categoryNames[0] = "全て";
            String categoryLabel = "";

            try {
                // XMLデータ解析
                xmlPullParser.setInput(new StringReader(categoryResponse.getBody()));
                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = xmlPullParser.getName();
                        if (name.equals("ca1_id")) {
                            categoryKeys[i+1] = xmlPullParser.nextText();
                        } else if (name.equals("ca1_name")) {
                            categoryNames[i+1] = xmlPullParser.nextText();
                        }
                    } else if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("item")) {
                        // Builds the cache string: items 5/A and 7/B give "5__A__7__B__", the
                        // format that doInBackground splits on "__".
                        categoryLabel += categoryKeys[i+1] + "__" + categoryNames[i+1] + "__";
                        i++;
                    }
                    eventType = xmlPullParser.next();
                }
                // Stored only after the whole document parses. A parse error skips this write, so
                // a later activity instance fetches the categories again.
                putPreference("m_category", categoryLabel);
            } catch (Exception e) {
                // xml解析失敗
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * [画面処理]画面描画を行います
	 */
    protected void renderPage() {
    	// stampList is null until the first fetch ends, so onResume before the task finishes
    	// draws nothing.
    	if (stampList != null) {
    		// 表示イベントを記録
    		StampUtils.trackEvent(getApplicationContext(), "RECOMMEND", "DISPLAY",
    				"["+categoryId+":"+recommendList.get(findCurrentIndex()).getName()+"]", null);

    		// 以前に設定されていたのを初期化
    		stampIds = null;
    		stampCiphers = null;
    		stampCategories = null;

    		// スタンプIDをセット
    		stampIds = new String[stampList.size()];
    		// スタンプ認証暗号をセット
    		stampCiphers = new String[stampList.size()];
    		// スタンプカテゴリをセット
    		stampCategories = new String[stampList.size()];

    		// Rebuilds the parallel arrays in stampList order, so index i here matches the tag i
    		// that stampClickListener receives.
    		for (int i = 0; i < stampList.size(); i++) {
    			StampMeta s = stampList.get(i);
    			// スタンプIDをセット
    			stampIds[i] = s.getId();
    			// スタンプ認証暗号をセット
    			stampCiphers[i] = s.getCipher();
    			// スタンプカテゴリをセット
    			stampCategories[i] = s.getCategory();
    		}
    		
    		//ページ数
    		if (pageButtonContainer.getChildCount() != totalPages) {
    			// Buttons are rebuilt only when the page count changed. Each inflated page_button
    			// is one child, so after a rebuild the child count equals totalPages.
    			pageButtonContainer.removeAllViews();
    			pageButtons.clear();
    			for (int i = 1; i <= totalPages; i++) {
    				View pageButtonView = layoutInflater.inflate(R.layout.page_button, null);
    				Button numButton = (Button)pageButtonView.findViewById(R.id.page_button);
    				numButton.setText(""+i);
    				numButton.setTag(i);
    				numButton.setOnClickListener(pageClickListener);
    				
                    // The current page's button is disabled to mark it.
                    if (i == currentPage) {
                        numButton.setEnabled(false);
                    } else {
                        numButton.setEnabled(true);
                    }
                        
                    pageButtonContainer.addView(pageButtonView);
                    pageButtons.add(numButton);
        		}
    			// The layout must wrap pageButtonContainer directly in a HorizontalScrollView. A
    			// fresh set of buttons is scrolled back to its start.
    			HorizontalScrollView pageButtonScroll = (HorizontalScrollView)pageButtonContainer.getParent();
    			pageButtonScroll.scrollTo(0, 0);
    		} else {
    			for (int i = 1; i <= totalPages; i++) {
	    			// pageButtons holds page i at index i-1, in the order the buttons were added.
	    			Button numButton = pageButtons.get((i-1));
	    			if (numButton != null){
	    				if (i == currentPage) {
	    					numButton.setEnabled(false);
	    				} else {
	    					numButton.setEnabled(true);
	    				}
	    			}
    			}
    			//スクロール位置設定
	            HorizontalScrollView pageButtonScroll = (HorizontalScrollView)pageButtonContainer.getParent();
				// Each button is taken as 40dp wide: page 5 scrolls to (5-3)*40dp = 80dp, leaving
				// two earlier buttons visible. Pages 1 and 2 give a negative x, which
				// HorizontalScrollView clamps to 0.
				pageButtonScroll.scrollTo(((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40)), 0);
    		}
    		
    		//前へボタン
            if (currentPage <= 1) {
                // Prev is disabled on page 1.
                prevButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
            }
            	
    		//次へボタン
    		if (currentPage < totalPages) {
    			// Next is enabled only before the last page; with totalPages 0 it stays disabled.
    			nextButton.setEnabled(true);
    		} else {
    			nextButton.setEnabled(false);
    		}
    		
    		//合計件数
        	totalCountView.setText("全 " + totalCount + " 件");

    		// The empty-result view is shown only when the fetched page has no stamps.
    		LinearLayout dataNothingScreen = (LinearLayout) findViewById(R.id.dataNothing);
    		if (stampList.size() == 0) {
    			// 該当データなし画面を表示
    			dataNothingScreen.setVisibility(View.VISIBLE);
    		} else {
    			// 該当データなし画面を非表示
    			dataNothingScreen.setVisibility(View.GONE);
    		}

    		// スタンプを表示
            LinearLayout stampsContainer = (LinearLayout) findViewById(R.id.stampList);
    		stampsContainer.removeAllViews();
    		LinearLayout row = null;
    		for (int i = 0; i < stampList.size(); i++) {
    			// A new row starts at items 0, 4, 8 and so on, giving four cells per row.
    			if (i%4 == 0) {
    				row = new LinearLayout(this);
    				row.setOrientation(LinearLayout.HORIZONTAL);
    				row.setGravity(Gravity.CENTER_HORIZONTAL);
    				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    					ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
                    row.setLayoutParams(layoutParams);
    			}
    			
    			// A divider goes before every row except the first.
    			if (i >= 4 && i%4 == 0) {
    				View viewStampListItemDivider = layoutInflater.inflate(R.layout.stamp_list_item_divider, null);
    				stampsContainer.addView(viewStampListItemDivider);
    			}
    			
    			try {
    				View stampDetailListItem = layoutInflater.inflate(R.layout.stamp_detail_list_item, null);
    				StampMeta meta = stampList.get(i);
    			
                    // The thumbnail is the padded Base64 text set in fetchStamps. An item whose
                    // thumbnail was never set has a null string here, which throws, and the catch
                    // below skips that cell.
                    byte[] byteArray = Base64.decode(meta.getThumbnail(), Base64.DEFAULT);
                    ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                    Bitmap bmp = BitmapFactory.decodeStream(bais);
                    // Each thumbnail is scaled to thumbnailSizeDp; decodeStream returns null
                    // for undecodable data, which makes this call throw.
                    bmp = Bitmap.createScaledBitmap(bmp, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);
                
    				ImageButton stampButton = (ImageButton) stampDetailListItem.findViewById(R.id.imageButton);
    		    	// Glide receives the already decoded and scaled Bitmap and only adds a
    		    	// cross-fade.
    		    	Glide.with(this).load(bmp).apply(new RequestOptions()).transition(DrawableTransitionOptions.withCrossFade()).into(stampButton);
    		    
    				// The position tag lets stampClickListener find the item in stampList.
    				stampButton.setTag(i);
    				stampButton.setOnClickListener(stampClickListener);

    				Button favBtn = (Button) stampDetailListItem.findViewById(R.id.favoriteButton);
    				//キーの設定
    				favBtn.setTag(meta.getId());
    				//ボタンの設定
    				favBtn.setOnClickListener(favoriteClickListener);
    				//初期状態の設定
    				if (StampUtils.isFavorite(this, meta.getId())) {
    					favBtn.setSelected(true);
    				} else {
    					favBtn.setSelected(false);
    				}

    				row.addView(stampDetailListItem);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    			// The row is added when its fourth cell is filled or the last item is reached: 10
    			// items give rows 0-3, 4-7 and 8-9, with two dividers.
    			if (i%4 == 3 || stampList.size() == i+1) {
    				stampsContainer.addView(row);
    			}
    		}
    	}
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //パラメータを取得
        Intent intent = getIntent();
        // Sent as the category to searchByCa3 and matched against StampBrand ids in
        // findCurrentIndex.
        categoryId = intent.getStringExtra("ca3_id");
        keyword = (intent.getStringExtra("keyword") != null)? intent.getStringExtra("keyword") : "";
        // Missing extras default to an empty keyword, category code "11" and sort "new".
        categoryFilter = (intent.getStringExtra("sz_category") != null)? intent.getStringExtra("sz_category") : "11";
        sortOrder = (intent.getStringExtra("sort") != null)? intent.getStringExtra("sort") : "new";
        // Unchecked cast of the serialized list, used only to find the category's display name.
        recommendList = (List<StampBrand>) intent.getSerializableExtra("recommend_entity_list");
        
        pageButtons = new ArrayList<Button>();
        
        //インフレータ
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //合計件数
        totalCountView = (TextView) findViewById(R.id.totalCount);
        
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        pageButtonContainer = (LinearLayout)findViewById(R.id.pageButtonContainer);
        
        //最初へ>>
        Button homeButton = (Button) findViewById(R.id.home);
        //最後へ<<
        Button lastButton = (Button) findViewById(R.id.last);
        //次へボタン＞
        nextButton = (Button) findViewById(R.id.next);
        //前へボタン＜
        prevButton = (Button) findViewById(R.id.prev);
        
        //イベント設定
        homeButton.setOnClickListener(pageClickListener);
        lastButton.setOnClickListener(pageClickListener);
        nextButton.setOnClickListener(pageClickListener);
        prevButton.setOnClickListener(pageClickListener);
        
        // Starts the first load. stampList stays null until the task ends, so the onResume that
        // follows onCreate draws nothing, and the page appears in onPostExecute.
        reloadPage();
    }
    
    @Override
	public void onResume() {
        super.onResume();
    	renderPage();
	}

	/**
     * [画面処理]ビックスタンプデコ検索の処理を実行します
     * @param categoryId 関連タグID
     * @param keyword キーワード
     * @param szCategory 絵文字カテゴリコード
     * @param sortOrder ソート順文字列
     * @param page このページ
     */
    protected void fetchStamps(String categoryId, String keyword, String szCategory, String sortOrder, int page) {
        // Filled here and put into stampList once complete, so that onResume never draws a list
        // whose thumbnails are still being filled.
        List<StampMeta> fetchedList = new ArrayList<StampMeta>();

        // API呼び出し
        StampDecoApiClient client = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();
        
        // The requested page is currentPage; the response's this_page then overwrites it.
        searchResponse = client.searchByCa3(categoryId, keyword, szCategory, sortOrder, page, pageSize);

        // Base64デコード＆復号処理を実行します
        transform.transformStampList(searchResponse);

        if (searchResponse.getResultCode().equals("0") && searchResponse.getBody().length() > 0) {
            // Starting at -1 makes i+1 the slot of the item being read; i moves on only when an
            // item element closes.
            int i = -1;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            String[] szId = new String[pageSize]; //スタンプID
            String[] szThumbnailFile = new String[pageSize]; //スタンプサムネイルファイル名
            String[] szCipher = new String[pageSize]; //スタンプ認証暗号
            String[] szCategories = new String[pageSize]; //カテゴリ
            thumbnailResponses = new StampCount[pageSize]; //サムネイルレスポンス作成

            try {
                // XMLデータ解析
                xmlPullParser.setInput(new StringReader(searchResponse.getBody()));
                int eventType = xmlPullParser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = xmlPullParser.getName();
                        if (name.equals("total_count")) {
                        	// Kept as text and shown unchanged by renderPage.
                        	totalCount = xmlPullParser.nextText();
                        } else if (name.equals("total_page")) {
                        	totalPages = Integer.parseInt(xmlPullParser.nextText());
                        } else if (name.equals("this_page")) {
                        	// The server's page number replaces the requested one, so a request
                        	// past the last page shows the page the server returns.
                        	currentPage = Integer.parseInt(xmlPullParser.nextText());
                        } else if (name.equals("start_count")) {
                        	// Parsed and discarded. A non-numeric value throws, and the catch
                        	// below ends parsing, keeping the items already added.
                        	Integer.parseInt(xmlPullParser.nextText());
                        } else if (name.equals("end_count")) {
                        	Integer.parseInt(xmlPullParser.nextText());
                        } else if (name.equals("sz_id")) {
                            szId[i+1] = xmlPullParser.nextText();
                        } else if (name.equals("sz_thumbnail_file")) {
                            szThumbnailFile[i+1] = xmlPullParser.nextText();
                        } else if (name.equals("sz_cipher")) {
                            szCipher[i+1] = xmlPullParser.nextText();
                        } else if (name.equals("sz_category")) {
                            szCategories[i+1] = xmlPullParser.nextText();
                        }
                    } else if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().equals("item")) {
                    	//スタンプリストに追加
        	            StampMeta meta = new StampMeta();
                        // Each StampMeta gets its id, cipher and category here; its thumbnail is
                        // attached later by index.
                        meta.setId(szId[i+1]);
                        meta.setCipher(szCipher[i+1]);
                        meta.setCategory(szCategories[i+1]);
                        fetchedList.add(meta);
                        i++;
                    }
                    eventType = xmlPullParser.next();
                }
            } catch (Exception e) {
                // xml解析失敗
                e.printStackTrace();
            }

            // Null file names are skipped, so thumbnails are fetched for every item that carried
            // sz_thumbnail_file.
            if (szThumbnailFile.length > 0) {
                // Walks all pageSize slots; slots past the last item are null and skipped.
                for (i = 0; i < szThumbnailFile.length; i++) {
                    if (szThumbnailFile[i] == null) {
                        continue;
                    }

                    // サムネイルAPI呼び出し
                    thumbnailResponses[i] = client.getThumbnail(szThumbnailFile[i]);

                    // Base64デコード＆復号処理を実行します
                    transform.transformThumbnail(thumbnailResponses[i]);

                    // An empty body leaves that item's thumbnail unset, so renderPage skips its
                    // cell.
                    if (thumbnailResponses[i].getBody().length() > 0) {
                        // 画像サムネイルに登録
                        XmlPullParser thumbParser = Xml.newPullParser();
                        try {
                            // XMLデータ解析
                            thumbParser.setInput(new StringReader(thumbnailResponses[i].getBody()));
                            int thumbEventType = thumbParser.getEventType();
                            // If several data elements appear, the last one's text is kept.
                            String thumbnailInfo = "";

                            while (thumbEventType != XmlPullParser.END_DOCUMENT) {
                                if (thumbEventType == XmlPullParser.START_TAG) {
                                    if (thumbParser.getName().equals("data")) {
                                        thumbnailInfo = thumbParser.nextText();
                                    }
                                }
                                thumbEventType = thumbParser.next();
                            }

                            if (thumbnailInfo.length() > 0) {
                                // 先頭6文字を除去する
                                thumbnailInfo = thumbnailInfo.substring(6);
                                
                                // 長さが4の倍数になるまで"="を補う
                                int length = thumbnailInfo.length();
                                // Example: 10 characters left after stripping gives 10 % 4 = 2, so
                                // two "=" are added, making 12.
                                if(length % 4 != 0) {
                                    int addLength = 4 - (length % 4);
                                    for(int addCount = 0; addCount < addLength; addCount++) {
                                        thumbnailInfo += "=";
                                    }
                                }
                                // Thumbnail index i matches fetchedList index only because both are
                                // filled in the same item order; fetchedList.get throws if more
                                // thumbnail names were parsed than completed items.
                                fetchedList.get(i).setThumbnail(thumbnailInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
        // totalCount, totalPages and currentPage were already written during parsing; stampList is
        // swapped in last.
        stampList = fetchedList;
    }
    
    /**
     * doInBackground runs on a worker thread and writes the category arrays, paging fields and
     * stampList; onPostExecute reads them on the UI thread after it returns.
     */
    public class LoadStampsTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            loading = 1;
            
            // The cached "m_category" string takes priority over a network fetch.
            String categoryString = getPreference("m_category");
            // データカテゴリーの設定
            if (categoryString != null && categoryString.length() >= 1) {
                // カテゴリーキー配列作成
                String[] categoryArray = categoryString.split("__");
                // Starts at -1 so the first key lands in slot 1, after the "全て" entry in slot 0.
                int i = -1;

                categoryKeys = new String[categoryCapacity];
                categoryNames = new String[categoryCapacity];
                categoryKeys[i+1] = "0";
                categoryNames[i+1] = "全て";

                for (int l = 0; l < categoryArray.length; l++) {
                    // Even positions are keys, each moving to the next slot; odd positions are
                    // names stored in the same slot as the key before them.
                    if (l % 2 == 0) {
                        i++;
                        categoryKeys[i+1] = categoryArray[l];
                    } else {
                        categoryNames[i+1] = categoryArray[l];
                    }
                }
            } else {
                // With no cache, categories are fetched only if the arrays have not been built
                // yet.
                if (categoryKeys == null) {
                	loadCategories();
                }
            }
            
        	fetchStamps(categoryId, keyword, categoryFilter, sortOrder, currentPage);
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread. The page is drawn before loading is cleared, so paging clicks
            // during the draw start no task.
            renderPage();
            loading = 0;
        	dismissProgress();
        }
    }
}
