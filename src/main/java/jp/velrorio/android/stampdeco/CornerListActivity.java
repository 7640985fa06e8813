/*
 * Lists the corners found by a keyword search, one server page at a time, with numbered page
 * buttons and first, previous, next and last controls. reloadCorners starts a CornerLoadTask,
 * whose background step runs loadPage and whose completion runs refreshView on the UI thread.
 * loadPage fills the shared fields corners, totalCount, totalPages and currentPage from the search
 * XML, then fetches each item's thumbnail and stores it as Base64 text. refreshView rebuilds the
 * page buttons, totals and list from those fields. Page clicks and searches change currentPage or
 * keyword before reloading, but loadPage then overwrites currentPage with the page the server
 * reports.
 */
package jp.velrorio.android.stampdeco;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampDetail;
import jp.velrorio.android.stampdeco.util.StampUtils;

public class CornerListActivity extends StampBaseActivity {
	
	private LayoutInflater inflater;
	private TextView totalLabel;
	
	private ScrollView pageScroll;
	private LinearLayout pageButtonsLayout;
	private ArrayList<Button> pageButtons;
	
	private Button nextPageButton;
	private Button prevPageButton;
	
	/**
	 * Page size sent with each search request, and the length of the per-item arrays loadPage
	 * fills while parsing one page.
	 */
	private int pageSize = 12;
	
	/**
	 * Set to 1 when a CornerLoadTask's background step starts and back to 0 after its
	 * onPostExecute has redrawn the list, so reloadCorners starts no new task while it reads 1.
	 */
	int loading = 0;
	
	private StampCount response;
	/**
	 * Stays null until the first loadPage; refreshView calls corners.size(), so it must only run
	 * after a load.
	 */
	private List<StampDetail> corners = null;
	private StampCount[] thumbnails;
	private String keyword = "";
	private String totalCount = "0";
	private int totalPages = 0;
	private int currentPage = 1;
	
	/**
	 * The progress indicator and task are skipped while another load is in flight, so a click
	 * during loading changes currentPage without fetching that page.
	 */
	private void reloadCorners() {
		showRestartDialog();
		
		if (loading == 0) {		
			showProgress();
			new CornerLoadTask().execute();
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		titleView.setText("コーナーを探す");
		labelView.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);
	}
	
	protected void refreshView() {
        final StampBaseActivity self = this;
        View view = null;
		
		// ボタン生成
		if (pageButtonsLayout.getChildCount() != totalPages) { 
			pageButtonsLayout.removeAllViews();
			pageButtons.clear();
			for (int i=1; i <= this.totalPages; i++) {
				view = inflater.inflate(R.layout.page_button, null);
			
				// ボタンラベル
				Button pageButton = (Button)view.findViewById(R.id.page_button);			
				pageButton.setText(""+i);
				// The tag carries the page number, which pageClickListener parses back in its
				// final branch.
				pageButton.setTag(i);
				pageButton.setOnClickListener(this.pageClickListener);
			
				// 選択中
				if (i == currentPage) {
					// The current page's button is disabled so it can't be clicked to reload the
					// same page.
					pageButton.setEnabled(false);
				} else {
					pageButton.setEnabled(true);
				}
				
				pageButtonsLayout.addView(view);
				pageButtons.add(pageButton);
			}
			
			HorizontalScrollView parent = (HorizontalScrollView) pageButtonsLayout.getParent();
			// A fresh row of buttons starts scrolled to the far left.
			parent.scrollTo(0, 0);
		} else {
			for (int i=1; i <= this.totalPages; i++) {
				// Relies on pageButtons holding exactly totalPages entries in page order, which
				// the rebuild branch above guarantees.
				Button pageButton = pageButtons.get(i-1);
				
				if (pageButton != null) {
					if (i == currentPage) {
						pageButton.setEnabled(false);
					} else {
						pageButton.setEnabled(true);
					}
				}
			}
			
            HorizontalScrollView parent = (HorizontalScrollView) pageButtonsLayout.getParent();
            // Scrolls so the current button sits roughly third from the left, at 40dp per button;
            // for page 5 the offset is (5 - 3) * 40dp = 80dp, and for pages 1 and 2 it is
            // negative.
            parent.scrollTo(((currentPage - 3) * StampUtils.dpToPx(self.getApplicationContext(), 40)), 0);
		}
				
        // prev next
        if (currentPage <= 1) {
            prevPageButton.setEnabled(false);
        } else {
            prevPageButton.setEnabled(true);
        }
        
        if (currentPage < this.totalPages) {
            nextPageButton.setEnabled(true);
        } else {
            nextPageButton.setEnabled(false);
        }
        
		setTitleText(getString(getTitleResId()) + "(全 " + this.totalCount + " 件)");
		
		if (keyword != null && keyword.length() > 0) {
			totalLabel.setText("全 " + this.totalCount + " 件 / " + keyword);
		} else {
			totalLabel.setText("全 " + this.totalCount + " 件 ");
		}
		
        // データなし
        LinearLayout emptyMessage = (LinearLayout) this.findViewById(R.id.emptyMessage);

       	// An empty result also shows up here when the response failed the result code and body check in
       	// loadPage.
       	if (corners.size() == 0) {
       		emptyMessage.setVisibility(View.VISIBLE);
       	} else {
       		emptyMessage.setVisibility(View.GONE);
       	}
		
		LinearLayout cornerListLayout = (LinearLayout) this.findViewById(R.id.cornerListLayout);
		cornerListLayout.removeAllViews();
		
		// リスト表示
        for (int j=0; j < corners.size(); j++) {
        	// A separator is added before every item except the first, so separators only appear
        	// between items.
        	if (j != 0) {
            	// 区切り線表示
            	view = inflater.inflate(R.layout.corner_separator, null);
            	cornerListLayout.addView(view);
        	}
        	
            // Each item is built inside its own try, so an item whose thumbnail is missing or does
            // not decode is skipped, while the separator already added for it stays.
            try {
            	StampDetail corner = corners.get(j);
            	
            	view = inflater.inflate(R.layout.corner_thumbnail, null);
            	// The tag holds the sp_id (kept in id), which cornerClickListener passes on as
            	// the "sp_id" extra.
            	view.setTag(corner.getId());
            	view.setOnClickListener(cornerClickListener);

            	// thumbnail
            	byte[] decodedByte = Base64.decode(corner.getThumbnail(), Base64.DEFAULT);
            	Bitmap bitImg = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedByte));
            	// Scaled to a square of thumbnailSizeDp on each side, so non-square thumbnails are
            	// stretched.
            	bitImg = Bitmap.createScaledBitmap(bitImg, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);
                ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);
                RequestBuilder<Drawable> request = com.bumptech.glide.Glide
                        .with(this)
                        .load(bitImg)
                        .apply(new RequestOptions());
                request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade());
                request.into(iv);

                TextView text = (TextView) view.findViewById(R.id.textView);
                text.setText(corner.getName());
                Typeface face = androidx.core.content.res.ResourcesCompat.getFont(this, R.font.sukoyaka_maru);
                text.setTypeface(face);
                
                cornerListLayout.addView(view);   
                
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Created before reloadCorners because refreshView clears and fills this list.
        pageButtons = new ArrayList<Button>();
        
    	inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		totalLabel = (TextView)this.findViewById(R.id.cornerTotal);
		
		pageScroll = (ScrollView)findViewById(R.id.scrollView);
		pageButtonsLayout = (LinearLayout)findViewById(R.id.pageButtonsLayout);
		
		Button firstPageButton = (Button)findViewById(R.id.firstPageButton);
		Button lastPageButton = (Button)findViewById(R.id.lastPageButton);
		
		nextPageButton = (Button) findViewById(R.id.nextPageButton);
		prevPageButton = (Button) findViewById(R.id.prevPageButton);
		
		// All four navigation buttons share pageClickListener, which tells them apart by view id.
		firstPageButton.setOnClickListener(this.pageClickListener);
		lastPageButton.setOnClickListener(this.pageClickListener);
		nextPageButton.setOnClickListener(this.pageClickListener);
		prevPageButton.setOnClickListener(this.pageClickListener);
		
		reloadCorners();
	}

	public class CornerLoadTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {
	    	
	        loading = 1;
	        
	        // Runs off the UI thread, so loadPage's network and parsing work does not block the
	        // screen; views are only touched later in onPostExecute.
	        loadPage(currentPage);
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        CornerListActivity activity = CornerListActivity.this;

	        // The list is redrawn before the progress indicator is dismissed, and loading is
	        // cleared only after both.
	        activity.refreshView();
	        activity.dismissProgress();
	        
	        loading = 0;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	View.OnClickListener cornerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CornerListActivity.this, CornerDetailActivity.class);
			intent.putExtra("sp_id", (String)v.getTag());
    		startActivity(intent);
		}
	
	};
	
	View.OnClickListener pageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.firstPageButton) {
				currentPage = 1;
			} else if (v.getId() == R.id.lastPageButton) {
				currentPage = totalPages;
			} else if (v.getId() == R.id.nextPageButton) {
				// Next and previous clamp to the range 1 to totalPages; for example, next on page
				// 3 of 3 keeps page 3.
				currentPage = (currentPage >= totalPages) ? currentPage : currentPage + 1;
			} else if (v.getId() == R.id.prevPageButton) {
				currentPage = (currentPage > 1) ? currentPage - 1 : 1;
			} else {
				// Any other view using this listener is a numbered page button whose tag holds its
				// page number.
				currentPage = Integer.parseInt(v.getTag().toString());
			}
			
			// Scrolls the list back to the top before the new page is fetched.
			pageScroll.fullScroll(ScrollView.FOCUS_UP);
			reloadCorners();
		}
	
	};

	@Override
	protected void onSearchClicked() {
		// pageButtons
		this.pageButtonsLayout.removeAllViewsInLayout();
		this.pageButtonsLayout.invalidate();
		this.pageButtons = null;
		this.pageButtons = new ArrayList<Button>();
		this.pageScroll.fullScroll(ScrollView.FOCUS_UP);
		
		// reset
		this.currentPage = 1;
		
		// keyword
		this.keyword = this.searchField.getText().toString();
		
		// reload page
		this.reloadCorners();
		
		// move focus to the total label
		this.totalLabel.requestFocus();
	}
	
	protected void loadPage(int page) {
		// A fresh list is used for every load, so refreshView never shows items from the previous
		// page.
		corners = null;
		corners = new ArrayList<StampDetail>();
		StampDecoApiClient api = new StampDecoApiClient(CornerListActivity.this);
		StampTransform transform = new StampTransform();
		response = api.searchByKeywordPaged(this.keyword, page, pageSize);
		transform.transformCornerList(response);
		
        // Parsing needs result code "0" and a non-empty body; otherwise corners stays empty, and
        // totalCount and totalPages keep their values from the previous load.
        if (response.getResultCode().equals("0") && response.getBody().length() > 0) {
        	XmlPullParser parser = Xml.newPullParser();
        	
        	// Index into the parallel arrays for the current item; child tags fill slot
        	// currentPosition and each closing item tag advances it.
        	int currentPosition = 0;
        	String currentTagName = "";
        	
        	String[] sp_ids = new String[pageSize];
        	String[] sp_names = new String[pageSize];
        	String[] szThumbnailFiles = new String[pageSize];
        	String[] szCounts = new String[pageSize];
        	thumbnails = new StampCount[pageSize];
        	
        	try {
        		// parse xml
	    		parser.setInput(new StringReader(response.getBody()));
	    		
	    		int eventType = parser.getEventType();
	    		
	    		while (eventType != XmlPullParser.END_DOCUMENT) {
	    			if(eventType == XmlPullParser.START_TAG){
	    				currentTagName = parser.getName();  
	    				
	    				if (currentTagName.equals("total_count"))
	    					this.totalCount = parser.nextText();
	    				else if (currentTagName.equals("total_page"))
	    					this.totalPages = Integer.parseInt(parser.nextText());
	    				else if (currentTagName.equals("this_page"))
	    					this.currentPage = Integer.parseInt(parser.nextText());
	    				else if (currentTagName.equals("start_count"))
	    					Integer.parseInt(parser.nextText());
	    				else if (currentTagName.equals("end_count"))
	    					Integer.parseInt(parser.nextText());
	    				else if (currentTagName.equals("sp_id"))
	    					sp_ids[currentPosition] = parser.nextText();
	    				else if (currentTagName.equals("sp_name"))
	    					sp_names[currentPosition] = parser.nextText();
	    				else if (currentTagName.equals("sz_thumbnail_file"))
	    					szThumbnailFiles[currentPosition] = parser.nextText();
	    				else if (currentTagName.equals("sz_count"))
	    					szCounts[currentPosition] = parser.nextText();
	    			} else if (eventType == XmlPullParser.END_TAG) {
	    				if (parser.getName().equals("item")) {
	    					// A StampDetail is built only at a closing item tag, from the values
	    					// its child tags stored in the current slot.
	    					StampDetail corner = new StampDetail();
	    					corner.setId(sp_ids[currentPosition]);
	    					// The name carries sp_name and sz_count, which refreshView shows
	    					// as the corner's label text.
	    					corner.setName(sp_names[currentPosition] + " (" + szCounts[currentPosition] + "件)");
	    					
	    					corners.add(corner);
	    					
	    					currentPosition++;
	    				}
	    			}
		        	
	    			// 次のイベントに進む
	    			eventType = parser.next();
	    		}
	    		
			} catch (Exception e) {
				// A parse failure ends the loop, but items already added to corners stay and are
				// shown.
				e.printStackTrace();
			}

        	// Get Base64 encoded thumbnails
        	if (szThumbnailFiles.length > 0) {
        		int i=0;
        		
        		// stops at the first item without a thumbnail file
        		for (i=0; i < szThumbnailFiles.length && szThumbnailFiles[i] != null; i++) {
    				// get thumbnail
        			thumbnails[i] = api.getThumbnail(szThumbnailFiles[i]);
        			// Thumbnail i is stored on corners.get(i), which works because items were
        			// added in the same order their slots were filled.
        			transform.transformThumbnail(thumbnails[i]);
        			
        			// parse xml
        			String encodedImage = "";
        			
        			// An empty thumbnail body leaves that item without a thumbnail, so refreshView
        			// skips the item.
        			if (thumbnails[i].getBody().length() > 0) {
        				parser = Xml.newPullParser();
        	        
        				try {
        					// parse xml
        					parser.setInput(new StringReader(thumbnails[i].getBody()));
        	    		
	        	    		int eventType = parser.getEventType();
	        	    		
	        	    		while (eventType != XmlPullParser.END_DOCUMENT) {
	        	    			if(eventType == XmlPullParser.START_TAG){
	        	    				currentTagName = parser.getName();
	        	    				
	        	    				// Only the text of the data tag is kept; if there are several,
	        	    				// the last one wins.
	        	    				if (currentTagName.equals("data")) {
	        	    					encodedImage = parser.nextText();
	        	    				}
	        	    			}
	        	    			
	        		        	// 次のイベントに進む
	        	    			eventType = parser.next();
	        	    		}
        			
        				} catch (Exception e) {
        					e.printStackTrace();
        				}
        				
        				// Extract image source
	        			if (encodedImage.length() > 0) {
	        				// The first six characters are dropped before the rest is treated as
	        				// Base64.
	        				String cleanedData = encodedImage.substring(6);

	        				// padding
	        				int k = cleanedData.length() % 4;
	        				if (k != 0) {
	        					for (int m = 0; m < 4 - k; m++) {
	        						cleanedData = cleanedData.concat("=");
	        					}
	        				}
	        				
	        				// refreshView later decodes this string into the list thumbnail.
	        				corners.get(i).setThumbnail(cleanedData);
	        			}
        			}
        		}
        	}
        } 
	}
	
	/**
	 * This and the overrides below return fixed values for the StampBaseActivity hooks:
	 * navigation, home button, custom title and menu button are all on, title and layout come from
	 * the named resources, and tab 1 is selected.
	 */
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
		return R.string.title_activity_corners;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.cornerlist;
	}
	
	@Override
	protected int getSelectedTab() {
		return 1;
	}
}
