/*
 * Appends log entries to a file in the app's external files directory on a daemon thread.
 * Subclasses supply the file names, date format and size limits. Callers put entries on a blocking
 * queue, and the thread takes them one at a time, writing a timestamped line plus any stack trace
 * and flushing after each. On start the thread opens the file; if it is longer than the maximum,
 * it rewrites the file to keep only roughly the last part. flushQueue lets a caller wait until
 * entries queued before the call are written, using two sequence counters guarded by this object's
 * monitor.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class LogFileWriterBase extends Thread {
    /**
     * An entry with a null message is a flush marker rather than text to log.
     */
    private class LogEntry {
        private String      message;
        private Throwable   throwable;

        public LogEntry(String message, Throwable throwable) {
            this.message = message;
            this.throwable=throwable;
        }
    }


    /**
     * With 10 ms sleeps, flushQueue gives up after about 100 × 10 = 1000 ms.
     */
    private static final int MAX_FLUSH_QUEUE_LOOPS=100;
    private static final int FLUSH_QUEUE_WAIT_TIME=10;


    // instance variables

    private Context                             applicationContext;
    private File                                debugFile;
    private PrintWriter							debugFileWriter;

    private LinkedBlockingQueue<LogEntry>		theQueue;
    /**
     * queued counts flush requests handed out to callers; actual counts flush markers the writer
     * thread has processed. A caller waits until actual reaches the number it reserved.
     */
    private long                                queuedFlushSequenceNumber;
    private long                                actualFlushSequenceNumber;


    // methods

    public LogFileWriterBase(Context applicationContext) {
        this.applicationContext = applicationContext;

        try {
            queuedFlushSequenceNumber=0;
            actualFlushSequenceNumber=0;
            theQueue=new LinkedBlockingQueue<LogEntry>();
            // Daemon, so this thread does not keep the process alive.
            setDaemon(true);
            // run calls the abstract getters on the new thread, possibly before a subclass
            // constructor has finished, so those getters must not rely on subclass fields.
            start();
        } catch (Throwable t) {
            // A null queue makes canWriteEntries false, so every later entry is silently dropped.
            theQueue=null;
            debugFileWriter=null;
            // don't bother
        }
    }

    private synchronized void openDebugLogFile() {
        try {
            debugFile=new File(applicationContext.getExternalFilesDir(null), getDebugFileName());
            // Opened in append mode so earlier entries are kept across restarts.
            FileOutputStream fos=new FileOutputStream(debugFile, true);
            debugFileWriter=new PrintWriter(fos);
        } catch (Throwable th) {
            // don't bother
            debugFileWriter=null;
        }
    }

    private synchronized void prepareLogFile() {
        openDebugLogFile();

        try {
            if(debugFile.exists() && debugFile.length()>getMaxDebugLogLength()) {
                Log.d("CalibreAndroid", "truncating debug log");
                // The writer is closed before the file is replaced; writeLogEntry reopens the new
                // file on the first entry.
                debugFileWriter.close();
                debugFileWriter=null;

                // rewrite the log keeping only its last part
                int size=(int)debugFile.length();
                int toNo=getLogTruncateTo();

                try {
                    BufferedReader theReader=new BufferedReader(new InputStreamReader(new FileInputStream(debugFile)));
                    // Skips size − toNo characters, for example 700 for a 1000-byte file and a
                    // limit of 300. The readLine then discards the rest of that partial line, so
                    // the kept text starts at a line boundary.
                    theReader.skip(size-toNo);
                    theReader.readLine();

                    File tmpFile=new File(applicationContext.getExternalFilesDir(null), getDebugTmpFileName());
                    BufferedWriter theWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile)));

                    String line;
                    while((line=theReader.readLine())!=null) {
                        theWriter.write(line);
                        theWriter.write("\n");
                    }
                    theReader.close();
                    theWriter.close();

                    debugFile.delete();
                    tmpFile.renameTo(debugFile);
                } catch (Throwable th2) {
                    Log.d("CalibreAndroid", "Exception truncating debug file", th2);
                }
            }
        } catch (Throwable th) {
            Log.d("CalibreAndroid", "Exception opening debug file", th);
        }
    }

    public boolean canWriteEntries() {
        // False when the thread has died or the queue was never created.
        return (theQueue!=null && isAlive());
    }

    public void addToQueue(String message, Throwable throwable) {
        if(!canWriteEntries())
            return;

        theQueue.add(new LogEntry(message, throwable));
    }

    public void flushQueue() {
        if(!canWriteEntries())
            return;

        long        targetSequenceNumber;
        long        currentSequenceNumber=0;
        int         loops=0;

        // Reserving the number and enqueuing the marker under one lock keeps marker order equal to
        // number order. When actual reaches the target, everything queued before this call has
        // been written.
        synchronized(this) {
            targetSequenceNumber=queuedFlushSequenceNumber+1;
            queuedFlushSequenceNumber=targetSequenceNumber;
            addToQueue(null, null);
        }

        while(currentSequenceNumber<targetSequenceNumber) {
            loops++;
            if(loops>MAX_FLUSH_QUEUE_LOOPS) {
                // reset and give up waiting
                synchronized(this) {
                    // Setting target to 0 makes the loop condition false on the next check, so the
                    // call returns without confirming the flush.
                    queuedFlushSequenceNumber=actualFlushSequenceNumber=targetSequenceNumber=0;
                }
                continue;
            }

            try {
                Thread.sleep(FLUSH_QUEUE_WAIT_TIME);
            } catch (Throwable th) {}

            synchronized(this) {
                currentSequenceNumber=actualFlushSequenceNumber;
            }
        }
    }

    public File getLogFile() {
        return debugFile;
    }

    private synchronized void writeLogEntry(LogEntry logEntry) {
        // A flush marker closes the writer so buffered data reaches the file, then reopens it
        // below and logs "Log flush". The counter rises in finally so waiters advance even if
        // close throws.
        if(logEntry.message==null) {
            // flush command
            try {
                if(debugFileWriter!=null)
                    debugFileWriter.close();
                debugFileWriter=null;
                logEntry.message="Log flush";
            } finally {
                actualFlushSequenceNumber++;
            }
        }

        // Reopened lazily after a flush, truncation or earlier open failure; if opening fails, the
        // entry is dropped.
        if(debugFileWriter==null)
            openDebugLogFile();

        if(debugFileWriter!=null) {
            debugFileWriter.write(getDateFormatter().format(new Date()));
            debugFileWriter.write(":  ");
            debugFileWriter.println(logEntry.message);
            if(logEntry.throwable!=null)
                logEntry.throwable.printStackTrace(debugFileWriter);
            debugFileWriter.flush();
        }
    }

    /**
     * Synchronized with writeLogEntry so no write lands between closing and deleting; the next
     * entry recreates the file.
     */
    public synchronized void truncateLog() {
        if(debugFileWriter!=null)
            debugFileWriter.close();
        debugFileWriter=null;
        debugFile.delete();
    }

    @Override
    public void run() {
        try {
            prepareLogFile();
        } catch (Throwable th) {
            Log.d("CalibreAndroid", "Exception preparing log file", th);
        }

        // take blocks while the queue is empty; each failure is logged and the loop goes on, so
        // one bad entry does not stop the thread.
        while(true) {
            try {
                writeLogEntry(theQueue.take());
            } catch (Throwable th) {
                Log.d("CalibreAndroid", "Exception writing to log file", th);
            }
        }
    }


    // abstract methods

    protected abstract String getDebugFileName();
    protected abstract String getDebugTmpFileName();
    protected abstract SimpleDateFormat getDateFormatter();
    protected abstract int getMaxDebugLogLength();
    protected abstract int getLogTruncateTo();
}
