/*
 * Answers a metadata request for the book at a given index, adding the byte size of its file under
 * 'size' before wrapping it in the OK reply.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBookMetadata extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        JSONObject metadata = new JSONObject();
        try {
            int index = arguments.getInt("index");
            MetadataManager mdManager = MetadataManager.getInstance();
            metadata = mdManager.getBookMetadata(index);
            // add the size of the book file
            String lpath = metadata.getString("lpath");
            long size = FileManager.getFileSize(CCApplication.getAppContext(), lpath);
            metadata.put("size", size);
        } catch (JSONException ex) {
            // A missing index still replies OK with an empty object; a missing lpath replies with
            // the metadata but no size.
            Data.l("Error getting book metadata from db.", ex);
        }
        return wrapWithOkCode(metadata);
    }
}
