/*
 * Builds a JSON object describing one book from the local Calibre database managers and the
 * current cloud provider: the fixed metadata fields, an optional cover thumbnail, and a
 * "user_metadata" object with one entry per custom column. Every value goes through putJson, which
 * turns null into JSONObject.NULL and logs instead of throwing. Composite columns are first stored
 * with a null value and filled in a second pass only when as_array is set, either from the
 * database's composite record or from the book's metadata.opf fetched through the provider. When a
 * Handler is passed, staleness and fetch errors are also shown to the user through it.
 */
package com.torbeto.cclibrary.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.GetMetadataFromOPF;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalibreToJson {
    /**
     * A null value is stored as JSONObject.NULL so the key still appears in the output; any
     * exception from put is logged and the key is left as it was.
     */
    private static void putJson(JSONObject json, String key, Object value) {
        try {
            if (value == null)
                json.put(key, JSONObject.NULL);
            else
                json.put(key, value);
        } catch (Throwable tr) {
            Data.l("exception on field " + key, tr);
        }
    }
    /**
     * Copies every item the database returns for the book from the named table into an array
     * stored under the table's own name, so "tags" produces the key "tags".
     */
    private static void addNonCustomMultiple(CalibreDbManager db, int book_id, JSONObject book, String table) {
        ArrayList < String > al = db.getAllItemsForBook(book_id, table);
        JSONArray ja = new JSONArray();
        for (String s : al) {
            ja.put(s);
        }
        putJson(book, table, ja);
    }
    /**
     * Each map entry becomes a string field of a nested object; a null map still yields an empty
     * object under the field.
     */
    private static void putHashMap(JSONObject book, String field, HashMap < String, String > map) {
        JSONObject jo = new JSONObject();
        if (map != null) {
            for (String key : map.keySet()) {
                putJson(jo, key, map.get(key));
            }
        }
        putJson(book, field, jo); // put even if empty
    }
    /**
     * Always logs; only when a handler is given does it post two UI tasks in order: a checkable
     * explanation dialog on the activity with a FAQ link, then a long toast with the same title.
     */
    private static void notifyUserIfStale(final int id, Handler handler,
                                          final CloudBookDetails activity) {
        Data.l("Book %d is stale", id);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new CheckableExplanationDialog()
                        .show(activity,
                            R.string.calibreMetadataStaleTitle,
                            R.string.calibreMetadataStaleSummary,
                            "staleCloudMetadata",
                            R.string.faq, "http://faq.example/index.php?solution_id=1051",
                            android.R.string.ok, null, 0, null);
                }
            });
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CCApplication.getAppContext(),
                        R.string.calibreMetadataStaleTitle,
                        Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Turns a "yyyy-MM-dd HH:mm:ss[.fraction]..." string into ISO form by dropping the first
     * dot-and-digits run and replacing the space at index 10 with 'T', e.g. "yyyy-MM-dd
     * HH:mm:ss.SSS+00:00" becomes "yyyy-MM-ddTHH:mm:ss+00:00".
     */
    private static String toISODate(String initial) {
        // Null, short or space-less strings are returned unchanged; the length check also keeps
        // the regionMatches and substring(11) calls in range.
        if (initial == null || initial.length() < 12)
            return initial;
        if (!initial.regionMatches(10, " ", 0, 1))
            return initial;
        initial = initial.replaceFirst("\\.\\d+", "");
        String s = String.format("%sT%s",
            initial.substring(0, 10),
            initial.substring(11, initial.length()));
        return s;
    }
    /**
     * Overload without UI feedback: with a null handler and activity, staleness and composite
     * fetch errors are only logged.
     */
    public static JSONObject calibreToJson(int book_id, boolean need_cover,
                                           boolean as_array) {
        return calibreToJson(book_id, need_cover, as_array, null, null);
    }
    /**
     * Returns null only when the cover manager, the database manager or the current provider is
     * unavailable; otherwise an object is returned even if some fields failed and were skipped.
     * need_cover adds "thumbnail", and as_array enables filling composite column values.
     */
    public static JSONObject calibreToJson(int book_id, boolean need_cover,
                                           boolean as_array,
                                           Handler handler, CloudBookDetails activity) {
        CoverDbManager cdb = CoverDbManager.getInstance();
        CalibreDbManager db = CalibreDbManager.getInstance();
        CloudAPI provider = CloudAPIBase.getCurrentProvider();
        if (cdb == null || db == null || provider == null)
            return null;
        JSONObject json = new JSONObject();
        // next get the simple data
        ArrayList < String > al1 = db.getAuthorsForBook(book_id);
        JSONArray ja = new JSONArray();
        for (String s : al1) {
            ja.put(s);
        }
        putJson(json, "authors", ja);
        CalibreDbManager.SimpleBookMetadata sbm =
            db.getSimpleBookMetadata(book_id);
        putJson(json, "application_id", book_id);
        putJson(json, "title", sbm.title);
        putJson(json, "title_sort", sbm.title_sort);
        putJson(json, "timestamp", toISODate(sbm.timestamp));
        putJson(json, "publisher", sbm.publisher);
        putJson(json, "pubdate", toISODate(sbm.pubdate));
        putJson(json, "series_index", sbm.series_index);
        putJson(json, "author_sort", sbm.author_sort);
        putJson(json, "uuid", sbm.uuid);
        putJson(json, "last_modified", toISODate(sbm.last_modified));
        putJson(json, "comments", sbm.comments);
        putJson(json, "series", sbm.series);
        // The series sort known to MetadataManager takes priority; the database's own series_sort
        // is used only when that lookup returns null.
        String series_sort = MetadataManager.getInstance().getSeriesSort(sbm.series);
        if (series_sort == null)
            series_sort = sbm.series_sort;
        putJson(json, "_series_sort_", series_sort);
        Integer rating = db.getRatingForBook(book_id, "rating");
        putJson(json, "rating",
            rating);
        putHashMap(json, "author_link_map",
            db.getAuthorLinks(book_id));
        putHashMap(json, "author_sort_map",
            db.getAuthorSorts(book_id));
        putHashMap(json, "identifiers",
            db.getIdentifiers(book_id));
        // Also need the tags and languages
        addNonCustomMultiple(db, book_id, json,
            "tags");
        addNonCustomMultiple(db, book_id, json,
            "languages");
        // Cover bytes come from the cover cache first, then from cover.jpg in the book's folder
        // through the provider (resized and cached with the current time), and finally from the
        // bundled placeholder image.
        if (need_cover) {
            CoverBitmapUtilities util = new CoverBitmapUtilities();
            byte[] cover_bytes = null;
            CoverDbManager.GetCoverBytesResult res =
                cdb.getCoverBytes(book_id);
            if (res == null) {
                String book_path = db.getPathForBook(book_id);
                File dir = new File(book_path);
                File cover = new File(dir, "cover.jpg");
                String cover_path = cover.getPath();
                try {
                    cover_bytes = provider.getFile(cover_path);
                    CoverBitmapUtilities.ResizeCoverBytesBitmapResult res1 =
                        util.resizeCoverBytesBitmap(cover_bytes);
                    // Only a successful resize is cached and replaces the downloaded bytes; if
                    // resizing yields null, the unresized provider bytes are still used for the
                    // thumbnail.
                    if (res1.coverBytes != null) {
                        cdb.setCoverBytes(book_id, res1.coverBytes, System.currentTimeMillis());
                        cover_bytes = res1.coverBytes;
                    }
                } catch (Throwable tr) {
                    // A failed download leaves cover_bytes null, which makes the placeholder below
                    // take over.
                    Log.d("ThorwError", "" + tr.getMessage());
                }
            } else {
                cover_bytes = res.coverBytes;
            }
            if (cover_bytes == null) {
                Bitmap bitmap =
                    BitmapFactory.decodeResource(CCApplication.getAppContext().getResources(),
                        R.drawable.cs_placeholder_image);
                cover_bytes = util.bitmapToBytes(bitmap);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // don't allocate space for the bitmap
            BitmapFactory.decodeByteArray(cover_bytes, 0, cover_bytes.length, options);
            // now get the image dimensions in w x h
            int w = options.outWidth;
            int h = options.outHeight;
            // The thumbnail is a three-element array: width, height, then the Base64 text of the
            // same bytes whose bounds were measured.
            JSONArray ja_cover = new JSONArray();
            ja_cover.put(w);
            ja_cover.put(h);
            String cover_b64 =
                Base64.encodeToString(cover_bytes, Base64.DEFAULT);
            ja_cover.put(cover_b64);
            putJson(json, "thumbnail", ja_cover);
        }
        // Each custom column's metadata is copied, given this book's "#value#" and "#extra#", and
        // added to new_cc under the same key.
        JSONObject json_cc = db.getAllCustomColumnMetadata();
        // Composite columns are collected here and their values filled in
        // afterwards; until then their value is null
        HashMap<String, JSONObject> composite_map = new HashMap<>();
        JSONObject new_cc = new JSONObject();
        Iterator < String > iter = json_cc.keys();
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                JSONObject jo = json_cc.optJSONObject(key);
                String str = jo.toString();
                // if a new object instance isn't used the code below will mess up json_cc
                jo = new JSONObject(str);
                if (!key.endsWith("_index") ||
                    !jo.isNull("colnum")) {
                    // skip the index fields unless they are real custom columns
                    String datatype = jo.optString("datatype", "ERROR");
                    // The original is_multiple object is kept as "is_multiple2"; "is_multiple" is
                    // then replaced by null when that object is empty or by its "cache_to_list"
                    // string, and is_multi records which. A missing is_multiple object throws, and
                    // the catch below drops only this column.
                    JSONObject is_multiple = jo.getJSONObject("is_multiple");
                    putJson(jo, "is_multiple2", is_multiple);
                    boolean is_multi;
                    if (is_multiple.length() == 0) {
                        putJson(jo, "is_multiple", null);
                        is_multi = false;
                    } else {
                        String s4 = is_multiple.getString("cache_to_list");
                        putJson(jo, "is_multiple", s4);
                        is_multi = true;
                    }
                    putJson(jo, "#extra#", null);
                    // Datatypes not listed here leave "#value#" unset, but the column is still
                    // added to new_cc.
                    switch (datatype) {
                        case "enumeration":
                        case "text": {
                            ArrayList<String> al = db.getAllItemsForBook(book_id, key);
                            // Multi-valued columns get all items as an array; single-valued ones
                            // get the first item, or null when the book has none.
                            if (is_multi)
                                putJson(jo, "#value#", new JSONArray(al));
                            else if (al.size() == 0)
                                putJson(jo, "#value#", null);
                            else {
                                putJson(jo, "#value#", al.get(0));
                            }
                        }
                        break;
                        case "series": {
                            ArrayList<String> al = db.getAllItemsForBook(book_id, key);
                            if (al.size() == 0)
                                putJson(jo, "#value#", null);
                            else {
                                String series = al.get(0);
                                putJson(jo, "#value#", series);
                                // The custom series index goes into "#extra#" only when the book
                                // has a value in this series column.
                                Float index =
                                    db.getCustomSeriesIndexForBook(book_id, key);
                                putJson(jo, "#extra#", index);
                            }
                        }
                        break;
                        case "composite": {
                            // cannot do composites here as they may need to
                            // come from the metadata.opf file
                            composite_map.put(key, jo);
                            putJson(jo, "#value#", null);
                        }
                        break;
                        case "comments": {
                            String s = (String) db.getNonNormalizedStringColumnValue(book_id,
                                key);
                            putJson(jo, "#value#", s);
                        }
                        break;
                        case "rating": {
                            Integer r = db.getRatingForBook(book_id, key);
                            putJson(jo, "#value#", r);
                        }
                        break;
                        case "int": {
                            // The casts here and in the float, bool, comments and datetime cases
                            // expect the database to return that exact type; a ClassCastException
                            // is caught per column and drops only that column.
                            Integer i = (Integer)
                                db.getNonNormalizedStringColumnValue(book_id,
                                    key);
                            putJson(jo, "#value#", i);
                        }
                        break;
                        case "float": {
                            Float f = (Float)
                                db.getNonNormalizedStringColumnValue(book_id,
                                    key);
                            putJson(jo, "#value#", f);
                        }
                        break;
                        case "bool": {
                            Integer i = (Integer)
                                db.getNonNormalizedStringColumnValue(book_id,
                                    key);
                            // Bool columns are stored as integers: null stays null, 0 becomes
                            // false and any other value true.
                            if (i == null) {
                                putJson(jo, "#value#", null);
                            } else if (i.equals(0)) {
                                putJson(jo, "#value#", false);
                            } else {
                                putJson(jo, "#value#", true);
                            }
                        }
                        break;
                        case "datetime": {
                            String s = (String)
                                db.getNonNormalizedStringColumnValue(book_id,
                                    key);
                            // A missing datetime is written as the string "None" rather than JSON
                            // null, unlike the other datatypes.
                            if (s == null)
                                putJson(jo, "#value#", "None");
                            else {
                                s = toISODate(s);
                                putJson(jo, "#value#", s);
                            }
                        }
                        break;
                    }
                    putJson(new_cc, key, jo); // and add to the users metadata
                }
            } catch (Throwable tr) {
                // A failure on one column is logged and that column is left out; the loop
                // continues with the next key.
                Data.l("converting custom column to json", tr);
            }
        }
        // The objects in composite_map are the same instances already placed in new_cc, so setting
        // "#value#" on them here updates the output; without as_array composites stay null.
        if (as_array && composite_map.size() > 0) {
            // we have some composite columns - fix their values.
            try {
                JSONObject jo_composite =
                    db.getCompositesForBook(book_id);
                if (jo_composite == null) {
                    // No composite values in the metadata.db: read them from the metadata.opf
                    HashSet<Integer> stale_books = db.getBooksWithStaleMetadataOpf();
                    Data.l("book has composites");
                    String book_path = db.getPathForBook(book_id);
                    File dir = new File(book_path);
                    if (stale_books.contains(book_id)) {
                        notifyUserIfStale(book_id, handler, activity);
                    }
                    File opf = new File(dir, "metadata.opf");
                    String opf_path = opf.getPath();
                    // A failed download throws into the outer catch, which logs, shows the error
                    // toast and leaves every composite null.
                    byte[] opf_bytes = provider.getFile(opf_path);
                    GetMetadataFromOPF opf2 = new GetMetadataFromOPF();
                    opf2.getMetadata(opf_bytes);
                    JSONObject jo_user_metadata =
                        opf2.getJSONObject("user_metadata");
                    if (jo_user_metadata != null) {
                        // we found a metadata.opf with user metadata.
                        // We take only the values ...
                        for (String key : composite_map.keySet()) {
                            JSONObject jo = composite_map.get(key);
                            if (jo != null) {
                                // Only columns that also appear in the OPF's user_metadata are
                                // updated; getString throws if an entry lacks "#value#", which
                                // stops the remaining composites through the outer catch.
                                JSONObject jo_md = jo_user_metadata.optJSONObject(key);
                                if (jo_md != null) {
                                    String s = jo_md.getString("#value#");
                                    jo.put("#value#", s);
                                }
                            }
                        }
                    }
                } else {
                    // To detect staleness, compare the "last_modified" in the
                    // composites to the last_modified in the metadata.db
                    String s1 = null;
                    String s2 = null;
                    try {
                        // date with microseconds
                        SimpleDateFormat sdf1 = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss.SSSSSSZ");
                        // date without fractional seconds
                        SimpleDateFormat sdf2 = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ssZ");
                        // Both dates are reformatted to second precision before comparing; a '.'
                        // after the first character selects the pattern with fractional digits,
                        // and any parse failure or null date sets s2 to null.
                        String dbdate = db.getLastModifiedDate(book_id);
                        if (dbdate.lastIndexOf('.') > 0) {
                            Date date1 = sdf1.parse(dbdate);
                            s1 = sdf2.format(date1.getTime());
                        } else
                        { // no microseconds
                            Date date1 = sdf2.parse(dbdate);
                            s1 = sdf2.format(date1.getTime());
                        }
                        String composite_date = jo_composite.optString("last_modified", "");
                        if (composite_date.lastIndexOf('.') > 0) {
                            Date date1 = sdf1.parse(composite_date);
                            s2 = sdf2.format(date1.getTime());
                        } else
                        { // no microseconds
                            Date date1 = sdf2.parse(composite_date);
                            s2 = sdf2.format(date1.getTime());
                        }
                    } catch (Throwable tr) {
                        s2 = null;
                    }
                    // The book counts as stale when either date failed to parse or the reformatted
                    // strings differ; the composite values are filled in either way.
                    if (s2 == null || s1 == null ||
                        !(s2.equals(s1))) {
                        notifyUserIfStale(book_id, handler, activity);
                    }
                    for (String key : composite_map.keySet()) {
                        JSONObject jo = composite_map.get(key);
                        if (jo != null) {
                            // optString returns an empty string for a key absent from the
                            // composite record, so such columns get "" rather than null.
                            String s = jo_composite.optString(key);
                            jo.put("#value#", s);
                        }
                    }
                }
            } catch(Throwable tr) {
                Data.l("Failed to fetch composites metadata.opf", tr);
                // Without a handler the failure is only logged; composites not yet filled keep
                // their null value.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CCApplication.getAppContext(),
                                R.string.errorFetchingCustomColumnMetadata,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        putJson(json, "user_metadata", new_cc);
        return json;
    }
}
