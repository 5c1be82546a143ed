/*
 * Version 11 of the same SQLite schema, identical to version 10 except that Books also carries
 * calibre_date and calibre_lastmod. create builds the tables and indices on an empty database.
 * upgrade adds the two columns and fills them row by row, inside one transaction, from the
 * timestamp and last_modified keys of each book's Metadata JSON; it then drops and recreates the
 * index set. The db field is assigned at the start of both entry points and read by
 * doCreateTableV11, so that helper works only after one of them has run.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class Version11 {
	/**
	 * Shared with doCreateTableV11, which has no database parameter of its own.
	 */
	private SQLiteDatabase db;

	private void doCreateTableV11(String suffix) {
		// The column list matches the version 10 table plus calibre_date and calibre_lastmod, so a
		// fresh create and an upgraded database end up with the same Books columns.
		db.execSQL("create table if not exists Books" + suffix + " (" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"lpath TEXT UNIQUE, " +
				"uuid TEXT, " +
				"title_sort TEXT COLLATE LOCALIZED, " +
				"ts_first_letter TEXT COLLATE LOCALIZED, " +
				"author_sort TEXT COLLATE LOCALIZED, " +
				"series_sort TEXT COLLATE LOCALIZED, " +
				"series_index REAL DEFAULT 0.0, " +
				"date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"last_read_date TIMESTAMP, " +
				"calibre_date TIMESTAMP, " +
				"calibre_lastmod TEXT, " +
				"col_versions INTEGER DEFAULT 0, " +
				"Metadata text" +
				");");

		Data.l("Upgrade creating table categories");
		db.execSQL("create table if not exists Categories (" +
				"cat_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"cat_group TEXT, " +
				"cat_name TEXT, " +
				"cat_name_sort TEXT COLLATE LOCALIZED, " +
				"cat_fl TEXT COLLATE LOCALIZED," +
				"UNIQUE(cat_group, cat_name));");

		Data.l("Upgrade creating table catlinks");
		db.execSQL("create table if not exists cat_books_link (" +
				"cbl_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"cbl_book INTEGER, " +
				"cbl_category INTEGER," +
				"UNIQUE(cbl_book, cbl_category));");
	}

	/**
	 * Prefixes every piece with one space, e.g. ("SELECT", "id", ",") yields " SELECT id ,".
	 */
	private String buildQuery(String... s) {
		StringBuffer sb = new StringBuffer();
		for (String str : s) {
			sb.append(" " + str);
		}
		return sb.toString();
	}

	/**
	 * Drop-then-create keeps this repeatable. The set of indices is the same as in version 10,
	 * since neither new column is indexed.
	 */
	private void doCreateIndices(SQLiteDatabase db) {

		Data.l("V11 creating new indices");

		db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_name_sort8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_name_sort;"));

		db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_fl8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_fl;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cat_group_fl;"));
		db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS cat_group_fl", "ON", "Categories", "(", "cat_group", ",", "cat_fl",
				");"));

		db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_book_id8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_book_id;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_cat_id8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_cat_id;"));

		db.execSQL(buildQuery("DROP INDEX IF EXISTS cbl_lines;"));
		db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS cbl_lines ON ", "cat_books_link", "(", "cbl_category", ",", "cbl_book",
				");"));

		db.execSQL(buildQuery("DROP INDEX IF EXISTS ts_index8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS ts_index;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS ss_index8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS ss_index;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS tsfl_index8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS tsfl_index;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS as_index8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS as_index;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS si_index8;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS si_index;"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS books_col_versions;"));
		db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS books_col_versions ON", "Books", "(", "col_versions", ");"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS ts_index;"));
		db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS ts_index", "ON", "Books", "(", "ts_first_letter", ");"));
		db.execSQL(buildQuery("DROP INDEX IF EXISTS uuid_index;"));
		db.execSQL(buildQuery("CREATE INDEX IF NOT EXISTS uuid_index", "ON", "Books", "(", "uuid", ");"));

	}

	public void create(SQLiteDatabase db) {
		this.db = db;
		doCreateTableV11("");
		doCreateIndices(this.db);
	}

	public void upgrade(SQLiteDatabase db) {
		this.db = db;
		Data.l("Upgrade DB to V11");
		// Throws if calibre_date or calibre_lastmod already exists, so this must run once, on a
		// version 10 database.
		this.db.execSQL(buildQuery("ALTER TABLE", "Books", "ADD COLUMN", "calibre_date", "TIMESTAMP;"));
		this.db.execSQL(buildQuery("ALTER TABLE", "Books", "ADD COLUMN", "calibre_lastmod", "TEXT;"));

		String query = buildQuery("SELECT", "id", ",", "Metadata", "FROM", "Books");
		this.db.beginTransaction();
		Cursor c = this.db.rawQuery(query, null);
		// Each loop step advances the cursor one row. With zero rows the body never runs and only
		// the indices are rebuilt.
		final int numRows = c.getCount();
		for (int i = 0; i < numRows; i++) {
			c.moveToNext();
			long id = c.getLong(0);
			String md = c.getString(1);
			// Rows with unparsable Metadata keep both new columns null.
			try {
				JSONObject jmd = new JSONObject(md);
				// A book whose Metadata lacks timestamp gets 2000-01-01T00:00:00, and a missing
				// last_modified becomes an empty string rather than null.
				String timestamp = jmd.optString("timestamp", "2000-01-01T00:00:00");
				String last_mod = jmd.optString("last_modified", "");
				// The comma between the two assignments rides on the "=? ," piece, producing "
				// UPDATE Books SET calibre_date =? , calibre_lastmod =? WHERE id =?".
				query = buildQuery("UPDATE", "Books", "SET",
						"calibre_date", "=? ,", "calibre_lastmod", "=?", "WHERE", "id", "=?");
				this.db.execSQL(query, new String[] {timestamp, last_mod, Long.toString(id)});
			} catch (JSONException e) {
				// ignore
			}
		}
		c.close();

		// setTransactionSuccessful must precede endTransaction, otherwise endTransaction rolls the
		// updates back.
		this.db.setTransactionSuccessful();
		this.db.endTransaction();

		doCreateIndices(this.db);
	}

}
