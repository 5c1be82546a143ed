/*
 * Reads an EPUB package document into this JSONObject, storing title, authors, sort keys, tags,
 * dates, series, rating, identifier and custom-column values under fixed keys. getMetadata either
 * finds the package path in the container XML and reads that entry from the ZipFile, or parses raw
 * bytes; both pass the shared parser to readFeed, which dispatches each metadata child to a
 * handler. Each handler must leave the parser on its element's end tag to keep the section loop in
 * step.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.util.Xml;

import com.torbeto.cclibrary.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMetadataFromOPF extends JSONObject {

    private XmlPullParser parser;
    /**
     * Set by the first dc:creator with role aut and kept for the life of the object; from then on
     * creators with role author are dropped.
     */
    private boolean sawAutRoleForAuthor;

    static String [] DATE_FORMATS =
            {
                    "yyyy-MM-dd'T'HH:mm:ssZ"
                    ,"yyyy-MM-dd'T'HH:mm:ss"
                    ,"yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"
                    ,"yyyy-MM-dd"
            };

    /**
     * Returns the input, stripped of a wrapper whose value follows __value__ and of the colon in a
     * +hh:mm offset, when one of DATE_FORMATS parses it, else null; it is never reformatted.
     * Example: 2015-03-01T10:00:00+01:00 becomes 2015-03-01T10:00:00+0100, which the first pattern
     * accepts. DateFormat.parse(String) needs only a leading match, so trailing text does not
     * cause rejection.
     */
    private String tryParseDate(String dateStr)
    {
        if (dateStr.startsWith("{\"__class__"))
        {
            int pos;
            if ((pos = dateStr.indexOf("__value__")) > 0)
                dateStr=dateStr.substring(pos+12,dateStr.length()-2);
        }

        // Strip the colon from a [+]hh:mm timezone so that the Z pattern accepts it.
        // Only a colon after a plus is taken to be part of a timezone.
        int pos = dateStr.indexOf('+');
        if (pos > 0) {
            pos = dateStr.lastIndexOf(':');
            if (pos >= 0 && pos > dateStr.indexOf('+'))
                dateStr = dateStr.substring(0, pos) + dateStr.substring(pos+1);
        }

        for (String fmt : DATE_FORMATS)
        {
            SimpleDateFormat f = new SimpleDateFormat(fmt);
            try {
                f.parse(dateStr);
                return dateStr;
            } catch (ParseException e){}
        }
        return null;
    }

    /**
     * Moves a leading article behind the name, e.g. The Expanse gives Expanse, The; the article
     * must be followed by whitespace, so Anthem stays whole.
     */
    private Pattern seriesSortRegexp = Pattern.compile("^(A|The|An)\\s+(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns without changes when the container XML names no package rootfile. lpath is stored
     * before the package is read, so it remains even when that parse fails; every failure is
     * logged, never thrown.
     */
    public void getMetadata(ZipFile file, String containerMeta, String lpath) {

        try
        {
            String opfPath;
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(containerMeta));
            opfPath = findOPFPath();
            if (opfPath == null)
                return;

            // Called for their side effect: empty tags and author_sort_map entries are created so
            // both keys exist even without any dc:subject or dc:creator.
            optJSONArray("tags");
            optJSONObject("author_sort_map");

            try
            {
                put("lpath", lpath);
            } catch (JSONException e)
            {
                Data.l("Exception storing lpath", e);
                return;
            }

            InputStream rawInputStream = null;
            try
            {
                rawInputStream = file.getInputStream(file.getEntry(opfPath));

                parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(rawInputStream, null);
                parser.nextTag();
                readFeed();
            } catch (Throwable t)
            {
                Data.l("XML exception", t);
            } finally
            {
                if (rawInputStream != null) {
                    try {
                        rawInputStream.close();
                    } catch (Throwable t) {}
                }
            }
        } catch (Throwable t)
        {
            Data.l("Exception parsing containerMeta", t);
        }
    }

    /**
     * Parses a package document held in memory; unlike the ZipFile form it stores no lpath and
     * pre-creates no keys.
     */
    public void getMetadata(byte [] raw) {

        try
        {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream is = new ByteArrayInputStream(raw);
            parser.setInput(is, null);
            parser.nextTag();
            readFeed();
        } catch (Throwable t) {
            Data.l("XML exception", t);
        }
    }

    /**
     * Depth-first search for the first rootfile whose media-type is the OPF package type,
     * returning its full-path or null. Each call reads the current element's children up to its
     * end tag, skipping text and recursing into every other start tag; a recursive call that finds
     * nothing has consumed that child through its end tag, so the loop moves on to the next
     * sibling. End of document or any other event gives null.
     */
    private String findOPFPath()
    {
        try
        {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.TEXT)
                    continue;
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    return null;
                if (parser.getName().equals("rootfile"))
                {
                    String mediaType = parser.getAttributeValue(null, "media-type");
                    if (mediaType != null && mediaType.equals("application/oebps-package+xml"))
                        return parser.getAttributeValue(null, "full-path");
                }
                String opfPath = findOPFPath();
                if (opfPath != null)
                    return opfPath;
            }
        } catch (Throwable t)
        {
            Data.l("findOPFPath exception",t);
        }
        return null;
    }

    private void readFeed() throws XmlPullParserException, IOException {
        // Needs the parser on the package start tag. Elements other than metadata are not consumed
        // as units, so the loop stops at the first end tag it reads directly.
        parser.require(XmlPullParser.START_TAG, null, "package");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("metadata"))
                parseSection();
        }
    }

    private void parseSection() throws XmlPullParserException, IOException {
        // Reads children up to the section's own end tag; a branch that stopped before its
        // element's end tag would let that inner end tag close the section early.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("dc:creator")) {
                doAuthor();
            } else if (name.equals("dc:title")) {
                doTitle();
            } else if (name.equals("dc:date")) {
                doPubDate();
            } else if (name.equals("dc:identifier")) {
                doUUID();
            } else if (name.equals("dc:subject")) {
                doTag();
            } else if (name.equals("dc:description")) {
                doComments();
            } else if (name.equals("meta")) {
                if (parser.getAttributeValue(null, "name") == null)
                    skip();
                else if (parser.getAttributeValue(null, "name").equals("calibre:title_sort"))
                    doTitleSort();
                else if (parser.getAttributeValue(null, "name").equals("calibre:series"))
                    doSeries();
                else if (parser.getAttributeValue(null, "name").equals("calibre:series_index"))
                    doSeriesIndex();
                else if (parser.getAttributeValue(null, "name").equals("calibre:timestamp"))
                    doDate();
                else if (parser.getAttributeValue(null, "name").equals("calibre:rating"))
                    doRating();
                else if (parser.getAttributeValue(null, "name").startsWith("calibre:user_metadata:"))
                    doCustomColumn();
                else
                    skip();
            } else if (parser.getName().equals("dc-metadata")) {
                parseSection();
            } else
                skip();
        }
    }

    private void doCustomColumn()
    {
        // Drops the 22-character calibre:user_metadata: prefix; the rest becomes the key under
        // user_metadata.
        String name = parser.getAttributeValue(null, "name").substring(22);
        JSONObject customColumnsJSONObject = optJSONObject("user_metadata");

        try
        {
            JSONObject thisColumnJSONObject = new JSONObject(parser.getAttributeValue(null, "content"));
            // Normalize datetime values the same way as the other dates.
            String type = thisColumnJSONObject.getString("datatype");
            if (type.equals("datetime") && !thisColumnJSONObject.isNull("#value#"))
                thisColumnJSONObject.put("#value#", tryParseDate(thisColumnJSONObject.getString("#value#")));
            customColumnsJSONObject.put(name, thisColumnJSONObject);
            skip();
        } catch (Exception e) {
            Data.l("metadata exception", e);
        }
    }

    private void doRating()
    {
        String rating = parser.getAttributeValue(null, "content");
        try {
            // Whole-number content is stored as is; otherwise the float branch runs, e.g. 2.4
            // rounds to 2 and is stored as 4.
            put("rating", Integer.parseInt(rating) );
            skip();
        } catch (Exception e) {
            try {
                // It's not an int. Round it as a float and double it.
                put("rating", 2*(Math.round(Float.parseFloat(rating))));
                skip();
            } catch (Exception e2) {
                Data.l("metadata exception", e2);
            }
        }
    }

    private void doDate()
    {
        String date = parser.getAttributeValue(null, "content");
        try
        {
            // timestamp is stored only when a format matches; the element is skipped either way.
            date = tryParseDate(date);
            if (date != null)
                put("timestamp", date);
            skip();
        } catch (Exception e)
        {
            Data.l("metadata exception in date " + date);
        }
    }

    private void doSeries()
    {
        String series = parser.getAttributeValue(null, "content");
        try
        {
            put("series",series);
            Matcher m = seriesSortRegexp.matcher(series);
            if (m.find())
                put("_series_sort_", Data.formatString("%s, %s", m.group(2), m.group(1)).trim());
            else
                put("_series_sort_",series);
            skip();
        } catch (Exception e)
        {
            Data.l("metadata exception", e);
        }
    }

    private void doSeriesIndex()
    {
        String seriesIndex = parser.getAttributeValue(null, "content");
        try
        {
            // Stored as a float, so an index such as 2.5 is kept; non-numeric content is only
            // logged.
            put("series_index",Float.parseFloat(seriesIndex));
            skip();
        } catch (Exception e)
        {
            Data.l("metadata exception", e);
        }
    }

    private void doTitleSort()
    {
        String titleSort = parser.getAttributeValue(null, "content");
        try
        {
            put("title_sort",titleSort);
            skip();
        } catch (Exception e)
        {
            Data.l("metadata exception", e);
        }
    }

    private void doComments()
    {
        String comments;
        try
        {
            // Expects a single text event: the first next reaches the text, the second the end
            // tag, where parseSection needs the parser; doTag, doUUID, doPubDate and doTitle read
            // the same way.
            parser.next();
            comments = parser.getText();
            put("comments",comments);
            parser.next();
        } catch (Exception e)
        {
            Data.l("metadata exception", e);
        }
    }

    private void doTag()
    {
        try
        {
            parser.next();
            String tag = parser.getText();
            JSONArray tags = optJSONArray("tags");
            tags.put(tag);
            parser.next();
        } catch (Exception e) {
            Data.l("metadata exception", e);
        }
    }

    private void doUUID()
    {
        try
        {
            boolean isUUID = false;
            // Only identifiers with scheme uuid or calibre are stored, a later one overwriting an
            // earlier; the text is stepped over either way.
            if ("uuid".equals(parser.getAttributeValue(null, "opf:scheme")) ||
                    "calibre".equals(parser.getAttributeValue(null, "opf:scheme")))
            {
                isUUID=true;
            }
            parser.next();
            if (isUUID)
                put("uuid",parser.getText());
            parser.next();
        } catch (Exception e) {
            Data.l("UUID metadata exception", e);
        }
    }

    private void doPubDate() {
        try
        {
            parser.next();
            String date = tryParseDate(parser.getText());
            if (date != null)
                put("pubdate", date);
            parser.next();
        } catch (Exception e) {
            Data.l("pubDate metadata exception");
        }
    }

    private void doTitle() {
        try
        {
            parser.next();
            put("title",parser.getText());
            parser.next();
        } catch (Exception e) {
            Data.l("title metadata exception",e);
        }
    }

    private void doAuthor() {
        try
        {
            // Creators are read in document order. The first with role aut, in any case, discards
            // authors and sort data gathered from earlier creators; after that, creators with role
            // author are passed over, while those with no role or another role are recorded.
            String role = parser.getAttributeValue(null, "opf:role");
            if (role != null)
            {
                if (role.toLowerCase().equals("aut"))
                {
                    if (!sawAutRoleForAuthor)
                    {
                        remove("author_sort");
                        remove("authors");
                        remove("author_sort_map");
                    }
                    sawAutRoleForAuthor = true;
                } else if (role.toLowerCase().equals("author"))
                {
                    if (sawAutRoleForAuthor)
                    {
                        parser.next();
                        parser.next();
                        // skip this author's text and end tag without recording it
                        return;
                    }
                }
            }
            // The sort name comes from opf:file-as, then ns1:file-as, then the previous creator's
            // author_sort, so a creator without file-as inherits an earlier combined sort string.
            String sortAs = parser.getAttributeValue(null, "opf:file-as");
            if (sortAs == null)
                sortAs = parser.getAttributeValue(null, "ns1:file-as");
            if (sortAs == null && has("author_sort"))
                    sortAs = getString("author_sort");
            parser.next();

            JSONArray authors = optJSONArray("authors");
            String s = parser.getText();
            authors.put(s);
            // Overwritten by each creator, so the last recorded creator's value remains.
            if (sortAs == null)
                put("author_sort", s);
            else
                put("author_sort", sortAs);

            // build a map of author to author_sort
            JSONObject map = optJSONObject("author_sort_map");
            // authors.length() is this author's 1-based position; an entry is added only while the
            // map holds fewer names than authors, using the matching piece of the &-separated sort
            // string. Example: Jane Doe with file-as Doe, Jane & Roe, Rick maps to Doe, Jane; a
            // second creator Rick Roe without file-as inherits that string and, at position 2,
            // maps to Roe, Rick. Too few pieces means no entry.
            int sortAuthorIndex = authors.length();
            if (sortAuthorIndex > 0)
            {
                if (map.length() < sortAuthorIndex)
                {
                    if (sortAs == null)
                        map.put(s, s);
                    else
                    {
                        String [] s2 = sortAs.split("&");
                        if (sortAuthorIndex <= s2.length)
                            map.put(s, s2[sortAuthorIndex - 1].trim());
                    }
                }
            }

            parser.next();
        } catch (Exception e) {
            Data.l("author metadata exception", e);
        }
    }

    /**
     * Is there a JSONObject with the passed identifier. If yes, return it. If no, create
     * an empty one, put it, and return it.
     */
    @Override
    public JSONObject optJSONObject(String idx)
    {
        JSONObject res = super.optJSONObject(idx);
        // super returns null for a missing key or a value that is not an object, so either way idx
        // ends up mapped to a new empty object unless put fails.
        if (res == null)
        {
            res = new JSONObject();
            try {
                put(idx, res);
            } catch (JSONException e) {
                Data.l("cannot put object", e);
            }
        }
        return res;
    }

    /**
     * Is there a JSONArray with the passed identifier. If yes, return it. If no, create
     * an empty one, put it, and return it.
     */
    @Override
    public JSONArray optJSONArray(String idx)
    {
        JSONArray res = super.optJSONArray(idx);
        if (res == null)
        {
            res = new JSONArray();
            try {
                put(idx, res);
            } catch (JSONException e) {
                Data.l("cannot put object", e);
            }
        }
        return res;
    }

    /**
     * Needs the parser on a start tag; counts nesting so it returns on the matching end tag, e.g.
     * for an element with one empty child depth goes 1, 2, 1, 0.
     */
    private void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    public boolean isMinimalMetadata()
    {
        // Within this class only doTitle and doAuthor set these keys, so this holds once a
        // dc:title and a recorded dc:creator have been read.
        return has("title") && has("authors");
    }

}
