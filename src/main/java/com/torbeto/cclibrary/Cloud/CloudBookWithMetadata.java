/*
 * Book backed by fetched cloud metadata, whose list of formats is the joined local-format string
 * stored under __formats__.
 */
package com.torbeto.cclibrary.Cloud;

import com.torbeto.cclibrary.LocalData.Books.BookWithMetadata;

import org.json.JSONObject;

public class CloudBookWithMetadata extends BookWithMetadata {

    public CloudBookWithMetadata(JSONObject metadata) {
        super(metadata);
    }

    @Override
    public String getListOfFormats()
    {
        // Empty string when the key was never written.
        return (metadata.optString("__formats__",""));
    }

}
