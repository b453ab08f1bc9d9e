/*
 * Opens the app's SQLite file and defines its schema from the four table helpers. getDataBase
 * keeps one static writable handle for the process and reopens it only after it has been closed.
 * onCreate runs each helper's create statement, and onUpgrade rebuilds every table from empty when
 * VERSION grows.
 */
package com.talderel.xiaoling.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class XiaolingSQLite extends SQLiteOpenHelper{

    public static final String DATABASE="xiaoling.db";


    /**
     * Raising this number makes the next open run onUpgrade, which discards all stored rows.
     */
    public static final int VERSION=3;

    private static SQLiteDatabase database;

    public XiaolingSQLite(Context context) {
        super(context, DATABASE, null, VERSION);
    }

    public static SQLiteDatabase getDataBase(Context context) {
        // A closed handle is replaced as well, so a caller that closed the database gets a fresh
        // one on its next call.
        if (database == null || !database.isOpen()) {
            database = new XiaolingSQLite(context).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        //user info
        String sqluserInfo = UserInfoDBUtility.getCreateTableSql();
        db.execSQL(sqluserInfo);


        //all ling info detail
        String sqlLing = LingDetailDBUtility.createTableSql();
        db.execSQL(sqlLing);

        //location
        String sqlLocation= LocationDBUtility.createTableSql();
        db.execSQL(sqlLocation);


        //ling list
        String sqlLingList = LingListDBUtility.createTableSql();
        db.execSQL(sqlLingList);
        

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // The file stays open under this handle, so the tables are dropped in it, not the file.
            for (String table : new String[] { UserInfoDBUtility.TABLE_NAME, LingDetailDBUtility.TABLE_NAME,
                    LocationDBUtility.TABLE_NAME, LingListDBUtility.TABLE_NAME }) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            // Recreating through onCreate keeps the upgraded schema identical to a fresh install.
            onCreate(db);
        }

    }
}
