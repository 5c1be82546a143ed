/*
 * Holds one navigation step of the cloud browser: header text, the loaded entry list, a key and
 * id, and a scroll position and offset. Key and id are fixed at construction, while the list,
 * header, position, offset and search flag have setters, so a step can be refreshed or its scroll
 * point saved in place.
 */
package com.torbeto.cclibrary.Cloud;

/**
 * State information only useful to this module.
 */
public class State
{
    private String headerText;
    private EntryList entries;
    private String key;
    private int position;
    private int offset;
    private int id;
    /**
     * Not a constructor argument, so it stays false unless setIsSearch is called.
     */
    private boolean isSearch;

    public State(String headerText, int position, int offset, EntryList entries, String key, int id)
    {
        this.headerText = headerText;
        this.position = position;
        this.offset = offset;
        this.entries = entries;
        this.key = key;
        this.id = id;
    }

    public EntryList getEntryList()
    {
        return entries;
    }

    public void setEntryList(EntryList entries)
    {
        this.entries = entries;
    }

    public void setHeaderText(String headerText)
    {
        this.headerText = headerText;
    }

    public String getHeaderText()
    {
        return headerText;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int pos)
    {
        position = pos;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public void setIsSearch(boolean isSearch)
    {
        this.isSearch = isSearch;
    }

    public boolean isSearch()
    {
        return isSearch;
    }

    public String getKey()
    {
        return key;
    }

    public int getId()
    {
        return id;
    }
}
