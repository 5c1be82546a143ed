/*
 * Keeps the app's book sort order and turns it into an SQL ORDER BY clause. initializeColumnKeys
 * builds two-way maps between sort keys, display names and menu ids from resource arrays and the
 * selected expanding categories. setSortBy pushes a chosen key onto a three-level history, stored
 * in the SortRules preferences, which getSortBy loads lazily. getOrderBy maps each of the three
 * levels to columns, expanding the two user-defined sorts into their own column lists.
 * getInitialInstance must run before getInstance returns a usable object.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A single shared instance holds both the column catalogue and the current sort state, so every
 * caller sees the same levels.
 */
public class Sorter {
    private HashMap<String, String> columnKeysToNames;
    private HashMap<String, String> columnNamesToKeys;
    /**
     * Keys in insertion order, which getAllColumnKeys keeps when listing sort choices.
     */
    private ArrayList<String> columnKeys;
    /**
     * Keys that can be shown as a column in the book list, in the same order they were found.
     */
    private ArrayList<String> booklistDisplayableColumnKeys;
    /**
     * Index 0 is the primary sort and indexes 1 and 2 the tie-breakers; sortByDir holds
     * SORT_DIR_ASC or SORT_DIR_DESC at the same index.
     */
    private String[] sortBy = new String[3];
    private int[] sortByDir = new int[3];
    /**
     * Set once getSortBy has read the preferences; later calls use the in-memory arrays only.
     */
    private boolean arraysLoaded = false;
    private String NONE;
    private String USERDEFINED1;
    private String USERDEFINED2;
    /**
     * Row 0 belongs to USERDEFINED1 and row 1 to USERDEFINED2; each holds up to three column keys,
     * and a null or NONE entry ends the list.
     */
    private String[][] userDefinedIndices;
    private int[][] userDefinedSortDir;
    private HashMap<String, Integer> keyToMenuId;
    private SparseArray<String> menuIdToKey;

    public static final String SORT_KEY = "SortBy";
    public static final String SORT_DIR = "SortDir";
    public static final String SORT_KEY2 = "SortBy2";
    public static final String SORT_DIR2 = "SortDir2";
    public static final String SORT_KEY3 = "SortBy3";
    public static final String SORT_DIR3 = "SortDir3";

    private static final String PREFS_FILE = "SortRules";

    public  static final int SORT_DIR_ASC = 1;
    public  static final int SORT_DIR_DESC = -1;



    /**
     * Stays null until getInitialInstance runs.
     */
    private static Sorter instance;

    // This is used for adding columns to the Sort menu. It allows them to be unique
    private static final int BASE_ID_FOR_CUSTOM_COLUMN_SORTS = 100;



    static public Sorter getInstance() {
        return instance;
    }

    /**
     * Each call replaces the shared instance, so state loaded by an earlier instance, such as
     * arraysLoaded, is lost.
     */
    static public Sorter getInitialInstance(Context context) {
        instance = new Sorter();
        instance.initializeColumnKeys(context);
        return instance;
    }


    public void initializeColumnKeys(Context context) {
        NONE = context.getString(R.string.internalKeyNone);
        // "User Defined" is a placeholder for the specific user defined names. These are
        // dynamically shown as the current names and the sort clause built accordingly.
        USERDEFINED1 = context.getString(R.string.internalKeyUserDefined1);
        USERDEFINED2 = context.getString(R.string.internalKeyUserDefined2);

        columnKeys = new ArrayList<>();
        booklistDisplayableColumnKeys = new ArrayList<>();
        columnKeysToNames = new HashMap<>();
        columnNamesToKeys = new HashMap<>();
        keyToMenuId = new HashMap<>();
        menuIdToKey = new SparseArray<>();
        // Per user-defined name, the actual columns and their direction
        userDefinedIndices = new String[2][3];
        userDefinedSortDir = new int[2][3];

        // Use the array structure to set up key to title mapping
        String[] keys = context.getResources().getStringArray(R.array.pref_autosort_choice_values);
        String[] titles = context.getResources().getStringArray(R.array.pref_autosort_choice_entries);
        TypedArray menuIds = context.getResources().obtainTypedArray(R.array.pref_autosort_choice_menu_ids);
        int i = 0;
        for (String title : titles) {
            String key = keys[i];
            int menuId = menuIds.getResourceId(i, 0);
            // If this isn't the default sort or user-defined (and hence no column), save the key
            //  for booklist display. Otherwise, add the key. addColumnKey skips the
            //  pubdate and date keys.
            if (menuId == R.id.menu_sort_custom_1) {
                // Fill in the name for user defined 1 now
                title = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort1);
            } else if (menuId ==  R.id.menu_sort_custom_2) {
                // Fill in the name for user defined 2 now
                title = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort2);
            } else {
                // The first four resource entries are never offered as book list columns.
                if (i > 3) {
                    booklistDisplayableColumnKeys.add(key);
                }
            }
            // The user-defined entries are registered too, under their current names, so their
            // menu items resolve back to their keys.
            addColumnKey(key,title,menuIds.getResourceId(i,0));
            i++;
        }
        // The TypedArray must be recycled once the ids are read.
        menuIds.recycle();
        // Now work through expanding categories and add them to the column index collection
        ArrayList<String> selected = AppSettings.getExpandingCategories(context);
        LinkedHashMap<String, String> labels = AppSettings.getAllGroupInfo(context);
        // Category menu ids start at 100 and rise only when a key is really added, so a skipped or
        // duplicate category leaves no gap.
        int baseMenuId = BASE_ID_FOR_CUSTOM_COLUMN_SORTS;
        for (String key : selected) {
            // A category already registered, or named pubdate or date, returns false and is
            // neither listed for the book list nor given an id.
            if (addColumnKey(key, labels.get(key), baseMenuId)) {
                booklistDisplayableColumnKeys.add(key);
                baseMenuId++;
            }
        }
    }

    /**
     * Returns true only for a new key; a repeat key keeps its first title and menu id.
     */
    private boolean addColumnKey(String key, String menuTitle, int menuId) {
        // The pubdate and date keys are not offered as sort columns
        if (key.equals("pubdate") || key.equals("date")) return false;
        if (!columnKeysToNames.containsKey(key)) {
            columnKeys.add(key);
            columnKeysToNames.put(key, menuTitle);
            // Two keys with the same title leave the name mapped to the later key.
            columnNamesToKeys.put(menuTitle, key);
            keyToMenuId.put(key, menuId);
            menuIdToKey.put(menuId, key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Index 0 refreshes the first user-defined sort and any other value the second, but only 0 and
     * 1 fit the arrays. The new name is mapped both ways, and the three stored column keys and
     * ascending flags are copied into the row for sortByToString to use.
     */
    public void updateUserDefinedSort(Context context, int index) {
        int resourceId;
        if (index == 0) {
            resourceId = R.string.pref_userDefinedSort1;
            String name = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort1);
            columnKeysToNames.put(USERDEFINED1, name);
            columnNamesToKeys.put(name, USERDEFINED1);
        } else {
            resourceId = R.string.pref_userDefinedSort2;
            String name = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort2);
            columnKeysToNames.put(USERDEFINED2, name);
            columnNamesToKeys.put(name, USERDEFINED2);
        }
        userDefinedIndices[index][0] = AppSettings.getUserDefinedSortKey(context, resourceId, 0);
        userDefinedIndices[index][1] = AppSettings.getUserDefinedSortKey(context, resourceId, 1);
        userDefinedIndices[index][2] = AppSettings.getUserDefinedSortKey(context, resourceId, 2);
        // Stored ascending flags become 1 (ascending) or -1 (descending), matching SORT_DIR_ASC
        // and SORT_DIR_DESC.
        userDefinedSortDir[index][0] = AppSettings.getUserDefinedSortIsAsc(context, resourceId, 0) ? 1 : -1;
        userDefinedSortDir[index][1] = AppSettings.getUserDefinedSortIsAsc(context, resourceId, 1) ? 1 : -1;
        userDefinedSortDir[index][2] = AppSettings.getUserDefinedSortIsAsc(context, resourceId, 2) ? 1 : -1;
    }

    public String getColumnName(String key) {
        return columnKeysToNames.get(key);
    }

    public String getKeyFromName(String name) {
        return columnNamesToKeys.get(name);
    }

    /**
     * An unknown key gets the NONE entry's menu id, so NONE must have been registered.
     */
    public int getSortMenuId(String name) {
        if (keyToMenuId.containsKey(name)) return keyToMenuId.get(name);
        // Fall back to default menu id
        return keyToMenuId.get(NONE);
    }

    public boolean isSortMenuId(int id) {
        // SparseArray returns null for an id it lacks, so only ids added by addColumnKey count.
        return menuIdToKey.get(id) != null;
    }

    public String getKeyFromMenuId(int menuId) {
        return menuIdToKey.get(menuId);
    }

    /**
     * With addCustom false, the two user-defined placeholders are left out and the rest keep their
     * order.
     */
    public String[] getAllColumnKeys(boolean addCustom) {
        ArrayList<String> sources = new ArrayList<>();
        for (String key : columnKeys){
            if (!addCustom) {
                if (key.equals(USERDEFINED1) || key.equals(USERDEFINED2)) continue;
            }
            sources.add(key);
        }

        return sources.toArray(new String[sources.size()]);
    }

    public ArrayList<String> getBooklistDisplayableKeys() {
        // A shallow copy, so callers can change the list without touching the catalogue.
        return (ArrayList<String>)booklistDisplayableColumnKeys.clone();
    }

    public boolean isNoneSort(String name) {
        return NONE.equals(name);
    }

    public boolean isUserDefinedSort(String name) {
        return USERDEFINED1.equals(name) || USERDEFINED2.equals(name);
    }

    /**
     * Choosing NONE changes nothing. Choosing the current primary key again flips its direction
     * when reverse is set, or resets it to the key's default otherwise. Any other key becomes the
     * primary sort and the older levels move down.
     */
    public void setSortBy(Context context, String key, boolean reverse) {
        Data.l(11, "Setting sort: key=%s, invert=%b", key, reverse);
        int defaultDirection = 1;
        // The log line above still runs for NONE.
        if (NONE.equals(key)) return;
        // If switching to a new column, the new default direction is either ascending or,
        // for dates and the read flag, descending
        if (!key.equals(context.getString(R.string.internalKeyTitle)) &&
                !key.equals(context.getString(R.string.internalKeyAuthors)) &&
                !key.equals(context.getString(R.string.internalKeySeries)) &&
                (key.equals(context.getString(R.string.internalKeyDateUpdatedCC)) ||
                        key.equals(context.getString(R.string.internalKeyDateAddedToCC)) ||
                        key.equals(context.getString(R.string.internalKeyDateReadCC)) ||
                        key.equals(context.getString(R.string.internalKeyDateAccessedCC)) ||
                        key.equals(context.getString(R.string.internalKeyDateCalibre)) ||
                        key.equals(context.getString(R.string.internalKeyDatePublished)) ||
                        key.equals(context.getString(R.string.internalKeyIsRead)))) {
            // Date keys and the read flag start descending, so the newest or read books come
            // first; all other keys start ascending.
            defaultDirection = -1;
        }

        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE).edit();
        // getSortBy also loads the arrays from preferences on first use, so the shift below works
        // on stored values.
        if (getSortBy(context).equals(key)) {
            // If the direction is being toggled, invert it
            if (reverse) {
                sortByDir[0] = -(sortByDir[0]);
            } else {
                sortByDir[0] = defaultDirection;
            }
            prefs.putInt(SORT_DIR, sortByDir[0]);
        } else {
            // Save the current value to the previous 2 keys
            for (int i = sortBy.length - 1; i > 0; i--) {
                sortBy[i] = sortBy[i-1];
                sortByDir[i] = sortByDir[i-1];
            }
            sortBy[0] = key;
            sortByDir[0] = defaultDirection;

            // Update prefs for all levels. There's no point in repeat sorts (i.e. 2 keys the same)
            // but they are harmless.
            prefs.putString(SORT_KEY3, sortBy[2]);
            prefs.putString(SORT_KEY2, sortBy[1]);
            prefs.putString(SORT_KEY, key);
            prefs.putInt(SORT_DIR3, sortByDir[2]);
            prefs.putInt(SORT_DIR2, sortByDir[1]);
            prefs.putInt(SORT_DIR, sortByDir[0]);
        }
        // apply writes the preferences in the background, while the in-memory arrays are already
        // updated.
        prefs.apply();
    }

    public int getSortDir(Context context) {
        // The direction arrays are filled as a side effect of getSortBy.
        if (!arraysLoaded) getSortBy(context);
        return sortByDir[0];
    }

    public String getSortBy(Context context) {
        if (!arraysLoaded) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE,Context.MODE_PRIVATE);
            try {
                // getString throws ClassCastException when the stored value is not a String, so
                // each level falls back to its default separately.
                sortBy[0] = prefs.getString(SORT_KEY, context.getString(R.string.internalKeyAuthors));
            } catch (Throwable ignored) {
                sortBy[0] = context.getString(R.string.internalKeyAuthors);
            }
            try {
                sortBy[1] = prefs.getString(SORT_KEY2, context.getString(R.string.internalKeyTitle));
            } catch (Throwable ignored) {
                sortBy[1] = context.getString(R.string.internalKeyTitle);
            }
            try {
                sortBy[2] = prefs.getString(SORT_KEY3, context.getString(R.string.internalKeyTitle));
            } catch (Throwable ignored) {
                sortBy[2] = context.getString(R.string.internalKeyTitle);
            }
            // With nothing stored, every level starts ascending, giving authors, then title, then
            // title.
            sortByDir[0] = prefs.getInt(SORT_DIR, SORT_DIR_ASC);
            sortByDir[1] = prefs.getInt(SORT_DIR2, SORT_DIR_ASC);
            sortByDir[2] = prefs.getInt(SORT_DIR3, SORT_DIR_ASC);
            arraysLoaded = true;
        }

        return sortBy[0];
    }

    /**
     * Returns one clause fragment that already ends in its direction. A key that matches nothing
     * and does not start with # falls back to title_sort.
     */
    private String sortByToString(Context context, String sortBy, int dir, boolean checkUserDefined) {
        // Title sort unless one of the options below matches
        String field = "title_sort";
        if (sortBy.equals(context.getString(R.string.internalKeySeries))) {
            field = "series_sort";
            // Series needs two columns: for series desc the result is "series_sort DESC,
            // series_index DESC", the second direction being added at the end.
            field += dir == SORT_DIR_ASC ? " ASC, " : " DESC, ";
            field += "series_index";
        } else {
            if (sortBy.equals(context.getString(R.string.internalKeyAuthors))) {
                field = "author_sort";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDateUpdatedCC))) {
                field = "date_changed";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDateAddedToCC))) {
                field = "date_added_to_cc";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDateReadCC))) {
                field = "last_read_date";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDateAccessedCC))) {
                field = "date_accessed";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDateCalibre))) {
                field = "calibre_date";
            } else if (sortBy.equals(context.getString(R.string.internalKeyDatePublished))) {
                field = "pubdate";
            } else if (!sortBy.equals(context.getString(R.string.internalKeyTitle))) {
                if (sortBy.equals(context.getString(R.string.internalKeyIsRead))) {
                    field = "is_read";
                } else {
                    if (sortBy.equals(USERDEFINED1)) {
                        field = "";
                        // The nested calls pass false, so a user-defined key inside a user-defined
                        // list does not expand again and falls back to title_sort ASC.
                        if (checkUserDefined) {
                            for (int i = 0; i < 3; i++) {
                                if (userDefinedIndices[0][i] == null) break;
                                if (NONE.equals(userDefinedIndices[0][i])) break;
                                if (i > 0)
                                    field += ", ";
                                // Each column uses its own stored direction; example: authors asc
                                // then title desc gives "author_sort ASC, title_sort DESC".
                                field += sortByToString(context, userDefinedIndices[0][i], userDefinedSortDir[0][i], false);
                            }
                        }
                        // An empty or unset list still yields a valid clause.
                        if (field.length() == 0) field = "title_sort ASC";
                        // The per-column directions are already part of the clause
                        return field;
                    } else if (sortBy.equals(USERDEFINED2)) {
                        field = "";
                        if (checkUserDefined) {
                            for (int i = 0; i < 3; i++) {
                                if (userDefinedIndices[1][i] == null) break;
                                if (NONE.equals(userDefinedIndices[1][i])) break;
                                if (i > 0)
                                    field += ", ";
                                field += sortByToString(context, userDefinedIndices[1][i], userDefinedSortDir[1][i], false);

                            }
                        }
                        if (field.length() == 0) field = "title_sort ASC";
                        return field;
                    } else {
                        // Special case of # categories. They are something like #vocabulary.
                        try {
                            // A # category sorts by the first sorted category name linked to each
                            // book; doubled quotes keep the group name inside the SQL string
                            // literal.
                            if (sortBy.startsWith("#")) {
                                field = "(SELECT cat_name_sort FROM Categories, cat_books_link " +
                                        "WHERE cat_group = \"" + sortBy.replace("\"", "\"\"") + "\" " +
                                        "AND cat_id=cbl_category " +
                                        "AND cbl_book = id " +
                                        "ORDER BY cat_name_sort)";
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
        // Only the plain single-column cases reach this line; the user-defined branches have
        // already returned.
        field += dir == SORT_DIR_ASC ? " ASC" : " DESC";
        return field;
    }

    /**
     * With the default levels the result is "author_sort ASC,title_sort ASC,title_sort ASC";
     * repeated columns are harmless.
     */
    public String getOrderBy(Context context) {
        // Called only to make sure the arrays are loaded before they are read directly.
        getSortBy(context);
        // Series is the only one that requires and auxiliary field for sorting, so it is done
        // in the method to facilitate generating the text.
        String orderBy = sortByToString(context, sortBy[0], sortByDir[0], true);
        orderBy += "," + sortByToString(context, sortBy[1], sortByDir[1], true);
        orderBy += "," + sortByToString(context, sortBy[2], sortByDir[2], true);

        return orderBy;
    }
}
