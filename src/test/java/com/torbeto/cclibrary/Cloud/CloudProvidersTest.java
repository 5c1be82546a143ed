package com.torbeto.cclibrary.Cloud;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.await;
import static com.torbeto.cclibrary.AppStart.dialog;
import static com.torbeto.cclibrary.AppStart.settle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cloud.CloudStandIn;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudProvidersTest {
    /**
     * Relative folder of book 1, with a trailing slash so file names can be appended directly. The
     * SQL resource must point book 1's epub here, because readLibrary downloads it through
     * getPathForFormat and expects the 200000 bytes written in setUp.
     */
    private static final String BOOK1 = "Jane Doe/The First Book (1)/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private CloudStandIn server;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("account");
        File lib = new File(root, "Calibre Library");
        new File(lib, BOOK1).mkdirs();
        // "Other" has no metadata.db, so the folder listing must flag it as not a library, and the
        // no-such-file test opens it as one.
        new File(root, "Other").mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(lib, "metadata.db"), null);
        try (InputStream sql = getClass().getResourceAsStream("/cloud-test-library.sql")) {
            // Runs the resource one statement at a time; blank pieces, such as what follows the
            // last semicolon, are skipped so execSQL never gets an empty statement.
            for (String statement : new String(sql.readAllBytes(), StandardCharsets.UTF_8).split(";"))
                if (!statement.trim().isEmpty())
                    db.execSQL(statement);
        }
        // The database is closed before any provider reads or copies metadata.db.
        db.close();
        Files.write(new File(lib, BOOK1 + "cover.jpg").toPath(), "cover".getBytes());
        Files.write(new File(lib, BOOK1 + "The First Book - Jane Doe.epub").toPath(), new byte[200000]);
        server = new CloudStandIn(root, 0);
        RuntimeEnvironment.getApplication().getSharedPreferences(AppSettings.PREFS_FILE, Context.MODE_PRIVATE)
                .edit().putString(OAuthCloudAPI.SERVER_URL, server.url()).apply();
    }

    @After
    public void tearDown() throws Exception {
        // Pending work is settled before the databases are closed and the server stopped, so
        // nothing queued by the test still uses them.
        settle();
        CalibreDbManager.closeDatabase();
        CoverDbManager.closeDatabase();
        server.stop();
    }

    /**
     * Stores the name as the current provider setting, then returns whatever CloudAPIBase builds
     * for that setting. Calling it again with the same name is how the tests get a second lookup
     * that only has saved sign-in state to go on.
     */
    private static CloudAPI provider(String name) {
        AppSettings.setCurrentCloudProvider(RuntimeEnvironment.getApplication(), name);
        return CloudAPIBase.getCurrentProvider();
    }

    /**
     * initialize must fail before sign-in and succeed after it. The Location header of the
     * authentication URI must start with the provider's redirect URI, and that whole redirect is
     * passed to finishAuthentication.
     */
    private static CloudAPI signIn(CloudAPI p) throws Exception {
        assertFalse(p.initialize());
        HttpURLConnection c = (HttpURLConnection) new URL(p.getAuthenticationUri()).openConnection();
        // With redirects followed, the connection would chase Location to the redirect URI and the
        // header holding the code could not be read.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        assertTrue(redirect.startsWith(p.getRedirectUri()));
        p.finishAuthentication(redirect);
        assertTrue(p.initialize());
        return p;
    }

    /**
     * Shared checks for any provider whose library sits at rootPath: "/" for the services, or the
     * real folder path for LocalLibrary.
     */
    private void readLibrary(CloudAPI p, String rootPath) throws Throwable {
        ArrayList<String> folders = new ArrayList<>();
        for (CloudAPI.FolderInfo f : p.getFoldersAt(rootPath))
            folders.add(f.folderName + ":" + f.isLibrary);
        // Listing order and flags are fixed: the folder with metadata.db comes first and is the
        // only one marked as a library.
        assertEquals("[Calibre Library:true, Other:false]", folders.toString());

        assertTrue(p.fileExists("/"));
        p.setLibraryPath(new File(rootPath, "Calibre Library").getPath());
        ArrayList<Integer> progress = new ArrayList<>();
        // Downloads metadata.db into the local file for this library. The progress callback
        // records each n, and the last value must reach 100.
        assertTrue(p.getMetadataDb(CalibreDbManager.getDbFile(p.getLocalLibraryPath()), (m, n) -> progress.add(n)));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(p.getLibraryPath(), p.getAllLibrariesOpened().get(0));

        CalibreDbManager db = CalibreDbManager.getInstance();
        ArrayList<String> top = new ArrayList<>();
        for (Entry e : db.getTopLevelItems(false))
            top.add(e.getItemKey());
        // Checks presence rather than order, including the custom columns #genre and #read from
        // the SQL resource.
        assertTrue(top.toString(), top.containsAll(Arrays.asList("latest", "title", "authors", "series", "tags", "#genre", "#read")));
        EntryList tags = db.getSecondLevelItems("tags", "Tags", 25);
        assertEquals("Fantasy", tags.get(0).getPrimaryLine());
        Entry fiction = tags.get(1);
        // Fiction is the second tag after Fantasy and must hold two books when listed by title.
        assertEquals(2, db.getBooklistItems("tags", fiction.getItemId(), CalibreDbManager.SORT_TITLE, "Fiction").size());
        Entry stars = db.getSecondLevelItems("rating", "Rating", 1).get(0);
        // Both the first rating group and its first sub entry read "4", while the book JSON below
        // keeps the stored value 8; the list shows half the stored value.
        assertEquals("4 4", stars.getPrimaryLine() + " " + stars.getSubList().get(0).getPrimaryLine());

        JSONObject book = CalibreToJson.calibreToJson(1, false, true);
        assertEquals("The First Book", book.getString("title"));
        assertEquals("Jane Doe", book.getJSONArray("authors").getString(0));
        assertEquals(8, book.getInt("rating"));
        assertEquals("Adventure", book.getJSONObject("user_metadata").getJSONObject("#genre").getJSONArray("#value#").getString(0));

        // The one-argument getFile returns the whole file as bytes, here the five bytes of
        // "cover".
        assertEquals("cover", new String(CloudAPIBase.getCurrentProvider().getFile(BOOK1 + "cover.jpg")));
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        progress.clear();
        // The four-argument overload streams into the given output and reports progress; the whole
        // 200000-byte epub must arrive and the progress must end at 100.
        assertTrue(CloudAPIBase.getCurrentProvider().getFile(db.getPathForFormat(1, "epub"), epub, (m, n) -> progress.add(n), ""));
        assertEquals(200000, epub.size());
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void localLibraryReadsALibraryFolder() throws Throwable {
        CloudAPI p = provider("LocalLibrary");
        // LocalLibrary needs no sign-in, so initialize succeeds at once.
        assertTrue(p.initialize());
        readLibrary(p, root.getPath());
    }

    @Test
    public void dropboxReadsALibraryThroughTheService() throws Throwable { readLibrary(signIn(provider("Dropbox")), "/"); }

    @Test
    public void onedriveReadsALibraryThroughTheService() throws Throwable { readLibrary(signIn(provider("Onedrive")), "/"); }

    @Test
    public void boxReadsALibraryThroughTheService() throws Throwable { readLibrary(signIn(provider("Box")), "/"); }

    @Test
    public void googleDriveReadsALibraryThroughTheService() throws Throwable { readLibrary(signIn(provider("Google")), "/"); }

    @Test
    public void amazonReadsALibraryThroughTheService() throws Throwable { readLibrary(signIn(provider("Amazon Cloud Drive")), "/"); }

    @Test
    public void folderWithoutMetadataDbAnswersNoSuchFile() throws Throwable {
        // Mixes the local provider with two OAuth ones; signIn runs only for a provider that does
        // not already initialize.
        for (String name : new String[] { "LocalLibrary", "Dropbox", "Onedrive" }) {
            CloudAPI p = provider(name);
            if (!p.initialize())
                signIn(p);
            p.setLibraryPath(name.equals("LocalLibrary") ? new File(root, "Other").getPath() : "/Other");
            // fileExists answers false for the missing database instead of throwing.
            assertFalse(p.fileExists(p.getLibraryPath() + "/metadata.db"));
            try {
                // The metadata download must throw NoSuchFileException; fail(name) names the
                // provider that did not throw.
                p.getMetadataDb(new File(tmp.getRoot(), "m.db"), (m, n) -> { });
                fail(name);
            } catch (CloudAPI.NoSuchFileException expected) { }
            try {
                p.getFile("cover.jpg");
                fail(name);
            } catch (CloudAPI.NoSuchFileException expected) { }
        }
    }

    @Test
    public void savedSignInIsReusedUntilCleared() throws Throwable {
        signIn(provider("Dropbox"));
        // A second lookup must still initialize and reach the server using only what the first
        // sign-in saved.
        CloudAPI fresh = provider("Dropbox");
        assertTrue(fresh.initialize());
        assertTrue(fresh.fileExists("/"));
        // After clearing, initialize fails and fileExists returns false instead of throwing.
        fresh.clearConnectionInformation();
        CloudAPI afterClear = provider("Dropbox");
        assertFalse(afterClear.initialize());
        assertFalse(afterClear.fileExists("/"));
    }

    @Test
    public void refusedCodeLeavesTheProviderSignedOut() {
        CloudAPI p = provider("Onedrive");
        p.finishAuthentication(p.getRedirectUri() + "?code=forged");
        assertFalse(p.initialize());
        assertFalse(p.fileExists("/"));
    }

    /**
     * Presses OK on the current dialog, then idles the main looper so the click's posted work runs
     * before the test continues.
     */
    private static void clickOk() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void cloudActivitySignsInThroughTheWebViewAndOpensTheChosenLibrary() throws Exception {
        provider("Dropbox");
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        clickOk();
        WebView web = activity.findViewById(R.id.cloudLoginWebview);
        // The page loaded in the WebView is fetched without following redirects. Its Location is
        // handed to the WebView client as if the page had navigated there, which lets the activity
        // capture the code.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
        AlertDialog signInHelp = dialog();
        // Waits until the sign-in help dialog is replaced by the next dialog before pressing OK.
        await(() -> dialog() != signInHelp);
        clickOk();
        ListView folders = dialog().findViewById(R.id.cloudFolderNavigatorListView);
        // The folder adapter is set in the background, so clicking before it exists would fail.
        await(() -> folders.getAdapter() != null);
        shadowOf(folders).populateItems();
        // Row 0 is "Calibre Library", as the listing order in readLibrary shows.
        shadowOf(folders).performItemClick(0);
        await(() -> ((CloudAdapter) activity.getListAdapter()).getEntryList().size() > 5);
        assertEquals("/Calibre Library", CloudAPIBase.getCurrentProvider().getLibraryPath());
        // Zero-based row 4 is the Tags entry after Newest, Title, Authors and Series.
        assertEquals("tags", ((CloudAdapter) activity.getListAdapter()).getEntryList().get(4).getItemKey());
    }
}
