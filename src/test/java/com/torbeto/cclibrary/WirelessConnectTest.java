package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import calibre.CalibreWirelessStandIn;
import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import com.torbeto.cclibrary.Network.Communicator;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WirelessConnectTest {
    /**
     * Library path of the book sent by op "send:0". It is used both to look the book up in
     * MetadataManager and to find its file under the epub storage folder.
     */
    private static final String EMMA = "Jane Austen/Emma - Jane Austen.epub";
    private final Application ctx = RuntimeEnvironment.getApplication();
    private CalibreWirelessStandIn calibre;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Deletes every stored book so that titles() starts empty in each test.
        for (String lpath : MetadataManager.getInstance().getAllBookLpaths(false))
            MetadataManager.getInstance().deleteBook(lpath, false);
        // Port 0 is passed in, and the port actually used is read back with port() on the next
        // line.
        calibre = new CalibreWirelessStandIn(0, new File("src/test/resources/calibre"));
        calibre.start();
        AppSettings.setWdIPAndPort(ctx, "127.0.0.1", calibre.port());
        AppSettings.setWDFallbackToAuto(ctx, false);
        // ConnectivityManager now reports an active network of TYPE_WIFI, marked available and
        // CONNECTED, to the code under test.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main = launch();
    }

    @After
    public void tearDown() throws Exception {
        calibre.close();
        settle();
    }

    /**
     * Scans every dialog Robolectric recorded as shown and matches the text of the AppCompat
     * alertTitle view exactly. Dismissed dialogs and dialogs without a title view are skipped, and
     * the result is false when none match.
     */
    private static boolean showing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
            if (d.isShowing() && t != null && t.getText().toString().equals(title)) return true;
        }
        return false;
    }

    /**
     * The condition is checked again after waiting, so a wait that ends without the dialog fails
     * with the title as the message.
     */
    private static void assertDialog(String title) throws Exception {
        waitFor(() -> showing(title));
        assertTrue(title, showing(title));
    }

    private void connect(int menuId, String... ops) {
        calibre.ops.clear();
        calibre.ops.addAll(Arrays.asList(ops));
        menu(main, menuId);
    }

    private void session(int menuId, String... ops) throws Exception {
        int n = calibre.sessions;
        connect(menuId, ops);
        waitFor(() -> calibre.sessions > n && !Communicator.getInstance().isConnected());
        assertTrue(calibre.errors.toString(), calibre.errors.isEmpty());
    }

    /**
     * This helper asserts nothing itself: after await() returns, idle() runs, and callers such as
     * assertDialog make their own check afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        await(done);
        idle();
    }

    /**
     * Only adapter items with a non-negative getPriKey() are counted, in adapter order; for
     * example, after send:0 and send:1 this gives Emma then Frankenstein.
     */
    private List<String> titles() {
        Adapter adapter = ((AbsListView) main.findViewById(R.id.booklist)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((Book) adapter.getItem(i)).getPriKey() >= 0)
                titles.add(((Book) adapter.getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void connectReceivesBooksWithProgressAndMessage() throws Exception {
        session(R.id.menu_connect_wireless_device, "send:0", "send:1", "message:Hello from calibre");
        Dialog transfer = null, waiting = null;
        // The transfer dialog is the one holding an mbdPrimaryBar view. The waiting check keeps
        // the first ProgressDialog shown, not a later one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.mbdPrimaryBar) != null) transfer = d;
            if (waiting == null && d instanceof ProgressDialog) waiting = d;
        }
        assertEquals(ctx.getString(R.string.wirelessDeviceConnection), shadowOf((ProgressDialog) waiting).getMessage().toString());
        assertEquals(ctx.getString(R.string.receivingBooksFromCalibre), ((TextView) transfer.findViewById(R.id.mbdPrimaryTitle)).getText().toString());
        // The maximum of 2 matches the two send ops.
        assertEquals(2, ((ProgressBar) transfer.findViewById(R.id.mbdPrimaryBar)).getMax());
        assertEquals(100, ((ProgressBar) transfer.findViewById(R.id.mbdSecondaryBar)).getProgress());
        assertEquals("Hello from calibre", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Emma", "Frankenstein"), titles());
        assertFalse(Communicator.getInstance().isConnected());
    }

    @Test
    public void syncingConnectThenMenuDisconnect() throws Exception {
        // commit() writes the preference synchronously, before the connect below reads it.
        ctx.getSharedPreferences(AppSettings.PREFS_FILE, 0).edit().putBoolean(ctx.getString(R.string.pref_syncBookFormats), true).commit();
        // Because "hold" follows the send, the connection is still open once Emma is stored, as
        // the isConnected check confirms.
        connect(R.id.menu_connect_wireless_device_syncing, "send:0", "hold");
        waitFor(() -> MetadataManager.getInstance().getBookWithLpath(EMMA) != null);
        assertTrue(Communicator.getInstance().isConnected());
        assertTrue(calibre.initReply.getBoolean("willAskForUpdateBooks"));
        // The count is read before the disconnect, for the same reason as in session().
        int n = calibre.sessions;
        menu(main, R.id.menu_disconnect);
        waitFor(() -> calibre.sessions > n);
        assertFalse(Communicator.getInstance().isConnected());
        assertEquals(List.of("Emma"), titles());
    }

    @Test
    public void calibreDeletesAndEditsWhileConnected() throws Exception {
        session(R.id.menu_connect_wireless_device, "send:0", "send:1");
        assertEquals(List.of("Emma", "Frankenstein"), titles());
        // The second session renames book 1 and deletes Emma by its lpath, so only the renamed
        // title remains.
        session(R.id.menu_connect_wireless_device, "title:1:Frankenstein (1831)", "delete:" + EMMA);
        assertEquals(List.of("Frankenstein (1831)"), titles());
    }

    @Test
    public void passwordDialogSavesPasswordAndReconnects() throws Exception {
        // With a password set, the first session is rejected, and that attempt is recorded in
        // passwordRejected.
        calibre.password = "secret";
        session(R.id.menu_connect_wireless_device, "send:0");
        assertTrue(calibre.passwordRejected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertDialog(ctx.getString(R.string.passwordNeededFor, CalibreWirelessStandIn.LIBRARY_NAME));
        ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("secret");
        // The flag is cleared so the later assertFalse shows that the retry with the saved
        // password was accepted.
        calibre.passwordRejected = false;
        int n = calibre.sessions;
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> calibre.sessions > n && !Communicator.getInstance().isConnected());
        // The password is stored under the library UUID, not the library name shown in the dialog
        // title.
        assertEquals("secret", PasswordManager.getPassword(ctx, CalibreWirelessStandIn.LIBRARY_UUID));
        assertFalse(calibre.passwordRejected);
        assertEquals(List.of("Emma"), titles());
    }

    @Test
    public void noCalibreFoundShowsHowToConnect() throws Exception {
        // An empty address with port 0 gives the couldNotFindCalibre dialog instead of an attempt
        // at a host.
        AppSettings.setWdIPAndPort(ctx, "", 0);
        connect(R.id.menu_connect_wireless_device);
        assertDialog(ctx.getString(R.string.couldNotFindCalibre));
    }

    @Test
    public void nothingAtAddressShowsFailedToConnect() throws Exception {
        calibre.close();
        connect(R.id.menu_connect_wireless_device);
        assertDialog(ctx.getString(R.string.failedToConnect));
    }

    @Test
    public void silentHostShowsDialog() throws Exception {
        // A ServerSocket that never calls accept still lets the TCP connection complete through
        // its backlog, but it sends no bytes. The app therefore reaches a host that never speaks,
        // and try-with-resources closes the socket afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppSettings.setWdIPAndPort(ctx, "127.0.0.1", silent.getLocalPort());
            connect(R.id.menu_connect_wireless_device);
            assertDialog(ctx.getString(R.string.notConnectedToCalibre));
            assertFalse(Communicator.getInstance().isConnected());
        }
    }

    @Test
    public void calibreLostMidBookShowsConnectionError() throws Exception {
        // "cut:0" breaks the session during book 0, and the checks below confirm that neither its
        // metadata nor its file was kept.
        session(R.id.menu_connect_wireless_device, "cut:0");
        assertDialog(ctx.getString(R.string.generalConnectionError1));
        assertNull(MetadataManager.getInstance().getBookWithLpath(EMMA));
        assertFalse(new File(FileManager.getStorageFolderForExtension(ctx, "epub"), EMMA).exists());
    }

    @Test
    public void licenceCheckRefusesAndDisconnects() throws Exception {
        // Installs a package named com.google.android.gms in the shadow PackageManager; the first
        // session still finishes without the licence dialog.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(ctx.getPackageManager()).installPackage(gms);
        session(R.id.menu_connect_wireless_device);
        assertEquals(1, calibre.sessions);
        assertFalse(showing("Application not licensed."));
        // Stores a time 31 minutes (1,860,000 ms) before the recorded first run under "date of
        // selected book". After that, the next connect shows the licence dialog, because the
        // LicenseChecker stub refuses every check.
        long firstRun = AppSettings.getFirstTimeRun(ctx) - Duration.ofMinutes(31).toMillis();
        ctx.getSharedPreferences(AppSettings.PREFS_FILE, 0).edit().putLong("date of selected book", firstRun).commit();
        connect(R.id.menu_connect_wireless_device);
        assertDialog("Application not licensed.");
        waitFor(() -> !Communicator.getInstance().isConnected());
        assertFalse(Communicator.getInstance().isConnected());
    }
}
