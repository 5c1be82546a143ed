/*
 * Represents a locally stored book keyed by its Books-table key. Values passed to the constructors
 * are returned as they are; anything not passed in is looked up through MetadataManager, or taken
 * from the book's metadata JSON. That JSON is cached behind a soft reference and loaded again
 * after it has been collected.
 */
package com.torbeto.cclibrary.LocalData.Books;

import org.json.JSONObject;

import java.lang.ref.SoftReference;

/** A book in the local library, identified by its primary key in the Books table. */
public class Book extends BookBase {
    /**
     * A negative key means no database row, so getMetadata does not query for one.
     */
    protected long priKey;
    private String lastModDate;
    private String lpath;
    private String uuid;
    private Boolean isRead;
    /**
     * Tells a read state loaded as null apart from one that was never loaded, since isRead itself
     * may legitimately be null.
     */
    private boolean isReadLoaded;
    /**
     * The garbage collector may drop the cached JSON under memory pressure, and getMetadata then
     * loads it again.
     */
    private SoftReference<JSONObject> bookMetadata = new SoftReference<>(null);

    public Book(long priKey) {
        this.priKey = priKey;
    }

    public Book(long priKey, String lpath) {
        this(priKey);
        this.lpath = lpath;
    }

    /**
     * Marks the read state as loaded even when isRead is null, so getIsRead will not query for it
     * later.
     */
    public Book(long priKey, String lastModDate, String lpath, String uuid, Boolean isRead) {
        this(priKey, lpath);
        this.lastModDate = lastModDate;
        this.uuid = uuid;
        this.isRead = isRead;
        isReadLoaded = true;
    }

    public long getPriKey() {
        return priKey;
    }

    @Override
    public JSONObject getMetadata() {
        JSONObject result = bookMetadata.get();
        if (result == null) {
            result = (priKey < 0) ? null : MetadataManager.getInstance().getBookMetadata(priKey);
            // A missing result is not cached, so each call returns a new empty object and tries
            // the lookup again.
            if (result == null)
                return new JSONObject();
            bookMetadata = new SoftReference<>(result);
        }
        return result;
    }

    @Override
    public String getLpath() {
        return (lpath != null) ? lpath : getMetadata().optString("lpath", null);
    }

    @Override
    public String getUuid() {
        return (uuid != null) ? uuid : super.getUuid();
    }

    @Override
    public String getLastModDate() {
        return (lastModDate != null) ? lastModDate : getMetadata().optString("last_modified", "");
    }

    @Override
    public Boolean getIsRead() {
        // Every call without a preloaded value goes to MetadataManager.
        return isReadLoaded ? isRead : MetadataManager.getInstance().getIsRead(priKey);
    }

    @Override
    public String getLastReadDate() {
        return MetadataManager.getInstance().getDateRead(priKey);
    }

    @Override
    public String getAccessedDate() {
        return MetadataManager.getInstance().getDateAccessed(priKey);
    }

    @Override
    public String getDateAddedToCC() {
        return MetadataManager.getInstance().getDateAdded(priKey);
    }

    @Override
    public String getDateCCMetadataChanged() {
        return MetadataManager.getInstance().getDateLastChanged(priKey);
    }

    @Override
    public String getListOfFormats() {
        StringBuilder formats = new StringBuilder();
        // Gives one extension per stored book that shares this uuid, in the order MetadataManager
        // returns them; for example, an EPUB and a PDF copy give "epub, pdf".
        for (Book b : MetadataManager.getInstance().getBooksWithUUID(getUuid())) {
            if (formats.length() > 0)
                formats.append(", ");
            formats.append(FileManager.getExtension(b.getLpath()));
        }
        return formats.toString();
    }
}
