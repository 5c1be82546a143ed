/*
 * Defines the version-9 schema, whose tables match version 8 but whose create statements carry no
 * indexes. Index work is done separately in doCreateIndices. It drops every index from version 8,
 * both the plain names and the names with an "8" suffix. It then builds composite indexes on
 * categories and links, an index on col_versions, and a ts_index on ts_first_letter. upgrade runs
 * only doCreateIndices, so rows and tables from version 8 stay as they are; create builds the
 * tables first and then the indexes.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

public class Version9 {

	/**
	 * Assigned by create and upgrade before any helper runs, because doCreateTableV9 uses it.
	 */
	private SQLiteDatabase mDB;
	
	/**
	 * The suffix affects only the Books name; the category tables always keep fixed names.
	 */
	private void doCreateTableV9 ( String tableSuffix )
	{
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
		                "Metadata text);"
		                 );
        
        Data.l("Upgrade creating table categories");
        mDB.execSQL ( "create table if not exists " + "Categories" + " (" +
                "cat_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cat_group" + " TEXT, "+
                "cat_name" + " TEXT, "+
                "cat_name_sort" + " TEXT COLLATE LOCALIZED, " +
                "cat_fl" + " TEXT COLLATE LOCALIZED," +
                "UNIQUE("+"cat_group"+", "+"cat_name"+")"+
                ");" 
		        );

        Data.l("Upgrade creating table catlinks");
        mDB.execSQL ( "create table if not exists " + "cat_books_link" + " (" +
                "cbl_id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "cbl_book" + " INTEGER, "+
                "cbl_category" + " INTEGER,"+
                "UNIQUE("+"cbl_book"+", "+"cbl_category"+")"+
                ");" 
		        );
	}

	/**
	 * Joins the parts with a space before each one. For example, ("DROP INDEX IF EXISTS",
	 * "ts_index;") gives " DROP INDEX IF EXISTS ts_index;", and SQLite ignores the leading space.
	 */
	private String buildQuery ( String... query )
	{
		StringBuffer sb = new StringBuffer();
		for ( String s : query )
			sb.append(" "+s);
		return sb.toString();
	}
	
	private void doCreateIndices ( SQLiteDatabase db )
	{
		Data.l ( "V9 creating new indices");
        // Both forms are dropped because version 8 named indexes with suffix "8" during upgrade
        // and with no suffix during create.
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_name_sort8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_name_sort;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_fl8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_fl;"));
        
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_group_fl;"));
        // A single index on (cat_group, cat_fl) replaces the separate cat_name_sort and cat_fl
        // indexes dropped above.
        db.execSQL(buildQuery("CREATE", "INDEX IF NOT EXISTS cat_group_fl","ON","Categories","(",
        		"cat_group", ",",    "cat_fl", ");"));

        db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_book_id8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_book_id;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_cat_id8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_cat_id;"));

        db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_lines;"));
        // Keyed on category first, then book, taking the place of the two single-column link
        // indexes.
        db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS cbl_lines ON ","cat_books_link","(",
        		"cbl_category", ",",    "cbl_book", ");"));
        
        // delete old indices
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","ts_index8;"));
        // These drops clear the version-8 Books indexes whichever suffix they were created with.
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","ts_index;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","ss_index8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","ss_index;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","tsfl_index8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","tsfl_index;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","as_index8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","as_index;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","si_index8;"));
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","si_index;"));

        // new index "books_col_versions"
        db.execSQL(buildQuery("DROP INDEX IF EXISTS","books_col_versions;"));
        // Indexes col_versions, which version 8 added but never indexed.
        db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS","books_col_versions","ON", "Books","(",
        		"col_versions",");"));

        // ts_index was already dropped above. The name is reused here for an index on
        // ts_first_letter instead of title_sort.
        db.execSQL(buildQuery("DROP", "INDEX IF EXISTS","ts_index;"));
        db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS","ts_index","ON", "Books","(",
        		"ts_first_letter", ");"));


	}
	
	/**
	 * create table version 9
	 */
	public void create ( SQLiteDatabase db )
	{
		mDB = db;
		doCreateTableV9("");
		// Must run after doCreateTableV9, since the indexes need the tables to exist.
		doCreateIndices(mDB);
	}	

	public void upgrade ( SQLiteDatabase db )
	{
		mDB = db;
		Data.l("Upgrade DB to V9" );
		// No table is rebuilt and no rows are copied; the version-8 tables are kept and only their
		// indexes change.
		doCreateIndices(mDB);
	}
	

}
