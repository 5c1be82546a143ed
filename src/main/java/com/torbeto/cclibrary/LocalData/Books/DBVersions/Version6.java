/*
 * Creates the version-6 Books table and migrates existing rows into it. create builds the table
 * directly. upgrade first builds a copy named Books1 and reads lpath and Metadata from every row
 * of Books. It parses each Metadata string as JSON, turns it into a row with getRecordContent and
 * inserts it into the copy. It then drops Books and renames the copy to Books. A row whose JSON
 * fails to parse stops the migration before Books is dropped.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Version6 {

	/**
	 * The suffix is appended only to the table name, giving Books for create and Books1 during
	 * upgrade; the three index names carry no suffix.
	 */
	private static void doCreateTableV6(SQLiteDatabase db, String tableSuffix) 
	{
		db.execSQL ( "create table if not exists Books"+ tableSuffix + " (" +
						"id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    	"lpath TEXT UNIQUE, " +
                    	"title_sort TEXT COLLATE LOCALIZED, " +
                    	"author_sort TEXT COLLATE LOCALIZED, " +
                    	"series_sort TEXT COLLATE LOCALIZED, " +
                    	"series_index REAL DEFAULT 0.0, " +
                		"date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
                    	"Metadata text);" +
                    	"CREATE INDEX ts_index ON Books"+ tableSuffix + " " +  "(" 
                    	+ "title_sort" + ");" +
                    	"CREATE INDEX ss_index ON Books" + tableSuffix + " " +   "(" 
                    	+ "series_sort" + ");" +
                    	"CREATE INDEX as_index ON Books" + tableSuffix + " " + "("
                    	+ "author_sort" + ");" 
                    	);
	}


	public static void create ( SQLiteDatabase db )
	{
		doCreateTableV6(db, "");
	}


	/**
	 * Missing text keys fall back to "error" and a missing series_index to 0.0. The series sort
	 * value comes from the "_series_sort_" key. For example, a title_sort of "the hobbit" is
	 * stored as "THE HOBBIT".
	 */
	private static ContentValues getRecordContent ( JSONObject json ) 
	{
        String lpath        = json.optString("lpath", "error");
        String ts           = json.optString("title_sort", "error");
        String as           = json.optString("author_sort", "error");
        String ss           = json.optString("_series_sort_", "error");
        double si			= json.optDouble("series_index", 0.0);
        // sort columns are stored in upper case
        ContentValues cv = new ContentValues();
        cv.put("lpath", lpath);
        cv.put("title_sort", ts.toUpperCase());
        cv.put("series_sort", ss.toUpperCase());
        cv.put("author_sort", as.toUpperCase());
        cv.put("series_index", si);
        // Every row gets the time of the call, so all migrated books share the upgrade time as
        // date_changed.
        cv.put("date_changed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        cv.put ( "Metadata", json.toString() );
        return cv;
	}


	public static void upgrade(SQLiteDatabase mDB) 
	{
		Data.l ( "Upgrading DB to V6" );
		String temp_V6 = "1";
		int count, i;
		doCreateTableV6(mDB, temp_V6);
        Cursor data = mDB.query("Books", 
        								new String[] {"lpath", "Metadata"}, 
        								null, null, null, null, null);
        count = data.getCount();
        String lpath = "";
        String json = "";
        JSONObject jsonObject;
        for ( i = 0; i < count; i++ )
        {
        	data.moveToNext();
        	lpath      = data.getString(0);
        	json       = data.getString(1);
            try
            {
			   jsonObject = new JSONObject(json);
			   // A row whose lpath repeats an earlier one breaks the UNIQUE constraint; insert
			   // reports that by returning -1 rather than throwing, so the loop goes on.
			   mDB.insert("Books" + temp_V6, null, getRecordContent(jsonObject));
            } catch ( JSONException e )
            {
         	   Data.l("DB conversion error " + lpath, e );
         	   throw new IllegalArgumentException ( "Error converting database to V6");
            }   
        }
        data.close();
        // The drop must come first, because the rename to Books fails while a table of that name
        // still exists.
        mDB.execSQL("DROP TABLE IF EXISTS Books;");
        mDB.execSQL("ALTER TABLE Books" + temp_V6 + " RENAME TO Books;");
	}

}
