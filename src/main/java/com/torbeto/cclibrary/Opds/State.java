package com.torbeto.cclibrary.Opds;

//
// State stores the currently displayed state for an OPDS server: the url, header text, list
// position and offset, and whether it is a search.
//
public class State
{
    /**
     * False until setIsSearch is called; the constructor does not set it.
     */
    private boolean isSearch;
    private String url;
    private String headerText;
    private int position;
    private int offset;

    State(String urlCurrent, String headerText, int position, int offset)
    {
        this.url = urlCurrent;
        this.headerText = headerText;
        this.position = position;
        this.offset = offset;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    void setHeaderText(String headerText)
    {
        this.headerText = headerText;
    }

    String getHeaderText()
    {
        return headerText;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    void setIsSearch(boolean value)
    {
        isSearch = value;
    }
    public boolean isSearch()
    {
        return isSearch;
    }
}
