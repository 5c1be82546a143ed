/*
 * Runs Robolectric screen tests of MainActivity and the activities it opens, using the shared
 * AppStart helpers for launching, menu clicks, dialogs, buttons and waiting. Each test starts from
 * resetMetadata, optionally adds the two resource books, launches main and then works menus, list
 * rows, the group drawer and dialogs. It asserts on list contents read straight from adapters.
 * titles() yields book titles from the list or grid, and rows() yields the group drawer's row
 * labels.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;
import com.torbeto.cclibrary.LocalData.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        resetMetadata();
    }

    private MainActivity launch(boolean withBooks) throws Exception {
        // Books are added before launch so the first screen already lists them.
        if (withBooks) addBooks();
        return AppStart.launch();
    }

    private static List<String> titles(Activity a, int id) {
        Adapter adapter = ((AbsListView) a.findViewById(id)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A missing adapter gives an empty list, and items with a negative primary key are left
        // out, so only entries with a key of zero or more count as titles.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            if (((Book) adapter.getItem(i)).getPriKey() >= 0)
                titles.add(((Book) adapter.getItem(i)).getTitle());
        return titles;
    }

    private static List<String> rows(MainActivity main) {
        Adapter adapter = ((ListView) main.findViewById(R.id.twoline_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(((TwoLine) adapter.getItem(i)).getPrimaryLine());
        return rows;
    }

    private static void tapRow(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.twoline_list);
        // A fresh view is built for the row and clicked, then the looper is idled so the drawer
        // has updated before the next read.
        list.getAdapter().getView(rows(main).indexOf(text), null, list).performClick();
        idle();
    }

    private void sortBy(MainActivity main, int key) {
        // Sorter maps the sort key string to its menu id, so choosing the same key twice goes
        // through the same menu item.
        menu(main, Sorter.getInstance().getSortMenuId(ctx.getString(key)));
    }

    @Test
    public void firstStartListsBooksAndCovers() throws Exception {
        MainActivity main = launch(true);
        assertFalse(MetadataManager.getInstance().dbVersionChangeNeeded());
        assertEquals(List.of("Emma", "Frankenstein"), titles(main, R.id.booklist));
        // Prints the info row texts and titles for inspection only; nothing is asserted here.
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.infoRowText1)).getText() + " | "
                + ((TextView) main.findViewById(R.id.infoRowText2)).getText() + " | books " + titles(main, R.id.booklist));
        menu(main, R.id.menu_list_grid_toggle);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bookgrid).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.booklist).getVisibility());
        assertEquals(List.of("Emma", "Frankenstein"), titles(main, R.id.bookgrid));
    }

    @Test
    public void emptyLibraryShowsEmptyView() throws Exception {
        MainActivity main = launch(false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noBooksInLibrary).getVisibility());
    }

    @Test
    public void sortItemsReorderList() throws Exception {
        MainActivity main = launch(true);
        sortBy(main, R.string.internalKeyTitle);
        List<String> first = titles(main, R.id.booklist);
        sortBy(main, R.string.internalKeyTitle);
        // The second title sort must reverse the first order, for example [Emma, Frankenstein]
        // becomes [Frankenstein, Emma], whichever order came first.
        assertEquals(List.of(first.get(1), first.get(0)), titles(main, R.id.booklist));
        sortBy(main, R.string.internalKeyDatePublished);
        assertEquals(List.of("Frankenstein", "Emma"), titles(main, R.id.booklist));
        sortBy(main, R.string.internalKeyAuthors);
        assertEquals(List.of("Emma", "Frankenstein"), titles(main, R.id.booklist));
    }

    @Test
    public void randomBookOpensDetails() throws Exception {
        MainActivity main = launch(true);
        menu(main, R.id.menu_random_book);
        BookDetails details = open(BookDetails.class, next(main));
        TextView first = details.findViewById(R.id.bdTable).findViewById(R.id.bdTextRowValue);
        assertTrue(List.of("Emma", "Frankenstein").contains(first.getText().toString()));
        menu(main, R.id.menu_list_grid_toggle);
        for (int i = 0; i < 20; i++) {
            // After switching to the grid, twenty random picks must each start an activity whose
            // intent carries a book primary key; -1 is the default and means the extra is absent.
            menu(main, R.id.menu_random_book);
            assertNotEquals(-1, next(main).getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1));
        }
    }

    @Test
    public void nightThemeToggles() throws Exception {
        MainActivity main = launch(true);
        menu(main, R.id.menu_nightTheme);
        assertTrue(AppSettings.getNightViewSelected(ctx));
    }

    @Test
    public void missingBooksRefreshAndDeleteAll() throws Exception {
        MainActivity main = launch(true);
        // Deleting the pdf makes its book missing, so refresh lists exactly that one and deleting
        // all missing books leaves one book in the store.
        new File(FileManager.getStorageFolderForExtension(ctx, "pdf"), "Mary Shelley/Frankenstein - Mary Shelley.pdf").delete();
        menu(main, R.id.menu_missing_books);
        MissingBooksActivity missing = open(MissingBooksActivity.class, next(main));
        menu(missing, R.id.menu_refresh_missing_books);
        await(() -> titles(missing, R.id.booklist).size() == 1);
        assertEquals(List.of("Frankenstein"), titles(missing, R.id.booklist));
        menu(missing, R.id.menu_delete_all_missing_books);
        button(AlertDialog.BUTTON_POSITIVE);
        await(missing::isFinishing);
        assertEquals(1, MetadataManager.getInstance().getAllBooksAsBookList(false).size());
    }

    @Test
    public void aboutPrivacyTranslatorsAndSettings() throws Exception {
        MainActivity main = launch(true);
        menu(main, R.id.menu_about);
        assertTrue(((TextView) dialog().findViewById(R.id.dialogAboutVersion)).getText().toString().contains("5.4.4.21"));
        menu(main, R.id.menu_translators);
        assertTrue(((TextView) dialog().findViewById(R.id.creditsDialogTextbox)).getText().length() > 0);
        menu(main, R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        menu(main, R.id.menu_settings);
        Preferences prefs = open(Preferences.class, next(main));
        assertNotNull(prefs.findPreference(ctx.getString(R.string.pref_thumbnailSize)));
    }

    @Test
    public void groupDrawerDrillsDownAndBack() throws Exception {
        MainActivity main = launch(true);
        List<String> top = rows(main);
        tapRow(main, ctx.getString(R.string.authorPlural));
        // The authors group first shows first letters; the checkbox switches to full names and is
        // clicked again before drilling down by letter.
        assertEquals(List.of("A", "S"), rows(main));
        CheckBox firstLetters = main.findViewById(R.id.groupDrawerFirstLetters);
        firstLetters.performClick();
        idle();
        assertEquals(List.of("Jane Austen", "Mary Shelley"), rows(main));
        firstLetters.performClick();
        idle();
        tapRow(main, "A");
        tapRow(main, "Jane Austen");
        assertEquals(List.of("Emma"), titles(main, R.id.booklist));
        // The first back returns to the letter rows and restores the full list of two books; the
        // second returns to the top-level rows.
        main.onBackPressed();
        idle();
        assertEquals(List.of("A", "S"), rows(main));
        assertEquals(2, titles(main, R.id.booklist).size());
        main.onBackPressed();
        idle();
        assertEquals(top, rows(main));
        tapRow(main, ctx.getString(R.string.tagPlural));
        tapRow(main, "H");
        // Each pass long-presses the Horror tag and answers with one button: neutral must leave
        // only Emma and positive only Frankenstein.
        for (int button : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
            ListView list = main.findViewById(R.id.twoline_list);
            list.getAdapter().getView(rows(main).indexOf("Horror"), null, list).performLongClick();
            button(button);
            assertEquals(List.of(button == AlertDialog.BUTTON_NEUTRAL ? "Emma" : "Frankenstein"), titles(main, R.id.booklist));
        }
    }

    @Test
    public void headerSearchNarrowsAndClears() throws Exception {
        MainActivity main = launch(true);
        main.findViewById(R.id.headerView).performClick();
        ((CheckBox) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setChecked(true);
        button(AlertDialog.BUTTON_POSITIVE);
        search(main, "Shelley", true);
        assertEquals(List.of("Frankenstein"), titles(main, R.id.booklist));
        main.findViewById(R.id.headerView).performClick();
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, titles(main, R.id.booklist).size());
        main.findViewById(R.id.headerView).performClick();
        // The query uses the non-simple search form and must narrow to Emma; an empty query then
        // brings back both books.
        search(main, "authors:\"=Jane Austen\" and tags:Romance", false);
        assertEquals(List.of("Emma"), titles(main, R.id.booklist));
        main.findViewById(R.id.headerView).performClick();
        search(main, "", false);
        assertEquals(2, titles(main, R.id.booklist).size());
    }

    private static void search(MainActivity main, String text, boolean simple) throws Exception {
        ((EditText) dialog().findViewById(R.id.searchBox)).setText(text);
        ((CheckBox) dialog().findViewById(R.id.searchCheckBox)).setChecked(simple);
        int before = titles(main, R.id.booklist).size();
        button(AlertDialog.BUTTON_POSITIVE);
        // The wait ends only when the book count changes from its value before the search, so each
        // search must change the count, for example 2 to 1 for "Shelley" and 1 to 2 for the empty
        // query.
        await(() -> titles(main, R.id.booklist).size() != before);
    }
}
