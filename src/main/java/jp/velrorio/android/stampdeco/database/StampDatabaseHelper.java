/*
 * Creates and versions the SQLite file that StampDatabase opens, with the name and version held in
 * the two constants. During getWritableDatabase, Android calls onCreate when the file does not
 * exist yet and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package jp.velrorio.android.stampdeco.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベース作成用クラス
 *
 */
public class StampDatabaseHelper extends SQLiteOpenHelper {
	/** データベース名 */
    private static final String DATABASE_NAME = "stamp-deco-test";
    /** データベースバージョン */
    private static final int DATABASE_VERSION = 2;

    /**
     * コンストラクタ
     */
    public StampDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
            // The date CHECK uses LIKE, where each underscore matches one character, so only
            // 19-character values shaped like datetime('now') output pass. Any other non-null date
            // makes the insert fail with a constraint error.
            db.execSQL("create table if not exists t_favorite  ("
              + "    sz_id text primary key,"
              + "    use_count integer,"
              + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
              + "    delete_flag integer not null default 0"
              + "  ) ;");
            
            db.execSQL("create table if not exists t_gallery  ("
                + "    path text primary key,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;");
            
            db.execSQL("create table if not exists t_history  ("
                + "    sz_id text primary key,"
                + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                + "    delete_flag integer not null default 0"
                + "  ) ;");
            
            db.execSQL("create table if not exists t_campaign  ("
                    + "    cp_id integer primary key,"
                    + "    cp_auth_id integer,"
                    + "    cp_auth_token text,"
                    + "    input_cp_code text,"
                    + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
                    + "    delete_flag integer not null default 0"
                    + "  ) ;");
            
            // Each index leads with delete_flag to match the filter in the favorite reads, and the
            // second and third also cover the use_count and date sort orders.
            db.execSQL("create index if not exists t_favorite_idx1 on t_favorite(delete_flag); ");
            db.execSQL("create index if not exists t_favorite_idx2 on t_favorite(delete_flag, use_count); ");
            db.execSQL("create index if not exists t_favorite_idx3 on t_favorite(delete_flag, date); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Only t_gallery is created here, with "if not exists", so this does nothing when the
    	// table is already present and leaves rows in the other tables untouched.
    	db.execSQL("create table if not exists t_gallery  ("
            + "    path text primary key,"
            + "    date DATE CHECK( date like '____-__-__ __:__:__'),"
            + "    delete_flag integer not null default 0"
            + "  ) ;");
    }

}
