/*
 * Keeps a cache of OPDS cover images in a local SQLite database, one BLOB per text key.
 * getInstance creates a single helper lazily and opens the database at once; it returns null if
 * that fails, so callers must check for null. getCoverBytes and setCoverBytes read and upsert rows
 * through that handle. closeDatabase closes the helper and deletes the database file, so the next
 * getInstance starts with an empty cache.
 */
package com.torbeto.cclibrary.Opds;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;

// this handles the opds image cover database db. It accesses the db directly on the calling
// thread, nothing is done in the background.
//
// The public database methods are synchronised.

class OpdsCoverDbManager extends SQLiteOpenHelper
{
    private static final String databaseName = "opds_cover_db";
    private static OpdsCoverDbManager instance = null;

    public static synchronized OpdsCoverDbManager getInstance()
    {
        try
        {
            if (instance != null)
                return instance;

            instance = new OpdsCoverDbManager();   // creates the database
            // Opening the database here makes onCreate run now, so a failure is caught below and
            // not on the first query.
            instance.getDatabaseHandle();         // and makes sure we can open it
        }
        catch (Throwable e)
        {
            Data.l("failed to create opds cover database", e);
            instance = null;
        }
        return instance;
    }

    static synchronized void closeDatabase()
    {
        if (instance != null)
        {
            instance.close();
            // Deleting the file means the cache lasts only until the next close.
            CCApplication.getAppContext().deleteDatabase(databaseName);
            instance = null;
            Data.l(9, "OPDS: closed cover database");
        }
    }

    private OpdsCoverDbManager() throws Throwable
    {
        super(CCApplication.getAppContext(), databaseName, null, 1);
        Data.l(9, "OPDS: Opened cover database");
    }

    private synchronized SQLiteDatabase getDatabaseHandle()
    {
        // getReadableDatabase normally returns a writable handle, and setCoverBytes writes through
        // it.
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // create db for the 1st time
        db.execSQL("DROP TABLE IF EXISTS opdscoverdata");
        db.execSQL("CREATE TABLE IF NOT EXISTS opdscoverdata (priKey TEXT PRIMARY KEY,coverBytes BLOB)");

        Data.l(9, "OPDS: created cover database");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private String buildQuery(String... terms)
    {
        StringBuilder sb = new StringBuilder();
        for (String term: terms)
        {
            // Each term gets a leading space: ("SELECT a", "FROM t") gives " SELECT a FROM t", so
            // terms never run together.
            sb.append(" "); // always a space in case of a mistake
            sb.append(term);
        }
        return sb.toString();
    }

    synchronized byte[] getCoverBytes(String priKey)
    {
        SQLiteDatabase db = getDatabaseHandle();

        String values[] = { priKey };
        String query = buildQuery("SELECT coverBytes",
                "FROM opdscoverdata",
                "WHERE priKey=?");
        Cursor result = db.rawQuery(query, values);
        byte[] bytes = null;
        // bytes stays null when no row matches or the stored blob is NULL; priKey is the primary
        // key, so at most one row can match.
        int count = result.getCount();
        if (count == 1)
        {
            result.moveToNext();
            bytes = result.getBlob(0);
        }
        result.close();

        return bytes;
    }

    synchronized void setCoverBytes(String priKey, byte[] lastModValue)
    {
        SQLiteDatabase db = getDatabaseHandle();
        ContentValues cv = new ContentValues();
        cv.put("priKey", priKey);
        if (lastModValue == null)
            cv.putNull("coverBytes");
        else
            cv.put("coverBytes", lastModValue);

        // CONFLICT_REPLACE makes this an upsert: any existing row for priKey is replaced, and a
        // null array is stored as SQL NULL.
        db.insertWithOnConflict("opdscoverdata", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    class GetCoverBytesResult
    {
        byte[] coverBytes;
        long lastModTime;
        public GetCoverBytesResult(byte[] coverBytes, long lastModTime)
        {
            this.coverBytes = coverBytes;
            this.lastModTime = lastModTime;
        }
    }
}
