package com.torbeto.cclibrary.LocalData.Books;

import org.json.JSONObject;

/** A book known only by its calibre metadata (from calibre, the content server or a cloud library), not in the local library. */
public class BookWithMetadata extends BookBase {
    protected JSONObject metadata;

    public BookWithMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    @Override
    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public String getDateCCMetadataChanged() {
        return "";
    }

    @Override
    public String getDateAddedToCC() {
        return "";
    }

    @Override
    public String getLastModDate() {
        return metadata.optString("last_modified", "");
    }

    @Override
    public String getListOfFormats() {
        return metadata.optString("__formats__", "");
    }

    @Override
    public String getLastReadDate() {
        return "";
    }

    @Override
    public String getAccessedDate() {
        return "";
    }

    @Override
    public Boolean getIsRead() {
        return null;
    }
}
