/*
 * Keeps a single SQLite "Books" database that stores each book's full JSON metadata plus sortable
 * columns, and answers the browse, count and search queries the library screens run. Saving a book
 * goes through saveBookNoNotify: it inserts or updates the Books row, puts the metadata string
 * into the LRU cache, then rebuildBookCategories clears the book's cat_books_link rows and
 * recreates its Categories rows from built-in and custom columns. A set of search hits lives in
 * the srTempTable table, and while searchResultsValid is true most list and count queries join
 * against it. User collections are a JSON file beside the database, cached in memory until
 * notifyDbChange or a restore drops the cache. getInitialInstance must run once before getInstance
 * returns anything but null.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version10;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version11;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version13;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version14;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version15;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version16;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version17;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version18;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version6;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version7;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version8;
import com.torbeto.cclibrary.LocalData.Books.DBVersions.Version9;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This manager provides access to the books database: the books, their grouping categories,
// the search results table and the user collections.

public class MetadataManager extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper. onCreate builds this version directly and
	 * onUpgrade steps older files up to it; initializeDb also records it in AppSettings so
	 * dbVersionChangeNeeded can compare.
	 */
	private static final int DATABASE_VERSION = 18;
	/**
	 * Name of the table that holds the current search hits. setSearchResults drops and recreates
	 * it, and the list queries join it on SEARCH_PRIKEY_COL = id.
	 */
	private static final String SEARCH_TEMP_TABLE = "srTempTable";
	/**
	 * Single INTEGER PRIMARY KEY column of the search table, so each book id can appear in it at
	 * most once.
	 */
	private static final String SEARCH_PRIKEY_COL = "srBookId";
	/**
	 * Upper bound on rows copied out of a cursor by the list loops; getNumberOfBooks also clamps
	 * its count to it.
	 */
	public static final int MAXIMUM_BOOKS_IN_LIBRARY = 10000000;
    private static final boolean printDebugMessages = false;

    /**
     * Appended to getFilesDir() to locate the collections JSON. The same constant String object
     * also serves as the monitor for the singleton, the database handle, save, restore, vacuum and
     * the invalidate timer.
     */
    private static final String collectionsFile = "/collectionsFile.txt";
    /**
     * Written into col_versions once a book's categories have been rebuilt. saveBookNoNotify and
     * forceCollectionUpgradeOnAllBooks reset the column to 0, and getBooksNeedingCollectionUpgrade
     * finds rows below 1.
     */
    private static final int COLLECTIONS_VERSION = 1;

    /**
     * Category name that routes the category queries to the collections file instead of the
     * Categories table.
     */
    public static final String userCollectionsKey = "userCollections";

	/**
	 * Process-wide singleton, set only by getInitialInstance and guarded by the collectionsFile
	 * monitor.
	 */
	private static MetadataManager instance;

    /**
     * Resource-defined names of the date groupings that doCustomCategories handles itself; they
     * are loaded in the constructor.
     */
    private String ccAccessDateKey;
    private String ccAddedDateKey;
    private String ccReadDateKey;
    private String ccUpdatedDateKey;

    private Context context;

    /**
     * Pending delayed notification. setInvalidateTimer replaces it, and notifyDbChange or the
     * timer itself cancels it and sets it to null.
     */
    private Timer invalidateDbTimer;

    /**
     * Only one listener is kept; registering another replaces it.
     */
    private OnDbChangeListener onDbChangeListener;

    /**
     * Parsed collections file, with null meaning "read the file again on the next
     * getUserCollections call".
     */
    private HashMap<String, ArrayList<String>>cachedCollections;

    /**
     * Metadata strings keyed by book prikey. A miss loads the row from the database through
     * MyLRUCache.create, and writes remove or replace the entry.
     */
    private MyLRUCache lruMetadataCache;
    /**
     * Books whose files are absent. A null value means the list has not been built, or was
     * cleared, and may be incomplete.
     */
    private BookList missingBooksCache;

    /**
     * Cap on the cache size in the units sizeOf returns, which is characters of metadata plus 10
     * per entry.
     */
    private static final int MAX_LRU_CACHE_SIZE = (512 * 1024);

    /**
     * Static set that a forced explainQueryPlan adds to; the constructor replaces it.
     */
    private static HashSet<String> queryAlreadyExplained;

    /**
     * True while the search table holds rows that the queries should restrict to. isSearchActive,
     * setSearchResults and clearSearchResults keep it in step with the table.
     */
    private boolean searchResultsValid;

    /**
     * Creates the singleton on first call, using the application context so the instance outlives
     * any Activity that passes itself in. Later calls ignore the argument and return the same
     * object.
     */
    public static MetadataManager getInitialInstance(Context context ) {
        synchronized (MetadataManager.collectionsFile) {
            if (instance == null) {
                Data.l(11, "DB: allocating a new instance");
                instance = new MetadataManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    /**
     * Returns null until getInitialInstance has run. registerOnDatabaseChangeListener and the
     * timer task depend on it being set.
     */
    public static MetadataManager getInstance() {
        synchronized (MetadataManager.collectionsFile) {
            return instance;
        }
    }

    /**
     * Opens the database, which may trigger onCreate or onUpgrade. It then empties the search
     * table and records the schema version as current in AppSettings.
     */
    public void initializeDb() {
        Data.l(11, "Initialize DB");
        getDatabaseHandle(); // the database must be opened/created/upgraded

        // start without any search results
        clearSearchResults();
        
        // Store the DB version.
        AppSettings.setCurrentDatabaseVersion(context, DATABASE_VERSION);

    }

    // In this, we return true if the version is different.
    public boolean dbVersionChangeNeeded() {
	    // The stored value changes only when initializeDb runs. For example, a stored 17 against
	    // 18 stays true until initializeDb is called.
	    return (AppSettings.getCurrentDatabaseVersion(context) != DATABASE_VERSION);
    }
	    
    /**
     * getWritableDatabase opens the file on first use, running onCreate or onUpgrade as needed. It
     * reopens the file after saveDatabaseCopy, restoreDatabaseCopy or vacuumDatabase has closed
     * the connection, so every caller gets its handle here.
     */
    public SQLiteDatabase getDatabaseHandle() {
        synchronized (MetadataManager.collectionsFile) {
            return getWritableDatabase();
        }
    }

	/**
	 * Sets up the cache, search flag and date-group keys. Because isSearchActive opens the
	 * database, creating the instance can already run onCreate or onUpgrade.
	 */
	private MetadataManager(Context context) {
		super(context, "Books", null, DATABASE_VERSION);
        this.context = context;

        // allocate an LRU cache based on available memory
	    int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	    // One sixteenth of the app's memory class in bytes, capped by MAX_LRU_CACHE_SIZE. A
	    // memClass of 8 gives 8 * 1048576 / 16 = 524,288, which equals the cap, so any class of 8
	    // or more ends at 524,288.
	    int maxCacheSize = memClass * 1024 * 1024 / 16;
	    maxCacheSize = Math.min(maxCacheSize, MAX_LRU_CACHE_SIZE);
	    lruMetadataCache = new MyLRUCache(maxCacheSize);

        // set the search flag from whatever is left in the search table
        isSearchActive();

        cachedCollections = null;

        // Replaced on every construction. Since only one instance is built, this runs once per
        // process.
        queryAlreadyExplained = new HashSet<String>();
        // Looked up once so doCustomCategories can compare category names with plain equals.
        ccAccessDateKey = context.getString(R.string.internalKeyDateAccessedCC);
        ccAddedDateKey = context.getString(R.string.internalKeyDateAddedToCC);
        ccReadDateKey = context.getString(R.string.internalKeyDateReadCC);
        ccUpdatedDateKey = context.getString(R.string.internalKeyDateUpdatedCC);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // A new database is built straight at the Version18 schema, so none of the upgrade steps
        // run for it.
        CCAnalytics.logStringValue("Database Initialized",
                                   "Full Version Init");
        new Version18().create(db);
	}

    // Note, if you change the database version, you must update DATABASE_VERSION above
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step below runs when oldVersion is below its target, so steps accumulate. For
		// example, oldVersion 9 runs Version10, 11, 13, 14, 15, 16, 17 and 18. There is no step to
		// 12, so oldVersion 11 or 12 goes from Version11 (only for 10 or below) straight to
		// Version13.
		Data.l("OnUpgrade: oldVersion=%d, newVersion=%d", oldVersion, newVersion);

		if (oldVersion <= 5) {
            Version6.upgrade(db);
		} 
		
		if (oldVersion <= 6) {
            new Version7().upgrade(db);
		}

        if (oldVersion <= 7) {
            new Version8().upgrade(db);
        }

        if (oldVersion <= 8) {
            new Version9().upgrade(db);
        }

        if (oldVersion <= 9) {
            new Version10().upgrade(db);
        }

        if (oldVersion <= 10) {
            new Version11().upgrade(db);
        }

        if (oldVersion <= 12) {
            new Version13().upgrade(db);
        }

        if (oldVersion <= 13) {
            new Version14().upgrade(db);
        }

        if (oldVersion <= 14) {
            new Version15().upgrade(db);
        }

        if (oldVersion <= 15) {
            new Version16().upgrade(db);
        }

        if (oldVersion <= 16) {
            new Version17().upgrade(db);
        }

        if (oldVersion <= 17) {
            new Version18().upgrade(db);
        }

		// databases older than version 13 need their grouping categories rebuilt
		if (oldVersion <= 12) {
            // Sets col_versions to 0 on every row so getBooksNeedingCollectionUpgrade returns all
            // books. Unlike the public overload, existing Categories and link rows are left in
            // place.
            forceCollectionUpgradeOnAllBooks(db);
		}
	}

    /**
     * Localized yes and no strings. They serve as category names for bool columns and as the
     * displayed values of the is_read grouping.
     */
    private String getYes() { return context.getString(R.string.yes); }

    private String getNo() { return context.getString(R.string.no); }

    /**
     * Joins the parts with a space before each one. ("SELECT", "id", "FROM", "Books") gives "
     * SELECT id FROM Books", and an empty part such as a blank limitPart only adds a space.
     */
    private String buildQuery(String... parts) {
        StringBuilder query_builder = new StringBuilder();
        for (String part : parts) {
            query_builder.append(" ");
            query_builder.append(part);
        }

        return query_builder.toString();
    }

    /**
     * All query methods call this overload, which passes force=false, so for them it returns at
     * once without touching the database.
     */
    private void explainQueryPlan(String queryName, String query) {
        explainQueryPlan(queryName, query, false);
    }

    /**
     * With force set, records the query and logs each row of SQLite's EXPLAIN QUERY PLAN output as
     * four columns. Errors reading a row are logged and the loop continues.
     */
    private void explainQueryPlan(String queryName, String query, boolean force) {
        if (!force) return;
        queryAlreadyExplained.add(query);

        Data.l("EXPLAIN QUERY PLAN FOR " + queryName + " " + query);
        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery("EXPLAIN QUERY PLAN " + query, null);
        int numberOfRows = c.getCount();

        // Cursor.isLast() is false on an empty cursor, so without this early return the
        // isLast/moveToNext loop below would never end. The same zero-count guard precedes the
        // other isLast loops in this class.
        if (numberOfRows == 0) {
            c.close();
            return;
        }

        // The cursor starts before the first row, so each pass moves to the next row first. The
        // loop stops once the row just read is the last one.
        while (!c.isLast()) {
            c.moveToNext();
            try {
                Data.l("QUERY PLAN " + queryName + ": " + c.getInt(0) + ":" + c.getInt(1) + ":" + c.getInt(2) + ":" + c.getString(3));
            } catch (Exception e) {
                Data.l("explainQueryPlan failed", e);
            }
        }
        c.close();
    }

	// Finds the books whose categories were built by an older collection version
    public BookList getBooksNeedingCollectionUpgrade() {
        // Same value as COLLECTIONS_VERSION; it is bound as the string "1" for the comparison.
        int currentVersion = 1;
        BookList result = new BookList();
        String query = buildQuery("SELECT", "id", "FROM", "Books",
                                           "WHERE", "col_versions", "< ?");
        explainQueryPlan("getBooksNeedingCollectionUpgrade", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[]{Integer.toString(currentVersion)});
        int numberOfRows = c.getCount();
        result.ensureCapacity(numberOfRows);

        if (numberOfRows > 0) {
            while (!c.isLast()) {
                c.moveToNext();
                long priKey = c.getLong(0);
                result.add(new Book(priKey));
            }
        }
        c.close();

        return result;
    }

    // This is called to find all books that have never had their is_read fields initialized
    public BookList getBooksNeedingIsReadInitialization() {
        BookList result = new BookList();
        String query = buildQuery("SELECT", "id", "FROM", "Books",
			"WHERE", "is_read_changed", "> 0");
        explainQueryPlan("getBooksNeedingIsReadInitialization", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);

        int numberOfRows = c.getCount();
        result.ensureCapacity(numberOfRows);

        if (numberOfRows > 0) {
            while (!c.isLast()) {
                c.moveToNext();
                long priKey = c.getLong(0);
                result.add(new Book(priKey));
            }
        }
        c.close();

        return result;
    }

	/**
	 * Empties both category tables before marking every book, so until the books are rebuilt every
	 * grouping query returns nothing.
	 */
	public void forceCollectionUpgradeOnAllBooks() {
        SQLiteDatabase db = getDatabaseHandle();
        db.execSQL("delete from Categories");
        db.execSQL("delete from cat_books_link");
		forceCollectionUpgradeOnAllBooks(db);
	}

	private void forceCollectionUpgradeOnAllBooks(SQLiteDatabase db) {
		Data.l(11, "DB: forcing rebuild of grouping categories");

		// One UPDATE without a WHERE clause inside a transaction resets every book at once.
		db.beginTransaction();

		ContentValues cv = new ContentValues();
		cv.put("col_versions", 0);

		db.update("Books", cv, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void forceInitializeIsReadOnAllBooks() {
        forceInitializeIsReadOnAllBooks(getDatabaseHandle());
	}

	/**
	 * Marks every row with is_read_changed = 1 so getBooksNeedingIsReadInitialization returns all
	 * books.
	 */
	private void forceInitializeIsReadOnAllBooks(SQLiteDatabase db) {
		Data.l(11, "DB: forcing initialization of is_read info");

		db.beginTransaction();

		ContentValues cv = new ContentValues();
		cv.put("is_read_changed", 1);

		db.update("Books", cv, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Closes the connection, then streams the "Books" file into os in 4096-byte blocks. os is
	 * written but not closed, so the caller owns it. Any failure while reading or writing returns
	 * false, and the next getDatabaseHandle call reopens the database.
	 */
	public boolean saveDatabaseCopy(Context context, OutputStream os) {
		synchronized (MetadataManager.collectionsFile) {
			SQLiteDatabase db = getDatabaseHandle();
			boolean result = true;
            // dbSize runs before the close, because it needs an open handle.
            Data.l(11, "DB: Starting save. DBSize = %,d", dbSize());

			db.close();
			File outFile = context.getDatabasePath("Books");
			final int BLOCKS_SIZE = 4096;
            byte[] buffer = new byte[BLOCKS_SIZE];
	        FileInputStream inputStream = null; 
	        try {
	        	inputStream = new FileInputStream(outFile);
	        	int len;
	        	while ((len = inputStream.read(buffer, 0, BLOCKS_SIZE)) != -1) { 
	        		os.write(buffer, 0, len);
	        	}
	        } catch (Throwable t) {
	        	Data.l("saveDatabaseCopy", t);
	        	result = false;
	        } finally {
	        	try {
					if (inputStream != null)
						inputStream.close();
				} catch (Throwable t) {
					Data.l("saveDatabaseCopy failed to close", t);
				}
	        }
            Data.l(11, "DB: finished copy.");
	        return result;
		}
	}
	
	// transfers and commits in one fell swoop. Relies very heavily on this code being the only
    // thing with access to the database, and on no changes to the DB format between save and restore
	public boolean restoreDatabaseCopy(Context context, InputStream is) {
		synchronized (MetadataManager.collectionsFile) {
            Data.l(11, "DB: Starting restore");

            // The connection has to be closed before its file is deleted and replaced.
            getDatabaseHandle().close();
			File inDB = context.getDatabasePath("Books");
			File outDB = context.getDatabasePath("Books.tmp");
	        boolean result = true;
	        final int BLOCKS_SIZE = 4096;
            byte[] buffer = new byte[BLOCKS_SIZE];
	        FileOutputStream outputStream = null;
	        try {
	        	outputStream = new FileOutputStream(outDB);
	        	int len;
	        	while ((len = is.read(buffer, 0, BLOCKS_SIZE)) != -1) { 
	        		outputStream.write(buffer, 0, len);
	        	}
	        	
	        	// A missing live file is not an error; the rename then simply creates it.
	        	if (inDB.exists())
	        		if (!inDB.delete()) {
                        Data.l("restoreDatabaseCopy delete failed");
	        			result = false;
	        		}
	        	
	        	if (result) {
	        		if (!outDB.renameTo(inDB)) {
                        Data.l("restoreDatabaseCopy rename failed");
	        			result = false;
	        		} else {
	        			// this forces a rebuild with the new file
	        			getDatabaseHandle();
	        			lruMetadataCache.evictAll();
	        			cachedCollections = null;
	        		}
	        	}
	        		
	        } catch (Throwable t) {
                Data.l("saveDatabaseCopy", t);
	        	result = false;
	        } finally {
	        	try {
					if (outputStream != null)
						outputStream.close();
				} catch (Throwable t) {
                    Data.l("saveDatabaseCopy failed to close", t);
				}
	        }

        // dbSize reopens the database if it is still closed, for example after a failed rename.
        Data.l(11, "DB: finished restore. success = %b, DBSize = %,d", result, dbSize());
        return result;
		}
	}

    /**
     * The handle is fetched before taking the monitor. VACUUM then rewrites the file, and the
     * connection is closed afterwards. The final log's dbSize call reopens it.
     */
    public void vacuumDatabase() {
        SQLiteDatabase db = getDatabaseHandle();

        synchronized (MetadataManager.collectionsFile) {
            Data.l(11, "DB: starting vacuum. DBSize = %,d", dbSize());
            db.execSQL("VACUUM");
            db.close();
            Data.l(11, "DB: finished vacuum. DBSize = %,d", dbSize());
        }
    }

    public long dbSize() {
        SQLiteDatabase db = getDatabaseHandle();

        String query = "pragma page_count";
        Cursor c = db.rawQuery(query, new String[]{});
        c.moveToNext();
        int pageCount = c.getInt(0);
        c.close();
        query = "pragma page_size";
        c = db.rawQuery(query, new String[]{});
        c.moveToNext();
        int pageSize = c.getInt(0);
        c.close();

        return pageCount * pageSize;
    }

    /**
     * Counts rows by fetching the whole id column, clamped to MAXIMUM_BOOKS_IN_LIBRARY.
     */
    public int getNumberOfBooks() {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "id" },
                            null, null, null, null, null);
        int result = Math.min(c.getCount(), MAXIMUM_BOOKS_IN_LIBRARY);
        c.close();
        return result;
    }

    /**
     * Looks up by position in lpath order, not by prikey. It returns an empty JSONObject if the
     * index is out of range or the text fails to parse. An int argument selects this overload, so
     * a prikey must be passed as a long to reach the cached lookup.
     */
    public JSONObject getBookMetadata(int index) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "lpath", "Metadata" },
                            null, null, null, null, "lpath ASC");
        JSONObject result = new JSONObject();

        try {
            c.moveToPosition(index);
            result = new JSONObject(c.getString(1));
        } catch (Exception e) {
            Data.l("DB error.", e);
        }
        c.close();

        return result;
    }

    /**
     * Returns the set of lpaths, lowercased if asked. Lowercasing can merge paths that differ only
     * in case into one entry.
     */
    public HashSet<String> getAllBookLpaths(boolean lowercase) {
        HashSet<String> result = new HashSet<String>();

        String query =  buildQuery(
                "SELECT", "lpath",
                "FROM", "Books");
        explainQueryPlan("getAllBookLpaths", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);

        int numberOfRows = c.getCount();
        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); ++i) {
            c.moveToNext();
            if (lowercase)
                result.add(c.getString(0).toLowerCase());
            else
                result.add(c.getString(0));
        }
        c.close();

        return result;
    }

    /**
     * Returns null when lpath is null or no row has it; otherwise returns a Book for the first
     * matching row.
     */
    public Book getBookWithLpath(String lpath) {
        long prikey = lpathToPriKey(lpath);
        if (prikey < 0)
            return null;
        else
            return new Book(prikey);
    }

    /**
     * Updates both the lpath column and the "lpath" key inside the stored JSON, in one UPDATE. If
     * no metadata can be loaded, nothing is written. The cache entry is removed either way, so the
     * next read comes from the database.
     */
    public void setLpath(long priKey, String lpath) {
        SQLiteDatabase db = getDatabaseHandle();

        ContentValues cv = new ContentValues();
        cv.put("lpath", lpath);
        JSONObject metadata = getBookMetadata(priKey);
        if (metadata != null) {
            try {
                metadata.put("lpath", lpath);
                cv.put("Metadata", metadata.toString());
                db.update("Books", cv, "id= ?", new String[] {Long.toString(priKey)});
            } catch (Throwable t) {
                Data.l("exception changing lpath in metadata", t);
            }
        }

        lruMetadataCache.remove(priKey);
    }

    /**
     * Returns an empty string when no row has this prikey.
     */
    public String getBookUUID(long bookPriKey) {
        String query =  buildQuery(
                "SELECT", "uuid",
                "FROM", "Books",
                "WHERE", "id", "=?");
        explainQueryPlan("getUUID", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] { Long.toString(bookPriKey) });
        if (c.getCount() == 0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();

        return result;
    }

    public BookList getBooksWithUUID(String uuid) {
        return getBooksWithUUID(uuid, null);
    }

    /**
     * Keeps a row if no filter is given, if its lpath is null, or if FileManager.getExtension of
     * its lpath equals the filter. getPrikeyIfBookReplaced uses the filter to find copies of the
     * same uuid in the same format.
     */
    public BookList getBooksWithUUID(String uuid, String filterOnExtension) {
        String query = buildQuery("SELECT", "id", ",", "lpath",
                                  "FROM", "Books",
                                  "WHERE", "uuid", "= ?");
        explainQueryPlan("getBooksWithUUID", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[]{uuid});
        BookList result = new BookList();
        int numberOfRows = c.getCount();

        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); i++) {
            c.moveToNext();
            String lpath = c.getString(1);
            if ((filterOnExtension == null) ||
                (lpath == null) ||
                filterOnExtension.equals(FileManager.getExtension(lpath))) {
                result.add(new Book(c.getLong(0), lpath));
            }
        }
        c.close();

        return result;
    }

    /**
     * Duplicate uuids collapse into one entry of the set.
     */
    public HashSet<String> getAllBookUuids() {
        String query =  buildQuery("SELECT", "uuid",
                "FROM", "Books");

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);
        int numberOfRows = c.getCount();

        HashSet<String> result = new HashSet<String>();
        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); i++) {
            c.moveToNext();
            result.add(c.getString(0));
        }
        c.close();

        return result;
    }

    /**
     * With useSearch set and a search active, the inner join on the search table limits rows to
     * the hits. Both branches order by the Sorter's current ORDER BY clause.
     */
    public BookList getAllBooksAsBookList(boolean useSearch) {
        BookList result = new BookList();
        String query;

        if (useSearch && searchResultsValid)
            query = buildQuery("SELECT", "id",
                    "FROM", "Books",         ",",           SEARCH_TEMP_TABLE,
                    "WHERE",   SEARCH_PRIKEY_COL, "=",   "id",
                    "ORDER BY", Sorter.getInstance().getOrderBy(context));
        else
            query =  buildQuery("SELECT", "id",
                    "FROM", "Books",
                    "ORDER BY", Sorter.getInstance().getOrderBy(context));
        explainQueryPlan("getAllBooks", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);
        int numberOfRows = c.getCount();
        result.ensureCapacity(numberOfRows);

        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); ++i) {
            c.moveToNext();
            long priKey = c.getLong(0);
            result.add(new Book(priKey));
        }
        c.close();

        return result;
    }

    /**
     * Newest last_read_date first, at most maxNDates rows. SQLite sorts NULL below every value, so
     * in DESC order books with no read date come after all dated ones.
     */
    public BookList getBooksByDateRead(int maxNDates) {
        BookList result = new BookList();
        String query =  buildQuery(
                "SELECT", "id",
                "FROM", "Books",
                "ORDER BY", "last_read_date", "DESC",
                "LIMIT", Integer.toString(maxNDates));
        explainQueryPlan("getBooksByReadDate", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);
        int numberOfRows = c.getCount();
        result.ensureCapacity(numberOfRows);

        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); ++i) {
            c.moveToNext();
            long priKey = c.getLong(0);
            result.add(new Book(priKey));
        }
        c.close();

        return result;
    }

    /**
     * Fills each Book with id, last-modified, lpath, uuid and is_read in one pass. A NULL is_read
     * becomes a null Boolean, 1 becomes true, and any other value becomes false.
     */
    public BookList getAllBooksWithBaseMetadata() {
        BookList result = new BookList();
        String query =  buildQuery(
                "SELECT", "id", ",", "calibre_lastmod", ",", "lpath", ",", "uuid", ",", "is_read",
                "FROM", "Books",
                "ORDER BY", Sorter.getInstance().getOrderBy(context));
        explainQueryPlan("getAllBooks", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);
        int numberOfRows = c.getCount();
        result.ensureCapacity(numberOfRows);

        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); ++i) {
            Boolean isRead;
            c.moveToNext();
            String lpath = c.getString(2);
            if (c.isNull(4))
                isRead = null;
            else
                isRead = c.getInt(4) == 1;
            result.add(new Book(c.getLong(0),
                                c.getString(1),
                                lpath,
                                c.getString(3),
                                isRead));
        }
        c.close();

        return result;
    }

    /**
     * Every book id in the Sorter's order. processCategoryQueryResults subtracts from this list to
     * build the non-classic complement.
     */
    private ArrayList<Long> getAllBooksAsPriKeys() {
        ArrayList<Long> result = new ArrayList<Long>();
        String query =  buildQuery("SELECT", "id",
                "FROM", "Books",
                "ORDER BY", Sorter.getInstance().getOrderBy(context));
        explainQueryPlan("getAllBooksAsPriKeys", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);


        int numberOfRows = c.getCount();

        for (int i = 0; (i < numberOfRows) && (i < MAXIMUM_BOOKS_IN_LIBRARY); ++i) {
            c.moveToNext();
            result.add(c.getLong(0));
        }
        c.close();

        return result;
    }

    /**
     * LruCache.get calls MyLRUCache.create on a miss and caches a non-null result. Each call
     * parses a fresh JSONObject from the cached string, so callers can change the object without
     * affecting the cache. Returns null when the row is missing or the text does not parse.
     */
    public JSONObject getBookMetadata(long prikey) {
        CachedMetadataObject cmo = lruMetadataCache.get(prikey);
        if (cmo == null)
            return null;
        try {
            return new JSONObject(cmo.getMetadata());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Raw Metadata text for one prikey, or null if there is no row or the column cannot be read as
     * a string.
     */
    private String internalGetBookMetadataString(long prikey) {
        String query =  buildQuery(
                "SELECT", "Metadata",
                "FROM", "Books",
                "WHERE", "id", "= ?");
        explainQueryPlan("getBookMetadata", query);

        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.rawQuery(query, new String[]{Long.toString(prikey)});
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        String metadata = null;
        c.moveToFirst();
        try {
            metadata = c.getString(0);
        } catch (Throwable ignored) {}

        c.close();
        return metadata;
    }

    /**
     * Wraps the database text for the cache. A missing row gives null, which LruCache.get passes
     * back without storing.
     */
    private CachedMetadataObject internalGetBookMetadata(long prikey) {
        String metadata = internalGetBookMetadataString(prikey);

        if (metadata == null)
            return null;

        CachedMetadataObject  result;
        try {
            result = new CachedMetadataObject(metadata);
        } catch (Throwable t) {
            result = null;
        }
        return result;
    }

    /**
     * Returns "" when the row is missing; otherwise returns the stored column as is.
     */
    public String getDateLastChanged(long priKey) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "date_changed" },
                            "id = ?",
                            new String[]{Long.toString(priKey)},
                            null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    public String getDateAdded(long priKey) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "date_added_to_cc" },
                            "id = ?",
                            new String[]{Long.toString(priKey)},
                            null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        return result;
    }

    /**
     * Both a missing row and a NULL last_read_date come back as "", so callers can test length()
     * == 0.
     */
    public String getDateRead(long priKey) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "last_read_date" },
                            "id = ?",
                            new String[]{Long.toString(priKey)},
                            null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();
        if (result == null)
            return "";
        return result;
    }

    /**
     * A stored value of one character is treated as unset and returned as "".
     */
    public String getDateAccessed(long priKey) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "date_accessed" },
                            "id = ?",
                            new String[]{Long.toString(priKey)},
                            null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        String result = c.getString(0);
        c.close();

        if (result.length() == 1)
            return "";

        return result;
    }

    /**
     * Returns the stored sort key of a series category. It gives "" for null or empty input and
     * null when no series category has that name.
     */
    public String getSeriesSort(String series) {
        if ((series == null) || (series.length() == 0))
            return "";

        SQLiteDatabase db = getDatabaseHandle();
        String query =  buildQuery(
                "SELECT ", "cat_name_sort",
                "FROM", "Categories",
                "WHERE", "cat_group", "= 'series'",
                "AND", "cat_name", "= ?");
        explainQueryPlan("getSeriesSort", query);

        Cursor c = db.rawQuery(query, new String[]{series});

        String result = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    /**
     * Returns title_sort, author_sort and series_sort, all uppercased by getBookContent, or null
     * when the row is missing.
     */
    public String [] getMinimalBookInfo(long bookPriKey) {
        SQLiteDatabase db = getDatabaseHandle();

        Cursor c = db.query("Books",
                            new String[] { "title_sort", "author_sort", "series_sort" },
                            "id = ?",
                            new String[]{Long.toString(bookPriKey)},
                            null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        String []result = new String[] { c.getString(0), c.getString(1), c.getString(2) };
        c.close();

        return result;
    }

    /**
     * Debounces notifications: each call cancels the pending timer and starts a new five-minute
     * one. A burst of saveBook calls therefore produces one notifyDbChange five minutes after the
     * last call.
     */
    private synchronized void setInvalidateTimer() {
        if (invalidateDbTimer != null)
            invalidateDbTimer.cancel();

        invalidateDbTimer = new Timer();
        invalidateDbTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. It takes the collectionsFile monitor and clears
                // the timer before notifyDbChange, which also locks the instance.
                instance = getInstance();
                synchronized (MetadataManager.collectionsFile) {
                    Data.l(11, "DB: invalidate timer fired");
                    if (instance.invalidateDbTimer != null)
                        instance.invalidateDbTimer.cancel();
                    instance.invalidateDbTimer = null;
                    instance.notifyDbChange();
                }
            }
        }, 5 * 60 * 1000); // 5 minutes
    }

    /**
     * Saves with the date-changed stamp and the replacement check. Listeners learn of the change
     * only when the delayed timer fires or something else calls notifyDbChange.
     */
    public void saveBook(JSONObject bookMetadata, boolean onServer, boolean isDownloading) {
        saveBookNoNotify(bookMetadata, onServer, true, isDownloading);
        setInvalidateTimer();
    }

    // Deletes the book and its category links.
    // Returns the deleted book's UUID, or an empty string if no book has the lpath.
    public String deleteBook(String lpath, boolean notifyDbChange) {
        long bookPriKey = lpathToPriKey(lpath);

        if (bookPriKey < 0)
            return "";

        // Drops the prikey from the reader's opened-books setting, and reads the uuid while the
        // row still exists.
        AppSettings.removeFromBooksOpenedByReader(context, bookPriKey);
        String result = getBookUUID(bookPriKey);
        // Links are cleared before the row is deleted. The cleanup inside also deletes any
        // categories left without a link.
        clearCatLinksToBook(bookPriKey);

        SQLiteDatabase db = getDatabaseHandle();
        db.beginTransaction();

        db.delete("Books", "id = ?",
                new String[] { Long.toString(bookPriKey) });

        db.setTransactionSuccessful();
        db.endTransaction();
        if (notifyDbChange)
            notifyDbChange();

        return result;
    }

    /**
     * Removes fractional seconds when a '+' offset follows them, turning "...T10:00:00.123+00:00"
     * into "...T10:00:00+00:00". An offset written with '-' or 'Z' keeps its fraction. It tries
     * the 'T' pattern, then the space pattern, and falls back to the current time if both fail.
     */
    private Date parseIsoDate(String dbIsoDate) {
        int index = dbIsoDate.lastIndexOf('.');
        if (index > 0) {
            int index2 = dbIsoDate.lastIndexOf('+');
            if (index2 > 0)
                dbIsoDate = dbIsoDate.substring(0, index) + dbIsoDate.substring(index2, dbIsoDate.length());
        }

        SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        try {
            return iso8601DateFormat.parse(dbIsoDate);
        } catch (Throwable t) {
            // try again with a space in place of 'T'.
            iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ssXXX", Locale.US);
            try {
                return iso8601DateFormat.parse(dbIsoDate);
            } catch (Throwable t2) {
                Data.l("exception parsing calibre date", t2);
                return new Date();
            }
        }
    }

    /**
     * Formats in the default time zone with no offset; a null date stands for the current time.
     * saveBookNoNotify and initializeIsReadInformation pass server dates through parseIsoDate and
     * then this method, so stored read dates use the same pattern.
     */
    private String formatDate(Date date) {
        if (date == null)
            date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormatter.format(date);
    }

    /**
     * The date is stored as local "yyyy-MM-dd HH:mm:ss"; a null date writes the current time.
     */
    public void setLastReadDate(long priKey, Date readDate) {
        String isoDate = formatDate(readDate);

        SQLiteDatabase db = getDatabaseHandle();

        ContentValues cv = new ContentValues();
        cv.put("last_read_date", isoDate);

        db.update("Books", cv, "id= ?", new String[] { Long.toString(priKey) });
    }

    /**
     * Writes NULL, which getDateRead reports as "" and getBooksByDateRead sorts last.
     */
    public void clearLastReadDate(long priKey) {
        SQLiteDatabase db = getDatabaseHandle();

        ContentValues cv = new ContentValues();
        cv.putNull("last_read_date");

        db.update("Books", cv, "id= ?", new String[]{Long.toString(priKey)});
    }

    /**
     * null clears the column; a Boolean is bound as 1 or 0, which getIsRead and getReadBooks
     * compare against.
     */
    public void setIsRead(long priKey, Boolean isRead) {
        SQLiteDatabase db = getDatabaseHandle();

        ContentValues cv = new ContentValues();
        if (isRead == null)
            cv.putNull("is_read");
        else
            cv.put("is_read", isRead);

        db.update("Books", cv, "id = ?", new String[]{Long.toString(priKey)});
    }

    /**
     * Three states: null for a missing row or a NULL column, false for 0, and true for any other
     * integer.
     */
    public Boolean getIsRead(long priKey) {
        Integer rValue;
        String query =  buildQuery(
                "SELECT", "is_read",
                "FROM ", "Books",
                "WHERE", "id", "=?");
        explainQueryPlan("getIsRead", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[]{Long.toString(priKey)});

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToFirst();
        if (c.isNull(0))
            rValue = null;
        else
            rValue = c.getInt(0);
        c.close();

        // A non-null value compares against 0, so anything other than 0 reads as read.
        return rValue != null ? (rValue != 0) : null;
    }

    /**
     * Same storage format as setLastReadDate, written to date_accessed.
     */
    public void setDateAccessed(long priKey, Date dateValue) {
        String isoDate = formatDate(dateValue);
        SQLiteDatabase db = getDatabaseHandle();

        ContentValues cv = new ContentValues();
        cv.put("date_accessed", isoDate);

        db.update("Books", cv, "id= ?", new String[] { Long.toString(priKey) });
    }

    /**
     * Maps the JSON to the Books columns. The three sort keys are uppercased before being stored,
     * and missing keys get fixed fallback strings or timestamps. ts_first_letter is
     * C.getFirstLetter of the uppercased title sort, which the title letter queries group on.
     */
    private ContentValues getBookContent(JSONObject bookMetadata) {
        // Pull out the keys used in the SQL statement.
        String lpath = bookMetadata.optString("lpath", "error");
        String title = bookMetadata.optString("title_sort", "error: title_sort not in metadata").toUpperCase();
        String authorSort = bookMetadata.optString("author_sort", "error: author_sort not in metadata").toUpperCase();
        String seriesSort = bookMetadata.optString("_series_sort_", "error: series_sort not in metadata").toUpperCase();
        double seriesIndex = bookMetadata.optDouble("series_index", 0);
        String uuid = bookMetadata.optString("uuid", "");
        String lastChanged = bookMetadata.optString("timestamp", "2000-01-01T00:00:00");
        String lastModified = bookMetadata.optString("last_modified", "");
        String publicationDate = bookMetadata.optString("pubdate", "0102-01-01T00:00:00");

        ContentValues cv = new ContentValues();
        cv.put("lpath", lpath);
        cv.put("title_sort", title);
        cv.put("series_sort", seriesSort);
        cv.put("author_sort", authorSort);
        cv.put("series_index", seriesIndex);
        cv.put("ts_first_letter", C.getFirstLetter(title));
        cv.put("uuid", uuid);
        cv.put("calibre_date", lastChanged);
        cv.put("calibre_lastmod", lastModified);
        cv.put("pubdate", publicationDate);

        // The whole JSON is stored in the Metadata column. saveBookNoNotify also reads this same
        // string back to seed the cache.
        cv.put("Metadata", bookMetadata.toString());

        return cv;
    }

    private long insertCategory(String group, String itemName, String itemNameForSort) {
        return insertCategory(group, itemName, itemNameForSort, null);
    }

    /**
     * Finds or creates a category row and returns its cat_id. A null name returns -1 without
     * touching the table. An existing row with the same group, name and uppercased sort key is
     * reused. Otherwise the row is inserted with the given first letter or C.getFirstLetter of the
     * sort key, and SQLiteDatabase.insert returns -1 if the insert fails.
     */
    private long insertCategory(String group, String itemName, String itemNameForSort, String firstLetter) {
        if (itemName == null)
            return -1;

        String sortBy;
        if (itemNameForSort == null)
            sortBy = itemName;
        else
            sortBy = itemNameForSort;
        // The sort key falls back to the name, and both are uppercased. For example, a name of
        // "Smith" with no sort key is stored with cat_name_sort "SMITH".
        sortBy = sortBy.toUpperCase();

        String query =  buildQuery(
                "SELECT", "cat_id",
                "FROM", "Categories",
                "WHERE", "cat_group", "= ? AND",
                "cat_name", "= ? AND",
                "cat_name_sort", "= ?");
        explainQueryPlan("insertCategory", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] { group, itemName, sortBy });
        int numberOfRows = c.getCount();

        // Matching all three columns makes this a lookup by value. Many books share one category
        // row, each through its own link row.
        if (numberOfRows != 0) {
            c.moveToFirst();
            long result = c.getLong(0);
            c.close();
            return result;
        }
        c.close();

        String fl = firstLetter != null ? firstLetter : C.getFirstLetter(sortBy);
        ContentValues cv = new ContentValues();
        cv.put("cat_group", group);
        cv.put("cat_name", itemName);
        cv.put("cat_name_sort", sortBy);
        cv.put("cat_fl", fl);

        return db.insert("Categories", null, cv);
    }

    /**
     * When a '.' appears at index 2 or later, the first-letter field becomes the prefix up to and
     * including the dot, so "Fiction.Mystery" groups under "Fiction.". The full name is also
     * passed as the sort key. A dot at index 0 or 1, or no dot, falls back to a plain category.
     */
    private long insertHierarchicalCategory(String group, String itemName) {
        int index = itemName.indexOf('.');

        if ((index > 1) && (index < itemName.length())) {
            // must pass the sort field to disambiguate the names
            String nameStart = itemName.substring(0, index + 1);
            return insertCategory(group, itemName, itemName, nameStart);
        } else {
            return insertCategory(group, itemName, null);
        }
    }

    /**
     * Runs three deletes in one transaction. The first drops this book's links. The next two sweep
     * the whole database, deleting any category with no links and then any link whose category is
     * gone, so orphans left by any book are removed too.
     */
    private void clearCatLinksToBook(long bookPriKey) {
        String query =  buildQuery(
                "DELETE FROM", "cat_books_link",
                "WHERE", "cbl_book", "=?");
        explainQueryPlan("clearCatLinksToBook_Q1", query);

        SQLiteDatabase db = getDatabaseHandle();
        db.beginTransaction();
        db.execSQL(query, new String[] { Long.toString(bookPriKey) });

        // remove categories that no longer have any links
        query =  buildQuery(
                "DELETE FROM", "Categories",
                "WHERE (SELECT COUNT(", "cbl_id", ") FROM", "cat_books_link",
                "WHERE", "cat_id", "=", "cbl_category", ") < 1");
        explainQueryPlan("clearCatLinksToBook_Q2", query);

        db.execSQL(query);

        // remove links that point to missing categories
        query =  buildQuery(
                "DELETE FROM", "cat_books_link",
                "WHERE (SELECT COUNT(", "cat_id", ") FROM", "Categories",
                "WHERE", "cbl_category", "=", "cat_id",
                ") < 1");
        explainQueryPlan("clearCatLinksToBook_Q3", query);

        db.execSQL(query);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Inserts one link row with no duplicate check and no check that catId is positive.
     */
    private void addCatLink(long bookPriKey, long catId) {
        ContentValues cv = new ContentValues();
        cv.put("cbl_book", bookPriKey);
        cv.put("cbl_category", catId);

        getDatabaseHandle().insert("cat_books_link", null, cv);
    }

    /**
     * Returns -1 for a null lpath or no match; if several rows share the lpath, the first row
     * returned is used.
     */
    private long lpathToPriKey(String lpath) {
        if (lpath == null)
            return -1;

        String query =  buildQuery(
                "SELECT", "id",
                "FROM", "Books",
                "WHERE", "lpath", "= ?");
        explainQueryPlan("lpathToPriKey", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {lpath});

        if (c.getCount() == 0) {
            c.close();
            return -1;
        }

        c.moveToFirst();
        long result = c.getLong(0);
        c.close();

        return result;
    }

    // extracts yyyy (when grouping on pubdate) or yyyy-mm from the date.
    private String getGroupForDateString(String date, boolean doGroupingOnPubdate) {
        if (date == null)
            return "";

        try {
            if (date.contains("T")) {
                String newDate = formatDate(parseIsoDate(date));
                return newDate.substring(0,  doGroupingOnPubdate ? 4 : 7);
            }
            if (date.length() >= 7)
                return date.substring(0,  doGroupingOnPubdate ? 4 : 7);
        } catch (Throwable t) { }

        return "";
    }

    // date starts with yyyy. This routine sets the group based on the year
    private String makeDateRange(String date) {
        String result;
        if ((date == null) || (date.length() < 4))
            return null;

        int baseYear;
        int base;
        try {
            baseYear = Integer.parseInt(date.substring(0, 4));
        } catch (Throwable t) {
            return null;
        }
        if ((baseYear >= 1900) && (baseYear < 2100)) {
            // make groups of 10 years
            base = (baseYear / 10) * 10;
            result = Data.formatString("%04d-%04d", base, base + 9);
        } else if ((baseYear >= 1000) && (baseYear < 3000)) {
            // 100-year groups
            base = (baseYear / 100) * 100;
            result = Data.formatString("%04d-%04d", base, base + 99);
        } else {
            // everything else in a 1000-year group
            base = (baseYear / 1000) * 1000;
            result = Data.formatString("%04d-%04d", base, base + 999);
        }

        return result;
    }
    
    /**
     * Nine padding characters; the range methods keep only as many as needed to bring the base
     * number to nine characters.
     */
    private static String rangeTemplate = "\u2007\u2007\u2007\u2007\u2007\u2007\u2007\u2007\u2007";
    /**
     * Buckets by 100 below 10000 and by 1000 from 10000 up. 345 gives base 300, six padding
     * characters and "300-399"; 12345 gives "12000-12999". A base longer than nine digits makes
     * substring throw, which is caught, leaving no padding.
     */
    private String makeNumericRange(int value) {
        int inc = (value >= 10000) ? 1000 : 100;
        int base = (value / inc) * inc;

        String baseString = Integer.toString(base);
        String leadingSpaces = "";
        try {
            leadingSpaces = rangeTemplate.substring(0, rangeTemplate.length() - baseString.length());
        } catch (Throwable ignored) {}

        return leadingSpaces + baseString + "-" + Integer.toString(base + inc - 1);
    }

    /**
     * Same buckets as the int version but using Math.floor. For example, 123.7 gives floor(1.237)
     * * 100 = 100 and so "100-199".
     */
    private String makeNumericRange(double value) {
        double inc = (value >= 10000.0) ? 1000.0 : 100.0;
        double base = Math.floor(value / inc) * inc;

        String baseString = Data.formatString("%.0f", base);
        String limitString = Data.formatString("%.0f", base + (inc - 1));

        String leadingSpaces = "";
        try {
            leadingSpaces = rangeTemplate.substring(0, rangeTemplate.length() - baseString.length());
        } catch (Throwable ignored) {}

        return leadingSpaces + baseString + "-" + limitString;
    }

    // For now, we assume that rating is a star value.
    private void doCustomCategories(Book b) {
        ArrayList<String> customCategories = AppSettings.getExpandingCategories(context);
        HashSet<String> hierarchicalCategories = AppSettings.getHierarchicalGroupsAsSet(context);
        String yes = getYes();
        String no = getNo();

        for (String categoryName : customCategories) {
            if (categoryName.equals("pubdate")) {

                // Publication dates group by year (true); the other date groupings below group by
                // year-month.
                String datePart = getGroupForDateString(b.getPublicationDate(), true);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else if (categoryName.equals("date")) {
                String datePart = getGroupForDateString(b.getDate(), false);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else if (categoryName.equals(ccAccessDateKey)) {
                String datePart = getGroupForDateString(b.getAccessedDate(), false);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else if (categoryName.equals(ccUpdatedDateKey)) {
                String datePart = getGroupForDateString(b.getDateCCMetadataChanged(), false);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else if (categoryName.equals(ccReadDateKey)) {
                String datePart = getGroupForDateString(b.getLastReadDate(), false);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else if (categoryName.equals(ccAddedDateKey)) {
                String datePart = getGroupForDateString(b.getDateAddedToCC(), false);
                addCatLink(b.getPriKey(), insertCategory(categoryName, datePart, null, makeDateRange(datePart)));

            } else {
                // -1 marks "no category yet"; the final newCat >= 0 check uses it.
                long newCat = -1;
                if (categoryName.equals("languages")) {
                    String[] languages = b.getLanguages();
                    // A book with no languages is linked to an empty-named category, so it still
                    // appears in the languages grouping.
                    if (languages.length > 0) {
                        for (String lang : languages)
                            addCatLink(b.getPriKey(), insertCategory(categoryName, lang, null));
                    } else {
                        // no language -> make an "empty" category entry
                        addCatLink(b.getPriKey(), insertCategory(categoryName, "", null));
                    }
                } else if (categoryName.equals("formats")) {
                    // The format category is the lpath's file extension.
                    String format = FileManager.getExtension(b.getLpath());
                    newCat = insertCategory(categoryName, format, null);
                    addCatLink(b.getPriKey(), newCat);
                }

                try {
                    JSONObject customCategories1 = b.getCustomMetadata();

                    // Names that are not custom columns of this book create nothing here.
                    if (customCategories1.has(categoryName)) {
                        JSONObject catData = customCategories1.getJSONObject(categoryName);

                        newCat = -1;
                        String catDatatype = catData.getString("datatype");
                        if (catDatatype.equals("composite")) {
                            String catName = catData.getString("#value#");

                            // A null is_multiple means a single value; otherwise "#value#" is one
                            // comma-separated string.
                            if (catData.isNull("is_multiple")) {
                                // single value
                                if ("number".equals(catData.getJSONObject("display").optString("composite_sort"))) {
                                    // it might be a value that will sort numerically, but we need
                                    // to validate it here
                                    try {
                                        // A numeric composite gets a zero-padded sort key so text
                                        // order matches numeric order. For "3.5", %012.4f gives
                                        // "0000003.5000", and makeNumericRange gives a padded
                                        // "0-99" first letter.
                                        Double value = Double.valueOf(catName);
                                        newCat = insertCategory(categoryName, catName, Data.formatString("%012.4f", value),
                                                makeNumericRange(value));
                                    } catch (Throwable t) {
                                        Data.l("bad number in composite field", t);
                                        newCat = -1;
                                    }
                                }

                                // Reached when the column is not numeric or the number failed to
                                // parse.
                                if (newCat == -1) {
                                    if (hierarchicalCategories.contains(categoryName))
                                        newCat = insertHierarchicalCategory(categoryName, catName);
                                    else
                                        newCat = insertCategory(categoryName, catName, null);
                                }
                                addCatLink(b.getPriKey(), newCat);
                            } else {
                                // field contains multiple values.
                                String[] catNames = catName.split(",");
                                if (catNames.length > 0) {
                                    for (String oneName : catNames) {
                                        oneName = oneName.trim();
                                        if (oneName.length() > 0) {
                                            if (hierarchicalCategories.contains(categoryName))
                                                newCat = insertHierarchicalCategory(categoryName, oneName);
                                            else
                                                newCat = insertCategory(categoryName, oneName, null);
                                            addCatLink(b.getPriKey(), newCat);
                                        }
                                    }
                                } else {
                                    newCat = insertCategory(categoryName, "", null);
                                    addCatLink(b.getPriKey(), newCat);
                                }
                            }
                        } else if (catDatatype.equals("text") || catDatatype.equals("enumeration")) {
                            if (catData.isNull("is_multiple")) {
                                // scalar. Just add the element as a category
                                if (!catData.isNull("#value#")) {
                                    // A null value is handled in the else branch as an empty-named
                                    // category, so the book still shows up under this grouping.
                                    String categoryValue = catData.getString("#value#");
                                    if (hierarchicalCategories.contains(categoryName))
                                        newCat = insertHierarchicalCategory(categoryName, categoryValue);
                                    else
                                        newCat = insertCategory(categoryName, categoryValue, null);
                                    addCatLink(b.getPriKey(), newCat);
                                } else {
                                    newCat = insertCategory(categoryName, "", null);
                                    addCatLink(b.getPriKey(), newCat);
                                }
                            } else {
                                // multiple values. the #value# entry is an array. Add an element in
                                // the categories table for each array value.
                                JSONArray catValues = catData.getJSONArray("#value#");
                                if (catValues.length() > 0) {
                                    for (int i = 0; i < catValues.length(); i++) {
                                        String categoryValue = catValues.getString(i);
                                        if (hierarchicalCategories.contains(categoryName))
                                            newCat = insertHierarchicalCategory(categoryName, categoryValue);
                                        else
                                            newCat = insertCategory(categoryName, categoryValue, null);

                                        addCatLink(b.getPriKey(), newCat);
                                    }
                                } else {
                                    // multiple but no values: add an empty category entry
                                    newCat = insertCategory(categoryName, "", null);
                                    addCatLink(b.getPriKey(), newCat);
                                }
                            }
                        } else if (catData.isNull("#value#")) {
                            // A null value for any datatype not handled above gives an empty-named
                            // category with an empty sort key. It is linked by the newCat >= 0
                            // check at the end.
                            newCat = insertCategory(categoryName, "", "");
                        } else if (catDatatype.equals("bool")) {
                            // A missing or non-boolean value reads as false, which gives the "no"
                            // category.
                            if (catData.optBoolean("#value#"))
                                newCat = insertCategory(categoryName, yes, null);
                            else
                                newCat = insertCategory(categoryName, no, null);
                        } else if (catDatatype.equals("series")) {
                            // sort on the series name followed by the series index
                            String catSeries = catData.getString("#value#");
                            double seriesIndex = catData.getDouble("#extra#");
                            // Sorts by series name then index. "Saga" with index 3 gives the sort
                            // key "Saga:0000003.00", stored uppercased, so books order by index
                            // within a series.
                            newCat = insertCategory(categoryName, catSeries, Data.formatString("%s:%010.2f", catSeries, seriesIndex));
                            addCatLink(b.getPriKey(), newCat);
                        } else if (catDatatype.equals("datetime")) {
                            // A datetime column groups by year-month with a year-range first
                            // letter, like the built-in date groupings.
                            String datePart = getGroupForDateString(catData.optString("#value#"), false);
                            newCat = insertCategory(categoryName, datePart, null, makeDateRange(datePart));
                        } else if (catDatatype.equals("rating")) {
                            // calibre stores ratings as 2x
                            try {
                                int values = catData.getInt("#value#");
                                DecimalFormat df = new DecimalFormat("#.#");
                                // The stored number is halved and formatted with "#.#". 7 gives
                                // "3.5" and 8 gives "4"; the same string serves as both name and
                                // sort key.
                                String ratingValue = df.format(values / 2.0f);
                                newCat = insertCategory(categoryName, ratingValue, ratingValue);
                            } catch (Throwable t) {
                                Data.l("Excepting handling other column type %s", catDatatype);
                                Data.l("Exception info", t);
                            }
                        } else {
                            try {
                                if (catDatatype.equals("int")) {
                                    // An int column gets a zero-padded sort key and a numeric
                                    // range. 42 gives "0000000042" and a padded "0-99".
                                    int value = catData.getInt("#value#");
                                    newCat = insertCategory(categoryName,
                                            catData.getString("#value#"),
                                            Data.formatString("%010d", value),
                                            makeNumericRange(value));
                                } else if (catDatatype.equals("float")) {
                                    // Same key and range rules as a numeric composite. Other
                                    // datatypes fall through this block with newCat still -1.
                                    double value = catData.getDouble("#value#");
                                    newCat = insertCategory(categoryName,
                                            catData.getString("#value#"),
                                            Data.formatString("%012.4f", value),
                                            makeNumericRange(value));
                                }
                            } catch (Throwable t) {
                                Data.l("Excepting handling other column type %s", catDatatype);
                                Data.l("Exception info", t);
                            }
                        }

                        // Links the category chosen by the null-value, bool, datetime, rating, int
                        // and float branches, none of which link it themselves. A failed number
                        // parse leaves newCat at -1, so no link is made.
                        if (newCat >= 0)
                            addCatLink(b.getPriKey(), newCat);
                    }

                } catch (JSONException e) {
                    // Any JSON error stops work on this one category name only; the outer loop
                    // continues with the next.
                    Data.l("JSON Exception in doCustomCategory", e);
                }

            }

        }
    }

    // If book file replacement is enabled, looks for an existing book with the same uuid and
    // format. Returns the prikey to replace (or -1) and deletes the file of a replaced book that
    // has a different lpath.
    public long getPrikeyIfBookReplaced(JSONObject bookMetadata) {
        // The replacement check runs only when file replacement is enabled and the incoming JSON
        // has both lpath and uuid; otherwise -1 is returned.
        String rawlpath = bookMetadata.optString("lpath", null);

        String uuid = bookMetadata.optString("uuid", null);
        long maybePrikey = -1;
        if (AppSettings.getReplaceBookFiles(context) &&
                (rawlpath != null) &&
                (uuid != null)) {
            // Candidates are books with the same uuid whose lpath has the same extension, or whose
            // lpath is null.
            BookList possibleReplacements = getBooksWithUUID(uuid, FileManager.getExtension(rawlpath));
            Book foundBook = null;

            // With exactly one candidate, a different lpath marks it as replaced and its prikey is
            // returned. The same lpath means it is simply this book, so nothing is deleted and -1
            // is returned.
            if (possibleReplacements.size() == 1) {
                // a single match with a different lpath is replaced
                foundBook = possibleReplacements.get(0);
                if (!rawlpath.equals(foundBook.getLpath())) {
                    maybePrikey = foundBook.getPriKey();
                } else {
                    // they match
                    foundBook = null;
                }
            } else {
                // must compare lpath to see if it is within the possible set.
                for (Book possibleReplacement : possibleReplacements) {
                    if (rawlpath.equals(possibleReplacement.getLpath())) {
                        maybePrikey = possibleReplacement.getPriKey();
                        foundBook = possibleReplacement;
                        break;
                    } else if (maybePrikey < 0) {
                        // no match yet: fall back to the book that already has this lpath
                        maybePrikey = lpathToPriKey(rawlpath);
                    }
                }
            }

            // A file is deleted only when foundBook was set above; the returned prikey does not
            // depend on the delete.
            if (foundBook == null)
                Data.l("Not deleting format. lpath equivalence: lpath=%s, #books found=%d, prikey=%d",
                        rawlpath, possibleReplacements.size(), maybePrikey);
            else {
                Data.l("Deleting format. lpath equivalence: #books found=%d, prikey=%d, desired lpath=%s, book lpath=%s",
                        possibleReplacements.size(), maybePrikey, rawlpath, foundBook.getLpath());
                // delete the book that is being replaced
                FileManager.deleteBook(context, foundBook.getLpath());
            }
        }

        return maybePrikey;
    }

    // Save the book in the MetadataManager's database. If the book already exists, update its
    // metadata with the passed metadata. If not, add it to the database both generally and to its
    // group category.
    public void saveBookNoNotify(JSONObject bookMetadata, boolean onServer, boolean updateDateChanged, boolean checkForAutoReplace) {
        ContentValues cv = getBookContent(bookMetadata);
        // Marks the row as needing a category rebuild. rebuildBookCategories at the end sets it
        // back to COLLECTIONS_VERSION, so it stays 0 only if that rebuild fails.
        cv.put("col_versions", 0);

        if (onServer) {
            String readColName = AppSettings.getCalibreIsReadColumn(context);
            JSONObject user_metadata = null;

            if (readColName != null) {
                try {
                    user_metadata = bookMetadata.optJSONObject("user_metadata");
                    // A missing user_metadata object throws inside this try. The exception is
                    // logged, and is_read is then left out of the update.
                    JSONObject catData = user_metadata.optJSONObject(readColName);
                    if (catData != null) {
                        String catDatatype = catData.optString("datatype", "");
                        if ("bool".equals(catDatatype)) {
                            // A JSON null clears is_read; a missing or non-boolean value is stored
                            // as false.
                            cv.put("is_read", catData.isNull("#value#") ? null : catData.optBoolean("#value#", false));
                        }
                    }
                } catch (Throwable t) {
                    Data.l("Strange exception syncing is_read", t);
                }
            }

            readColName = AppSettings.getCalibreIsReadDateColumn(context);
            if (readColName != null) {
                try {
                    if (user_metadata == null)
                        user_metadata = bookMetadata.optJSONObject("user_metadata");
                    JSONObject catData = user_metadata.optJSONObject(readColName);
                    String readDate = "";
                    if (catData != null) {
                        String catDatatype = catData.optString("datatype", "");
                        if ("datetime".equals(catDatatype)) {
                            if (!catData.isNull("#value#"))
                                readDate = catData.optString("#value#", "");
                            // "none" or an empty value clears last_read_date. Any other value is
                            // normalized to local "yyyy-MM-dd HH:mm:ss" through parseIsoDate, so
                            // an unparsable value becomes the current time.
                            if ("none".equalsIgnoreCase(readDate) || (readDate.length() == 0))
                                readDate = null;
                            else
                                readDate = formatDate(parseIsoDate(readDate));
                            cv.put("last_read_date", readDate);
                        }
                    }
                } catch (Throwable t) {
                    Data.l("Strange exception syncing is_read_date", t);
                }
            }
        }

        // See if this is an existing or new book. We match on lpath. If we don't allow book replacement,
        // then a new book is only created if its file exists.
        String rawlpath = bookMetadata.optString("lpath", null);
        long prikey = -1;
        if (checkForAutoReplace)
            prikey = getPrikeyIfBookReplaced(bookMetadata);
        // lpath is the fallback identity when replacement found nothing or was not checked.
        if (prikey < 0)
            prikey = lpathToPriKey(rawlpath);

        // rebuildBookCategories(Book) passes false here, so re-saving a book whose row has
        // vanished and whose file is missing writes nothing.
        if ((prikey < 0) && !checkForAutoReplace && !FileManager.bookFileExists(context, rawlpath)) {
            // sanity check. We want to create a book but nothing has been replaced and there is
            // no lpath on the device.
            Data.l("saveBookNoNotify: wants to create book when not allowed. lpath=%s", rawlpath);
            return;
        }

        SQLiteDatabase db = getDatabaseHandle();
        db.beginTransaction();

        // Both stamps use the current local time.
        if (prikey < 0) {
            // it is new. Add the book to the database and save the generated prikey
            cv.put("date_changed", formatDate(null));
            cv.put("date_added_to_cc", formatDate(null));
            prikey = db.insert("Books", null, cv);
        } else {
            // it already exists. If another book already has this lpath, it is removed because
            // the replaced book now takes that lpath.
            long priKeyOfOldBook = lpathToPriKey(rawlpath);
            // The replaced book's row is updated in place. Any other row holding the incoming
            // lpath is deleted, so lpath stays unique in Books.
            if ((priKeyOfOldBook >= 0) && (priKeyOfOldBook != prikey)) {
                Data.l("deleting book from DB with same lpath as new book. %s", rawlpath);
                db.delete("Books", "id = ?", new String[] { Long.toString(priKeyOfOldBook) });
            }
            // rebuildBookCategories(Book) passes false so a rebuild does not look like a metadata
            // change.
            if (updateDateChanged)
                cv.put("date_changed", formatDate(null));
            db.update("Books", cv, "id = ?", new String[] { Long.toString(prikey) });
            // The stale entry is dropped, then refilled below with the new string.
            lruMetadataCache.remove(prikey);
        }

        // put the metadata into the cache directly. This saves a database lookup and json decode
        String metadataString = cv.getAsString("Metadata");
        lruMetadataCache.put(prikey, new CachedMetadataObject(metadataString));

        db.setTransactionSuccessful();
        db.endTransaction();

        // Runs after the transaction ends, so the Books row is committed before the category links
        // are rebuilt from it.
        rebuildBookCategories(prikey);
    }

    /**
     * Re-saves the book's own stored metadata with no server read sync, no date stamp and no
     * replacement check. This updates the row and then rebuilds its categories through
     * saveBookNoNotify.
     */
    public void rebuildBookCategories(Book b) {
        saveBookNoNotify(b.getMetadata(), false, false, false);
    }

    // initialize is_read if it has not been done
    public void initializeIsReadInformation(Book b) {
        ContentValues cv = new ContentValues();
        cv.put("is_read_changed", 0);

        boolean updated = false;
        // One-way read sync makes the server value win even when a local value exists.
        boolean oneWayRead = AppSettings.getOneWayReadSync(context);

        String readColName = AppSettings.getCalibreIsReadColumn(context);
        JSONObject user_metadata = null;

        // only update read info if the book doesn't have it, or we are told to override
        // the book.
        if ((readColName != null) && (oneWayRead || (b.getIsRead() == null))) {
            try {
                user_metadata = b.getCustomMetadata();
                JSONObject catData = user_metadata.optJSONObject(readColName);
                if (catData != null) {
                    String catDatatype = catData.optString("datatype", "");
                    if ("bool".equals(catDatatype)) {
                        cv.put("is_read", catData.isNull("#value#") ? null : catData.optBoolean("#value#", false));
                        updated = true;
                    }
                }
            } catch (Throwable t) {
                Data.l("Strange exception syncing is_read", t);
            }
        }

        // Under one-way sync, a read column that is missing or not a bool clears the local flag.
        if (oneWayRead && !updated)
            cv.putNull("is_read");

        updated = false;
        readColName = AppSettings.getCalibreIsReadDateColumn(context);
        // Without one-way sync, an existing local read date blocks the update.
        if ((readColName != null) && (oneWayRead || (b.getLastReadDate().length() == 0))) {
            try {
                if (user_metadata == null)
                    user_metadata = b.getCustomMetadata();
                JSONObject catData = user_metadata.optJSONObject(readColName);
                String readDate = "";
                if (catData != null) {
                    String catDatatype = catData.optString("datatype", "");
                    if ("datetime".equals(catDatatype)) {
                        if (!catData.isNull("#value#"))
                            readDate = catData.optString("#value#", "");
                        if ("none".equalsIgnoreCase(readDate) || (readDate.length() == 0))
                            readDate = null;
                        else
                            readDate = formatDate(parseIsoDate(readDate));
                        cv.put("last_read_date", readDate);
                        updated = true;
                    }
                }
            } catch (Throwable t) {
                Data.l("Strange exception syncing is_read_date", t);
            }
        }

        // Under one-way sync, a read date column that is missing or not a datetime clears the
        // local date.
        if (oneWayRead && !updated)
            cv.putNull("last_read_date");

        // A single UPDATE writes the reset is_read_changed together with any read values collected
        // above.
        getDatabaseHandle().update("Books", cv, "id = ?",
                new String[] { Long.toString(b.getPriKey()) });
    }

    // Deletes the book's category links and rebuilds them, then marks the book with the
    // current collection version.
    private long rebuildBookCategories(long priKey) {
        String empty = "";

        SQLiteDatabase db = getDatabaseHandle();
        // clearCatLinksToBook runs and commits its own transaction before this one starts, so the
        // old links are gone even if the rebuild below fails.
        clearCatLinksToBook(priKey);
        db.beginTransaction();

        // Book(priKey) reads the row just saved, so its metadata must be committed before this
        // call.
        Book b = new Book(priKey);

        addCatLink(priKey, insertCategory("publisher", b.getPublisher(), null));

        // Each author is linked with its own sort key from the map.
        HashMap<String, String> authorMap = b.getAuthorSortMap();
        for (String oneAuthor : authorMap.keySet())
            addCatLink(priKey, insertCategory("authors", oneAuthor, authorMap.get(oneAuthor)));

        String[] tags = b.getTags();
        boolean doHierarchy = AppSettings.getHierarchicalGroupsAsSet(context).contains("tags");
        // A book with no tags is linked to an empty-named tags category, so it stays visible in
        // the tags grouping.
        if (tags.length > 0)
            for (String tag : tags)
                if (doHierarchy)
                    addCatLink(priKey, insertHierarchicalCategory("tags", tag));
                else
                    addCatLink(priKey, insertCategory("tags", tag, null));
        else
            addCatLink(priKey, insertCategory("tags", "", null));

        String series = b.getSeries();
        boolean doSeriesHierarchy = AppSettings.getHierarchicalGroupsAsSet(context).contains("series");
        // With series hierarchy on, the series name is its own sort key. Otherwise the book's
        // series sort string is used, and it is also the sort key of the empty-named series
        // category for books without a series.
        if (series.length() > 0) {
            if (doSeriesHierarchy)
                addCatLink(priKey, insertHierarchicalCategory("series", series));
            else
                addCatLink(priKey, insertCategory("series", series, b.getSeriesForSort()));
        }
        else
            addCatLink(priKey, insertCategory("series", empty, b.getSeriesForSort()));

        // The rating is rounded to a whole number, so 4.4 gives "4". A rounded 0 becomes the
        // empty-named category, where unrated books are grouped.
        empty = Long.toString(Math.round(b.getRating()));
        if (empty.equals("0"))
            empty = "";
        addCatLink(b.getPriKey(), insertCategory("rating", empty, null));

        doCustomCategories(b);

        ContentValues cv = new ContentValues();
        // Marks the row as rebuilt so getBooksNeedingCollectionUpgrade no longer returns it.
        cv.put("col_versions", COLLECTIONS_VERSION);
        db.update("Books", cv, "id = ?", new String[] { Long.toString(priKey) });

        db.setTransactionSuccessful();
        db.endTransaction();

        return priKey;
    }

    /**
     * Single callback fired by notifyDbChange after caches are dropped.
     */
    public interface OnDbChangeListener {
        void onDatabaseChange();
    }

    /**
     * Requires the singleton to exist and replaces any previously registered listener.
     */
    public static void registerOnDatabaseChangeListener(OnDbChangeListener listener) {
        MetadataManager instance = getInstance();
        instance.onDbChangeListener = listener;
    }

    // Cancels any pending invalidate timer, drops the cached collections and tells the
    // listener that the database changed.
    public synchronized void notifyDbChange() {
        // Exceptions from the listener are caught and logged, so the timer thread and save callers
        // are not interrupted by them.
        try {
            if (invalidateDbTimer != null) {
                invalidateDbTimer.cancel();
                invalidateDbTimer = null;
            }

            // Forces the next getUserCollections call to read the file again.
            cachedCollections = null;

            if (onDbChangeListener != null)
                onDbChangeListener.onDatabaseChange();
        } catch (Throwable t) {
            Data.l("NotifyDbChange tossed exception", t);
        }
    }

	/**
	 * Returns the distinct title first letters, restricted to search hits while a search is
	 * active. They are sorted descending when "title" is in the descending-groups setting.
	 */
	public String[] getAllTitleFirstLetters() {
		ArrayList<String> list;
		String query;
		String orderBy = AppSettings.getGroupsSortedDescendingAsSet(context).contains("title") ?
				"DESC" : "ASC";
		
		if (searchResultsValid)
			query = buildQuery(
					"SELECT DISTINCT", "ts_first_letter",
					"FROM", "Books",   ",",   SEARCH_TEMP_TABLE,
					"WHERE", "id", "=", SEARCH_PRIKEY_COL,
					"ORDER BY", "ts_first_letter", orderBy);
		else
			query = buildQuery(
					"SELECT DISTINCT", "ts_first_letter",
                    "FROM", "Books",
                    "ORDER BY", "ts_first_letter", orderBy);
        explainQueryPlan("getAllTitleFirstLetters", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);
        list = new ArrayList<String>(c.getCount());

        if (c.getCount() > 0) {
            // Rows that fail to read are logged and skipped, so the array can be shorter than the
            // row count.
            while (!c.isLast() && (list.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
                try {
                    c.moveToNext();
                    list.add(c.getString(0));
                } catch (Exception e) {
                    Data.l("DB error.", e);
                }
            }
        }
        c.close();

        return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns books whose title first letter matches, in Sorter order, with a LIMIT only when
	 * limit > 0. classic false returns every other book instead, through
	 * processCategoryQueryResults.
	 */
	public BookList getAllTitlesStartingWith(String firstLetter, int limit, boolean classic) {
		String query;
		String limitPart = "";
		if (limit > 0)
			limitPart = "LIMIT " + Integer.toString(limit);
		if (searchResultsValid)
			query = buildQuery(
					"SELECT", "id",
					"FROM", "Books",   ",",   SEARCH_TEMP_TABLE,
					"WHERE", "ts_first_letter", "=? AND", "id", "=", SEARCH_PRIKEY_COL,
					"ORDER BY", Sorter.getInstance().getOrderBy(context),
                    limitPart);
		else
			query = buildQuery(
					"SELECT", "id",
					"FROM", "Books",
					"WHERE", "ts_first_letter", "=?",
					"ORDER BY", Sorter.getInstance().getOrderBy(context),
                    limitPart);
        explainQueryPlan("getAllTitlesStartingWith", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {firstLetter});
        return processCategoryQueryResults(c, classic);
	}

	/**
	 * User collections take their letters from the collections file. During a search, letters come
	 * only from categories linked to a hit. Otherwise every category in the group counts, linked
	 * or not. allowEmpty false drops "" letters, and a null letter throws and is logged.
	 */
	public String[] getAllFirstLettersFor(String category, boolean allowEmpty) {
		ArrayList<String> list;

        if (category.equals(getUserCollectionsKey()))
            return getAllFirstLettersForUserCollections();

        String query;
        String orderBy = AppSettings.getGroupsSortedDescendingAsSet(context).contains(category) ?
                "DESC" : "ASC";

		if (searchResultsValid) {
            query = buildQuery(
                    "SELECT DISTINCT", "cat_fl",
                    "FROM", "Categories", ",", "cat_books_link", ",", SEARCH_TEMP_TABLE,
                    "WHERE",
                    "cat_group", "= ?", "AND", "cat_id", "=", "cbl_category",
                    "AND", "cbl_book", "=", SEARCH_PRIKEY_COL,
                    "ORDER BY", "cat_fl", orderBy);
        } else {
            query =  buildQuery(
                    "SELECT DISTINCT", "cat_fl",
                    "FROM", "Categories",
                    "WHERE", "cat_group", "= ?",
                    "ORDER BY", "cat_fl", orderBy);
        }
        explainQueryPlan("getAllFirstLettersFor", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {category});

        list = new ArrayList<String>(c.getCount());

        if (c.getCount() > 0) {
            while (!c.isLast() && (list.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
                try {
                    c.moveToNext();
                    String letter = c.getString(0);
                    if (allowEmpty || ((letter.length() > 0)))
                        list.add(letter);
                } catch (Exception e) {
                    Data.l("DB error.", e);
                }
            }
        }
        c.close();

        return list.toArray(new String[list.size()]);
	}

	// Returns null for user collections or when no category item matches.
	public String getFirstLetterOfCategoryItem(String category, String item) {
		if (category.equals(getUserCollectionsKey()))
			return null;

		// If one name was stored under several sort keys, for example as hierarchical and plain,
		// several rows match. The letter comes from whichever row SQLite returns first.
		String query =  buildQuery(
				"SELECT ", "cat_fl",
				"FROM", "Categories",
                    "WHERE", "cat_group", "= ?", "AND", "cat_name", "= ?");
        explainQueryPlan("getFirstLetterOfCategoryItem", query);
        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[]{category, item});

		String result = null;

		if (c.getCount() > 0) {
			c.moveToFirst();
			result = c.getString(0);
		}
        c.close();
        return result;
	}

    /**
     * Maps each category name under one first letter to its linked book count, in cat_name_sort
     * order. GROUP BY cat_name merges rows that share a name but differ in sort key. User
     * collections get null counts.
     */
    public LinkedHashMap<String, Integer> getAllStartingWith(String category, String firstLetter) {
		String query;
		Cursor c;
		LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
		
		if (category.equals(getUserCollectionsKey())) {
			String [] values = getAllStartingWithUserCollections(firstLetter);
			for (String value: values)
				result.put(value, null);
			return result;
		}
		
		String orderBy = AppSettings.getGroupsSortedDescendingAsSet(context).contains(category) ?
				"DESC" : "ASC";
		if (searchResultsValid) {
            query =  buildQuery(
                    "SELECT", "cat_name", ", COUNT(", "cbl_book", ")",
                    "FROM", "Categories", ",", "cat_books_link", ",", SEARCH_TEMP_TABLE,
                    "WHERE", "cat_group", "= ? AND", "cat_fl", " = ?", "AND", "cat_id", "=", "cbl_category",
                    "AND", "cbl_book", "=", SEARCH_PRIKEY_COL,
                    "GROUP BY", "cat_name",
                    "ORDER BY", "cat_name_sort", orderBy);
        } else {
            query =  buildQuery(
                    "SELECT", "cat_name", ",COUNT(", "cbl_book", ")",
                    "FROM", "Categories",    ",",    "cat_books_link",
                    "WHERE", "cat_group", "= ? AND", "cat_fl", " = ? AND",
                    "cbl_category", "=", "cat_id",
                    "GROUP BY", "cat_name",
                    "ORDER BY", "cat_name_sort", orderBy);
        }
        explainQueryPlan("getAllStartingWith", query);
        SQLiteDatabase db = getDatabaseHandle();
        c = db.rawQuery(query, new String[] {category, firstLetter});

        if (c.getCount() > 0) {
            while (!c.isLast() && (result.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
                try {
                    c.moveToNext();
                    result.put(c.getString(0), c.getInt(1));
                } catch (Exception e) {
                    Data.l("DB error.", e);
                }
            }
        }
        c.close();

        return result;
	}

    // Returns the number of category items for each first letter.
    public Hashtable<String, Integer> getItemCountByFirstLettersForCategory(String category) {
        // not supported for user collections
        if (category.equals(getUserCollectionsKey()))
            return null;

        // Counts category rows per first letter, not books. During a search, only categories
        // linked to at least one hit are counted.
        String query;
        if (searchResultsValid) {
            query = buildQuery(
                    "SELECT", "cat_fl", ", COUNT(", "cat_name_sort", ")",
                    "FROM", "Categories",
                    "WHERE", "cat_group", "= ?", "AND", "cat_id", "IN",
                    "(SELECT DISTINCT", "cbl_category", "FROM", "cat_books_link", ",", SEARCH_TEMP_TABLE,
                    "WHERE", "cbl_book", "=", SEARCH_PRIKEY_COL, ")",
                    "GROUP BY", "cat_fl");
        } else {
            query = buildQuery(
                    "SELECT", "cat_fl", ", COUNT(", "cat_name_sort", ")",
                    "FROM", "Categories",
                    "WHERE", "cat_group", "= ?",
                    "GROUP BY", "cat_fl");
        }
        explainQueryPlan("getCountOfItemsStartingWith", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {category});

        Hashtable<String, Integer> result = new Hashtable<String, Integer>(c.getCount());

        if (c.getCount() > 0) {
            while (!c.isLast() && (result.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
                try {
                    c.moveToNext();
                    result.put(c.getString(0), c.getInt(1));
                } catch (Exception e) {
                    Data.l("DB error.", e);
                }
            }
        }
        c.close();
        return result;
    }

    /**
     * Counts distinct books per first letter of the category, so a book in two categories with the
     * same letter counts once. During a search, only hits are counted.
     */
    public Hashtable<String, Integer> getBookCountByFirstLettersForCategory(String category) {
        if (category.equals(getUserCollectionsKey()))
            return null;

        String query;
        if (searchResultsValid) {
            query = buildQuery(
                    "SELECT", "cat_fl", ", COUNT(DISTINCT", "cbl_book", ")",
                    "FROM", "Categories", ",", "cat_books_link",
                    "WHERE",
                    "cat_group", "= ?", "AND", "cbl_category", "=", "cat_id",
                    "AND", "cbl_book", "IN", "(SELECT DISTINCT", "cbl_book",
                    "FROM", "cat_books_link", ",", SEARCH_TEMP_TABLE,
                    "WHERE", "cbl_book", "=", SEARCH_PRIKEY_COL, ")",
                    "GROUP BY", "cat_fl");
        } else {
            query = buildQuery(
                    "SELECT", "cat_fl", ", COUNT(DISTINCT", "cbl_book", ")",
                    "FROM", "Categories",   ",",    "cat_books_link",
                    "WHERE", "cat_group", "= ?", "AND", "cbl_category", "=", "cat_id",
                    "GROUP BY", "cat_fl");
        }
        explainQueryPlan("getCountsForCategoryByFirstLetters", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {category});

        Hashtable<String, Integer> result = new Hashtable<String, Integer>(c.getCount());

        if (c.getCount() > 0) {
            while (!c.isLast() && (result.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
                try {
                    c.moveToNext();
                    result.put(c.getString(0), c.getInt(1));
                } catch (Exception e) {
                    Data.l("DB error.", e);
                }
            }
        }
        c.close();
        return result;
    }

	// If there are no items in the category, return an empty <list>.
	public LinkedHashMap<String, Integer> getAllItemsInCategory(String category, boolean allowEmpty) {
		// User collections and the is_read grouping are not stored in Categories, so they are
		// listed directly with null counts. is_read offers "" for unset only when allowEmpty is
		// true.
		LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
	
		if (category.equals(getUserCollectionsKey())) {
			String [] values = getAllItemsInUserCategory();
			for (String value: values)
				result.put(value, null);
		} else if (category.equals(context.getString(R.string.internalKeyIsRead))) {
			String [] values;
			if (allowEmpty)
				values = new String[]{"", getYes(), getNo()};
			else
				values = new String[]{getYes(), getNo()};
			for (String value: values)
				result.put(value, null);
		} else {
			String query;
			Cursor c;
			String orderBy = AppSettings.getGroupsSortedDescendingAsSet(context).contains(category) ?
					"DESC" : "ASC";
			if (searchResultsValid) {
				query = buildQuery(
						"SELECT", "cat_name", ", COUNT(", "cbl_book", ")",
						"FROM", "Categories", ",", "cat_books_link", ",", SEARCH_TEMP_TABLE,
						"WHERE", "cat_group", "= ?",   "AND",
						"cat_id", "=", "cbl_category", "AND", "cbl_book", "=", SEARCH_PRIKEY_COL,
						"GROUP BY", "cat_name", "ORDER BY", "cat_name_sort", orderBy);
			} else {
				query = buildQuery(
						"SELECT", "cat_name", ", COUNT(", "cbl_book", ")",
						"FROM", "Categories",   ",", "cat_books_link",
						"WHERE", "cat_group", "=?", "AND", "cbl_category", "=", "cat_id",
						"GROUP BY", "cat_name", "ORDER BY", "cat_name_sort", orderBy);
			}
            explainQueryPlan("getAllItemsInCategory", query);

            SQLiteDatabase db = getDatabaseHandle();
            c = db.rawQuery(query, new String[] {category});

			if (c.getCount() > 0) {
				// moveToNext returns false after the last row, so this loop needs no isLast check;
				// the count guard only skips reading from an empty cursor.
				while (c.moveToNext() && (result.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
					try {
						String data = c.getString(0);
						if (allowEmpty || (data.length() > 0))
							result.put(data, c.getInt(1));
					} catch (Exception e) {
						Data.l("DB error.", e);
					}
				}
			}
			c.close();
		}
		
		return result;
	}
	
	// extract the prikey (column 0) from the cursor and make a book out of it.
	private BookList processCategoryQueryResults(Cursor c, boolean classic) {
        // With classic true, the matching ids are returned in cursor order. With classic false,
        // every book id in Sorter order is kept except the matches, giving the books outside the
        // group. The cursor is always closed here.
        ArrayList<Long> allPriKeys = new ArrayList<>();
        HashSet<Long> matchingPriKeys = new HashSet<>();
		BookList books;
		
		if (c.getCount() > 0) {
			while (!c.isLast() && (matchingPriKeys.size() < MAXIMUM_BOOKS_IN_LIBRARY)) {
				try {
					c.moveToNext();
					long prikey = c.getLong(0);
					matchingPriKeys.add(prikey);
					allPriKeys.add(prikey);
				} catch (Exception e) {
					Data.l("DB error.", e);
				}
			}
		}
        c.close();

        if (!classic) {
			allPriKeys = getAllBooksAsPriKeys();
			allPriKeys.removeAll(matchingPriKeys);
		}
		
		books = new BookList(allPriKeys.size());
		for (long tempPriKey: allPriKeys)
			books.add(new Book(tempPriKey));

		return books;
	}
	
	/**
	 * Books in any category of the group, or all books via getAllReadBooks for the is_read
	 * grouping. classic false only excludes empty-named categories, because the results always go
	 * through the classic path. DISTINCT keeps a book linked to several categories from repeating.
	 */
	public BookList getAllBooks(String nonDynamicCategory, boolean classic) {
        if (nonDynamicCategory.equals(context.getString(R.string.internalKeyIsRead))) {
            return getAllReadBooks(classic);
        }

		String query;
		String emptyCategory = "";
		
		if (!classic) {
			// Spliced between "=? AND" and "cbl_category", so it must end with AND for the SQL to
			// stay valid.
			emptyCategory = " '' != cat_name AND ";
		}
		
		if (searchResultsValid)
			query = buildQuery(
					"SELECT DISTINCT", "id",
					"FROM ", "Categories",   ",",   "Books",   ",",   "cat_books_link",    ",",   SEARCH_TEMP_TABLE,
					"WHERE", 	"cat_group",     "=? AND",
						emptyCategory,
						"cbl_category", "=",     "cat_id",
					"AND",      "id",     "=",   "cbl_book",
					"AND",      "id",     "=",   SEARCH_PRIKEY_COL,
					"ORDER BY", Sorter.getInstance().getOrderBy(context));
		else
			query = buildQuery(
					"SELECT DISTINCT", "id",
					"FROM ", "Categories",   ",",   "Books",   ",",   "cat_books_link",
					"WHERE", "cat_group", "=? AND",
						emptyCategory,
						"cbl_category",  "=",        "cat_id",
					"AND",   "id",         "=",        "cbl_book",
					"ORDER BY", Sorter.getInstance().getOrderBy(context));
        explainQueryPlan("getAllBooks", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {nonDynamicCategory});
		return processCategoryQueryResults(c, true);
	}
	
	// String readValue is the actual value as displayed (i.e., Yes or No in the correct locale)
	public BookList getReadBooks(String readValue, boolean classic) {
        SQLiteDatabase db = getDatabaseHandle();
        String query;
        Cursor c;

		// An empty value selects unset rows with IS NULL. Otherwise the localized "yes" (ignoring
		// case) binds 1, and any other text binds 0.
		if (readValue.length() == 0) {
            if (searchResultsValid) {
                query = buildQuery(
                        "SELECT", "id",
                        "FROM ", "Books", ",",   SEARCH_TEMP_TABLE,
                        "WHERE", "is_read", "IS NULL",
                        "AND",                "id",     "=", SEARCH_PRIKEY_COL,
                        "ORDER BY", Sorter.getInstance().getOrderBy(context));
            } else {
                query = buildQuery(
                        "SELECT", "id",
                        "FROM ", "Books",   "WHERE",        "is_read", "IS NULL",
                        "ORDER BY", Sorter.getInstance().getOrderBy(context));
            }
            c = db.rawQuery(query, null);
        } else {
            if (searchResultsValid) {
                query = buildQuery(
                        "SELECT", "id",
                        "FROM ", "Books", ",",   SEARCH_TEMP_TABLE,
                        "WHERE", "is_read", "=?",
                        "AND",                "id",     "=", SEARCH_PRIKEY_COL,
                        "ORDER BY", Sorter.getInstance().getOrderBy(context));
            } else {
                query = buildQuery(
                        "SELECT", "id",
                        "FROM ", "Books",   "WHERE",        "is_read", "=?",
                        "ORDER BY", Sorter.getInstance().getOrderBy(context));
            }
            c = db.rawQuery(query, new String[] {readValue.equalsIgnoreCase(getYes()) ? "1" : "0"});
        }
        explainQueryPlan("getReadBooks", query);

		return processCategoryQueryResults(c, classic);
	}

	/**
	 * classic true matches every book (WHERE 1). Otherwise only books with a non-null read flag
	 * match. The classic path is always used, so no complement is taken.
	 */
	public BookList getAllReadBooks(boolean classic) {
        String whereClause;

        if (classic) {
            whereClause = "1";
        } else {
            whereClause = "is_read IS NOT NULL";
        }

        SQLiteDatabase db = getDatabaseHandle();

        String query;
        Cursor c;

        if (searchResultsValid) {
            query = buildQuery(
                    "SELECT", "id",
                    "FROM ", "Books", ",", SEARCH_TEMP_TABLE,
                    "WHERE", whereClause,
                    "AND", "id", "=", SEARCH_PRIKEY_COL,
                    "ORDER BY", Sorter.getInstance().getOrderBy(context));
        } else {
            query = buildQuery(
                    "SELECT", "id",
                    "FROM ", "Books",
                    "WHERE", whereClause,
                    "ORDER BY", Sorter.getInstance().getOrderBy(context));
        }
        c = db.rawQuery(query, null);
        explainQueryPlan("getReadBooks", query);

        return processCategoryQueryResults(c, true);
	}

	/**
	 * User collections ignore classic and the search table. is_read goes to getReadBooks. Other
	 * groupings match by exact category name, optionally restricted to search hits.
	 */
	public BookList getAllBooks(String category, String item, boolean classic) {
		if (category.equals(getUserCollectionsKey()))
			return getAllBooksForUserCollections(item);
		if (category.equals(context.getString(R.string.internalKeyIsRead)))
            return getReadBooks(item, classic);
			
		String query;
		if (searchResultsValid)
			query = buildQuery(
                    "SELECT", "id",
                    "FROM ", "Categories",
					",", "Books", ",", "cat_books_link", ",", SEARCH_TEMP_TABLE,
                    "WHERE", "cat_group",    "=? AND",   "cat_name", "=? AND ",
                    "cbl_category",  "=",        "cat_id",
					"AND",      "id",     "=",   "cbl_book",
                    "AND",      "id",     "=",   SEARCH_PRIKEY_COL,
					"ORDER BY", Sorter.getInstance().getOrderBy(context));
		else
			query = buildQuery(
                    "SELECT", "id",
                    "FROM ", "Categories",
					",", "Books", ",", "cat_books_link",
                    "WHERE", "cat_group",    "=? AND",   "cat_name", "=? AND ",
                    "cbl_category",  "=",        "cat_id",
					"AND",      "id",     "=",   "cbl_book",
					"ORDER BY", Sorter.getInstance().getOrderBy(context));
        explainQueryPlan("getAllBooks", query);
        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {category, item});
		return processCategoryQueryResults(c, classic);
	}

	public BookList getAllBooksStartingWith(String category, String firstLetter, int limit, boolean classic) {
		// Union of the books in every collection whose name starts with firstLetter. seen drops
		// books found in more than one collection; limit and the search table do not apply.
		if (category.equals(getUserCollectionsKey())) {
			BookList result = new BookList();
			HashSet<Long> seen = new HashSet<Long>();
			for (String collection : getAllStartingWithUserCollections(firstLetter))
				for (Book b : getAllBooksForUserCollections(collection))
					if (seen.add(b.getPriKey()))
						result.add(b);
			return result;
		}

		String limitPart = "";
		if (limit > 0)
			limitPart = " LIMIT " + Integer.toString(limit);
		
		String query;
		if (searchResultsValid)
			query = buildQuery(
					"SELECT DISTINCT", "id",
					"FROM ", "Categories",  ",", "Books",   ",",    "cat_books_link",  ",",  SEARCH_TEMP_TABLE,
					"WHERE", "cat_group",    "=? AND",  "cat_fl",   "=? AND ",
					"cbl_category",  "=",        "cat_id",
					"AND",   "id",     "=",        "cbl_book",
					"AND",   "id",     "=",        SEARCH_PRIKEY_COL,
					"ORDER BY", Sorter.getInstance().getOrderBy(context), limitPart);
		else
			query = buildQuery(
					"SELECT DISTINCT", "id",
					"FROM ", "Categories",  ",", "Books", ",",  "cat_books_link",
					"WHERE", "cat_group",    "=? AND",  "cat_fl",  "=? AND ",
					"cbl_category",  "=",        "cat_id",
					"AND",   "id",     "=",        "cbl_book",
                    "ORDER BY", Sorter.getInstance().getOrderBy(context), limitPart);
        explainQueryPlan("getAllBooksStartingWith", query);

        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, new String[] {category, firstLetter});
        return processCategoryQueryResults(c, classic);
	}
	
	/**
	 * Every book linked to the tags category with exactly this name, ignoring the search table.
	 */
	public BookList getPossibleNewsToDelete(String tagName) {
		String query =  buildQuery(
				"SELECT", "id",
				"FROM ", "Categories",    ",",   "Books",   ",",    "cat_books_link",
				"WHERE", "cat_group",    "=? AND", "cat_name",  "=? AND ",
                    "cbl_category",  "=",        "cat_id",
                    "AND",   "id",     "=",        "cbl_book");
        explainQueryPlan("getNewsToDelete", query);
		SQLiteDatabase db = getDatabaseHandle();
		Cursor c = db.rawQuery(query, new String[] {"tags", tagName});
		return processCategoryQueryResults(c, true);
	}

	/**
	 * Collection names go through C.getUniqueFirstLetters and are then ordered by
	 * CollectionSorter.
	 */
	private String[] getAllFirstLettersForUserCollections() {
		HashMap<String, ArrayList<String>> userCollections;
		userCollections = getUserCollections();
		ArrayList<String> aValues = new ArrayList<String>();
		for (String key: userCollections.keySet())
			aValues.add(key);

		return CollectionSorter.getSortedCollectionAsStrings(C.getUniqueFirstLetters(aValues));
	}
	
	/**
	 * startsWith is case-sensitive, so the letter must match a collection name's first character
	 * exactly.
	 */
	private String[] getAllStartingWithUserCollections(String firstLetter) {
		HashMap<String, ArrayList<String>> userCollections = getUserCollections();
		ArrayList<String> aValues = new ArrayList<String>();
		for (String key: userCollections.keySet())
			if (key.startsWith(firstLetter))
				aValues.add(key);

		return CollectionSorter.getSortedCollectionAsStrings(aValues);
	}
	

	private String[] getAllItemsInUserCategory() {
		HashMap<String, ArrayList<String>> userCollections;
		userCollections = getUserCollections();
		ArrayList<String> values = new ArrayList<String>();
		for (String key: userCollections.keySet())
			values.add(key);

		return CollectionSorter.getSortedCollectionAsStrings(values);
	}
	
	/**
	 * Lpaths with no row in Books are skipped, so the result can be shorter than the collection.
	 */
	private BookList getAllBooksForUserCollections(String collection)
	{
		HashMap<String, ArrayList<String>> userCollections;
		userCollections = getUserCollections();
		
		if (!userCollections.containsKey(collection))
			return new BookList();
		
		ArrayList<String> lpaths = userCollections.get(collection);
		BookList result = new BookList();
		
		for (String lpath : lpaths) {
			long prikey = lpathToPriKey(lpath);
			if (prikey < 0)
				continue;
			
			result.add(new Book(prikey));
		}
		
		return result;
	}

    // Collections are stored as a JSON object that maps each collection name to an array of
    // lpaths that identify the books in the collection
    public synchronized void writeCollectionsFile(JSONObject collections) {
	    // Overwrites the whole file, but cachedCollections is left as it is. getUserCollections
	    // keeps returning the earlier map until notifyDbChange or a restore sets the cache to
	    // null.
	    File collectionsFile = new File(context.getFilesDir() + MetadataManager.collectionsFile);
        try {
            FileWriter fw = new FileWriter(collectionsFile);
            fw.write(collections.toString());
            fw.close();
        } catch (IOException e) {
            Data.l("writeCollections exception", e);
        }
    }

    /**
     * Returns the cached map itself, not a copy. A missing file caches an empty map. A parse error
     * caches whatever entries were read before it, so a bad file is not read again until the cache
     * is cleared.
     */
    public synchronized HashMap<String, ArrayList<String>> getUserCollections() {
        if (cachedCollections != null)
            return cachedCollections;

        HashMap<String, ArrayList<String>> userCollections = new HashMap<String, ArrayList<String>>();
        File collectionsFile = new File(context.getFilesDir() + MetadataManager.collectionsFile);
        if (!collectionsFile.exists()) {
            // no file, no collections. Caller knows how to deal with empty
        } else {
            try {
                FileReader fr = new FileReader(collectionsFile);
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[1000];
                int len;
                // read returns -1 at end of file, which ends the loop after the last chunk is
                // appended.
                while (true) {
                    len = fr.read(buffer);
                    if (len > 0)
                        builder.append(buffer,0, len);
                    if (len <= 0)
                        break;
                }
                fr.close();
                JSONObject collections = new JSONObject(builder.toString());
                String keyIterator;

                // Each key is a collection name and each value a JSON array of lpaths; a non-array
                // value throws and ends parsing.
                for (Iterator<String> iter = collections.keys(); iter.hasNext();) {
                    keyIterator = iter.next();
                    ArrayList<String> lpaths = new ArrayList<String>();
                    JSONArray lpathArray = collections.getJSONArray(keyIterator);
                    for (int i = 0; i < lpathArray.length(); i++) {
                        String lpath = lpathArray.getString(i);
                        lpaths.add(lpath);
                    }
                    userCollections.put(keyIterator, lpaths);
                }
            } catch (Exception e) {
                Data.l("ReadUserCollections exception", e);
            }
        }
        cachedCollections = userCollections;
        return userCollections;
    }

    public synchronized boolean hasUserCollections() {
        return getUserCollections().size() > 0;
	}

	// Adds the book to the missing books cache if it has no lpath or its file doesn't exist.
    // This also creates the missing books cache if it doesn't already exist.
	public void checkIfBookMissing(Book b) {
        // Creating the list here makes isBooksMissingFilesCacheNull false from now on. A book
        // added twice appears twice.
        if (missingBooksCache == null)
            missingBooksCache = new BookList();

        if ((b.getLpath() == null) || !FileManager.bookFileExists(context, b.getLpath()))
            missingBooksCache.add(b);
	}

    /**
     * Returns the shared list, creating an empty one first, so after this call the cache reports
     * as built even if nothing filled it.
     */
    public BookList getBooksMissingFiles() {
        if (missingBooksCache == null)
            missingBooksCache = new BookList();

        return missingBooksCache;
    }

    // Set the cached missing books array to null. This signals that the array is invalid, and might
    // be incomplete
    public void clearBooksMissingFilesCache() {
        missingBooksCache = null;
    }

    // Check if the missing books cache is invalid.
    public boolean isBooksMissingFilesCacheNull() { return missingBooksCache == null; }

    // remove the first book with this prikey from the missing books cache
    public void removeBookFromBooksMissingArray(long priKey) {
        if (missingBooksCache == null)
            return;

        int cacheSize = missingBooksCache.size();
        // cacheSize is fixed before the loop, but the loop breaks right after remove, so indexes
        // never move past the end.
        for (int i = 0; i < cacheSize; i++) {
            if (missingBooksCache.get(i).getPriKey() == priKey) {
                missingBooksCache.remove(i);
                break;
            }
        }
    }

 	/**
 	 * Splits on single spaces and requires every non-empty term to match, intersecting the id sets
 	 * term by term. Each term matches title_sort (when "title" is chosen) or any category name in
 	 * the chosen groups using LIKE %term%. Text with no terms returns an empty list, and result
 	 * order follows the HashSet.
 	 */
 	public BookList doSimpleSearch(String text) {
		String[] terms = text.split(" ");
		String queryText;
		ArrayList<String> fieldsInSearch = AppSettings.getFieldsInSimpleSort(context);
		boolean matchTitle = fieldsInSearch.contains("title");
		// title is handled automatically if requested in the substring match
		fieldsInSearch.remove("title");
		
		// signal sql to join the categories together separated by a comma. This is awkward.

		ArrayList<String> commaList = new ArrayList<String>();
		for (String s : fieldsInSearch)
			commaList.add("'" + s + "'");
		// Each chosen group name is quoted and joined into the IN list; for example, tags and
		// series give 'tags','series'.
		String catsToCheck = TextUtils.join(",", commaList);

		Cursor c;
		HashSet<Long> intermediateResults;
		HashSet<Long> staticResults = null;
		SQLiteDatabase db = getDatabaseHandle();

		for (String term : terms) {
			term = term.trim();
			if (term.length() == 0)
				continue;
			queryText =  buildQuery(
					"SELECT", "id", ",",  "title_sort",
					"FROM", "Books",
					"WHERE", (matchTitle ? " title_sort LIKE ? OR " : ""),
                            "EXISTS (",
                                "SELECT", "cat_name",
					            "FROM", "Categories",    ",",   "cat_books_link",
					            "WHERE (", "cat_group", "in (", catsToCheck, ") AND",
                                "cat_name", "LIKE ?", "AND",   "cbl_category", "=",  "cat_id",   "AND",
                                "cbl_book", "=", "id",
                            ")",
                    ")");
			
			String queryPiece = "%" + term + "%";
			
			if (matchTitle)
				c = db.rawQuery(queryText,
						new String[] {queryPiece, queryPiece});
			else
				c = db.rawQuery(queryText, new String[] {queryPiece});
			
			intermediateResults = new HashSet<Long>();

			if (c.getCount() > 0) {
				while (!c.isLast()) {
					try {
						c.moveToNext();
						intermediateResults.add(c.getLong(0));
					} catch (Exception e) {
						Data.l("DB error.", e);
					}
				}
			}
			c.close();

			// The first term's set is kept as is, and each later term narrows it with retainAll.
			if (staticResults == null)
				staticResults = intermediateResults;
			else
				staticResults.retainAll(intermediateResults);
		}
		
		BookList books = new BookList();
		
		if (staticResults != null)
			for (long prikey: staticResults)
				books.add(new Book(prikey));
		
		return books;
	}

	/**
	 * A null list clears the search. Otherwise the table is dropped and recreated, then each
	 * distinct prikey is inserted in one transaction. A repeated id would break the table's
	 * primary key, so the HashSet skips it. The flag turns true even for an empty list.
	 */
	public void setSearchResults(BookList books) {
		if (books == null) {
			clearSearchResults();
			return;
		}

        Data.l(11, "DB: setting search results: length=%d", books.size());
		String query =  buildQuery("DROP TABLE IF EXISTS", SEARCH_TEMP_TABLE);
		SQLiteDatabase db = getDatabaseHandle();
		db.execSQL(query);
		query =  buildQuery("CREATE TABLE", SEARCH_TEMP_TABLE,
				"(", SEARCH_PRIKEY_COL, "INTEGER PRIMARY KEY)");
		db.execSQL(query);

		query =  buildQuery("INSERT INTO", SEARCH_TEMP_TABLE, "VALUES (?)");
		db.beginTransaction();

		HashSet<Long> bookPriKeys = new HashSet<Long>();
		for (Book curBook : books) {
            long priKey = curBook.getPriKey();
            if (!bookPriKeys.contains(priKey)) {
                bookPriKeys.add(priKey);
                db.execSQL(query, new String[]{Long.toString(curBook.getPriKey())});
            }
        }
			
		db.setTransactionSuccessful();
		db.endTransaction();

		searchResultsValid = true;
	}
	
	/**
	 * The flag must be reset after setSearchResults, because that call sets it true even for an
	 * empty list.
	 */
	public void clearSearchResults() {
        Data.l(11, "DB: clearing search results");
        setSearchResults(new BookList());
		searchResultsValid = false;
	}

	/**
	 * Recomputes the flag from the table, so a search whose hits list was empty counts as
	 * inactive.
	 */
	public boolean isSearchActive() {
		searchResultsValid = getCountOfBooksInSearchResults() > 0;
		return searchResultsValid;
	}

	/**
	 * queryNumEntries throws when the table does not exist yet, which is reported as 0.
	 */
	public int getCountOfBooksInSearchResults() {
		SQLiteDatabase db = getDatabaseHandle();
		long count;
		try {
			 count = DatabaseUtils.queryNumEntries(db, SEARCH_TEMP_TABLE);
		} catch (Throwable t) {
			return 0;
		}
		
		return (int)count;
	}

    // the shared database stays open
    @Override
    public void close() {}

    /**
     * LruCache calls create on a get miss, so every metadata read goes through
     * internalGetBookMetadata. Entries are sized by sizeOf, which keeps the total under the
     * byte-based limit from the constructor.
     */
    private class MyLRUCache extends LruCache<Long, CachedMetadataObject> {
        public MyLRUCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected CachedMetadataObject create(Long bookPriKey) {
            return internalGetBookMetadata(bookPriKey);
        }

        @Override
        protected int sizeOf(Long key, CachedMetadataObject value) {
            int result;
            try {
                // Each entry weighs its character count plus 10. A 2,000-character JSON counts
                // 2,010 against a 524,288 budget.
                result = value.getLength() + 10;
            } catch (Throwable t) {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Holds the raw metadata string and its length, so sizeOf needs no re-measuring. A null string
     * would throw in the constructor, which internalGetBookMetadata catches.
     */
    private class CachedMetadataObject {
        private int lengthPrivate;
        private String metadataPrivate;

        public CachedMetadataObject(String metadata) {
            metadataPrivate = metadata;
            lengthPrivate = metadata.length();
        }

        public int getLength() {return lengthPrivate; }

        public String getMetadata() { return metadataPrivate; }
    }

    public String getUserCollectionsKey() { return userCollectionsKey; }

}
