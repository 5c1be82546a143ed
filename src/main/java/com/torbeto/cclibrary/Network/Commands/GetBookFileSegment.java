/*
 * Streams a book file to the client. It reads "lpath" and "position", reports progress to the
 * talker, then sends an ok header announcing a binary stream and the file length. The file follows
 * in 4096-byte binary packets, with a progress event after each. A non-negative "thisBook" marks a
 * counted batch, where 0 starts the transfer; otherwise a single segment event is raised. When the
 * path has a parent reference, the length is 0 and no file is opened. The method returns null
 * because every reply goes out directly, and malformed arguments yield a no-op instead.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;


public class GetBookFileSegment extends AbstractCommand {

    private static final int BUFFER_SIZE = 4096;

    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener listener,
                            Communicator comm, JSONObject arguments) {
        try {
            String lpath = arguments.getString("lpath");
            int position = arguments.getInt("position");
            Data.l(7, "Command GetBookFileSegment: lpath=%s", lpath);

            // -1 means not part of a batch; an absent or JSON-null "thisBook" keeps it.
            int thisBook = -1;
            int totalBooks = 0;
            if (arguments.has("thisBook") && !arguments.isNull("thisBook")) {
                thisBook = arguments.optInt("thisBook");
            }
            boolean outsideStorage = SendBook.hasParentReference(lpath);
            int length = outsideStorage ? 0 : (int) FileManager.getFileSize(CCApplication.getAppContext(), lpath);
            if (thisBook >= 0) {
                if (thisBook == 0) {
                    comm.getTalker().onBookTransferStart();
                }
                totalBooks = arguments.optInt("totalBooks");
                if (length > 0) {
                    // The starting percent uses integer math on the requested position: position
                    // 2048 in an 8192-byte file gives 2048*100/8192 = 25.
                    comm.getTalker().onBookTransferEvent(thisBook, totalBooks, position * 100 / (int) length, 100,
                            lpath, true);
                } else {
                    // With no known length, the event reports the transfer as complete.
                    comm.getTalker().onBookTransferEvent(thisBook, totalBooks, 100, 100, lpath, true);
                }
            } else {
                comm.getTalker().onBookSendSegment();
            }

            JSONObject result = new JSONObject();

            // is this being streamed?
            result.put("willStream", true);
            result.put("willStreamBinary", true);
            result.put("fileLength", (int) length);

            // send result to Calibre
            comm.sendPacket(wrapWithOkCode(result));

            // The header above must be sent before any binary packets, so the file is opened only
            // after it.
            FileInputStream input = outsideStorage ? null : FileManager.openInputFile(CCApplication.getAppContext(), lpath);
            int count = 0;
            int percent;
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                int budgetBytes = 0;
                // stream the file in buffer-sized binary packets, reporting progress after each
                do {
                    // The loop ends as soon as readFile returns 0 or less.
                    count = FileManager.readFile(input, buffer);
                    if (count > 0) {
                        comm.sendBinaryPacket(buffer, count);
                        budgetBytes += count;

                        // This is the running total over the length: an 8192-byte file reports
                        // 4096/8192*100 = 50 after the first buffer and 100 after the second.
                        percent = Math.round((float) budgetBytes / (float) length * 100.0f);
                        comm.getTalker().onBookTransferEvent(thisBook, totalBooks, percent, 100, lpath, true);
                    }
                } while (count > 0);
            } catch (IOException ex) {
                Data.l("Exception sending book", ex);
            } finally {
                // The stream is closed whether the loop ended normally or on an IOException.
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ex) {
                    Data.l("Exception closing book", ex);
                }
            }
            // The finished event fires even after a read error.
            comm.getTalker().onBookTransferFinished();
            return null;
        } catch (JSONException ex) {
            Data.l("Error reading arguments", ex);
            // A missing "lpath" or "position" gives a no-op reply instead of a stream.
            return getNoOp();
        }
    }
}
