/*
 * Defines the SQLite schema that DBAdapter uses. The database is opened under a fixed name at
 * schema version 2: onCreate builds the four tables and the favorite indexes for a new file, and
 * onUpgrade runs when an existing file has a lower version. Every date column accepts only text
 * shaped like the output of datetime('now').
 */
package jp.velrorio.android.stampdeco.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DB管理用ヘルパー
 */
public class DBHelper extends SQLiteOpenHelper
{
    /**
     * DB作成・管理クラス初期化
     * @param context コンテキスト
     */
    public DBHelper(Context context)
    {
        // Version 2 is compared with the version stored in the file, and a lower stored value
        // triggers onUpgrade on the next getWritableDatabase call. The null factory means the
        // default cursor is used.
        super(context,
                "stamp-deco-test",
                null,
                2);
    }

    /**
     * if not exists makes each statement harmless when the table is already there. In each date
     * CHECK, LIKE treats every underscore as one character, so only 19-character text with dashes,
     * a space and colons in the positions datetime('now') produces passes, and any other date text
     * makes the insert fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        {
            /* お気に入りスタンプ情報 */
            String sb =

                    "create table if not exists t_favorite  ("
                            + "    sz_id text primary key,"
                            + "    use_count integer,"
                            + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                            + "    delete_flag integer not null default 0"
                            + "  ) ;"

                    ;

            db.execSQL(sb);
        }

        {
            /* ギャラリーユーザーフォトファイル情報 */
            String sb = "create table if not exists t_gallery  ("
                + "    path text primary key,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;" ;

            db.execSQL(sb);
        }

        {
            /* スタンプ使用履歴情報 */
            String sb = "create table if not exists t_history  ("
                + "    sz_id text primary key,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;" ;

            db.execSQL(sb);
        }

        {
            /* キャンペーンコード履歴情報 */
            String sb = "create table if not exists t_campaign  ("
                + "    cp_id integer primary key,"
                + "    cp_auth_id integer,"
                + "    cp_auth_token text,"
                + "    input_cp_code text,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;" ;
            db.execSQL(sb);
        }

        {
            // The composite indexes pair delete_flag, which every favorite read filters on, with
            // use_count and date, the columns the favorite list queries sort by.
            db.execSQL("create index if not exists t_favorite_idx1 on t_favorite(delete_flag); ") ;
            db.execSQL("create index if not exists t_favorite_idx2 on t_favorite(delete_flag, use_count); ") ;
            db.execSQL("create index if not exists t_favorite_idx3 on t_favorite(delete_flag, date); ") ;
        }

    }

    /**
     * For any pair of old and new versions this only creates t_gallery if it is missing; the other
     * tables are left as they are and onCreate is not run again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
    {
        /* ギャラリーユーザーフォトファイル情報 */
        String sb = "create table if not exists t_gallery  ("
                + "    path text primary key,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;";

        db.execSQL(sb);
    }

}
