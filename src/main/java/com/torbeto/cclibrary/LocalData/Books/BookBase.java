package com.torbeto.cclibrary.LocalData.Books;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Abstract representation of a book that aims to have all the display capability of a book
 * without needing to download the entire book into memory. Many values can be calculated from
 * the book's metadata.
 */
public abstract class BookBase {

    /**
     * Null means series_index has not been read yet.
     */
    private Double seriesIndexCache;

    // Cache of the decoded thumbnail bytes.
    private SoftReference<byte[]> coverBytes = new SoftReference<>(null);

    /**
     * Shared by all books, and 0 until initialiseBitmapSizes runs.
     */
    private static int maxListThumbnailDimension;
    /**
     * These are soft caches. The VM may clear them under memory pressure, and they are then
     * rebuilt from getMetadata.
     */
    private SoftReference<JSONObject> customMetadata = new SoftReference<>(null);
    private SoftReference<String> concatenatedAuthors = new SoftReference<>(null);
    /**
     * Held strongly, unlike the soft caches.
     */
    private String[] allAuthors;
    private SoftReference<String> formattedSeries = new SoftReference<>(null);
    /**
     * Shared by all books. It gives the yyyy-MM-dd form used for date search values.
     */
    private static SimpleDateFormat searchingDateFormatter = new SimpleDateFormat ("yyyy-MM-dd", Locale.US);


    public BookBase() {
    }

    /** Initialise the sizes of the bitmaps we will need to load */
    public static void initialiseBitmapSizes(Context c) {
        maxListThumbnailDimension = AppSettings.getThumbnailSize(c);
    }

    // Stuff that will differ between subclasses.
    /** Returns the book's metadata as a JSONObject. */
    public abstract JSONObject getMetadata();
    public abstract String getDateCCMetadataChanged();
    public abstract String getDateAddedToCC();
    public abstract String getLastModDate();
    public abstract String getListOfFormats();
    public abstract String getLastReadDate();
    public abstract String getAccessedDate();
    public abstract Boolean getIsRead();




    // user_metadata is a JSONObject with an element for each custom column.
    // Each custom column value is itself a JSONObject that has metadata items.
    /** Fetch the JSONObject of user_metadata from the metadata */
    public JSONObject getCustomMetadata() {
        JSONObject cm = customMetadata.get();

        try {
            if (cm == null) {
                cm = getMetadata().getJSONObject("user_metadata");

                // Save in a soft reference
                customMetadata = new SoftReference<JSONObject>(cm);
            }
        } catch (JSONException e) {
            // A failure is not cached, so the next call reads the metadata again. The empty object
            // lets callers iterate without a null check.
            Data.l("getCustomMetadata: failed to get user_metadata", e);
            cm = new JSONObject();
        }


        return cm;
    }

    /** Return the lpath value in the metadata, which is the filename relative to the book store. */
    public String getLpath () {
        return getMetadata().optString("lpath", "error fetching lpath");
    }

    /** Finds the absolute file path of this book. */
    public String getFullPath(Context c) {
        String lpath = getLpath();

        // With no '.' in lpath, lastIndexOf gives -1 and the whole lpath becomes the extension.
        final String extension = lpath.substring(lpath.lastIndexOf('.') + 1);
        return FileManager.getStorageFolderForExtension(c, extension) + lpath;
    }



    /** Returns the book's title */
    public String getTitle() {
        return getMetadata().optString("title", "error: title not in metadata");
    }

    /** returns the book's publisher, or "" if not set */
    public String getPublisher() {
        // isNull is true for both a missing key and a JSON null, so either gives "". The optString
        // fallback below only acts as a guard.
        if (getMetadata().isNull("publisher"))
            return "";
        else
            return getMetadata().optString("publisher", "error: publisher not in metadata").trim();
    }

    public String[] getTags() {
        String[] tags;

        try {
            // A missing or null tags entry gives an empty array.
            final JSONArray tagj = getMetadata().getJSONArray("tags");
            tags = new String[tagj.length()];

            for (int i=0; i < tagj.length(); i++) {
                tags[i] = tagj.optString(i);
            }

        } catch (JSONException e) {
            Data.l("JSON Error getting tags array.", e);
            tags = new String[0];

        }
        return tags;
    }

    public String[] getLanguages() {
        String[] languages;
        try {
            // A missing or null languages entry gives an empty array, without logging.
            final JSONArray langs = getMetadata().getJSONArray("languages");
            languages = new String[langs.length()];
            for (int i=0; i < langs.length(); i++) {
                languages[i] = langs.optString(i);
            }
        } catch (JSONException e) {
            languages = new String[0];
        }
        return languages;
    }

    // This returns the identifiers in a simple key/value format to avoid me needing to make  a list of Identifier items
    public HashMap<String, String> getIdentifiers () {
        JSONObject allIds;
        HashMap<String, String> ids = new HashMap<>();
        try {
            // Entries read before a failure stay in the returned map.
            allIds = getMetadata().getJSONObject("identifiers");
            final Iterator<String> it = allIds.keys();
            while (it.hasNext()) {
                final String type = it.next();
                final String value = allIds.getString(type);
                ids.put(type, value);
            }
        } catch (JSONException e) {
            Data.l("getIdentifiers JSON exception ");
        }

        return ids;


    }

    /** Gets the series that is used for sorting - that is, the _series_sort_ value if set, or the
     * series name if not.
     * @return the series sort name, or "" if no series is set.
     */
    public String getSeriesForSort() {
        if (getSeries().length() == 0) {
            return "";
        } else {
            // The series name is the fallback when _series_sort_ is missing.
            return getMetadata().optString("_series_sort_", getSeries());
        }
    }



    /** Returns the series name. */
    public String getSeries() {
        if (getMetadata().isNull("series"))
            return "";
        else
            return getMetadata().optString("series", "error: series not in metadata");
    }

    public String getTitleSort () {
        if (getMetadata().isNull("title_sort"))
            return "";
        else
            return getMetadata().optString("title_sort", "error: title sort not in metadata");
    }

    /** Returns the author sort string - this seems to sometimes differ from the authors list too. */
    public String getAuthorSort () {
        if (getMetadata().isNull("author_sort"))
            return "";
        else
            return getMetadata().optString("author_sort", "error: series not in metadata");
    }

    /** Returns the number of the book in the series (always use getSeries() to get the series name)
     * this can be 1.5 if there are omnibus editions.
     */
    public double getSeriesIndex() {
        // Read once and kept for the life of the object. A missing or non-numeric series_index
        // gives 0.
        if (seriesIndexCache == null) {
            seriesIndexCache = getMetadata().optDouble("series_index", 0);
        }
        return seriesIndexCache;
    }

    private String formatSeriesIndex(Double i) {
        // Whole numbers use the integer pattern, so 3.0 shows as "3". A value such as 1.5 goes
        // through "%.2f".
        if (i.intValue() == i.doubleValue())
            return Data.formatString("%d", i.intValue());
        else
            return Data.formatString("%.2f", i.doubleValue());
    }

    public String getFormattedSeries() {
        String fs = formattedSeries.get();
        if (fs == null) {
            String seriesName = getSeries();
            // Example: series "Name" with index 2.0 gives "Name [2]". No series gives "", which is
            // cached too.
            if (seriesName.length() > 0)
                fs = Data.formatString("%s [%s]", seriesName, formatSeriesIndex(getSeriesIndex()));
            else
                fs = "";
            formattedSeries = new SoftReference<>(fs);
        }
        return fs;
    }

    /** Returns all authors as a single string, joined by ampersands. If the total length of all the
     * author names exceeds the given length only as many authors as possible will have their names
     * shown, with an ellipsis instead
     */

    private static final int DEFAULT_MAX_CONCATENATED_AUTHORS_LENGTH = 100000000;
    private String getAuthorsConcatenated(final String[] tempAuthors, int maxLength) {
        // The default value I set just means "as long as you like"

        if(maxLength == 0)
            maxLength = DEFAULT_MAX_CONCATENATED_AUTHORS_LENGTH;


        // overall length of the author names (without separators) accepted so far

        int accumulatedLength = 0, lastAcceptedAuthor = 0;
        // The first author is always taken whatever its length. Example with maxLength 8 and names
        // of lengths 3, 3 and 2: the first is taken (3), the second gives 3 + 0 + 3 = 6 < 8 and is
        // taken, the third gives 6 + 3 + 2 = 11 and stops the loop, so the result is "A & B & …".
        while (lastAcceptedAuthor < tempAuthors.length) {
            int newLength = accumulatedLength;


            if (lastAcceptedAuthor > 0) {
                newLength += (3 * (lastAcceptedAuthor - 1));// &-sign
            }
            newLength += tempAuthors[lastAcceptedAuthor].length();

            if (lastAcceptedAuthor <= 0 || newLength < maxLength) {

                accumulatedLength += tempAuthors[lastAcceptedAuthor].length();
                lastAcceptedAuthor++;
            } else {
                break;
            }
        }

        String list;

        // An empty array also lands here and joins to "".
        if (lastAcceptedAuthor == tempAuthors.length) {
            list = TextUtils.join(" & ", tempAuthors);
        } else {
            list = TextUtils.join(" & ", Arrays.copyOfRange(tempAuthors, 0, lastAcceptedAuthor))
                    + " & …";
        }


        return list;
    }

    /** Returns the names of all the authors, truncated to fit in the predefined maximum string
     * length.
     * @param authorArray a JSON array of all the names who worked on this book.
     */
    public String getAuthorsConcatenated(final JSONArray authorArray) {
        return getAuthorsConcatenated(JSONUtilities.JSONStringArrayToArray(authorArray), DEFAULT_MAX_CONCATENATED_AUTHORS_LENGTH);
    }

    /** Returns the names of all the authors, truncated to fit in the given maximum string
     * length.
     */
    public String getAuthorsConcatenated(int maxLength) {
        // The cached string is reused whatever maxLength is passed, until the soft reference is
        // cleared.
        String ca = concatenatedAuthors.get();
        if (ca == null) {
            ca = getAuthorsConcatenated(getAuthorsAsArray(), maxLength);
            concatenatedAuthors = new SoftReference<String>(ca);
        }
        return ca;
    }

    /** Returns the names of all the authors, truncated to fit in the predefined maximum string
     * length.
     */
    public String getAuthorsConcatenated() {
        return getAuthorsConcatenated(DEFAULT_MAX_CONCATENATED_AUTHORS_LENGTH);
    }



    public String[] getAuthorsAsArray() {
        if (allAuthors == null) {
            // The placeholder is set first, so a failed read leaves it in place and cached. The
            // metadata is not read again for this object.
            allAuthors = new String[] {"Error: authors not in metadata"};
            try {
                allAuthors = JSONUtilities.JSONStringArrayToArray(getMetadata().getJSONArray("authors"));

            } catch (JSONException e) {
                Data.l("Error: authors not in metadata", e);
            }
        }

        return allAuthors;
    }

    /** Returns a hashmap that maps author names to author sort names. */
    public HashMap<String, String> getAuthorSortMap() {
        final HashMap<String, String> tempAuthors = new HashMap<String, String>();
        try {
            // If reading fails part-way, the entries read so far are kept and the identity
            // fallback below is skipped.
            final JSONObject tempJSONAuthors = getMetadata().getJSONObject("author_sort_map");

            final Iterator<String> it = tempJSONAuthors.keys();
            while (it.hasNext()) {
                final String n = it.next();
                tempAuthors.put(n, tempJSONAuthors.getString(n));
            }

        } catch (JSONException e) {
            Data.l("getAuthorSortMap JSON exception ", e);
        }

        // If no sort map was found, map each author to itself.
        if (tempAuthors.size() == 0) {
            for (final String a : getAuthorsAsArray())
                tempAuthors.put(a, a);
        }

        return tempAuthors;
    }

    public HashMap<String, String> getAuthorLinkMap () {
        final HashMap<String, String> tempLinks = new HashMap<String, String>();
        try {
            final JSONObject linkObj = getMetadata().getJSONObject("author_link_map");
            Iterator<String> i = linkObj.keys();
            while (i.hasNext()) {
                final String author = i.next();
                String link = linkObj.getString(author);
                // Authors with an empty link are left out of the map.
                if (link != null && link.length() > 0) {
                    tempLinks.put(author, linkObj.getString(author));
                }
            }

        } catch (JSONException e) {
            Data.l("getAuthorSortMap JSON exception ", e);
        }
        return tempLinks;
    }

    /** Returns the UUID of this book from its metadata. */
    public String getUuid () {
        return getMetadata().optString("uuid", "error fetching UUID");

    }

    public Spanned getFormattedValue(final Context context, final String fieldName, final String origFormat, final String argString) {

        // A leading '#' marks a custom column label.
        if (fieldName.startsWith("#")) {
            final Spanned fcc = formatCustomColumn(context, fieldName);
            return (fcc == null) ? new SpannedString("") : fcc;
        } else {
            // Non-custom field names are formatted by BookFieldFormatters.
            return BookFieldFormatters.formatField(fieldName, this, origFormat, argString);
        }
    }

    private JSONArray getJSONArray (JSONObject parentObject, String elementName) {
        try {
            return parentObject.getJSONArray(elementName);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private JSONObject getCustomColumnMetadata (String columnName, JSONObject fullMetadata) {
        try {
            return fullMetadata.getJSONObject(columnName);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }



    public SearchableValues getSearchableColumns() {

        // Text values are arrays so that multi-valued fields match per element. Ratings are halved
        // to the 0–5 scale, and dates are reduced to yyyy-MM-dd by searchingDateFormatter.
        final SearchableValues values = new SearchableValues();
        values.put("authors", new SearchableValue(SearchableValue.TEXT_TYPE, getAuthorsAsArray(), null, null));
        values.put("publisher", new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(getPublisher()), null, null));
        values.put("title", new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(getTitle()), null, null));
        values.put("series", new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(getSeries()), null, null));
        values.put("rating", new SearchableValue(SearchableValue.NUMBER_TYPE, null, (double) getRating(), null));
        values.put("series_index", new SearchableValue(SearchableValue.NUMBER_TYPE, null, getSeriesIndex(), null));
        values.put("tags", new SearchableValue(SearchableValue.TEXT_TYPE, getTags(), null, null));
        values.put("comments", new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(Html.fromHtml(getComments()).toString()), null, null));
        values.put("languages", new SearchableValue(SearchableValue.TEXT_TYPE, getLanguages(), null, null));

        // A missing pubdate comes back as "Date not found", which parseDate cannot read, so no
        // entry is added.
        Date timestamp = parseDate(getPublicationDate());
        if (timestamp != null)
            values.put("pubdate", new SearchableValue(SearchableValue.DATE_TYPE, null, null, searchingDateFormatter.format(timestamp)));
        timestamp = parseDate(getDate());
        if (timestamp != null)
            values.put("date", new SearchableValue(SearchableValue.DATE_TYPE, null, null, searchingDateFormatter.format(timestamp)));


        final JSONObject customMetadata = getCustomMetadata();

        // Add all the custom columns that have a value
        final Iterator<String> customIterator = customMetadata.keys();
        while (customIterator.hasNext()) {
            final String columnName = customIterator.next();

            final JSONObject thisCustomData = getCustomColumnMetadata(columnName, customMetadata);

            // Columns with a missing or null #value# are left out entirely.
            if (thisCustomData.isNull("#value#"))
                continue;

            // Datatypes not handled below, such as bool, add no search entry.
            final String datatype = thisCustomData.optString("datatype", "text");


            // matches() must cover the whole datatype, so only these three names qualify.
            if (datatype.matches("text|enumeration|composite")) {
                String[] ss;
                // Any non-null is_multiple marks #value# as a JSON array of strings. Otherwise it
                // is read as one string.
                if (!thisCustomData.isNull("is_multiple")) {
                    ss = JSONUtilities.JSONStringArrayToArray(getJSONArray(thisCustomData, "#value#"));
                } else {
                    ss = new String[]{thisCustomData.optString("#value#", "error fetching custom column " + columnName)};
                }
                if (ss.length == 0) {
                    continue;
                } else {
                    values.put(columnName, new SearchableValue(SearchableValue.TEXT_TYPE, ss, null, null));
                }

            } else if (datatype.equals("rating")) {
                final int r = thisCustomData.optInt("#value#", 0);
                // Stored from 0 to 10 and halved, so 7 gives 3.5.
                values.put(columnName, new SearchableValue(SearchableValue.NUMBER_TYPE, null, r / 2d, null));

            } else if (datatype.equals("series")) {
                values.put(columnName, new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(thisCustomData.optString("#value#", "")), null, null));

            } else if (datatype.equals("int") || datatype.equals("float")) {
                values.put(columnName, new SearchableValue(SearchableValue.NUMBER_TYPE, null, thisCustomData.optDouble("#value#", 0), null));
            } else if (datatype.equals("datetime")) {

                final String datestring = thisCustomData.optString("#value#", null);
                if (datestring != null) {
                    if (!datestring.equals("None")) {
                        Date timestampCC = BookBase.parseDate(datestring);
                        if (timestampCC != null)
                            values.put(columnName, new SearchableValue(SearchableValue.DATE_TYPE, null, null, searchingDateFormatter.format(timestampCC)));

                    }
                }

            } else if (thisCustomData.optString("datatype", "text").equals("comments")) {
                // Comments are searched as plain text after HTML is stripped. Empty ones are
                // skipped.
                final String commentString = thisCustomData.optString("#value#", "");
                if (commentString.length() == 0) {
                    continue;
                } else {
                    values.put(columnName, new SearchableValue(SearchableValue.TEXT_TYPE, stringToArray(Html.fromHtml(commentString).toString()), null, null));
                }

            }

        }
        return values;

    }


    public Bitmap getCover () {
        try {
            byte[] imageBytes = coverBytes.get();


            int width, height;
            // The cover bytes are shared with getCoverFullsize. On a cache miss the size comes
            // from the thumbnail array [width, height, base64 data]. On a hit it is read from the
            // image header with inJustDecodeBounds, which decodes no pixels.
            if (imageBytes == null) {
                // This book does not have a cover.
                if (getMetadata().isNull("thumbnail"))
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

                JSONArray imageMetadata = getMetadata().getJSONArray("thumbnail");
                width = imageMetadata.getInt(0);
                height = imageMetadata.getInt(1);
                String imageBlock = imageMetadata.getString(2);

                imageBytes = Base64.decode(imageBlock, 0);
                coverBytes = new SoftReference<>(imageBytes);

            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                width = options.outWidth;
                height = options.outHeight;

            }
            final int fullsize = Math.max(width, height);

            int samplesize = 1;
            // Note the x2 below: sampling down from original size uses too much memory
            while (fullsize / samplesize >= maxListThumbnailDimension * 2)
                samplesize *= 2;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = samplesize;
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        } catch (Throwable e) {
            Data.l("Exception while decoding bitmap", e);
            try {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            } catch (Throwable p) {
                Data.l("Exception while creating single pixel bitmat", p);
                return null;
            }
        }
    }



    /**
     * This is the same test getCover uses to choose the 1×1 placeholder.
     */
    public boolean hasCover() {
        if(getMetadata().isNull("thumbnail"))
            return false;
        else
            return true;
    }

    public Bitmap getCoverFullsize() {
        try {
            byte[] imageBytes = coverBytes.get();

            if (imageBytes == null) {
                // This book does not have a cover.
                if (getMetadata().isNull("thumbnail"))
                    return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

                JSONArray imageMetadata = getMetadata().getJSONArray("thumbnail");

                String imageBlock = imageMetadata.getString(2);

                imageBytes = Base64.decode(imageBlock, 0);
                coverBytes = new SoftReference<>(imageBytes);


            }
            // decodeByteArray returns null for bytes it cannot decode, so a 1×1 placeholder is
            // used instead.
            Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bm == null)
                bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

            return bm;

        } catch (Throwable e) {
            Data.l("Exception while decoding bitmap", e);
            try {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            } catch (Throwable f) {
                return null;
            }
        }
    }

    private Bitmap getCoverFullSizeForWidget(final Context context) {
        Bitmap cover;
        // A book with no thumbnail shows the placeholder drawable here, not the 1×1 bitmap
        // getCoverFullsize would give.
        if (getMetadata().isNull("thumbnail")) {
            cover = BitmapFactory.decodeResource(context.getResources(), R.drawable.cs_placeholder_image);
        } else {
            cover = getCoverFullsize();
        }
        return cover;

    }

    /** Returns a scaled bitmap of the cover suitable for a widget.
     * See also getSquareCoverForWidget()
     * @param context the context
     * @param inPixels when false the launcher icon size is tripled.
     * @return the scaled cover image.
     */
    public Bitmap getCoverForWidget(final Context context, final boolean inPixels) {
        int requiredWidth = Data.getLauncherIconSize(context);
        // When inPixels is false the target is three times the launcher icon size, so 48 becomes
        // 144.
        if (!inPixels)
            requiredWidth *= 3;

        // The aspect ratio is either "keep" aspect ratio or something like "square_noar" (square,
        // no aspect ratio).
        final String ar = AppSettings.getCoverAspectRatio(context);

        int requiredHeight = requiredWidth;

        Bitmap cover = getCoverFullSizeForWidget(context);
        if(!ar.equals(context.getString(R.string.square_noar))) {
            // The scale keeps the cover's shape within the square. Example: a 144 target and a
            // 200×300 cover give a ratio of 1.5, so the width becomes 144 / 1.5 = 96 and the
            // result is 96×144. A 300×200 cover gives 144×96.
            final double originalAr = (double) (cover.getHeight()) / cover.getWidth();

            if (cover.getWidth() > cover.getHeight()) {
                requiredHeight = (int) (requiredWidth * originalAr);
            } else {
                requiredWidth = (int) (requiredHeight / originalAr);
            }

        }

        // With square_noar the cover is stretched to the square size. Filter false scales without
        // smoothing.
        final Bitmap scaledWidget = Bitmap.createScaledBitmap(cover, requiredWidth, requiredHeight, false);
        return scaledWidget;
    }

    /** Returns bitmap of the cover centered on a square image.
     * @param context the context
     * @param inPixels when false the launcher icon size is tripled.
     * @return the cover image on a square bitmap.
     */

    public Bitmap getSquareCoverForWidget (final Context context, boolean inPixels) {
        int requiredWidth = Data.getLauncherIconSize(context);
        if(!inPixels)
            requiredWidth *= 3;

        final Bitmap squareIcon = Bitmap.createBitmap(requiredWidth, requiredWidth, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(squareIcon);
        // Alpha 0 makes the whole square transparent, so the colour channels have no visible
        // effect.
        canvas.drawARGB(0, 255,0,0);

        final String ar = AppSettings.getCoverAspectRatio(context);

        Bitmap cover = getCoverFullSizeForWidget(context);
        int w = cover.getWidth(), h = cover.getHeight();
        Rect source = new Rect(0, 0, w, h);
        final Rect target;
        if(ar.equals(context.getString(R.string.square_noar))) {
            target = new Rect(0, 0, requiredWidth, requiredWidth);
        } else {
            final double originalAr = (double) (cover.getHeight()) / cover.getWidth();
            if(cover.getWidth() > cover.getHeight()) {
                // Example: a 144 square and a 300×200 cover give a scaled height of 96, so the
                // margin is (144 - 96) / 2 = 24 and the target is (0, 24, 144, 120).
                int margin = (requiredWidth - (int) (requiredWidth * originalAr)) / 2;
                target = new Rect(0, margin, requiredWidth, requiredWidth - margin);
            } else {
                int margin = (requiredWidth - (int) (requiredWidth / originalAr)) / 2;
                target = new Rect(margin, 0, requiredWidth - margin, requiredWidth);
            }

        }
        canvas.drawBitmap(cover, source, target, null);

        return squareIcon;



    }

    /**
     * Provides a checked function that returns the publication date.
     *
     * @return The date as a string or the empty string is the data isn't set.
     */
    public String getPublicationDate() {


        final String status = getMetadata().optString("pubdate", "Date not found");
        if (status.equals("None"))
            return "";
        else
            return status;
    }

    /**
     * Stored from 0 to 10 and halved, so 7 gives 3.5.
     */
    public float getRating() {
        // Might be "None", in which case optInt returns 0
        return getMetadata().optInt("rating", 0) / 2f;
    }

    public String getComments() {
        if (getMetadata().isNull("comments"))
            return "";
        return getMetadata().optString("comments", "");
    }

    /**
     * Returns the date the book was added to the collection, as a string.
     *
     * @return The date the book was added as a string.
     */
    public String getDate() {
        // A missing timestamp gives "Date not found"; "None" gives "".
        final String result = getMetadata().optString("timestamp", "Date not found");
        if (result.equals("None"))
            return "";
        return result;
    }

    /** Returns the application_id as a string, or "-1" if it is not set */
    public String getApplicationID() {
        // A missing or non-numeric application_id gives "-1".
        return Integer.toString(getMetadata().optInt("application_id", -1));
    }

    /**
     * Parse a string into a date. Hopefully this function can cope with most date formats and return a meaningful date.
     * @param dateStringOrig the date as a string, probably in the yyyy-mm-ddTHH:MM:SS format
     */
    public static Date parseDate(final String dateStringOrig) {
        // An empty string gives null; a null argument throws here.
        if (dateStringOrig.length() == 0)
            return null;

        final SimpleDateFormat df;

        // If there is a time zone, strip any fractional seconds in front of it
        String dateString;
        int plus = dateStringOrig.lastIndexOf('+');
        if (plus > 0) {
            // Input shaped like "yyyy-MM-ddTHH:mm:ss.ffffff+hh:mm" has ".ffffff" cut out and the
            // offset colon removed, giving "yyyy-MM-ddTHH:mm:ss+hhmm" for the Z pattern. Only a
            // '+' after index 0 takes this path; a '-' offset or "Z" goes to the plain pattern and
            // then the fallbacks.
            df = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

            int stop = dateStringOrig.lastIndexOf('.');
            if (stop > 0) {
                dateString = dateStringOrig.substring(0, stop) + dateStringOrig.substring(plus, dateStringOrig.length());
            } else {
                dateString = dateStringOrig;
            }
            // SimpleDateFormat wants to see "+0100" NOT "+01:00" - so remove the colon
            int colonPos = dateString.lastIndexOf(':');
            // A '+' with no colon anywhere returns null at once, without trying the fallback
            // patterns.
            if (colonPos < 0)
                return null;
            if (colonPos > plus) {
                dateString = dateString.substring(0, colonPos) + dateString.substring(colonPos + 1);
            }

        } else {
            df = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            dateString = dateStringOrig;
        }
        try {

            return df.parse(dateString);
        } catch (ParseException e) {
            // The parsing failed. Try two others.
        }

        // These fallbacks parse the original string, not the trimmed one. DateFormat.parse(String)
        // need not consume the whole text, so the last pattern accepts anything that starts with
        // yyyy-MM-dd and drops the rest. Patterns without a zone are read in the device's default
        // time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return dateFormat.parse(dateStringOrig);
        } catch (final ParseException e2) {
        }

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return dateFormat.parse(dateStringOrig);
        } catch (final ParseException e3) {
            Data.l("Failed to parse date " + dateStringOrig + ":" + dateString, e3);
        }

        return null;
    }

    /** Reformat a CC date string, depending on how the date format is set. */
    public String formatCCDate(final Context c, final String inputDate, final String userFormat) {
        String datestring;
        // With device formats, an unparseable date is shown unchanged and userFormat is not used.
        if (AppSettings.getUseDeviceFormatForCCDates(c)) {
            final Date dd = BookBase.parseDate(inputDate);
            if (dd != null) {
                datestring = android.text.format.DateFormat.getDateFormat(c).format(dd) + " "
                        + android.text.format.DateFormat.getTimeFormat(c).format(dd);
            } else {
                datestring = inputDate;
            }
        } else {
            datestring = BookBase.formatDate(inputDate, userFormat);
        }

        return datestring;
    }

    /** Reformat date. If the date string is empty or can't be parsed, or the format can't be
     * applied, the original date string is returned. A null or empty format gives "dd MMM yyyy".
     */
    public static String formatDate (String dateString, final String formatString) {
        // Short-cut for the easy case
        if (dateString.length() == 0)
            return dateString;

        // Java date parsing fails to understand a lot of date formats.
        final Date dd = parseDate(dateString);
        if (dd == null)
            return dateString;


        try {

            String result;


            if (formatString == null || formatString.length() == 0) {
                result = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(dd);
                return result;
            }

            // An invalid pattern throws from the constructor and is caught below, which returns
            // the original string.
            final SimpleDateFormat mySDF = new SimpleDateFormat(formatString, Locale.US);
            return mySDF.format(dd);
        } catch (final Throwable t) {
            return dateString;
        }
    }


    private JSONObject getJSONObject(final JSONObject in, final String constant) {
        try {
            return in.getJSONObject(constant);
        } catch (JSONException e) {
            return null;
        }
    }




    /**
     * Returns null when the column is absent, its value is null, or there is nothing worth
     * showing, so callers can leave the field out; getFormattedValue turns that null into an empty
     * span. Datatypes without a branch below, such as int, float, enumeration and composite, show
     * #value# as stored.
     */
    public Spanned formatCustomColumn (final Context c, final String label) {


        final JSONObject json = getJSONObject(getCustomMetadata(), label);
        if (json == null)
            return null; // column not present
        if (json.isNull("#value#"))
            return null; // null custom column

        final String datatype = json.optString("datatype", "text");
        if (datatype.equals("comments")) {
            final String commentString = json.optString("#value#", "error");
            return Html.fromHtml(commentString);
        }

        if (datatype.equals("text")) {
            if (json.isNull("is_multiple")) {
                // This is a single text item (not a comments)
                if (json.optString("#value#", "").length() == 0)
                    return null;
                return new SpannedString (json.optString("#value#", "error"));
            }
            final JSONArray singlecols = getJSONArray(json, "#value#");
            if (singlecols.length() == 0)
                return null; // empty: doesn't make any sense to show the column name

            // This is a list of items. The "display" metadata says whether they are names.
            final JSONObject extras = getJSONObject(json, "display");
            // Without a display object, even a non-empty list shows nothing.
            if (extras == null)
                return null;

            // Names are joined with " & " and no length limit. Other lists are sorted and joined
            // with ", ".
            if (extras.has("is_names") && extras.optBoolean("is_names"))
                return new SpannedString(getAuthorsConcatenated(singlecols));

            return new SpannedString((TextUtils.join(", ", CollectionSorter.sortArray(JSONUtilities.JSONStringArrayToArray(singlecols)))));
        }

        if (datatype.equals("bool")) {
            if (json.isNull("#value#"))
                return null;
            else return new SpannedString((json.optBoolean("#value#", false) ? c.getString(R.string.yes) : c.getString(R.string.no)));
        }

        if (datatype.equals("datetime")) {
            final String dateString = json.optString("#value#", "");
            if (dateString.equals("None"))
                return null; // invalid date is same as value missing
            // OK: we might want to format it as date or with time. This is stored in the "date_format"
            // field of the display extra metadata.
            final JSONObject extras = getJSONObject(json, "display");
            String dFormat = "";
            if (extras != null) {
                if (! extras.isNull("date_format"))
                    dFormat = extras.optString("date_format", "");
            }
            // If the date format is not set then an empty value will make the formatter default.

            return new SpannedString(BookBase.formatDate(dateString, dFormat));
        }

        if (datatype.equals("rating")) {
            // The rating is stored as 0 to 10, so halve it for display.
            final double rating = json.optInt("#value#", 0) / 2d;

            return new SpannedString(Data.formatRating(rating));
        }

        if (datatype.equals("series")) {
            final String seriesName = json.optString("#value#", "");
            // get the series_index value from the '#extra#' metadata.
            final String index = formatSeriesIndex(json.optDouble("#extra#", 1));
            return new SpannedString(Data.formatString("%s [%s]", seriesName, index));
        }

        return new SpannedString(json.optString("#value#", "error"));

    }

    /** Returns metadata associated with a custom column that has datatype 'series', or null
     * if none. If the specified series is not found as a datatype, or the value is null, then
     * this function returns null so it can be used as a signaller.
     */
    public JSONObject getCustomSeriesMetadata (final String seriesLabel) {

        // Non-null only for a present column whose datatype is series and whose #value# is not
        // null, so the result works as a test.
        final JSONObject json = getJSONObject(getCustomMetadata(), seriesLabel);
        if (json == null)
            return null; // column not present
        if (! json.optString("datatype", "text").equals("series"))
            return null;
        if (json.isNull("#value#"))
            return null; // null series

        return json;

    }

    public boolean isCustomSeries (final String seriesLabel) {
        return (getCustomSeriesMetadata(seriesLabel) != null);
    }

    /** Returns the series name of the given custom column if it is a series-type (return "" if not)
    */
    public String getCustomSeries (final String seriesLabel) {
        final JSONObject sObj = getCustomSeriesMetadata(seriesLabel);
        if (sObj == null)
            return "";
        else
            return sObj.optString("#value#", "");
    }

    /**
     * Null when the column is not a usable series. A missing #extra# gives 1.0.
     */
    public Double getCustomSeriesIndex (final String seriesLabel) {
        final JSONObject sObj = getCustomSeriesMetadata(seriesLabel);
        if (sObj == null)
            return null;
        else
            return sObj.optDouble("#extra#", 1.0);
    }

    private String [] stringToArray(final String s) {
        return new String[]{s};
    }

    /**
     * dataType says which field is filled: values for TEXT_TYPE, numValue for NUMBER_TYPE, and
     * dateValue (yyyy-MM-dd) for DATE_TYPE. As an inner class, each instance keeps a reference to
     * its BookBase.
     */
    public class SearchableValue {
        public static final int TEXT_TYPE = 1;
        public static final int NUMBER_TYPE = 2;
        public static final int DATE_TYPE = 3;

        public String[] values;
        public int dataType;
        public Double numValue;
        public String dateValue;
        public SearchableValue(int dataType, String[] values, Double numValue, String dateValue) {
            this.dataType = dataType;
            this.values = values;
            this.numValue = numValue;
            this.dateValue = dateValue;

        }
    }
    /**
     * Maps a column name, built-in or '#'-prefixed custom, to its searchable value.
     */
    public class SearchableValues extends HashMap<String, SearchableValue> {

    }


}
