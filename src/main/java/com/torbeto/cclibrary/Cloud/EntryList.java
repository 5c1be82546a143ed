package com.torbeto.cclibrary.Cloud;

import java.util.ArrayList;

/**
 * This class represents one list of entries.
 * Typically, it is a list of first letters, or a list of titles or a list of authors.
 * So, if you get results be letter, the result is simply an instance of this class
 *
 */

public class EntryList extends ArrayList<Entry>
{
    public enum EntryType { TYPE_TOP, TYPE_FIRST_LETTER, TYPE_CATEGORY_VALUE, TYPE_BOOK};
    private String listName;
    private EntryType listType;

    public EntryList(EntryType type)
    {
        super();
        listName = "ERROR - NAME NOT SET";
        listType = type;
    }

    /**
     * Unlike the type constructor, this leaves listName and listType null.
     */
    public EntryList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Returns a typed Entry[] instead of Object[], sized to the current contents.
     */
    @Override
    public Entry[] toArray()
    {
        return toArray(new Entry[size()]);
    }

    public String getListName()
    {
        return listName;
    }

    public void setListName(String name)
    {
        listName = name;
    }

    public EntryType getListType()
    {
        return listType;
    }

}
