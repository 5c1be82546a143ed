/*
 * Wraps the long primary key that identifies one reader widget entry.
 */
package com.torbeto.cclibrary.Widgets;

public class ReaderWidgetItem {
    public long priKey;

    public ReaderWidgetItem(long prikey) {
        priKey = prikey;
    }

}
