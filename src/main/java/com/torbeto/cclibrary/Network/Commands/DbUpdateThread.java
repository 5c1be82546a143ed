/*
 * Runs a background consumer that saves book metadata handed over through a blocking queue, one
 * element at a time. The constructor starts the thread itself; producers put elements and end it
 * by putting one whose metadata is null. Each save uses the sync and creation flags fixed at
 * construction.
 */
package com.torbeto.cclibrary.Network.Commands;

import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

public class DbUpdateThread extends Thread {

    public final static int MAX_WRITE_QUEUE_LENGTH = 4;
    private String commandName;
    private ArrayBlockingQueue<UpdateThreadQueueElement> theQueue;
    private boolean supportsSync;
    private boolean allowCreation;

    public DbUpdateThread(String commandName, ArrayBlockingQueue<UpdateThreadQueueElement> theQueue,
                          boolean supportsSync, boolean allowCreation) {
        Data.l(5, "DbUpdateThread starting: command=%s, supportsSync=%b, allowCreation=%b", commandName,
                supportsSync, allowCreation);
        this.commandName = commandName;
        this.theQueue = theQueue;
        this.supportsSync = supportsSync;
        this.allowCreation = allowCreation;
        // Daemon status keeps this thread from holding the process open if the end element never
        // arrives.
        setDaemon(true);
        // Started only after every field is set, since run reads them.
        start();
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                // Blocks until an element arrives; an interrupt while waiting throws, which the
                // catch below logs before the thread exits.
                UpdateThreadQueueElement element = theQueue.take();
                // an element without metadata ends the thread
                if (element.metadata == null) break;
                Long timeStamp = new Date().getTime();
                MetadataManager manager = MetadataManager.getInstance();
                // Once the stored count passes 10,000,000 books the save is skipped, not retried,
                // and the element is still consumed.
                if (manager.getNumberOfBooks() <= 10000000) {
                    manager.saveBook(element.metadata, supportsSync, allowCreation);
                    Data.l(5, "Command %s: queue finished %d in %d ms, title=%s, lpath=%s", commandName,
                            element.sequence, new Date().getTime() - timeStamp, element.title, element.lpath);
                } else {
                    Data.l(5, "Command %s: too many books. queue skipped %d, title=%s", commandName,
                            element.sequence, element.title);
                }
            }
        } catch (Exception ex) {
            Data.l("Error in save book thread", ex);
        }
        Data.l(5, "Command %s: queue thread exited", commandName);
    }
}
