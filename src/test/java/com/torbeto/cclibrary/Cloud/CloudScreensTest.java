/*
 * Exercises the app's cloud screens end to end under Robolectric, against a CloudStandIn server
 * that serves a temporary account folder. Each test starts from setUp, which builds a
 * Calibre-style library folder and stores the server's address and the connection preferences.
 * Most tests then go through the same path: MainActivity's connect menu, then CloudActivity, then
 * taps on list rows, then dialogs and downloads. That path runs through the private helpers here
 * together with the statically imported AppStart helpers (menu, open, next, button, dialog, await,
 * idle, settle). tearDown drains pending main-looper work before it closes both databases and
 * stops the server.
 */
package com.torbeto.cclibrary.Cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import cloud.CloudStandIn;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudScreensTest {
    /**
     * Folder of the first book, relative to a library built by library(); the cover and the
     * 20000-byte epub are written under it.
     */
    private static final String BOOK1 = "Jane Doe/The First Book (1)/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application ctx = RuntimeEnvironment.getApplication();
    private File root, lib;
    /**
     * Serves the whole account folder, so every library created under root, including ones built
     * inside a test, is visible to the remote providers.
     */
    private CloudStandIn server;

    @Before
    public void setUp() throws Exception {
        // Runs before any files are created, so book counts asserted later start from an empty
        // metadata store.
        resetMetadata();
        root = tmp.newFolder("account");
        lib = library("Calibre Library", 0);
        server = new CloudStandIn(root, 0);
        // Stores the server's address under SERVER_URL and switches on the allow-over-3G
        // preference before any activity reads them.
        prefs().edit().putString(OAuthCloudAPI.SERVER_URL, server.url()).putBoolean(ctx.getString(R.string.pref_cloudAllowConnectionOver3G), true).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Lets work still queued on the main looper run before the databases are closed and the
        // server is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        CalibreDbManager.closeDatabase();
        CoverDbManager.closeDatabase();
        server.stop();
    }

    /**
     * Builds a library folder with two book folders and a metadata.db filled from the SQL
     * resource, then adds extraBooks more books with ids from 3. With extraBooks 11, ids 3 to 13
     * are added, and the tests expect 13 books in total; with 1, they expect 3.
     */
    private File library(String name, int extraBooks) throws Exception {
        File dir = new File(root, name);
        new File(dir, BOOK1).mkdirs();
        new File(dir, "Richard Roe/Another Tale (2)").mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "metadata.db"), null);
        try (InputStream sql = getClass().getResourceAsStream("/cloud-test-library.sql")) {
            // Splitting on ';' means no statement in the script may contain a semicolon inside a
            // literal; blank pieces, such as the one after the last ';', are skipped.
            for (String statement : new String(sql.readAllBytes(), StandardCharsets.UTF_8).split(";"))
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
        }
        for (int i = 3; i < 3 + extraBooks; i++) {
            // Each extra book gets lpath 'Jane Doe/Book i' and uuid 'uuid-i', is linked to author
            // 1, and gets an EPUB data row of size 10 named 'b', matching the 10-byte b.epub
            // written below.
            db.execSQL("INSERT INTO books VALUES(" + i + ",'Book " + i + "','Book " + i + "','2023-01-01 00:00:00+00:00','2020-01-01 00:00:00+00:00',1.0,'Doe, Jane','Jane Doe/Book " + i + "','uuid-" + i + "',0,'2023-01-01 00:00:00+00:00')");
            db.execSQL("INSERT INTO books_authors_link VALUES(" + i + "," + i + ",1)");
            db.execSQL("INSERT INTO data VALUES(" + i + "," + i + ",'EPUB',10,'b')");
            new File(dir, "Jane Doe/Book " + i).mkdirs();
            Files.write(new File(dir, "Jane Doe/Book " + i + "/b.epub").toPath(), new byte[10]);
        }
        db.close();
        // Only the first book gets a cover, which is why the cover test waits on book id 1.
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, BOOK1 + "cover.jpg"));
        // These sizes (20000 and 300 bytes) are what the download tests compare against after
        // saving.
        Files.write(new File(dir, BOOK1 + "The First Book - Jane Doe.epub").toPath(), new byte[20000]);
        Files.write(new File(dir, "Richard Roe/Another Tale (2)/Another Tale - Richard Roe.epub").toPath(), new byte[300]);
        return dir;
    }

    private SharedPreferences prefs() { return ctx.getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE); }

    /**
     * Reads the message text of whatever dialog is current, so it must be called while a dialog
     * with a message is showing.
     */
    private static String message() { return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString(); }

    /**
     * Stores exactly the given providers as the chosen set; with no arguments the set is empty,
     * which the first test relies on.
     */
    private MainActivity main(String... providers) throws Exception {
        prefs().edit().putStringSet(ctx.getString(R.string.pref_cloudProvider), Set.of(providers)).apply();
        return launch();
    }

    /**
     * Starts CloudActivity from the intent MainActivity fired for the menu entry, then confirms
     * the dialog that appears once the connection begins.
     */
    private CloudActivity connect(int menuId, String... providers) throws Exception {
        MainActivity main = main(providers);
        menu(main, menuId);
        CloudActivity cloud = open(CloudActivity.class, next(main));
        button(AlertDialog.BUTTON_POSITIVE);
        return cloud;
    }

    /**
     * Writing the library path into LocalLibraryPrefs first lets the local provider open the
     * library directly; without it the folder chooser opens instead, as in
     * localLibraryIsChosenThroughTheSystemFolderChooser. More than five rows means the top-level
     * list (eleven entries) has loaded.
     */
    private CloudActivity localLibrary(File library) throws Exception {
        ctx.getSharedPreferences("LocalLibraryPrefs", Context.MODE_PRIVATE).edit().putString(CloudAPIBase.LIBRARY_PATH, library.getPath()).apply();
        CloudActivity cloud = connect(R.id.menu_connect_cloud_local, "LocalLibrary");
        await(() -> rows(cloud).size() > 5);
        return cloud;
    }

    private static List<String> rows(CloudActivity cloud) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < cloud.getListAdapter().getCount(); i++)
            rows.add(((Entry) cloud.getListAdapter().getItem(i)).getPrimaryLine());
        return rows;
    }

    private static void tap(CloudActivity cloud, String row) {
        ListView list = cloud.getListView();
        // List positions count header views, so the header count is added to the adapter index;
        // for a row that isn't shown, indexOf gives -1 and the click lands on the wrong item.
        int position = rows(cloud).indexOf(row) + list.getHeaderViewsCount();
        // Populates the list's item views before the click, then idles so the work the click
        // queues runs before the next assertion.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    @Test
    public void settingsChooseTheProvidersOfTheConnectMenu() throws Exception {
        MainActivity main = main();
        menu(main, R.id.menu_connect_cloud);
        assertEquals(ctx.getString(R.string.cloudNoProviderChosenSummary), message());
        button(AlertDialog.BUTTON_POSITIVE);
        Preferences settings = open(Preferences.class, next(main));
        ((MultiSelectListPreference) settings.findPreference(ctx.getString(R.string.pref_cloudProvider))).setValues(Set.of("LocalLibrary", "Dropbox"));
        Menu m = new MenuBuilder(main);
        main.onCreateOptionsMenu(m);
        main.onPrepareOptionsMenu(m);
        assertFalse(m.findItem(R.id.menu_connect_cloud).isVisible());
        assertFalse(m.findItem(R.id.menu_connect_cloud_box).isVisible());
        assertTrue(m.findItem(R.id.menu_connect_cloud_dropbox).isVisible());
        assertEquals(ctx.getString(R.string.cloudConnectTo) + " (Local folder)", m.findItem(R.id.menu_connect_cloud_local).getTitle().toString());
    }

    @Test
    public void localLibraryBrowsesTopLevelFirstLettersAndBooksWithCovers() throws Exception {
        // A first-letters count of 1 makes the Authors level group authors by initial, giving D
        // and R for Jane Doe and Richard Roe.
        prefs().edit().putInt(ctx.getString(R.string.pref_cloudShowFirstLettersCount), 1).apply();
        CloudActivity cloud = localLibrary(lib);
        assertEquals(List.of("Newest", "Title", "Authors", "Series", "Tags", "Publishers", "Rating", "On device", "Languages", "Genre", "Read"), rows(cloud));
        tap(cloud, "Authors");
        assertEquals(List.of("D", "R"), rows(cloud));
        tap(cloud, "D");
        tap(cloud, "Jane Doe");
        assertEquals(List.of("The First Book"), rows(cloud));
        // Builds the view for the book row; the wait below passes only once the cover store holds
        // non-null bytes for book 1.
        cloud.getListView().getAdapter().getView(1, null, cloud.getListView());
        await(() -> CoverDbManager.getInstance().getCoverBytes(1) != null && CoverDbManager.getInstance().getCoverBytes(1).coverBytes != null);
    }

    @Test
    public void localLibraryIsChosenThroughTheSystemFolderChooser() throws Exception {
        // No library path is stored here, so connecting opens the system folder chooser;
        // cancelling it must show the no-folder toast and finish the screen.
        CloudActivity cloud = connect(R.id.menu_connect_cloud_local, "LocalLibrary");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, next(cloud).getAction());
        shadowOf(cloud).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_CANCELED, null);
        assertEquals(ctx.getString(R.string.lollipopNoFolderChosen), ShadowToast.getTextOfLatestToast());
        assertTrue(cloud.isFinishing());
    }

    @Test
    public void unreadableLibraryIsReportedCorrupted() throws Exception {
        File broken = new File(root, "Broken");
        broken.mkdirs();
        // A metadata.db holding plain text cannot be opened as SQLite, so the library is reported
        // corrupted, the chooser opens, and the stored library path ends up null.
        Files.write(new File(broken, "metadata.db").toPath(), "not a database".getBytes());
        ctx.getSharedPreferences("LocalLibraryPrefs", Context.MODE_PRIVATE).edit().putString(CloudAPIBase.LIBRARY_PATH, broken.getPath()).apply();
        CloudActivity cloud = connect(R.id.menu_connect_cloud_local, "LocalLibrary");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, next(cloud).getAction());
        assertEquals(ctx.getString(R.string.cloudDbCorrupted), ShadowToast.getTextOfLatestToast());
        assertNull(CloudAPIBase.getCurrentProvider().getLibraryPath());
    }

    private CloudActivity signIn(int menuId, String provider) throws Exception {
        CloudActivity cloud = connect(menuId, provider);
        WebView web = cloud.findViewById(R.id.cloudLoginWebview);
        // Requests the login page shown in the WebView directly, without following redirects, so
        // the redirect target can be read from the Location header.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        // Hands that redirect target to the WebViewClient as if the WebView had navigated there,
        // which completes sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
        AlertDialog signInHelp = dialog();
        // The sign-in help dialog is captured first so the wait can tell when the next dialog
        // replaces it.
        await(() -> dialog() != signInHelp);
        button(AlertDialog.BUTTON_POSITIVE);
        pickLibrary(cloud, "Calibre Library");
        return cloud;
    }

    /**
     * Clicks every folder whose name matches exactly, then waits for the library's top-level rows
     * to appear.
     */
    private static void pickLibrary(CloudActivity cloud, String name) throws Exception {
        ListView folders = dialog().findViewById(R.id.cloudFolderNavigatorListView);
        await(() -> folders.getAdapter() != null);
        shadowOf(folders).populateItems();
        for (int i = 0; i < folders.getAdapter().getCount(); i++)
            if (((CloudAPI.FolderInfo) folders.getAdapter().getItem(i)).folderName.equals(name))
                shadowOf(folders).performItemClick(i);
        await(() -> rows(cloud).size() > 5);
    }

    @Test
    public void dropboxSignsInThroughTheStandInAndBrowses() throws Exception {
        CloudActivity cloud = signIn(R.id.menu_connect_cloud_dropbox, "Dropbox");
        assertEquals("/Calibre Library", CloudAPIBase.getCurrentProvider().getLibraryPath());
        tap(cloud, "Tags");
        assertEquals(List.of("Fantasy", "Fiction"), rows(cloud));
        tap(cloud, "Fiction");
        // The Fiction tag holds both books of the base library.
        assertEquals(2, rows(cloud).size());
    }

    @Test
    public void amazonSignsInThroughTheStandInBrowsesAndDownloads() throws Exception {
        CloudActivity cloud = signIn(R.id.menu_connect_cloud_amazon, "Amazon Cloud Drive");
        tap(cloud, "Title");
        tap(cloud, "The First Book");
        // The neutral button of the book dialog is the one that saves the book here, so the store
        // should then hold exactly one book whose file has the 20000 bytes written by library().
        button(AlertDialog.BUTTON_NEUTRAL);
        await(() -> MetadataManager.getInstance().getNumberOfBooks() == 1);
        assertEquals(20000, new File(FileManager.getStorageFolderForExtension(ctx, "epub"), MetadataManager.getInstance().getBooksWithUUID("11111111-1111-1111-1111-111111111111").get(0).getLpath()).length());
    }

    @Test
    public void bookDetailsAndDownloadOfOneBook() throws Exception {
        CloudActivity cloud = localLibrary(lib);
        tap(cloud, "Title");
        tap(cloud, "The First Book");
        button(AlertDialog.BUTTON_POSITIVE);
        ActivityController<CloudBookDetails> screen = Robolectric.buildActivity(CloudBookDetails.class, next(cloud)).setup().visible();
        CloudBookDetails details = screen.get();
        await(() -> details.findViewById(R.id.bdTable) != null);
        TextView title = details.findViewById(R.id.bdTable).findViewById(R.id.bdTextRowValue);
        await(() -> "The First Book".equals(title.getText().toString()));
        // Menu item 1 on the details screen starts the download; the loop below polls for the
        // saved book for at most 400 × 50 ms, about 20 seconds.
        shadowOf(details).clickMenuItem(1);
        String uuid = "11111111-1111-1111-1111-111111111111";
        for (int i = 0; i < 400 && MetadataManager.getInstance().getBooksWithUUID(uuid).isEmpty(); i++) Thread.sleep(50);
        // the book is saved, and the user leaves the screen before the download says so, then comes back
        screen.pause();
        settle();
        screen.resume();
        // After resuming, the saved file must have its full size and no download-failed toast may
        // have been shown for its lpath.
        String lpath = MetadataManager.getInstance().getBooksWithUUID(uuid).get(0).getLpath();
        assertEquals(20000, new File(FileManager.getStorageFolderForExtension(ctx, "epub"), lpath).length());
        assertFalse(ShadowToast.showedToast(ctx.getString(R.string.cloudDownloadFailed, lpath)));
    }

    @Test
    public void downloadAllAsksAboveTenBooks() throws Exception {
        // Eleven extra books plus the two from the script make 13, above the limit of ten, so
        // download-all asks first and the message carries 13.
        CloudActivity cloud = localLibrary(library("Big Library", 11));
        tap(cloud, "Title");
        // Kept so the wait below can tell the download-all question apart from the dialog already
        // showing.
        AlertDialog note = dialog();
        menu(cloud, R.id.menu_download_all);
        await(() -> dialog() != note);
        assertEquals(String.format(ctx.getString(R.string.downloadAllMoreThanTen), 13), message());
        button(AlertDialog.BUTTON_POSITIVE);
        await(() -> MetadataManager.getInstance().getNumberOfBooks() == 13);
    }

    @Test
    public void searchAndSortTheCloudLibrary() throws Exception {
        CloudActivity cloud = localLibrary(lib);
        tap(cloud, "Tags");
        tap(cloud, "Fiction");
        menu(cloud, R.id.menu_sort_title);
        // Title order puts "Another Tale" first; author order below reverses it, since Doe sorts
        // before Roe.
        assertEquals(List.of("Another Tale", "The First Book"), rows(cloud));
        menu(cloud, R.id.menu_sort_author);
        assertEquals(List.of("The First Book", "Another Tale"), rows(cloud));
        menu(cloud, R.id.menu_search);
        button(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.searchBox)).setText("tale");
        ((CheckBox) dialog().findViewById(R.id.searchCheckBox)).setChecked(true);
        button(AlertDialog.BUTTON_POSITIVE);
        await(() -> CalibreDbManager.getInstance().isSearchActive());
        tap(cloud, "Title");
        assertEquals(List.of("Another Tale"), rows(cloud));
    }

    @Test
    public void webPageOpensTheAddressItIsGiven() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.org/help"))).setup().get();
        // The screen must load exactly the address passed as the intent's data.
        assertEquals("https://example.org/help", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void changeLibraryInformationAndReset() throws Exception {
        library("Second Library", 1);
        CloudActivity cloud = signIn(R.id.menu_connect_cloud_dropbox, "Dropbox");
        // Menu item 1 lets the library be changed; after confirming, the second library is picked
        // from the same folder navigator.
        menu(cloud, 1);
        button(AlertDialog.BUTTON_POSITIVE);
        pickLibrary(cloud, "Second Library");
        menu(cloud, R.id.menu_info);
        // Second Library was built with one extra book, so the info shows 3 books.
        assertTrue(message(), message().startsWith("Provider: Dropbox\nLibrary: /Second Library\nBooks: 3\n"));
        menu(cloud, R.id.menu_cloud_reset);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(cloud.isFinishing());
        // After a reset the screen finishes and the provider no longer initializes, so signing in
        // would have to start again.
        assertFalse(CloudAPIBase.getCurrentProvider().initialize());
    }
}
