package com.torbeto.cclibrary.Cloud;

import java.io.Serializable;

/**
 * This class contains one entry from the Calibre server, and in fact
 * any item from the server regardless of where in need in the hierarchy it is:
 * - for the top list, it contains a letter
 * - in the list of first letters, it contains a first letter of a discriptor, such as title
 * - in the items list, it contains an author name or a category name
 * - in the book list, it contains a book name
 *
 */

public class Entry implements Serializable
{
    /**
     * Fixed so serialized entries stay compatible; change it if fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;
    private String primaryLine;
    private String itemKey;
    private int itemId;
    // Relevant when this entry refers to a letter.
    private int count;

    /**
     * Null until setSubList is called; holds the next level of the hierarchy below this entry.
     */
    private EntryList subList;      // Entries in this list.

    private boolean onDevice;       // Can be updated after this object is created.

    /**
     * count stays 0 with this constructor, and onDevice starts false.
     */
    public Entry(String primaryLine, String itemKey, int itemId)
    {
        this.primaryLine = primaryLine;
        this.itemId = itemId;
        this.itemKey = itemKey;
    }

    public Entry(String primaryLine, String itemKey, int itemId, int count)
    {
        this.primaryLine = primaryLine;
        this.itemId = itemId;
        this.itemKey = itemKey;
        this.count = count;
    }

    public void setSubList(EntryList subList)
    {
        this.subList = subList;
    }

    public EntryList getSubList()
    {
        return subList;
    }

    public String getItemKey()
    {
        return itemKey;
    }

    public int getItemId()
    {
        return itemId;
    }

    public String getPrimaryLine()
    {
        return primaryLine;
    }

    public int getCount()
    {
        return count;
    }

    public void setOnDevice(boolean onDevice)
    {
        this.onDevice = onDevice;
    }

    public boolean isOnDevice()
    {
        return onDevice;
    }
}
