/*
 * Book whose JSON metadata is built on demand by CalibreToJson and cached behind a SoftReference,
 * so the garbage collector may drop it and the next getMetadata rebuilds it; a null conversion
 * throws IllegalStateException.
 */
package com.torbeto.cclibrary.Cloud;

import com.torbeto.cclibrary.LocalData.Books.Book;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class CloudBook extends Book {
    private SoftReference<JSONObject> bookMetadata;

    public CloudBook(int dbID) {
        super(dbID);
    }
    public JSONObject getMetadata() {
        if (bookMetadata!=null) {
            JSONObject result = bookMetadata.get();
            if (result!=null)
                return result;
        }

        JSONObject result = CalibreToJson.calibreToJson((int)priKey, false, false);
        if (result==null)
            throw new IllegalStateException("no metadata for cloud book");
        bookMetadata = new SoftReference<>(result);
        return result;
    }
}
