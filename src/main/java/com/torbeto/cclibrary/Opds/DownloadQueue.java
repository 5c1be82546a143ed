/*
 * Runs a background worker that downloads queued catalog books one at a time and reports each
 * outcome to the owning activity. Callers add elements with enqueue, and the daemon ServiceThread
 * blocks on the shared queue to take them. For each book it skips ones already in the metadata
 * database, fetches metadata, picks a format, downloads the file and records the book. The element
 * being worked on is kept in currentElement, and together with the queue length it drives the
 * ongoing notification and the status queries. Results are posted to the activity through a
 * Handler, and stopThread drops pending work and interrupts the worker.
 */
package com.torbeto.cclibrary.Opds;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.BookWithMetadata;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQueue implements BookDownloaderNotifier {

    private OpdsActivity activity;
    private LinkedBlockingQueue<DownloadQueueElement> theQueue;
    private ServiceThread serviceThread;
    private HashSet<String> validExtensions;
    private Handler handler;
    private HttpConnection httpConnection;
    private DownloadQueueElement currentElement;
    /**
     * Makes status 2 go out only once; it is reset when the notification is cancelled because
     * nothing remains.
     */
    private boolean haveNotifiedTooManyBooks = false;


    DownloadQueue(OpdsActivity parent) {
        activity = parent;
        theQueue = new LinkedBlockingQueue<DownloadQueueElement>();
        // Built without a looper argument, so it binds to the constructing thread's looper, and
        // activity callbacks posted from the worker run there.
        handler = new Handler();
        // Snapshot taken once, used to filter the format keys the server offers.
        validExtensions = new HashSet<String>(AppSettings.getSelectedExtensions(parent));
        httpConnection = new HttpConnection(HttpConnection.getServerUrl());

        serviceThread = new ServiceThread();
        // Daemon, so the worker never keeps the process alive on its own.
        serviceThread.setDaemon(true);
        serviceThread.start();
    }


    /**
     * Duplicates are not rejected here; uuidInDownloadQueue tells callers whether a uuid is
     * already pending or active.
     */
    synchronized void enqueue(DownloadQueueElement q) {
        theQueue.add(q);
        this.createNotification();
    }


    private synchronized void setCurrentElement(DownloadQueueElement q) {
        currentElement = q;
    }


    private synchronized void postNotification() {
        this.createNotification();
    }


    /**
     * The queue is emptied before the interrupt, so the worker finds nothing left; the interrupt
     * wakes it if it is blocked in take(), and the notification is cancelled since the count is
     * now zero.
     */
    synchronized void stopThread() {
        Data.l(10, "ContentServer: downloadQueue requested to stop");
        theQueue.clear();
        currentElement = null;
        serviceThread.interrupt();
        this.createNotification();
    }


    private synchronized void createNotification() {
        try {
            // The count is pending items plus the active one, so two queued and one downloading
            // shows "3 remaining".
            int n = theQueue.size();
            if (currentElement != null)
                n++;
            if (n == 0) {
                ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.bookDownloaderNotification);
                haveNotifiedTooManyBooks = false;
            }
            else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(CCApplication.getAppContext());
                builder.setContentTitle("Calibre Companion");
                builder.setContentText("Downloading books: " + n + " remaining");
                builder.setSmallIcon(R.drawable.notification_icon);
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.id.bookDownloaderNotification, notification);
            }
        }
        catch(Throwable e) {
            // Errors are logged and swallowed so a notification problem never stops queue work.
            Data.l("ContentServer download queue createNotification", e);
        }
    }


    synchronized boolean uuidInDownloadQueue(String uuid) {
        if (currentElement != null && currentElement.getUuid().equals(uuid))
            return true;

        // Iterates over an array snapshot, so the worker taking elements concurrently cannot
        // disturb the loop.
        Object[] objects = (Object[]) theQueue.toArray(new DownloadQueueElement[theQueue.size()]);
        for (Object o : objects) {
            DownloadQueueElement q = (DownloadQueueElement) o;
            if (q != null && q.getUuid() != null && q.getUuid().equals(uuid))
                return true;
        }
        return false;
    }


    synchronized boolean uuidDownloading(final String uuid) {
        if (currentElement != null && currentElement.getUuid().equals(uuid))
            return true;
        return false;
    }

    synchronized boolean working() {
        return currentElement != null || theQueue.size() > 0;
    }

    class ServiceThread extends Thread {
        private BookDownloaderHelpers helpers;
        /**
         * Maps extension to download URL for the current book; it is rebuilt for each book and
         * filled as a side effect of getFormatFromJSON.
         */
        private HashMap<String, String> urls;

        public void run() {
            helpers = new BookDownloaderHelpers(activity, httpConnection);

            try {
                MetadataManager db = MetadataManager.getInstance();
                while (true) {
                    // The interrupt flag is checked before blocking, so a stop request between
                    // items ends the loop.
                    if (interrupted())
                        break;
                    DownloadQueueElement q = theQueue.take();
                    Data.l(9, "Download queue: try to download %s %s", new Object[]{q.getUuid(), q.getPrimaryLine()});
                    // A book already in the database is reported with status 4 and never becomes
                    // the current element.
                    if (db.getBooksWithUUID(q.getUuid()).size() > 0) {
                        Data.l(9, "Download queue: book already downloaded %s", new Object[]{q.getUuid()});
                        itemServiced(q, 4);
                        Thread.sleep(50);
                        continue;
                    }
                    // Marked active before the limit check, so the started callback fires even
                    // when the book is then refused.
                    setCurrentElement(q);
                    itemStarted();

                    // At or above this book count nothing is downloaded: the first refusal reports
                    // status 2 and later ones report status 4.
                    if (db.getNumberOfBooks() >= 10000000) {
                        // if we're not going to try to download the book, don't say we are actively working on it
                        setCurrentElement(null);
                        if (!haveNotifiedTooManyBooks) {
                            haveNotifiedTooManyBooks = true;
                            itemServiced(q, 2);
                        }
                        else
                            itemServiced(q, 4);
                        Thread.sleep(50);
                        continue;
                    }

                    try {
                        urls = new HashMap<String, String>();
                        // The first fetch, with an empty filename, only learns which formats
                        // exist; the second fetch below passes the path built from this metadata.
                        JSONObject o = helpers.downloadMetadata(q.getUuid(), "", false);
                        String extension = getFormatFromJSON(o);
                        // Status 3 means no offered format matches a selected extension.
                        if (extension == null) {
                            setCurrentElement(null);
                            itemServiced(q, 3);
                        }
                        else {
                            BookBase book = new BookWithMetadata(o);
                            String filename = FileManager.constructBookPath(activity, book, extension);
                            o = helpers.downloadMetadata(q.getUuid(), filename, true);
                            String lpath = o.optString("lpath", filename);
                            // The server's lpath is kept only if it matches the built path or is
                            // relative without "..". Otherwise the stored metadata is rewritten to
                            // the built path, so the record matches the file that is written.
                            if (lpath.equals(filename) || isRelativeInsideLibrary(lpath))
                                filename = lpath;
                            else
                                o.put("lpath", filename);
                            boolean error = false;
                            try {
                                // A false return and an exception both count as failure, reported
                                // as status 1.
                                error = !helpers.downloadFile(DownloadQueue.this, urls.get(extension), filename);
                            }
                            catch(Throwable e) {
                                Data.l("ContentServer: download failed", e);
                                error = true;
                            }
                            if (error) {
                                setCurrentElement(null);
                                itemServiced(q, 1);
                            }
                            else {
                                try {
                                    Data.l(9, "Book metadata downloaded: %s : %s", new Object[]{book.getTitle(), q.getUuid()});
                                } catch (Throwable e) {
                                    Data.l("Exception logging book downloaded", e);
                                }
                                helpers.addBookToDatabase(o);
                                setCurrentElement(null);
                                // Status 0 is sent only after the file is saved and the book is
                                // added to the database.
                                itemServiced(q, 0);
                            }
                        }
                    }
                    catch (Throwable ex) {
                        Data.l("ContentServer downloading book", ex);
                        setCurrentElement(null);
                        itemServiced(q, 1);
                        // An interrupt during sleep or I/O inside the try ends the worker after
                        // reporting status 1.
                        if (ex instanceof InterruptedException)
                            break;
                    }
                }
            }
            catch(InterruptedException ex) {
                // interrupted while waiting: fall through to shutdown
            }
            catch(Throwable e) {
                Data.l("ContentServer download queue", e);
            }

            Data.l(10, "ContentServer: download thread interrupted");
            // Clears the active element so the final notification counts only pending items, which
            // is zero after stopThread.
            currentElement = null;
            postNotification();
        }

        private void itemStarted() {
            // Activity callbacks are wrapped so an exception there never kills the worker.
            handler.post(new Runnable() {
                public void run() {
                    try {
                        activity.queuedBookDownloadStarted();
                    } catch (Throwable e) {
                    }
                }
            });
            postNotification();
        }

        private void itemServiced(final DownloadQueueElement book, final int downloadFailed) {
            handler.post(new Runnable() {
                public void run() {
                    try {
                        activity.queuedBookDownloaded(book, downloadFailed);
                    } catch (Throwable e) {
                    }
                }
            });
            postNotification();
        }

        /**
         * Example: with selected extensions [epub, mobi], main_format {mobi:u1} and other_formats
         * {epub:u2}, urls holds both and epub is returned, because the order of the selected list
         * decides, not the server's main format.
         */
        private String getFormatFromJSON(JSONObject jsonObject) throws JSONException {
            if (!jsonObject.isNull("main_format"))
                getFormatsFromJSON(jsonObject.getJSONObject("main_format"));
            if (!jsonObject.isNull("other_formats"))
                getFormatsFromJSON(jsonObject.getJSONObject("other_formats"));

            for (String extension : AppSettings.getSelectedExtensions(activity)) {
                String url = urls.get(extension);
                if (url != null)
                    return extension;
            }

            return null;
        }

        /**
         * Example: "Author/Book.epub" is accepted, while "/x", "C:\x" on platforms where File sees
         * it as absolute, or "a/../../x" are rejected.
         */
        private boolean isRelativeInsideLibrary(String path) {
            if (path.startsWith("/") || path.startsWith("\\") || new File(path).isAbsolute())
                return false;
            for (String segment : path.split("[/\\\\]")) {
                if (segment.equals(".."))
                    return false;
            }
            return true;
        }

        private void getFormatsFromJSON(JSONObject format) {
            Iterator<String> it = format.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (validExtensions.contains(key))
                    urls.put(key, format.optString(key, ""));
            }
        }

    }


    /**
     * Progress reports from downloadFile are ignored; the class implements the notifier only so it
     * can be passed there.
     */
    @Override
    public void updateProgress(int fractionComplete) {
    }

}
