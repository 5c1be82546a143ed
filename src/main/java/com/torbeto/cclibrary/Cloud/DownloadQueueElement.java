/*
 * Immutable pairing of a library book id with the display line that is logged and handed back with
 * each download result.
 */
package com.torbeto.cclibrary.Cloud;

public class DownloadQueueElement
{
    private int id;
    private String primaryLine;

    public DownloadQueueElement(int id, String primaryLine)
    {
        this.id = id;
        this.primaryLine = primaryLine;
    }

    public int getId()
    {
        return id;
    }

    public String getPrimaryLine()
    {
        return primaryLine;
    }
}
