/*
 * Tests browsing a content server's OPDS catalogue in OpdsActivity, opened from MainActivity's
 * connect menu item. serve() builds a second library of twelve generated books in a temporary
 * folder and starts a server object over both libraries, storing its port in settings. The helpers
 * read rows through the list adapter, tap, long-press and go back, and most of them wait until the
 * row list matches what is expected. Tests can therefore walk from the root catalogue through
 * dialogs to downloads and assert on rows, header text, the metadata store and the downloaded
 * bytes. setUp resets shared state and launches main; tearDown tears down the activity and stops
 * the server.
 */
package com.torbeto.cclibrary.Opds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;

import contentserver.ContentServerStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
    private static final File LIBRARY = new File("src/test/resources/calibre");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application ctx = RuntimeEnvironment.getApplication();
    private ContentServerStandIn server;
    private MainActivity main;
    private ActivityController<OpdsActivity> opdsController;

    @Before
    public void setUp() throws Exception {
        resetMetadata();
        for (String lpath : MetadataManager.getInstance().getAllBookLpaths(false))
            MetadataManager.getInstance().deleteBook(lpath, false);
        // currentLibraryId is static, so it would carry the last test's library into this one
        // without this reset.
        OpdsActivity.currentLibraryId = null;
        PasswordManager.deletePasswords(ctx);
        AppSettings.setCsAllow3g(ctx, true);
        AppSettings.setCsDontShowDownloadOption(ctx, false);
        main = launch();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is paused, stopped and destroyed before settle() and server.stop(), and
        // only when a test created it.
        if (opdsController != null) opdsController.pause().stop().destroy();
        settle();
        if (server != null) server.stop();
    }

    /**
     * bigFirst chooses the order in which the two library folders are handed to the server; the
     * search test reaches the 12-book library by switching libraries, while the bigFirst tests see
     * its books directly from the root.
     */
    private void serve(String user, String password, boolean bigFirst) throws Exception {
        File big = tmp.newFolder("Big_Library");
        // The first object of the resource metadata.json serves as a template; each book gets its
        // own copy through a toString round trip before fields are overwritten.
        JSONObject template = new JSONArray(new String(Files.readAllBytes(new File(LIBRARY, "metadata.json").toPath()))).getJSONObject(0);
        JSONArray md = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            // For i = 3 this yields title "Book 03", lpath "Author 3/Book 03.epub", author "Author
            // 3" and a UUID ending in 03, which downloadAllAsksAboveTen looks up.
            String title = String.format("Book %02d", i), lpath = "Author " + i + "/" + title + ".epub";
            md.put(new JSONObject(template.toString()).put("title", title).put("title_sort", title).put("lpath", lpath)
                    .put("authors", new JSONArray().put("Author " + i)).put("uuid", String.format("00000000-0000-4000-8000-0000000000%02d", i)));
            new File(big, "Author " + i).mkdirs();
            // Each book file holds only its title's bytes, which keeps the generated library
            // small.
            Files.write(new File(big, lpath).toPath(), title.getBytes());
        }
        Files.write(new File(big, "metadata.json").toPath(), md.toString().getBytes());
        server = bigFirst ? new ContentServerStandIn(0, user, password, big, LIBRARY) : new ContentServerStandIn(0, user, password, LIBRARY, big);
        AppSettings.setCsIPAndPort(ctx, "127.0.0.1", server.port());
    }

    private static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private OpdsActivity connect(boolean expectList) throws Exception {
        // Resetting ShadowDialog means dialog() only finds dialogs shown after this connect
        // attempt.
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.menu_connect_content_server);
        // The menu click only records an intent, so the activity is built from that intent and
        // taken through setup and visible.
        opdsController = Robolectric.buildActivity(OpdsActivity.class, shadowOf(main).getNextStartedActivity()).setup().visible();
        OpdsActivity opds = opdsController.get();
        // With a list expected, the helper waits for the root row "By Title"; otherwise it waits
        // for the first dialog, such as a password prompt or connection help.
        if (expectList) await(() -> rows(opds).contains("By Title"));
        else await(() -> dialog() != null);
        return opds;
    }

    private static List<String> rows(OpdsActivity opds) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < opds.getListAdapter().getCount(); i++)
            rows.add(((Entry) opds.getListAdapter().getItem(i)).getPrimaryLine());
        return rows;
    }

    private static View row(OpdsActivity opds, String title) {
        ListView list = opds.getListView();
        // A fresh view is built for the title's position with no view to reuse, so it reflects the
        // adapter's current data.
        return list.getAdapter().getView(rows(opds).indexOf(title), null, list);
    }

    private static void tap(OpdsActivity opds, String title, List<String> expected) throws Exception {
        int position = rows(opds).indexOf(title);
        // Item click passes the position as the id too; a null expected list returns without
        // waiting, for taps that open a dialog.
        opds.getListView().performItemClick(row(opds, title), position, position);
        if (expected != null) await(() -> rows(opds).equals(expected));
    }

    private static void back(OpdsActivity opds, List<String> expected) throws Exception {
        opds.onBackPressed();
        await(() -> rows(opds).equals(expected));
    }

    private static String header(OpdsActivity opds) {
        return ((TextView) opds.findViewById(R.id.text1)).getText().toString();
    }

    private static void longPress(OpdsActivity opds, String title) {
        int position = rows(opds).indexOf(title);
        ListView list = opds.getListView();
        // The long-click listener is called directly with the built row view, position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(opds, title), position, position);
    }

    private static Book book(String uuid) {
        List<Book> books = MetadataManager.getInstance().getBooksWithUUID(uuid);
        return books.isEmpty() ? null : books.get(0);
    }

    private byte[] downloaded(Book b) throws Exception {
        // The stored file is found from the storage folder for the lpath's extension plus the
        // lpath itself.
        return Files.readAllBytes(new File(FileManager.getStorageFolderForExtension(ctx, FileManager.getExtension(b.getLpath())), b.getLpath()).toPath());
    }

    /**
     * These UUIDs match the two books in the resource library and are used through book() to find
     * downloaded copies.
     */
    private static final String EMMA = "b0e3a0b1-1111-4111-8111-000000000001", FRANKENSTEIN = "b0e3a0b1-2222-4222-8222-000000000002";
    private static final List<String> ROOT = List.of("By Title", "By Author", "By Tags");

    @Test
    public void connectBrowseBackPagesAndCovers() throws Exception {
        serve(null, null, false);
        // With one entry per page, both author rows and the two title rows must still appear, so
        // the client has to follow later pages.
        server.pageSize = 1;
        OpdsActivity opds = connect(true);
        assertEquals(ROOT, rows(opds));
        tap(opds, "By Author", List.of("Jane Austen", "Mary Shelley"));
        assertEquals("Books sorted by authors", header(opds));
        tap(opds, "Mary Shelley", List.of("Frankenstein"));
        back(opds, List.of("Jane Austen", "Mary Shelley"));
        back(opds, ROOT);
        tap(opds, "By Title", null);
        await(() -> rows(opds).equals(List.of("Emma", "Frankenstein")));
        // The Frankenstein row view is built before waiting on its bitmap; the wait expects the
        // cover to load once the row has a view.
        row(opds, "Frankenstein");
        Entry frankenstein = (Entry) opds.getListAdapter().getItem(1);
        await(() -> frankenstein.getBitmap().exists);
        // The loaded cover is expected to be scaled to the configured thumbnail size in height.
        assertEquals(AppSettings.getThumbnailSize(ctx), frankenstein.getBitmap().bitmap.getHeight());
    }

    @Test
    public void searchAndSwitchLibrary() throws Exception {
        serve(null, null, false);
        OpdsActivity opds = connect(true);
        shadowOf(opds).clickMenuItem(R.id.menu_search);
        ((EditText) dialog().findViewById(R.id.searchBox)).setText("shelley");
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> rows(opds).equals(List.of("Frankenstein")));
        assertEquals("Searching for: shelley", header(opds));
        back(opds, ROOT);
        // The resource library comes first and its id is its folder name; menu item 1 is expected
        // to switch to the generated library, whose id is "Big_Library".
        assertEquals("calibre", OpdsActivity.currentLibraryId);
        shadowOf(opds).clickMenuItem(1);
        await(() -> "Big_Library".equals(OpdsActivity.currentLibraryId));
        tap(opds, "By Title", null);
        await(() -> rows(opds).size() == 12 && rows(opds).get(0).equals("Book 01"));
        shadowOf(opds).clickMenuItem(R.id.menu_search);
        ((EditText) dialog().findViewById(R.id.searchBox)).setText("author");
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> rows(opds).size() == 12);
    }

    @Test
    public void bookDetailsDownloadFirstRow() throws Exception {
        serve(null, null, false);
        OpdsActivity opds = connect(true);
        tap(opds, "By Title", List.of("Emma", "Frankenstein"));
        tap(opds, "Emma", null);
        // The positive button on the book dialog opens details; details menu item 1 downloads. Its
        // non-cancelled result code is handed back to the list by hand, which must then tick
        // Emma's checkbox and finish with result code 1.
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(opds).getNextStartedActivity();
        OpdsBookDetails details = Robolectric.buildActivity(OpdsBookDetails.class, intent).setup().visible().get();
        await(() -> details.findViewById(R.id.bdTable) != null);
        assertEquals("Emma", ((TextView) details.findViewById(R.id.bdTable).findViewById(R.id.bdTextRowValue)).getText().toString());
        shadowOf(details).clickMenuItem(1);
        await(() -> book(EMMA) != null);
        assertArrayEquals(Files.readAllBytes(new File(LIBRARY, "Jane Austen/Emma - Jane Austen.epub").toPath()), downloaded(book(EMMA)));
        await(() -> shadowOf(details).getResultCode() != Activity.RESULT_CANCELED);
        shadowOf(opds).receiveResult(intent, shadowOf(details).getResultCode(), null);
        assertTrue(((CheckBox) row(opds, "Emma").findViewById(R.id.checkBox)).isChecked());
        opds.finish();
        assertEquals(1, shadowOf(opds).getResultCode());
    }

    @Test
    public void downloadFromListMarksRow() throws Exception {
        serve(null, null, false);
        OpdsActivity opds = connect(true);
        tap(opds, "By Title", List.of("Emma", "Frankenstein"));
        tap(opds, "Frankenstein", null);
        // The neutral button downloads straight from the list without opening details, and the
        // row's checkbox must become ticked.
        click(AlertDialog.BUTTON_NEUTRAL);
        await(() -> book(FRANKENSTEIN) != null && ((CheckBox) row(opds, "Frankenstein").findViewById(R.id.checkBox)).isChecked());
        assertArrayEquals(Files.readAllBytes(new File(LIBRARY, "Mary Shelley/Frankenstein - Mary Shelley.pdf").toPath()), downloaded(book(FRANKENSTEIN)));
        assertEquals("Frankenstein", book(FRANKENSTEIN).getTitle());
    }

    @Test
    public void downloadAllAsksAboveTen() throws Exception {
        serve(null, null, true);
        OpdsActivity opds = connect(true);
        // Author 3 has a single book, so download-all proceeds with no question; the twelve titles
        // then raise a confirmation dialog whose message mentions 12.
        tap(opds, "By Author", null);
        await(() -> rows(opds).size() == 12);
        tap(opds, "Author 3", List.of("Book 03"));
        shadowOf(opds).clickMenuItem(R.id.menu_download_all);
        await(() -> book("00000000-0000-4000-8000-000000000003") != null);
        // The first back is not awaited; the second waits for the root rows.
        opds.onBackPressed();
        back(opds, ROOT);
        tap(opds, "By Title", null);
        await(() -> rows(opds).size() == 12);
        shadowOf(opds).clickMenuItem(R.id.menu_download_all);
        await(() -> dialog() != null && ((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("12"));
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> MetadataManager.getInstance().getNumberOfBooks() == 12);
    }

    @Test
    public void passwordDialogReconnectsAndIsReused() throws Exception {
        serve("reader", "secret", false);
        // With credentials required, connecting first shows the password dialog. Once the saved
        // credentials are accepted, a new activity must reach the root list with no dialog.
        OpdsActivity opds = connect(false);
        ((EditText) dialog().findViewById(R.id.csPasswordUsername)).setText("reader");
        ((EditText) dialog().findViewById(R.id.csPasswordPassword)).setText("secret");
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> rows(opds).equals(ROOT));
        opdsController.pause().stop().destroy();
        assertEquals(ROOT, rows(connect(true)));
    }

    @Test
    public void noServerShowsHowToConnect() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with nothing listening on it, so
        // connecting fails and shows the how-to-connect dialog.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        AppSettings.setCsIPAndPort(ctx, "127.0.0.1", port);
        OpdsActivity opds = connect(false);
        assertEquals(ctx.getString(R.string.csHowToConnectTitle2), title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(opds.isFinishing());
    }

    @Test
    public void disconnectWithQueuedDownloadsAsks() throws Exception {
        serve(null, null, true);
        OpdsActivity opds = connect(true);
        tap(opds, "By Title", null);
        await(() -> rows(opds).size() == 12);
        // Three long presses queue downloads, so disconnect asks first; only the positive button
        // finishes the activity.
        for (String title : List.of("Book 01", "Book 02", "Book 03")) longPress(opds, title);
        shadowOf(opds).clickMenuItem(R.id.menu_disconnect);
        assertFalse(opds.isFinishing());
        assertEquals(ctx.getString(R.string.downloadsInProgress), title());
        click(AlertDialog.BUTTON_POSITIVE);
        await(opds::isFinishing);
    }
}
