/*
 * Runs the app's wireless-device connection end to end against an in-process server object on a
 * loopback port, which serves books from the test resource library and records everything the
 * device sends. Each test loads the server's ops list with scripted operations and runs one
 * connection pass through ConnectionAlarmService.onHandleIntent. It then waits until the server
 * has counted one more finished session and checks local metadata, stored files, settings, the
 * connection log or what the server captured. setUp clears the metadata store, starts a fresh
 * server, points the app's settings at its real port and truncates the connection log, so every
 * test starts from one known state; tearDown closes the server.
 */
package com.torbeto.cclibrary.Network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import calibre.CalibreWirelessStandIn;
import com.torbeto.cclibrary.ConnectionAlarmReceiver;
import com.torbeto.cclibrary.ConnectionAlarmService;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.DeviceInformationManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import com.torbeto.cclibrary.LogFileControl;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WirelessDeviceTest {
    /**
     * One relative lpath serves three lookups: the source file under LIBRARY, the received copy
     * under the device's epub storage folder, and the metadata record key.
     */
    private static final String EMMA = "Jane Austen/Emma - Jane Austen.epub";
    private static final File LIBRARY = new File("src/test/resources/calibre");
    private Application ctx;
    private CalibreWirelessStandIn calibre;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // MetadataManager is a singleton that outlives a single test, so every stored book is
        // deleted first; otherwise counts and lookups would see books left by an earlier test.
        for (String lpath : MetadataManager.getInstance().getAllBookLpaths(false))
            MetadataManager.getInstance().deleteBook(lpath, false);
        // Port 0 lets the OS choose a free port, and port() reads back the real one for the
        // settings below.
        calibre = new CalibreWirelessStandIn(0, LIBRARY);
        calibre.start();
        AppSettings.setWdIPAndPort(ctx, "127.0.0.1", calibre.port());
        AppSettings.setWDFallbackToAuto(ctx, false);
        // Truncating here means log assertions only see lines written by the current test.
        LogFileControl.truncate(LogFileControl.WhichLog.CONNECTION_LOG);
    }

    @After
    public void tearDown() throws Exception {
        calibre.close();
    }

    /**
     * An empty ops list gives a handshake-only session. The session count n is captured before the
     * pass, so the helper demands exactly one new session, and any server error fails the test
     * with the error list as the message.
     */
    private void session(String... ops) throws Exception {
        calibre.ops.clear();
        calibre.ops.addAll(java.util.Arrays.asList(ops));
        int n = calibre.sessions;
        Robolectric.buildService(ConnectionAlarmService.class).create().get().onHandleIntent(new Intent());
        // The server side runs on its own threads, so the new session count is awaited with a
        // 10-second limit before anything is checked.
        calibre.awaitSessions(n + 1, 10000);
        // Idling the main looper runs work that was posted to the main thread during the pass
        // before assertions read app state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n + 1, calibre.sessions);
        assertTrue(calibre.errors.toString(), calibre.errors.isEmpty());
    }

    private String title(String lpath) {
        // Throws a NullPointerException if no book is stored under lpath, which fails the test.
        return MetadataManager.getInstance().getBookWithLpath(lpath).getTitle();
    }

    @Test
    public void connectsAndInitialises() throws Exception {
        session();
        assertTrue(calibre.initReply.getBoolean("versionOK"));
        assertTrue(calibre.deviceInfoReply.has("device_version"));
        assertEquals("Calibre Companion", AppSettings.getDeviceName(ctx));
        assertTrue(DeviceInformationManager.getDeviceInfo(ctx).has("device_store_uuid"));
        // Library info is keyed by "*" followed by the library UUID, and the value is the library
        // name the server announced.
        assertEquals(CalibreWirelessStandIn.LIBRARY_NAME, AppSettings.getLibraryInfo(ctx).get("*" + CalibreWirelessStandIn.LIBRARY_UUID));
        assertEquals("MMM yyyy", AppSettings.getCalibrePubdateFormat(ctx));
    }

    @Test
    public void receivesBook() throws Exception {
        session("send:0");
        File file = new File(FileManager.getStorageFolderForExtension(ctx, "epub"), EMMA);
        assertArrayEquals(Files.readAllBytes(new File(LIBRARY, EMMA).toPath()), Files.readAllBytes(file.toPath()));
        assertEquals("Emma", title(EMMA));
    }

    @Test
    public void sendsBookListCachedAndFull() throws Exception {
        session("send:0", "send:1");
        // Two sends leave fetchedByPriKey at 2. A plain second session must not raise it, which
        // shows the book list was answered from cache; with useCache off, the full list carries
        // titles and sizes.
        assertEquals(2, calibre.fetchedByPriKey);
        session();
        assertEquals(2, calibre.deviceBooks.size());
        assertEquals(2, calibre.fetchedByPriKey);
        calibre.useCache = false;
        session();
        assertEquals("Frankenstein", calibre.deviceBooks.get(1).getString("title"));
        assertTrue(calibre.deviceBooks.get(0).getLong("size") > 0);
    }

    @Test
    public void reportsBookFoundByScan() throws Exception {
        // The file is copied straight into the pdf storage folder, not sent in a session, so only
        // a scan of storage can find it; it is expected as the last device book and flagged
        // _new_book_.
        File found = new File(FileManager.getStorageFolderForExtension(ctx, "pdf"), "Scanned/Frankenstein.pdf");
        found.getParentFile().mkdirs();
        Files.copy(new File(LIBRARY, "Mary Shelley/Frankenstein - Mary Shelley.pdf").toPath(), found.toPath());
        session();
        JSONObject book = calibre.deviceBooks.get(calibre.deviceBooks.size() - 1);
        assertEquals("Scanned/Frankenstein.pdf", book.getString("lpath"));
        assertTrue(book.getBoolean("_new_book_"));
    }

    @Test
    public void deletesBook() throws Exception {
        session("send:0");
        session("delete:" + EMMA);
        assertNull(MetadataManager.getInstance().getBookWithLpath(EMMA));
        assertFalse(new File(FileManager.getStorageFolderForExtension(ctx, "epub"), EMMA).exists());
        // The server records the UUID of each deleted book by lpath, so this checks the device
        // reported the right book.
        assertEquals("b0e3a0b1-1111-4111-8111-000000000001", calibre.deletedUuids.get(EMMA));
    }

    @Test
    public void updatesMetadataAndSendsFileBack() throws Exception {
        session("send:0");
        // Entry 0 of the server library gets a new title and a later last_modified, so the meta op
        // pushes changed metadata; the get op makes the device send the file back unchanged.
        calibre.library.get(0).put("title", "Emma (annotated)").put("last_modified", "2026-02-01T09:00:00+00:00");
        session("get:" + EMMA, "meta:0");
        assertEquals("Emma (annotated)", title(EMMA));
        assertEquals("Emma (annotated)", calibre.metadataFromDevice.get(0).getString("title"));
        assertArrayEquals(Files.readAllBytes(new File(LIBRARY, EMMA).toPath()), calibre.filesFromDevice.get(EMMA));
    }

    @Test
    public void answersPasswordChallenge() throws Exception {
        // The password is stored under the library UUID. The first session uses a matching server
        // password and must be accepted; changing the server's password makes the second session
        // be rejected and logged as onPasswordError.
        PasswordManager.savePassword(ctx, CalibreWirelessStandIn.LIBRARY_UUID, "secret");
        calibre.password = "secret";
        session();
        assertFalse(calibre.passwordRejected);
        calibre.password = "other";
        session();
        assertTrue(calibre.passwordRejected);
        assertTrue(connectionLog().contains("onPasswordError"));
    }

    @Test
    public void reportsCalibreMessageAndBusy() throws Exception {
        session("message:Hello from calibre", "busy");
        String log = connectionLog();
        assertTrue(log, log.contains("Message: Hello from calibre") && log.contains("connected to another device"));
    }

    @Test
    public void dailyAlarmConnectsAndLogs() throws Exception {
        // The receiver must only start the service; the captured intent is then run by hand, and a
        // count of 1 is awaited because setUp gave this test a fresh server.
        new ConnectionAlarmReceiver().onReceive(ctx, new Intent());
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(ConnectionAlarmService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ConnectionAlarmService.class, started).create().get().onHandleIntent(started);
        calibre.awaitSessions(1, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calibre.errors.isEmpty());
        String log = connectionLog();
        assertTrue(log, log.contains("Connected") && log.contains("Disconnecting"));
    }

    private String connectionLog() throws Exception {
        // LogFileControl.onDestroy is called first, then the whole connection log file is read as
        // a string in the platform charset.
        LogFileControl.onDestroy();
        return new String(Files.readAllBytes(LogFileControl.getLogFile(LogFileControl.WhichLog.CONNECTION_LOG).toPath()));
    }
}
