/*
 * Wraps one writable SQLite database behind read and write calls for four tables: favorites,
 * gallery items, history and campaigns. open must run before anything else, because it builds the
 * helper and stores the database that every other method uses, and close releases it through the
 * helper. Writes insert or replace a row stamped with datetime('now') and delete_flag 0. Removals
 * only set delete_flag to 1, so every read filters on delete_flag = 0 and removed rows never come
 * back from a read. Reads walk a cursor into model objects, print and swallow any exception, and
 * return whatever was collected up to that point.
 */
package jp.velrorio.android.stampdeco.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.velrorio.android.stampdeco.model.StampLabel;
import jp.velrorio.android.stampdeco.model.StampLayout;
import jp.velrorio.android.stampdeco.model.StampNote;
import jp.velrorio.android.stampdeco.model.StampTag;

/**
 * データベース操作を行うクラス
 *
 */
@SuppressLint("SimpleDateFormat")
public class StampDatabase {
	
	/**
	 *  t_favorite
	 */
	public final static String F_SZID = "sz_id";
	public final static String F_USECOUNT = "use_count";
	public final static String F_DATE = "date";
	public final static String F_DELFLG = "delete_flag";
	public final static String F_TABLE = "t_favorite";
	/**
	 * The favorite reads take values by position (0 sz_id, 1 use_count, 2 date, 3 delete_flag), so
	 * reordering this array changes which setter receives each column.
	 */
	public final static String[] favoriteColumns = {
	    F_SZID,
	    F_USECOUNT,
	    F_DATE,
	    F_DELFLG
	};
	
	/**
	 *  t_gallery
	 */
	public final static String G_PATH = "path";
	public final static String G_DATE = "date";
	public final static String G_DELFLG = "delete_flag";
	public final static String G_TABLE = "t_gallery";
	public final static String[] galleryColumns = {
	    G_PATH,
	    G_DATE,
	    G_DELFLG
	};	
	
	/**
	 *  t_history
	 */
	public final static String H_SZID = "sz_id";
	public final static String H_DATE = "date";
	public final static String H_DELFLG = "delete_flag";
	public final static String H_TABLE = "t_history";
	public final static String[] historyColumns = {
	    H_SZID,
	    H_DATE,
	    H_DELFLG
	};
	
	/**
	 * t_campaign
	 */
	public final static String N_CAMPAIGNCODE = "cp_id";
	public final static String N_CAMPAIGNAUTHID = "cp_auth_id";
	public final static String N_CAMPAIGNAUTHTOKEN = "cp_auth_token";
	public final static String N_INPUTCAMPAIGNCODE = "input_cp_code";
	public final static String N_DATE = "date";
	public final static String N_DELFLG = "delete_flag";
	public final static String N_TABLE = "t_campaign";
	/**
	 * getCampaign reads positions 0, 1, 2, 4 and 5 of this array, so its order must stay in step
	 * with those indexes.
	 */
	public final static String[] campaignColumns = {
	   N_CAMPAIGNCODE,        
	   N_CAMPAIGNAUTHID,        
	   N_CAMPAIGNAUTHTOKEN,        
	   N_INPUTCAMPAIGNCODE,        
	   N_DATE,
	   N_DELFLG
	};
	
	/**
	 * Kept only so open can build the helper from it.
	 */
	private Context context;
    private StampDatabaseHelper helper;
    /**
     * Null until open runs; every query and write goes through this field.
     */
    private SQLiteDatabase database;
    
    /**
     * コンストラクタ
     */
    public StampDatabase(Context pContext) {
    	this.context = pContext;
    }
    /**
     * データベースのオープン処理
     */
    public StampDatabase open() throws SQLException {
        helper = new StampDatabaseHelper(context);
        // getWritableDatabase creates the file or upgrades it when needed, by way of the helper's
        // onCreate or onUpgrade.
        database = helper.getWritableDatabase();
        return this;
    }
    
     /**
      * The transaction calls pass straight through to SQLite: changes made between
      * beginTransaction and endTransaction are rolled back unless setTransactionSuccessful was
      * called in between.
      */
     public void beginTransaction(){
          database.beginTransaction();
      }
    
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
	}

	public void endTransaction() {
	      database.endTransaction();
	}
	
    /**
     * データベースのクローズ処理
     */
    public void close() {
        // Closing the helper also closes the database it handed out, so open must run again before
        // any further call.
        helper.close();
    }
    
    
    public ArrayList<StampNote> getAllFavorites(){
        Cursor cursor = null;
        ArrayList<StampNote> result = new ArrayList<StampNote>();

        try{
            // Returns only live rows, sorted by sz_id as text.
            cursor = database.query(F_TABLE, favoriteColumns, F_DELFLG + " = ?", new String[]{"0"}, null, null, F_SZID, null);

            // The loop runs exactly count times, so an empty result gives an empty list even
            // though moveToFirst has nowhere to move.
            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
                StampNote favorite = new StampNote();
                favorite.setId(cursor.getString(0));
                favorite.setSpan(cursor.getInt(1));
                favorite.setAlias(cursor.getString(2));
                favorite.setPosition(cursor.getInt(3));
                result.add(favorite);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
    
    public ArrayList<StampNote> getFavoritesByUseCount(String order){
        Cursor cursor = null;
        ArrayList<StampNote> result = new ArrayList<StampNote>();

        try{
            // order is appended after the column name, so "desc" gives "use_count desc" with the
            // highest counts first, and an empty string leaves SQLite's default ascending order.
            cursor = database.query(F_TABLE, favoriteColumns, F_DELFLG + " = ?", new String[]{"0"}, null, null, F_USECOUNT + " " + order, null);

            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
                StampNote favorite = new StampNote();
                favorite.setId(cursor.getString(0));
                favorite.setSpan(cursor.getInt(1));
                favorite.setAlias(cursor.getString(2));
                favorite.setPosition(cursor.getInt(3));
                result.add(favorite);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
    
    public ArrayList<StampNote> getFavoritesByDate(String order){
        Cursor cursor = null;
        ArrayList<StampNote> result = new ArrayList<StampNote>();

        try{
            // Stored dates have the fixed-width form YYYY-MM-DD HH:MM:SS, so sorting them as text
            // also sorts them by time.
            cursor = database.query(F_TABLE, favoriteColumns, F_DELFLG + " = ?", new String[]{"0"}, null, null, F_DATE + " " + order, null);

            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
                StampNote favorite = new StampNote();
                favorite.setId(cursor.getString(0));
                favorite.setSpan(cursor.getInt(1));
                favorite.setAlias(cursor.getString(2));
                favorite.setPosition(cursor.getInt(3));
                result.add(favorite);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }

        return result;

    }
    
    public StampNote getFavorite(String szId){
        Cursor cursor = null;
        // Starts empty, so a missing or removed sz_id returns this blank StampNote rather than
        // null.
        StampNote result = new StampNote();
        
        try{
            // sz_id is the table's primary key, so at most one row can match.
            cursor = database.query(F_TABLE, favoriteColumns, F_SZID + " = ?" + " and "+ F_DELFLG + " = ?", new String[]{szId, "0"}, null, null, F_SZID, null);
    
            int count = cursor.getCount();
            cursor.moveToFirst();
            
            if(count > 0){
                result.setId(cursor.getString(0));
                result.setSpan(cursor.getInt(1));
                result.setAlias(cursor.getString(2));
                result.setPosition(cursor.getInt(3));
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }

    
    public void addFavorite(String szId){
        // INSERT OR REPLACE keys on the sz_id primary key, so adding an id again, even one removed
        // earlier, overwrites its row with use_count 0, the current UTC time and delete_flag 0.
        String sql = "INSERT OR REPLACE INTO t_favorite (sz_id, use_count, date, delete_flag) VALUES (" 
            + "?, 0, datetime('now'), 0);";    
        database.execSQL(sql, new Object[]{szId});
    }
    
    public void removeFavorite(String szId){
        // Soft delete: the row stays in the table and a later addFavorite revives it. An unknown
        // sz_id updates nothing and raises no error.
        String sql = "update t_favorite set delete_flag = 1 where sz_id = ?;";
        database.execSQL(sql, new Object[]{szId});
    }
    
    public ArrayList<StampLabel> getGalleryItems(){
        Cursor cursor = null;
        ArrayList<StampLabel> result = new ArrayList<StampLabel>();

        try{
            // Newest first by the date written at insert time.
            cursor = database.query(G_TABLE, galleryColumns, G_DELFLG + " = ?", new String[]{"0"}, null, null, G_DATE + " desc", null);

            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
                StampLabel galleryItem = new StampLabel();
                galleryItem.setPath(cursor.getString(0));
                galleryItem.setAlias(cursor.getString(1));
                galleryItem.setPosition(cursor.getInt(2));
                result.add(galleryItem);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
    
    public void addGalleryItem(String path){
        // path is the key, so adding the same path again refreshes its date and clears an earlier
        // removal.
        String sql = "INSERT OR REPLACE INTO t_gallery (path, date, delete_flag) VALUES (" 
            + "?, datetime('now'), 0);";    
        database.execSQL(sql, new Object[]{path});
    }
    
    public void removeGalleryItem(String path){
        String sql = "update t_gallery set delete_flag = 1 where path = ?;";
        database.execSQL(sql, new Object[]{path});
    }
    
    public ArrayList<StampTag> getHistory(){
        Cursor cursor = null;
        ArrayList<StampTag> result = new ArrayList<StampTag>();

        try{
            // Returns at most 100 live rows, newest first; older rows stay in the table but are
            // not returned.
            cursor = database.query(H_TABLE, historyColumns, H_DELFLG + " = ?", new String[]{"0"}, null, null, H_DATE + " desc", "100");
            
            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
                StampTag historyItem = new StampTag();
                historyItem.setId(cursor.getString(0));
                historyItem.setAlias(cursor.getString(1));
                historyItem.setIndex(cursor.getInt(2));
                result.add(historyItem);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
    
    public void addHistory(String szId){
    	
        // Adding an sz_id that is already present replaces its row with a fresh date, which moves
        // it to the front of getHistory.
        String sql = "INSERT OR REPLACE INTO t_history (sz_id, date, delete_flag) VALUES (" 
            + "?, datetime('now'), 0);";    
        database.execSQL(sql, new Object[]{szId});

    }

    public void saveCampaign(String pCampaignCode, String pCampaignAuthId, String pCampaignAuthToken, String pInputCampaignCode){
    	
        // Replacing on cp_id means that saving the same campaign again overwrites its auth values
        // and input code and clears an earlier removal.
        String sql = "INSERT OR REPLACE INTO t_campaign (cp_id,cp_auth_id,cp_auth_token,input_cp_code,date,delete_flag) VALUES (" 
            + "?,?,?,?, datetime('now'), 0);";    
        database.execSQL(sql, new Object[]{pCampaignCode, pCampaignAuthId, pCampaignAuthToken, pInputCampaignCode});

    }
    
    public void removeCampaign(String pCampaignCode){
        String sql = "update t_campaign set delete_flag = 1 where cp_id = ?;";
        database.execSQL(sql, new Object[]{pCampaignCode});
    }  
    
    public ArrayList<StampLayout> getAllCampaigns(){
        Cursor cursor = null;
        ArrayList<StampLayout> result = new ArrayList<StampLayout>();

        try{
            // Returns at most 300 live campaigns, newest first.
            cursor = database.query(N_TABLE, campaignColumns, N_DELFLG + " = ?", new String[]{"0"}, null, null, N_DATE  + " desc", "300");

            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i = 0;i < count; i++){
            	StampLayout campaignInfo = new StampLayout();
                campaignInfo.setCampaignId(cursor.getInt(0));
                campaignInfo.setAuthId(cursor.getInt(1));
                campaignInfo.setAuthToken(cursor.getString(2));
                result.add(campaignInfo);
                cursor.moveToNext();
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
    public StampLayout getCampaign(String pCampaignCode){
    
        Cursor cursor = null;
        // Left blank when no live row has this cp_id, so callers receive an empty StampLayout
        // rather than null.
        StampLayout result = new StampLayout();
        
        try{
            cursor = database.query(N_TABLE, campaignColumns, N_CAMPAIGNCODE + " = ?" + " and "+ N_DELFLG + " = ?", new String[]{pCampaignCode, "0"}, null, null, null, null);
    
            int count = cursor.getCount();
            cursor.moveToFirst();
            
            if(count > 0){
                result.setCampaignId(cursor.getInt(0));
                result.setAuthId(cursor.getInt(1));
                result.setAuthToken(cursor.getString(2));
                // Position 4 is the date text and position 5 is delete_flag; because the query
                // only matches delete_flag 0, setOrder always receives 0 for a found row.
                result.setCaption(cursor.getString(4));
                result.setOrder(cursor.getInt(5));
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
                if( cursor != null && !cursor.isClosed() ){
                    cursor.close();
                }
        }
        return result;
    }
 
}
