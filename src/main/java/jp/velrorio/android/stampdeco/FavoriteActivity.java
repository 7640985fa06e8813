/*
 * Shows the user's favorite stamps as a paged grid, four to a row. Favorite ids are read from the
 * local StampDatabase and joined into one list. LoadStampsTask sends that list, with the keyword,
 * category and sort, to the stamp API off the main thread, then parses the XML page and fetches
 * each stamp's Base64 thumbnail. On the main thread, showStamps redraws the grid and the page
 * buttons. Page buttons change currentPage and reload, and the search action re-reads the ids in
 * the chosen sort and returns to page 1; loadStamps starts no new task while the loading field is
 * 1.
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
import android.widget.AdapterView;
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
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.database.StampDatabase;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.model.StampNote;
import jp.velrorio.android.stampdeco.util.StampUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * StampBaseActivity supplies the spinner, searchField, thumbnailSizeDp, getPreference and the
 * progress and restart dialogs used here. The overrides at the end of this class answer its setup
 * hooks.
 */
public class FavoriteActivity
extends StampBaseActivity
{

	/**
	 * Number of items asked for per page. It also sizes the per-item arrays that fetchStamps
	 * fills, which are indexed by the item's position in the reply.
	 */
	private int pageSize = 12;
	/**
	 * Length of both category arrays. Slot 0 is always the fixed "all" entry with key "0", which
	 * leaves three slots for fetched categories.
	 */
	private int categorySlots = 4;
	
	/**
	 * Sort codes are compared only in loadStampIds, where each selects one StampDatabase favorites
	 * query. onSearchClicked maps sortKey "fix1" to "fix4" onto codes 2 to 5, and any other key
	 * onto 1.
	 */
	private int sortNone = 1;
	private int sortDescA = 2;
	private int sortAscA = 3;
	private int sortDescB = 4;
	private int sortAscB = 5;
	
	private String searchKeyword;
	private String categoryFilter;
	private TextView countText;
	private ScrollView pageScrollView;
	private LinearLayout pageButtonContainer;
	private Button prevPageButton, nextPageButton;
	private ArrayList<Button> pageButtons;
	private String sortKey;
	private String[] categoryKeys;
	private String[] categoryNames;
	private LayoutInflater layoutInflater;
	/**
	 * Busy flag. It is set to 1 on the worker thread in doInBackground and back to 0 in
	 * onPostExecute; loadStamps starts a task only while it is 0.
	 */
	int loading = 0;
	/**
	 * The current page's stamps, replaced by a new list on each fetchStamps. It is null only
	 * before the first fetch, which is why showStamps checks it.
	 */
	private List<StampMeta> stamps = null;
	private StampCount searchResponse;
	private StampCount categoryResponse;
	private StampCount[] thumbnailResponses;
	/**
	 * Favorite ids joined with "-" by loadStampIds and sent as the id list on every fetch.
	 */
	private String stampIdList = "";
	/**
	 * Parallel arrays built from stamps in showStamps and passed whole to StampDetailActivity.
	 */
	private String[] stampIds, stampCiphers, stampCategories;
	/**
	 * Total item count as text, taken from the reply's total_count. totalPages and currentPage are
	 * likewise overwritten from total_page and this_page.
	 */
	private String totalCount = "0";
	private int totalPages = 0;
	private int currentPage = 1;
	
	/**
	 * Handles the first, last, next and previous buttons by view id, and each numbered button by
	 * its tag, which holds its page number. Next and previous stay within 1 to totalPages; for
	 * example, on page 3 of 3, next keeps page 3. The list scrolls to the top before reloading.
	 */
	View.OnClickListener pageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	
			if (v.getId() == R.id.first_page_button){

				currentPage = 1;
			
			} else if (v.getId() == R.id.last_page_button){
				
				currentPage = totalPages;
			
			} else if (v.getId() == R.id.next_page_button){
				
				currentPage = (currentPage < totalPages) ? currentPage + 1 : currentPage;
			
			} else if (v.getId() == R.id.prev_page_button){
				
				currentPage = (currentPage > 1) ? currentPage - 1 : 1;
			
			} else {
			
				// Numbered buttons carry the Integer tag set in showStamps, so toString and
				// parseInt recover the page.
				currentPage = Integer.parseInt(v.getTag().toString());
			
			}
			
			pageScrollView.fullScroll(ScrollView.FOCUS_UP);
			
	    	loadStamps();
	    	
	    }
	};
	
	/**
	 * The tag is the stamp's index in stamps. Besides the tapped stamp, the listener sends the
	 * page's full id, cipher and category arrays and the category tables, with the index as
	 * show_stamp_number. The detail screen therefore receives the whole page and the tapped
	 * position in it.
	 */
	View.OnClickListener stampClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			StampMeta stamp = stamps.get(Integer.parseInt(v.getTag().toString()));
			Intent intent = new Intent(FavoriteActivity .this, StampDetailActivity.class);
			intent.putExtra("sz_id", stamp.getId());
			intent.putExtra("sz_cipher", stamp.getCipher());
			// Turns the stamp's category key into its display name through the parallel
			// categoryKeys and categoryNames tables.
			intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
			intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
			intent.putExtra("sz_id_list", stampIds);
			intent.putExtra("sz_cipher_list", stampCiphers);
			intent.putExtra("sz_category_list", stampCategories);
			intent.putExtra("category_key_list", categoryKeys);
			intent.putExtra("category_name_list", categoryNames);
			intent.putExtra("sp_name", "ビッグスタンプデコ");
			FavoriteActivity .this.startActivity(intent);
		}
	};
	
	/**
	 * Toggles the stored favorite flag for the stamp id held in the button's tag, writing 1 or 0,
	 * and mirrors it in the button's selected state. The grid is not reloaded, so an unmarked
	 * stamp stays visible until the next load.
	 */
	View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        	Button buttonFavorite = (Button)v;
        	if(StampUtils.isFavorite(getApplicationContext(), v.getTag().toString())){
        		
        		buttonFavorite.setSelected(false);   
        		StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 0);
        	
        	} else {
        		buttonFavorite.setSelected(true);
        		StampUtils.setFavorite(getApplicationContext(), v.getTag().toString(), 1);
        	}
        }
    };
	
	/**
	 * Only records the new sortKey for the search spinner. Nothing reloads until onSearchClicked
	 * reads it.
	 */
	AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        
        	if(parent.getId() == R.id.spinner_search)
        		sortKey = StampUtils.getSortFavoriteKey(FavoriteActivity.this, pos);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        
        	// Do nothing.
        
        }
    
	};
	
	/**
	 * showRestartDialog is called on every request, even when loading is 1 and no task is started.
	 */
	private void loadStamps(){

		showRestartDialog();
		
		if(loading == 0){
			
			showProgress();
			new LoadStampsTask().execute();
        
		}
    	
    }
	
	/**
	 * Fills the inherited spinner with the favorites sort choices and wires sortSpinnerListener.
	 */
	@Override
	protected void initViews(){
		
		super.initViews();
		
		spinner.setAdapter(StampUtils.createSortFavoriteAdapter(this));
		spinner.setOnItemSelectedListener(sortSpinnerListener);
		spinner.setSelection(StampUtils.getSortFavoriteKeyPosition(this, sortKey));
		
	}
	
	/**
	 * Runs on the LoadStampsTask worker thread, only when no m_category preference exists and
	 * categoryKeys is still null. Items are counted by their closing item tags, so the ca1_id and
	 * ca1_name of the i-th item go to slot i + 1, behind the fixed slot 0.
	 */
	protected void loadCategories(){

		StampDecoApiClient api = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();
		categoryResponse = api.listDefault();
		transform.transformCategoryList(categoryResponse);
		// Categories are parsed only when the result code is "0" and the body is non-empty. Otherwise
		// categoryKeys keeps its previous value, which may be null.
		if(categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0){
			
			XmlPullParser parser = Xml.newPullParser();
			
			categoryKeys = new String[categorySlots];
			categoryNames = new String[categorySlots];
			categoryKeys[0] = "0";
			categoryNames[0] = "全て";
			
			try {
				
				int i = 0;
				parser.setInput(new StringReader(categoryResponse.getBody()));
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

					if (eventType == XmlPullParser.START_TAG) {
						
						if (parser.getName().equals("ca1_id")) {
							
							categoryKeys[i + 1] = parser.nextText();
						
						} else if (parser.getName().equals("ca1_name")) {
							
							categoryNames[i + 1] = parser.nextText();
						
						}

					}
					
					if (eventType == XmlPullParser.END_TAG) {
						if (parser.getName().equals("item")) {
							
							i++;						
						
						}
					
					}

				}

			} catch (Exception e) {
				
				e.printStackTrace();
			
			}
		
		}
	
	}
	
	/**
	 * Runs on the main thread from onPostExecute. It rebuilds the screen from the fields
	 * fetchStamps filled: the detail arrays, page buttons, previous and next state, count line,
	 * empty-state view and the four-column grid.
	 */
	protected void showStamps(){
		
	if(stamps != null){
		
		stampIds = null;
		stampCiphers = null;
		stampCategories = null;
		stampIds = new String[stamps.size()];
		stampCiphers = new String[stamps.size()];
    	stampCategories = new String[stamps.size()];
        	
		for(int i=0; i < stamps.size(); i++){
			
			StampMeta stamp = stamps.get(i);
			stampIds[i] = stamp.getId();
			stampCiphers[i] = stamp.getCipher();
			stampCategories[i] = stamp.getCategory();
			
		}
                	
        // Page buttons are built anew when their number is not totalPages: on the first load,
        // after onSearchClicked clears them, or when the page count changes. Other loads only
        // update which button is enabled.
        if(pageButtonContainer.getChildCount() != totalPages){
	        pageButtonContainer.removeAllViews();
	        pageButtons.clear();
        	
	        // Buttons for pages 1 to totalPages are created; the current page's button is disabled
	        // and the rest are enabled. The strip then scrolls back to its start.
	        for(int i = 1; i <= totalPages; i++){
	        	        		
	        	View pageView = layoutInflater.inflate(R.layout.page_button, null);        		
	        	Button pageButton = (Button) pageView.findViewById(R.id.page_button);
	        	            
	        	pageButton.setText("" + i);
	        	pageButton.setTag(i);
		            
	        	pageButton.setOnClickListener(pageClickListener);
	
	            if(i == currentPage)
	            	pageButton.setEnabled(false);
	            else
	            	pageButton.setEnabled(true);
		
	            pageButtonContainer.addView(pageView);	            
	            pageButtons.add(pageButton);
	        
	        }
	        
	        ((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo(0, 0);
	        
	    } else {
	    	
	    	// Existing buttons are reused, with pageButtons index i - 1 holding page i. The strip
	    	// then scrolls by (currentPage - 3) steps of 40dp: page 5 gives 80dp, and pages 1 and
	    	// 2 give negative offsets, which HorizontalScrollView clamps to 0.
	    	for(int i = 1; i <= totalPages; i++){

	    		Button pageButton = pageButtons.get(i - 1);
	        	if(pageButton != null) 
	        	    if(i == currentPage)
	        	    	pageButton.setEnabled(false);
	        	    else
	        	    	pageButton.setEnabled(true);
	        	
	    	}
	    	
	    	((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo((currentPage - 3) * StampUtils.dpToPx(this.getApplicationContext(), 40), 0);
	    	
	    }
	    	    	
        // Previous is disabled on page 1 and next on the last page. With totalPages 0, both are
        // disabled.
        if(currentPage <= 1)
        	prevPageButton.setEnabled(false);
        else 
        	prevPageButton.setEnabled(true);
        
        if(currentPage < totalPages)
        	nextPageButton.setEnabled(true);
        else
        	nextPageButton.setEnabled(false);
	            
        // The count line reads "全 N 件 / sort name", with " / keyword" appended only when a keyword
        // is set.
        if(searchKeyword != null && searchKeyword.length() > 0){
        
        	countText.setText("全 " + totalCount + " 件" + " / " + StampUtils.getSortFavoriteNameByKey(this, sortKey) + " / " + searchKeyword);
        
        } else {
        
        	countText.setText("全 " + totalCount + " 件" + " / " + StampUtils.getSortFavoriteNameByKey(this, sortKey));
        
        }

        LinearLayout noStampLayout = (LinearLayout) this.findViewById(R.id.text_no_stamp);
        
        if (stamps.size() == 0) {
        
        	noStampLayout.setVisibility(View.VISIBLE);
        
        } else {
        
        	noStampLayout.setVisibility(View.GONE);
        
        }
        
        
        // The grid is cleared and rebuilt on every load.
        LinearLayout stampsContainer = (LinearLayout)findViewById(R.id.mainlayout);
    	stampsContainer.removeAllViews();
        LinearLayout row = null;

        for(int i=0; i<stamps.size(); i++){
        
        	try{

		    	// A new row starts at every fourth stamp, and from the second row on a divider is
		    	// added to the container first. For example, 9 stamps give rows of 4, 4 and 1,
		    	// with dividers added at i = 4 and i = 8.
		    	if(i % 4 == 0){
		    		
			    	row = new LinearLayout(this);
			    	row.setOrientation(LinearLayout.HORIZONTAL);
			    	row.setGravity(Gravity.CENTER_HORIZONTAL);
			    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			        lp.setMargins(0, StampUtils.dpToPx(this, 10), 0, StampUtils.dpToPx(this, 10));
			    	row.setLayoutParams(lp);
		    	
		    	}
        	
	        	if(i >= 4 && i % 4 == 0){
	        		
	       			View lineView = layoutInflater.inflate(R.layout.divider_line, null);
	       			stampsContainer.addView(lineView);
		    		
	       		}

	            View itemView = layoutInflater.inflate(R.layout.stamp_item, null);
	            StampMeta stamp = stamps.get(i);
	            	        
	            // Decodes the Base64 thumbnail text set by fetchStamps and scales it to a square
	            // of thumbnailSizeDp converted to pixels.
	            InputStream is = new ByteArrayInputStream(Base64.decode(stamp.getThumbnail(), Base64.DEFAULT));
	            Bitmap bitmap = BitmapFactory.decodeStream(is);
	            	        
	            bitmap = Bitmap.createScaledBitmap(bitmap,
	            		StampUtils.dpToPx(this, thumbnailSizeDp),
	            		StampUtils.dpToPx(this, thumbnailSizeDp),
	            		false);
	        	    	        
	            ImageButton button = (ImageButton)itemView.findViewById(R.id.button_stamp);
	            Glide.with(this).load(bitmap).apply(new RequestOptions()).transition(DrawableTransitionOptions.withCrossFade()).into(button);
	            // This index tag lets stampClickListener find the stamp; the favorite button's tag
	            // holds the stamp id instead.
	            button.setTag(i);
	            button.setOnClickListener(stampClickListener);
	            
	            Button favoriteButton = (Button)itemView.findViewById(R.id.button_favorite);
	            favoriteButton.setTag(stamp.getId());
	            favoriteButton.setOnClickListener(favoriteClickListener);
	            	        
	            if(StampUtils.isFavorite(this, stamp.getId())){
	            
	            	favoriteButton.setSelected(true);
	            
	            } else {
	            
	            	favoriteButton.setSelected(false);
	            
	            }
	        	        	
	        	row.addView(itemView);
	        	
 	        	// Drops the Base64 text once the image is built, since it is not read again before
 	        	// the next fetch replaces the list.
 	        	stamp.setThumbnail(null);

			} catch(Exception e) { e.printStackTrace(); }

        	// A row is added when it is full, or when it holds the last stamp so that a
        	// partial row still appears, also when one of its stamps was skipped.
        	if((i % 4 == 3) || (stamps.size() == i + 1)){
            
        		stampsContainer.addView(row);
            
        	}

		}
        
	    }
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// initViews runs inside super.onCreate and selects the picker's entry for sortKey.
		sortKey = (getIntent().getStringExtra("sort") != null) ? getIntent().getStringExtra("sort") : "fix3";
		super.onCreate(savedInstanceState);
		
		// pageButtons must exist before loadStamps, because showStamps fills it.
		pageButtons = new ArrayList<Button>();
		layoutInflater =
				(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						
		Intent intent = getIntent();
		// The keyword defaults to empty and the category to "0", the key of the fixed "all" slot.
		searchKeyword = (intent.getStringExtra("keyword") != null) ? intent.getStringExtra("keyword") : "";
		categoryFilter = (intent.getStringExtra("sz_category") != null) ? intent.getStringExtra("sz_category") : "0";
		
		// The first id load always uses sortDescB, whatever sort the intent supplied. Only
		// onSearchClicked chooses the query from sortKey.
		loadStampIds(sortDescB);
		
		countText = (TextView)this.findViewById(R.id.count_text);
		pageScrollView = (ScrollView)this.findViewById(R.id.scrollView);
		pageButtonContainer = (LinearLayout)this.findViewById(R.id.page_button_container);
		
		Button firstPageButton = (Button)this.findViewById(R.id.first_page_button);
		Button lastPageButton  = (Button)this.findViewById(R.id.last_page_button);
		nextPageButton         = (Button)this.findViewById(R.id.next_page_button);
		prevPageButton         = (Button)this.findViewById(R.id.prev_page_button);
		
		firstPageButton.setOnClickListener(pageClickListener);
		lastPageButton.setOnClickListener(pageClickListener);
		nextPageButton.setOnClickListener(pageClickListener);
		prevPageButton.setOnClickListener(pageClickListener);
		
		loadStamps();
		
	}

	@Override
	public void onResume(){
		
		super.onResume();
		
	}
	
	/**
	 * Emptying the page-button container leaves it with no children, so the next showStamps
	 * rebuilds the buttons for the new result's page count.
	 */
	@Override
	protected void onSearchClicked(){
		
		pageButtonContainer.removeAllViewsInLayout();
		pageButtonContainer.invalidate();
		pageButtons = null;
		pageButtons = new ArrayList<Button>();
		
		pageScrollView.fullScroll(ScrollView.FOCUS_UP);
		
		currentPage = 1; // reset
		// The keyword is taken from the search field at the moment of the click.
		searchKeyword = searchField.getText().toString();
    	
		switch(sortKey){
        
        case "fix1": loadStampIds(sortDescA); break;
        case "fix2": loadStampIds(sortAscA); break;
        case "fix3": loadStampIds(sortDescB); break;
        case "fix4": loadStampIds(sortAscB); break;
		default: loadStampIds(sortNone);
	    
		}
	
    	loadStamps();
    	countText.requestFocus();
    	
	}
	
	/**
	 * Runs the database query on the calling thread. The database is closed on both the normal and
	 * the exception path, and an exception leaves stampNotes null. An unmatched sort code or an
	 * empty result leaves stampIdList as "".
	 */
	private void loadStampIds(int sort){

        List<StampNote> stampNotes = null;
    	stampIdList = "";
		StampDatabase stampDatabase = new StampDatabase(this);
		try{
		
			stampDatabase.open();
        
			if(sort == sortNone)
				stampNotes = stampDatabase.getAllFavorites();
			else if(sort == sortDescA)
				stampNotes = stampDatabase.getFavoritesByUseCount("DESC");
			else if(sort == sortAscA)
				stampNotes = stampDatabase.getFavoritesByUseCount("ASC");
			else if(sort == sortDescB)
				stampNotes = stampDatabase.getFavoritesByDate("DESC");
			else if(sort == sortAscB)
				stampNotes = stampDatabase.getFavoritesByDate("ASC");

			stampDatabase.close();
        
        } catch(Exception e){
        
        	stampDatabase.close();
        
        }

		if(stampNotes != null && stampNotes.size() > 0){
        
        	for(StampNote stampNote : stampNotes){

        		// The id list is joined with "-", for example "12-40-7", and notes with a null id
        		// are skipped. With no favorites the list stays empty.
        		if(stampNote.getId() != null && stampIdList.length() == 0){
        			
        			stampIdList = stampNote.getId();
        			
        		} else if(stampNote.getId() != null){        				
        			
        			stampIdList += "-" + stampNote.getId();     			
        			
        		}
        	
        	}
        
		}
        
	}

    /**
     * Runs on the worker thread. When sort begins with the favorite_sort_prefix string, only that
     * prefix is sent as the sort; otherwise sort goes as given, with pageSize as the page length.
     */
    protected void fetchStamps(String szIdList, String keyword, String category, String sort, int page){

		stamps = null;
		stamps = new ArrayList<StampMeta>();
		StampDecoApiClient api = new StampDecoApiClient(this);
		StampTransform transform = new StampTransform();
		searchResponse = api.fetchByIdList(szIdList, keyword, category, (sort.startsWith(getText(R.string.favorite_sort_prefix).toString())) ? getText(R.string.favorite_sort_prefix).toString() : sort, page, pageSize);
		transform.transformStampList(searchResponse);
		// The item list is parsed only when the result code is "0" and the body is non-empty.
		// Any other result leaves stamps as the fresh empty list, so showStamps shows the
		// empty-state view.
		if(searchResponse.getResultCode().equals("0") && searchResponse.getBody().length() > 0){
			
			XmlPullParser parser = Xml.newPullParser();
			
			String[] szIds           = new String[pageSize],
			         szThumbnailFiles = new String[pageSize],
			         szCiphers       = new String[pageSize],
			         szCategories    = new String[pageSize];

			thumbnailResponses = new StampCount[pageSize];
			
			try {
				
				int i = 0;
				parser.setInput(new StringReader(searchResponse.getBody()));
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

					if (eventType == XmlPullParser.START_TAG) {
						switch(parser.getName()){
						
						  case "total_count":
							  totalCount = parser.nextText();
							  break;
						  case "total_page":
							  totalPages = Integer.parseInt(parser.nextText());
							  break;
						  // The server's page number replaces the requested one, so currentPage
						  // follows the reply.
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
							  szThumbnailFiles[i] = parser.nextText();
							  break;
						  case "sz_cipher":
							  szCiphers[i] = parser.nextText();
							  break;
						  case "sz_category":
							  szCategories[i] = parser.nextText();
							  break;
						  	
					    }
					}

					// Each closing item tag turns the fields collected at index i into a
					// StampMeta. Because of this, stamps.get(i) lines up with slot i of
					// szThumbnailFiles in the thumbnail loop below.
					if (eventType == XmlPullParser.END_TAG) {
						if (parser.getName().equals("item")) {
							StampMeta stampMeta = new StampMeta();
							stampMeta.setId(szIds[i]);
							stampMeta.setCipher(szCiphers[i]);
							stampMeta.setCategory(szCategories[i]);
	                    	stamps.add(stampMeta);
	                    	i++;
						}
					}

				}

			} catch (Exception e) {
	    	        
				e.printStackTrace();
	    	    
	    	}

			if(szThumbnailFiles.length > 0){
				
				for(int i=0; i<szThumbnailFiles.length; i++){

					// A slot with no file name is skipped: an item without a thumbnail field, or
					// past the page's items.
					if(szThumbnailFiles[i] == null){
					
						continue;
					
					}

					// Thumbnails are requested one after another on the worker thread. If a reply
					// holds several "data" elements, only the last one is kept.
					thumbnailResponses[i] = api.getThumbnail(szThumbnailFiles[i]);
					transform.transformThumbnail(thumbnailResponses[i]);
					String data = "";
					if(thumbnailResponses[i].getResultCode().equals("0") && thumbnailResponses[i].getBody().length() > 0){
						
						parser = Xml.newPullParser();
						try {
							
							parser.setInput(new StringReader(thumbnailResponses[i].getBody()));
							for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

								if (eventType == XmlPullParser.START_TAG && parser.getName().equals("data")) {
							
									data = parser.nextText();
							
								}
					    	
							}

						} catch (Exception e) {
				    	        
							e.printStackTrace();
				    	    
				    	}
					
					}
					
					
					// A thumbnail with no "data" element leaves the stamp's thumbnail empty. Decoding it
					// in showStamps then throws, and that item alone is skipped.
					if(data.length() > 0){
					
						// skip the first six characters and pad the Base64 text to a multiple of four
						String thumbnail = data.substring(6);
			        	
			        	// For example, if 10 characters remain after the first six are dropped,
			        	// mod is 2 and two "=" are appended, giving 12. A length of 12 gets none.
			        	int mod = thumbnail.length() % 4 ;
			        	if(mod != 0){
			        		
			        		for(int j = 0; j < 4 - mod; j++){
			        			
			        			thumbnail = thumbnail.concat("=");
			        			
			        		}
			        		
			        	}
			        	
			        	stamps.get(i).setThumbnail(thumbnail);
						
					}
					
				}

			}

		}
		
	}

    /**
     * doInBackground does all network access and parsing and writes the shared fields.
     * onPostExecute then redraws on the main thread, dismisses the progress view and clears
     * loading.
     */
    public class LoadStampsTask extends AsyncTask<String, Void, String> {

    	@Override
    	protected String doInBackground(String... params) {

    		loading = 1;
    		String categories = getPreference("m_category");
    		if(categories != null && categories.length() >= 1){
    			// The preference holds key and name tokens joined by "__", with keys at even
    			// positions and names at odd ones. For example, "10__A__20__B" gives keys "0",
    			// "10", "20" and names "全て", "A", "B".
    			String[] tokens = categories.split("__");
		    	categoryKeys = new String[categorySlots];
		    	categoryNames = new String[categorySlots];
		    	categoryKeys[0] = "0";
		    	categoryNames[0] = "全て";
		    	for(int i = 0; i < tokens.length; i++){
		    		
		    		if(i % 2 == 0)
		    			categoryKeys[i / 2 + 1] = tokens[i];
		    		else
		    			categoryNames[i / 2 + 1] = tokens[i];
		    	
		    	}
		    
    		} else if(categoryKeys == null){
    			
    	    	// The API is asked for categories only while categoryKeys is still null, so a
    	    	// filled table is kept for later loads.
    	    	loadCategories();
    		
    		}
    		
			fetchStamps(stampIdList, searchKeyword, categoryFilter, sortKey, currentPage);

    		return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {

    		showStamps();
    		dismissProgress();
    		loading = 0;
        
    	}
    }

    /**
     * Answers to StampBaseActivity hooks: navigation and the menu button are shown, the home
     * button is not, and a custom title with title_favorite is used.
     */
    @Override
	protected boolean hasNavigation() {
		
		return true;
	
	}
	
	@Override
	protected boolean hasHomeButton() {
		
		return false;
	
	}
	
	@Override
	protected boolean usesCustomTitle(){
		
		return true;
		
	}
	
	@Override
	protected boolean hasMenuButton(){
		
		return true;
		
	}

	@Override
	protected int getTitleResId() {
		
		return R.string.title_favorite;
	
	}
	
	/**
	 * This layout must contain every view looked up here: count_text, scrollView,
	 * page_button_container, the four page navigation buttons, text_no_stamp and mainlayout.
	 */
	@Override
	protected int getLayoutResId() {
		
		return R.layout.favolite;
	
	}
	
	/**
	 * The value 4 is reported to the base activity as this screen's selected tab.
	 */
	@Override
	protected int getSelectedTab() {
	
		return 4;
	
	}

}
