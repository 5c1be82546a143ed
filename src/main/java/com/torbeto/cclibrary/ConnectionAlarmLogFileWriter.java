/*
 * Configures LogFileWriterBase for the automatic-connection log by returning its file and
 * temporary file names, a maximum length of 20000, a truncate length of 10000 and a time-of-day
 * formatter.
 */
package com.torbeto.cclibrary;

import android.content.Context;

import java.text.SimpleDateFormat;

public class ConnectionAlarmLogFileWriter extends LogFileWriterBase {
    /**
     * One formatter instance is kept and returned on every call instead of being built each time.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");

    public ConnectionAlarmLogFileWriter(Context context) {
        super(context);
    }
    @Override
    protected String getDebugFileName() {
        return "calibre.companion.auto_connection.log.txt";
    }

    @Override
    protected String getDebugTmpFileName() {
        return "calibre.companion.auto_connection.log.txt.tmp";
    }

    @Override
    protected int getMaxDebugLogLength() {
        return 20000;
    }

    @Override
    protected int getLogTruncateTo() {
        return 10000;
    }

    @Override
    protected SimpleDateFormat getDateFormatter() {
        return dateFormatter;
    }
}
