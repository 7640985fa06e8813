/*
 * Shows one page of stamps for a parent or sub-category, with paging, a sub-category spinner, a
 * sort spinner, keyword search and favorite toggles. onCreate reads the category ids, keyword,
 * filter and sort from the intent extras, builds the views and calls startLoad, which runs
 * StampLoadTask unless the loading flag is set. The task's background step restores the category
 * key/name tables from a preference or from the API, then calls fetchStamps. fetchStamps searches
 * by parent or sub-category depending on listMode, parses the XML reply into stampItems and the
 * paging fields, and then fetches each thumbnail. onPostExecute calls renderStamps on the main
 * thread, which rebuilds the page buttons, the count label and a grid of four thumbnails per row.
 * Spinner choices, page buttons and searches change the shared fields (listMode, ids, keyword,
 * sortOrder, currentPage) and start another load.
 */
package jp.velrorio.android.stampdeco;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import jp.velrorio.android.stampdeco.api.StampDecoApiClient;
import jp.velrorio.android.stampdeco.api.StampTransform;
import jp.velrorio.android.stampdeco.model.StampBrand;
import jp.velrorio.android.stampdeco.model.StampCount;
import jp.velrorio.android.stampdeco.model.StampMeta;
import jp.velrorio.android.stampdeco.util.StampUtils;

/**
 * The fields below are shared between the main thread and StampLoadTask's background step. The
 * task writes the category tables, stampItems and the paging totals, and renderStamps reads them
 * afterwards.
 */
public class CategoryDetailActivity extends StampBaseActivity {
    private StampCount stampResponse;
    /**
     * Holds one thumbnail reply per stamp slot of the current page, indexed like szThumbnailFiles
     * in fetchStamps. It is recreated on each accepted search reply.
     */
    private StampCount[] thumbnailResponses;
    private StampCount categoryResponse;
    private ScrollView scrollView;
    private LinearLayout pageButtonContainer;
    /**
     * Numbered page buttons in page order, so page n sits at index n - 1. renderStamps keeps this
     * list in step with pageButtonContainer's children.
     */
    private ArrayList<Button> pageButtons;
    private Button nextPageButton;
    private Button prevPageButton;
    private LayoutInflater inflater;
    
    private String selectedCategoryId;
    private String selectedCategoryName;
    private String subCategoryId;
    /**
     * 1 searches by selectedCategoryId, the parent category; any other value searches by
     * subCategoryId. It is set in onCreate and by the category spinner.
     */
    private int listMode;
    private List<StampMeta> stampItems;
    /**
     * Spinner entries taken from the intent. A spinner position is used directly as an index into
     * this list.
     */
    private List<StampBrand> recommendEntities;
    private Spinner categorySpinner;
    private TextView countLabel;
    
    /**
     * Parallel to categoryNames. Slot 0 is the fixed entry with key "0", and parsed categories
     * fill the slots from 1 onward, up to categorySlots in total.
     */
    private String[] categoryKeys;
    private String[] categoryNames;
    /**
     * Parallel arrays over the current page's stamps, in stampItems order. They are handed to
     * StampDetailActivity.
     */
    private String[] stampIds;
    private String[] stampCiphers;
    private String[] stampCategories;
    /**
     * 1 while a StampLoadTask is running, 0 otherwise. startLoad starts no new task while it is 1.
     */
    int loading = 0;
    
    private String keyword;
    /**
     * Sent as the category argument of the search; it is "0" when the intent has no sz_category.
     */
    private String categoryFilter;
    private String sortOrder;
    /**
     * Number of stamps requested per page. It also sizes the per-page parsing arrays in
     * fetchStamps.
     */
    private int pageSize = 12;
    /**
     * Length of the category arrays: slot 0 plus room for three parsed categories.
     */
    private int categorySlots = 4;
    
    /**
     * Kept as the text from total_count, because it is only displayed.
     */
    private String totalCount = "0";
    private int totalPages = 0;
    /**
     * 1-based. Both this and totalPages are overwritten from total_page and this_page of each
     * parsed reply.
     */
    private int currentPage = 1;
    
    /**
     * スピナーイベント登録（プルダウンによるカテゴリの絞込）
     */
    AdapterView.OnItemSelectedListener categorySpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Reacts only to the category spinner.
            if(parent.getId() == R.id.categorySpinner){
                // Item 0 of the spinner stands for the parent category, so its id becomes the
                // category id. Any other item is a sub-category.
                if(position==0){
                    listMode = 1;
                    selectedCategoryId = recommendEntities.get(position).getId();
                }else{
                    listMode = 2;
                    subCategoryId = recommendEntities.get(position).getId();
                }
                // Clears the page buttons so that renderStamps rebuilds them for the new result.
                // The list then restarts from page 1, scrolled to the top.
                pageButtonContainer.removeAllViewsInLayout();
                pageButtonContainer.invalidate();
                pageButtons = null;
                pageButtons = new ArrayList<Button>();
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                currentPage = 1;
                startLoad();
                countLabel.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * ページング処理用のイベント登録
     */
    View.OnClickListener pageClickListener = new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            // The fixed buttons set currentPage directly. First and last go to 1 and totalPages,
            // while next and previous stay within 1..totalPages.
            if(v.getId() == R.id.firstPageButton){
                currentPage = 1;
            }else if(v.getId() == R.id.lastPageButton){
                currentPage = totalPages;
            }else if(v.getId() == R.id.nextPageButton){
                currentPage = (currentPage >= totalPages)? currentPage : currentPage + 1;
            }else if(v.getId() == R.id.preFirstPageButton){
                currentPage = (currentPage > 1)? currentPage - 1 : 1;
            } else {
                // Any other view is a numbered page button whose tag holds its page number, set in
                // renderStamps; e.g. tag 3 loads page 3.
                currentPage = Integer.parseInt(v.getTag().toString());
            }
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            // currentPage is changed before startLoad is called. If a load is already running,
            // startLoad starts nothing.
            CategoryDetailActivity.this.startLoad();
          }
    };
    
    /**
     * スタンプタップイベント登録
     */
    View.OnClickListener stampClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the stamp's index in stampItems, set in renderStamps. The same index is
            // sent as show_stamp_number, pointing into the list arrays passed along with it.
            StampMeta stamp = CategoryDetailActivity.this.stampItems.get(Integer.parseInt(v.getTag().toString()));
            Intent intent = new Intent(CategoryDetailActivity.this, StampDetailActivity.class);
            intent.putExtra("sz_id", stamp.getId());
            intent.putExtra("sz_cipher", stamp.getCipher());
            // Carries StampUtils.lookupByKey's result for the stamp's category key over the
            // categoryKeys and categoryNames arrays.
            intent.putExtra("sz_category", StampUtils.lookupByKey(categoryKeys, categoryNames, stamp.getCategory()));
            intent.putExtra("show_stamp_number", Integer.parseInt(v.getTag().toString()));
            intent.putExtra("sz_id_list", stampIds);
            intent.putExtra("sz_cipher_list", stampCiphers);
            intent.putExtra("sz_category_list", stampCategories);
            intent.putExtra("category_key_list", categoryKeys);
            intent.putExtra("category_name_list", categoryNames);
            intent.putExtra("sp_name", "ビッグスタンプデコ");
            startActivity(intent);
        }
     };
    
     /**
      * お気に入りボタン追加イベント登録
      */
     View.OnClickListener favoriteClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             Button button = (Button) v;
             // The tag holds the stamp id. The saved favorite flag is flipped between 1 and 0, and
             // the button's selected state is set to match.
             if(StampUtils.isFavorite(CategoryDetailActivity.this.getApplicationContext(), v.getTag().toString())){
                 button.setSelected(false);
                 StampUtils.setFavorite(CategoryDetailActivity.this.getApplicationContext(), v.getTag().toString(), 0);
             }else{
                 button.setSelected(true);
                 StampUtils.setFavorite(CategoryDetailActivity.this.getApplicationContext(), v.getTag().toString(), 1);
             }
         }
     };

    /**
     * スピナーイベント登録（プルダウンによるソート順の絞込）
     */
     AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {

         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
             // Only records the new sort key; nothing is reloaded here, so the choice takes effect
             // on the next search, page change or category change.
             if(parent.getId() == R.id.spinner_search){
                 sortOrder = StampUtils.getSortKey(CategoryDetailActivity.this, position);
             }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
     };

    /* (非 Javadoc)
     * @see jp.velrorio.android.stampdeco.StampBaseActivity#initViews()
     */
    @Override
    protected void initViews() {
        super.initViews();

        //スピナー
        spinner.setAdapter(StampUtils.createSortAdapter(this));
        spinner.setOnItemSelectedListener(sortSpinnerListener);
        // Selects the spinner entry that matches the "sort" extra. This runs inside
        // super.onCreate, before onCreate sets sortOrder, so the extra is read here.
        spinner.setSelection(StampUtils.getSortKeyPosition(this, getIntent().getStringExtra("sort")));
    }

    /**
     * 絞込用のカテゴリを取得する
     */
     protected void loadCategories() {
         //連携
         StampDecoApiClient apiClient = new StampDecoApiClient(this);
         StampTransform transform = new StampTransform();
         
         // カテゴリの取得
         categoryResponse = apiClient.listDefault();
         transform.transformCategoryList(categoryResponse);
         // Only a reply with result code "0" and a non-empty body is parsed. Otherwise
         // categoryKeys and categoryNames keep their previous values.
         if(categoryResponse.getResultCode().equals("0") && categoryResponse.getBody().length() > 0){ 
             XmlPullParser parser = Xml.newPullParser();
             int count = 0;
             
             // New arrays replace the old ones. Slot 0 is the fixed entry with key "0", so the
             // n-th parsed item goes to slot n.
             categoryKeys = new String[categorySlots];
             categoryNames = new String[categorySlots];
             categoryKeys[0] = "0";
             categoryNames[0] = "全て";
             String categoryLabel = "";
             try{
                 parser.setInput(new StringReader(categoryResponse.getBody()));
                 int eventType = parser.getEventType();                     
                 while (eventType != XmlPullParser.END_DOCUMENT) {
                     if (eventType == XmlPullParser.START_TAG) {
                         if(parser.getName().equals("ca1_id")){
                             // count + 1 skips slot 0. The ca1_id and ca1_name of one item land in
                             // the same slot, and the closing item tag moves count on to the next
                             // slot.
                             categoryKeys[count + 1] = parser.nextText();
                         }else if(parser.getName().equals("ca1_name")){
                             categoryNames[count + 1] = parser.nextText();
                         }
                     } else if (eventType == XmlPullParser.END_TAG) {
                         if(parser.getName().equals("item")){
                             // Builds the id__name__ text that doInBackground splits back; e.g.
                             // items 10/A and 20/B give "10__A__20__B__".
                             categoryLabel += categoryKeys[count + 1] + "__" + categoryNames[count + 1] + "__";
                             count++;
                         }
                     }
                     eventType = parser.next();
                 }
                 // Saved only after the whole body has been parsed; an exception during parsing
                 // skips the save.
                 putPreference("m_category", categoryLabel);
             }catch(Exception e) {
                 e.printStackTrace();
             }
         }
     }

    /**
     * スタンプ検索のリクエストを発行する
     */
    private void startLoad(){
        // showRestartDialog runs on every call, even when a load is in progress and no new task is
        // started.
        showRestartDialog();
        if(loading == 0){
            showProgress();
            Uri.Builder builder = new Uri.Builder();
            // The empty Uri.Builder is the task's argument; the search values come from the
            // activity's fields.
            new StampLoadTask(this).execute(builder);
        }
    }
 
     /**
      * 取得したスタンプレスポンスを表示
      */
     protected void renderStamps(){
         // Does nothing while stampItems is null, that is, before fetchStamps has first run.
         if(stampItems!=null){
             stampIds = null;
             stampCiphers = null;
             stampCategories = null;
             // Rebuilt on each call so that the arrays sent to the detail screen match the current
             // stampItems by index.
             stampIds = new String[stampItems.size()];
             stampCiphers = new String[stampItems.size()];
             stampCategories = new String[stampItems.size()];
             // スタンプのデータからID・暗号・カテゴリを切り出して詳細画面に渡す
             for(int i=0;i<stampItems.size();i++){
                 StampMeta item = stampItems.get(i);
                 stampIds[i] = item.getId();
                 stampCiphers[i] = item.getCipher();
                 stampCategories[i] = item.getCategory();                 
             }
             
             // ページングボタン生成
             if(pageButtonContainer.getChildCount()!=totalPages){
                 pageButtonContainer.removeAllViews();
                 pageButtons.clear();
                 for(int i=1;i<=totalPages;i++){
                     View buttonItem = inflater.inflate(R.layout.parts_paging_button, null);
                     Button button = (Button) buttonItem.findViewById(R.id.pagingButton);
                     button.setText(i + "");
                     // The tag is the page number that pageClickListener reads back.
                     button.setTag(i);
                     button.setOnClickListener(pageClickListener);
                     // The button for the current page is disabled to mark it.
                     if(i == currentPage){
                         button.setEnabled(false);                                
                     }else{
                         button.setEnabled(true);                                
                     }
                     pageButtonContainer.addView(buttonItem);
                     pageButtons.add(button);
                 }
                 ((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo(0, 0);
             }else{ //既にボタンがある場合は選択状態だけ切り替える。
                 for(int i=1;i<=totalPages;i++){
                    Button pageButton = pageButtons.get(i - 1);
                    if(pageButton != null){
                        if(i == currentPage){
                            pageButton.setEnabled(false);                                
                        }else{
                            pageButton.setEnabled(true);                                
                        }
                    }
                 }
                 ((HorizontalScrollView)pageButtonContainer.getParent()).scrollTo((currentPage - 3) * StampUtils.dpToPx(getApplicationContext(), 40.0F), 0);
             }

             // ページング用のボタン有効化処理
             if(currentPage <= 1){
                 prevPageButton.setEnabled(false);
             }else{
                 prevPageButton.setEnabled(true);
             }
             if(currentPage < totalPages){
                 nextPageButton.setEnabled(true);
             }else{
                 nextPageButton.setEnabled(false);
             }

             // 件数情報表示
             if(keyword != null && keyword.length()>0){
                 countLabel.setText("全 " + totalCount + " 件 / " +
                         StampUtils.getSortNameByKey(this, sortOrder) + " / " + keyword);
             }else{
                 countLabel.setText("全 " + totalCount + " 件 / " +
                         StampUtils.getSortNameByKey(this, sortOrder));
             }
             
             // 該当件数がない場合、該当ナシメッセージの表示
             LinearLayout noneLayout = (LinearLayout)findViewById(R.id.noneLayout);
             // The empty message appears whenever the page has no stamps, including after a
             // rejected reply, because fetchStamps then leaves stampItems empty.
             if(stampItems.size()==0){
                 noneLayout.setVisibility(View.VISIBLE);
             }else{
                 noneLayout.setVisibility(View.GONE);
             }
              
             // スタンプサムネイルの生成
             LinearLayout listLayout = (LinearLayout)findViewById(R.id.categoryDetailList);
             LinearLayout lineLayout = null;
             listLayout.removeAllViews();
             for(int i=0;i<stampItems.size();i++){
                 try{
                     // A new row starts at every fourth stamp: 0, 4, 8, and so on.
                     if(i % 4 == 0){
                         lineLayout = new LinearLayout(this);
                         lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                         lineLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                         LinearLayout.LayoutParams lineLayoutParam = new LinearLayout.LayoutParams(
                                 LinearLayout.LayoutParams.FILL_PARENT,
                                 LinearLayout.LayoutParams.WRAP_CONTENT);
                         lineLayoutParam.setMargins(0, StampUtils.dpToPx(this, 10.0F), 0, StampUtils.dpToPx(this, 10.0F));
                         lineLayout.setLayoutParams(lineLayoutParam);
                     }
                     
                     // A spacer goes between rows, so one is added before each row except the
                     // first. For 6 stamps: the row for 0–3 is added at i = 3, the spacer at i =
                     // 4, and the second row at i = 5.
                     if(i >= 4 && i % 4 == 0){
                         View space = inflater.inflate(R.layout.parts_space_layout, null);
                         listLayout.addView(space);
                     }
                     
                     View stampItem = inflater.inflate(R.layout.parts_stamp_layout, null);
                     StampMeta stamp = stampItems.get(i);
                     String data = stamp.getThumbnail();
                     // The thumbnail string set in fetchStamps is treated as Base64 image data.
                     byte[] imageBuffer = Base64.decode(data, Base64.DEFAULT);
                     InputStream istream = new ByteArrayInputStream(imageBuffer);
                     Bitmap image = BitmapFactory.decodeStream(istream);
                     // Scales both sides to thumbnailSizeDp, converted to pixels, without
                     // filtering. If the thumbnail data is missing or not a decodable image, an
                     // exception is thrown and caught below, so that stamp is skipped.
                     image = Bitmap.createScaledBitmap(image, StampUtils.dpToPx(this, thumbnailSizeDp), StampUtils.dpToPx(this, thumbnailSizeDp), false);
                     ImageButton imageBtn = (ImageButton) stampItem.findViewById(R.id.imageButton);
                     // Glide shows the scaled bitmap in the image button with a cross-fade.
                     com.bumptech.glide.Glide.with(this).load(image).apply(new com.bumptech.glide.request.RequestOptions()).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageBtn);
                     // The index into stampItems, which stampClickListener reads back.
                     imageBtn.setTag(i);
                     imageBtn.setOnClickListener(stampClickListener);
                     
                     Button favoriteButton = (Button) stampItem.findViewById(R.id.favoriteButton);
                     // The tag is the stamp id read by favoriteClickListener. The selected state
                     // is read from the saved flag each time the list is drawn.
                     favoriteButton.setTag(stamp.getId());
                     favoriteButton.setOnClickListener(favoriteClickListener);
                     if(StampUtils.isFavorite(this, stamp.getId())){
                         favoriteButton.setSelected(true);                         
                     }else{
                         favoriteButton.setSelected(false);
                     }
                         
                     lineLayout.addView(stampItem);
                 }catch(Exception e){
                     e.printStackTrace();
                 }
                 
                 // A row is added to the list once it holds 4 stamps (i % 4 == 3), or when the
                 // last stamp is reached. This is how a short final row still gets shown, also
                 // when one of its stamps was skipped.
                 if(i % 4 == 3 || stampItems.size() == i + 1){
                     listLayout.addView(lineLayout);
                 }
             }
         }
     }

     /**
      * サムネイル画像取得用の非同期通信処理ブロック
      */
     public class StampLoadTask extends AsyncTask<Uri.Builder, Void, String> {

         /**
          * The activity argument is not kept; as an inner class, the task works on the enclosing
          * activity's fields.
          */
         public StampLoadTask(Activity activity) {
         }

          @Override
          protected String doInBackground(Uri.Builder... params) {
             // Marks a load in progress; onPostExecute clears it.
             loading = 1;
             
             // カテゴリ情報をプレファレンスから取得する
             String categoryLabel = getPreference("m_category");

             // もしプレファレンスのデータが生成されていない場合はAPI経由で取得する
             if( categoryLabel != null && categoryLabel.length() >= 1){
                // Restores the tables from the stored id__name__ text. Even split parts are ids
                // and odd parts are names, both shifted one slot past slot 0. For example,
                // "10__A__20__B__" splits into 10, A, 20, B, because split drops trailing empty
                // strings, giving keys[1]=10 and names[2]=B.
                String[] splitCategory = categoryLabel.split("__");
                categoryKeys = new String[categorySlots];
                categoryNames = new String[categorySlots];
                categoryKeys[0] = "0";
                categoryNames[0] = "全て";
                for(int i=0;i < splitCategory.length;i++){
                    if(i % 2 == 0){
                        categoryKeys[i / 2 + 1] = splitCategory[i];
                    }else{
                        categoryNames[i / 2 + 1] = splitCategory[i];
                    }
                }
             }else{
                 // With no stored text, the API is asked only if the tables have never been
                 // filled.
                 if(categoryKeys == null){
                     loadCategories();
                 }
             }
             
             // スタンプ情報の取得
             if(listMode == 1){
                 fetchStamps(selectedCategoryId, keyword, categoryFilter, sortOrder, currentPage);    
             }else{
                 fetchStamps(subCategoryId, keyword, categoryFilter, sortOrder, currentPage);            
             }         
             // The result is not used; onPostExecute reads the fields that fetchStamps filled.
             return null;
         }


         /**
          * doInBackgroundの処理実行後に呼び出される
          */
         @Override
         protected void onPostExecute(String result) {
             // スタンプ表示
             renderStamps();
             // Runs on the main thread after doInBackground. loading is reset last, so a new load
             // can start only once the page has been drawn.
             dismissProgress();
             loading = 0;
         }
    }

    /**
     * スタンプ検索のリクエストを発行
     */
    protected void fetchStamps(String categoryId, String keyword, String category, String sortOrder, int page){
        
        stampItems = null;
        stampItems = new ArrayList<StampMeta>();
        
        // 連携
        StampDecoApiClient apiClient = new StampDecoApiClient(this);
        StampTransform transform = new StampTransform();
        
        // Mode 1 searches by parent category and any other mode by sub-category. Both calls ask
        // for the given page with pageSize results.
        if(listMode == 1){
            stampResponse = apiClient.searchByCa2(categoryId, keyword, category, sortOrder, page, pageSize);
        }else{
            stampResponse = apiClient.searchByCa3(categoryId, keyword, category, sortOrder, page, pageSize);            
        }
        transform.transformStampList(stampResponse);
        // The response is parsed only when the result code is "0" and the body is non-empty.
        // Otherwise stampItems stays empty, and totals and currentPage keep their old values.
        if(stampResponse.getResultCode().equals("0") && stampResponse.getBody().length() > 0){ 
            XmlPullParser parser = Xml.newPullParser();
            int count = 0;

            // Per-item fields are collected in arrays indexed by count, the number of closed item
            // tags so far. At most pageSize items fit.
            String[] szIds = new String[pageSize];
            String[] szThumbnailFiles = new String[pageSize];
            String[] szCiphers = new String[pageSize];
            String[] szCategories = new String[pageSize];
            thumbnailResponses = new StampCount[pageSize];
            try{
                parser.setInput(new StringReader(stampResponse.getBody()));
                int eventType = parser.getEventType();                     
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        // Paging fields update the activity directly, so this_page can move
                        // currentPage to whatever page the reply reports.
                        switch(parser.getName()){
                        case "total_count":
                            totalCount = parser.nextText();
                            break;
                        case "total_page":
                            totalPages = Integer.parseInt(parser.nextText());
                            break;
                        case "this_page":
                            currentPage = Integer.parseInt(parser.nextText());
                            break;
                        case "start_count":
                            // 値は使わないが数値として検証する
                            Integer.parseInt(parser.nextText());
                            break;
                        case "end_count":
                            Integer.parseInt(parser.nextText());
                            break;
                        case "sz_id":
                            szIds[count] = parser.nextText();
                            break;
                        case "sz_thumbnail_file":
                            szThumbnailFiles[count] = parser.nextText();
                            break;
                        case "sz_cipher":
                            szCiphers[count] = parser.nextText();
                            break;
                        case "sz_category":
                            szCategories[count] = parser.nextText();
                            break;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Each closing item tag turns the fields gathered at index count into a
                        // StampMeta. Its thumbnail is filled in later from szThumbnailFiles.
                        if(parser.getName().equals("item")){
                            StampMeta element = new StampMeta();
                            //スタンプのID・暗号・カテゴリを格納
                            element.setId(szIds[count]);
                            element.setCipher(szCiphers[count]);
                            element.setCategory(szCategories[count]);
                            stampItems.add(element);
                            count++;
                        }
                    }
                    eventType = parser.next();
                }
            }catch(Exception e) {
                // An exception ends parsing. Items closed before it stay in stampItems, and the
                // thumbnail loop below still runs.
                e.printStackTrace();
            }
            
            // Thumbnails are fetched in item order and stop at the first slot with no file name.
            // Index i of szThumbnailFiles matches stampItems.get(i).
            if(szThumbnailFiles.length > 0){
                for(int i=0; i<szThumbnailFiles.length; i++){
                    if(szThumbnailFiles[i]==null){
                        break;
                    }
                    
                    // サムネイル画像取得処理
                    thumbnailResponses[i] = apiClient.getThumbnail(szThumbnailFiles[i]);
                    transform.transformThumbnail(thumbnailResponses[i]);
                    String szThumbnail = "";
                    // Only a non-empty reply is parsed. If several data elements appear, the last
                    // one's text wins.
                    if(thumbnailResponses[i].getBody().length() > 0){
                        // サムネイルの展開処理 
                        parser = Xml.newPullParser();
                        int eventType;
                        try{
                            parser.setInput(new StringReader(thumbnailResponses[i].getBody()));
                            eventType = parser.getEventType();                     
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    if(parser.getName().equals("data")){
                                        szThumbnail = parser.nextText();
                                    }
                                }
                                eventType = parser.next();
                            }
                        }catch(Exception e) {
                            e.printStackTrace();
                        }
                        
                        //画像URIの補正処理
                        if(szThumbnail.length() > 0){
                            // Drops the first six characters, then pads with "=" to a multiple of
                            // four for Base64 decoding. For example, 10 characters left gives 10 %
                            // 4 = 2, so two are appended; 12 gives 0, so none are.
                            szThumbnail = szThumbnail.substring(6);
                            int padLength = szThumbnail.length() % 4;
                            if(padLength != 0){
                                for(int j = 0;j < 4 - padLength;j++){
                                    szThumbnail = szThumbnail.concat("=");                    
                                }
                            }
                            // A stamp without a usable thumbnail keeps no thumbnail string, and
                            // renderStamps then leaves it out when decoding fails.
                            stampItems.get(i).setThumbnail(szThumbnail);
                        }
                    }                
                }            
            }
        }
    }

     /**
      * Fixed answers to StampBaseActivity's hooks: navigation, home button, custom title and menu
      * button are all switched on. The title and layout resources are set, and tab 1 is marked as
      * selected.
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
     protected int getTitleResId(){
         return R.string.app_name;
     }
     
     @Override
     protected int getLayoutResId(){
         return R.layout.fragment_category_detail;
     }

     @Override
     protected int getSelectedTab(){
         return 1;         
     }

     /**
      * インテントから渡された値を元にビューを設定
      */
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);

         // Missing extras get defaults: an empty name and keyword, category filter "0" and sort
         // "new". ca2_id and ca3_id may stay null.
         Intent intent = getIntent();
         selectedCategoryId = intent.getStringExtra("ca2_id");
         if(intent.getStringExtra("ca2_name")!=null){
             selectedCategoryName = intent.getStringExtra("ca2_name");                
         }else{
             selectedCategoryName = "";
         }
         subCategoryId = intent.getStringExtra("ca3_id");
         if(intent.getStringExtra("keyword")!=null){
             keyword = intent.getStringExtra("keyword");
         }else{
             keyword = "";
         }
         if(intent.getStringExtra("sz_category")!=null){
             categoryFilter = intent.getStringExtra("sz_category");
         }else{
             categoryFilter = "0";
         }
         if(intent.getStringExtra("sort")!=null){
             sortOrder = intent.getStringExtra("sort");
         }else{
             sortOrder = "new";
         }
         // Unchecked cast of a Serializable extra. It is null when the extra is absent, and the
         // spinner code and findCategoryIndex both check for that.
         recommendEntities = (List<StampBrand>) intent.getSerializableExtra("recommend_entity_list");

         // イベント送信
         StampUtils.trackEvent(this.getApplicationContext(),"CATEGORY_LIST", "DISPLAY",
                 "[" + selectedCategoryId + ":" + selectedCategoryName + "]", null);

         //ヘッダー部
         this.setTitleText(selectedCategoryName);
         
         // A parent category id selects mode 1; without one, the list is by sub-category (mode 2).
         if(selectedCategoryId!=null){
             listMode = 1;
         }else{
             listMode = 2;
         }

         // ビューの初期化
         scrollView = (ScrollView) findViewById(R.id.scrollView);
         pageButtonContainer = (LinearLayout)findViewById(R.id.pageButtonContainer);
         pageButtons = new ArrayList<Button>();
         Button firstPageButton = (Button)findViewById(R.id.firstPageButton);
         Button lastPageButton = (Button)findViewById(R.id.lastPageButton);
         nextPageButton = (Button)findViewById(R.id.nextPageButton);
         prevPageButton = (Button)findViewById(R.id.preFirstPageButton);

         firstPageButton.setOnClickListener(pageClickListener);
         lastPageButton.setOnClickListener(pageClickListener);
         nextPageButton.setOnClickListener(pageClickListener);
         prevPageButton.setOnClickListener(pageClickListener);
         categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
         countLabel = (TextView) findViewById(R.id.countLabel);

         // スピナーの操作
         ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item);

         // Spinner entries are the entity names, in list order.
         if(recommendEntities != null){
             for(int i=0;i < recommendEntities.size(); i++){
                 StampBrand brand = recommendEntities.get(i);
                 if(brand != null){
                     // Compares references, not content, so only the exact "" instance is skipped.
                     // Entries whose name is null would be added.
                     if(brand.getName() != ""){
                         adapter.add(brand.getName());                     
                     }
                 }
             }             
         }

         // スピナーイベントの登録
         categorySpinner.setOnItemSelectedListener(categorySpinnerListener);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
         categorySpinner.setAdapter(adapter);

         // Picks the spinner entry whose id equals the sub-category id, or falls back to 0.
         categorySpinner.setSelection(findCategoryIndex());
         
         // スタンプ初期読み込み
         startLoad();
     }

     /**
      * 指定したカテゴリを初期選択する
      */
     private int findCategoryIndex() {
         if(recommendEntities != null){
             for(int i=0;i < recommendEntities.size(); i++){
                 // The first match wins, and a null id here would throw.
                 if(recommendEntities.get(i).getId().equals(subCategoryId)){
                     return i;
                 }
             }
         }
         // Also the result when subCategoryId is null, since equals(null) is false; the first
         // entry is then selected.
         return 0;
     }

    @Override
    public void onResume() {
        // Redraws from the last loaded data without a new request, so favorite states are read
        // from storage again.
        super.onResume();

        // スタンプ表示
        this.renderStamps();
    }

    @Override
    protected void onSearchClicked() {
        // ページングボタンを破棄して1ページ目から再検索
        pageButtonContainer.removeAllViewsInLayout();
        pageButtonContainer.invalidate();
        pageButtons = null;
        pageButtons = new ArrayList<Button>();
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        currentPage = 1;
        // Only the keyword changes. listMode, the category ids and sortOrder keep their current
        // values, so the search stays within the chosen category and sort.
        keyword = searchField.getText().toString();
        startLoad();
        countLabel.requestFocus();
    }
}
