/*
 * Wraps one writable SQLite database, opened through DBHelper, with insert, soft-delete and read
 * methods for the favorite, gallery, history and campaign tables. Callers must call open() before
 * any other method and close() when done, since the helper and database handles are instance state
 * set in open(). Writes run bound SQL through execSQL and stamp each row with datetime('now').
 * Deletes only set delete_flag to 1, and each read filters on delete_flag = 0 and copies cursor
 * columns by position into entity objects. The transaction methods let callers group several
 * writes.
 */
package jp.velrorio.android.stampdeco.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.velrorio.android.stampdeco.entity.TCampaignEntity;
import jp.velrorio.android.stampdeco.entity.TFavoriteEntity;
import jp.velrorio.android.stampdeco.entity.TGalleryEntity;
import jp.velrorio.android.stampdeco.entity.THistoryEntity;

/**
 * データベースアクセスクラス
 */
@SuppressLint("SimpleDateFormat")
public class DBAdapter
{
    /**
     * Column order here fixes the cursor indices the favorite readers use: 0 sz_id, 1 use_count, 2
     * date, 3 delete_flag. Reordering this array without changing those getters would put values
     * into the wrong fields.
     */
    public static final String[] KEY_T_FAVORITE_FIELDS_ALL =
    {
        "sz_id",
        "use_count",
        "date",
        "delete_flag"
    };

    /**
     * Projection for gallery reads: index 0 path, 1 date, 2 delete_flag, as read in
     * getTGalleryList.
     */
    public static final String[] KEY_T_GALLERY_FIELDS_ALL =
    {
        "path",
        "date",
        "delete_flag"
    };

    /**
     * Projection for history reads: index 0 sz_id, 1 date, 2 delete_flag, as read in
     * getTHistoryList.
     */
    public static final String[] KEY_T_HISTORY_FIELDS_ALL =
    {
        "sz_id",
        "date",
        "delete_flag"
    };

    /**
     * Indices 0 to 5 follow this order, so getTCampaign reads date at 4 and delete_flag at 5,
     * passing over input_cp_code at 3.
     */
    public static final String[] KEY_T_CAMPAIGN_FIELDS_ALL =
    {
        "cp_id",
        "cp_auth_id",
        "cp_auth_token",
        "input_cp_code",
        "date",
        "delete_flag"
    };

    /** DBヘルパー */
    private DBHelper dbHelper;

    /** データベース */
    private SQLiteDatabase database;

    /** コンテキスト */
    private Context context;

    /**
     * データベースアクセス処理を行うクラスを初期化します
     * @param context コンテキスト
     */
    public DBAdapter(Context context)
    {
        // Only the context is kept; no database work happens until open().
        this.context = context;
    }

    /**
     * データベースを利用するために開きます
     * @return DBAdapter
     */
    public DBAdapter open() throws SQLException
    {
        // A new helper is made on each open. getWritableDatabase runs DBHelper.onCreate or
        // onUpgrade when the file is new or older than the helper's version, so the tables exist
        // before any query here.
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        // Returning this allows new DBAdapter(ctx).open() in one expression.
        return this;
    }

    /**
     * データベースを利用後に閉じます
     */
    public void close()
    {
        // Closes the database held by the helper, but the database field keeps its reference, so
        // open() must be called again before further use.
        dbHelper.close();
    }

    public void beginTrn()
    {
        // Starts the beginTrn, commit, endTrn sequence; writes made inside it are kept only if
        // commit() runs before endTrn().
        database.beginTransaction();
    }

    public void endTrn()
    {
        // Commits if commit() was called since beginTrn(); otherwise it rolls back every write
        // made inside the transaction.
        database.endTransaction();
    }

    public void commit()
    {
        // Only marks the transaction as successful. Nothing is finalised until endTrn() runs, so
        // endTrn() must still follow.
        database.setTransactionSuccessful();
    }

    /**
     * お気に入りスタンプを登録します
     * @param szId
     */
    public void insertTFavorite(String szId)
    {
        // Because sz_id is the primary key, OR REPLACE removes any existing row with the same id
        // before inserting. Re-adding a soft-deleted favorite therefore revives it with use_count
        // back to 0, a fresh date and delete_flag 0.
        String sql = "INSERT OR REPLACE INTO t_favorite"
                + " (sz_id"
                + ", use_count"
                + ", date"
                + ", delete_flag"
                + ") VALUES"
                + " (?, 0, datetime('now'), 0);";

        // The id is bound as a parameter rather than pasted into the SQL text.
        database.execSQL(sql, new Object[] { szId });
    }

    /**
     * お気に入りスタンプを削除します
     * @param szId
     */
    public void deleteTFavorite(String szId)
    {
        // The row stays in the table but is hidden by the delete_flag = 0 filter in every favorite
        // reader; insertTFavorite brings it back.
        String sql = "update t_favorite"
                + " set delete_flag = 1"
                + " where sz_id = ?;";
        database.execSQL(sql, new Object[] { szId });
    }

    /**
     * お気に入りスタンプ一覧を取得します
     * @return お気に入りスタンプ一覧
     */
    public ArrayList<TFavoriteEntity> getTFavoriteList()
    {
        ArrayList<TFavoriteEntity> result = new ArrayList<TFavoriteEntity>();
        Cursor c = null;
        try
        {
            // Arguments are table, columns, selection, selection args, group by, having, order by
            // and limit; live rows come back sorted by sz_id as text.
            c = database.query(
                "t_favorite",
                KEY_T_FAVORITE_FIELDS_ALL,
                "delete_flag = "
                + "?",
                new String[]
                {
                    "0"
                },
                null,
                null,
                "sz_id",
                null
            );
            // The loop walks exactly getCount rows from the first, so an empty result skips it and
            // returns an empty list.
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                TFavoriteEntity entity = new TFavoriteEntity();
                entity.setSz_id(c.getString(0));
                entity.setUse_count(c.getInt(1));
                entity.setDate(c.getString(2));
                entity.setDelete_flag(c.getInt(3));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            // Failures are only printed. The caller receives whatever entities were added before
            // the error, possibly none, and cannot tell this apart from an empty table.
            e.printStackTrace();
        }
        finally
        {
            //カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * お気に入りスタンプを取得します
     * @return お気に入りスタンプ
     */
    public TFavoriteEntity getTFavorite(String szId)
    {
        // Created up front so the method never returns null; if no live row matches, the caller
        // gets this entity with no setter called.
        TFavoriteEntity entity = new TFavoriteEntity();
        Cursor c = null;
        try
        {
            c = database.query(
                "t_favorite",
                KEY_T_FAVORITE_FIELDS_ALL,
                "sz_id = "
                + "? and "
                + "delete_flag = "
                + "?",
                new String[]
                {
                    szId,
                    "0"
                },
                null,
                null,
                "sz_id",
                null
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            // sz_id is the primary key, so at most one row matches and only the first is read.
            if (recordCount > 0)
            {
                entity.setSz_id(c.getString(0));
                entity.setUse_count(c.getInt(1));
                entity.setDate(c.getString(2));
                entity.setDelete_flag(c.getInt(3));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            //カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return entity;
    }

    /**
     * お気に入りスタンプ一覧を取得します（使用頻度順）
     * @return お気に入りスタンプ一覧
     */
    public ArrayList<TFavoriteEntity> getTFavoriteListOrderByUseCount(String sortType)
    {
        ArrayList<TFavoriteEntity> result = new ArrayList<TFavoriteEntity>();
        Cursor c = null;
        try
        {
            // sortType is appended to the ORDER BY clause as given. For example, "desc" yields
            // use_count desc, most-used first, and "asc" gives least-used first.
            c = database.query(
                "t_favorite",
                KEY_T_FAVORITE_FIELDS_ALL,
                "delete_flag = "
                + "?",
                new String[]
                {
                    "0"
                },
                null,
                null,
                "use_count " + sortType,
                null
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                TFavoriteEntity entity = new TFavoriteEntity();
                entity.setSz_id(c.getString(0));
                entity.setUse_count(c.getInt(1));
                entity.setDate(c.getString(2));
                entity.setDelete_flag(c.getInt(3));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            //カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * お気に入りスタンプ一覧を取得します（日付順）
     * @return お気に入りスタンプ一覧
     */
    public ArrayList<TFavoriteEntity> getTFavoriteListOrderByDate(String sortType)
    {
        ArrayList<TFavoriteEntity> result = new ArrayList<TFavoriteEntity>();
        Cursor c = null;
        try
        {
            // date is stored by datetime('now') as fixed-width 'YYYY-MM-DD HH:MM:SS' text, so text
            // order equals time order and "desc" lists the newest favorites first.
            c = database.query(
                "t_favorite",
                KEY_T_FAVORITE_FIELDS_ALL,
                "delete_flag = "
                + "?",
                new String[]
                {
                    "0"
                },
                null,
                null,
                "date " + sortType,
                null
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                TFavoriteEntity entity = new TFavoriteEntity();
                entity.setSz_id(c.getString(0));
                entity.setUse_count(c.getInt(1));
                entity.setDate(c.getString(2));
                entity.setDelete_flag(c.getInt(3));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            //カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * ギャラリーファイルを登録します
     * @param fileName
     */
    public void insertTGallery(String fileName)
    {
        // path is the primary key, so registering the same file again replaces its row, refreshing
        // date and clearing delete_flag.
        String sql = "INSERT OR REPLACE INTO t_gallery"
                + " (path"
                + ", date"
                + ", delete_flag"
                + ") VALUES"
                + " (?, datetime('now'), 0);";

        database.execSQL(sql, new Object[] { fileName });
    }

    /**
     * ギャラリーファイルを削除します
     * @param fileName
     */
    public void deleteTGallery(String fileName)
    {
        // Soft delete: the row remains but getTGalleryList skips it; a later insertTGallery for
        // the same path makes it visible again.
        String sql = "update t_gallery"
                + " set delete_flag = 1"
                + " where path = ?;";
        database.execSQL(sql, new Object[] { fileName });
    }

    /**
     * ギャラリーファイル一覧を取得します
     * @return ギャラリーファイル一覧
     */
    public ArrayList<TGalleryEntity> getTGalleryList()
    {
        ArrayList<TGalleryEntity> result = new ArrayList<TGalleryEntity>();
        Cursor c = null;
        try
        {
            // Newest registered files come first; the date desc ordering works because of the
            // fixed-width datetime text.
            c = database.query(
                "t_gallery",
                KEY_T_GALLERY_FIELDS_ALL,
                "delete_flag = "
                + "?",
                new String[]
                {
                    "0"
                },
                null,
                null,
                "date desc",
                null
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                TGalleryEntity entity = new TGalleryEntity();
                // Cursor index 0 is the path column, stored through setPhoto_path.
                entity.setPhoto_path(c.getString(0));
                entity.setDate(c.getString(1));
                entity.setDelete_flag(c.getInt(2));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            //カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * スタンプ使用履歴を登録します
     * @param szId
     */
    public void insertTHistory(String szId)
    {
        // sz_id is the primary key of t_history, so each stamp keeps one row and using it again
        // only moves its date forward. The history therefore lists distinct stamps by their last
        // use.
        String sql = "INSERT OR REPLACE INTO t_history"
                + " (sz_id"
                + ", date"
                + ", delete_flag"
                + ") VALUES"
     +" (?, datetime('now'), 0);";

        database.execSQL(sql, new Object[] { szId });
    }

    /**
     * スタンプ使用履歴一覧を取得します
     * @return スタンプ使用履歴一覧
     */
    public ArrayList<THistoryEntity> getTHistoryList()
    {
        ArrayList<THistoryEntity> result = new ArrayList<THistoryEntity>();
        Cursor c = null;
        try
        {
            // Limited to the 100 most recent live rows after filtering and sorting; older entries
            // stay in the table but are not returned.
            c = database.query(
                "t_history",
                KEY_T_HISTORY_FIELDS_ALL,
                "delete_flag = "
                    + "?",
                new String[]
                { "0"
                },
                null,
                null,
                "date desc",
                "100"
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                THistoryEntity entity = new THistoryEntity();
                entity.setSz_id(c.getString(0));
                entity.setDate(c.getString(1));
                entity.setDelete_flag(c.getInt(2));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * キャンペーンを登録します
     * @param cp_id
     */
    public void insertTCampaign(String cp_id, String cp_auth_id, String cp_auth_token, String input_cp_code)
    {
        // cp_id is the primary key, so registering the same campaign id again replaces all four
        // bound values and refreshes date.
        String sql = "INSERT OR REPLACE INTO t_campaign"
                + " (cp_id"
                + ",cp_auth_id"
                + ",cp_auth_token"
                + ",input_cp_code"
                + ",date"
                + ",delete_flag"
                + ") VALUES"
                + " (?,?,?,?, datetime('now'), 0);";

        database.execSQL(sql, new Object[] { cp_id, cp_auth_id, cp_auth_token, input_cp_code });
    }

    /**
     * キャンペーンを削除します
     * @param cp_id
     */
    public void deleteTCampaign(String cp_id)
    {
        // Soft delete by cp_id; getTCampaignList and getTCampaign skip the row afterwards.
        String sql = "update t_campaign"
                + " set delete_flag = 1"
                + " where cp_id = ?;";
        database.execSQL(sql, new Object[] { cp_id });
    }

    /**
     * キャンペーン一覧を取得します
     * @return キャンペーン一覧
     */
    public ArrayList<TCampaignEntity> getTCampaignList()
    {
        ArrayList<TCampaignEntity> result = new ArrayList<TCampaignEntity>();
        Cursor c = null;
        try
        {
            // Returns at most 300 live campaigns, newest first.
            c = database.query(
                "t_campaign",
                KEY_T_CAMPAIGN_FIELDS_ALL,
                "delete_flag = "
                    + "?",
                new String[]
                { "0"
                },
                null,
                null,
                "date desc",
                "300"
            );
            int recordCount = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < recordCount; i++)
            {
                TCampaignEntity entity = new TCampaignEntity();
                // Only cp_id, cp_auth_id and cp_auth_token are copied into each list entity; the
                // other cursor columns are not read here.
                entity.setCp_id(c.getInt(0));
                entity.setCp_auth_id(c.getInt(1));
                entity.setCp_auth_token(c.getString(2));
                result.add(entity);
                c.moveToNext();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return result;
    }

    /**
     * キャンペーンを取得します
     * @return キャンペーン
     */
    public TCampaignEntity getTCampaign(String cp_sz_id)
    {
        TCampaignEntity entity = new TCampaignEntity();
        Cursor c = null;
        try
        {
            // Matches on cp_id plus the live flag with no ordering; cp_id is the primary key, so
            // at most one row comes back.
            c = database.query(
                    "t_campaign",
                    KEY_T_CAMPAIGN_FIELDS_ALL,
                    "cp_id = "
                            + "? and "
                            + "delete_flag = "
                            + "?",
                    new String[]
                    {
                        cp_sz_id,
                        "0"
                    },
                    null,
                    null,
                    null,
                    null
            );
            int recordCount = c.getCount();
            c.moveToFirst();
            // With no match the caller gets the freshly constructed entity with no setter called;
            // a match fills date from index 4 and delete_flag from index 5, following the campaign
            // field array.
            if (recordCount > 0)
            {
                entity.setCp_id(c.getInt(0));
                entity.setCp_auth_id(c.getInt(1));
                entity.setCp_auth_token(c.getString(2));
                entity.setDate(c.getString(4));
                entity.setDelete_flag(c.getInt(5));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // カーソルを閉じる
            if (c != null && !c.isClosed())
            {
                c.close();
            }
        }
        return entity;
    }

}
