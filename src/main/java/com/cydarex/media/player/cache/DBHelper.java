/*
 * Opens and versions the cache index database through SQLiteOpenHelper. Column names sit in static
 * fields, so setColumnName changes them for every helper in the process and for each later
 * onCreate or onUpgrade. onCreate adds the table only when it is missing, and onUpgrade drops it
 * and calls onCreate, so moving to a higher version loses every row.
 */
package com.cydarex.media.player.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cache index: one table, named as the database, with the columns in the order
 * index, url, cachePath, cacheSize, fileSize, cacheType.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static int mDBVersion = 1;

    private static String sColIndex = "idx";
    private static String sColUrl = "url";
    private static String sColCachePath = "cachePath";
    private static String sColCacheSize = "cacheSize";
    static String sColFileSize = "fileSize";
    static String sColCacheType = "cacheType";

    private final String mDbName;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mDbName = name;
    }

    /**
     * Set the names before the table is built or rebuilt, since a table that already exists keeps
     * the column names it was created with.
     */
    public static void setColumnName(String index, String url, String cachePath, String cacheSize, String fileSize, String cacheType) {
        sColIndex = index;
        sColUrl = url;
        sColCachePath = cachePath;
        sColCacheSize = cacheSize;
        sColFileSize = fileSize;
        sColCacheType = cacheType;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table name is wrapped in single quotes while column names go in bare, and the unique
        // url column makes SQLite refuse a second row with the same URL.
        db.execSQL("create table if not exists " + "'" + mDbName + "'" + "(" + sColIndex + " integer, " + sColUrl + " text unique, "
                + sColCachePath + " text, " + sColCacheSize + " integer, " + sColFileSize + " integer, " + sColCacheType + " integer)");
    }

    /**
     * The index is rebuilt: the table is dropped and made again with the current column names.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + "'" + mDbName + "'");
        onCreate(db);
    }

    public String getDbName() {
        return mDbName;
    }

    public String getColIndex() {
        return sColIndex;
    }

    public String getColUrl() {
        return sColUrl;
    }

    public String getColCachePath() {
        return sColCachePath;
    }

    public String getColCacheSize() {
        return sColCacheSize;
    }

    public String getColFileSize() {
        return sColFileSize;
    }
}
