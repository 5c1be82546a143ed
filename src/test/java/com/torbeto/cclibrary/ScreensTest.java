package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        Field instance = MetadataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MetadataManager.getInitialInstance(ctx);
    }

    private static void idle() {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a) throws Exception {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        return next;
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, intent).setup().visible().get();
        idle();
        return a;
    }

    private MainActivity launch(boolean withBooks) throws Exception {
        if (withBooks) addBooks();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        MainActivity main = open(MainActivity.class, next(Robolectric.buildActivity(SplashScreen.class, launcher).setup().get()));
        button(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    private void addBooks() throws Exception {
        JSONArray books = new JSONArray(new String(Files.readAllBytes(Paths.get("src/test/resources/calibre/metadata.json"))));
        for (int i = 0; i < books.length(); i++) {
            String lpath = books.getJSONObject(i).getString("lpath");
            File file = new File(FileManager.getStorageFolderForExtension(ctx, FileManager.getExtension(lpath)), lpath);
            file.getParentFile().mkdirs();
            Files.copy(Paths.get("src/test/resources/calibre", lpath), file.toPath());
            MetadataManager.getInitialInstance(ctx).saveBook(books.getJSONObject(i), false, false);
        }
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static List<String> titles(Activity a, int id) {
        Adapter adapter = ((AbsListView) a.findViewById(id)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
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
        list.getAdapter().getView(rows(main).indexOf(text), null, list).performClick();
        idle();
    }

    private void clickMenu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private void sortBy(MainActivity main, int key) {
        clickMenu(main, Sorter.getInstance().getSortMenuId(ctx.getString(key)));
    }

    @Test
    public void firstStartListsBooksAndCovers() throws Exception {
        MainActivity main = launch(true);
        assertFalse(MetadataManager.getInstance().dbVersionChangeNeeded());
        assertEquals(List.of("Emma", "Frankenstein"), titles(main, R.id.booklist));
        System.out.println("Main screen: " + ((TextView) main.findViewById(R.id.infoRowText1)).getText() + " | "
                + ((TextView) main.findViewById(R.id.infoRowText2)).getText() + " | books " + titles(main, R.id.booklist));
        clickMenu(main, R.id.menu_list_grid_toggle);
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
        assertEquals(List.of(first.get(1), first.get(0)), titles(main, R.id.booklist));
        sortBy(main, R.string.internalKeyDatePublished);
        assertEquals(List.of("Frankenstein", "Emma"), titles(main, R.id.booklist));
        sortBy(main, R.string.internalKeyAuthors);
        assertEquals(List.of("Emma", "Frankenstein"), titles(main, R.id.booklist));
    }

    @Test
    public void randomBookOpensDetails() throws Exception {
        MainActivity main = launch(true);
        clickMenu(main, R.id.menu_random_book);
        BookDetails details = open(BookDetails.class, next(main));
        TextView first = details.findViewById(R.id.bdTable).findViewById(R.id.bdTextRowValue);
        assertTrue(List.of("Emma", "Frankenstein").contains(first.getText().toString()));
    }

    @Test
    public void nightThemeToggles() throws Exception {
        MainActivity main = launch(true);
        clickMenu(main, R.id.menu_nightTheme);
        assertTrue(AppSettings.getNightViewSelected(ctx));
    }

    @Test
    public void missingBooksRefreshAndDeleteAll() throws Exception {
        MainActivity main = launch(true);
        new File(FileManager.getStorageFolderForExtension(ctx, "pdf"), "Mary Shelley/Frankenstein - Mary Shelley.pdf").delete();
        clickMenu(main, R.id.menu_missing_books);
        MissingBooksActivity missing = open(MissingBooksActivity.class, next(main));
        clickMenu(missing, R.id.menu_refresh_missing_books);
        for (int i = 0; i < 40 && titles(missing, R.id.booklist).size() != 1; i++) { Thread.sleep(50); idle(); }
        assertEquals(List.of("Frankenstein"), titles(missing, R.id.booklist));
        clickMenu(missing, R.id.menu_delete_all_missing_books);
        button(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 40 && !missing.isFinishing(); i++) { Thread.sleep(50); idle(); }
        assertTrue(missing.isFinishing());
        assertEquals(1, MetadataManager.getInstance().getAllBooksAsBookList(false).size());
    }

    @Test
    public void aboutPrivacyTranslatorsAndSettings() throws Exception {
        MainActivity main = launch(true);
        clickMenu(main, R.id.menu_about);
        assertTrue(((TextView) dialog().findViewById(R.id.dialogAboutVersion)).getText().toString().contains("5.4.4.21"));
        clickMenu(main, R.id.menu_translators);
        assertTrue(((TextView) dialog().findViewById(R.id.creditsDialogTextbox)).getText().length() > 0);
        clickMenu(main, R.id.menu_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        clickMenu(main, R.id.menu_settings);
        Preferences prefs = open(Preferences.class, next(main));
        assertNotNull(prefs.findPreference(ctx.getString(R.string.pref_thumbnailSize)));
    }

    @Test
    public void groupDrawerDrillsDownAndBack() throws Exception {
        MainActivity main = launch(true);
        List<String> top = rows(main);
        tapRow(main, ctx.getString(R.string.authorPlural));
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
        main.onBackPressed();
        idle();
        assertEquals(List.of("A", "S"), rows(main));
        assertEquals(2, titles(main, R.id.booklist).size());
        main.onBackPressed();
        idle();
        assertEquals(top, rows(main));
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
        for (int i = 0; i < 40 && titles(main, R.id.booklist).size() == before; i++) { Thread.sleep(50); idle(); }
    }
}
