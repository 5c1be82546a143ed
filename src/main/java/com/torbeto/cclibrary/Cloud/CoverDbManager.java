/*
 * Keeps a process-wide SQLite cache of cover bytes per book, stored under the current cloud
 * provider's local library path, with each row stamped with a time. getInstance creates and opens
 * the helper lazily. closeDatabase drops it, so the next call reopens at the then-current
 * provider's path. Reads, writes and expiry are synchronized on the instance and share one handle.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;

import java.io.File;
import java.util.Date;

public class CoverDbManager extends SQLiteOpenHelper {

    private static CoverDbManager instance;

    public static File getDbFile(File loc) {
        Data.l(14,"cover db location: %s", new File(loc, "cover_db").getPath());
        return new File(loc, "cover_db");
    }

    /**
     * Returns null when creation or opening fails, and tries again on the next call.
     */
    synchronized public static CoverDbManager getInstance() {
        try {
            if (instance != null) {
                return instance;
            }
            instance = new CoverDbManager(CCApplication.getAppContext(), getDbFile(CloudAPIBase.getCurrentProvider().getLocalLibraryPath()));
            // Opens the database now so a failure shows up here rather than at first use.
            instance.getDatabaseHandle();
        } catch (Throwable ex) {
            Data.l("failed to create cover database",ex);
            instance = null;
        }
        return(instance);
    }

    synchronized public static void closeDatabase() {

        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    Context context;

    private CoverDbManager(Context context, File loc) throws Throwable {
        super(context,new File(loc,"cover_db").getCanonicalPath(), null, 1);
        this.context = context;
    }

    synchronized public SQLiteDatabase getDatabaseHandle() {

        return (getReadableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs when the file has no schema yet. bookId is UNIQUE, so each book has at most one
        // row.
        db.execSQL("DROP TABLE IF EXISTS coverdata");

        db.execSQL("CREATE TABLE IF NOT EXISTS coverdata (priKey INTEGER PRIMARY KEY AUTOINCREMENT," +
                "bookId integer UNIQUE, lastModTime INTEGER, coverBytes BLOB)");


        db.execSQL("DROP INDEX IF EXISTS bookidIndex;");
        db.execSQL("CREATE INDEX IF NOT EXISTS bookidIndex ON coverdata (bookId);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Puts a space before each part, so ("SELECT a", "FROM t") gives " SELECT a FROM t".
     */
    private String buildQuery(String... strs) {

        StringBuilder builder = new StringBuilder();
        for (String str : strs) {
            builder.append(" ");
            builder.append(str);
        }
        return(builder.toString());
    }

    class GetCoverBytesResult {
        byte[] coverBytes;
        long lastModTime;

        public GetCoverBytesResult(byte[] coverBytes, long lastModTime) {
            this.coverBytes = coverBytes;
            this.lastModTime = lastModTime;
        }
    }

    /**
     * Returns null when the book has no row. The column order follows the SELECT, with the time at
     * 0 and the blob at 1.
     */
    synchronized public GetCoverBytesResult getCoverBytes(int bookId) {

        GetCoverBytesResult result = null;

        SQLiteDatabase db = getDatabaseHandle();

        String bookId2Str = Integer.toString(bookId);

        String[] args = new String[]{bookId2Str};

        Cursor cursor = db.rawQuery(buildQuery("SELECT lastModTime, coverBytes",

                        "FROM coverdata",

                        "WHERE bookId=?"),

                args);

        int count = cursor.getCount();
        if (count == 1) {

            cursor.moveToNext();
            byte[] blob = cursor.getBlob(1);
            long l = cursor.getLong(0);

            result = new GetCoverBytesResult(blob, l);
        }
        cursor.close();

        return(result);
    }

    /**
     * CONFLICT_REPLACE on the UNIQUE bookId replaces any existing row. Null data is stored as NULL
     * with its timestamp, so an absent cover is recorded too.
     */
    synchronized public void setCoverBytes(int bookId, byte[] data, long timestamp) {

        SQLiteDatabase db = getDatabaseHandle();

        ContentValues values = new ContentValues();

        values.put("bookId", bookId);
        if (data == null) {
            values.putNull("coverBytes");
        } else {
            values.put("coverBytes", data);
        }
        values.put("lastModTime", timestamp);

        db.insertWithOnConflict("coverdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Deletes rows whose time is more than diff before System.currentTimeMillis, so the stored
     * times must be in milliseconds. Example: diff 3600000 at now 10000000 deletes rows below
     * 6400000. Returns the number of rows deleted.
     */
    synchronized public int expireCovers(long diff) {

        long now = System.currentTimeMillis();
        long then = now - diff;

        String str = buildQuery("DELETE FROM coverData",
                "WHERE lastModTime <",
                Long.toString(then));

        SQLiteDatabase db = getDatabaseHandle();

        int c = db.delete("coverData","lastModTime < ?",
                new String[] {Long.toString(then)});

        Data.l("coverDbManager: expired %d covers at %s",c,new Date(now).toString());

        return(c);
    }
}
