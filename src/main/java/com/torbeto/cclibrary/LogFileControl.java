/*
 * Installs a process-wide uncaught exception handler and owns two background log writers, one for
 * debug entries and one for connection entries. onApplicationStart creates the single instance;
 * the other static methods first call cantLog and return early when logging is unavailable. An
 * entry carrying a throwable is flushed at once. uncaughtException logs the crash through Data.l
 * and then hands it to the handler that was installed before this one.
 */
package com.torbeto.cclibrary;

import android.content.Context;

import java.io.File;

public class LogFileControl implements Thread.UncaughtExceptionHandler {
    public enum WhichLog {
        DEBUG_LOG,
        CONNECTION_LOG
    }

    private Thread.UncaughtExceptionHandler     originalHandler;
    private DebugLogFileWriter                  debugLogWriter;
    private ConnectionAlarmLogFileWriter        connectionLogWriter;

    private static LogFileControl               instance=null;

    // static methods

    public static void onApplicationStart(Context applicationContext) {
        // Later calls keep the first instance, so the handler is installed only once and each
        // writer thread is started only once.
        if(instance==null)
            instance = new LogFileControl(applicationContext);
    }

    public static void onDestroy() {
        if(cantLog())
            return;

        // Each flushQueue waits for its writer to drain, bounded by that writer's retry limit.
        instance.debugLogWriter.flushQueue();
        instance.connectionLogWriter.flushQueue();
    }

    private LogFileControl(Context applicationContext) {
        // Saved before replacing it so uncaughtException can pass the crash on afterwards.
        originalHandler=Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        debugLogWriter=new DebugLogFileWriter(applicationContext);
        connectionLogWriter=new ConnectionAlarmLogFileWriter(applicationContext);
    }

    private static boolean cantLog() {
        // Only the debug writer is checked, even for calls aimed at the connection log.
        return (instance==null || instance.debugLogWriter==null || !instance.debugLogWriter.canWriteEntries());
    }

    public static void addToQueue(WhichLog whichLog, String message, Throwable throwable) {
        if(cantLog())
            return;

        if(whichLog==WhichLog.DEBUG_LOG)
            instance.debugLogWriter.addToQueue(message, throwable);
        else
            instance.connectionLogWriter.addToQueue(message, throwable);

        if(throwable!=null) {
            // this was an exception, get it out of the queue immediately
            if(whichLog==WhichLog.DEBUG_LOG)
                instance.debugLogWriter.flushQueue();
            else
                instance.connectionLogWriter.flushQueue();
        }
    }

    public static File getLogFile(WhichLog whichLog) {
        if(cantLog())
            return null;

        if(whichLog==WhichLog.DEBUG_LOG)
            return instance.debugLogWriter.getLogFile();
        else
            return instance.connectionLogWriter.getLogFile();
    }

    public static void truncate(WhichLog whichLog) {
        if(cantLog())
            return;

        // Only the connection log can be truncated; a DEBUG_LOG request does nothing.
        if(whichLog==WhichLog.CONNECTION_LOG)
            instance.connectionLogWriter.truncateLog();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Wrapped so a logging failure cannot stop the hand-off to the original handler.
            Data.l("uncaught exception", ex);
        } catch (Throwable ee) {
        }

        // Call the original (default) handler to crash the application properly
        originalHandler.uncaughtException(thread, ex);
    }
}
