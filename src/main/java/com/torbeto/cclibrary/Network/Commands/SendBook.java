/*
 * Receives one book file from calibre over the open connection and hands its metadata to a
 * background database writer. doCommand may first send an ok packet, rewriting lpath from the
 * app's file template. It then reads binary packets into the output file until the announced
 * length is written, and puts the metadata on a bounded queue drained by a DbUpdateThread. The
 * queue, the thread and the path-warning flag persist across calls and are reset after the last
 * book of the batch. Progress goes to the talker and to an ongoing notification.
 */
package com.torbeto.cclibrary.Network.Commands;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookWithMetadata;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBook extends AbstractCommand {
    /**
     * Created when null or no longer alive and dropped after the last book, so one writer thread
     * serves a whole batch of SendBook calls.
     */
    private DbUpdateThread updateThread;
    private ArrayBlockingQueue<UpdateThreadQueueElement> theQueue;
    /**
     * Keeps the replaced-book toast to once per batch; cleared when the last book arrives.
     */
    private boolean haveNotifiedUserAboutPaths = false;

    @SuppressWarnings("ConstantConditions")
    @Override
    public String doCommand(Communicator.OnConnectionUpdateListener updateListener,
                            Communicator communicator,
                            JSONObject opts) {
        Context context = CCApplication.getAppContext();
        try {
            long t1 = (new Date()).getTime();
            JSONObject metadata = opts.getJSONObject("metadata");
            // optInt yields 0 when the key is absent, so a missing length skips the read loop and
            // leaves an empty file.
            int length = opts.optInt("length");
            int thisBook = opts.optInt("thisBook");
            int totalBooks = opts.optInt("totalBooks");
            boolean sendOkToSend = opts.optBoolean("wantsSendOkToSendbook", false);
            boolean canSupportLpathChange = opts.optBoolean("canSupportLpathChanges", false);
            String title = metadata.optString("title", "error");
            String lpath = opts.getString("lpath");

            // The ok packet goes out before any book data is read. args stays null unless the path
            // was rebuilt, in which case calibre receives the new lpath and the stored metadata
            // carries it too.
            if (sendOkToSend) {
                Data.l(5, "current lpath=%s", lpath);
                JSONObject args = null;
                if (canSupportLpathChange && AppSettings.getUseCCFileTemplate(context)) {
                    lpath = FileManager.constructBookPath(context, new BookWithMetadata(metadata),
                            FileManager.getExtension(lpath));
                    args = new JSONObject();
                    args.put("lpath", lpath);
                    metadata.put("lpath", lpath);
                    Data.l(5, "new lpath=%s", lpath);
                }
                communicator.sendPacket(wrapWithOkCode(args));
            }

            // A prikey of zero or more is taken to mean this book overwrote an existing one.
            if (!haveNotifiedUserAboutPaths &&
                    MetadataManager.getInstance().getPrikeyIfBookReplaced(metadata) >= 0) {
                haveNotifiedUserAboutPaths = true;
                communicator.getTalker().showToast(
                        context.getString(R.string.calibreShowsWrongNumberOfBooks),
                        2, true);
                Data.l(5, "Told user that calibre book count might be wrong for title %s", title);
            }

            Data.l(5, "Command SendBook: receiving sequence %d of %d, title=%s lpath=%s",
                    thisBook, totalBooks, title, lpath);
            if (thisBook == 0) {
                communicator.getTalker().onBookTransferStart();
            }
            communicator.getTalker().onBookTransferEvent(thisBook, totalBooks, 0, 100, title, false);

            // Any lpath with a ".." component is refused before a file is opened. A null stream
            // disconnects and returns null rather than a no-op.
            OutputStream book = hasParentReference(lpath) ? null : FileManager.openOutputFile(context, lpath);
            if (book == null) {
                Data.l(5, "Command SendBook: Failed to write book file, title=%s", title);
                communicator.getTalker().showToast("CC cannot write the book file. Disconnecting from calibre", 3, true);
                communicator.disconnect();
                return null;
            }

            int totalRead = 0;
            int maxBookPacketLength = communicator.getMaxBookPacketLength(context);
            byte[] data = new byte[maxBookPacketLength];
            // Each read asks for at most maxBookPacketLength bytes and never more than what
            // remains. For length 250000 and a maximum of 100000, the reads request 100000, 100000
            // and 50000. Progress after the first read is round(0.4*100) = 40.
            while (totalRead != length) {
                try {
                    int lengthToRead = length - totalRead;
                    int len = communicator.readOneBinaryPacket(data, Math.min(lengthToRead, maxBookPacketLength));
                    if (len >= 0) {
                        FileManager.writeFile(book, data, len);
                        totalRead += len;
                        communicator.getTalker().onBookTransferEvent(thisBook, totalBooks,
                                Math.round((totalRead / (float) length) * 100), 100, title, false);
                    } else {
                        // A negative packet length means the transfer failed, so the partial file
                        // is deleted.
                        return abandonConnection(context, communicator, lpath, book);
                    }
                } catch (IOException e) {
                    // IOException is reported as likely lack of space. The partial file is left in
                    // place and a no-op is returned.
                    Data.l("IOException writing a book", e);
                    communicator.getTalker().onProbablyOutOfSpace();
                    return getNoOp();
                } catch (Throwable e) {
                    Data.l("Error in SendBook", e);
                    return abandonConnection(context, communicator, lpath, book);
                }
            }
            FileManager.closeFile(book);
            FileManager.invokeMediaScanner(context, lpath);
            Data.l(5, "Command SendBook: received book. length=%d", length);
            // Write the metadata to the database

            if (updateThread == null || !updateThread.isAlive()) {
                Data.l(5, "Command SendBook: creating queue object");
                theQueue = new ArrayBlockingQueue<>(4);
                updateThread = new DbUpdateThread("SendBook", theQueue, true, true);
            }

            // put blocks once four elements wait, so receiving is throttled to the pace of the
            // database writer.
            theQueue.put(new UpdateThreadQueueElement(metadata, thisBook));

            Data.l(5, "Command SendBook: queued metadata write. queue length=%d", theQueue.size());
            if (thisBook == totalBooks - 1) {
                haveNotifiedUserAboutPaths=false;
                // An element with null metadata follows the last book's element; the loop below
                // then waits until the thread is no longer alive.
                theQueue.put(new UpdateThreadQueueElement(null, 0));
                try {
                    // Polls every 100 ms, so this call does not return until all queued metadata
                    // has been handled.
                    while (updateThread.isAlive()) {
                        Thread.sleep(100);
                    }
                    createNotification(0, 0);
                } catch (Throwable e) {
                    // do nothing
                }
                // Clearing both forces the next batch to build a new queue and thread.
                theQueue = null;
                updateThread = null;

                communicator.getTalker().onBookTransferFinished();
            } else {
                createNotification(totalBooks, thisBook);
            }

            Data.l(5, "Command SendBook: finished book %d in %d ms", thisBook, (new Date()).getTime() - t1);
            return null;
        } catch (JSONException e) {
            Data.l("Error getting argument information.", e);
        } catch (Exception e) {
            Data.l("Sendbook general exception", e);
        }
        // Reached only through a JSONException or other Exception caught below.
        return getNoOp();
    }

    /**
     * Splits on both forward and back slashes and matches whole components only. "a/../b" and
     * "a\\..\\b" return true, but "a..b" returns false.
     */
    static boolean hasParentReference(String lpath) {
        for (String part : lpath.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the stream, deletes the partial book and reports a connection error before returning
     * a no-op.
     */
    private String abandonConnection(Context context,
                                     Communicator communicator,
                                     String lpath,
                                     OutputStream book) {
        FileManager.closeFile(book);
        FileManager.deleteBook(context, lpath);
        communicator.getTalker().onGeneralConnectionError();
        return getNoOp();
    }

    private synchronized void createNotification(int totalBooks, int thisBook) {
        // Counts books not yet received. For totalBooks 10 and thisBook 3, remaining is 6, and two
        // queued elements make n = 8.
        int remaining = totalBooks - (thisBook + 1);
        try {
            int n = remaining + theQueue.size();
            // The final call passes (0, 0), which makes remaining -1, so the notification is
            // cancelled unless two or more elements are still queued.
            if (n <= 0) {
                ((NotificationManager) CCApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                        cancel(R.id.bookDownloaderNotification);
            } else {
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(CCApplication.getAppContext());
                builder.setContentTitle("Calibre Companion");
                builder.setContentText("Downloading books: " + n + " remaining");
                builder.setSmallIcon(R.drawable.notification_icon);
                @SuppressWarnings("deprecation")
                Notification note = builder.build();
                // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user while
                // downloads continue.
                note.flags |= Notification.FLAG_ONGOING_EVENT;
                ((NotificationManager) CCApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                        notify(R.id.bookDownloaderNotification, note);
            }
        } catch (Throwable e) {
            // Every failure here is only logged, so a notification problem never interrupts the
            // transfer.
            Data.l("Cloud download queue createNotification", e);
        }
    }
}
