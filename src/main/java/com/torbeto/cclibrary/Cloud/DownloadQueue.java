/*
 * Downloads queued books one at a time on a background daemon thread and reports each start and
 * each outcome to the owning CloudActivity through a Handler. Callers add elements with enqueue,
 * and the worker polls the shared LinkedBlockingQueue. While an element is processed it sits in
 * currentElement, and it is cleared before its result is reported. The queue, currentElement and
 * the ongoing notification are guarded by the DownloadQueue monitor. enqueue, stopThread and each
 * reported start or result refresh the notification count. stopThread empties the queue and
 * interrupts the worker, which ends the loop.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookWithMetadata;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements a FIFO queue for downloading books.
 * It runs downloads in a thread and calls back to the UI thread
 * when the status of a download changes.
 *
 */

public class DownloadQueue
{
    /**
     * Created with no arguments, so it is bound to the Looper of the thread that runs the
     * constructor, and all activity callbacks run on that thread.
     */
    private Handler handler;
    private LinkedBlockingQueue<DownloadQueueElement> theQueue;
    private CloudActivity activity;
    private ServiceThread serviceThread;
    /**
     * Element the worker is processing, or null between items; it is counted in the notification
     * and checked by idDownloading and working.
     */
    private DownloadQueueElement currentElement;
    /**
     * Keeps outcome 2 (over the book limit) to a single report per busy period; createNotification
     * resets it once nothing is queued or current.
     */
    boolean haveNotifiedTooManyBooks;

    /**
     * Must run on a thread that has a Looper because of the Handler. The worker is a daemon, so it
     * does not keep the process alive on its own.
     */
    public DownloadQueue(CloudActivity activity)
    {
        theQueue = new LinkedBlockingQueue<>();
        this.activity = activity;
        handler = new Handler();
        haveNotifiedTooManyBooks = false;

        serviceThread = new ServiceThread();
        serviceThread.setDaemon(true);
        serviceThread.start();
    }

    /**
     * Nothing here rejects a repeated id, so the same book can be queued twice; callers can check
     * idInDownloadQueue first.
     */
    public synchronized void enqueue(DownloadQueueElement b)
    {
         theQueue.add(b);
         createNotification();
    }

    /**
     * Synchronized so the status queries, which run on other threads, see the worker's updates.
     */
    private synchronized void setCurrentElement(DownloadQueueElement element)
    {
        currentElement = element;
    }

    /**
     * Called from the worker thread and takes the same monitor as enqueue and stopThread.
     */
    private synchronized void postNotification()
    {
        createNotification();
    }

    public synchronized void stopThread()
    {
        Data.l(14, "Cloud: downloadQueue requested to stop");
        // Besides interrupting the thread, also remove everything from the queue.
        // Otherwise, if other work has to be completed before the thread realizes it needs to 
        // terminate, the thread will start processing the queued books again and maybe time out.
        theQueue.clear();
        // The interrupt also breaks the worker out of its 2 second sleep while it polls an empty
        // queue.
        serviceThread.interrupt();
        createNotification();
    }

    private synchronized void createNotification()
    {
        try
        {
            // Counts waiting items plus the one being processed, so 2 queued and 1 current shows
            // "3 remaining".
            int numberItems = theQueue.size();
            if(currentElement != null)
                numberItems += 1;

            // With nothing left the notification is removed and the too-many-books flag is
            // cleared, so a later over-limit batch is reported again.
            if(numberItems == 0)
            {
                NotificationManager notificationManager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.id.bookDownloaderNotification);
                haveNotifiedTooManyBooks = false;
                return;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(CCApplication.getAppContext());
            builder.setContentTitle("Calibre Companion");
            builder.setContentText("Downloading books: " + numberItems + " remaining");
            builder.setSmallIcon(R.drawable.notification_icon);
            Notification notification = builder.build();
            // Ongoing, so the user can't dismiss it
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            NotificationManager notificationManager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(R.id.bookDownloaderNotification, notification);
        }
        catch(Throwable e)
        {
            Data.l("Cloud download queue createNotification", e);
        }

    }

    /**
     * True if the ID is being downloaded or waiting in the download queue.
     */
    public synchronized boolean idInDownloadQueue(int id)
    {
        if(currentElement != null)
        {
            if(currentElement.getId() == id)
                return true;
        }
        // Iterates over a snapshot array taken under the monitor, so concurrent changes to the
        // queue do not affect the scan.
        DownloadQueueElement[] array = theQueue.toArray(new DownloadQueueElement[theQueue.size()]);
        for(DownloadQueueElement q : array)
        {
            if(q.getId() == id)
                return true;
        }
        return false;
    }

    public synchronized boolean idDownloading(int id)
    {
        if(currentElement != null && currentElement.getId() == id)
            return true;
        return false;

    }

    public synchronized boolean working()
    {
        if(currentElement != null)
            return true;
        return(theQueue.size() > 0);
    }


    /**
     * This thread takes a book from the queue and downloads it.
     * It also handles database interactions.
     */
    class ServiceThread extends Thread implements CloudAPI.CloudProgressReporter
    {
        /**
         * Created inside run, so it is built on the worker thread.
         */
        private BookDownloaderHelpers helpers;
        /**
         * Id of the element being processed; highestPriorityFormat reads it instead of taking a
         * parameter.
         */
        private int bookId;
        /**
         * Filled by highestPriorityFormat and read afterwards to find the source path of the
         * chosen format.
         */
        private HashMap<String, String> formats;    // Extensions and location strings

        @Override
        public void run()
        {
            helpers = new BookDownloaderHelpers(activity);

            try
            {
                MetadataManager metadataManager = MetadataManager.getInstance();
                // interrupted() clears the flag it reads. An interrupt that arrives during a sleep
                // leaves through the outer InterruptedException catch instead.
                while(!interrupted())
                {
                    // Do an initial check, so that latency on checking for a new item
                    // can be as high as we want without slowing down things if we have many
                    // items queued.
                    while(theQueue.peek() == null)
                    {
                        // This can be as long as we want, it is not user facing.
                        Thread.sleep(2000);
                    }

                    DownloadQueueElement element;
                    // Mutex with enqueue
                    synchronized(DownloadQueue.this)
                    {
                        // Taken under the DownloadQueue monitor, so removal is ordered against
                        // enqueue, stopThread and the status queries.
                        element = theQueue.take();
                    }

                    Data.l(14, "Download queue: try to download %d %s", element.getId(), element.getPrimaryLine());

                    bookId = element.getId();
                    String uuid = CalibreDbManager.getInstance().getUUID(bookId);
                    // A book counts as present when any local book has the same UUID. It is
                    // reported with outcome 4 without ever becoming currentElement.
                    if(metadataManager.getBooksWithUUID(uuid).size() > 0)
                    {
                        // Already downloaded
                        Data.l(14, "Download queue: book already downloaded %s", element.getPrimaryLine());
                        itemServiced(element, 4);
                        // Let other things jump ahead in line
                        Thread.sleep(50);
                    }
                    else
                    {
                        // The element is marked current and reported as started before the limit
                        // check, so the over-limit path also produces a start callback.
                        setCurrentElement(element);
                        itemStarted();
                        // Once the local count reaches 10000000, the first refused book reports
                        // outcome 2 and later ones report 4 until the queue drains.
                        if(metadataManager.getNumberOfBooks() >= 10000000)
                        {
                            // Refuse to download more
                            setCurrentElement(null);
                            if(!haveNotifiedTooManyBooks)
                            {
                                haveNotifiedTooManyBooks = true;
                                itemServiced(element, 2);
                            }
                            else
                            {
                                itemServiced(element, 4);
                            }

                            Thread.sleep(50);
                            continue;
                        }


                        formats = new HashMap<>();
                        try
                        {
                            // No available format matches the user's selected extensions, so the
                            // book gets outcome 3.
                            String bestFormat = highestPriorityFormat();
                            if (bestFormat != null)
                            {
                                // Get the book's metadata
                                JSONObject metaDataJson = CalibreToJson.calibreToJson(bookId, true, true);
                                // Missing metadata means no destination path can be built, so the
                                // book gets outcome 1.
                                if (metaDataJson == null)
                                {
                                    setCurrentElement(null);
                                    itemServiced(element, 1);
                                    continue;
                                }
                                BookWithMetadata book = new BookWithMetadata(metaDataJson);
                                // We have metadata, so we can construct the file name
                                String destinationPath = FileManager.constructBookPath(activity, book, bestFormat);
                                // This lookup works only because highestPriorityFormat filled
                                // formats for this bookId.
                                String sourcePath = formats.get(bestFormat);
                                // The thread itself is passed as the progress reporter, and its
                                // reportProgress ignores every update.
                                boolean downloaded = helpers.downloadFile(this, sourcePath, destinationPath);
                                if (downloaded)
                                {
                                    // Register the downloaded book in the local database
                                    helpers.addBookToDatabase(metaDataJson, destinationPath);
                                    // Cleared before reporting, so the notification posted by
                                    // itemServiced no longer counts this book.
                                    setCurrentElement(null);
                                    itemServiced(element, 0);
                                    continue;
                                }
                                setCurrentElement(null);
                                itemServiced(element, 1);
                                continue;
                            }
                            else
                            {
                                setCurrentElement(null);
                                itemServiced(element, 3);
                                continue;
                            }
                        }
                        catch (Throwable e)
                        {
                            Data.l("cloud downloading book", e);
                            setCurrentElement(null);
                            itemServiced(element, 1);
                            if (e instanceof InterruptedException)
                                break;
                        }
                    }
                }
            }
            catch(InterruptedException e)
            {
                Data.l("download queue interrupted");
            }
            catch(Throwable e)
            {
                Data.l("cloud download queue", e);
            }
            Data.l(14, "Cloud: download thread interrupted");
            // Clean end
            currentElement = null;
            postNotification();
        }

        private void itemStarted()
        {
            // The callback is posted to the Handler's thread, and its errors are logged there.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        activity.queuedBookDownloadStarted();
                    }
                    catch(Throwable e)
                    {
                        Data.l("itemStarted something went wrong", e);
                    }
                }
            });
            postNotification();
        }

        /**
         * downloadFailed carries the outcome code: 0 after download and database insert, 1 on
         * missing metadata, a failed download or an exception, 2 or 4 over the limit, 3 with no
         * usable format, and 4 when already present.
         */
        private void itemServiced(DownloadQueueElement book, int downloadFailed)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        activity.queuedBookDownloaded(book, downloadFailed);
                    }
                    catch(Throwable e)
                    {
                        Data.l("itenServices something went wrong", e);
                    }
                }
            });
            postNotification();
        }

        /**
         * Collects the formats available for this book and returns the first
         * one in the user's priority order, or null if none is acceptable.
         */
        private String highestPriorityFormat() throws JSONException
        {
            // Maps every format the library lists for the book to its path, replacing any earlier
            // map.
            ArrayList<String> listFormats = CalibreDbManager.getInstance().getBookFormats(bookId);
            formats = new HashMap<>();

            for(String f : listFormats)
            {
                String path = CalibreDbManager.getInstance().getPathForFormat(bookId, f);
                formats.put(f, path);
            }

            // Now iterate over the priorities
            ArrayList<String> prio = AppSettings.getSelectedExtensions(activity);
            // The first extension in the user's order that the book has wins; for example,
            // priorities [epub, pdf] and formats {pdf, mobi} give pdf.
            for(String p : prio)
            {
                if(formats.containsKey(p))
                   return p;
            }

            return null;
        }

        /**
         * Progress from downloadFile is deliberately dropped; nothing here shows per-book
         * progress.
         */
        @Override
        public void reportProgress(String progress, int byte_count)
        {
        }

    }
}
