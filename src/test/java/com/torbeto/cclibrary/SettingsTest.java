/*
 * Robolectric tests that drive the settings screen through its real preference clicks and dialogs,
 * then check what was saved in AppSettings, MetadataManager, the backup zip files and the book
 * files on disk. Most tests run the same path: `launch()` starts MainActivity over a splash screen
 * with sample books, `settings()` opens the settings activity from a screen's menu, `click()`
 * fires a preference, and the dialog helpers find views in the latest dialog to fill in or tick.
 * The tests share process-wide singletons such as the log control, FileProvider's path cache, the
 * book database and the cloud databases. `freshProcess` resets them before each test and
 * `closeCloudLibrary` closes the databases after it. `launch()` must run before `settings()`,
 * because `settings()` reads the intent that the menu click starts.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Cloud.CalibreDbManager;
import com.torbeto.cclibrary.Cloud.CloudAPIBase;
import com.torbeto.cclibrary.Cloud.CloudActivity;
import com.torbeto.cclibrary.Cloud.CloudBookDetails;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.LocalData.PreferencesBookDetails;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application serves both as the context passed to AppSettings and as the
     * source of resource strings, including the preference keys used by `pref()`.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own empty directory, used as the backup location, as a storage
     * destination folder and as the root of a local cloud library.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so that `launch()` and `back()` can read MainActivity from the controller instead of
     * relying on a reference held by the caller.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> mainController;
    /**
     * The lpath of the sample PDF, relative to its storage folder; the storage-move and deletion
     * tests rely on it.
     */
    private static final String PDF = "Mary Shelley/Frankenstein - Mary Shelley.pdf";
    /**
     * The lpath of the sample EPUB, whose original tags the backup test expects to see again after
     * a restore.
     */
    private static final String EPUB = "Jane Austen/Emma - Jane Austen.epub";

    /**
     * Resets shared state as if the app were starting fresh. The log control's static `instance`
     * is set to null by reflection before `onApplicationStart` runs again. FileProvider's static
     * `sCache` of path strategies is cleared so the provider is resolved again for this test.
     * Every stored book is deleted, and the `storage_folder` preferences are cleared so per-format
     * folders chosen in one test do not leak into the next.
     */
    @Before
    public void freshProcess() throws Exception {
        resetMetadata();
        Field log = LogFileControl.class.getDeclaredField("instance");
        log.setAccessible(true);
        log.set(null, null);
        LogFileControl.onApplicationStart(ctx);
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Books are deleted one lpath at a time from the full list, so the database starts empty
        // before `launch()` adds the sample books again.
        for (String lpath : MetadataManager.getInstance().getAllBookLpaths(false))
            MetadataManager.getInstance().deleteBook(lpath, false);
        ctx.getSharedPreferences("storage_folder", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * `settle()` runs before the databases close, so any work it waits for still has open handles;
     * closing both cloud databases lets the next test open them again.
     */
    @After
    public void closeCloudLibrary() throws Exception {
        settle();
        CalibreDbManager.closeDatabase();
        com.torbeto.cclibrary.Cloud.CoverDbManager.closeDatabase();
    }

    /**
     * REPLACE_EXISTING lets the sample books be copied in even when an earlier run left files at
     * those paths. MainActivity is built from the intent that the splash activity starts, so it
     * receives the same extras as a real launch. The positive button pressed at the end clears a
     * dialog that appears once the activity is up, so tests begin with no dialog of their own
     * showing.
     */
    private MainActivity launch() throws Exception {
        addBooks(java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        mainController = Robolectric.buildActivity(MainActivity.class, next(splash())).setup().visible();
        idle();
        MainActivity main = mainController.get();
        button(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    /**
     * Which Preferences subclass opens depends on the screen it comes from. The class is therefore
     * resolved from the started intent's component name rather than fixed here, and the cast holds
     * because every screen tested here starts Preferences or a subclass of it.
     */
    private Preferences settings(Activity from) throws Exception {
        menu(from, R.id.menu_settings);
        Intent i = next(from);
        return (Preferences) open(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    /**
     * Looks the preference up by the string resource used as its key; `findPreference` gives null
     * when the current screen has no such key.
     */
    private Preference pref(Preferences p, int key) {
        return p.findPreference(ctx.getString(key));
    }

    /**
     * `Preference.performClick(PreferenceScreen)` is not public, so it is called by reflection;
     * this runs the same click handling a tap would, including listeners and started intents.
     * `idle()` afterwards lets the dialogs it opens show before the caller looks for them.
     */
    private void click(Preferences p, int key) throws Exception {
        Method m = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        m.setAccessible(true);
        m.invoke(pref(p, key), p.getPreferenceScreen());
        idle();
    }

    /**
     * Depth-first, pre-order walk of the view tree that collects every view of the class. Callers
     * use the order: `get(0)` means the first match in layout order, and backup options are
     * matched to checkboxes by position.
     */
    private static <T extends View> List<T> views(View v, Class<T> c, List<T> found) {
        if (c.isInstance(v)) found.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), c, found);
        return found;
    }

    /**
     * Searches only the latest dialog's decor view, so views in the activity behind it are never
     * returned.
     */
    private static <T extends View> List<T> views(Class<T> c) {
        return views(dialog().getWindow().getDecorView(), c, new ArrayList<>());
    }

    /**
     * Each row is built again through the adapter with a null convert view, giving fresh row views
     * bound by the adapter's own code. Clicks on them therefore go through the listeners the
     * adapter sets up. Throws IndexOutOfBoundsException if the dialog has no ListView.
     */
    private static List<View> rows() {
        ListView list = views(ListView.class).get(0);
        Adapter a = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) rows.add(a.getView(i, null, list));
        return rows;
    }

    /**
     * Returns the first row whose view with the given id is a TextView showing exactly `text`.
     * CheckBox extends TextView, so checkbox ids work as match keys too. The text must match in
     * full, case included, or the test fails with an AssertionError naming it.
     */
    private static View row(int checkBoxId, String text) {
        for (View r : rows()) {
            TextView t = r.findViewById(checkBoxId);
            if (t != null && t.getText().toString().equals(text)) return r;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * From MainActivity, restore and format settings stay enabled. From a book's details screen,
     * the settings open as PreferencesBookDetails, which disables restore and the wireless device
     * settings but keeps database cleaning. Disabled items show the `prefDisabledInBookDetails`
     * summary.
     */
    @Test
    public void subclassesDisableTheirItems() throws Exception {
        MainActivity main = launch();
        Preferences prefs = settings(main);
        assertTrue(pref(prefs, R.string.pref_restoreSettings).isEnabled());
        assertTrue(pref(prefs, R.string.pref_bookFormatsAndFolders).isEnabled());
        // The random-book menu item starts BookDetails; `next(main)` picks up that intent so it
        // can be opened.
        shadowOf(main).clickMenuItem(R.id.menu_random_book);
        BookDetails details = open(BookDetails.class, next(main));
        Preferences bd = settings(details);
        assertTrue(bd instanceof PreferencesBookDetails);
        assertFalse(pref(bd, R.string.pref_restoreSettings).isEnabled());
        assertFalse(pref(bd, R.string.pref_wdSettings).isEnabled());
        assertTrue(pref(bd, R.string.pref_cleanDatabase).isEnabled());
        assertEquals(ctx.getString(R.string.prefDisabledInBookDetails), pref(bd, R.string.pref_deviceName).getSummary());
    }

    /**
     * Settings opened from the content server screen disable only the content server entry. The
     * cloud screens disable the cloud settings entry, and the cloud book details screen also
     * disables the wireless device settings.
     */
    @Test
    public void connectedScreensDisableTheirItems() throws Exception {
        launch();
        Preferences cs = settings(Robolectric.buildActivity(com.torbeto.cclibrary.Opds.OpdsActivity.class).setup().get());
        assertTrue(cs instanceof com.torbeto.cclibrary.LocalData.PreferencesContentServer);
        assertFalse(pref(cs, R.string.pref_csSettings).isEnabled());
        assertTrue(pref(cs, R.string.pref_wdSettings).isEnabled());
        assertTrue(pref(cs, R.string.pref_cloudPreferencesScreen).isEnabled());
        // Points the LocalLibrary provider at the temp folder and builds its metadata database
        // from a SQL script. The cloud screens then have a library to open.
        AppSettings.setCurrentCloudProvider(ctx, "LocalLibrary");
        CloudAPIBase.getCurrentProvider().setLibraryPath(tmp.getRoot().getPath());
        File local = CloudAPIBase.getCurrentProvider().getLocalLibraryPath();
        local.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CalibreDbManager.getDbFile(local), null);
        // The script is split on every `;`, so no statement in it may contain a semicolon inside a
        // literal. Blank pieces, such as the one after the final semicolon, are skipped because
        // `execSQL` would reject an empty statement.
        for (String sql : new String(Files.readAllBytes(Paths.get("src/test/resources/cloud-test-library.sql"))).split(";"))
            if (!sql.isBlank()) db.execSQL(sql);
        db.close();
        CloudActivity cloudScreen = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // Waits until CalibreDbManager has an instance, so the settings opened next come from a
        // cloud screen whose library is loaded.
        await(() -> CalibreDbManager.getInstance() != null);
        Preferences cloud = settings(cloudScreen);
        assertTrue(cloud instanceof com.torbeto.cclibrary.LocalData.PreferencesCloud);
        assertFalse(pref(cloud, R.string.pref_cloudPreferencesScreen).isEnabled());
        assertTrue(pref(cloud, R.string.pref_wdSettings).isEnabled());
        // The details screen is opened for book id 1, so the SQL script must create a book with
        // that id.
        Intent book = new Intent(ctx, CloudBookDetails.class).putExtra("com.torbeto.cclibrary.bookId", 1);
        org.robolectric.android.controller.ActivityController<CloudBookDetails> details = Robolectric.buildActivity(CloudBookDetails.class, book).setup();
        Preferences cbd = settings(details.get());
        assertTrue(cbd instanceof com.torbeto.cclibrary.LocalData.PreferencesCloudBookDetails);
        assertFalse(pref(cbd, R.string.pref_cloudPreferencesScreen).isEnabled());
        assertFalse(pref(cbd, R.string.pref_wdSettings).isEnabled());
        // The details activity is taken through its lifecycle to destroy, and the cloud screen is
        // finished, before @After closes the cloud databases they use.
        details.pause().stop().destroy();
        cloudScreen.finish();
    }

    /**
     * Pressing up on "pdf" swaps it with the format above it, and clicking the first format's
     * label unticks it. For example, with before = [epub, azw3, pdf], the up press gives [epub,
     * pdf, azw3] and unticking epub leaves [pdf, azw3]. The expected list is built the same way.
     * "pdf" must not be first in `before`, or the swap index would be -1.
     */
    @Test
    public void formatsAreChosenAndOrdered() throws Exception {
        Preferences prefs = settings(launch());
        click(prefs, R.string.pref_bookFormatsAndFolders);
        List<String> before = AppSettings.getSelectedExtensions(ctx);
        row(R.id.eslr_format, "pdf").findViewById(R.id.eslr_upButton).performClick();
        row(R.id.eslr_format, before.get(0)).findViewById(R.id.eslr_format).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        List<String> expected = new ArrayList<>(before);
        java.util.Collections.swap(expected, before.indexOf("pdf"), before.indexOf("pdf") - 1);
        expected.remove(before.get(0));
        assertEquals(expected, AppSettings.getSelectedExtensions(ctx));
    }

    /**
     * In the routing dialogs, two positive presses lead to an ACTION_OPEN_DOCUMENT_TREE request.
     * Robolectric has no folder picker to answer it, so the test calls the move-confirmation step
     * directly with the destination path. The move runs in the background, so the test waits for
     * the PDF to appear at the destination before checking the old copy is gone and the pdf folder
     * has changed.
     */
    @Test
    public void storageFolderMovesBooksAndShowsConflicts() throws Exception {
        Preferences prefs = settings(launch());
        File old = new File(FileManager.getStorageFolderForExtension(ctx, "pdf"), PDF);
        File dest = tmp.newFolder("pdfs");
        click(prefs, R.string.pref_bookFormatsAndFolders);
        row(R.id.eslr_format, "pdf").findViewById(R.id.eslr_folderRouting).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        Intent saf = shadowOf(prefs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, saf.getAction());
        prefs.folderChooserDialog.createMoveFolderConfirmationDialog(dest.getPath(), null, null);
        button(AlertDialog.BUTTON_POSITIVE);
        await(() -> new File(dest, PDF).exists());
        assertTrue(new File(dest, PDF).exists());
        assertFalse(old.exists());
        assertEquals(dest, new File(FileManager.getStorageFolderForExtension(ctx, "pdf")));
        // A different file is written at the PDF's old location. Routing the format again, through
        // the neutral button this time, then meets a name clash, and the conflict dialog is
        // expected to list exactly that one book.
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "other".getBytes());
        click(prefs, R.string.pref_bookFormatsAndFolders);
        row(R.id.eslr_format, "pdf").findViewById(R.id.eslr_folderRouting).performClick();
        button(AlertDialog.BUTTON_NEUTRAL);
        button(AlertDialog.BUTTON_POSITIVE);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.conflictFrom) != null);
        assertEquals(1, ((ListView) dialog().findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * True only once the file opens as a zip. A missing or partly written file throws IOException,
     * so polling on this waits for a backup to be complete.
     */
    private static boolean written(File zip) {
        try (ZipFile z = new ZipFile(zip)) { return true; } catch (java.io.IOException e) { return false; }
    }

    /**
     * Sets the last backup path to the temp folder so the file dialog starts there. The boolean
     * options tick the dialog's checkboxes in layout order. A dialog with a text field is taken as
     * the save dialog and gets the file name typed in. Otherwise the file list is searched for a
     * row whose text equals `name`, which requires list rows to be TextViews; a missing name gives
     * position -1.
     */
    private void chooseBackupFile(Preferences prefs, int key, String name, boolean... options) throws Exception {
        AppSettings.setBackupRestoreLastPath(ctx, tmp.getRoot().getPath());
        click(prefs, key);
        List<CheckBox> boxes = views(CheckBox.class);
        for (int i = 0; i < options.length; i++) boxes.get(i).setChecked(options[i]);
        List<EditText> edits = views(EditText.class);
        if (edits.isEmpty()) {
            ListView list = views(ListView.class).get(0);
            int pos = rows().stream().map(r -> ((TextView) r).getText().toString()).toList().indexOf(name);
            list.performItemClick(null, pos, pos);
        } else {
            edits.get(0).setText(name);
            button(AlertDialog.BUTTON_POSITIVE);
        }
        idle();
    }

    /**
     * Backs up with all three options, then changes a setting, the cloud provider set, one book's
     * tags, and deletes a book. Restoring with all options should undo every change and finish the
     * settings activity. The test waits for that finish before checking the colour, providers, the
     * EPUB's original tags and the book count of two.
     */
    @Test
    public void backupAndRestoreBringBackSettingsAndBooks() throws Exception {
        Preferences prefs = settings(launch());
        AppSettings.setSingleShelfColor(ctx, 0xff112233);
        android.preference.MultiSelectListPreference providers = (android.preference.MultiSelectListPreference) pref(prefs, R.string.pref_cloudProvider);
        providers.setValues(java.util.Set.of("LocalLibrary", "Dropbox"));
        chooseBackupFile(prefs, R.string.pref_backupSettings, "all.zip", true, true, true);
        await(() -> written(new File(tmp.getRoot(), "all.zip")));
        AppSettings.setSingleShelfColor(ctx, 0xff445566);
        providers.setValues(java.util.Set.of("Box"));
        // `JSONObject.put` returns the same object, so the book's metadata with its tags replaced
        // by ["Changed"] is saved straight back.
        MetadataManager.getInstance().saveBook(MetadataManager.getInstance().getBookWithLpath(EPUB).getMetadata().put("tags", new org.json.JSONArray().put("Changed")), false, false);
        MetadataManager.getInstance().deleteBook(PDF, false);
        chooseBackupFile(prefs, R.string.pref_restoreSettings, "all.zip", true, true, true);
        await(prefs::isFinishing);
        assertTrue(prefs.isFinishing());
        assertEquals(0xff112233, AppSettings.getSingleShelfColor(ctx));
        assertEquals(java.util.Set.of("LocalLibrary", "Dropbox"), AppSettings.getCloudProviders(ctx));
        assertArrayEquals(new String[]{"Classics", "Romance"}, MetadataManager.getInstance().getBookWithLpath(EPUB).getTags());
        assertEquals(2, MetadataManager.getInstance().getAllBookLpaths(false).size());
    }

    /**
     * With the first option off, the zip has no "App settings" entry but keeps the
     * "storage_folder" and "database2" entries. Restoring with only the third option brings the
     * deleted PDF back, making two books, while the shelf colour changed after the backup stays as
     * it is.
     */
    @Test
    public void backupOptionsChooseWhatIsSaved() throws Exception {
        Preferences prefs = settings(launch());
        chooseBackupFile(prefs, R.string.pref_backupSettings, "db.zip", false, true, true);
        File zip = new File(tmp.getRoot(), "db.zip");
        await(() -> written(zip));
        try (ZipFile z = new ZipFile(zip)) {
            assertNull(z.getEntry("App settings"));
            assertNotNull(z.getEntry("storage_folder"));
            assertNotNull(z.getEntry("database2"));
        }
        MetadataManager.getInstance().deleteBook(PDF, false);
        AppSettings.setSingleShelfColor(ctx, 0xff445566);
        chooseBackupFile(prefs, R.string.pref_restoreSettings, "db.zip", false, false, true);
        await(prefs::isFinishing);
        assertEquals(2, MetadataManager.getInstance().getAllBookLpaths(false).size());
        assertEquals(0xff445566, AppSettings.getSingleShelfColor(ctx));
    }

    /**
     * Id 0 means the first EditText in layout order, for dialogs whose field is not looked up by
     * id.
     */
    private static void type(int id, String text) {
        (id == 0 ? views(EditText.class).get(0) : (EditText) dialog().findViewById(id)).setText(text);
    }

    /**
     * Gives "" when the latest dialog has no message view, so polling predicates can compare
     * strings without a null check.
     */
    private String message() {
        TextView m = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    /**
     * First waits for the dialog that explains a database update. It then waits until
     * DatabaseUpgradeChecker's static `instance`, read by reflection, is null again. Tests call
     * this after each change that triggers an update, so their next dialog lookup does not land on
     * the update dialog.
     */
    private void awaitDbUpdate() throws Exception {
        await(() -> message().equals(ctx.getString(R.string.databaseUpdatingExplanation)));
        assertEquals(ctx.getString(R.string.databaseUpdatingExplanation), message());
        Field checker = DatabaseUpgradeChecker.class.getDeclaredField("instance");
        checker.setAccessible(true);
        await(() -> { try { return checker.get(null) == null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    /**
     * The wireless device dialog is saved in `wd` because the error dialog, opened for an address
     * with no port, becomes the latest dialog. The port is then set and OK pressed on the original
     * dialog. For the content server, port 99999, above the TCP maximum of 65535, gives
     * `invalidCsPort`. With "address is a URL" ticked, text that is not a URL gives
     * `csInvalidUrl`, and a valid address and port are saved and shown in the summary.
     */
    @Test
    public void addressDialogsSaveAndCheckTheirInput() throws Exception {
        Preferences prefs = settings(launch());
        click(prefs, R.string.pref_wdSettings);
        AlertDialog wd = dialog();
        type(R.id.ipAddress, "127.0.0.1");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.IPInvalidValues), message());
        ((EditText) wd.findViewById(R.id.ipPort)).setText("9090");
        wd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("127.0.0.1", AppSettings.getWdIPAddress(ctx));
        assertEquals(9090, AppSettings.getWdPort(ctx));
        assertTrue(pref(prefs, R.string.pref_wdSettings).getSummary().toString().contains("9090"));
        click(prefs, R.string.pref_csSettings);
        AlertDialog cs = dialog();
        type(R.id.ipAddress, "127.0.0.1");
        type(R.id.ipCsPort, "99999");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.invalidCsPort), message());
        ((CheckBox) cs.findViewById(R.id.csIpIsUrl)).setChecked(true);
        ((EditText) cs.findViewById(R.id.ipAddress)).setText("not a url");
        cs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ctx.getString(R.string.csInvalidUrl), message());
        ((CheckBox) cs.findViewById(R.id.csIpIsUrl)).setChecked(false);
        ((EditText) cs.findViewById(R.id.ipAddress)).setText("127.0.0.1");
        ((EditText) cs.findViewById(R.id.ipCsPort)).setText("8080");
        cs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("127.0.0.1", AppSettings.getCsIPAddress(ctx));
        assertEquals(8080, AppSettings.getCsPort(ctx));
        assertTrue(pref(prefs, R.string.pref_csSettings).getSummary().toString().contains("8080"));
    }

    /**
     * Renames the library alias to "Home", then checks four maintenance actions. Deleting
     * passwords removes the saved "cs" password. Resetting hidden dialogs empties the map.
     * Clearing default readers drops the "epub" reader and turns the Kindle app warning back on.
     */
    @Test
    public void aliasesPasswordsHiddenDialogsAndReaders() throws Exception {
        Preferences prefs = settings(launch());
        java.util.LinkedHashMap<String, String> aliases = new java.util.LinkedHashMap<>();
        aliases.put("Calibre Library", "Calibre Library");
        AppSettings.setCSAliases(ctx, aliases);
        click(prefs, R.string.pref_csAliases);
        views(EditText.class).get(0).setText("Home");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Home", AppSettings.getCSAliases(ctx).get("Calibre Library"));
        com.torbeto.cclibrary.LocalData.PasswordManager.savePassword(ctx, "cs", "secret");
        click(prefs, R.string.pref_deletePasswords);
        button(AlertDialog.BUTTON_POSITIVE);
        assertNull(com.torbeto.cclibrary.LocalData.PasswordManager.getPassword(ctx, "cs"));
        java.util.LinkedHashMap<String, Boolean> hidden = new java.util.LinkedHashMap<>();
        hidden.put("ChooseLollipopFolder", true);
        AppSettings.setDialogsNotToShow(ctx, hidden);
        click(prefs, R.string.pref_resetDialogsNotToShow);
        assertTrue(AppSettings.getDialogsNotToShow(ctx).isEmpty());
        AppSettings.setDefaultReader(ctx, "epub", "Some reader");
        AppSettings.setShowKindleNativeAppWarning(ctx, false);
        click(prefs, R.string.pref_clearDefaultReaderApps);
        assertNotEquals("Some reader", AppSettings.getDefaultReader(ctx, "epub"));
        assertTrue(AppSettings.getShowKindleNativeAppWarning(ctx));
    }

    /**
     * Records whether `value` was saved before, ticks the named row and confirms. It then asserts
     * that the saved list flipped either way, so the check holds whatever the default was.
     */
    private void toggle(Preferences p, int key, String name, java.util.function.Supplier<List<String>> saved, String value) throws Exception {
        boolean had = saved.get().contains(value);
        click(p, key);
        tick(name);
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(had, saved.get().contains(value));
    }

    /**
     * The same `bds_item` id serves to find the row by its label and as the checkbox that is
     * clicked.
     */
    private static void tick(String name) {
        ((CheckBox) row(R.id.bds_item, name).findViewById(R.id.bds_item)).performClick();
    }

    /**
     * The library info describes three custom columns, and dialogs label each column as "Name
     * (#key)". Picking Genre and the publication date for grouping saves them in that order and
     * starts a database update, after which the pubdate category holds a year key from the sample
     * books. The read and read-date columns each trigger their own update, which is waited out
     * before the next dialog.
     */
    @Test
    public void calibreColumnsForGroupsAndReadSync() throws Exception {
        Preferences prefs = settings(launch());
        java.util.LinkedHashMap<String, String> info = new java.util.LinkedHashMap<>();
        info.put("Calibre Library", "{\"#genre\":{\"is_custom\":true,\"datatype\":\"text\",\"name\":\"Genre\"},"
                + "\"#read\":{\"is_custom\":true,\"datatype\":\"bool\",\"name\":\"Read\"},"
                + "\"#readdate\":{\"is_custom\":true,\"datatype\":\"datetime\",\"name\":\"Read date\"}}");
        AppSettings.setLibraryInfo(ctx, info);
        click(prefs, R.string.pref_groupOnCustomColumns1);
        tick("Genre (#genre)");
        tick(ctx.getString(R.string.publicationDate) + " (pubdate)");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("#genre", "pubdate"), AppSettings.getExpandingCategories(ctx));
        awaitDbUpdate();
        assertTrue(MetadataManager.getInstance().getAllItemsInCategory("pubdate", false).containsKey("1815"));
        assertTrue(AppSettings.getSelectedGroupKeys(ctx).contains("#genre"));
        assertTrue(pref(prefs, R.string.pref_groupOnCustomColumns2).getSummary().toString().contains("#genre/Genre"));
        click(prefs, R.string.pref_isReadSyncColumn);
        tick("Read (#read)");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("#read", AppSettings.getCalibreIsReadColumn(ctx));
        awaitDbUpdate();
        click(prefs, R.string.pref_isReadDateSyncColumn);
        tick("Read date (#readdate)");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("#readdate", AppSettings.getCalibreIsReadDateColumn(ctx));
        awaitDbUpdate();
        click(prefs, R.string.pref_hierarchicalGroups);
        tick("Genre (#genre)");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("#genre"), AppSettings.getHierarchicalGroups(ctx));
    }

    /**
     * Each of the two user sorts is set to title, descending, with a name that includes the
     * resource id, so the two names differ. The spinner holds display names, so the title's
     * display name is found in its adapter. What is saved for position 0 is the internal title
     * key.
     */
    @Test
    public void userDefinedSortsAreSaved() throws Exception {
        Preferences prefs = settings(launch());
        Sorter sorter = Sorter.getInstance();
        for (int which : new int[]{R.string.pref_userDefinedSort1, R.string.pref_userDefinedSort2}) {
            click(prefs, which);
            Spinner first = dialog().findViewById(R.id.udsSortKind1);
            String title = sorter.getColumnName(ctx.getString(R.string.internalKeyTitle));
            first.setSelection(((ArrayAdapter<String>) first.getAdapter()).getPosition(title));
            ((RadioButton) dialog().findViewById(R.id.udsDirectionLine1Desc)).setChecked(true);
            type(R.id.udsName, "Mine " + which);
            button(AlertDialog.BUTTON_POSITIVE);
            assertEquals(ctx.getString(R.string.internalKeyTitle), AppSettings.getUserDefinedSortKey(ctx, which, 0));
            assertFalse(AppSettings.getUserDefinedSortIsAsc(ctx, which, 0));
            assertEquals("Mine " + which, AppSettings.getUserDefinedSortName(ctx, which));
            assertTrue(pref(prefs, which).getSummary().toString().contains("Mine " + which));
        }
    }

    /**
     * Hides tags in the group drawer and moves series up one place; series must then sit one index
     * earlier than in the original list, and tags must be gone. The `toggle()` calls each flip one
     * entry in the simple search fields, the sort menu, the booklist sorts, the first-letter
     * groups and the descending groups.
     */
    @Test
    public void groupDrawerSearchAndSortSelectors() throws Exception {
        Preferences prefs = settings(launch());
        Sorter sorter = Sorter.getInstance();
        java.util.LinkedHashMap<String, String> groups = AppSettings.getAllGroupInfo(ctx);
        click(prefs, R.string.pref_gdShowScreenPreference);
        List<String> keys = AppSettings.getSelectedGroupKeys(ctx);
        tick(groups.get("tags"));
        row(R.id.bds_item, groups.get("series")).findViewById(R.id.bds_upButton).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        List<String> shown = AppSettings.getSelectedGroupKeys(ctx);
        assertFalse(shown.contains("tags"));
        assertEquals(keys.indexOf("series") - 1, shown.indexOf("series"));
        toggle(prefs, R.string.pref_fieldsInSimpleSearch, groups.get("series"), () -> AppSettings.getFieldsInSimpleSort(ctx), "series");
        String date = ctx.getString(R.string.internalKeyDatePublished);
        toggle(prefs, R.string.pref_smShowSortScreenPreference, sorter.getColumnName(date), () -> AppSettings.getSortsToShowInMenu(ctx), date);
        toggle(prefs, R.string.pref_showSortOnBooklistPreference, sorter.getColumnName(date), () -> AppSettings.getSortsToShowInBooklist(ctx), date);
        toggle(prefs, R.string.pref_showFirstLettersForGroups, groups.get("authors"), () -> AppSettings.getShowFirstLettersForGroup(ctx), "authors");
        toggle(prefs, R.string.pref_howGroupsAreSorted, groups.get("authors"), () -> AppSettings.getGroupsSortedDescending(ctx), "authors");
    }

    /**
     * Builds the first booklist row and waits until its holder has no bitmap decoder left, so
     * measurements of the cover view are taken once cover loading has ended.
     */
    private View bookRow(MainActivity main) throws Exception {
        android.widget.AbsListView list = main.findViewById(R.id.booklist);
        View row = list.getAdapter().getView(0, null, list);
        await(() -> ((BookListAdapter.Holder) row.getTag(R.id.holder)).bitmapDecoder == null);
        return row;
    }

    /**
     * Finishes settings and hands its result code and intent to MainActivity as `onActivityResult`
     * would. The main looper then idles for one second so delayed work in response runs before the
     * activity is read back from the controller.
     */
    private MainActivity back(MainActivity main, Preferences prefs) {
        prefs.finish();
        shadowOf(main).receiveResult(new Intent(main, Preferences.class), shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return mainController.get();
    }

    /**
     * These preferences open a framework `android.app.AlertDialog` list rather than the AppCompat
     * one, so the item is clicked through its shadow. The last item is taken, and callers then
     * expect "150" in the summary.
     */
    private void chooseLast(Preferences prefs, int key) throws Exception {
        click(prefs, key);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(d.getListView().getCount() - 1);
        idle();
    }

    /**
     * Takes the font size, cover width and the hidden state of the top field from the first row
     * before any change. It then sets a bold line size of 40, picks the last thumbnail size and
     * puts authors in all four booklist fields. On return the text and cover are larger and each
     * field shows an author. Picking the last grid thumbnail size afterwards leaves fewer grid
     * columns than before.
     */
    @Test
    public void displaySettingsChangeTheMainScreen() throws Exception {
        MainActivity main = launch();
        View row = bookRow(main);
        float font = ((TextView) row.findViewById(R.id.rowText1)).getTextSize();
        int cover = row.findViewById(R.id.rowImage).getLayoutParams().width;
        assertEquals(View.GONE, row.findViewById(R.id.bookListTv1).getVisibility());
        Preferences prefs = settings(main);
        click(prefs, R.string.pref_sizeBoldLine);
        android.app.AlertDialog size = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.editText)).setText("40");
        size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        chooseLast(prefs, R.string.pref_thumbnailSize);
        assertTrue(pref(prefs, R.string.pref_thumbnailSize).getSummary().toString().contains("150"));
        for (int box : new int[]{R.string.pref_displayOnBooklistTop, R.string.pref_displayOnBooklistMidLeft,
                R.string.pref_displayOnBooklistMidRight, R.string.pref_displayOnBooklistBottom}) {
            click(prefs, box);
            tick(Sorter.getInstance().getColumnName(ctx.getString(R.string.internalKeyAuthors)));
            button(AlertDialog.BUTTON_POSITIVE);
        }
        main = back(main, prefs);
        row = bookRow(main);
        assertTrue(((TextView) row.findViewById(R.id.rowText1)).getTextSize() > font);
        assertTrue(row.findViewById(R.id.rowImage).getLayoutParams().width > cover);
        for (int box : new int[]{R.id.bookListTv1, R.id.bookListTv2Left, R.id.bookListTv2Right, R.id.bookListTv3})
            assertTrue(((TextView) row.findViewById(box)).getText().toString().matches("(?s).*(Austen|Shelley).*"));
        menu(main, R.id.menu_list_grid_toggle);
        android.widget.GridView grid = main.findViewById(R.id.bookgrid);
        int columns = grid.getNumColumns();
        prefs = settings(main);
        chooseLast(prefs, R.string.pref_gridview_thumbnail_size);
        assertTrue(pref(prefs, R.string.pref_gridview_thumbnail_size).getSummary().toString().contains("150"));
        main = back(main, prefs);
        assertTrue(((android.widget.GridView) main.findViewById(R.id.bookgrid)).getNumColumns() < columns);
    }

    /**
     * Setting 07:45 in the auto-connect time picker enables auto-connect and saves both values. In
     * the cover-file dialog, ticking the first checkbox and typing "cover.png" saves a path in the
     * folder of the earlier "old.jpg", with a rotation of -90.
     */
    @Test
    public void autoConnectTimeCoverFileAndShelfColour() throws Exception {
        Preferences prefs = settings(launch());
        click(prefs, R.string.pref_enableAutoConnect);
        android.widget.TimePicker time = dialog().findViewById(R.id.dpdDatePicker);
        time.setCurrentHour(7);
        time.setCurrentMinute(45);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppSettings.getAutoConnectEnabled(ctx));
        assertEquals(7, AppSettings.getAutoConnectTimeHour(ctx));
        assertEquals(45, AppSettings.getAutoConnectTimeMinute(ctx));
        AppSettings.setSaveCoverImageToFileLocation(ctx, new File(tmp.getRoot(), "old.jpg").getPath());
        click(prefs, R.string.pref_saveCoverImageToFile);
        views(CheckBox.class).get(0).setChecked(true);
        type(0, "cover.png");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new File(tmp.getRoot(), "cover.png").getPath(), AppSettings.getSaveCoverImageToFileLocation(ctx));
        assertEquals(-90, AppSettings.getSaveCoverImageRotation(ctx));
        assertTrue(AppSettings.getSaveCoverImageToFile(ctx));
        assertTrue(pref(prefs, R.string.pref_saveCoverImageToFile).getSummary().toString().contains("cover.png"));
        int colour = AppSettings.getSingleShelfColor(ctx);
        chooseLast(prefs, R.string.pref_gridview_shelf_material);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // A touch-down at the horizontal centre and one pixel from the top of the
        // saturation/brightness square changes the picked colour. After OK, the shelf material
        // becomes the single-colour option and the saved colour differs from before.
        square.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, square.getMeasuredWidth() / 2f, 1, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ctx.getString(R.string.materialOneColor), ((android.preference.ListPreference) pref(prefs, R.string.pref_gridview_shelf_material)).getValue());
        assertNotEquals(colour, AppSettings.getSingleShelfColor(ctx));
    }

    /**
     * Database cleaning shows a progress dialog and then closes it, leaving the database no larger
     * and both books present. Viewing the connection log shows its text with a trailing newline,
     * and pressing OK empties the file. The debug log is shared through the app's own FileProvider
     * authority. The help, privacy and FAQ entries start view intents, and the privacy one must
     * carry the expected policy address.
     */
    @Test
    public void maintenanceLogsAndLinks() throws Exception {
        Preferences prefs = settings(launch());
        long size = MetadataManager.getInstance().dbSize();
        click(prefs, R.string.pref_cleanDatabase);
        button(AlertDialog.BUTTON_POSITIVE);
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.cleanDatabaseProgressTitle), shadowOf(progress).getMessage().toString());
        await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        assertTrue(MetadataManager.getInstance().dbSize() <= size);
        assertEquals(2, MetadataManager.getInstance().getAllBookLpaths(false).size());
        File log = LogFileControl.getLogFile(LogFileControl.WhichLog.CONNECTION_LOG);
        Files.write(log.toPath(), "connected at 07:45".getBytes());
        click(prefs, R.string.pref_viewAutoconnectLog);
        assertEquals("connected at 07:45\n", ((TextView) dialog().findViewById(R.id.autoConnectLogTextView)).getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, log.length());
        click(prefs, R.string.pref_sendDebugLog);
        Intent mail = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(ctx.getPackageName() + ".provider", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        click(prefs, R.string.pref_helpTranslateCC);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(prefs).getNextStartedActivity().getAction());
        click(prefs, R.string.pref_showPrivacyPolicy);
        assertEquals("http://help.example/privacy_policy", shadowOf(prefs).getNextStartedActivity().getDataString());
        click(prefs, R.string.pref_cloudSeeFAQ);
        assertEquals("help.example", shadowOf(prefs).getNextStartedActivity().getData().getHost());
        // Gives the local provider a library path and a cached metadata file. Resetting all cloud
        // settings must clear the path and delete the cache.
        AppSettings.setCurrentCloudProvider(ctx, "LocalLibrary");
        CloudAPIBase.getCurrentProvider().setLibraryPath("/library");
        File cache = new File(FileManager.getCloudCachePath(ctx), "LocalLibrary/metadata.db");
        cache.getParentFile().mkdirs();
        Files.write(cache.toPath(), new byte[10]);
        click(prefs, R.string.pref_cloudResetAll);
        button(AlertDialog.BUTTON_POSITIVE);
        assertNull(CloudAPIBase.getCurrentProvider().getLibraryPath());
        assertFalse(cache.exists());
    }

    /**
     * A file named .zip that is not a zip makes the restore fail with a `restoreSettingsFailed`
     * toast, keeps settings open and leaves both books in place. Unticking every format and
     * pressing OK shows `noItemsAreChecked`, keeps the list dialog open and leaves the saved
     * formats unchanged.
     */
    @Test
    public void badBackupFileAndEmptyFormatListAreRefused() throws Exception {
        Preferences prefs = settings(launch());
        Files.write(new File(tmp.getRoot(), "junk.zip").toPath(), "not a zip".getBytes());
        chooseBackupFile(prefs, R.string.pref_restoreSettings, "junk.zip", true, true, true);
        await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        assertEquals(ctx.getString(R.string.restoreSettingsFailed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.isFinishing());
        assertEquals(2, MetadataManager.getInstance().getAllBookLpaths(false).size());
        List<String> formats = AppSettings.getSelectedExtensions(ctx);
        click(prefs, R.string.pref_bookFormatsAndFolders);
        AlertDialog list = dialog();
        for (String f : formats) row(R.id.eslr_format, f).findViewById(R.id.eslr_format).performClick();
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.noItemsAreChecked), message());
        assertTrue(list.isShowing());
        assertEquals(formats, AppSettings.getSelectedExtensions(ctx));
    }
}
