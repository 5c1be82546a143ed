/*
 * Reads a local copy of a book library's SQLite metadata database and turns it into browse lists,
 * book lists, per-book details and search results. On first use, getInstance opens the database,
 * merges a bundled JSON description of the built-in fields with the custom columns found in the
 * database, and indexes composite column values stored as JSON in plugin data. Every lookup then
 * uses that field metadata to pick the table, value column and link column before building SQL. A
 * search writes matching ids into a helper table and sets a flag, and from then on the list
 * queries join that table so browsing shows only the matches. The search flag, the id set and the
 * composite maps are instance state shared by all of these methods, so setting or clearing a
 * search rebuilds the composite index.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton over the library file; the SQLiteOpenHelper base only supplies the
 * connection, since this class never creates or changes the schema.
 */
public class CalibreDbManager extends SQLiteOpenHelper {
    /**
     * Name of the helper table that holds the current search hits, one row per book id in
     * SEARCH_PRIKEY_COL; list queries join on it while a search is active.
     */
    private static final String SEARCH_TEMP_TABLE = "srTempTable";
    private static final String SEARCH_PRIKEY_COL = "srBookId";

    /**
     * While true, every list query and the composite index are limited to the ids in the search
     * table; setSearchResults sets it and clearSearchResults resets it.
     */
    private boolean searchResultsValid = false;

    /**
     * Shared instance, created by getInstance, dropped by closeDatabase, and reset to null
     * whenever setup fails so that a later call tries again.
     */
    private static CalibreDbManager instance = null;

    Context context;

    /**
     * Locale collator at PRIMARY strength, so letter order ignores case and accent differences;
     * used to order category names and first-letter groups.
     */
    private RuleBasedCollator collator;

    /**
     * Private so that only getInstance builds it; version 100 is passed to the helper, and because
     * onCreate and onUpgrade are empty no tables are created or altered.
     */
    private CalibreDbManager(Context context, File rootPath) throws Throwable {
        super(context, getDbFile(rootPath).getPath(), null, 100);
        this.context = context;
    }

    /**
     * Resolves "metadata.db" directly under the given library root and logs the path before
     * returning it.
     */
    public static File getDbFile(File rootPath) {
        Data.l(14, "metadata db location: %s", new File(rootPath, "metadata.db").getPath());
        return new File(rootPath, "metadata.db");
    }

    /**
     * Returns the cached instance, or builds one in a fixed order: open the file, load field
     * metadata (which reads custom_columns and so needs the open database), set up the collator,
     * then index composite values (which reads the custom column entries just loaded). Any failure
     * closes and discards the half-built instance, so callers get null instead of an object with
     * missing state.
     */
    public static synchronized CalibreDbManager getInstance() {
        if (CalibreDbManager.instance != null)
            return CalibreDbManager.instance;

        try {
            CalibreDbManager.instance = new CalibreDbManager(CCApplication.getAppContext(), CloudAPIBase.getCurrentProvider().getLocalLibraryPath());
            // Opening the database here makes a missing or unreadable file fail inside this try
            // block rather than on a later query.
            CalibreDbManager.instance.getDatabaseHandle();
            CalibreDbManager.instance.readFieldMetadata();
            CalibreDbManager.instance.collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
            CalibreDbManager.instance.collator.setStrength(Collator.PRIMARY);
            CalibreDbManager.instance.getCompositeTree();

            // Only reports to analytics whether any composite values were found; the outcome of
            // setup does not depend on it.
            if (CalibreDbManager.instance.compositeIdToValueMap == null ||
                    CalibreDbManager.instance.compositeIdToValueMap.size() == 0)
                CCAnalytics.logStringValue("Cloud Composite Plugin", "Composite Plugin Data Missing");
            else
                CCAnalytics.logStringValue("Cloud Composite Plugin", "Composite Plugin Data Exists");

        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions during setup lead to the null
            // return below.
            Data.l("Failed to open metadata.db", e);
            try {
                if (CalibreDbManager.instance != null)
                    CalibreDbManager.instance.close();
            } finally {
                // Done in finally so the field is cleared even if close itself throws.
                CalibreDbManager.instance = null;
            }
        }

        return CalibreDbManager.instance;
    }

    /**
     * Closes the connection and drops the singleton; the next getInstance reopens from the current
     * provider's library path and rebuilds all cached state.
     */
    public static synchronized void closeDatabase() {
        if (CalibreDbManager.instance != null) {
            CalibreDbManager.instance.close();
            CalibreDbManager.instance = null;
        }
    }

    /**
     * Every query in the class goes through this; the helper keeps the returned connection open
     * and reuses it between calls.
     */
    public synchronized SQLiteDatabase getDatabaseHandle() {
        return getReadableDatabase();
    }

    /**
     * Intentionally empty: the database file comes from the library, so the helper must not create
     * or migrate tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) { }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    /**
     * Joins the fragments with a single space before each one, so buildQuery("SELECT id", "FROM
     * books") yields " SELECT id FROM books"; fragments such as table, ".id" become "tags .id",
     * which SQLite accepts because whitespace may surround the dot.
     */
    private String buildQuery(String ... intermediate) {
        StringBuilder b = new StringBuilder();
        for (String i : intermediate) {
            b.append(" ");
            b.append(i);
        }
        return b.toString();
    }

    /**
     * Builds one CloudBook per row of the books table, in the order SQLite returns the ids, with
     * no search filter applied.
     */
    public CloudBookList getAllBooks() {
        CloudBookList list = new CloudBookList();

        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery("SELECT id FROM BOOKS");
        Cursor cur = db.rawQuery(query, null);

        int bookCount = cur.getCount();
        list.ensureCapacity(bookCount);
        // The count check is needed because an empty cursor never reports isLast, so the loop
        // would step past the end and getInt would throw; the same guard protects every isLast
        // loop below.
        if (bookCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int priKey = cur.getInt(0);
                CloudBook book = new CloudBook(priKey);
                list.add(book);
            }
        }
        cur.close();
        return list;
    }

    //*******************************************************************************************
    //  Metadata for all files

    private JSONObject fieldMetadata;

    /**
     * Loads the built-in field descriptions from the bundled asset and then adds one entry per
     * custom column, keyed "#" plus its label. If the asset cannot be read or parsed,
     * fieldMetadata stays as it was and no custom columns are added.
     */
    private void readFieldMetadata() {
        StringBuilder builder = new StringBuilder();

        try {
            AssetManager am = context.getAssets();
            // The asset is read line by line and the lines are joined without separators, which is
            // fine for JSON because line breaks are only whitespace there.
            InputStream i = am.open("base_field_metadata.json");
            BufferedReader buff = new BufferedReader(new InputStreamReader(i, "UTF-8"));
            String boo = null;
            while ((boo = buff.readLine()) != null) {
                builder.append(boo);
            }
            buff.close();
            i.close();

            fieldMetadata = new JSONObject(builder.toString());

        } catch (Throwable e) {
            Data.l("reading json fm file", e);
            return;
        }

        SQLiteDatabase db = getDatabaseHandle();
        Cursor cur = db.query("custom_columns", new String[]{
                        "id", "label", "name", "datatype", "display", "is_multiple", "normalized"},
                null, null, null, null, null);

        // With no custom columns the base metadata is already complete, and the cursor must be
        // closed before returning.
        if (cur.getCount() == 0) {
            cur.close();
            return;
        }

        while (cur.isLast() == false) {
            cur.moveToNext();

            int col = cur.getInt(0);
            String label = cur.getString(1);
            String name = cur.getString(2);
            String datatype = cur.getString(3);
            String display = cur.getString(4);
            // Non-zero means true for both flags; the "normalized" column becomes is_category,
            // which decides whether the column is offered as a browsable category.
            boolean is_multiple = cur.getInt(5) == 0 ? false : true;
            boolean is_category = cur.getInt(6) == 0 ? false : true;

            // Example: a row with id 3 and label "genre" becomes key "#genre" with table
            // "custom_column_3"; later code derives its link table as
            // "books_custom_column_3_link".
            String fieldName = "#" + label;
            JSONObject value = new JSONObject();

            try {
                value.put("colnum", col);
                value.put("label", label);
                value.put("name", name);
                value.put("datatype", datatype);
                value.put("is_custom", true);
                // The display column is parsed as JSON; if it is not valid JSON the catch below
                // skips the whole column, so it never appears in fieldMetadata.
                value.put("display", new JSONObject(display));
                value.put("kind", "field");

                JSONArray array = new JSONArray();
                array.put(fieldName);
                value.put("search_terms", array);

                value.put("category_sort", "value");
                value.put("is_category", is_category);

                value.put("is_csp", false);

                JSONObject multipleSpec = new JSONObject();
                // A multi-valued column gets separator settings; a single-valued one keeps an
                // empty object, and getCompositeTree tests for emptiness to decide whether to
                // split values on commas.
                if (is_multiple) {
/* im_multiple
"#tag_list": {
"ui_to_list": "&", "list_to_ui": " & ", "cache_to_list": "|"
"#tag_browser": {
"ui_to_list": ",", "list_to_ui": ", ", "cache_to_list": "|"
"#example3_composite": {
"ui_to_list": ",", "list_to_ui": ", ", "cache_to_list": ","
 */
                    JSONObject displayObj = new JSONObject(display);
                    // Name-style lists use "|" in the cache and "&" in the UI, composite lists use
                    // commas throughout, and all other multi-valued columns use "|" in the cache
                    // and commas in the UI.
                    if (displayObj.optBoolean("is_names")) {
                        multipleSpec.put("cache_to_list", "|");
                        multipleSpec.put("ui_to_list", "&");
                        multipleSpec.put("list_to_ui", " & ");
                    } else if (datatype.equals("composite" )) {
                        multipleSpec.put("cache_to_list", ",");
                        multipleSpec.put("ui_to_list", ",");
                        multipleSpec.put("list_to_ui", ", ");
                    } else {
                        multipleSpec.put("cache_to_list", "|");
                        multipleSpec.put("ui_to_list", ",");
                        multipleSpec.put("list_to_ui", ", ");
                    }
                }
                value.put("is_multiple", multipleSpec);

                // Custom column tables keep the item text in "value", and the link table refers to
                // the item through a column also named "value", so both names point there.
                value.put("column", "value");
                value.put("link_column", "value");

                value.put("table", "custom_column_" + col);

                fieldMetadata.put(fieldName, value);

            } catch (Throwable e) {
                // A failure affects only the current column; the loop continues with the next row.
                Data.l("field metadata building custom column", e);
            }
        }
        cur.close();

        try {
            // Logs the final set of field keys, built-in and custom, as one comma-separated line.
            Data.l("columns in field metadata: %s", fieldMetadata.names().join(", "));
        } catch (JSONException e) {
            Data.l("something went wrong logging fieldMetadata item names", e);
        }
    }

    /**
     * Returns an empty object for an unknown field instead of throwing, so callers' opt lookups
     * fall back to their defaults.
     */
    public JSONObject getColumnMetadata(String field) {
        try {
            return fieldMetadata.getJSONObject(field);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Falls back to the literal "ERROR" when the field or key is missing, and that text is then
     * used as-is in any SQL built from it.
     */
    private String getColumnMetadataValue(String field, String value) {
        String ret = getColumnMetadata(field).optString(value, "ERROR");

        return ret;
    }

    /**
     * Collects only the custom column entries, whose keys begin with "#", into a new object; the
     * returned values are the same JSONObject instances held in fieldMetadata.
     */
    public JSONObject getAllCustomColumnMetadata() {
        JSONObject ret = new JSONObject();
        for (Iterator<String> i = fieldMetadata.keys(); i.hasNext(); ) {
            String key = i.next();
            if (key.startsWith("#") == false) {
                continue;
            }
            try {
                JSONObject value = getColumnMetadata(key);
                ret.put(key, value);
            } catch (JSONException e) {
                Data.l("getCustomColumnMetadata", e);
            }
        }
        return ret;
    }

    //*******************************************************************************************
    // Basic query code

    class PrimaryComparator implements Comparator<String> {
        /**
         * Delegates to the shared primary-strength collator, so "apple" and "Äpple" compare by
         * letters alone and not by case or accent.
         */
        @Override
        public int compare(String object1, String object2) {
            return collator.compare(object1, object2);
        }
    }

    /**
     * Get the list of top level items to populate the browser.
     */
    public EntryList getTopLevelItems(boolean getDefaultOnly) {
        // Display name → "#label" key, ordered by the collator; two custom columns whose names
        // compare equal at primary strength share one key, and the one read later replaces the
        // earlier one.
        TreeMap<String, String> customColumns = new TreeMap<String, String>(new PrimaryComparator());
        for (Iterator<String> i = fieldMetadata.keys(); i.hasNext(); ) {
            String key = i.next();
            if (key.startsWith("#") == false)
                continue;

            JSONObject value = getColumnMetadata(key);
            // Only custom columns that can be browsed are offered: normalized categories, yes/no
            // columns and composite columns.
            if (value.optBoolean("is_category", false) ||
                    value.optString("datatype", "").equals("bool") ||
                    value.optString("datatype", "").equals("composite") ) {
                customColumns.put(value.optString("name"), key);
            }
        }

        // Insertion order defines the default order of the top level: built-in entries first in
        // this fixed order, then custom columns by name.
        Map<String, Entry> prefixEntries = new LinkedHashMap<String, Entry>();
        prefixEntries.put("latest", new Entry(context.getString(R.string.cloudNewest), "latest", 0));
        prefixEntries.put("title", new Entry(context.getString(R.string.title), "title", 0));
        prefixEntries.put("authors", new Entry(context.getString(R.string.authorPlural), "authors", 0));
        prefixEntries.put("series", new Entry(context.getString(R.string.seriesPlural), "series", 0));
        prefixEntries.put("tags", new Entry(context.getString(R.string.tagPlural), "tags", 0));
        prefixEntries.put("publisher", new Entry(context.getString(R.string.publisherPlural), "publisher", 0));
        prefixEntries.put("rating", new Entry(context.getString(R.string.rating), "rating", 0));
        prefixEntries.put("ondevice", new Entry(context.getString(R.string.cloudOnDevice), "ondevice", 0));
        prefixEntries.put("languages", new Entry(context.getString(R.string.languagePlural), "languages", 0));

        for (Map.Entry<String, String> i : customColumns.entrySet()) {
            prefixEntries.put(i.getValue(), new Entry(i.getKey(), i.getValue(), 0));
        }

        ArrayList<String> prefixKeys;
        HashSet<String> allPrefixKeys = new HashSet<String>();
        // In default mode both lists stay empty, so the first loop adds nothing and the second
        // loop adds every entry that has content, in default order.
        if (getDefaultOnly == true) {
            prefixKeys = new ArrayList<String>();
        }
        else {
            prefixKeys = AppSettings.getCloudTopLevelSelectedItems(CCApplication.getAppContext());
            allPrefixKeys.addAll(AppSettings.getCloudTopLevelAllItems(CCApplication.getAppContext()));
        }
        EntryList retList = new EntryList(EntryList.EntryType.TYPE_TOP);
        // Adds the user's chosen keys in their saved order, skipping keys that no longer exist,
        // such as a deleted custom column.
        for (String prefixKey : prefixKeys) {
            if (prefixEntries.containsKey(prefixKey) == false)
                continue;

            // An entry is shown only if it has at least one second-level item; limit 0 disables
            // first-letter splitting, so this check is not affected by grouping. Yes/no and
            // on-device lists always hold fixed entries and so always pass.
            if (getSecondLevelItems(prefixKey, "", 0).size() > 0)
                retList.add(prefixEntries.get(prefixKey));
        }

        // Appends every known entry that the saved settings have never listed, so columns added
        // since the settings were saved still appear, after the chosen ones.
        for (String prefixKey : prefixEntries.keySet()) {
            if (allPrefixKeys.contains(prefixKey))
                continue;

            if (getSecondLevelItems(prefixKey, "", 0).size() > 0)
                retList.add(prefixEntries.get(prefixKey));
        }

        return retList;
    }

    /**
     * Lists books by title sort, flat when their number is within the limit, or grouped under
     * first letters when it is larger.
     */
    private EntryList getAllBooksByFirstLetter(int limit) {
        // A limit of 0 means no limit, so a flat list is always returned.
        if (limit == 0 )
            limit = 99999999;

        SQLiteDatabase db = getDatabaseHandle();
        String query;
        // With an active search, the join with the helper table keeps only the matched books.
        if (searchResultsValid == true) {
            Data.l("using search results");
            query = buildQuery(
                    "SELECT id, title, sort",
                    "FROM BOOKS, ", SEARCH_TEMP_TABLE,
                    "WHERE", SEARCH_PRIKEY_COL, "=id",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        } else {
            query = buildQuery(
                    "SELECT id, title, sort",
                    "FROM BOOKS",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        }
        Cursor cur = db.rawQuery(query, null);

        int bookCount = cur.getCount();
        // Example: with limit 50 and 120 books, needsSplit is true and the result holds letter
        // entries whose sub-lists contain the books.
        boolean needsSplit = bookCount > limit;
        EntryList retList = null;
        if (needsSplit == false) {
            retList = new EntryList(EntryList.EntryType.TYPE_BOOK);
        } else {
            retList = new EntryList(EntryList.EntryType.TYPE_FIRST_LETTER);
        }
        if (bookCount > 0) {
            ArrayList<QueryResult> listToOrganize = new ArrayList<QueryResult>();
            if (bookCount > 0) {
                while (cur.isLast() == false) {
                    cur.moveToNext();
                    int priKey = cur.getInt(0);
                    String value = cur.getString(1);
                    String sort = cur.getString(2);
                    QueryResult qr = new QueryResult(priKey, value, sort, 1);
                    listToOrganize.add(qr);
                }
                if (needsSplit == true) {
                    // A null category marks the grouped entries as books instead of category
                    // values; the title sort column supplies each book's first letter.
                    organizeFirstLetters(listToOrganize, null, EntryList.EntryType.TYPE_BOOK, null, retList);
                } else {
                    for (QueryResult qr : listToOrganize) {
                        Entry entry = new Entry(qr.value, null, qr.id);
                        retList.add(entry);
                    }
                }
            }
        }
        cur.close();
        return retList;
    }

    /**
     * All books, newest first by the timestamp column, with no grouping and no limit.
     */
    private EntryList getAllBooksByDate() {
        EntryList retList = new EntryList(EntryList.EntryType.TYPE_BOOK);

        SQLiteDatabase db = getDatabaseHandle();
        String query;
        if (searchResultsValid == true) {
            query = buildQuery(
                    "SELECT id, title FROM BOOKS,", SEARCH_TEMP_TABLE,
                    "WHERE id=", SEARCH_PRIKEY_COL,
                    "ORDER BY timestamp DESC");
        } else {
            query = buildQuery(
                    "SELECT id, title FROM BOOKS",
                    "ORDER BY timestamp DESC");
        }
        Cursor cur = db.rawQuery(query, null);
        int bookCount = cur.getCount();
        retList.ensureCapacity(bookCount);
        if (bookCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int priKey = cur.getInt(0);
                String title = cur.getString(1);
                Entry entry = new Entry(title, null, priKey);
                retList.add(entry);
            }
        }
        cur.close();
        return retList;
    }

    private String getYes() {
        return context.getString(R.string.yes);
    }

    private String getNo() {
        return context.getString(R.string.no);
    }

    /**
     * Three entries: the "<<>>" entry (id -1) for books that have no row in the column table, then
     * yes (1) and no (0); each count comes from running the matching book query, so the counts
     * follow any active search.
     */
    private EntryList getBooleanItems(String title, String columnName) {
        EntryList ret = new EntryList(EntryList.EntryType.TYPE_CATEGORY_VALUE);
        ret.setListName(title);
        ret.add(new Entry("<<>>", columnName, -1, getAllBooksForBoolean(columnName, -1).size()));
        ret.add(new Entry(getYes(), columnName, 1, getAllBooksForBoolean(columnName, 1).size()));
        ret.add(new Entry(getNo(), columnName, 0, getAllBooksForBoolean(columnName, 0).size()));
        return ret;
    }

    /**
     * Yes (1) and no (0) entries whose counts come from comparing library uuids with the uuids of
     * books stored on the device.
     */
    private EntryList getOnDeviceItems(String title, String columnName) {
        EntryList ret = new EntryList(EntryList.EntryType.TYPE_CATEGORY_VALUE);
        ret.setListName(title);
        ret.add(new Entry(getYes(), columnName, 1, getAllBooksForOnDevice(1).size()));
        ret.add(new Entry(getNo(), columnName, 0, getAllBooksForOnDevice(0).size()));
        return ret;
    }

    /**
     * Builds the value list for a composite column from the in-memory index rather than SQL; each
     * value's count is the number of books listed under it.
     */
    private EntryList getCompositeItems(String title, String columnName, int limit) {
        EntryList retList;
        HashMap<String, ArrayList<Integer>> valueMap = compositeValuesMap.get(columnName);
        // Splitting needs a non-zero limit and more distinct values than that limit; a column with
        // no indexed values gives an empty list.
        boolean needsSplit = limit != 0 && valueMap != null && valueMap.size() > limit;
        if (needsSplit) {
            retList = new EntryList(EntryList.EntryType.TYPE_FIRST_LETTER);
        } else {
            retList = new EntryList(EntryList.EntryType.TYPE_CATEGORY_VALUE);
        }

        ArrayList<QueryResult> listToOrganize = new ArrayList<QueryResult>();
        if (valueMap != null) {
            ArrayList<String> keyArray = new ArrayList<String>(valueMap.keySet());
            // Plain String order, so uppercase sorts before lowercase here, unlike the collator
            // order used for the letter groups.
            Collections.sort(keyArray);
            for (String key : keyArray) {
                // Ids come from the shared value-to-id map, so the same text in two composite
                // columns has one id.
                int id = compositeValueToIdMap.get(key);
                QueryResult qr = new QueryResult(id, key, key, valueMap.get(key).size());
                listToOrganize.add(qr);
            }
        }

        if (needsSplit == true) {
            organizeFirstLetters(listToOrganize, columnName, EntryList.EntryType.TYPE_CATEGORY_VALUE, title, retList);
        } else {
            for (QueryResult qr : listToOrganize) {
                Entry entry = new Entry(qr.value, columnName, qr.id, qr.count);
                retList.add(entry);
            }
        }

        retList.setListName(title);
        return retList;
    }

    /**
     * Picks how to list a column's values: fixed yes/no lists, the on-device list, the composite
     * index, or otherwise an SQL query over the column table and its link table that counts books
     * per value.
     */
    private EntryList getAllItemsByFirstLetter(String title, String columnName, int limit) {
        String datatype = getColumnMetadataValue(columnName, "datatype");
        if ("bool".equals(datatype)) {
            return getBooleanItems(title, columnName);
        }
        else if ("ondevice".equals(columnName)) {
            return getOnDeviceItems(title, columnName);
        }
        else if (columnName.startsWith("#")) {
            // A "#" column has its datatype read again from the custom column metadata, and only a
            // composite datatype changes the path; any other type falls through to SQL.
            JSONObject columnMetadata = getAllCustomColumnMetadata();
            try {
                JSONObject columnData = columnMetadata.getJSONObject(columnName);
                datatype = columnData.optString("datatype", "");
                if (datatype.equals("composite")) {
                    return getCompositeItems(title, columnName, limit);
                }
            } catch (JSONException e) { }
        }

        SQLiteDatabase db = getDatabaseHandle();
        boolean isAuthor = columnName.equals("authors");
        boolean isSeries = columnName.equals("series");
        // Authors and series keep a separate "sort" column, while other tables sort on the value
        // column itself.
        boolean isStandardSort = isAuthor || isSeries;
        boolean isRating = "rating".equals(datatype);

        String column = getColumnMetadataValue(columnName, "column");
        String table = getColumnMetadataValue(columnName, "table");

        String query;
        String sortColumn = isStandardSort ? "sort" : column;
        // Link tables follow the naming rule books_<table>_link, for example books_tags_link or
        // books_custom_column_3_link.
        String linkTable = "books_" + table + "_link";
        String linkColumn = getColumnMetadataValue(columnName, "link_column");
        // With a search active, the helper table limits the link rows to matched books, so each
        // count covers only matched books.
        if (searchResultsValid == true) {
            query = buildQuery(
                    "SELECT DISTINCT",
                    table, ".id,",
                    table, ".", column, ",",
                    table, ".", sortColumn, ",",
                    "COUNT(books.id)",
                    "FROM books,", table, ",", SEARCH_TEMP_TABLE, ",", linkTable,
                    "WHERE books.id=", linkTable, ".book", "AND",
                    linkTable, ".book=", SEARCH_PRIKEY_COL, "AND",
                    table, ".id=", linkTable, ".", linkColumn,
                    "GROUP BY", table, ".id",
                    "ORDER BY", table, ".", sortColumn, "COLLATE LOCALIZED ASC");
        } else {
            // GROUP BY the item id gives one row per item, and COUNT(books.id) gives how many
            // linked books it has.
            query = buildQuery(
                    "SELECT",
                    table, ".id,",
                    table, ".", column, ",",
                    table, ".", sortColumn, ",",
                    "COUNT(books.id)",
                    "FROM books,", table, ",", linkTable,
                    "WHERE \tbooks.id=", linkTable, ".book", "AND",
                    linkTable, ".", linkColumn, "=", table, ".id",
                    "GROUP BY", table, ".id",
                    "ORDER BY", table, ".", sortColumn, "COLLATE LOCALIZED ASC");
        }
        Cursor cur = db.rawQuery(query, null);

        int dbValueCount = cur.getCount();
        // A limit of 0 never splits; otherwise more distinct values than the limit switch the list
        // to first-letter groups.
        boolean needsSplit = limit != 0 && dbValueCount > limit;
        EntryList retList;
        if (needsSplit == false) {
            retList = new EntryList(EntryList.EntryType.TYPE_CATEGORY_VALUE);
        } else {
            retList = new EntryList(EntryList.EntryType.TYPE_FIRST_LETTER);
        }

        ArrayList<QueryResult> listToOrganize = new ArrayList<QueryResult>();
        if (dbValueCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int priKey = cur.getInt(0);
                // Rating values are integer-divided by two for display, so a stored 8 shows as "4"
                // and a stored 7 as "3"; the sort key then uses that same text.
                String value = isRating ? Integer.toString(cur.getInt(1) / 2) : cur.getString(1);
                // Empty or missing values become "?", which also ensures organizeFirstLetters
                // always finds a first character.
                if (value == null || value.length() == 0)
                    value = "?";
                // Stored "|" is shown as "," for authors and series; getIdForItem turns commas
                // back into "|" for authors when the item is looked up again.
                if (isStandardSort)
                    value = value.replace("|", ",");

                // An empty sort key falls back to the display value, so grouping never reads an
                // empty string.
                String sort = isRating ? value : cur.getString(2);
                if (sort == null || sort.length() == 0)
                    sort = value;

                int count = cur.getInt(3);
                QueryResult qr = new QueryResult(priKey, value, sort, count);
                listToOrganize.add(qr);
            }
            if (needsSplit == true) {
                organizeFirstLetters(listToOrganize, columnName, EntryList.EntryType.TYPE_CATEGORY_VALUE, title, retList);
            } else {
                for (QueryResult qr : listToOrganize) {
                    Entry entry = new Entry(qr.value, columnName, qr.id, qr.count);
                    retList.add(entry);
                }
            }
        }
        cur.close();
        return retList;
    }

    /**
     * One row of a list query: the row id, the text to show, the text used for first-letter
     * grouping, and how many books it covers (1 for a single book).
     */
    class QueryResult {
        int id;
        String value;
        String sort;
        int count;

        public QueryResult(int id, String value, String sort, int count) {
            this.id = id;
            this.value = value;
            this.sort = sort;
            this.count = count;
        }
    }

    /**
     * Splits a list into letter groups, keyed by the uppercased first character of each sort key.
     * Groups are ordered by the collator, while items keep their incoming order inside a group.
     * Example: sort keys "adams", "Bell", "abbot" give groups A [adams, abbot] and B [Bell]. Each
     * letter entry carries the total count of its items and has its own sub-list.
     */
    private void organizeFirstLetters(ArrayList<QueryResult> listToOrganize,
                                      String category, EntryList.EntryType valueType, String listName, EntryList ret) {
        Map<String, EntryList> letterMap = new LinkedHashMap<String, EntryList>();
        Map<String, Integer> letterSizes = new LinkedHashMap<String, Integer>();
        HashSet<String> letters = new HashSet<String>();
        for (QueryResult qr : listToOrganize) {
            String first = qr.sort.substring(0, 1).toUpperCase();
            letters.add(first);
        }
        ArrayList<String> sortedLetters = new ArrayList<String>(letters);
        // The HashSet removes duplicate letters; the primary comparator then orders them the way a
        // reader expects.
        Collections.sort(sortedLetters, new PrimaryComparator());
        for (String letter : sortedLetters) {
            EntryList entryList = new EntryList(valueType);
            entryList.setListName(listName);
            letterMap.put(letter, entryList);
            letterSizes.put(letter, 0);
        }

        for (QueryResult qr : listToOrganize) {
            String letter = qr.sort.substring(0, 1).toUpperCase();
            EntryList list = letterMap.get(letter);
            Entry entry = new Entry(qr.value, category, qr.id, qr.count);
            list.add(entry);
            // Adds the item's book count, so a letter holding tags with 3 and 5 books reports 8,
            // and a letter holding books reports how many books it has.
            letterSizes.put(letter, letterSizes.get(letter) + qr.count);
        }

        for (String letter : letterMap.keySet()) {
            Entry entry = new Entry(letter, letter, 0, letterSizes.get(letter));
            entry.setSubList(letterMap.get(letter));
            ret.add(entry);
        }
    }

    /**
     * Books whose boolean column equals the value, or, for -1, books with no row in the column
     * table; results are ordered by title sort. The value is an int, so placing it straight into
     * the SQL only ever adds digits.
     */
    private EntryList getAllBooksForBoolean(String columnName, int value) {
        EntryList retList = new EntryList(EntryList.EntryType.TYPE_BOOK);

        SQLiteDatabase db = getDatabaseHandle();
        String query;
        String linkColumn = getColumnMetadataValue(columnName, "link_column");
        String table = getColumnMetadataValue(columnName, "table");
        if (searchResultsValid == true) {
            // The -1 case checks only whether a row exists for the book, so both true and false
            // rows count as "set".
            if (value == -1) {
                // books with no row in the column table
                query = buildQuery(
                        "SELECT DISTINCT books.id, title",
                        "FROM books,", SEARCH_TEMP_TABLE,
                        "WHERE books.id=", SEARCH_PRIKEY_COL, "AND NOT EXISTS (",
                        "SELECT", table, ".id",
                        "FROM", table,
                        "WHERE", table, ".book", "=books.id)",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            } else {
                // books whose column value equals value
                query = buildQuery(
                        "SELECT books.id, title",
                        "FROM books,", SEARCH_TEMP_TABLE,
                        "WHERE books.id=", SEARCH_PRIKEY_COL, "AND EXISTS (",
                        "SELECT", table, ".", linkColumn,
                        "FROM", table,
                        "WHERE", table, ".book", "=books.id", "AND",
                        table, ".", linkColumn, "=", Integer.toString(value), ")",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            }
        } else {
            if (value == -1) {
                query = buildQuery(
                        "SELECT books.id, title",
                        "FROM books",
                        "WHERE NOT EXISTS (",
                        "SELECT", table, ".id",
                        "FROM", table,
                        "WHERE", table, ".book", "=books.id)",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            } else {
                query = buildQuery(
                        "SELECT books.id, title",
                        "FROM books",
                        "WHERE EXISTS (",
                        "SELECT", table, ".", linkColumn,
                        "FROM", table,
                        "WHERE", table, ".book", "=books.id", "AND",
                        table, ".", linkColumn, "=", Integer.toString(value), ")",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            }
        }
        // No placeholders are used, so an empty argument array is passed.
        Cursor cur = db.rawQuery(query, new String[]{ });

        int bookCount = cur.getCount();
        retList.ensureCapacity(bookCount);
        if (bookCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int priKey = cur.getInt(0);
                String title = cur.getString(1);
                Entry entry = new Entry(title, null, priKey);
                retList.add(entry);
            }
        }
        cur.close();
        return retList;
    }

    /**
     * Maps each book's uuid to a book entry, in title sort order; with a search active only
     * matched books are included.
     */
    private LinkedHashMap<String, Entry> getAllBookUuids() {
        LinkedHashMap<String, Entry> ret = new LinkedHashMap<String, Entry>();

        SQLiteDatabase db = getDatabaseHandle();
        String query;
        if (searchResultsValid == true) {
            query = buildQuery(
                    "SELECT DISTINCT uuid, books.id, title",
                    "FROM books,", SEARCH_TEMP_TABLE,
                    "WHERE books.id=", SEARCH_PRIKEY_COL,
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        } else {
            query = buildQuery(
                    "SELECT uuid, books.id, title",
                    "FROM books",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        }

        Cursor cur = db.rawQuery(query, new String[]{ });
        int bookCount = cur.getCount();
        if (bookCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                String uuid = cur.getString(0);
                int priKey = cur.getInt(1);
                String title = cur.getString(2);
                Entry entry = new Entry(title, null, priKey);
                ret.put(uuid, entry);
            }
        }
        cur.close();
        return ret;
    }

    /**
     * Value 0 keeps library books whose uuid is not among the device's books, and any other value
     * keeps those that are; the order stays the library's title sort.
     */
    private EntryList getAllBooksForOnDevice(int value) {
        LinkedHashMap<String, Entry> allUuids = getAllBookUuids();
        HashSet<String> localUuids = MetadataManager.getInstance().getAllBookUuids();
        EntryList retList = new EntryList(EntryList.EntryType.TYPE_BOOK);
        for (String uuid : allUuids.keySet()) {
            if (value == 0) {
                if (localUuids.contains(uuid) == false)
                    retList.add(allUuids.get(uuid));
            }
            else {
                if (localUuids.contains(uuid) == true)
                    retList.add(allUuids.get(uuid));
            }
        }
        return retList;
    }

    private EntryList getAllBooksForComposite(String columnName, int value) {
        EntryList retList = new EntryList(EntryList.EntryType.TYPE_BOOK);
        // Turns the id back into its text and then gets the books indexed under that text for this
        // column; each book's title is then read with its own set of metadata queries.
        ArrayList<Integer> books = compositeValuesMap.get(columnName).get(compositeIdToValueMap.get(value));
        for (int book : books) {
            SimpleBookMetadata metadata = getSimpleBookMetadata(book);
            Entry entry = new Entry(metadata.title, null, book);
            retList.add(entry);
        }
        return retList;
    }

    /**
     * Lists the books linked to one item of a column, where value is the item id. Yes/no,
     * on-device and composite columns take their own paths; the rest are read through the column's
     * link table, ordered by sortMode.
     */
    public EntryList getAllBooksForItem(String columnName, int value, int sortMode) {
        String datatype = getColumnMetadataValue(columnName, "datatype");
        if ("bool".equals(datatype)) {
            return getAllBooksForBoolean(columnName, value);
        }
        else if ("ondevice".equals(columnName)) {
            return getAllBooksForOnDevice(value);
        }

        // Only columns with at least one indexed composite value are in the map, so a composite
        // column with no values falls through to the SQL path.
        if (compositeValuesMap.containsKey(columnName))
            return getAllBooksForComposite(columnName, value);

        EntryList retList = new EntryList(EntryList.EntryType.TYPE_BOOK);

        SQLiteDatabase db = getDatabaseHandle();
        String query;
        String linkColumn = getColumnMetadataValue(columnName, "link_column");
        String table = getColumnMetadataValue(columnName, "table");
        String linkTable = "books_" + table + "_link";
        String sortField = "";
        String tertiaryField = "";

        // COLLATE LOCALIZED ASC is appended after tertiaryField, so it applies only to the last
        // ORDER BY term. Example: SORT_AUTHOR gives "ORDER BY books.author_sort COLLATE LOCALIZED
        // ASC , books.sort COLLATE LOCALIZED ASC".
        switch (sortMode) {
            case SORT_AUTOMATIC:
            // Automatic order uses the position in the series when browsing a series, and the
            // title sort otherwise.
            default:
                if (columnName.equals("series"))
                    sortField = "series_index";
                else
                    sortField = "books.sort";
                break;
            case SORT_AUTHOR:
                sortField = "books.author_sort COLLATE LOCALIZED ASC";
                tertiaryField = ", books.sort";
                break;
            case SORT_TITLE:
                sortField = "books.sort";
                break;
            case SORT_SERIES:
                sortField = "series.sort COLLATE LOCALIZED ASC";
                tertiaryField = ", series_index, books.sort";
                break;
        }

        // A series query joins the series tables directly, since every listed book has a series
        // link.
        if (columnName.equals("series")) {
            if (searchResultsValid == true) {
                query = buildQuery(
                        "SELECT books.id, title", "FROM", SEARCH_TEMP_TABLE,
                        ",", "books, series, books_series_link",
                        "WHERE", linkTable, ".", linkColumn, "=?", "AND",
                        linkTable, ".book=books.id", "AND",
                        "books.id=", SEARCH_PRIKEY_COL, "AND",
                        "books.id = books_series_link.book AND books_series_link.series = series.id",
                        "GROUP BY books.id",
                        "ORDER BY", sortField, tertiaryField, "COLLATE LOCALIZED ASC");
            } else {
                query = buildQuery(
                        "SELECT books.id, title",
                        "FROM books, series, books_series_link",
                        "WHERE", linkTable, ".", linkColumn, "=?", "AND",
                        linkTable, ".book=books.id",
                        "AND books.id = books_series_link.book AND books_series_link.series = series.id",
                        "GROUP BY books.id",
                        "ORDER BY", sortField, tertiaryField, "COLLATE LOCALIZED ASC");
            }
        } else {
            // Other columns use LEFT JOINs to the series tables, so books without a series stay in
            // the list while SORT_SERIES can still sort by series; GROUP BY books.id keeps one row
            // per book.
            if (searchResultsValid == true) {
                query = buildQuery(
                        "SELECT books.id, title", "FROM", linkTable, ",", SEARCH_TEMP_TABLE, ",",
                        "books LEFT JOIN books_series_link",
                        "ON books.id = books_series_link.book",
                        "LEFT JOIN series ON books_series_link.series = series.id",
                        "WHERE", linkTable, ".", linkColumn, "=?", "AND",
                        linkTable, ".book=books.id",
                        "AND books.id=", SEARCH_PRIKEY_COL,
                        "GROUP BY books.id",
                        "ORDER BY", sortField, tertiaryField, "COLLATE LOCALIZED ASC");
            } else {
                query = buildQuery(
                        "SELECT books.id, title",
                        "FROM", linkTable, ", books LEFT JOIN books_series_link",
                        "ON books.id = books_series_link.book",
                        "LEFT JOIN series ON books_series_link.series = series.id",
                        "WHERE", linkTable, ".", linkColumn, "=?", "AND",
                        linkTable, ".book=books.id",
                        "GROUP BY books.id",
                        "ORDER BY", sortField, tertiaryField, "COLLATE LOCALIZED ASC");
            }
        }

        // The single "?" is the item id, bound as text; SQLite's type affinity still matches it
        // against the integer link column.
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(value) });

        int bookCount = cur.getCount();
        retList.ensureCapacity(bookCount);
        if (bookCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int priKey = cur.getInt(0);
                String title = cur.getString(1);
                Entry entry = new Entry(title, null, priKey);
                retList.add(entry);
            }
        }
        cur.close();
        return retList;
    }

    //****************************************** sort modes ***********************************

    public static final int SORT_AUTOMATIC = 0;
    public static final int SORT_TITLE = 1;
    public static final int SORT_AUTHOR = 2;
    public static final int SORT_SERIES = 3;

    /**
     * Book lists for a chosen entry: newest books, all titles as a flat list (limit 0), or the
     * books of one item; the list is given the caller's title.
     */
    public EntryList getBooklistItems(String itemType, int value, int sortMode, String title) {
        EntryList retList;
        if ("latest".equals(itemType)) {
            retList = getAllBooksByDate();
        }
        else if ("title".equals(itemType)) {
            retList = getAllBooksByFirstLetter(0);
        }
        else {
            retList = getAllBooksForItem(itemType, value, sortMode);
        }
        retList.setListName(title);
        return retList;
    }

    /**
     * Contents of a top-level entry: newest books, titles split by first letter above the limit,
     * or a column's values. getTopLevelItems also calls this with limit 0 to check whether an
     * entry is empty.
     */
    public EntryList getSecondLevelItems(String itemType, String title, int limit) {
        EntryList retList;
        if ("latest".equals(itemType)) {
            retList = getAllBooksByDate();
        }
        else if ("title".equals(itemType)) {
            retList = getAllBooksByFirstLetter(limit);
        }
        else {
            retList = getAllItemsByFirstLetter(title, itemType, limit);
        }
        retList.setListName(title);
        return retList;
    }

    //*******************************************************************************************
    // book metadata retrieval

    public ArrayList<String> getAuthorsForBook(int priKey) {
        SQLiteDatabase db = getDatabaseHandle();
        // Ordering by the link row id keeps authors in the order their links were stored instead
        // of alphabetical order.
        String query = buildQuery(
                "SELECT name", "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author",
                "ORDER BY books_authors_link.id");
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(priKey) });

        int authorCount = cur.getCount();
        ArrayList<String> retList = new ArrayList<String>(authorCount);

        if (authorCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                String value = cur.getString(0);
                // Stored "|" is shown as ",", the same conversion the browse lists use.
                value = value.replace('|', ',');
                retList.add(value);
            }
        }
        cur.close();
        return retList;
    }

    /**
     * Builds "Name [index]" from the first series row, or "" when the book has no series.
     */
    public String getFormattedSeriesForBook(int bookID) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT series.name, series_index", "FROM books, books_series_link, series",
                "WHERE books.id=? and books_series_link.book = books.id",
                "AND series.id = books_series_link.series");
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(bookID) });

        String ret = "";
        if (cur.getCount() > 0) {
            cur.moveToNext();
            String name = cur.getString(0);
            float index = cur.getFloat(1);
            int indexAsInt = (int)index;
            // Whole indexes print without decimals and others with two: index 3.0 gives "Name [3]"
            // and 2.5 gives "Name [2.50]".
            if (index == indexAsInt) {
                ret = Data.formatString("%s [%d]", name, (int)index);
            }
            else {
                ret = Data.formatString("%s [%.2f]", name, index);
            }
        }
        cur.close();
        return ret;
    }

    /**
     * Returns the book's path column, or "" when the id does not exist.
     */
    public String getPathForBook(int bookId) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT path", "FROM books",
                "WHERE books.id=?");
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        String path = "";
        if (cur.getCount() > 0) {
            cur.moveToNext();
            path = cur.getString(0);
        }
        cur.close();
        return path;
    }

    public String getLastModifiedDate(int bookId) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT last_modified", "FROM books",
                "WHERE books.id=?");
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        String ret = "";
        if (cur.getCount() > 0) {
            cur.moveToNext();
            ret = cur.getString(0);
        }
        cur.close();
        return ret;
    }

    /**
     * True only when has_cover is exactly 1; an unknown id gives false.
     */
    public Boolean getHasCover(int bookId) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT has_cover", "FROM books",
                "WHERE books.id=?");
        Cursor cur = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        Boolean ret = false;
        if (cur.getCount() > 0) {
            cur.moveToNext();
            ret = cur.getInt(0) == 1;
        }
        cur.close();
        return ret;
    }

    /**
     * Finds an item's id from its displayed text; composite values use the in-memory map, and
     * other columns look up the text in the column table, returning 0 when nothing matches.
     */
    public int getIdForItem(String columnName, String itemName) {
        if (compositeValuesMap.containsKey(columnName)) {
            return compositeValueToIdMap.get(itemName);
        }

        SQLiteDatabase db = getDatabaseHandle();
        String table = getColumnMetadataValue(columnName, "table");
        String column = getColumnMetadataValue(columnName, "column");
        String query = buildQuery("SELECT id", "FROM", table, "WHERE", column, "=?");

        // Turns the displayed commas back into the stored "|" so author names shown by the lists
        // can be found again.
        if (columnName.equals("authors"))
            itemName = itemName.replace(",", "|");

        int ret = 0;
        Cursor cur = db.rawQuery(query, new String[] { itemName });
        if (cur.getCount() > 0) {
            cur.moveToNext();
            ret = cur.getInt(0);
        }
        cur.close();

        return ret;
    }

    /**
     * Column key → value text → ids of books that have that value, built from plugin data and
     * limited to search hits while a search is active.
     */
    private HashMap<String, HashMap<String, ArrayList<Integer>> > compositeValuesMap;
    /**
     * Id ↔ text maps shared by all composite columns; they are filled only on the first build, so
     * an id keeps meaning the same text across later rebuilds.
     */
    private HashMap<Integer, String> compositeIdToValueMap;
    private HashMap<String, Integer> compositeValueToIdMap;

    /**
     * Rebuilds compositeValuesMap from every 'CompositeColumnValues' plugin row. Each row is a
     * JSON object from "#" column keys to text; multi-valued columns are split on commas and each
     * piece trimmed. Example: book 5 with {"#genre": "Sci-Fi, Drama"} adds 5 under "Sci-Fi" and
     * under "Drama". A row whose JSON cannot be parsed, or whose key has no custom column
     * metadata, is skipped from that point on.
     */
    private void getCompositeTree() {
        compositeValuesMap = new HashMap<String, HashMap<String, ArrayList<Integer>> >();

        // hasIds is false only when the id maps do not exist yet, which happens on the first call
        // made from getInstance.
        boolean hasIds = true;
        if (compositeIdToValueMap == null) {
            hasIds = false;
            compositeIdToValueMap = new HashMap<Integer, String>();
            compositeValueToIdMap = new HashMap<String, Integer>();
        }

        String query = buildQuery("SELECT book, val FROM books_plugin_data WHERE name='CompositeColumnValues'");
        SQLiteDatabase db = getDatabaseHandle();
        Cursor c = db.rawQuery(query, null);

        JSONObject customColumns = getAllCustomColumnMetadata();

        int nextId = 1;
        if (c.getCount() > 0) {
            while (c.isLast() == false) {
                c.moveToNext();
                int bookId = c.getInt(0);
                // Books outside the current search are skipped, so value lists and counts follow
                // the search.
                if (searchResultsValid == true && booksFoundBySearch.contains(bookId) == false) {
                    continue;
                }
                String jsonString = c.getString(1);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                        String key = i.next();
                        if (key.startsWith("#") == false)
                            continue;

                        String value = json.getString(key);
                        // Empty values are not indexed, so a book with no composite text for a
                        // column does not appear under that column.
                        if (value.length() == 0)
                            continue;

                        HashMap<String, ArrayList<Integer>> valueMap = compositeValuesMap.get(key);
                        if (valueMap == null) {
                            valueMap = new HashMap<String, ArrayList<Integer>>();
                            compositeValuesMap.put(key, valueMap);
                        }

                        ArrayList<String> stringList = null;
                        JSONObject customColumn = customColumns.getJSONObject(key);
                        JSONObject display = customColumn.getJSONObject("is_multiple");
                        // A non-empty is_multiple object means readFieldMetadata gave the column
                        // separator settings, so the value holds a list to split.
                        if (display.length() > 0) {
                            stringList = new ArrayList<String>(Arrays.asList(value.split(",")));
                        }
                        else {
                            stringList = new ArrayList<String>();
                            stringList.add(value);
                        }

                        for (String aValue: stringList) {
                            aValue = aValue.trim();
                            ArrayList<Integer> bookList = valueMap.get(aValue);
                            if (bookList == null) {
                                bookList = new ArrayList<Integer>();
                                valueMap.put(aValue, bookList);
                                // New text gets the next id only during the first build; later
                                // builds add books to the value map without giving new text an id.
                                if (hasIds == false) {
                                    compositeIdToValueMap.put(nextId, aValue);
                                    compositeValueToIdMap.put(aValue, nextId);
                                    nextId++;
                                }
                            }
                            bookList.add(bookId);
                        }
                    }
                }
                catch (JSONException e) {
                }
            }
        }

        c.close();
    }

    /**
     * Rebuilds the composite index first, then returns the book's raw composite JSON, or null when
     * there is not exactly one plugin row or its JSON cannot be parsed.
     */
    public JSONObject getCompositesForBook(int bookId) {
        getCompositeTree();

        String query = buildQuery(
                "SELECT val FROM books_plugin_data",
                "WHERE book=? AND name='CompositeColumnValues'");

        SQLiteDatabase db = getDatabaseHandle();
        Cursor cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        JSONObject json = null;

        if (cur.getCount() == 1) {
            cur.moveToNext();
            String data = cur.getString(0);
            try {
                json = new JSONObject(data);
            }
            catch (JSONException e) {
            }
        }

        cur.close();
        return json;
    }

    // Sets the search results to the books having the item, or to all other books when matching is false
    public int doDatabaseSearch(String columnName, int value, boolean matching) {
        // Sort mode 0 is SORT_AUTOMATIC; this call joins the helper table when a search is already
        // active, while getAllBooks below reads every book.
        EntryList foundEntries = getAllBooksForItem(columnName, value, 0);
        CloudBookList foundBooks = new CloudBookList();
        // The non-matching case takes the ids of all books and removes the matching ids, leaving
        // the complement.
        if (matching == false) {
            HashSet<Integer> matchingIds = new HashSet<Integer>();
            for (Entry entry : foundEntries) {
                matchingIds.add(entry.getItemId());
            }
            HashSet<Integer> otherIds = new HashSet<Integer>();
            for (Book book : getAllBooks()) {
                otherIds.add((int) book.getPriKey());
            }
            otherIds.removeAll(matchingIds);
            for (Integer id : otherIds) {
                foundBooks.add(new CloudBook(id));
            }
        } else {
            for (Entry entry : foundEntries) {
                foundBooks.add(new Book(entry.getItemId()));
            }
        }
        // Replaces any earlier search; the return value is the number of books in the new result
        // list.
        setSearchResults(foundBooks);
        return foundBooks.size();
    }

    /**
     * Gathers one book's core fields and then fills comments, series and publisher with separate
     * queries; returns null when the id does not match exactly one book.
     */
    public SimpleBookMetadata getSimpleBookMetadata(int bookId) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT title, sort, timestamp, pubdate, series_index, author_sort, uuid, last_modified",
                "FROM books", "WHERE books.id=?");
        Cursor cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        SimpleBookMetadata ret = null;

        if (cur.getCount() == 1) {
            cur.moveToNext();
            ret = new SimpleBookMetadata();
            ret.title = cur.getString(0);
            ret.title_sort = cur.getString(1);
            ret.timestamp = cur.getString(2);
            ret.pubdate = cur.getString(3);
            ret.series_index = cur.getDouble(4);
            ret.author_sort = cur.getString(5);
            ret.uuid = cur.getString(6);
            ret.last_modified = cur.getString(7);
        }
        cur.close();
        if (ret == null)
            return null;

        query = buildQuery(
                "SELECT text",
                "FROM books, comments",
                "WHERE books.id=? AND comments.book = books.id");
        cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        // Each optional field is filled only when its query finds exactly one row and otherwise is
        // set to null; series_sort is simply left unset in that case.
        if (cur.getCount() == 1) {
            cur.moveToNext();
            ret.comments = cur.getString(0);
        }
        else
            ret.comments = null;
        cur.close();

        query = buildQuery(
                "SELECT series.name, series.sort",
                "FROM books_series_link, series",
                "WHERE books_series_link.book=? AND books_series_link.series = series.id");
        cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        if (cur.getCount() == 1) {
            cur.moveToNext();
            ret.series = cur.getString(0);
            ret.series_sort = cur.getString(1);
        }
        else {
            ret.series = null;
        }
        cur.close();

        query = buildQuery(
                "SELECT publishers.name",
                "FROM books_publishers_link, publishers",
                "WHERE books_publishers_link.book=? AND books_publishers_link.publisher = publishers.id");
        cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        if (cur.getCount() == 1) {
            cur.moveToNext();
            ret.publisher = cur.getString(0);
        }
        else {
            ret.publisher = null;
        }
        cur.close();

        return ret;
    }

    /**
     * Returns the book's uuid, or null when the id does not match exactly one row.
     */
    public String getUUID(int bookId) {
        SQLiteDatabase db = getDatabaseHandle();
        String query = buildQuery(
                "SELECT uuid",
                "FROM books",
                "WHERE books.id=?");
        Cursor cur = db.rawQuery(query, new String[] { Integer.toString(bookId) });
        String ret = null;

        if (cur.getCount() == 1) {
            cur.moveToNext();
            ret = cur.getString(0);
        }

        cur.close();

        return ret;
    }

//*******************************************************************************************
// specific query of Book object for detail view

    public HashMap<String, String> getAuthorLinks(int priKey) {
        // Maps each author's displayed name to its link column, with no fixed order; two authors
        // whose names become equal after "|" is replaced end up as one key.
        String queryString = buildQuery("SELECT name, link",
                "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author");
        Cursor c = getDatabaseHandle().rawQuery(queryString,
                new String[] {Integer.toString(priKey) });
        HashMap<String, String> retMap = new HashMap<String, String>();
        if (c.getCount() > 0) {
            while (c.isLast() == false) {
                c.moveToNext();
                String key = c.getString(0);
                String value = c.getString(1);
                key = key.replace("|", ",");
                retMap.put(key, value);
            }
        }
        c.close();
        return retMap;
    }

    /**
     * Same keying as getAuthorLinks, but the value is the author's sort form.
     */
    public HashMap<String, String> getAuthorSorts(int priKey) {
        String queryString = buildQuery("SELECT name, sort",
                "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author");
        Cursor c = getDatabaseHandle().rawQuery(queryString,
                new String[] { Integer.toString(priKey) });
        HashMap<String, String> retMap = new HashMap<String, String>();
        if (c.getCount() > 0) {
            while (c.isLast() == false) {
                c.moveToNext();
                String key = c.getString(0);
                key = key.replace("|", ",");
                String value = c.getString(1);
                retMap.put(key, value);
            }
        }
        c.close();
        return retMap;
    }

    public HashMap<String, String> getIdentifiers(int priKey) {
        String queryString = buildQuery("SELECT type, val",
                "FROM identifiers", "WHERE identifiers.book =?");
        Cursor c = getDatabaseHandle().rawQuery(queryString,
                new String[] { Integer.toString(priKey) });
        // Returns null instead of an empty map when the book has no identifiers, so callers must
        // check for null.
        HashMap<String, String> retMap = null;
        if (c.getCount() > 0) {
            retMap = new HashMap<String, String>();
            while (c.isLast() == false) {
                c.moveToNext();
                String key = c.getString(0);
                String value = c.getString(1);
                retMap.put(key, value);
            }
        }
        c.close();
        return retMap;
    }

//*******************************************************************************************
// Item query for book detail view

    // Objective: Get a list of items, given a column name (not table name)

    public ArrayList<String> getAllItemsForBook(int priKey, String columnName) {
        // Returns the text values of any column for one book, found through its link table and
        // sorted with the localized collation.
        ArrayList<String> returnList = new ArrayList<String>();

        SQLiteDatabase db = getDatabaseHandle();
        String linkColumn = getColumnMetadataValue(columnName, "link_column");
        String table = getColumnMetadataValue(columnName, "table");
        String column = getColumnMetadataValue(columnName, "column");
        // The column is qualified with its table because both the link table and the item table
        // are in the FROM clause.
        column = table + "." + column;

        String linkTable = "books_" + table + "_link";

        String query = buildQuery(
                "SELECT", column, "FROM", linkTable, ",", table, "WHERE",
                linkTable, ".", linkColumn, "=", table, ".id",
                "AND", linkTable, ".book", "=?",
                "ORDER BY", column, "COLLATE LOCALIZED ASC");

        Cursor cur = null;

        cur = db.rawQuery(query, new String[]{ Integer.toString(priKey) });

        int columnCount = cur.getCount();
        if (columnCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                String value = cur.getString(0);
                returnList.add(value);
            }
        }
        cur.close();
        return returnList;
    }

    /**
     * Uses the same link query as getAllItemsForBook but returns the raw stored integer without
     * halving it; with several rows the last one wins, and with none the result is null.
     */
    public Integer getRatingForBook(int priKey, String columnName) {
        SQLiteDatabase db = getDatabaseHandle();
        String linkColumn = getColumnMetadataValue(columnName, "link_column");
        String table = getColumnMetadataValue(columnName, "table");
        String column = getColumnMetadataValue(columnName, "column");
        column = table + "." + column;

        String linkTable = "books_" + table + "_link";

        String query = buildQuery(
                "SELECT", column, "FROM", linkTable, ",", table, "WHERE",
                linkTable, ".", linkColumn, "=", table, ".id",
                "AND", linkTable, ".book", "=?",
                "ORDER BY", column, "COLLATE LOCALIZED ASC");

        Integer resultValue = null;
        Cursor cur = null;

        cur = db.rawQuery(query, new String[]{ Integer.toString(priKey) });

        int columnCount = cur.getCount();
        if (columnCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                resultValue = cur.getInt(0);
            }
        }
        cur.close();

        return resultValue;
    }

    /**
     * Reads the "extra" column of the link table, used here as a custom series index; it is
     * returned only when the book has exactly one link row, otherwise null.
     */
    public Float getCustomSeriesIndexForBook(int priKey, String columnName) {
        SQLiteDatabase db = getDatabaseHandle();
        String table = getColumnMetadataValue(columnName, "table");

        String linkTable = "books_" + table + "_link";

        String query = buildQuery(
                "SELECT extra", "FROM", linkTable, "WHERE", linkTable, ".book", "=?");

        Float extra = null;
        Cursor c = db.rawQuery(query, new String[]{ Integer.toString(priKey) });
        if (c.getCount() == 1) {
            c.moveToNext();
            extra = c.getFloat(0);
        }
        c.close();
        return extra;
    }

    /**
     * Reads a column that is stored directly in the column table (one row per book, no link
     * table), using link_column as the column name, and returns it as a Float, Integer or String
     * by SQLite type. With several rows the last one wins; NULL or blob values leave the previous
     * result unchanged.
     */
    public Object getNonNormalizedStringColumnValue(int bookId, String columnName) {
        Object value = null;
        SQLiteDatabase db = getDatabaseHandle();
        String table = getColumnMetadataValue(columnName, "table");
        String column = getColumnMetadataValue(columnName, "link_column");
        String qualColumn = table + "." + column;
        String columnQuery = buildQuery(
                "SELECT", qualColumn,
                "FROM", table,
                "WHERE", table + ".book", "=?",
                "ORDER BY", qualColumn, "COLLATE LOCALIZED ASC");
        Cursor cur = db.rawQuery(columnQuery, new String[] { Integer.toString(bookId) });
        int colCount = cur.getCount();
        if (colCount > 0) {
            while (cur.isLast() == false) {
                cur.moveToNext();
                int type = cur.getType(0);
                switch (type) {
                    case Cursor.FIELD_TYPE_FLOAT:
                        value = cur.getFloat(0);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        value = cur.getInt(0);
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        value = cur.getString(0);
                        break;
                }
            }
        }
        cur.close();
        return value;
    }


//*******************************************************************************************
// Book format list for book detail view

    public ArrayList<String> getBookFormats(int priKey) {
        // Format names are lowercased on the way out; getPathForFormat uppercases them again to
        // match the stored form.
        String queryString = buildQuery("SELECT format", "FROM data",
                "WHERE book=?", "ORDER BY format COLLATE LOCALIZED ASC");
        Cursor c = getDatabaseHandle().rawQuery(queryString,
                new String[] { Integer.toString(priKey) });
        ArrayList<String> retList = new ArrayList<String>();
        if (c.getCount() > 0) {
            while (c.isLast() == false) {
                c.moveToNext();
                retList.add(c.getString(0).toLowerCase());
            }
        }
        c.close();
        return retList;
    }

    /**
     * Joins the book's path with "name.format", for example path "Author/Title (7)", name "Title"
     * and format "epub" give "Author/Title (7)/Title.epub"; null when the format does not match
     * exactly one data row.
     */
    public String getPathForFormat(int priKey, String format) {
        String queryString = buildQuery("SELECT path, name",
                "FROM books, data",
                "WHERE books.id =? and data.book = books.id AND format=?");
        Cursor c = getDatabaseHandle().rawQuery(queryString,
                new String[] {Integer.toString(priKey), format.toUpperCase() });
        String fileName = null;
        if (c.getCount() == 1) {
            c.moveToNext();
            String path = c.getString(0);
            String name = c.getString(1);
            File file = new File(path, name + "." + format);
            fileName = file.getPath();
        }
        c.close();
        return fileName;
    }

    /**
     * Ids of the books listed in metadata_dirtied, as a set, so each book appears once.
     */
    public HashSet<Integer> getBooksWithStaleMetadataOpf() {
        String queryString = buildQuery("SELECT book", "FROM metadata_dirtied");
        Cursor c = getDatabaseHandle().rawQuery(queryString, null);
        HashSet<Integer> list = new HashSet<Integer>();
        if (c.getCount() > 0) {
            while (c.isLast() == false) {
                c.moveToNext();
                int aBook = c.getInt(0);
                list.add(aBook);
            }
        }
        c.close();
        return list;
    }

//*******************************************************************************************
// Search
/*
    Simple search: title, series, author, tag
 */
    public CloudBookList doSimpleSearch(String searchText) {
        // Splits on single spaces; the pieces left empty by repeated spaces are skipped below.
        String[] terms = searchText.split(" ");
        SQLiteDatabase db = getDatabaseHandle();


        // Holds the ids that have matched every term so far; it stays null when the text has no
        // terms, which gives an empty result.
        HashSet interSection = null;
        for (String aTerm : terms) {
            aTerm = aTerm.trim();
            if (aTerm.length() == 0)
                continue;

            // One term matches a book if it appears in the title or in any linked series, author
            // or tag name; SQLite LIKE ignores ASCII case by default.
            String query = buildQuery(
                    // books table
                    "SELECT books.id FROM books WHERE title LIKE ? ",
                    //series
                    "OR EXISTS (SELECT series.id FROM books_series_link, series",
                    "WHERE \tseries.name LIKE ? AND",
                    "books_series_link.series = series.id AND",
                    "books_series_link.book == books.id)",
                    //authors
                    "OR EXISTS (SELECT authors.id FROM books_authors_link, authors",
                    "WHERE \tauthors.name LIKE ? AND",
                    "books_authors_link.author = authors.id AND",
                    "books_authors_link.book == books.id)",
                    //tags
                    "OR EXISTS (SELECT tags.id FROM books_tags_link, tags",
                    "WHERE \ttags.name LIKE ? AND",
                    "books_tags_link.tag = tags.id AND",
                    "books_tags_link.book == books.id)"
            );

            // The term is wrapped in wildcards for a substring match and bound once for each of
            // the four placeholders.
            aTerm = "%" + aTerm + "%";
            Cursor cur = db.rawQuery(query, new String[] { aTerm, aTerm, aTerm, aTerm });

            HashSet<Integer> nextList = new HashSet<>();
            if (cur.getCount() > 0) {
                while (cur.isLast() == false) {
                    try {
                        cur.moveToNext();
                        int id = cur.getInt(0);
                        nextList.add(id);
                    } catch (Exception e) {
                        Data.l("DB error.", e);
                    }
                }
            }
            cur.close();

            // Intersecting per term means every term must match somewhere: "dune herbert" with {1,
            // 4} for "dune" and {4, 9} for "herbert" leaves {4}.
            if (interSection == null)
                interSection = nextList;
            else
                interSection.retainAll(nextList);
        }

        CloudBookList foundBooks = new CloudBookList();
        if (interSection != null) {
            for (Object key : interSection) {
                int priKey = (int) key;
                Book book = new Book(priKey);
                foundBooks.add(book);
            }
        }
        return foundBooks;
    }

    /**
     * Stores the given books as the active search; a null list clears the search instead.
     */
    public void setSearchResults(CloudBookList bookList) {
        if (bookList == null) {
            clearSearchResults();
            return;
        }

        Data.l(14, "CloudDB: setting search results: length=%d", bookList.size());

        // The helper table is dropped and recreated as a normal table in the opened database file,
        // so every call starts from an empty table.
        String dropTable = buildQuery("DROP TABLE IF EXISTS", SEARCH_TEMP_TABLE);
        SQLiteDatabase db = getDatabaseHandle();
        db.execSQL(dropTable);

        String newTable = buildQuery("CREATE TABLE", SEARCH_TEMP_TABLE,
                "(", SEARCH_PRIKEY_COL, "INTEGER PRIMARY KEY)");
        db.execSQL(newTable);

        String insertQuery = buildQuery(
                "INSERT INTO", SEARCH_TEMP_TABLE, "VALUES (?)");
        SQLiteStatement statement = db.compileStatement(insertQuery);
        // All inserts run in one transaction, so they are committed together and not one at a
        // time.
        db.beginTransaction();
        booksFoundBySearch = new HashSet<>();
        for (Book aBook : bookList) {
            int bookId = (int) aBook.getPriKey();
            // Duplicate ids are skipped before inserting, because the table's primary key would
            // reject a second row with the same id.
            if (booksFoundBySearch.contains(bookId))
                continue;

            booksFoundBySearch.add(bookId);
            statement.bindLong(1, aBook.getPriKey());
            statement.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // The flag is set only after the table is filled, so queries never join a half-filled
        // table.
        searchResultsValid = true;
        searchCount = booksFoundBySearch.size();

        // Rebuilds the composite index so composite values and counts reflect the new search.
        getCompositeTree();
    }

    /**
     * Ids of the current search hits, kept in memory so getCompositeTree can filter without
     * querying the helper table.
     */
    HashSet<Integer> booksFoundBySearch;

    /**
     * Ends the search by writing an empty helper table and then turning the flag off.
     */
    public void clearSearchResults() {
        Data.l(14, "CloudDB: clearing search results");
        // This leaves an empty table and an empty id set but also sets the flag to true, so the
        // flag is reset right after.
        setSearchResults(new CloudBookList());

        searchResultsValid = false;

        // The rebuild inside setSearchResults ran with an empty active search and produced empty
        // maps; this second rebuild, now with the flag off, indexes all books again.
        getCompositeTree();
    }

    /**
     * Number of distinct ids stored by the last setSearchResults, which is 0 after a clear.
     */
    private int searchCount;

    public boolean isSearchActive() {
        return searchResultsValid;
    }

    public int getSearchCount() {
        return searchCount;
    }

    /**
     * Plain holder filled by getSimpleBookMetadata; the fields are package-visible and have no
     * accessors.
     */
    class SimpleBookMetadata {
        String title;
        String timestamp;
        String pubdate;
        double series_index;
        String author_sort;
        String title_sort;
        String uuid;
        String last_modified;
        String series_sort;
        String publisher;
        String comments;
        String series;
    }
}
