/*
 * Gives the jmdns code a small logger with java.util.logging-style method names. Every method
 * writes to Android's debug log, whatever level it is called with.
 */
package javax.jmdns;

import android.util.Log;

import java.util.logging.Level;

public class Logger {

    private static Logger instance;
    private static final String LOG_ID_MAIN = "jmdns";
    private String tag;

    /**
     * Only the first call creates the shared instance, so every later caller gets the first
     * caller's tag.
     */
    public static Logger getLogger(String cls) {
        if (instance == null) {
            instance = new Logger();
            instance.tag = cls;
        }
        return instance;
    }

    public void finest(String message) {
        Log.d(tag, message);
    }

    public void severe(String message) {
        Log.d(tag, message);
    }

    public void warning(String message) {
        Log.d(tag, message);
    }

    public void finer(String message) {
        Log.d(tag, message);
    }

    public void throwing(String sourceClass, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public void fine(String message) {
        Log.d(tag, message);
    }

    public void log(Level level, String message) {
        Log.d(tag, message);
    }

    public void log(Level level, String message, Throwable t) {
        Log.d(tag, message, t);
    }


    /**
     * Every level counts as loggable, so callers that check first always go on to log.
     */
    public boolean isLoggable(Level level) {
        //always print
        return true;
    }
}
