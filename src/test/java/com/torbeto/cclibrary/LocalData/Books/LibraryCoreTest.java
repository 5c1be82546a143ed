/*
 * Checks the local book library kept by MetadataManager. setUp deletes every saved book and saves
 * three fixed ones, so each test starts from the same three rows. The tests read them back, browse
 * categories and first letters, sort through Sorter, search, and delete. book builds the JSON form
 * that saveBookNoNotify accepts, and it derives each lpath from the author and title.
 */
package com.torbeto.cclibrary.LocalData.Books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryCoreTest {
    private Context ctx;
    private MetadataManager mdm;

    /**
     * Builds a book as JSON. The lpath is "author/title - author.epub", for example "Ann
     * Archer/Zebra Days - Ann Archer.epub". A null series becomes JSONObject.NULL, the dates are
     * fixed, and user_metadata starts empty.
     */
    static JSONObject book(String title, String author, String authorSort, String series, double index,
                           String tag, String publisher, int rating, String uuid) throws Exception {
        return new JSONObject().put("title", title).put("title_sort", title)
                .put("authors", new JSONArray().put(author)).put("author_sort", authorSort)
                .put("author_sort_map", new JSONObject().put(author, authorSort))
                .put("series", series == null ? JSONObject.NULL : series).put("series_index", index)
                .put("tags", new JSONArray().put(tag)).put("languages", new JSONArray().put("eng"))
                .put("publisher", publisher).put("rating", rating).put("uuid", uuid)
                .put("pubdate", "1900-01-01T00:00:00+00:00").put("timestamp", "2026-01-02T10:00:00+00:00")
                .put("last_modified", "2026-01-02T10:00:00+00:00")
                .put("lpath", author + "/" + title + " - " + author + ".epub").put("user_metadata", new JSONObject());
    }

    private static String[] titles(BookList books) {
        String[] result = new String[books.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = books.get(i).getTitle();
        return result;
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        mdm = MetadataManager.getInstance();
        // The MetadataManager instance is shared, so books left by other tests are deleted first.
        for (String lpath : mdm.getAllBookLpaths(false))
            mdm.deleteBook(lpath, false);
        // Together the three books give two in series Stripes (index 2 and 1), two from Pub A and
        // two tagged Nature.
        mdm.saveBookNoNotify(book("Zebra Days", "Ann Archer", "Archer, Ann", "Stripes", 2, "Nature", "Pub A", 8, "u1"), false, true, true);
        mdm.saveBookNoNotify(book("Apple Tales", "Zoe Young", "Young, Zoe", "Stripes", 1, "Nature", "Pub B", 6, "u2"), false, true, true);
        mdm.saveBookNoNotify(book("Middle Way", "Bob Brown", "Brown, Bob", null, 0, "Travel", "Pub A", 4, "u3"), false, true, true);
    }

    @Test
    public void applicationStartCreatesTheLibrary() {
        assertNotNull(mdm);
        // The library database must be at schema version 18.
        assertEquals(18, mdm.getDatabaseHandle().getVersion());
        assertNotNull(Sorter.getInstance());
    }

    @Test
    public void savedBookIsInTheLibraryAndResavingUpdatesIt() throws Exception {
        Book b = mdm.getBookWithLpath("Ann Archer/Zebra Days - Ann Archer.epub");
        assertEquals("Zebra Days", b.getTitle());
        assertEquals("Ann Archer", b.getAuthorsConcatenated());
        assertEquals("Stripes", b.getSeries());
        assertArrayEquals(new String[]{"Nature"}, b.getTags());
        // The saved rating of 8 reads back as 4, half the value sent.
        assertEquals(4f, b.getRating(), 0);
        assertEquals("1900-01-01", b.getPublicationDate().substring(0, 10));
        assertTrue(b.getDateAddedToCC().length() >= 10);
        // Saving again with the same lpath and uuid updates the row: the count stays 3, the
        // primary key is unchanged and the tags are replaced.
        mdm.saveBookNoNotify(book("Zebra Days", "Ann Archer", "Archer, Ann", "Stripes", 2, "Savanna", "Pub A", 10, "u1"), false, true, true);
        assertEquals(3, mdm.getNumberOfBooks());
        Book again = mdm.getBookWithLpath("Ann Archer/Zebra Days - Ann Archer.epub");
        assertEquals(b.getPriKey(), again.getPriKey());
        assertArrayEquals(new String[]{"Savanna"}, again.getTags());
        assertEquals("epub", b.getListOfFormats());
        // calibre sends an empty read-date column: the book stays without a read date
        AppSettings.setCalibreIsReadDateColumn(ctx, "#read_date");
        JSONObject fromCalibre = book("Zebra Days", "Ann Archer", "Archer, Ann", "Stripes", 2, "Savanna", "Pub A", 10, "u1");
        fromCalibre.getJSONObject("user_metadata").put("#read_date", new JSONObject().put("datatype", "datetime").put("#value#", JSONObject.NULL));
        mdm.saveBookNoNotify(fromCalibre, true, true, true);
        assertEquals("", again.getLastReadDate());
    }

    @Test
    public void browsesCategoriesFirstLettersAndValues() {
        LinkedHashMap<String, Integer> publishers = mdm.getAllItemsInCategory("publisher", false);
        assertEquals(Arrays.asList("Pub A", "Pub B"), new ArrayList<>(publishers.keySet()));
        assertEquals(Arrays.asList("Nature", "Travel"), new ArrayList<>(mdm.getAllItemsInCategory("tags", false).keySet()));
        // First letters come from the author sort: Archer, Brown and Young give A, B and Y.
        assertArrayEquals(new String[]{"A", "B", "Y"}, mdm.getAllFirstLettersFor("authors", false));
        assertEquals(2, mdm.getAllBooks("series", "Stripes", true).size());
        assertEquals(2, mdm.getAllBooks("publisher", "Pub A", true).size());
        assertEquals(1, mdm.getAllBooksStartingWith("authors", "Y", 100, true).size());
    }

    @Test
    public void sortsByTitleAuthorAndSeries() {
        Sorter sorter = Sorter.getInstance();
        sorter.setSortBy(ctx, ctx.getString(R.string.internalKeyTitle), false);
        assertArrayEquals(new String[]{"Apple Tales", "Middle Way", "Zebra Days"}, titles(mdm.getAllBooksAsBookList(false)));
        sorter.setSortBy(ctx, ctx.getString(R.string.internalKeyAuthors), false);
        // Sorting by author sort, Archer, Brown and Young put Zebra Days, Middle Way and Apple
        // Tales in that order.
        assertArrayEquals(new String[]{"Zebra Days", "Middle Way", "Apple Tales"}, titles(mdm.getAllBooksAsBookList(false)));
        sorter.setSortBy(ctx, ctx.getString(R.string.internalKeySeries), false);
        java.util.List<String> bySeries = Arrays.asList(titles(mdm.getAllBooksAsBookList(false)));
        // Only Apple Tales (index 1) before Zebra Days (index 2) is checked; Middle Way has no
        // series.
        assertTrue(bySeries.indexOf("Apple Tales") < bySeries.indexOf("Zebra Days"));
    }

    @Test
    public void simpleSearchNarrowsAndClears() {
        mdm.setSearchResults(mdm.doSimpleSearch("apple"));
        assertArrayEquals(new String[]{"Apple Tales"}, titles(mdm.getAllBooksAsBookList(true)));
        // Both words must match. "Nature" matches Zebra Days and Apple Tales, but "archer" matches
        // only Zebra Days.
        mdm.setSearchResults(mdm.doSimpleSearch("Nature archer"));
        assertArrayEquals(new String[]{"Zebra Days"}, titles(mdm.getAllBooksAsBookList(true)));
        mdm.clearSearchResults();
        assertEquals(3, mdm.getAllBooksAsBookList(true).size());
    }

    @Test
    public void deletingABookRemovesRowAndFile() throws Exception {
        String lpath = "Bob Brown/Middle Way - Bob Brown.epub";
        // The file is created at the book's full path so that its removal can be observed.
        File file = new File(mdm.getBookWithLpath(lpath).getFullPath(ctx));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Deleting returns the deleted book's uuid, and a second delete of the same lpath returns
        // "".
        assertEquals("u3", mdm.deleteBook(lpath, false));
        assertTrue(FileManager.deleteBook(ctx, lpath));
        assertFalse(file.exists());
        assertEquals(2, mdm.getNumberOfBooks());
        assertEquals("", mdm.deleteBook(lpath, false));
    }
}
