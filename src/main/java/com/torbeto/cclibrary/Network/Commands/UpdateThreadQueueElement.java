/*
 * Carries one book's metadata and sequence number to a database update thread.
 */
package com.torbeto.cclibrary.Network.Commands;

import org.json.JSONObject;

public class UpdateThreadQueueElement {
    public JSONObject metadata;
    public String title;
    public String lpath;
    public int sequence;

    public UpdateThreadQueueElement(JSONObject metadata, int sequence) {
        this.metadata = metadata;
        // Null metadata leaves title and lpath null.
        if (metadata != null) {
            this.title = metadata.optString("title", "Unknown Title");
            this.lpath = metadata.optString("lpath", "Unknown lpath");
        }
        this.sequence = sequence;
    }
}
