/*
 * Builds the version-8 schema: a Books table that adds ts_first_letter and col_versions, plus a
 * Categories table and a cat_books_link table. create and upgrade both store the database in mDB
 * before calling doCreateTableV8, which depends on it. upgrade drops any leftover Books8 table and
 * the two category tables, then builds Books8. It copies each Books row into Books8 through
 * getBookContent, keeping the old date_changed. Finally it drops Books and renames Books8 to
 * Books. A Metadata string that is not valid JSON aborts the run before the original table is
 * dropped.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.C;

import org.json.JSONException;
import org.json.JSONObject;

public class Version8 {

	/**
	 * Set by create or upgrade; doCreateTableV8 reads it, so it must be assigned before that call.
	 */
	private SQLiteDatabase mDB;
	
	/**
	 * The suffix changes the Books table name and every index name, giving ts_index8 during
	 * upgrade. The Categories and cat_books_link table names stay fixed in both cases.
	 */
	private void doCreateTableV8 ( String tableSuffix )
	{
		Data.l("Creating tables with tableSuffix '"+tableSuffix+"'");
		mDB.execSQL ( "create table if not exists Books" + tableSuffix + 
		                " ("+
					    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
		                "lpath TEXT UNIQUE, " +
		                "title_sort TEXT COLLATE LOCALIZED, " +
		                "ts_first_letter"+" TEXT COLLATE LOCALIZED, " +
			            "author_sort TEXT COLLATE LOCALIZED, " +
		                "series_sort TEXT COLLATE LOCALIZED, " +
		                "series_index REAL DEFAULT 0.0, " +
			            "date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
		                "col_versions" + " INTEGER DEFAULT 0, " +
		                "Metadata text);" +
		                "DROP   INDEX IF EXISTS "+ "ts_index" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " + "ts_index" + tableSuffix + " ON Books" + tableSuffix + " " +  "(" 
		                + "title_sort" + ");" +
		                "DROP   INDEX IF EXISTS     "+ "ss_index" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " + "ss_index" + tableSuffix + " ON Books" + tableSuffix + " " +   "(" 
		                + "series_sort" + ");" +
		                "DROP   INDEX IF EXISTS     "+ "tsfl_index" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " + "tsfl_index" + tableSuffix + " ON Books" + tableSuffix + " " +   "(" 
		                + "ts_first_letter" + ");" +
		                "DROP   INDEX IF EXISTS     "+ "as_index" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " + "as_index" + tableSuffix + " ON Books" + tableSuffix + " " + "("
		                + "author_sort" + ");" +
		                "DROP   INDEX IF EXISTS     "+ "si_index" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " + "si_index" + tableSuffix + " ON Books" + tableSuffix + " " + "("  
		                + "series_index" + ");"
		                 );
        
        Data.l("Upgrade creating table categories");
        // One row per distinct (cat_group, cat_name) pair, enforced by the UNIQUE clause.
        mDB.execSQL ( "create table if not exists " + "Categories" + " (" +
                "cat_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cat_group" + " TEXT, "+
                "cat_name" + " TEXT, "+
                "cat_name_sort" + " TEXT COLLATE LOCALIZED, " +
                "cat_fl" + " TEXT COLLATE LOCALIZED," +
                "UNIQUE("+"cat_group"+", "+"cat_name"+")"+
                ");" +
                "DROP   INDEX IF EXISTS     "+ "cat_name_sort" + tableSuffix + ";" +
                "CREATE INDEX IF NOT EXISTS " +"cat_name_sort" + tableSuffix + " ON "+"Categories" + " " + "(" + "cat_name_sort" + ");" + 
                "DROP   INDEX IF EXISTS     "+ "cat_fl" + tableSuffix + ";" +
                "CREATE INDEX IF NOT EXISTS " +"cat_fl" + tableSuffix + " ON "+"Categories" + " " + "(" + "cat_fl" + ");" );

        Data.l("Upgrade creating table catlinks");
        // Each row joins one book to one category; the UNIQUE clause stops the same pair from
        // being stored twice.
        mDB.execSQL ( "create table if not exists " + "cat_books_link" + " (" +
                "cbl_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cbl_book" + " INTEGER, "+
                "cbl_category" + " INTEGER,"+
                "UNIQUE("+"cbl_book"+", "+"cbl_category"+")"+
                "); " +
                		"DROP   INDEX IF EXISTS     "+"cbl_book_id" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " +"cbl_book_id" + tableSuffix + " ON "+"cat_books_link" + " (" + "cbl_book" + ");" +
				        "DROP   INDEX IF EXISTS     "+"cbl_cat_id" + tableSuffix + ";" +
		                "CREATE INDEX IF NOT EXISTS " +"cbl_cat_id" + tableSuffix + " ON "+"cat_books_link" + " (" + "cbl_category" + ");" );
	}

	/**
	 * create table version 8
	 */
	public void create ( SQLiteDatabase db )
	{
		mDB = db;
		doCreateTableV8("");
	}
	
	/**
	 * The sort strings are upper-cased before they are stored and before the first letter is
	 * derived. Missing keys become "error" or 0.0. bookDate is stored unchanged, so the book keeps
	 * its old change time.
	 */
	private ContentValues getBookContent ( JSONObject bookJSON, String bookDate )
	{
       String lpath        = bookJSON.optString("lpath", "error");
       String ts           = bookJSON.optString("title_sort", "error").toUpperCase();
       String as           = bookJSON.optString("author_sort", "error").toUpperCase();
       String ss           = bookJSON.optString("_series_sort_", "error").toUpperCase();
       double si		   = bookJSON.optDouble("series_index", 0.0);
       // sort columns are stored in upper case
       ContentValues cv = new ContentValues();
       cv.put("lpath", lpath);
       cv.put("title_sort", ts);
       cv.put("series_sort", ss);
       cv.put("author_sort", as);
       cv.put("series_index", si);
       // Computed from the upper-cased title sort, so it is the value C.getFirstLetter returns for
       // that upper-cased string.
       cv.put("ts_first_letter", C.getFirstLetter(ts));
       cv.put("date_changed", bookDate);
       cv.put ( "Metadata", bookJSON.toString() );
       return cv;
	}


	public void upgrade ( SQLiteDatabase db )
	{
		mDB = db;
		int i,count;
		String tempTableName="8";
		Data.l("Upgrade DB to V8" );
		// drop the temp table if it exists
        mDB.execSQL("DROP TABLE IF EXISTS " + "Books" + tempTableName + ";");
		// Dropping both category tables means they are rebuilt empty; no rows from them are
		// carried over.
		mDB.execSQL("DROP TABLE IF EXISTS " + "Categories" + ";");
        mDB.execSQL("DROP TABLE IF EXISTS " + "cat_books_link" + ";");
		
		// create the temporary table
		doCreateTableV8(tempTableName);
		// id is read only for the error message. It is not copied, so Books8 assigns new ids
		// through AUTOINCREMENT.
		Cursor dbCursor = mDB.query("Books", 
				new String[] {"id", "Metadata", "date_changed"}, 
				null, null, null, null, null);
		count = dbCursor.getCount();
		long id;
		String bookJSONstr = "";
		String bookDate;
		JSONObject bookJSON;
		ContentValues contentValues;
		for ( i = 0; i < count; i++ )
		{
			dbCursor.moveToNext();
			id         = dbCursor.getLong(0);
			bookJSONstr = dbCursor.getString(1);
			bookDate   = dbCursor.getString(2);
			try
			{
				bookJSON = new JSONObject(bookJSONstr);
				contentValues = getBookContent ( bookJSON, bookDate );
				mDB.insert( "Books" + tempTableName, null, contentValues);
				
			} catch ( JSONException e )
			{
				Data.l("DB conversion error " + id, e );
				// Thrown before the drop below, so the original Books table still exists when this
				// happens.
				throw new IllegalArgumentException ( "Error converting database to V8");
			}   
		}
		// The original table must be dropped before the rename, because ALTER TABLE cannot rename
		// Books8 to a name that is still in use.
		dbCursor.close();
		// drop original table
		mDB.execSQL("DROP TABLE IF EXISTS Books;");
		// rename the temporary table to Books
		mDB.execSQL("ALTER TABLE "+"Books" + tempTableName+" RENAME TO "+"Books"+";");
	}
	

}
