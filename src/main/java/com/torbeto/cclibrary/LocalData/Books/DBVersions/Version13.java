/*
 * Builds the version 13 schema of the local book database on an SQLite connection. create makes
 * the Books, Categories and cat_books_link tables from scratch, then drops and recreates their
 * indices. upgrade moves an existing database forward by adding the pubdate and is_read columns to
 * Books. Both entry points store the connection in the db field first, because the table helper
 * reads the field rather than taking a parameter.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

public class Version13 {
	/**
	 * Set by create or upgrade; doCreateTableV13 reads it, so the helper must not run before
	 * either of them.
	 */
	private SQLiteDatabase db;

	/**
	 * Only Books takes the suffix, and Categories and cat_books_link keep fixed names. COLLATE
	 * LOCALIZED uses Android's locale-aware collation for the sort columns. lpath is UNIQUE, so
	 * two rows with the same path cannot coexist.
	 */
	private void doCreateTableV13(String tablesuffix){
		db.execSQL(new String("create table if not exists Books" + tablesuffix + " " +
		"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"lpath TEXT UNIQUE, " +
		"uuid TEXT, " +
		"title_sort TEXT COLLATE LOCALIZED, " + "ts_first_letter TEXT COLLATE LOCALIZED, " +
		"author_sort TEXT COLLATE LOCALIZED, " +
		"series_sort TEXT COLLATE LOCALIZED, " +
		"series_index REAL DEFAULT 0.0, " +
		"date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
		"last_read_date TIMESTAMP, " +
		"calibre_date TIMESTAMP, " +
		"calibre_lastmod TEXT, " +
		"col_versions INTEGER DEFAULT 0, " +
		"pubdate TEXT, " +
		"is_read BOOLEAN, " +
		"Metadata text);"));


		Data.l("Upgrade creating table categories");
		db.execSQL("create table if not exists Categories (" +
		"cat_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"cat_group TEXT, " +
		"cat_name TEXT, " +
		"cat_name_sort TEXT COLLATE LOCALIZED, " +
		"cat_fl TEXT COLLATE LOCALIZED," +
		"UNIQUE(cat_group, cat_name));");

		Data.l("Upgrade creating table catlinks");
		// UNIQUE(cbl_book, cbl_category) keeps each book-category pair to one row, so a plain
		// insert of a duplicate pair fails.
		db.execSQL("create table if not exists cat_books_link (" +
		"cbl_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"cbl_book INTEGER, " +
		"cbl_category INTEGER," +
		"UNIQUE(cbl_book, cbl_category));");
	}

    	/**
    	 * Puts a space before each fragment and joins them: ("ALTER TABLE", "Books", "ADD COLUMN",
    	 * "pubdate", "TEXT;") gives " ALTER TABLE Books ADD COLUMN pubdate TEXT;". SQLite ignores
    	 * the leading space. With no fragments the result is an empty string.
    	 */
    	private String buildQuery(String... fragments){
    		StringBuffer sb = new StringBuffer();

    		for (String frag : fragments){
    			sb.append(" " + frag);
    		}

    		return sb.toString();
    	}

    	private void doCreateIndices(SQLiteDatabase db){
    		String sql;

    		Data.l("V13 creating new indices");

    		//drop the old index
    		sql = buildQuery("DROP INDEX IF EXISTS cat_group_fl;");
    		// Each index is dropped before it is created, because CREATE INDEX IF NOT EXISTS alone
    		// keeps any existing index of that name even if its columns differ.
    		db.execSQL(sql);

    		sql = buildQuery("CREATE INDEX IF NOT EXISTS cat_group_fl",
    				"ON", "Categories",
    				"(", "cat_group", ",", "cat_fl", ");");
    		db.execSQL(sql);

    		sql = buildQuery("DROP INDEX IF EXISTS cbl_lines;");
    		db.execSQL(sql);

    		sql = buildQuery("CREATE INDEX IF NOT EXISTS cbl_lines ON ",
    				"cat_books_link",
    				"(", "cbl_category", ",", "cbl_book", ");");
    		db.execSQL(sql);

    		sql = buildQuery("DROP INDEX IF EXISTS books_col_versions;");
    		db.execSQL(sql);

    		sql = buildQuery("CREATE INDEX IF NOT EXISTS books_col_versions",
    				"ON", "Books", "(", "col_versions", ");");
    		db.execSQL(sql);


    		sql = buildQuery("DROP INDEX IF EXISTS ts_index;");
    		db.execSQL(sql);

    		sql = buildQuery("CREATE INDEX IF NOT EXISTS ts_index",
    				"ON", "Books", "(", "ts_first_letter", ");");
    		db.execSQL(sql);

    		sql = buildQuery("DROP INDEX IF EXISTS uuid_index;");
    		db.execSQL(sql);

    		sql = buildQuery("CREATE INDEX IF NOT EXISTS uuid_index",
    				"ON", "Books", "(", "uuid", ");");
    		db.execSQL(sql);
    	}



	public void create(SQLiteDatabase sdb){
		db = sdb;
		String tablesuffix = "";

		// The tables must exist before doCreateIndices runs, since every index names their
		// columns.
		doCreateTableV13(tablesuffix);
		doCreateIndices(db);
	}

	public void upgrade(SQLiteDatabase sdb) {

	        db = sdb;
	        Data.l("Upgrade DB to V13");


	        //add pubdate and is_read to table Books
	        String sql = buildQuery("ALTER TABLE", "Books", "ADD COLUMN", "pubdate", "TEXT;");
	        // ADD COLUMN fails if the column already exists, so this must run only on a Books
	        // table that lacks pubdate and is_read. Existing rows get NULL in both new columns.
	        db.execSQL(sql);
	        sql = buildQuery("ALTER TABLE", "Books", "ADD COLUMN", "is_read", "BOOLEAN;");
	        db.execSQL(sql);
	}
}
