/*
 * Handles a request to remove one or more books: for each library path it drops the metadata entry
 * through the metadata manager and deletes the stored file unless SendBook.hasParentReference
 * reports true. With "lpaths", it acknowledges the batch at once, sends one ok packet per book
 * carrying that book's uuid, reports determinate progress, notifies the database change once at
 * the end and returns null. With a single "lpath", it returns one ok-wrapped result holding the
 * uuid. Exceptions are logged rather than propagated.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteBook extends AbstractCommand {

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        // remove book from the database (and also delete the file if it exists)
        String uuid = "error";
        JSONObject result = new JSONObject();
        try {
            MetadataManager mdManager = MetadataManager.getInstance();
            if (arguments.has("lpaths")) {
                // remove several books
                comm.sendPacket(wrapWithOkCode(null));
                JSONArray array = arguments.getJSONArray("lpaths");
                comm.getTalker().onDeterminateStart();
                for (int i = 0; i < array.length(); i++) {
                    String lpath = array.getString(i);
                    String title = "";
                    // The title is always empty, so progress shows only counts; three paths report
                    // steps 0, 1 and 2 of 3.
                    comm.getTalker().onDeterminateProgress(array.length(), i, title, "Deleting books ...");
                    uuid = mdManager.deleteBook(lpath, false);
                    // The file is deleted only when hasParentReference returns false; otherwise
                    // only the metadata entry is removed.
                    if (!SendBook.hasParentReference(lpath))
                        FileManager.deleteBook(CCApplication.getAppContext(), lpath);
                    // A fresh object per book keeps each packet limited to that book's uuid.
                    result = new JSONObject();
                    result.put("uuid", uuid);
                    comm.sendPacket(wrapWithOkCode(result));
                }
                comm.getTalker().onDeterminateCompleted(false);
                // The batch calls deleteBook with false and notifies once here, after the loop.
                mdManager.notifyDbChange();
                // Null makes the method return no reply, since every per-book packet has already
                // gone out.
                result = null;
            } else {
                // single book at a time

                String lpath = arguments.optString("lpath", "error");
                uuid = mdManager.deleteBook(lpath, true);
                // A null or empty uuid both become "error", so the reply always carries a
                // non-empty value.
                if (uuid == null) uuid = "error";
                if (uuid.length() == 0) uuid = "error";

                if (!SendBook.hasParentReference(lpath))
                    FileManager.deleteBook(CCApplication.getAppContext(), lpath);

                try {
                    result.put("uuid", uuid);
                } catch (JSONException ex) {
                    Data.l("Error putting in argument.", ex);
                }
            }
        } catch (Exception ex) {
            // A bad argument, such as a missing "lpaths" array, ends here with only a log entry.
            Data.l("Exception in DeleteBook", ex);
        }
        if (result != null) return wrapWithOkCode(result);
        else return null;               // responses were already sent per book
    }
}
