/*
 * Builds the two panes of the main screen from book metadata. Each public method reads from the
 * shared MetadataManager instance and turns first letters or category values into TwoLine rows for
 * the grouping list. It hands those rows, and sometimes a book list, to the activity through
 * setTwolineListData and setBookListData. Settings decide whether per-row counts are computed,
 * which can mean one extra book query per row. The private helpers turn category keys into
 * singular or plural words for pane titles, and no state is kept between calls.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.TwoLine;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

// Methods that filter the top row and so change the list rows
public class FilterMethods
{
/*
  Filters and the values they show
 */
  
  public void filterNone(MainActivity activity)
  {
    Data.l(3, "filterNone");
    MetadataManager bmm = MetadataManager.getInstance();
    // Fetches every book for an unfiltered view; a list longer than 10,000,000 entries has its
    // tail dropped so exactly that many remain.
    BookList bl = bmm.getAllBooksAsBookList(true);
    if (bl.size() > 10000000)
      bl.removeRange(10000000, bl.size());
    
    // Empty title and empty key, since nothing is selected in the grouping pane.
    activity.setBookListData(bl, "", "");
  }
  
  /**
   * Builds the grouping pane for titles, one level-1 row per first letter; when doFilterNone is
   * true the book list is first reset to all books.
   */
  public void filterTitle(MainActivity activity, boolean doFilterNone)
  {
    Data.l(3, "filterTitle");
    MetadataManager bmm = MetadataManager.getInstance();

    // get initial letters and counts
    String[] firstLetters = bmm.getAllTitleFirstLetters();
    ArrayList<TwoLine> rowData = new ArrayList<TwoLine>(firstLetters.length);

    // see if we want the counts too
    boolean getCountInfo = AppSettings.getShowCountInfoInGroupPane(activity);
    
    // create the rows
    for (String firstLetter : firstLetters)
    {
      // Counts stay 0 unless the setting is on; then each letter costs a full query of matching
      // titles, so n letters means n queries.
      int count = 0;
      if (getCountInfo)
      {
        BookList bl = bmm.getAllTitlesStartingWith(firstLetter, 0, true);
        count = bl.size();
      }
      // Row text is the letter at level 1, with no second-line string; when counts are off the
      // count passed is 0.
      TwoLine tl = new TwoLine(firstLetter, 1, false, count, null, null);
      rowData.add(tl);
    }

    // The book list is replaced before the letter rows are set, so both panes change in one call.
    if (doFilterNone)
      filterNone(activity);

    activity.setTwolineListData(rowData, activity.getString(R.string.firstLettersOfTitles), "");
  }

  // always returns null
  public String filterCategory(MainActivity activity, String categoryLabel, boolean expand)
  {
    // Same shape as filterTitle, but for a category label: letters honour the empty-values
    // setting, rows may carry both a book count and an item-count string, and the book list is
    // always replaced with the category's books.
    MetadataManager bmm = MetadataManager.getInstance();

    // get initial letters and counts
    String[] firstLetters = bmm.getAllFirstLettersFor(categoryLabel, AppSettings.getShowEmptyValuesInGroupingDrawer(activity));
    Data.l(3, "filterCategory " + categoryLabel + ":" + firstLetters.length);
    ArrayList<TwoLine> rowData = new ArrayList<TwoLine>(firstLetters.length);
    
    // see if we want the counts too
    boolean getCountInfo = AppSettings.getShowCountInfoInGroupPane(activity);
 
    Hashtable<String, Integer> itemCounts = null;
    Hashtable<String, Integer> bookCounts = null;
    // Both tables are fetched once up front so the loop can look up each letter's counts rather
    // than query per row.
    if (getCountInfo)
    {
      itemCounts = bmm.getItemCountByFirstLettersForCategory(categoryLabel);
      bookCounts = bmm.getBookCountByFirstLettersForCategory(categoryLabel);
    }
    // create the rows
    for (String firstLetter : firstLetters)
    {
      String countString = null;
      int bookCount = 0;
      if (getCountInfo)
      {
        if (itemCounts != null)
        {
          // A letter with 3 values gives "3" followed by the plural item word; a letter with 1
          // gives the singular word.
          int count = itemCounts.get(firstLetter);
          countString = Data.formatString("%1$d %2$s", count, 
            (count == 1) ? activity.getString(R.string.itemSingular) : activity.getString(R.string.itemPlural));
        }

        // Without a precomputed book table, each letter falls back to its own query for a book
        // count.
        if (bookCounts == null)
        {
          BookList bl = bmm.getAllBooksStartingWith(categoryLabel, firstLetter, 0, true);
          bookCount = bl.size();
        }
        else
        {
          bookCount = bookCounts.get(firstLetter);
        }
      }
      // First line carries the book count, second line the item-count text, which stays null when
      // counts are off.
      TwoLine tl = new TwoLine(firstLetter, 1, false, bookCount, countString, null);
      rowData.add(tl);
    }

    // add initial book list
    BookList bl = bmm.getAllBooks(categoryLabel, expand);
    // The expand flag goes to getAllBooks; the result is capped the same way as in filterNone.
    if (bl.size() > 10000000)
      bl.removeRange(10000000, bl.size());
    activity.setBookListData(bl, "", "");

    // Title fills the first-letters template with the lower-case plural of the label; labels
    // starting with # are used as given.
    activity.setTwolineListData(rowData, Data.formatString(activity.getString(R.string.firstLettersOfSomething), 
      toPlural(activity, categoryLabel, true)), null);
    
    return null;
  }
  
/*
  Filters and the values they show
 */

  public void expandTitleFirstLetter(MainActivity activity, String firstLetter)
  {
    // Shows only books whose titles start with the letter, passing the letter as the list key; the
    // grouping rows are left as they are.
    Data.l(3, "expandTitleFirstLetter firstLetter=%s", firstLetter);

    MetadataManager bmm = MetadataManager.getInstance();
    BookList bl = bmm.getAllTitlesStartingWith(firstLetter, -1, true);
    if (bl.size() > 10000000)
      bl.removeRange(10000000, bl.size());

    activity.setBookListData(bl, Data.formatString(activity.getString(R.string.titlesStartingWithSomething), firstLetter), firstLetter);
  }

  /**
   * Replaces the grouping pane with level-2 rows for each category value starting with
   * firstLetter, in the map's order; the book list changes only when expand is true.
   */
  public void expandCategoryFirstLetter(MainActivity activity, String categoryLabel, String firstLetter, boolean expand)
  {
    Data.l(3, "expandTitleFirstLetter category=%s, firstLetter=%s, getBooks=%b", categoryLabel, firstLetter, expand);

    MetadataManager bmm = MetadataManager.getInstance();

    // get matching items with counts
    LinkedHashMap<String, Integer> items = bmm.getAllStartingWith(categoryLabel, firstLetter);

    // set up the rows
    ArrayList<TwoLine> rowData = new ArrayList<TwoLine>(items.size());
    boolean getCountInfo = AppSettings.getShowCountInfoInGroupPane(activity);
    for (String item : items.keySet())
    {
      Integer itemCount = items.get(item);
      int count;
      // A null count in the map makes the code query and count that value's books, and this query
      // runs even when counts are hidden.
      if (itemCount != null)
        count = itemCount;
      else
      {
        BookList bl = bmm.getAllBooks(categoryLabel, item, true);
        count = bl.size();
      }

      // Level 2 marks these as sub-rows under a letter; the count is shown only when the setting
      // is on.
      TwoLine tl = new TwoLine(item, 2, false, (getCountInfo) ? count : 0, null, null);
      rowData.add(tl);
    }

    // add initial book list
    if (expand)
    {
      BookList bl = bmm.getAllBooksStartingWith(categoryLabel, firstLetter, 0, true);
      // show it
      if (bl.size() > 10000000)
        bl.removeRange(10000000, bl.size());
      activity.setBookListData(bl, "", firstLetter);
    }

    // Title uses the plural without lower-casing, plus the letter, and the letter also becomes the
    // pane key.
    activity.setTwolineListData(rowData, Data.formatString(activity.getString(R.string.categoryStartingWithSomething), toPlural(activity, categoryLabel, false), firstLetter), firstLetter);
  }
  
  /**
   * Lists every value in the category as level-1 rows without grouping by letter; the rows follow
   * the empty-values setting, while getEmpties only affects the optional book list.
   */
  public void showAllInCategory(MainActivity activity, String categoryLabel, boolean expand, boolean getEmpties)
  {
    Data.l(3, "showAllInCategory category=%s, getBooks=%b", categoryLabel, expand);

    MetadataManager bmm = MetadataManager.getInstance();
    LinkedHashMap<String, Integer> data = bmm.getAllItemsInCategory(categoryLabel, AppSettings.getShowEmptyValuesInGroupingDrawer(activity));
    ArrayList<TwoLine> rowData = new ArrayList<TwoLine>(data.size());

    boolean getCountInfo = AppSettings.getShowCountInfoInGroupPane(activity);
    for (String item : data.keySet())
    {
      Integer itemCount = data.get(item);
      int count = 0;
      if (itemCount != null)
        count = itemCount;
      else
      {
        BookList bl = bmm.getAllBooks(categoryLabel, item, true);
        count = bl.size();
      }

      TwoLine tl = new TwoLine(item, 1, false, (getCountInfo) ? count : 0, null, null);
      rowData.add(tl);
    }
    
    // set the title
    String title;
    // The four internal keys and userCollections get their own "all" strings; any other label
    // falls back to the generic template with the lower-case plural.
    if (categoryLabel.equals(activity.getString(R.string.internalKeyAuthors)))
      title = activity.getString(R.string.allAuthors);
    else if (categoryLabel.equals(activity.getString(R.string.internalKeyPublisher)))
      title = activity.getString(R.string.allPublishers);
    else if (categoryLabel.equals(activity.getString(R.string.internalKeyTags)))
      title = activity.getString(R.string.allTags);
    else if (categoryLabel.equals(activity.getString(R.string.internalKeySeries)))
      title = activity.getString(R.string.allSeries);
    else if (categoryLabel.equals("userCollections"))
      title = activity.getString(R.string.allUserCategories);
    else
      title = Data.formatString(activity.getString(R.string.allSomething), toPlural(activity, categoryLabel, true));
    
    if (expand)
    {
      BookList bl = bmm.getAllBooks(categoryLabel, getEmpties);
      // show it
      if (bl.size() > 10000000)
        bl.removeRange(10000000, bl.size());
      activity.setBookListData(bl, "", "");
    }
    
    activity.setTwolineListData(rowData, title, "");
  }
      
  /**
   * Shows books holding the exact category value; the title joins the lower-case singular of the
   * type with the value, and the value becomes the list key.
   */
  public void getBooksWithCategoryValue(MainActivity activity, String type, String catValue)
  {
    Data.l(3, "getBooksWithCategoryValue category=%s, catValue=%s", type, catValue);

    MetadataManager bmm = MetadataManager.getInstance();
    BookList bl = bmm.getAllBooks(type, catValue, true);
    if (bl.size() > 10000000)
      bl.removeRange(10000000, bl.size());
    activity.setBookListData(bl, Data.formatString(activity.getString(R.string.booksWithCountCategories), toSingular(activity, type), catValue), catValue);
 }

  /**
   * Labels starting with # and empty labels come back unchanged. userCollections is first swapped
   * for its plural string, then any internal key becomes its localized plural, e.g. the authors
   * key gives the author-plural string; lower-casing applies only when lowerCase is true.
   */
  private String toPlural(MainActivity activity, String categoryLabel, boolean lowerCase)
  {
    if (categoryLabel.startsWith("#"))  // has to be the differentiator
      return categoryLabel;
    else if (categoryLabel.length() == 0)
      return categoryLabel;
    else
    {
      String s;
      if (categoryLabel.equals("userCollections"))
        s = activity.getString(R.string.userCollectionsPlural);
      else
        s = categoryLabel;
      s = translateCategoryPlural(activity, s);
      return ((lowerCase) ? s.toLowerCase() : s);
      
    }
  }

  /**
   * Same pass-through rules as toPlural, but every translated result is lower-cased, with no
   * option to keep case.
   */
  private String toSingular(MainActivity activity, String categoryLabel)
  {
    if (categoryLabel.startsWith("#"))  // has to be the differentiator
      return categoryLabel;
    else if (categoryLabel.length() == 0)
      return categoryLabel;
    else
    {
      if (categoryLabel.equals("userCollections"))
        return activity.getString(R.string.userCollectionsSingular).toLowerCase();
      else
        return translateCategorySingular(activity, categoryLabel).toLowerCase();
    }
  }

  /**
   * A category matching no internal key is returned as given, so custom column names pass through.
   */
  private String translateCategoryPlural(MainActivity activity, String category)
  {
    // this is not parallel code
    if (category.equals(activity.getString(R.string.internalKeyAuthors)))
      return activity.getString(R.string.authorPlural);
    else if (category.equals(activity.getString(R.string.internalKeyPublisher)))
      return activity.getString(R.string.publisherPlural);
    else if (category.equals(activity.getString(R.string.internalKeyTags)))
      return activity.getString(R.string.tagPlural);
    else if (category.equals(activity.getString(R.string.internalKeySeries)))
      return activity.getString(R.string.seriesPlural);
    return category;
  }

  /**
   * Maps internal keys to localized singular words; anything else comes back as given.
   */
  private String translateCategorySingular(MainActivity activity, String category)
  {
    // this is not parallel code
    if (category.equals(activity.getString(R.string.internalKeyAuthors)))
      return activity.getString(R.string.author);
    else if (category.equals(activity.getString(R.string.internalKeyTags)))
      return activity.getString(R.string.tag);
    else if (category.equals(activity.getString(R.string.internalKeyPublisher)))
      return activity.getString(R.string.publisher);
    else if (category.equals(activity.getString(R.string.internalKeySeries)))
      return activity.getString(R.string.series);
    return category;
  }

}
