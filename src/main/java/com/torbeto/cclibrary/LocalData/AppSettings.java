/*
 * Stores and reads the app's user settings in one private SharedPreferences file, plus a second
 * file that holds only the list of books opened by reader apps. Nearly every member is a static
 * getter or setter that opens the file through the given Context, then either reads a key with a
 * default or writes through an Editor and apply(). Lists and maps are kept as Base64 text of
 * Java-serialized objects via serialize and deserialize. Reading a list falls back to splitting
 * older comma-separated text. Some keys come from string resources and others from the constants
 * declared here. The migrate methods each convert an older layout once, guarded by a stored flag,
 * and migrateAllSettings runs all of them.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

// This class manages application preferences.

@SuppressWarnings({"CallToThreadDumpStack", "Convert2Diamond"})
public class AppSettings {
    // Name of the SharedPreferences file that almost every accessor here opens in MODE_PRIVATE;
    // the opened-by-reader list is the exception and lives in BOOKS_IN_APP_FILE. Because this is
    // public, other classes can open or watch the same file.
    public static final String PREFS_FILE = "App settings";

    // Selectors passed to getFontSize as whichSize; any other value makes getFontSize return 0.
    public static final int SIZE_BOLD_LINE = 0;
    public static final int SIZE_NORMAL_LINE = 1;
    public static final int SIZE_BOOK_DETAILS = 2;


    // Keys for settings held as constants here rather than as string resources. Changing a key's
    // text orphans the value already stored under the old text, so the setting would read back as
    // its default.
    private static final String WIDGET_COLOR_INFO = "WIDGET_COLOR_INFO";
    private static final String WIDGET_COUNT_INFO = "WIDGET_COUNT_INFO";
    private static final String LIBRARY_INFORMATION = "LIBRARY_INFORMATION";

    private static final String ALL_BOOK_DETAILS_ITEMS = "ALL_BOOK_DETAILS_ITEMS";
    private static final String SELECTED_BOOK_DETAILS_ITEMS = "SELECTED_BOOK_DETAILS_ITEMS";
    public static final String CLOUD_SELECTED_BOOK_DETAILS_ITEMS = "CLOUD_SELECTED_BOOK_DETAILS_ITEMS";
    public static final String CLOUD_ALL_BOOK_DETAILS_ITEMS = "CLOUD_ALL_BOOK_DETAILS_ITEMS";
    public static final String CLOUD_SELECTED_TOP_LEVEL_ITEMS = "CLOUD_SELECTED_TOP_LEVEL_ITEMS";
    public static final String CLOUD_ALL_TOP_LEVEL_ITEMS = "CLOUD_ALL_TOP_LEVEL_ITEMS";
    private static final String CURRENT_DATABASE_VERSION = "CURRENT_DATABASE_VERSION";
    private static final String DIALOGS_NOT_TO_SHOW = "DIALOGS_NOT_TO_SHOW";
    // The stored key text differs from the constant's name, so code must always go through
    // DEVICE_ID_INFO rather than spelling the key out.
    private static final String DEVICE_ID_INFO = "CALIBRE_DEVICE_KEY";
    // Name of a separate SharedPreferences file, not a key: it holds only the opened-by-reader
    // list that getBooksOpenedByReader, addToBooksOpenedByReader and removeFromBooksOpenedByReader
    // read and write.
    private static final String BOOKS_IN_APP_FILE = "books opened in app file";
    // Serves both as the key inside BOOKS_IN_APP_FILE and as the monitor the opened-by-reader
    // methods synchronize on; a string literal is interned, so any other code locking the same
    // literal shares this lock.
    private static final String OPENED_BY_READER_APP = "OPENED_BY_READER_APP";
    private static final String OPENED_IN_BACKGROUND = "OPENED_IN_BACKGROUND";
    private static final String STACK_WIDGET_WRAP = "STACK_WIDGET_WRAP";
    // Holds the millisecond time of the first logged connection, written lazily by
    // checkTimeSinceFirstConnect.
    private static final String FIRST_TIME_CONNECTED = "first time connected CS";
    private static final String CC_FILE_TEMPLATE = "CC_FILE_TEMPLATE";
    private static final String CC_LAST_BACKUP_RESTORE = "CC_LAST_BACKUP_RESTORE";
    private static final String SYNC_BOOKS_THIS_TIME = "SYNC_BOOKS_THIS_TIME";
    public static final String CURRENT_CLOUD_PROVIDER = "CURRENT_CLOUD_PROVIDER";
    // One-time flags: each migrate method returns false at once when its flag is already true and
    // sets it once its conversion has been done.
    private static final String CLOUD_PROVIDERS_ARE_MIGRATED = "CLOUD_PROVIDERS_ARE_MIGRATED";
    private static final String GROUPS_ARE_MIGRATED = "GROUPS_ARE_MIGRATED";
    private static final String SORTS_ARE_MIGRATED = "SORTS_ARE_MIGRATED";
    private static final String SHOW_FIRST_LETTERS_ARE_MIGRATED = "SHOW_FIRST_LETTERS_ARE_MIGRATED";

    // Public keys for the saved wireless-device and content-server addresses and ports; the
    // setters write each address and port pair in one editor.
    public static final String WD_IP_ADDRESS = "calibre IP address";
    public static final String WD_PORT = "calibre port";
    public static final String CS_IP_ADDRESS = "calibre cs IP address";
    public static final String CS_PORT = "calibre cs port";
    public static final String CS_ALT_IP_ADDRESS = "calibre cs alt IP address";
    public static final String CS_ALT_PORT = "calibre cs alt port";

    // ALL_EXTENSIONS holds the recognised extension list and SELECTED_EXTENSIONS the user's chosen
    // subset, both as serialized lists.
    private static final String ALL_EXTENSIONS = "all extensions";
    private static final String SELECTED_EXTENSIONS = "selected extensions";


    private static final String GROUP_BY  = "group by";
    private static final String STARTUP_GROUP_BY  = "startup group by";
    private static final String PANE_OPEN_PRESSED_COUNT  = "pane open pressed count";
    private static final String CALIBRE_PUBDATE_FORMAT = "calibre pubdate format";
    private static final String CALIBRE_DATE_FORMAT = "calibre timestamp format";
    private static final String CALIBRE_LAST_MOD_FORMAT = "calibre lastmodified format";

    private static final String CS_IP_IS_URL = "cs ip is url";
    private static final String CS_ALT_IP_IS_URL = "cs ip alt is url";
    private static final String CS_DONT_SHOW_DOWNLOAD_OPTION = "cs dont show download option";

    private static final String HAS_BEEN_ASKED_TO_RATE = "has been asked to rate";
    private static final String SHOW_NATIVE_KINDLE_APP_WARNING = "SHOW_NATIVE_KINDLE_APP_WARNING";

    private static final String CS_CONNECTION_COUNT = "content server connection count";
    private static final String WD_CONNECTION_COUNT = "wireless device connection count";

    private static final String LAST_SEARCH_STRING = "last search string";
    private static final String LAST_SEARCH_WAS_SIMPLE = "LAST_SEARCH_SIMPLE";
    // This key stores the millisecond time that getFirstTimeRun records on its first call.
    private static final String FIRST_TIME_RUN  = "date of selected book";
    private static final String DEFAULT_READER_OPTIONS = "default readers";
    // Separates file type from reader name in each stored default-reader entry, e.g.
    // "epub:::Reader A"; split treats it as a regex, but it contains no special characters.
    private static final String READER_SEPARATOR = ":::";
    private static final String UPGRADE_PROMPTED_FOR_VERSION = "upgrade_prompted_for_version";
    // Boolean key: setViewAsGrid stores true for grid and false for list, and false is the default
    // when unset.
    private static final String VIEW_AS = "view as";
    public static final String SINGLE_BOOKSHELF_COLOR = "SINGLE_BOOKSHELF_COLOR";
    public static final String SAVE_COVER_TO_FILE_LOCATION = "SAVE_COVER_TO_FILE_LOCATION";
    public static final String SAVE_COVER_ROTATION = "SAVE_COVER_ROTATION";

    // Extensions used when the user has not stored a list of their own
    private static ArrayList<String> defaultAllExtensions = new ArrayList<>();

    static {
        // Filled once at class load and then sorted alphabetically. getAllExtensions returns this
        // list when nothing is stored, and getSelectedExtensions appends it after the preferred
        // formats.
        Collections.addAll(defaultAllExtensions,
                "lrf", "rar", "zip", "rtf", "lit", "txt", "txtz", "text", "htm", "xhtm", "html", "htmlz",
                "xhtml", "pdf", "pdb", "updb", "pdr", "prc", "mobi", "azw", "doc", "epub", "fb2", "djv", "djvu", "lrx",
                "cbr", "cbz", "cbc", "oebzip", "rb", "imp", "odt", "chm", "tpz", "azw1", "pml", "pmlz", "mbp", "tan",
                "snb", "xps", "oxps", "azw4", "book", "zbf", "pobi", "docx", "md", "textile", "markdown", "ibook",
                "iba", "azw3", "ps", "mp3", "xls", "xlsx", "ppt", "pptx");
        Collections.sort(defaultAllExtensions);
    }

    // ========== font sizes ============

    public static int getFontSize(Context context, int whichSize) {
        // Returns a size in density-independent units: the stored integer if the user set one,
        // otherwise a default made by dividing a pixel size by the display density and truncating.
        // E.g. a 24 px dimension at density 1.5 gives (int)16.0 = 16.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        
        switch (whichSize) {
            case SIZE_BOLD_LINE:
                float boldTextSize = res.getDimension(R.dimen.boldTextSize);
                return sp.getInt(context.getString(R.string.pref_sizeBoldLine), 
                    (int)(boldTextSize/metrics.density));
            case SIZE_NORMAL_LINE:
                float smallTextSize = res.getDimension(R.dimen.smallTextSize);
                return sp.getInt(context.getString(R.string.pref_sizeNormalLine),
                        (int)(smallTextSize/metrics.density));
            case SIZE_BOOK_DETAILS:
                // For book details, the default comes from a freshly built TextView's own text
                // size rather than from a dimension resource, so it follows the platform default
                // text appearance. The view is only read for its size and never attached.
                TextView tv = new TextView(context);
                float detailTextSize = tv.getTextSize();
                return sp.getInt(context.getString(R.string.pref_sizeBookDetails),
                        (int)(detailTextSize/metrics.density));
        }
        // Reached only for a whichSize other than the three SIZE_ constants.
        return 0;
    }

    // ========== connection settings ============

    public static void setWdIPAndPort(Context context, String ip, int port) {
        // Address and port go into one editor and are applied together; the getters return "" and
        // 0 when nothing has been saved.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(WD_IP_ADDRESS, ip);
        editor.putInt(WD_PORT, port);
        editor.apply();
    }
    
    public static String getWdIPAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(WD_IP_ADDRESS, "");
    }
    
    public static int getWdPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(WD_PORT, 0);
    }
    
    // Same layout as the wireless pair but under the content-server keys; the alternate address
    // and port below are stored independently and are not touched here.
    public static void setCsIPAndPort(Context context, String ip, int port) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CS_IP_ADDRESS, ip);
        editor.putInt(CS_PORT, port);
        editor.apply();
    }
    
    public static String getCsIPAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CS_IP_ADDRESS, "");
    }
    
    public static int getCsPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(CS_PORT, 0);
    }
    
    public static void setCsAllow3g(Context context, boolean allow3g) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The key comes from a string resource, while the getter below reads the same resource key
        // with a default of false.
        editor.putBoolean(context.getString(R.string.pref_allow3g), allow3g);
        editor.apply();
    }
    
    public static boolean getCsAllow3g(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_allow3g), false);
    }
    
    public static void setCsIsUrl(Context context, boolean isUrl) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Records whether the stored content-server address is to be treated as a URL rather than
        // a bare IP; false when never set.
        editor.putBoolean(CS_IP_IS_URL, isUrl);
        editor.apply();
    }
    
    public static boolean getCsIsUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(CS_IP_IS_URL, false);
    }

    // Writes the alternate content-server address and port together, separate from the primary
    // pair.
    public static void setCsAltIPAndPort(Context context, String ip, int port) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CS_ALT_IP_ADDRESS, ip);
        editor.putInt(CS_ALT_PORT, port);
        editor.apply();
    }
    
    public static String getCsAltIPAddress(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CS_ALT_IP_ADDRESS, "");
    }
    
    public static int getCsAltPort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(CS_ALT_PORT, 0);
    }
    
    // Flag for the alternate address, kept apart from the primary CS_IP_IS_URL flag.
    public static void setCsAltIsUrl(Context context, boolean isUrl) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CS_ALT_IP_IS_URL, isUrl);
        editor.apply();
    }
    
    public static boolean getCsAltIsUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(CS_ALT_IP_IS_URL, false);
    }
    
    // ============ grouping ==============

    public static void setExpandingCategories(Context context, ArrayList<String> cols) {
        // Saved as a serialized list under a resource key; getExpandingCategories reads that same
        // key back.
        setArrayListPreference(context, context.getString(R.string.pref_groupOnCustomColumns1), cols);
    }
    
    /** Returns list of columns to be expanded
     * @param context context
     * @return list of columns to be expanded
     */
    public static ArrayList<String> getExpandingCategories(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // An absent key yields "", which getArrayListPreference turns into an empty list rather
        // than null.
        String s = sp.getString(context.getString(R.string.pref_groupOnCustomColumns1), "");
        return getArrayListPreference(s);
    }

    // ================= allowed extensions ===========================

    
    public static void setAllExtensions(Context context, ArrayList<String> exts) {
        // Make sure the 'new' supported extensions are present for people who have set a list
        // without them.
        if (!exts.contains("mp3")) {
            exts.add("mp3");
        }
        if (!exts.contains("xls")) {
            exts.add("xls");
        }
        if (!exts.contains("xlsx")) {
            exts.add("xlsx");
        }
        if (!exts.contains("ppt")) {
            exts.add("ppt");
        }
        if (!exts.contains("pptx")) {
            exts.add("pptx");
        }
        // mhtml is added on save only; getAllExtensions neither adds it on read nor includes it in
        // its built-in defaults, so it appears only after a list has been saved through this
        // method.
        if (!exts.contains("mhtml")) {
            exts.add("mhtml");
        }
        // The adds above change the caller's list in place before it is serialized.
        setArrayListPreference(context, ALL_EXTENSIONS, exts);
    }
    
    /** Returns list of all book extensions the app can recognize
     * @param context context
     * @return list of extensions
     */
    public static ArrayList<String> getAllExtensions(Context context) {
        // When nothing is stored, this returns the static defaultAllExtensions instance itself
        // rather than a copy.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String x = sp.getString(ALL_EXTENSIONS, "");
        if (x.length() == 0)
            return defaultAllExtensions;
        // A stored list gets the newer formats appended on every read if they are missing, so
        // lists saved earlier still recognise them; the patched list is not written back.
        ArrayList<String> list = getArrayListPreference(x);
        if (!list.contains("mp3")) {
            list.add("mp3");
        }
        if (!list.contains("xls")) {
            list.add("xls");
        }
        if (!list.contains("xlsx")) {
            list.add("xlsx");
        }
        if (!list.contains("ppt")) {
            list.add("ppt");
        }
        if (!list.contains("pptx")) {
            list.add("pptx");
        }
        return list;
    }
    
    public static void setSelectedExtensions(Context context, ArrayList<String> exts) {
        setArrayListPreference(context, SELECTED_EXTENSIONS, exts);
    }
    
    /** Returns list of extensions selected by user for downloads 
     * @param context context
     * @return list of extensions
     */
    public static ArrayList<String> getSelectedExtensions(Context context) {
        // A null default, not "", separates never-saved from saved-empty: a saved empty list
        // deserializes and comes back empty, while a never-saved setting builds the default
        // selection below.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(SELECTED_EXTENSIONS, null);
        if (s != null)
            return getArrayListPreference(s);
        
        // LinkedHashSet keeps insertion order and drops repeats, so the preferred formats stay
        // first and later copies from the defaults are ignored. Non-Kindle example: epub, mobi,
        // pdf, then azw, azw1, azw3, azw4, book, cbc and so on in sorted order, with epub, mobi
        // and pdf not repeated.
        LinkedHashSet<String> newList = new LinkedHashSet<String>();
        // Kindle devices get their own native formats first, then pdf and epub.
        if (Data.isKindleDevice()) {
            newList.add("mobi");
            newList.add("azw");
            newList.add("azw1");
            newList.add("azw3");
            newList.add("pdf");
            newList.add("epub");
        }
        else {
            newList.add("epub");
            newList.add("mobi");
            newList.add("pdf");
        }
        for (String e : defaultAllExtensions)
            newList.add(e);
        // Copied into a new list on each call, so callers may change the result without touching
        // any shared state.
        ArrayList<String> res = new ArrayList<>();
        res.addAll(newList);
        return res;
    }
    
    // ================= serialization ====================

    // Expects a Base64 encoded string. Returns serializable object or null
    public static Object deserialize(String o) {
        // Any failure, such as text that is not Base64, empty or truncated data, a class that
        // cannot be loaded, or a null input, is swallowed and gives null. Callers therefore treat
        // null as no usable stored value.
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            // DEFAULT decoding also accepts the single-line NO_WRAP text that serialize produces.
            byte[] b = Base64.decode(o, Base64.DEFAULT);
            bis = new ByteArrayInputStream(b);
            ois = new ObjectInputStream(bis);
            return ois.readObject();
        }
        catch (Throwable ex) {
            // ignore
        }
        finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // other.
            if (bis != null)
                try { bis.close(); } catch (Throwable ex) { /* ignore */ }
            if (ois != null)
                try { ois.close(); } catch (Throwable ex) { /* ignore */ }
        }
        return null;
    }
    
    // Expects serializable object, returns Base64 encoding
    public static String serialize(Serializable o) {
        // Writes o with Java serialization and returns the bytes as single-line Base64 (NO_WRAP)
        // so the result fits in a SharedPreferences string. On any failure, for example an element
        // that is not Serializable, it passes the exception to Data.l and returns null.
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            byte[] b = bos.toByteArray();
            return Base64.encodeToString(b, Base64.NO_WRAP);
        }
        catch (Throwable ex) {
            Data.l("serialize", ex);
        }
        finally {
            if (bos != null)
                try { bos.close(); } catch (Throwable ex) { /* ignore */ }
            if (oos != null)
                try { oos.close(); } catch (Throwable ex) { /* ignore */ }
        }
        return null;
    }
    
    // ======= shared preference helpers for arrays/maps =============
    
    private static void setArrayListPreference(Context context, String key, ArrayList<String> strs) {
        // Stores the serialized list with apply(), which updates the in-memory values at once and
        // writes to disk in the background. If serialize returns null, putString with a null value
        // removes the key.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, serialize(strs));
        editor.apply();
    }

    
    // Decodes a stored list as a serialized ArrayList if possible, otherwise as older
    // comma-plus-space text. E.g. "title, authors, tags, series" does not deserialize, so it is
    // split into four trimmed items. Blank items are dropped, and a null s gives an empty list, so
    // callers never receive null.
    @SuppressWarnings("unchecked")
    private static ArrayList<String> getArrayListPreference(String s) {
        Object sdata = deserialize(s);
        if (sdata != null) {
            try {
                return (ArrayList<String>)sdata;
            }
            catch (Throwable ex) {
                // ignore. empty list will be returned below
            }
        }
        ArrayList<String> list = new ArrayList<String>();
        if (s != null) {
            for (String item : s.split(", ")) {
                item = item.trim();
                if (item.length() > 0)
                    list.add(item);
            }
        }
        return list;
    }

    // Like setArrayListPreference, but the caller names the file and any element type is accepted.
    // It uses commit(), which writes synchronously on the calling thread, so the list reaches disk
    // before the opened-by-reader methods leave their synchronized block.
    private static void setOtherArrayListPreference(Context context, String prefName, 
                String key, ArrayList<?> arrList) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, serialize(arrList));
        editor.commit();
    }
    
    // Returns null when the key is absent, when deserialize fails, or when the object is not an
    // ArrayList. Only the outer type is checked by the cast, not the element type.
    @SuppressWarnings("SameParameterValue")
    private static ArrayList<?> getOtherArrayListPreference(Context context, String prefName, String key) {
        SharedPreferences sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        String s = sp.getString(key, null);
        try {
            Object o = deserialize(s);
            if (o != null)
                return (ArrayList<?>)o;
        }
        catch (Throwable ex) {
            return null;
        }
        return null;
    }



    // Serializes any LinkedHashMap under a PREFS_FILE key with apply(); group names, aliases,
    // library info and the widget and dialog maps all share this helper.
    private static void setHashMapPreference(Context context, String key, LinkedHashMap<?,?> map) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, serialize(map));
        editor.apply();
    }

    // Returns null both when decoding fails and when the decoded object is not a LinkedHashMap,
    // because the ClassCastException is caught. The public map getters therefore give an empty map
    // for a missing key but null for unreadable data.
    private static LinkedHashMap<?,?> getHashMapPreference(String s) {
        try {
            Object o = deserialize(s);
            if (o != null)
                return (LinkedHashMap<?,?>)o;
        }
        catch (Throwable ex) {
            return null;
        }
        return null;
    }


    // ===================== group by ====================
    
    public static void setGroupBy(Context context, String groupBy) {
        // Stores the current group-by key; getGroupBy and getStartupGroupBy both return null when
        // nothing was saved, so callers must handle null.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(GROUP_BY, groupBy);
        editor.apply();
    }

    public static String getGroupBy(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(GROUP_BY, null);
    }

    public static void setStartupGroupBy(Context context, String groupBy) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(STARTUP_GROUP_BY, groupBy);
        editor.apply();
    }

    public static String getStartupGroupBy(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(STARTUP_GROUP_BY, null);
    }

    // Resource-keyed flag for whether the saved startup group-by is applied; false unless set.
    public static boolean getUseStartupGroup(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_restoreGroupAtStartup), false);
    }

    public static void setUseStartupGroup(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_restoreGroupAtStartup), value);
        editor.apply();
    }

    // ======================= dates etc ==========================
    

    public static String getCalibrePubdateFormat(Context context) {
        // The date-format defaults apply only when the key is absent; a stored pattern is returned
        // as is, without being checked.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CALIBRE_PUBDATE_FORMAT, "MMM yyyy");
    }

    public static void setCalibrePubdateFormat(Context context, String x) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CALIBRE_PUBDATE_FORMAT, x);
        editor.apply();
    }

    public static String getCalibreDateFormat(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CALIBRE_DATE_FORMAT, "dd MMM yyyy");
    }

    public static void setCalibreDateFormat(Context context, String x) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CALIBRE_DATE_FORMAT, x);
        editor.apply();
    }

    public static String getCalibreLastmodFormat(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CALIBRE_LAST_MOD_FORMAT, "dd MMM yyyy hh:mm:ss");
    }

    public static void setCalibreLastmodFormat(Context context, String x) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CALIBRE_LAST_MOD_FORMAT, x);
        editor.apply();
    }
    
    // =========================


    public static Boolean getScanOnConnect(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Stored as the text "true" or "false" rather than as a boolean. An absent value means
        // true, and any other stored text reads as false.
        String v = sp.getString(context.getString(R.string.pref_scanOnConnect), null);
        if (v == null)
            return true;
        return v.equals("true");
    }
    
    public static void setScanOnConnect(Context context, boolean allow) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Writes the text form that getScanOnConnect compares against.
        editor.putString(context.getString(R.string.pref_scanOnConnect), allow ? "true" : "false");
        editor.apply();
    }

    public static String getLastSearchString(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to "" so callers can use the result without a null check.
        return sp.getString(LAST_SEARCH_STRING, "");
    }

    public static void setLastSearchString(Context context, String searchString) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LAST_SEARCH_STRING, searchString);
        editor.apply();
    }

    public static boolean getLastSearchWasSimple(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(LAST_SEARCH_WAS_SIMPLE, false);
    }

    public static void setLastSearchWasSimple(Context context, boolean simple) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(LAST_SEARCH_WAS_SIMPLE, simple);
        editor.apply();
    }
    
    // Get the first time run of the select book function, or first time we ran at all.
    // If it is zero, write the current time
    public static long getFirstTimeRun(Context context) {
        // A getter with a side effect: the first call with no stored value writes the current time
        // in milliseconds, and later calls return that same value. A stored 0 is treated as unset
        // and gets replaced.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long firstRun = sp.getLong(FIRST_TIME_RUN, 0);
        if (firstRun == 0) {
            firstRun = System.currentTimeMillis();
            editor.putLong(FIRST_TIME_RUN, firstRun);
            editor.apply();
        }
        return firstRun;
    }

    public static long getTimeOfFirstConnect(Context context) {
        // Also records the first-connect time if none exists yet, so calling this before any
        // connection is logged stores the time of this call rather than of a connection.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        return checkTimeSinceFirstConnect(sp, editor);
    }

    // Takes the caller's editor so both changes go through one Editor. When it sets the time it
    // applies at once; the caller's later apply() then writes its own change, with the time
    // included again.
    private static long checkTimeSinceFirstConnect(SharedPreferences sp, SharedPreferences.Editor editor) {
        long firstTime = sp.getLong(FIRST_TIME_CONNECTED, 0);
        if (firstTime == 0) {
            firstTime = System.currentTimeMillis();
            editor.putLong(FIRST_TIME_CONNECTED, firstTime);
            editor.apply();
        }
        return firstTime;
    }

    // Increments the content-server count by read-then-write, e.g. a stored 4 is written back as
    // 5, and sets the first-connect time if it is still missing.
    public static void logCsConnection(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        checkTimeSinceFirstConnect(sp, editor);
        int count = sp.getInt(CS_CONNECTION_COUNT, 0);
        editor.putInt(CS_CONNECTION_COUNT, count+1);
        editor.apply();
    }

    public static int getCsConnectionCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(CS_CONNECTION_COUNT, 0);
    }

    // Same as logCsConnection but for the wireless-device counter; both counters share one
    // first-connect time.
    public static void logWdConnection(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        checkTimeSinceFirstConnect(sp, editor);
        int count = sp.getInt(WD_CONNECTION_COUNT, 0);
        editor.putInt(WD_CONNECTION_COUNT, count+1);
        editor.apply();
    }

    public static int getWdConnectionCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(WD_CONNECTION_COUNT, 0);
    }
    
    public static boolean getHasBeenAskedToRate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(HAS_BEEN_ASKED_TO_RATE, false);
    }
    
    public static void setHasBeenAskedToRate(Context context, boolean durp) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(HAS_BEEN_ASKED_TO_RATE, durp);
        editor.apply();
    }

    // Named HashMap type for file-type to reader-name pairs; it is rebuilt from the stored list on
    // each call and is never stored itself.
    private static class DefaultReaders extends HashMap<String, String> {}

    // Rebuilds the map from the serialized list of "type:::reader" entries; e.g. "epub:::Reader A"
    // splits into key epub and value Reader A. Entries without the separator are skipped, and a
    // later entry for the same type replaces an earlier one.
    private static DefaultReaders getAllDefaultReaders(Context context) {
        String x;
        {
            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            x = sp.getString(DEFAULT_READER_OPTIONS, "");
        }
        ArrayList<String> list = getArrayListPreference(x);
        DefaultReaders defaultReaders = new DefaultReaders();
        for (String defReader : list) {
            if (defReader.contains(READER_SEPARATOR)) {
                String[] res = defReader.split(READER_SEPARATOR);
                defaultReaders.put(res[0], res[1]);
            }
        }
        return defaultReaders;
    }
    
    // Returns null when no reader was chosen for fileType; keys match exactly, so "EPUB" and
    // "epub" are different types.
    public static String getDefaultReader(Context context, String fileType) {
        DefaultReaders defaultReaders = getAllDefaultReaders(context);
        if (defaultReaders.containsKey(fileType))
            return defaultReaders.get(fileType);
        else
            return null;
    }
    
    // Read-modify-write of the whole list: a null readerName removes the type, otherwise the type
    // is added or replaced. The list is rebuilt from the map, so entry order follows HashMap
    // iteration, not the order of the calls.
    public static void setDefaultReader(Context context, String fileType, String readerName) {
        DefaultReaders defaultReaders = getAllDefaultReaders(context);
        if (readerName != null)
            defaultReaders.put(fileType, readerName);
        else
            defaultReaders.remove(fileType);
        
        ArrayList<String> defReaders = new ArrayList<>();
        for (String key : defaultReaders.keySet()) {
            defReaders.add(key + READER_SEPARATOR + defaultReaders.get(key));
        }
        setArrayListPreference(context, DEFAULT_READER_OPTIONS, defReaders);
    }

    // Stores an empty serialized list, which getAllDefaultReaders reads back as no entries.
    public static void clearDefaultReaders(Context context) {
        setArrayListPreference(context, DEFAULT_READER_OPTIONS, new ArrayList<>());
    }

    // Listeners hear changes to PREFS_FILE only, not to BOOKS_IN_APP_FILE. SharedPreferences does
    // not keep a strong reference to a listener, so the caller must hold on to its own for
    // callbacks to continue.
    public static void registerOnChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(listener);
    }
    
    // Must be given the same listener instance that was registered, or nothing is removed.
    public static void unregisterOnChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.unregisterOnSharedPreferenceChangeListener(listener);        
    }
    
    
    public static boolean getUseUuidFileNames(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_useUuidFileNames), false);
    }
    
    // Scales the list thumbnail dimension by a user-chosen multiplier. thumbnail_multipliers holds
    // integers in thousandths, so 1500 means 1.5, and the preference is a string index into that
    // array. An unparsable or out-of-range index falls back to entry 0. E.g. a 64 px dimension
    // with an index pointing at 1500 gives 96 px.
    public static int getThumbnailSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        int[] sizeSettingIndexes = context.getResources().getIntArray(R.array.thumbnail_multipliers);
        double[] sizeSettings = new double[sizeSettingIndexes.length];
        for (int i = 0; i < sizeSettingIndexes.length; i++)
            sizeSettings[i] = (double)sizeSettingIndexes[i] / 1000.0d;
        String x;
        int index = 0;
        try {
            x = sp.getString(context.getString(R.string.pref_thumbnailSize), "0");
            index = Integer.parseInt(x);
            // Clamps to entry 0 rather than failing, so a stale index from a longer array still
            // gives a size.
            if (index < 0 || index >= sizeSettings.length)
                index = 0;
        } 
        catch (Throwable e) {
            index = 0;
        }
        // getDimension returns pixels, so the result is in pixels; intValue truncates toward zero,
        // e.g. 95.9 becomes 95.
        return Double.valueOf(context.getResources().getDimension(R.dimen.thumbnailSizeList)*sizeSettings[index]).intValue();
    }
    
    // Same index and multiplier rules as getThumbnailSize, but read under the grid-view key and
    // scaled by a further 1.5; e.g. 64 px times 1.0 times 1.5 gives 96 px.
    public static int getCoverViewThumbnailSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        int[] sizeSettingIndexes = context.getResources().getIntArray(R.array.thumbnail_multipliers);
        double[] sizeSettings = new double[sizeSettingIndexes.length];
        for (int i = 0; i < sizeSettingIndexes.length; i++)
            sizeSettings[i] = (double)sizeSettingIndexes[i] / 1000.0d;
        String x;
        int index = 0;
        try {
            x = sp.getString(context.getString(R.string.pref_gridview_thumbnail_size), "0");
            index = Integer.parseInt(x);
            if (index < 0 || index >= sizeSettings.length)
                index = 0;
        }
        catch (Throwable e) {
            index = 0;
        }
        double mult = 1.5d;
        return Double
                .valueOf(context.getResources().getDimension(R.dimen.thumbnailSizeList) * sizeSettings[index] * mult)
                .intValue();
    }
    
    // Returns an entry of cover_dimensions chosen by a stored string index; an unparsable or
    // out-of-range index returns the first entry.
    public static int getCoverSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        int[] sizeSettings = context.getResources().getIntArray(R.array.cover_dimensions);
        String x;
        int index = 0;
        try {
            x = sp.getString(context.getString(R.string.pref_coverSize), "0");
            index = Integer.parseInt(x);
            if (index >= sizeSettings.length || index < 0)
                index = 0;
        }
        catch (Throwable ex) {
            index = 0;
        }
        return sizeSettings[index];
    }
    
    // The catch covers a stored value of another type, where getString throws ClassCastException;
    // the portrait ratio is then returned, just as for an absent key.
    public static String getCoverAspectRatio(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        try {
            return sp.getString(context.getString(R.string.pref_gridview_aspect_ratio), context.getString(R.string.portrait_ar));
        }
        catch (Throwable e) {
            return context.getString(R.string.portrait_ar);
        }
    }
    
    // Returns the stored material only if it is one of the listed values; an unknown or stale
    // value falls back to the wood string.
    public static String getCoverMaterial(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String[] materials = context.getResources().getStringArray(R.array.pref_shelf_material_values);
        String current = sp.getString(context.getString(R.string.pref_gridview_shelf_material), context.getString(R.string.materialWood));
        for (String ma : materials) {
            if (ma.equals(current))
                return ma;
        }
        return context.getString(R.string.materialWood);
    }

    // Reads a string index, the form that migrateDownloadCoverSize writes, and maps it to a size
    // from cover_dimensions.
    public static int getDownloadCoverSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        int[] sizeSettings = context.getResources().getIntArray(R.array.cover_dimensions);
        int index = Integer.parseInt(sp.getString(context.getString(R.string.pref_downloadCoverSize),
                context.getResources().getString(R.string.downloadCoverSizeDefault)));
        if (index < 0 || index > sizeSettings.length)
            return Integer.parseInt(context.getResources().getString(R.string.downloadCoverSizeDefault));
        return sizeSettings[index];
    }
    
    // Defaults to "" when no device name was saved.
    public static String getDeviceName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(context.getString(R.string.pref_deviceName), "");
    }
    
    public static void setDeviceName(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.pref_deviceName), name);
        editor.apply();
    }


    public static boolean getCsDontShowDownloadOption(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(CS_DONT_SHOW_DOWNLOAD_OPTION, false);
    }
    
    public static void setCsDontShowDownloadOption(Context context, boolean noShow) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CS_DONT_SHOW_DOWNLOAD_OPTION, noShow);
        editor.apply();        
    }

    public static void setViewAsGrid(Context context, boolean as_grid) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(VIEW_AS, as_grid);
        editor.apply();
    }

    public static boolean getViewAsGrid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(VIEW_AS, false);
    }
    
    public static void setShowKindleNativeAppWarning(Context context, boolean warn) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHOW_NATIVE_KINDLE_APP_WARNING, warn);
        editor.apply();

    }
    
    // Defaults to true, so the warning stays on until it is turned off through the setter.
    public static boolean getShowKindleNativeAppWarning(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(SHOW_NATIVE_KINDLE_APP_WARNING, true);
    }
    
    public static boolean getUsePaneButtons(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to true; the setter below writes the same resource key.
        return sp.getBoolean(context.getString(R.string.pref_usePaneButtons), true);
    }
    
    public static void setUsePaneButtons(Context context, boolean use) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_usePaneButtons), use);
        editor.apply();
    }
    
    public static int getOpenPaneButtonPressedCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(PANE_OPEN_PRESSED_COUNT, 0);
    }
    
    // The caller supplies the new count; nothing here increments it.
    public static void setOpenPaneButtonPressedCount(Context context, int count) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PANE_OPEN_PRESSED_COUNT, count);
        editor.apply();
    }
    
    public static boolean getUseWebView(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_useWebView), true);
    }


    public static boolean getCommentsInOneColumn(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_commentsInOneColumn), true);
    }

    public static boolean getCloseGroupingPaneOnSelect(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_closeGroupPaneOnSelect), false);
    }
    
    public static boolean getConnectOffActionBar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_connectOffActionBar), false);
    }

    public static boolean getDisconnectOffActionBar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // When the disconnect option was never set, it follows the connect option; e.g. connect
        // true and disconnect unset gives true.
        return sp.getBoolean(context.getString(R.string.pref_disconnectOffActionBar), getConnectOffActionBar(context));
    }

    public static boolean getSortOffActionBar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_sortOffActionBar), false);
    }
    
    public static boolean getViewOffActionBar(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_viewOffActionBar), false);
    }
    
    // 0 means no version has been stored yet.
    public static int getUpgradePromptedForVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(UPGRADE_PROMPTED_FOR_VERSION, 0);
    }
    
    public static void setUpgradePromptedForVersion(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(UPGRADE_PROMPTED_FOR_VERSION, value);
        editor.apply();
    }
    
    public static String getCalibreIsReadColumn(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(context.getString(R.string.pref_isReadSyncColumn), "");
    }
    
    public static void setCalibreIsReadColumn(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.pref_isReadSyncColumn), value);
        editor.apply();
    }

    public static String getCalibreIsReadDateColumn(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(context.getString(R.string.pref_isReadDateSyncColumn), "");
    }
    
    public static void setCalibreIsReadDateColumn(Context context, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(R.string.pref_isReadDateSyncColumn), value);
        editor.apply();
    }

    public static boolean getUpdateDateReadOnReaderLaunch(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_updateDateReadOnReaderLaunch),  true);
    }

    public static boolean getShowMarkedReadInformation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showMarkedReadInformation),  true);
    }

    public static boolean getShowMarkedReadInfoInGrid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showMarkedReadInfoInGrid), false);
    }

    public static boolean getShowPageButtons(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showPageButtons), false);
    }

    public static boolean getShowFirstLetterBoxInGroupPane(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showFirstLetterBoxInGroupPane), true);
    }

    public static boolean getShowCountInfoInGroupPane(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showCountInfoInGroupPane), true);
    }

    // The caller passes the full key; an absent key yields the internalKeyNone string.
    public static String getGroupPaneAutosort(Context context, String pref_key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(pref_key, context.getString(R.string.internalKeyNone));
    }

    public static String getSortWhenNotGrouping(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(context.getString(R.string.pref_sortWhenNotGrouping), context.getString(R.string.internalKeyNone));
    }


    public static ArrayList<String> getSortsToShowInMenu(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A null default separates never-set from set-to-empty: never-set uses the keys Sorter
        // reports as displayable, while a saved empty list stays empty.
        String v = sp.getString(context.getString(R.string.pref_allSortsToShowOnMenu), null);

        ArrayList<String>  res;
        if (v == null)
            res = Sorter.getInstance().getBooklistDisplayableKeys();
        else
            res = getArrayListPreference(v);

        return res;
    }

    // Duplicates are dropped keeping the first occurrence, e.g. [title, authors, title] is saved
    // as [title, authors].
    public static void setSortsToShowInBooklist(Context context, ArrayList<String> keys) {
        LinkedHashSet<String> set = new LinkedHashSet<>(keys);
        setArrayListPreference(context, context.getString(R.string.pref_allSortsToShowOnBooklist),
                new ArrayList<>(set));
    }

    public static ArrayList<String> getSortsToShowInBooklist(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Falls back to the same Sorter keys as the menu list when nothing was saved under the
        // booklist key.
        String v = sp.getString(context.getString(R.string.pref_allSortsToShowOnBooklist), null);

        ArrayList<String>  res;
        if (v == null)
            res = Sorter.getInstance().getBooklistDisplayableKeys();
        else
            res = getArrayListPreference(v);

        return res;
    }

    // Same de-duplication as the booklist setter, but stored under the menu key that
    // getSortsToShowInMenu reads.
    public static void setSortsToShowInMenu(Context context, ArrayList<String> keys) {
        LinkedHashSet<String> set = new LinkedHashSet<>(keys);
        setArrayListPreference(context, context.getString(R.string.pref_allSortsToShowOnMenu),
                new ArrayList<>(set));
    }

    public static boolean getOneWayReadSync(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_oneWayReadSync),  false);
    }

    public static boolean getShowAutosortSpecInGroupingDrawer(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showAutosortSpecInGroupingDrawer),  true);
    }

    // 0 when no version was ever stored.
    public static int getCurrentDatabaseVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(CURRENT_DATABASE_VERSION, 0);
    }
    
    public static void setCurrentDatabaseVersion(Context context, int version) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(CURRENT_DATABASE_VERSION, version);
        editor.apply();
    }

    // Packs three sort levels and a display name into one string: column:ascending three times,
    // then the name, all comma-separated by the pattern below. E.g. title/true, authors/false,
    // none/true with name My sort gives "title:true,authors:false,none:true,My sort".
    public static void setUserDefinedSort(Context context, int prefId, 
                        String prefName,
                        String col1, String col2, String col3,
                        boolean a1, boolean a2, boolean a3) {
        String sortSpec = Data.formatString("%s:%b,%s:%b,%s:%b,%s", 
                                                col1, a1, col2, a2, col3, a3, prefName);
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(context.getString(prefId), sortSpec);
        editor.apply();
    }
    
    // split with a limit of 4 keeps commas inside the name in the last part; levelToGet 0 to 2
    // picks a level, and the column is the text before the colon. With the example spec, level 1
    // gives authors, and the default spec gives none at every level.
    public static String getUserDefinedSortKey(Context context, int prefId, int levelToGet) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String sortSpec = sp.getString(context.getString(prefId), 
                "none:true,none:true,none:true,");
        String[] res = sortSpec.split(",",4);
        String parts = res[levelToGet];
        return parts.split(":")[0];
    }
    
    // Defined means the stored text differs from the default spec, so an absent key and a spec
    // stored exactly equal to the default both count as not defined.
    public static Boolean getUserDefinedSortIsDefined(Context context, int prefId) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String sortSpec = sp.getString(context.getString(prefId), 
                "none:true,none:true,none:true,");
        
        return !"none:true,none:true,none:true,".equals(sortSpec);
    }
    
    // True only when the text after the colon at that level is exactly "true"; level 1 of the
    // example spec gives false.
    public static boolean getUserDefinedSortIsAsc(Context context, int prefId, int levelToGet) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String sortSpec = sp.getString(context.getString(prefId), 
                "none:true,none:true,none:true,");
        String[] res = sortSpec.split(",",4);
        String parts = res[levelToGet];
        return parts.split(":")[1].equals("true");
    }
    
    public static String getUserDefinedSortName(Context context, int prefId) {
        {
            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String sortSpec = sp.getString(context.getString(prefId),
                    "none:true,none:true,none:true,");
            String[] res = sortSpec.split(",",4);
            // The default spec ends in a comma, so split(",",4) yields four parts with an empty
            // fourth, and the resource name is used. Only pref_userDefinedSort1 maps to
            // udsPrefName1; any other prefId gets udsPrefName2.
            if (res.length == 3 || res[3].length() == 0) {
                if (prefId == R.string.pref_userDefinedSort1)
                    return context.getString(R.string.udsPrefName1);
                else
                    return context.getString(R.string.udsPrefName2);
            }
            return res[3];
        }
    }
    
    // selected book detail items
    public static ArrayList<String> getBookDetailsSelectedItems(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The book-detail and cloud item getters all default to "" and so return an empty list,
        // never null, when nothing was saved; unlike the sort getters there is no computed
        // fallback.
        String v = sp.getString(SELECTED_BOOK_DETAILS_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setBookDetailsSelectedItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, SELECTED_BOOK_DETAILS_ITEMS, items);
    }

    // all book detail items
    public static ArrayList<String> getBookDetailsAllItems(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Holds the full list of available detail items, kept separate from the selected subset
        // above.
        String v = sp.getString(ALL_BOOK_DETAILS_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setBookDetailsAllItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, ALL_BOOK_DETAILS_ITEMS, items);
    }

    // cloud book detail items

    // selected 
    public static ArrayList<String> getCloudBookDetailsSelectedItems(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String v = sp.getString(CLOUD_SELECTED_BOOK_DETAILS_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setCloudBookDetailsSelectedItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, CLOUD_SELECTED_BOOK_DETAILS_ITEMS, items);
    }

    // all
    public static ArrayList<String> getCloudBookDetailsAllItems(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Cloud detail lists use their own keys, so changing them leaves the local book-detail
        // lists untouched.
        String v = sp.getString(CLOUD_ALL_BOOK_DETAILS_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setCloudBookDetailsAllItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, CLOUD_ALL_BOOK_DETAILS_ITEMS, items);
    }

    // cloud top-level items

    // selected 
    public static ArrayList<String> getCloudTopLevelSelectedItems(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Cloud top-level lists follow the same selected/all pairing as the detail lists, under
        // their own keys.
        String v = sp.getString(CLOUD_SELECTED_TOP_LEVEL_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setCloudTopLevelSelectedItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, CLOUD_SELECTED_TOP_LEVEL_ITEMS, items);
    }

    // all
    public static ArrayList<String> getCloudTopLevelAllItems(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String v = sp.getString(CLOUD_ALL_TOP_LEVEL_ITEMS, "");
        return getArrayListPreference(v);
    }

    public static void setCloudTopLevelAllItems(Context context, ArrayList<String> items) {
        setArrayListPreference(context, CLOUD_ALL_TOP_LEVEL_ITEMS, items);
    }

    public static String getOrientationLock(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The sensor value from resources is the default when no lock was chosen.
        return sp.getString(context.getString(R.string.pref_orientationLock),
                context.getString(R.string.pref_orientationValueSensor));
    }

    // Returns 0 when no maximum is stored.
    public static int getMaxAuthorsLengthInBooklist(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(context.getString(R.string.pref_maxBookListAuthorLength), 0);
    }

    public static boolean getCSUseCalibreTemplate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_CSUseCalibreTemplate), false);
    }

    // A missing key gives a new empty map; stored but unreadable data gives null from
    // getHashMapPreference, and the unchecked cast passes that null through.
    public static LinkedHashMap<String, String> getAllGroupInfo(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(context.getString(R.string.pref_allGroupsToShow), null);

        //noinspection unchecked
        return s != null ? (LinkedHashMap<String, String>)getHashMapPreference(s) :
            new LinkedHashMap<>();
    }

    public static void setAllGroupInfo(Context context, LinkedHashMap<String, String> groups) {
        setHashMapPreference(context, context.getString(R.string.pref_allGroupsToShow), groups);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getCSAliases(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Same rules as getAllGroupInfo: empty map if absent, null if the stored text cannot be
        // decoded.
        String s = sp.getString(context.getString(R.string.pref_csAliases), null);

        return s != null ? (LinkedHashMap<String, String>)getHashMapPreference(s) :
                new LinkedHashMap<>();
    }

    public static void setCSAliases(Context context, LinkedHashMap<String, String> aliases) {
        setHashMapPreference(context, context.getString(R.string.pref_csAliases), aliases);
    }

    // The caller picks which map by passing a string resource id that is resolved to the key;
    // setDisplayOnBooklistInfo must be called with the same id to update it.
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, String> getDisplayOnBooklistInfo(Context context, int pref_id) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(context.getString(pref_id), null);
        return s != null ? (LinkedHashMap<String, String>)getHashMapPreference(s) :
                new LinkedHashMap<>();
    }
    
    public static void setDisplayOnBooklistInfo(Context context, LinkedHashMap<String, String> groups, int pref_id) {
        setHashMapPreference(context, context.getString(pref_id), groups);
    }

    public static LinkedHashMap<String, String> getLibraryInfo(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(LIBRARY_INFORMATION, null);
        //noinspection unchecked
        return s != null ? (LinkedHashMap<String, String>)getHashMapPreference(s) :
            new LinkedHashMap<>();
       
    }

    public static void setLibraryInfo(Context context, LinkedHashMap<String, String> libraryInfo) {
        setHashMapPreference(context, LIBRARY_INFORMATION, libraryInfo);
    }
    
    // Stores an empty map rather than removing the key, so getLibraryInfo decodes it back to an
    // empty map.
    public static void clearLibraryInfo(Context context) {
        setHashMapPreference(context, LIBRARY_INFORMATION, new LinkedHashMap<String,String>());
    }
    
    public static ArrayList<String> getSelectedGroupKeys(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // A null default passes straight to getArrayListPreference, which returns an empty list
        // for null.
        String s = sp.getString(context.getString(R.string.pref_selectedGroupsToShow), null);
        return getArrayListPreference(s);
    }
    
    public static void setSelectedGroupKeys(Context context, ArrayList<String> selectedGroups) {
        setArrayListPreference(context, context.getString(R.string.pref_selectedGroupsToShow), 
                selectedGroups);
    }

    public static ArrayList<String> getFieldsInSimpleSort(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The built-in default is the older comma text; getArrayListPreference cannot deserialize
        // it and so splits it into title, authors, tags and series.
        String s = sp.getString(context.getString(R.string.pref_fieldsInSimpleSearch), null);
        if (s == null)
            s = "title, authors, tags, series";
        return getArrayListPreference(s);
    }

    public static void setFieldsInSimpleSort(Context context, ArrayList<String> fields) {
        setArrayListPreference(context, context.getString(R.string.pref_fieldsInSimpleSearch),
                fields);
    }

    public static ArrayList<String> getShowFirstLettersForGroup(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(context.getString(R.string.pref_showFirstLettersForGroups), null);
        return getArrayListPreference(s);
    }

    // Copies the list into a HashSet for membership checks; changing the set does not change the
    // stored setting.
    public static HashSet<String> getShowFirstLettersForGroupAsSet(Context context) {
        ArrayList<String> keys = getShowFirstLettersForGroup(context);
        HashSet<String> set = new HashSet<>(keys);
        return set;
    }
    
    public static void setShowFirstLettersForGroup(Context context, ArrayList<String> keysWithFirstLetterBoxes) {
        setArrayListPreference(context, context.getString(R.string.pref_showFirstLettersForGroups),
                keysWithFirstLetterBoxes);
    }
    
    // Absent means an empty list, so no group is listed here until a list is saved.
    public static ArrayList<String> getGroupsSortedDescending(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(context.getString(R.string.pref_howGroupsAreSorted), null);
        return getArrayListPreference(s);
    }
    
    public static HashSet<String> getGroupsSortedDescendingAsSet(Context context) {
        ArrayList<String> keys = getGroupsSortedDescending(context);
        HashSet<String> set = new HashSet<>(keys);
        return set;
    }
    
    public static void setGroupsSortedDescending(Context context, ArrayList<String> descendingGroups) {
        setArrayListPreference(context, context.getString(R.string.pref_howGroupsAreSorted), 
                descendingGroups);
    }
    
    // Absent means an empty list, like the other group-key lists.
    public static ArrayList<String> getHierarchicalGroups(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(context.getString(R.string.pref_hierarchicalGroups), null);
        return getArrayListPreference(s);
    }
    
    public static HashSet<String> getHierarchicalGroupsAsSet(Context context) {
        ArrayList<String> keys = getHierarchicalGroups(context);
        HashSet<String> set = new HashSet<>(keys);
        return set;
    }
    
    public static void setHierarchicalGroups(Context context, ArrayList<String> descendingGroups) {
        setArrayListPreference(context, context.getString(R.string.pref_hierarchicalGroups), 
                descendingGroups);
    }
    
    public static boolean getSyncBookFormats(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_syncBookFormats), false);
    }

    // A separate flag under a constant key; it is kept apart from the resource-keyed option above,
    // and neither method reads the other.
    public static boolean getSyncBookFormatsThisTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(SYNC_BOOKS_THIS_TIME, false);
    }

    public static void setSyncBookFormatsThisTime(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SYNC_BOOKS_THIS_TIME, value);
        editor.apply();  
    }

    public static boolean getSetCalibreTempMarkWhenSyncingRead(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_setCalibreTempMarkWhenSyncingRead), false);
    }
    
    public static boolean getShowScrollThumbInBookList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showScrollThumbInBookList), true);
    }
    public static boolean getShowScrollThumbInBookGrid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showScrollThumbInBookGrid), true);
    }
    public static boolean getShowScrollThumbInGroupDrawer(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showScrollThumbInGroupDrawer), true);
    }

    public static boolean getShowScrollThumbPermanently(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showScrollThumbPermanently), false);
    }

    public static boolean getShowScrollThumbOnLeft(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showScrollThumbOnLeft), false);
    }
    

    // Defaults to true, unlike most of the scroll-thumb flags above that default to false for
    // placement.
    public static boolean getShowEmptyValuesInGroupingDrawer(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showEmptyValuesInGroupingDrawer), true);
    }
    
    // Resource-keyed flag with false as default; the setter below writes the same key.
    public static boolean getWDFallbackToAuto(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_WDFallbackToAuto), false);
    }

    public static void setWDFallbackToAuto(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_WDFallbackToAuto), value);
        editor.apply();
    }

    public static boolean getWDAllow3g(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_WDAllow3g), false);
    }

    public static void setWDAllow3g(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_WDAllow3g), value);
        editor.apply();
    }
    
    // The show-names flags for the four booklist areas default to true, while the show-empty flags
    // below default to false.
    public static boolean getDisplayOnBooklistInfoTop(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBooklistTopShowNames), true);
    }

    public static boolean getDisplayOnBooklistInfoMidLeft(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBooklistMidLeftShowNames), true);
    }

    public static boolean getDisplayOnBooklistInfoMidRight(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBooklistMidRightShowNames), true);
    }

    public static boolean getDisplayOnBooklistInfoBottom(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBooklistBottomShowNames), true);
    }

    public static boolean getDisplayOnBooklistShowEmptyTop(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyTop), false);
    }

    public static boolean getDisplayOnBooklistShowEmptyMidLeft(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyMidLeft), false);
    }

    public static boolean getDisplayOnBooklistShowEmptyMidRight(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyMidRight), false);
    }

    public static boolean getDisplayOnBooklistShowEmptyBottom(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyBottom), false);
    }

    public static String getCcLanguage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // When no language is stored, the system-locale setting string from resources is returned.
        return sp.getString(context.getString(R.string.pref_ccApplicationLanguage),
                context.getString(R.string.systemSettingsLocaleSetting));
    }

    public static boolean getAllowFolderBrowsingOnKitkat(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_allowFolderBrowsingOnKitkat), false);
    }
    public static void setAllowFolderBrowsingOnKitkat(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_allowFolderBrowsingOnKitkat), value);
        editor.apply();
    }

    public static boolean getShowCoverGridShowText(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_coverGridShowText), true);
    }

    public static boolean getOpenGroupingDrawerOnWideDevices(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_openGroupingDrawerOnWideDevices), true);
    }

    public static boolean getAlignCoverAtTopInBookList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_alignCoverAtTopInBookList), false);
    }

    public static boolean getMoveThumbnailsToRightInBooklist(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_moveThumbnailsToRightInBooklist), false);
    }

    // Returns null until setDeviceIdInfo stores a value.
    public static String getDeviceIdInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(DEVICE_ID_INFO, null);
    }

    public static void setDeviceIdInfo(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(DEVICE_ID_INFO, key);
        editor.apply();
    }

    public static boolean getAutoConnectEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_enableAutoConnect), false);
    }
    
    // Hour and minute are stored as separate ints, both 0 when unset.
    public static int getAutoConnectTimeHour(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(context.getString(R.string.pref_autoConnectTimeHour), 0);
    }

    public static void setAutoConnectTimeHour(Context context, int hour) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(context.getString(R.string.pref_autoConnectTimeHour), hour);
        editor.apply();
    }
    
    public static int getAutoConnectTimeMinute(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getInt(context.getString(R.string.pref_autoConnectTimeMinute), 0);
    }

    public static void setAutoConnectTimeMinute(Context context, int minute) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(context.getString(R.string.pref_autoConnectTimeMinute), minute);
        editor.apply();
    }
    

    
    @SuppressWarnings("unchecked")
    public static ArrayList<Long> getBooksOpenedByReader(Context context) {
        // Returns ids from BOOKS_IN_APP_FILE, keeping only those for which MetadataManager still
        // has minimal book info, and writes the filtered list back when any remain. When nothing
        // was stored or none remain, it rebuilds the list from the ids of the books
        // getBooksByDateRead returns for a limit of 50 and saves that.
        synchronized (OPENED_BY_READER_APP) {
            ArrayList<?> v = getOtherArrayListPreference(context, BOOKS_IN_APP_FILE, OPENED_BY_READER_APP);
            MetadataManager mdm = MetadataManager.getInstance();
            if (v != null && v.size() > 0) {
                ArrayList<Long> x = new ArrayList<>();
                
                // Each element is unboxed to long, so the stored list must hold Long values.
                for (long id : (ArrayList<Long>)v) {
                    if (mdm.getMinimalBookInfo(id) != null) {
                        x.add(id);
                    }
                }
                // An all-stale list falls through to the rebuild below instead of returning empty.
                if (x.size() > 0) {
                    setOtherArrayListPreference(context, BOOKS_IN_APP_FILE, OPENED_BY_READER_APP, x);
                    return x;
                }
            }
            int size = 50;
            ArrayList<Long> realLongs = new ArrayList<>();
            for (Book b : mdm.getBooksByDateRead(size)) {
                realLongs.add(b.getPriKey());
            }
            setOtherArrayListPreference(context, BOOKS_IN_APP_FILE, OPENED_BY_READER_APP, realLongs);
            return realLongs;
        }
    }
    
    public static void addToBooksOpenedByReader(Context context, long bookID) {
        // Calling getBooksOpenedByReader while already holding this monitor is allowed because
        // Java locks are reentrant.
        synchronized (OPENED_BY_READER_APP) {
            ArrayList<Long> v = getBooksOpenedByReader(context);
            // bookID is a long, so it boxes to Long and calls remove(Object): the value is
            // removed, not an index. E.g. [7, 3, 9] with 3 becomes [7, 9], then [3, 7, 9] after
            // the insert below.
            v.remove(bookID);
            v.add(0, bookID);
            int size = 50;
            // Trims from the end down to 50 entries, so the oldest ids are dropped first.
            while (v.size() > size) {
                v.remove(v.size() - 1);
            }
            setOtherArrayListPreference(context, BOOKS_IN_APP_FILE, OPENED_BY_READER_APP, v);
        }
    }
    
    public static void removeFromBooksOpenedByReader(Context context, long bookID) {
        synchronized (OPENED_BY_READER_APP) {
            // Reading first also drops stale ids and may rebuild the list, so the saved result can
            // differ from the stored list by more than bookID.
            ArrayList<Long> v = getBooksOpenedByReader(context);
            v.remove(bookID);
            int size = 50;
            while (v.size() > size) {
                v.remove(v.size() - 1);
            }
            setOtherArrayListPreference(context, BOOKS_IN_APP_FILE, OPENED_BY_READER_APP, v);
        }
    }
    
    
    public static boolean getAppOpenedBookInBackground(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // false when unset; the setter below writes the same constant key.
        return sp.getBoolean(OPENED_IN_BACKGROUND, false);
    }
    
    public static void setAppOpenedBookInBackground(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(OPENED_IN_BACKGROUND, value);
        editor.apply();
    }

    public static String getTapOnBookAction(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to the tap-for-details value from resources.
        return sp.getString(context.getString(R.string.pref_tapOnBookAction),
                context.getString(R.string.pref_tapForDetails));
    }

    public static boolean getShowAuthorLinksInBookDetails(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showAuthorLinksInBookDetails), false);
    }

    public static boolean getUseDeviceFormatForCCDates(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_booklistUseDeviceDateFormat),  false);
    }

    public static int getDeleteNewsOlderThanDays(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to 5 days when unset.
        return sp.getInt(context.getString(R.string.pref_deleteNewsOlderThanDays), 5);
    }

    public static String getNewsTag(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(context.getString(R.string.pref_newsTag), context.getString(R.string.newsTag));
    }

    public static boolean getDeleteOlderNews(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_deleteOlderNews), false);
    }

    public static boolean getAttemptEinkCorrections(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_attemptEinkCorrections), false);
    }

    // Integer-to-Integer map; only the outer LinkedHashMap type is checked on read, so the map
    // must be written with Integer keys and values for later use to work.
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<Integer, Integer> getWidgetCountInfo(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(WIDGET_COUNT_INFO, null);
        return s != null ? (LinkedHashMap<Integer, Integer>)getHashMapPreference(s) :
                new LinkedHashMap<>();
    }
    
    public static void setWidgetCountInfo(Context context, LinkedHashMap<Integer, Integer> countInfo) {
        setHashMapPreference(context,  WIDGET_COUNT_INFO, countInfo);
    }

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<Integer, Integer> getWidgetColorInfo(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(WIDGET_COLOR_INFO, null);
        return s != null ? (LinkedHashMap<Integer, Integer>)getHashMapPreference(s) :
                new LinkedHashMap<>();
    }

    public static void setWidgetColorInfo(Context context, LinkedHashMap<Integer, Integer> colorInfo) {
        setHashMapPreference(context,  WIDGET_COLOR_INFO, colorInfo);
    }

    // Reads the key named DIALOGS_NOT_TO_SHOW; setStackWidgetWrap writes that same key, so this
    // pair round-trips with each other.
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<Integer, Boolean> getStackWidgetWrap(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(DIALOGS_NOT_TO_SHOW, null);
        return s != null ? (LinkedHashMap<Integer, Boolean>)getHashMapPreference(s) :
            new LinkedHashMap<>();
    }
    
    public static void setStackWidgetWrap(Context context, LinkedHashMap<Integer, Boolean> stackWrapInfo) {
        setHashMapPreference(context, DIALOGS_NOT_TO_SHOW, stackWrapInfo);
    }

    // Reads the key named STACK_WIDGET_WRAP; setDialogsNotToShow writes that same key, so this
    // pair round-trips with each other.
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, Boolean> getDialogsNotToShow(Context context) {
        //noinspection UnnecessaryLocalVariable
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String s = sp.getString(STACK_WIDGET_WRAP, null);
        return s != null ? (LinkedHashMap<String, Boolean>)getHashMapPreference(s) :
            new LinkedHashMap<>();
    }
    
    public static void setDialogsNotToShow(Context context, LinkedHashMap<String, Boolean> stackWrapInfo) {
        setHashMapPreference(context, STACK_WIDGET_WRAP, stackWrapInfo);
    }

    public static Set<String> getCloudProviders(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Reads the resource-keyed string set that migrateCloudProvider writes; an absent key
        // yields a new empty set. The not-set placeholder entry is removed before returning.
        Set<String> providers = sp.getStringSet(context.getString(R.string.pref_cloudProvider), new HashSet<>());
        providers.remove(context.getString(R.string.cloudProviderNotSet));
        return providers;
    }

    public static String getCurrentCloudProvider(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // null when no current provider has been chosen.
        return sp.getString(CURRENT_CLOUD_PROVIDER, null);
    }

    public static void setCurrentCloudProvider(Context context, String provider) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CURRENT_CLOUD_PROVIDER, provider);
        editor.apply();
    }

    public static int getCloudShowFirstLettersCount(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Defaults to 25 when unset.
        return sp.getInt(context.getString(R.string.pref_cloudShowFirstLettersCount), 25);
    }

    public static boolean getCloudAllowConnectionOver3G(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_cloudAllowConnectionOver3G), false);
    }
    
    public static boolean getUseCCFileTemplate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_useCCFileTemplate), false);
    }

    public static String getCCFileTemplate(Context context) {
        // When the use-template option is off, the fixed "{title} - {authors}" is returned even if
        // a custom template is stored; the same text is also the default when the option is on but
        // nothing is saved.
        if (!getUseCCFileTemplate(context))
            return "{title} - {authors}";
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(CC_FILE_TEMPLATE, "{title} - {authors}");
    }
    
    public static void setCCFileTemplate(Context context, String tmpl) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CC_FILE_TEMPLATE, tmpl);
        editor.apply();
    }
    
    public static String getBackupRestoreLastPath(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // null until a backup or restore path has been saved.
        return sp.getString(CC_LAST_BACKUP_RESTORE, null);
    }

    public static void setBackupRestoreLastPath(Context context, String path) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CC_LAST_BACKUP_RESTORE, path);
        editor.apply();
    }
    

    public static boolean getSaveCoverImageToFile(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_saveCoverImageToFile), false);
    }
    
    public static void setSaveCoverImageToFile(Context context, boolean val) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(context.getString(R.string.pref_saveCoverImageToFile), val);
        editor.apply();
    }
    
    public static String getSaveCoverImageToFileLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // null until a location is saved.
        return sp.getString(SAVE_COVER_TO_FILE_LOCATION, null);
    }

    public static void setSaveCoverImageToFileLocation(Context context, String path) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SAVE_COVER_TO_FILE_LOCATION, path);
        editor.apply();
    }
    
    public static int getSaveCoverImageRotation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // 0 when no rotation is stored.
        return sp.getInt(SAVE_COVER_ROTATION, 0);
    }
    
    
    public static void setSaveCoverImageRotation(Context context, int rot) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SAVE_COVER_ROTATION, rot);
        editor.apply();
    }

    public static int getDisplayOnBooklistMaxLines(Context context, int items_key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The key comes from the caller's resource id; 0 when unset.
        return sp.getInt(context.getString(items_key), 0);
    }

    public static boolean getWirelessDeviceConnectionEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_enableWirelessDeviceConnection), true);
    }

    public static boolean getContentServerConnectionEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_enableContentServerConnection), true);
    }

    public static boolean getCloudConnectionEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_enableCloudConnection), true);
    }

    public static boolean getShowRandomBookInMenu(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showRandomBookInMenu), true);
    }

    public static boolean getAnimateCovers(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showBookCoverAnimations), true);
    }

    public static boolean getRemoveAccentsInFileNames(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_removeAccentsInFileNames), false);
    }

    public static boolean getReplaceBookFiles(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_replaceExistingBookFiles), false);
    }

    public static int getSingleShelfColor(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The color is stored as a packed int, and the negative literal is returned when none has
        // been saved.
        return sp.getInt(SINGLE_BOOKSHELF_COLOR, -11184811);
    }

    public static void setSingleShelfColor(Context context, int color) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SINGLE_BOOKSHELF_COLOR, color);
        editor.apply();
    }

    public static boolean getAllowAnalytics(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_allowAnalytics), true);
    }

    public static boolean getForceCloudCacheToMainMemory(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_forceCloudCacheToMainMemory), false);
    }

    public static boolean getClearSearchOnTap(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_clearSearchOnBookDetailsItemClick), false);
    }

    public static boolean getShowNightViewInMenu(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(context.getString(R.string.pref_showNightViewInMenu), true);
    }

    public static boolean getNightViewSelected(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(NIGHT_VIEW_SELECTED, false);
    }

    public static void setNightViewSelected(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(NIGHT_VIEW_SELECTED, value);
        editor.apply();
    }

    // Declared after the methods that use it; that is legal because a static final String with a
    // constant initializer is a compile-time constant.
    private static final String NIGHT_VIEW_SELECTED = "NIGHT_VIEW_SELECTED";

    // ============= migration of older settings ===================
    public static boolean migrateGroupsToShow(Context context) {
        // Runs once: converts the old one-boolean-per-group keys into a name map and a
        // selected-key list. The three resource arrays are read in parallel by index, so they must
        // share an order and each hold at least as many entries as showInGroupDrawerKeys. Old
        // flags default to true, so groups never toggled end up selected.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp.getBoolean(GROUPS_ARE_MIGRATED, false))
            return false;
        Data.l("Migrating selected groups to new scheme");

        String[] groupPrefs = context.getResources().getStringArray(R.array.showInGroupDrawerKeys);
        String[] groupDrawerTitles = context.getResources().getStringArray(R.array.groupDrawerTitles);
        String[] footer_keys = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);
        LinkedHashMap<String,String> allGroupNames = new LinkedHashMap<>();
        ArrayList<String> selectedGroupKeys = new ArrayList<>();

        int index = 0;
        for (String groupPrefKey : groupPrefs) {
            allGroupNames.put(footer_keys[index], groupDrawerTitles[index]);
            boolean isSelected = sp.getBoolean(groupPrefKey, true);
            if (isSelected) {
                selectedGroupKeys.add(footer_keys[index]);
            }
            Data.l("Migrated preference %s name %s, is selected: %b",
                    footer_keys[index],
                    groupDrawerTitles[index],
                    isSelected);
            index++;
        }

        // Next adds the expanding custom columns, whose old flags were keyed by
        // gdShowPrefNamePrefix plus the column key. Their names come from the current group map,
        // so a key missing there is mapped to a null name.
        ArrayList<String> expandingCategories = AppSettings.getExpandingCategories(context);
        LinkedHashMap<String, String> allGroups =
                AppSettings.getAllGroupInfo(context);
        for (String key : expandingCategories) {
            String name = allGroups.get(key);
            allGroupNames.put(key, name);
            String pref = context.getString(R.string.gdShowPrefNamePrefix) + key;
            boolean isSelected = sp.getBoolean(pref, true);
            if (isSelected)
                selectedGroupKeys.add(key);
            Data.l("Migrated group preference %s name %s, is selected: %b",
                    key,
                    name,
                    isSelected);
        }

        // Remove the old preferences and set that migration was done
        SharedPreferences.Editor editor = sp.edit();
        // Only the built-in group flags are removed here; the per-column flags keyed by prefix
        // stay in the file.
        for (String groupPrefKey : groupPrefs)
            editor.remove(groupPrefKey);
        // The flag and the two new values go through separate apply() calls, and each updates the
        // in-memory values as soon as it is made.
        editor.putBoolean(GROUPS_ARE_MIGRATED, true);
        editor.apply();

        // these call apply()
        setHashMapPreference(context, context.getString(R.string.pref_allGroupsToShow), allGroupNames);
        setArrayListPreference(context, context.getString(R.string.pref_selectedGroupsToShow),
                selectedGroupKeys);
        Data.l("finished migrating groups");
        return true;
    }

    public static boolean migrateSortsToShow(Context context) {
        // Runs once: for each column key that is not a none sort, reads the old per-sort flag
        // (default true), removes it, and collects the checked keys in the order Sorter returns
        // them.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp.getBoolean(SORTS_ARE_MIGRATED, false))
            return false;
        Data.l("Migrating selected sorts to new scheme");
        Sorter sorter = Sorter.getInstance();
        String pref = context.getString(R.string.smShowSortPrefNamePrefix);
        String[] allKeys = sorter.getAllColumnKeys(true);
        ArrayList<String> newList = new ArrayList<>();
        SharedPreferences.Editor editor = sp.edit();
        for (String key : allKeys) {
            if (!sorter.isNoneSort(key)) {
                String prefKey = pref + key;
                boolean isChecked = sp.getBoolean(prefKey, true);
                editor.remove(prefKey);
                if (isChecked)
                    newList.add(key);
                Data.l("Migrated sort preference %s, is selected: %b", key, isChecked);
            }
        }
        editor.putBoolean(SORTS_ARE_MIGRATED, true);
        editor.apply();
        // The collected keys become the menu sort list that getSortsToShowInMenu reads.
        setArrayListPreference(context, context.getString(R.string.pref_allSortsToShowOnMenu),
                newList);
        Data.l("finished migrating sorts");
        return true;
    }

    public static boolean migrateDownloadCoverSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // Throws only while the old int value is still stored; a string means nothing to migrate
        try {
            @SuppressWarnings("unused")
            String s = sp.getString(context.getString(R.string.pref_downloadCoverSize), "0");
            // Also returns false when the key is absent, because getString then simply yields the
            // default.
            return false;
        } catch (Throwable ex) {
            // do nothing, will continue below
        }

        // Old data held a pixel size; it is replaced by the index of the matching cover_dimensions
        // entry, stored as a string. E.g. with dimensions [300, 600, 900], a stored 600 becomes
        // "1".
        Data.l("Migration of cover size needed");
        int[] sizeSettings = context.getResources().getIntArray(R.array.cover_dimensions);

        int size = sp.getInt(context.getString(R.string.pref_downloadCoverSize),
                Integer.parseInt(context.getString(R.string.downloadCoverSizeDefault)));
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i < sizeSettings.length; i++) {
            if (sizeSettings[i] == size) {
                editor.putString(context.getString(R.string.pref_downloadCoverSize),
                        Integer.toString(i));
                editor.apply();
                return true;
            }
        }

        // No entry matched the old size, so the resource default string is stored instead.
        editor.putString(context.getString(R.string.pref_downloadCoverSize),
                context.getResources().getString(R.string.downloadCoverSizeDefault));
        editor.apply();
        return true;
    }

    public static boolean migrateFirstLetterSetting(Context context) {
        // Runs once: if the old single switch was on (absent counts as on), every selected group
        // except is-read, rating and formats gets first-letter boxes; if it was off, the new list
        // is left as it was. The old key is removed either way.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp.getBoolean(SHOW_FIRST_LETTERS_ARE_MIGRATED, false))
            return false;
        Data.l("Migrating show first letters to new scheme");
        boolean boolSetting = sp.getBoolean(context.getString(R.string.pref_firstLetterGrouping), true);
        if (boolSetting) {
            ArrayList<String> selectedGroupsToShow = AppSettings.getSelectedGroupKeys(context);
            ArrayList<String> fromFragment = new ArrayList<>();
            for (String key : selectedGroupsToShow) {
                if (!key.equals(context.getString(R.string.internalKeyIsRead)) &&
                        !key.equals(context.getString(R.string.internalKeyRating)) &&
                        !key.equals(context.getString(R.string.internalKeyFormats)))
                fromFragment.add(key);
            }
            setShowFirstLettersForGroup(context, fromFragment);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(context.getString(R.string.pref_firstLetterGrouping));
        editor.putBoolean(SHOW_FIRST_LETTERS_ARE_MIGRATED, true);
        editor.apply();
        return true;
    }

    public static boolean migrateCloudProvider(Context context) {
        // Runs once: the old single provider string becomes a one-element string set under the
        // same key. The old key is removed first in the same editor, so an absent provider leaves
        // no key at all.
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sp.getBoolean(CLOUD_PROVIDERS_ARE_MIGRATED, false))
            return false;
        Data.l("Migrating cloud providers to new scheme");
        String cloudProviderKey = context.getString(R.string.pref_cloudProvider);
        String provider = sp.getString(cloudProviderKey, null);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(cloudProviderKey);
        if (provider != null) {
            Set<String> providerSet = new HashSet<>(Collections.singletonList(provider));
            editor.putStringSet(cloudProviderKey, providerSet);
        }
        editor.putBoolean(CLOUD_PROVIDERS_ARE_MIGRATED, true);
        editor.apply();
        return true;
    }

    static public boolean migrateAllSettings(Context context) {
        // Uses |= rather than ||, so every migration runs even after an earlier one returns true;
        // the result is true if any of them changed something. Cover size has no flag of its own
        // and decides from the type of the stored value.
        boolean migrated = migrateDownloadCoverSize(context);
        migrated |= migrateGroupsToShow(context);
        migrated |= migrateSortsToShow(context);
        migrated |= migrateFirstLetterSetting(context);
        migrated |= migrateCloudProvider(context);
        return migrated;
    }
}
