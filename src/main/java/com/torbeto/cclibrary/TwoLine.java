/*
 * Holds one row of a category list: its text, its nesting level, whether it is a back entry,
 * whether it is selected, a book count, a count string and a sort spec. Only the text, the back
 * flag and the selected flag can change after construction. isSelected is not set by the
 * constructor, so it starts as false.
 */
package com.torbeto.cclibrary;

public class TwoLine {
    private String primaryLine;
    private int level;
    private boolean isBack;
    private boolean isSelected;
    private int bookCount;
    private String countInCategoryString;
    private String topLevelSortSpec;


    public TwoLine(String primaryLine, int level, boolean isBack, int bookCount,String countInCategoryString,String topLevelSortSpec){
        this.primaryLine=primaryLine;
        this.level=level;
        this.isBack=isBack;
        this.bookCount=bookCount;
        this.countInCategoryString=countInCategoryString;
        this.topLevelSortSpec=topLevelSortSpec;
    }
    public String getPrimaryLine(){
        return this.primaryLine;
    }
    public void setPrimaryLine(String s){
        this.primaryLine=s;
    }
    public int getLevel(){return this.level;}
    public boolean getIsBack(){return this.isBack;}
    public void setIsBack(boolean isBack){this.isBack=isBack;}
    public void setIsSelected(boolean isSelected){this.isSelected=isSelected;}
    public boolean getIsSelected(){return this.isSelected;}
    public int getBookCount(){return bookCount;}
    public String getCountInCategoryString(){return this.countInCategoryString;}
    public String getTopLevelSortSpec(){return this.topLevelSortSpec;}
}
