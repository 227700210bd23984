/*
 * Wraps a SQLite table, reached through DBHelper, that maps a media URL to a local cache path, the
 * number of cached bytes and the total file size. The table name is mDbHelper.getDbName(), and
 * column names come from DBHelper's static setColumnName. Because of that, createDB must run
 * before any other method. Most methods fetch a fresh handle from mDbHelper, wrap single writes in
 * a transaction, and build CacheEntry objects from the first matching row. deleteDB(url) and
 * deleteAll also remove cache files from disk through FileUtils.
 */
package com.cydarex.media.player.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cydarex.media.player.utils.FileUtils;
import com.cydarex.media.player.utils.QkmLog;

public final class CacheDataBase {

    /**
     * Most methods replace this with a fresh readable or writable handle. deleteAll,
     * deleteDBBeyondIndex and deleteDB() instead use whatever handle was stored last.
     */
    private SQLiteDatabase mDb;
    private DBHelper mDbHelper;
    private Context mAppContext ;

    private static final String TAG = "qkply-CacheDataBase";

    /**
     * Only keeps the context. Nothing is opened until createDB runs.
     */
    public CacheDataBase(Context context) {
        mAppContext = context;
    }

    public void setColumnName(String index, String url, String cachePath, String cacheSize, String fileSize,String cacheType) {
        DBHelper.setColumnName(index,url,cachePath,cacheSize,fileSize,cacheType);
    }

    /**
     * Opens with the static DBHelper.mDBVersion, so a version set earlier by updateDB(int) carries
     * over to later instances.
     */
    public void createDB(String dbName) {
        mDbHelper = new DBHelper(mAppContext, dbName, null, DBHelper.mDBVersion);
        mDb = mDbHelper.getReadableDatabase();
    }

    /**
     * Replaces the first four column names and keeps the current file-size and cache-type names.
     */
    public void createDB(String dbName,String idxName,String urlName,String pathName,String sizeName) {
        DBHelper.setColumnName(idxName, urlName, pathName, sizeName, DBHelper.sColFileSize, DBHelper.sColCacheType);
        mDbHelper = new DBHelper(mAppContext, dbName, null, DBHelper.mDBVersion);
        mDb = mDbHelper.getReadableDatabase();
    }
    /**
     * Rebuilds the helper under the same name with the new version and stores that version
     * statically, then opens a readable handle.
     */
    public void updateDB(int newVersion) {
        if(mDbHelper != null) {
            mDbHelper = new DBHelper(mAppContext, mDbHelper.getDbName(), null, newVersion);
            DBHelper.mDBVersion = newVersion;
        }
        mDb = mDbHelper.getReadableDatabase();
    }

    /**
     * cachePath and url are bound as parameters, while both sizes are embedded as quoted literals.
     * Every row with this URL is updated.
     */
    public void updateDB(String url, String cachePath, long cacheSize, long fileSize) {
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction(); // 开始事务
        String sql = "update " + "'" + mDbHelper.getDbName() + "'" + " set " + mDbHelper.getColCachePath() + " = " + "?" + ", " +
                mDbHelper.getColCacheSize() + " = " + "'" + cacheSize + "'" + ", " + mDbHelper.getColFileSize() + " = " + "'" + fileSize + "'" + " where " +
                mDbHelper.getColUrl() + " = " + "?";
        QkmLog.d(TAG, "sdk--updateDB:" + sql);
        mDb.execSQL(sql, new Object[]{cachePath, url});
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void updateCacheSize(String url, long cacheSize) {
        QkmLog.d(TAG, "sdk-db-updateCacheSize:" + cacheSize);
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction(); // 开始事务
        String sql = "update " + "'" + mDbHelper.getDbName() + "'" + " set " + mDbHelper.getColCacheSize() + " = " + cacheSize +
                " where  " + mDbHelper.getColUrl() + " = " + "?";
        mDb.execSQL(sql, new Object[]{url});
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }
    /**
     * 更新磁盘文件大小
     */
    public void updateFileSize(String url,long fileSize){
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction(); // 开始事务
        String sql = "update " + "'" + mDbHelper.getDbName() + "'" + " set " + mDbHelper.getColFileSize() + " = " + fileSize +
                " where  " + mDbHelper.getColUrl() + " = " + "?";
        mDb.execSQL(sql, new Object[]{url});
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }



    /**
     * The row is looked up first so its cache file can be deleted from disk before the row is
     * removed. When no row matches, no file is touched and the delete affects no rows.
     */
    public void deleteDB(String url){
        String sql = "delete from " + "'" + mDbHelper.getDbName() + "'" + " where " + mDbHelper.getColUrl() + "=" + "?";
        QkmLog.d(TAG, "sdk--deleteDB:" + sql);
        CacheEntry cacheEntry = queryDB(url);
        if (cacheEntry != null) {
            FileUtils.deleteFile(cacheEntry.getCachePath());
        }
        mDb = mDbHelper.getWritableDatabase();
        mDb.execSQL(sql, new Object[]{url});
    }

    /**
     * Calls deleteDB(url) for each row, so every cached file is removed too. It queries through
     * the stored mDb, so createDB must already have run.
     */
    public void deleteAll() {
        String sql = "select * from " + "'" + mDbHelper.getDbName() + "'";
        Cursor cursor = mDb.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            QkmLog.d(TAG, "sdk--db-delte:" + cursor.getColumnIndex(mDbHelper.getColUrl()));
            deleteDB(cursor.getString(cursor.getColumnIndex(mDbHelper.getColUrl())));
        }
        cursor.close();
    }


    /**
     * Deletes only when the row count exceeds dbSize, and then removes every row whose index
     * column equals 0, however many that is. No cache files are deleted. Example: with dbSize 10
     * and 12 rows, all index-0 rows go, which may be none of them or more than two.
     */
    public void deleteDBBeyondIndex(int dbSize){
        int dataCount = getDataCount();
        if(dataCount > dbSize){
            String sql = "delete from " + "'" + mDbHelper.getDbName() + "'" + " where  " + mDbHelper.getColIndex() + " = 0";
            QkmLog.d(TAG, "sdk--deleteDB:" + sql);
            mDb.execSQL(sql);
        }
    }


    //获取查询的数据条数
    public int getDataCount() {
        // count(*) always returns exactly one row, so moveToFirst succeeds and column 0 holds the
        // total, narrowed to int.
        mDb = mDbHelper.getReadableDatabase();
        mDb.beginTransaction(); // 手动设置开始事务
        String sql = "select count(*) from " + "'" + mDbHelper.getDbName() + "'";
        Cursor cursor = mDb.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = (int) cursor.getLong(0);

        //关闭游标
        cursor.close();
        mDb.setTransactionSuccessful();
        mDb.endTransaction(); // 结束事务
        QkmLog.d(TAG, "sdk--db--count:" + count);
        return count;
    }


    //通过本地文件名找到对应的dbitems
    public CacheEntry queryDBWithCachePath(String path){
        String sql = "select * from " + "'" + mDbHelper.getDbName() + "'" + " where " + mDbHelper.getColCachePath() + "=" + "?";
        mDb = mDbHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery(sql, new String[]{path});
        CacheEntry cacheEntry = null;
        // The break means the loop body runs at most once, so only the first matching row is read.
        // No match leaves cacheEntry null. The URL is not filled in.
        while (cursor.moveToFirst()) {
            cacheEntry = new CacheEntry();
            cacheEntry.setCachePath(cursor.getString(cursor.getColumnIndex(mDbHelper.getColCachePath())));
            cacheEntry.setCacheSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColCacheSize())));
            cacheEntry.setFileSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColFileSize())));
            break;
        }
        //关闭游标
        cursor.close();
        if (cacheEntry != null) {
            QkmLog.d(TAG, "sdk--db-path:" + cacheEntry.getCachePath() + " size:" + cacheEntry.getCacheSize() + " fileSize:" + cacheEntry.getFileSize());
        }
        return cacheEntry;
    }


    //通过url找到对应的dbitems
    public CacheEntry queryDB(String url) {
        String sql = "select * from " + "'" + mDbHelper.getDbName() + "'" + " where " + mDbHelper.getColUrl() + " = " + "?";
        mDb = mDbHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery(sql, new String[]{url});
        CacheEntry cacheEntry = null;
        // Same first-row logic as queryDBWithCachePath, and the URL is again left unset. A null
        // result means no row matched, and exist() relies on that.
        while (cursor.moveToFirst()) {
            cacheEntry = new CacheEntry();
            cacheEntry.setCachePath(cursor.getString(cursor.getColumnIndex(mDbHelper.getColCachePath())));
            cacheEntry.setCacheSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColCacheSize())));
            cacheEntry.setFileSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColFileSize())));
            break;
        }
        //关闭游标
        cursor.close();
        if (cacheEntry != null) {
            QkmLog.d(TAG, "sdk-db-path:" + cacheEntry.getCachePath() + " size:" + cacheEntry.getCacheSize() + " fileSize:" + cacheEntry.getFileSize());
        }
        return cacheEntry;

    }



    /**
     * With INSERT OR IGNORE, a row that would violate a table constraint is skipped silently, so
     * an existing entry keeps its old values. The cache-type column is not written here.
     */
    public void insertDB(int index, String url, String cachePath, long cacheSize, long filesize) {
        QkmLog.d(TAG, "sdk--db-url:" + url);
        String sql = "insert OR IGNORE into  " + "'" + mDbHelper.getDbName() + "'" + "(" + mDbHelper.getColIndex() + "," + mDbHelper.getColUrl() +
                "," + mDbHelper.getColCachePath() + "," + mDbHelper.getColCacheSize() + "," + mDbHelper.getColFileSize() +
                ") values('" + index + "',?,?,'" + cacheSize + "','" + filesize + "')";

        QkmLog.d(TAG, "sdk--db--insertDB:" + sql);
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction(); // 开始事务
        mDb.execSQL(sql, new Object[]{url, cachePath});
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public boolean exist(String url) {
        return queryDB(url) != null;
    }

    /**
     * Drops the whole table, not the database file, using the stored mDb handle.
     */
    public void deleteDB() {
        String sql = "drop table " + "'" + mDbHelper.getDbName() + "'";
        mDb.execSQL(sql);
    }

    /**
     * Reads columns by position, which assumes the order index, url, path, cacheSize, fileSize
     * noted above queryDB().
     */
    public void queryAll() {
        String sql = "select * from " + "'" + mDbHelper.getDbName() + "'";
        mDb = mDbHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            QkmLog.d(TAG, "sdk--db-query1: idx--" + cursor.getString(0) + " url--" + cursor.getString(1) +
                    " path--" + cursor.getString(2) + " cacheSize--" + cursor.getLong(3) + " fileSize--" + cursor.getLong(4));
        }
        cursor.close();

    }

    //strIndex: 0--id 1--url 2--Path 3--cacheSize  4--fileSize
    public CacheEntry[] queryDB() {
        // The array is sized by a separate count query. The entryIndex guard stops an overflow if
        // rows were added between the two queries, and slots stay null if rows were removed.
        int dataCount = getDataCount();
        CacheEntry[] cacheEntrys = new CacheEntry[dataCount];
        String sql = "select * from " + "'" + mDbHelper.getDbName() + "'";
        CacheEntry cacheEntry;
        mDb = mDbHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery(sql, new String[]{});
        int entryIndex = 0;
        while (cursor.moveToNext()) {
            cacheEntry = new CacheEntry();
            cacheEntry.setUrl(cursor.getString(cursor.getColumnIndex(mDbHelper.getColUrl())));
            cacheEntry.setCachePath(cursor.getString(cursor.getColumnIndex(mDbHelper.getColCachePath())));
            cacheEntry.setFileSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColFileSize())));
            cacheEntry.setCacheSize(cursor.getLong(cursor.getColumnIndex(mDbHelper.getColCacheSize())));
            QkmLog.d(TAG, "sdk--db--query: idx--" + cursor.getString(cursor.getColumnIndex(mDbHelper.getColIndex())) + " url--" + cursor.getString(cursor.getColumnIndex(mDbHelper.getColUrl())) +
                    " path--" + cursor.getString(cursor.getColumnIndex(mDbHelper.getColCachePath())) + " cacheSize--" + cursor.getLong(cursor.getColumnIndex(mDbHelper.getColCacheSize())) + " fileSize--" + cursor.getLong(cursor.getColumnIndex(mDbHelper.getColFileSize())));
            if (entryIndex < cacheEntrys.length) {
                cacheEntrys[entryIndex++] = cacheEntry;
            }
        }
        cursor.close();
        return cacheEntrys;
    }
    /**
     * Returns null until createDB has been called.
     */
    public String getDbName(){
        return mDbHelper != null ? mDbHelper.getDbName() : null;
    }


    /**
     * Closes only the database handle. mDbHelper is kept, so later calls can reopen through it.
     */
    public void closeDb(){
        if(mDb == null || mDbHelper == null){
            return;
        }
        mDb.close();
    }

}
