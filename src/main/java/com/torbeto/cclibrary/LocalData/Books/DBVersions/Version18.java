/*
 * Builds the version 18 schema, which adds date_accessed to Books. create makes all three tables
 * and their indices. upgrade only appends date_accessed to an existing Books table and leaves the
 * indices as they are. As in version 17, the connection is passed as a parameter, and no state is
 * kept between calls.
 */
package com.torbeto.cclibrary.LocalData.Books.DBVersions;

import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.Data;

/**
 * add new column for date_accessed
	 * version 18
	 */
	public class Version18{

		/**
		 * date_accessed is NOT NULL with DEFAULT 0, so a row inserted without it stores 0, not the
		 * current time. The suffix is applied to every table name, and the other Books columns
		 * match version 17.
		 */
		private void doCreateTableV18(SQLiteDatabase db, String tablesuffix){

				    	Data.l("creating table Books V18");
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
				    	    "date_added_to_cc TIMESTAMP, " +
				    	    "date_accessed TIMESTAMP NOT NULL DEFAULT 0, " +
				    	    "calibre_lastmod TEXT, " +
				    	    "col_versions INTEGER DEFAULT 0, " +
				    	    "pubdate TEXT, " +
				    	    "is_read BOOLEAN, " +
				    	    "is_read_changed INTEGER NOT NULL DEFAULT 0," +
				    	    "Metadata text);"));


				    	Data.l("creating table categories");
				    	db.execSQL("create table if not exists Categories" + tablesuffix + " " +
				    	"(cat_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    	"cat_group TEXT, " +
				    	"cat_name TEXT, " +
				    	"cat_name_sort TEXT COLLATE LOCALIZED, " +
				    	"cat_fl TEXT COLLATE LOCALIZED);");


				    	Data.l("creating table catlinks");
				    	db.execSQL("create table if not exists cat_books_link" + tablesuffix + " " +
                                "(cbl_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				    			"cbl_book INTEGER, " +
				    			"cbl_category INTEGER," +
                                "UNIQUE(cbl_book, cbl_category));");
		}

		/**
		 * Prefixes each fragment with a space. ("ALTER TABLE", "Books", "ADD COLUMN",
		 * "date_accessed", "TIMESTAMP NOT NULL DEFAULT 0;") becomes " ALTER TABLE Books ADD COLUMN
		 * date_accessed TIMESTAMP NOT NULL DEFAULT 0;".
		 */
		private String buildQuery(String... fragments){
			    			    StringBuffer sb = new StringBuffer();

			    			    for (String frag : fragments){
			    			    	sb.append(" " + frag);
			    			    }

			    			    return sb.toString();
		}

		/**
		 * Recreates cat_group_fl, cbl_lines, books_col_versions, ts_index and uuid_index. Each is
		 * dropped first, so a stale definition with the same name is replaced.
		 */
		private void doCreateIndices(SQLiteDatabase db){
			    			    		String sql;

			    			    		Data.l("V18 creating new indices");

			    			    		//drop the old index
			    			    		sql = buildQuery("DROP INDEX IF EXISTS cat_group_fl;");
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

		    	public void create(SQLiteDatabase db){
				 	// The empty suffix gives the plain table names that doCreateIndices expects.
				 	doCreateTableV18(db, "");
			 	    doCreateIndices(db);
				}

		 public void upgrade(SQLiteDatabase db){
			        Data.l("Upgrade DB to V18");

			        String sql = buildQuery("ALTER TABLE", "Books", "ADD COLUMN",
			        			"date_accessed", "TIMESTAMP NOT NULL DEFAULT 0;");
			        // SQLite requires a non-null default when ADD COLUMN is NOT NULL, hence
			        // DEFAULT 0, and every existing row reads 0 until written. Running this twice
			        // fails because the column already exists.
			        db.execSQL(sql);
			     }
}
