/*
 * Receives calibre's collections and, when calibre streams them, the metadata of each book it
 * holds. Collections are written first. In streaming mode, count command packets are read one at a
 * time and their metadata is handed to a background update thread through a bounded queue, which
 * is ended and awaited before progress is closed. The queue and thread are static, so every
 * instance shares them, and reader widgets are refreshed at the end whatever happened.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.content.Context;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBookLists extends AbstractCommand {
    /**
     * Static and shared by all instances; both are set back to null when a streamed run finishes.
     */
    private static ArrayBlockingQueue<UpdateThreadQueueElement> theQueue;
    private static DbUpdateThread updateThread;

    @SuppressWarnings("ConstantConditions")
    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener,
                            Communicator communicator,
                            JSONObject opts) {

        boolean ok = true;
        Context context = CCApplication.getAppContext();
        try {
            JSONObject collections = opts.getJSONObject("collections");
            boolean updateSyncColumns = opts.optBoolean("supportsSync", false);
            // Sync columns are updated when calibre supports sync or the one-way read sync setting
            // is on.
            updateSyncColumns = updateSyncColumns || AppSettings.getOneWayReadSync(context);

            MetadataManager.getInstance().writeCollectionsFile(collections);
            communicator.getTalker().onDeterminateStart();

            if (opts.optBoolean("willStreamMetadata")) {
                // No reply is sent once metadata has been streamed
                ok = false;
                boolean readFailed = false;
                int count = opts.getInt("count");

                for (int index = 0; index < count; index++) {
                    communicator.getTalker().onDeterminateProgress(count, index,
                            context.getString(R.string.receivingMetadataFromCalibre), null);

                    // A null packet stops the loop early and is reported as a failed read when
                    // progress completes.
                    JSONArray book = communicator.readOneCommandPacket();
                    if (book == null) {
                        readFailed = true;
                        break;
                    }
                    // Each packet is an array whose element 1 holds the book's metadata under
                    // data.
                    JSONObject metadata = book.getJSONObject(1).getJSONObject("data");
                    String title = metadata.optString("title", "error");

                    // Capacity 4 makes put block while four entries wait, so packet reading pauses
                    // until the writer catches up.
                    if (updateThread == null || !updateThread.isAlive()) {
                        Data.l(5, "Command SendBooklists: creating queue object");
                        theQueue = new ArrayBlockingQueue<>(4);
                        updateThread = new DbUpdateThread("SendBooklists", theQueue, updateSyncColumns, false);
                    }

                    theQueue.put(new UpdateThreadQueueElement(metadata, index));
                    Data.l(4, "Command SendBooklists: queued #%d of %d, title=%s, series sort=%s",
                            index, count, title, metadata.optString("_series_sort_", ""));
                }

                // Skipped when no queue exists, such as when count is 0 with no earlier queue.
                // Otherwise a null-metadata element follows the last book, and the code polls
                // every 100 ms until the thread stops.
                if (theQueue != null) {
                    theQueue.put(new UpdateThreadQueueElement(null, 0));
                    try {
                        while (updateThread.isAlive()) {
                            Thread.sleep(100);
                        }
                    } catch (Throwable e) {
                        // do nothing
                    }
                    theQueue = null;
                    updateThread = null;
                }

                communicator.getTalker().onDeterminateCompleted(readFailed);

            } else {
                communicator.getTalker().onStreamingIndeterminateMessage(
                        context.getString(R.string.receivingMetadataFromCalibre));
            }

        } catch (Exception e) {
            // Exceptions are only logged: one raised before the streaming branch still yields an
            // OK reply, while one inside it yields none.
            Data.l("SendBookLists exception", e);
        }

        UpdateReaderWidgets.updateReaderWidgets(context);

        if (ok) {
            return wrapWithOkCode(null);
        } else {
            return null;
        }
    }
}
