/*
 * Supplies LogFileWriterBase with the debug log's millisecond timestamp format, its log and
 * temporary file names, a 500000 maximum length and a 250000 truncation target.
 */
package com.torbeto.cclibrary;

import android.content.Context;

import java.text.SimpleDateFormat;

public class DebugLogFileWriter extends LogFileWriterBase {

	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public DebugLogFileWriter(Context context) {
		super(context);
	}
	
	@Override
	protected SimpleDateFormat getDateFormatter() {
		return dateFormatter;
	}

	@Override
	protected String getDebugFileName() {
		return "calibre.companion.debug.log.txt";
	}

	@Override
	protected String getDebugTmpFileName() {
		return "calibre.companion.debug.log.txt.tmp";
	}

	@Override
	protected int getLogTruncateTo() {
		return 250000;
	}

	@Override
	protected int getMaxDebugLogLength() {
		return 500000;
	}

}
