/*
 * Drives a browsing session against a content server's OPDS feed: it locates the server through
 * FindContentServer, checks authentication on a background InitialConnecter task, then loads feed
 * pages with FeedParser into an XmlAdapter list. A stack of State objects records each visited
 * page's URL, header text and scroll position, so list clicks push, back presses pop and reload,
 * and library switches or searches replace or reuse entries. Book rows can be opened in
 * OpdsBookDetails or queued on a DownloadQueue, one at a time by long-press or the press dialog,
 * or in bulk through DownloadAllAsync. The stack, server address, DataManager and download queue
 * survive rotation through RotationState, and finish() tells the caller whether preferences
 * changed or any book was downloaded.
 */
package com.torbeto.cclibrary.Opds;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.CsHelpConnection;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.FontSizeControl;
import com.torbeto.cclibrary.ListActivityWithActionBar;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import com.torbeto.cclibrary.LocalData.PreferencesContentServer;
import com.torbeto.cclibrary.Network.FindContentServer;

import java.net.URLEncoder;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpdsActivity extends ListActivityWithActionBar
{
    /**
     * Set by the font-size preference keys and never cleared in this class; it makes finish()
     * return result code 2 so the caller knows display sizes changed.
     */
    private boolean returnResultPreferenceChanged;
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on
     * BOOK_DETAILS_ACTIVITY, though any return first applies a pending font-size change.
     */
    public final static int BOOK_DETAILS_ACTIVITY = 101;
    public final static int PREFERENCES_ACTIVITY = 102;

    /**
     * Status values handed to queuedBookDownloaded; only DOWNLOAD_OK sets
     * haveDownloadedAtLeastOneBook, and the failed, limit and no-format codes each show a toast.
     */
    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_LIMIT_EXCEEDED = 2;
    public static final int DOWNLOAD_NO_FORMAT = 3;
    public static final int DOWNLOAD_NOOP = 4;

    /**
     * Null until InitialConnecter creates it, set back to null on each failed check and by
     * shutdownHttpConnection, and rebuilt from server and port in onResume and after rotation.
     */
    private HttpConnection httpConnection;
    private DownloadQueue downloadQueue;
    /**
     * Stays null until onContentServerFound runs, which makes onResume skip its reconnect check
     * and stops a rotation from restoring the session.
     */
    private String server;
    private int port;
    private ProgressBar progressSpinner;
    private TextView headerTextView;
    private boolean isFixedAddress;
    /**
     * Navigation history: the bottom entry is the server index (a null URL on a fresh start, or
     * the chosen library's URL), and each deeper page or search adds an entry whose position and
     * offset are saved just before leaving it.
     */
    private Stack<State> stateStack;
    /**
     * True after a first back tap at the root page; a second tap while it is still true leaves the
     * activity, and any list click resets it.
     */
    private boolean exitOnBackTap;
    private Toast quitToast;
    /**
     * Written by background threads and read afterwards on the UI thread; InitialConnecter treats
     * "OK" as success, "FAIL" as needing credentials and any other text as a message to show,
     * while onResume also stores "FAIL" on timeout or exception.
     */
    String errorMessage;
    private boolean haveDownloadedAtLeastOneBook;
    private Menu mainMenu;
    /**
     * Set from each loaded feed by onBackgroundOperationFinished; DownloadAllAsync hex-encodes the
     * name and id into its books_in request.
     */
    private boolean isCategory;
    private String categoryName;
    private String categoryId;
    private String lastSearchString;
    /**
     * Static, so it is shared beyond this instance; null when no library map arrived, which hides
     * the library menu and drops the library_id parameter from searches and bulk downloads.
     */
    public static String currentLibraryId;
    /**
     * Library id to display name map from the server; libraryIds is its sorted copy, rebuilt in
     * onPrepareOptionsMenu, whose index + 1 equals each submenu item's id.
     */
    private JSONObject availableLibrariesMap;
    ArrayList<LibrariesAvailableEntry> libraryIds;
    /**
     * Set together with returnResultPreferenceChanged but cleared in onActivityResult once the
     * list adapter has been rebuilt.
     */
    private boolean somePreferenceChanged;
    private OpdsCoverDbManager coverDb;
    private ImageButton scrollUp;
    private ImageButton scrollDown;

    @Override
    protected void onCreate(Bundle b)
    {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(b);
        AppSettings.registerOnChangeListener(this, preferenceListener);
        // Runs before the layout exists, so progressSpinner, stateStack and mainMenu are still
        // null and the call only resets the category fields to non-category.
        onBackgroundOperationFinished(false, null, null);
        setContentView(R.layout.activity_opds);
        findHeaderView();
        boolean isRotatingState = false;
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new LongPressListener());

        // After a configuration change the previous instance's RotationState comes back here; the
        // session is restored only if both a stack and a server were recorded, otherwise the
        // activity starts over with discovery.
        RotationState rs = (RotationState) getLastNonConfigurationInstance();
        if (rs != null)
        {
            stateStack = rs.stateStack;
            server = rs.server;
            port = rs.port;
            isFixedAddress = rs.isFixedAddress;
            downloadQueue = rs.downloadQueue;
            if (stateStack != null && server != null)
            {
                isRotatingState = true;
                // The connection itself is not carried over; a fresh one is built from the
                // retained host and port.
                httpConnection = new HttpConnection(HttpConnection.getBaseUrl(server, port));
                DataManager dm = rs.dataManager;
                // The retained DataManager was bound to the destroyed activity, so it is pointed
                // at this one before a new adapter wraps it.
                dm.setActivity(this);
                XmlAdapter adapter = new XmlAdapter(this, dm);
                setHeaderText(stateStack.peek().getHeaderText());
                setListAdapter(adapter);
                // Hides the spinner and resets category state now that the header exists; Download
                // all becomes usable again only after a category page loads.
                onBackgroundOperationFinished(false, null, null);
            }
        }
        if (!isRotatingState)
        {
            coverDb = OpdsCoverDbManager.getInstance();
            setListAdapter(new XmlAdapter(this, null));
            stateStack = new Stack<State>();
            // Root entry with a null URL; InitialConnecter also starts FeedParser with a null URL
            // on success, and back presses reload this entry the same way.
            stateStack.push(new State(null, getString(R.string.indexOfContentServer), 0, 0));
            shutdownHttpConnection();
            // Starts server discovery; onContentServerFound is the method that stores the found
            // host and begins connecting.
            FindContentServer.get(this).go();
        }
        lastSearchString = "";
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        scrollUp = (ImageButton)findViewById(R.id.opdsScrollUpButton);
        scrollDown = (ImageButton)findViewById(R.id.opdsScrollDownButton);
        scrollUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Scrolls by one list height so each tap moves about a page; the down button uses
                // the positive height.
                getListView().smoothScrollBy(-getListView().getHeight(), 0);
            }
        });
        scrollDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getListView().smoothScrollBy(getListView().getHeight(), 0);
            }
        });
        showHidePageButtons();
    }

    /**
     * Applied at creation and again from preferenceListener whenever the show-page-buttons key
     * changes.
     */
    private void showHidePageButtons()
    {
        if (AppSettings.getShowPageButtons(this) == false)
        {
            scrollUp.setVisibility(View.GONE);
            scrollDown.setVisibility(View.GONE);
        }
        else
        {
            scrollUp.setVisibility(View.VISIBLE);
            scrollDown.setVisibility(View.VISIBLE);
        }
    }

    private void shutdownHttpConnection()
    {
        // The shutdown runs on its own daemon thread so the UI thread does not wait on network
        // teardown, and the field is cleared at once so no later call reaches the closing
        // connection.
        final HttpConnection h = httpConnection;
        if (h != null)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    h.shutdown();
                }
            });
            t.setDaemon(true);
            t.start();
            httpConnection = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Undoes onCreate's listener registration, closes the shared cover database and releases
        // the connection before the framework tears the activity down.
        AppSettings.unregisterOnChangeListener(this, preferenceListener);
        OpdsCoverDbManager.closeDatabase();
        shutdownHttpConnection();
        super.onDestroy();
    }

    public OpdsCoverDbManager getOpdsCoverDbManager()
    {
        return coverDb;
    }

    /**
     * A long-press tries to queue the row; the boolean from queueBookForDownload tells the list
     * whether the press was consumed, so non-book rows fall through to normal handling.
     */
    class LongPressListener implements AdapterView.OnItemLongClickListener
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
        {
            Entry entry = (Entry) ((ListView) arg0).getAdapter().getItem(position);
            return queueBookForDownload(entry);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Any click cancels a pending second back tap at the root.
        exitOnBackTap = false;
        Entry e = (Entry) l.getItemAtPosition(position);
        if (e == null) return;
        // The row's secondary line becomes the header of the page it opens.
        String opdsHeader = e.getSecondaryLine();
        // The scroll position and the first child's pixel offset are stored in the current top
        // state before anything is pushed, so onBackPressed can restore this view; with no visible
        // child the offset is 0.
        int firstVisible = l.getFirstVisiblePosition();
        View firstChild = l.getChildAt(0);
        int top = firstChild != null ? firstChild.getTop() : 0;
        stateStack.peek().setPosition(firstVisible);
        stateStack.peek().setOffset(top);
        switch (e.getLinkType())
        {
            // Link type 0 is a navigation row, which pushes a new state and replaces the list with
            // its feed; type 1 is a book row handled by onBookPress; other types are ignored.
            case 0:
                String url = e.getLink();
                stateStack.push(new State(url, opdsHeader, 0, 0));
                setHeaderText(opdsHeader);
                loadData(url, FeedParser.LoadType.REPLACE);
                break;

            case 1:
                onBookPress(e, position);
                break;
        }
     }

    private void showBookMetadata(Entry entry, int position)
    {
        // The details screen needs the server URL, which is only taken while a connection exists;
        // otherwise a toast is shown instead.
        String url = httpConnection == null ? null : HttpConnection.getServerUrl();
        if (url == null)
        {
            Toast.makeText(this, R.string.internalOpdsError, Toast.LENGTH_LONG).show();
        }
        else
        {
            Intent i = new Intent(this, OpdsBookDetails.class);
            i.putExtra("com.torbeto.cclibrary.csUrl", url);
            // onActivityResult reads a positive result code as this position plus one and marks
            // that row as on the device.
            i.putExtra("com.torbeto.cclibrary.csLastPosition", position);
            i.putExtra("com.torbeto.cclibrary.bookUuid", entry.getUuid());
            startActivityForResult(i, BOOK_DETAILS_ACTIVITY);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only sessions that have found a server are rechecked; before discovery nothing happens
        // here.
        if (server != null)
        {
            Data.l(10, "OPDS reconnect");
            // Mobile data counts only when the user allowed it; otherwise Wi-Fi must be connected,
            // or the session is treated as lost.
            boolean wifiOk = AppSettings.getCsAllow3g(this) || Data.isWiFiConnected();
            if (!wifiOk)
            {
                showNoLongerConnectedDialog();
            }
            else
            {
                // Each resume replaces the connection and checks its authentication on a worker
                // thread.
                httpConnection = new HttpConnection(HttpConnection.getBaseUrl(server, port));
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            errorMessage = httpConnection.checkAuthentication();
                        }
                        catch (Throwable e)
                        {
                            errorMessage = "FAIL";
                        }
                    }
                });
                t.start();
                try
                {
                    // The UI thread waits at most 4000 ms; a check still running then is
                    // interrupted and counted as failure, so a stalled server leads to the
                    // no-longer-connected dialog instead of a longer wait.
                    t.join(4000);
                    if (t.isAlive())
                    {
                        t.interrupt();
                        Data.l("OPDS failed to verify connection in 4 seconds");
                        errorMessage = "FAIL";
                    }
                }
                catch (Throwable e)
                {
                    errorMessage = "FAIL";
                }
                // Anything other than "OK", including the "FAIL" set for a timeout or exception,
                // shows the dialog whose only button closes the activity.
                if (!errorMessage.equals("OK")) showNoLongerConnectedDialog();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // With more than one state the top page is dropped and the one below is reloaded at its
        // saved position and offset; a list left with row 40 first and its top at -12 px comes
        // back that way.
        if (stateStack.size() > 1)
        {
            stateStack.pop();
            State s = stateStack.peek();
            setHeaderText(s.getHeaderText());
            new FeedParser(this, s.getUrl(), s.getPosition(), s.getOffset()).execute();
        }
        else if (exitOnBackTap == false)
        {
            quitToast = Toast.makeText(this, R.string.tapBackAgainToDisconnect, Toast.LENGTH_SHORT);
            quitToast.show();
            exitOnBackTap = true;
        }
        else
        {
            if (quitToast != null)
            {
                quitToast.cancel();
                quitToast = null;
            }
            exitOnBackTap = false;
            super.onBackPressed();
        }
     }

    @Override
    public void finish()
    {
        // While queued downloads are still working the activity stays open and asks; that dialog's
        // Disconnect button stops the queue thread and calls finish again.
        if (downloadQueue != null && downloadQueue.working())
        {
            onQuitWhileDownloadsQueued();
        }
        else
        {
            // Result for the caller: 2 when display sizes changed, else 1 when at least one book
            // was downloaded, else RESULT_OK (-1); a size change wins over downloads.
            if (returnResultPreferenceChanged)
            {
                setResult(2);
            }
            else if (this.haveDownloadedAtLeastOneBook)
            {
                setResult(1);
            }
            else
            {
                setResult(RESULT_OK);
            }
            if (downloadQueue != null) downloadQueue.stopThread();
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A pending font-size change is applied on return from any child activity: a new
        // XmlAdapter is built over the existing DataManager, so loaded entries are kept while the
        // list is redrawn.
        boolean update = somePreferenceChanged;
        if (update)
        {
            XmlAdapter oldAdapter = (XmlAdapter) getListAdapter();
            DataManager dataManager = oldAdapter.getDataManager();
            XmlAdapter newAdapter = new XmlAdapter(this, dataManager);
            setListAdapter(newAdapter);
            somePreferenceChanged = false;
        }
        switch (requestCode)
        {
            case BOOK_DETAILS_ACTIVITY:
                if (!haveDownloadedAtLeastOneBook)
                {
                    // Once true the flag stays true; a later non-positive result does not clear
                    // it.
                    haveDownloadedAtLeastOneBook = resultCode > 0;
                }
                if (resultCode > 0)
                {
                    try
                    {
                        // A positive result code is the list position plus one, so 5 marks the row
                        // at position 4, while RESULT_OK (-1) and RESULT_CANCELED (0) mark
                        // nothing; any failure here, such as a row no longer in the list, is
                        // swallowed.
                        int i = resultCode - 1;
                        Entry e = (Entry) getListView().getItemAtPosition(i);
                        e.setOnDevice(true);
                        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                    }
                    catch (Throwable ignore) {}
                }
                break;
        }
    }

    /**
     * Holds what must outlive a configuration change; the DataManager is taken from the current
     * adapter so loaded feed data need not be fetched again, and the queue keeps its pending
     * downloads.
     */
    private class RotationState
    {
        Stack<State>stateStack;
        boolean isFixedAddress;
        public String server;
        public int port;
        DataManager dataManager;
        DownloadQueue downloadQueue;

        RotationState(OpdsActivity o)
        {
            stateStack = o.stateStack;
            server = o.server;
            port = o.port;
            isFixedAddress = o.isFixedAddress;
            dataManager = ((XmlAdapter)o.getListAdapter()).getDataManager();
            downloadQueue = o.downloadQueue;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return new RotationState(this);
    }

    /**
     * Records where the server is and whether the address was fixed, then tries to connect.
     */
    public void onContentServerFound(String server, int port, boolean isFixedAddress)
    {
        CCAnalytics.log("Connection", "Connect Content Server", "CS Connect");
        this.server = server;
        this.port = port;
        this.isFixedAddress = isFixedAddress;
        attemptToConnect();
    }

    public void showNoLongerConnectedDialog()
    {
        // Used by onResume when the session cannot be verified; if the dialog cannot be shown at
        // all, the activity is finished directly.
        AlertDialog.Builder b = Data.getBuilder(this);
        b.setTitle(R.string.contentServerCannotReconnectTitle);
        b.setMessage(R.string.contentServerCannotReconnectMessage);
        b.setPositiveButton(R.string.closeContentServer, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                try
                {
                    finish();
                }
                catch (Throwable e)
                {
                    Data.l("ContentServer: ShowNoLongerConnected cannot finish activity");
                }
            }
        });
        try
        {
            b.show();
        }
        catch (Throwable e)
        {
            try
            {
                finish();
            }
            catch (Throwable e2){}
        }
    }

    private void attemptToConnect()
    {
        // A null base URL means host and port could not form a URL; the fixed-address help dialog
        // is shown whether or not the address was fixed.
        String baseUrl = HttpConnection.getBaseUrl(server, port);
        if (baseUrl == null)
        {
            if (!isFixedAddress)
            {
                Data.l(10, "ContentServer: URK. Cannot convert dynamic address to URL");
            }
            showHowToConnectDialogFixedAddress();
        }
        else
        {
            new InitialConnecter().execute();
        }
    }

    /**
     * Checks authentication off the UI thread and maps the outcome to one of four codes for
     * onPostExecute; on every failure path the connection is shut down and the field cleared.
     */
    private class InitialConnecter extends AsyncTask<Void, Void, Integer>
    {
        private final int SUCCESS = 1;
        private final int NO_CS = 2;
        private final int MUST_AUTH = 3;
        private final int ERROR_MESSAGE = 4;

        @Override
        protected Integer doInBackground(Void... params)
        {
            // Created on the background thread and stored in the activity field, which the UI
            // thread reads once the task has finished.
            httpConnection = new HttpConnection(HttpConnection.getBaseUrl(server, port));
            try
            {
                errorMessage = httpConnection.checkAuthentication();
            }
            catch (Throwable e)
            {
                // An exception means no server answered, giving NO_CS, which leads to the
                // connection help dialogs rather than a password prompt.
                Data.l("Exception in OnContentServerFound: probably connection failed because CS not running", e);
                if (httpConnection != null) httpConnection.shutdown();
                httpConnection = null;
                return NO_CS;
            }
            if (errorMessage.equals("FAIL"))
            {
                Data.l(10, "OPDS: authentication failure");
                if (httpConnection != null) httpConnection.shutdown();
                httpConnection = null;
                return MUST_AUTH;
            }
            else if (errorMessage.equals("OK"))
            {
                return SUCCESS;
            }
            else
            {
                Data.l(10, "OPDS: general connection failure: " + errorMessage);
                if (httpConnection != null) httpConnection.shutdown();
                httpConnection = null;
                return ERROR_MESSAGE;
            }

        }

        @Override
        protected void onPostExecute(Integer integer)
        {
            // Hides the spinner before acting on the outcome.
            onBackgroundOperationFinished(false, null, null);
            switch (integer)
            {
                case NO_CS:
                    Data.l(10, "OPDS: onPostExecute: status NO_CS");
                    // The help text differs for fixed and discovered addresses.
                    if (isFixedAddress)
                    {
                        showHowToConnectDialogFixedAddress();
                    }
                    else
                    {
                        showHowToConnectDialogDynamicAddress();
                    }
                    break;

                case MUST_AUTH:
                    Data.l(10, "OPDS: onPostExecute: status MUST_AUTH");
                    // Prompts for credentials for this server; saving them calls attemptToConnect,
                    // which runs a new InitialConnecter.
                    onPasswordError(HttpConnection.getServerUrl());
                    break;

                case ERROR_MESSAGE:
                    Data.l(10, "OPDS: onPostExecute: status ERROR_MESSAGE");
                    showErrorMessage();
                    break;

                case SUCCESS:
                    AppSettings.logCsConnection(OpdsActivity.this);
                    int csConnectionCount = AppSettings.getCsConnectionCount(OpdsActivity.this);
                    int wdConnectionCount = AppSettings.getWdConnectionCount(OpdsActivity.this);
                    // The suggestion appears only when the connection count reads exactly 5 and no
                    // wireless-device connection has been counted.
                    if (csConnectionCount == 5 && wdConnectionCount == 0)
                    {
                        showSuggestWirelessDeviceDialog();
                    }

                    // Any queue from an earlier connection is stopped before a new one is bound to
                    // this activity, and then the root feed is loaded with a null URL.
                    if (downloadQueue != null) downloadQueue.stopThread();
                    downloadQueue = new DownloadQueue(OpdsActivity.this);
                    new FeedParser(OpdsActivity.this, null, 0, 0).execute();
                    break;
            }
        }

        void showSuggestWirelessDeviceDialog()
        {
            AlertDialog.Builder b = Data.getBuilder(OpdsActivity.this);
            b.setTitle(R.string.suggestWirelessDeviceConnectTitle);
            b.setMessage(R.string.suggestWirelessDeviceConnect);

            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            try
            {
                b.show();
            }
            catch (WindowManager.BadTokenException ignore) {}
        }

        void showErrorMessage()
        {
            Data.l(10, "OPDS: Showing error message to user: %s", errorMessage);
            AlertDialog.Builder b = Data.getBuilder(OpdsActivity.this);
            b.setTitle(R.string.csConnectionErrorTitle);
            // The server's own text is appended to the localized prefix; OK closes the activity.
            b.setMessage(getString(R.string.csConnectionErrorMessage) + errorMessage);

            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });

            try
            {
                b.show();
            }
            catch (WindowManager.BadTokenException ignore) {}
        }
    }

    /**
     * Shown when no server answered at a discovered address; OK closes the activity, Help opens
     * the connection guide and closes the activity, and FAQ opens a web page, showing a toast if
     * no browser can open it.
     */
    private void showHowToConnectDialogDynamicAddress()
    {
        AlertDialog.Builder b = Data.getBuilder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.cs_how_to_connect_dialog_dynamic_address, null);
        b.setView(v);
        b.setTitle(R.string.csHowToConnectTitle1);

        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        b.setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(OpdsActivity.this, CsHelpConnection.class);
                startActivity(i);
                finish();
            }
        });

        b.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("http://help.example/index.php?solution_id=1006");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(i);
                }
                catch (Throwable e)
                {
                    Toast.makeText(OpdsActivity.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });

        try
        {
            b.show();
        }
        catch (WindowManager.BadTokenException ignore) {}
    }

    /**
     * Same three choices as the dynamic-address dialog but with fixed-address instructions; also
     * reached from attemptToConnect when no URL can be built.
     */
    public void showHowToConnectDialogFixedAddress()
    {
        AlertDialog.Builder b = Data.getBuilder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.cs_how_to_connect_dialog_fixed_address, null);
        b.setView(v);
        b.setTitle(R.string.csHowToConnectTitle2);

        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        b.setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent i = new Intent(OpdsActivity.this, CsHelpConnection.class);
                startActivity(i);
                finish();
            }
        });


        b.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Uri uri = Uri.parse("http://help.example/index.php?solution_id=1006");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    startActivity(i);
                }
                catch (Throwable e)
                {
                    Toast.makeText(OpdsActivity.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });

        try
        {
            b.show();
        }
        catch (WindowManager.BadTokenException ignore) {}
    }

    /**
     * Pre-fills username and password from the entry saved for machineUrl, if any; Reconnect
     * stores the pair as one entry built by HttpConnection and retries, and Cancel closes the
     * activity.
     */
    public void onPasswordError(final String machineUrl)
    {
        AlertDialog.Builder b = Data.getBuilder(this);
        final View v = LayoutInflater.from(this).inflate(R.layout.cs_password_dialog, null);

        b.setTitle(Data.formatString(getString(R.string.passwordNeededFor), machineUrl));
        b.setView(v);
        final EditText password = (EditText) v.findViewById(R.id.csPasswordPassword);
        final EditText username = (EditText) v.findViewById(R.id.csPasswordUsername);
        String savedEntry = PasswordManager.getPassword(this, machineUrl);
        if (savedEntry != null)
        {
            username.setText(HttpConnection.getUsernameFromPasswordEntry(savedEntry));
            password.setText(HttpConnection.getPasswordFromPasswordEntry(savedEntry));
        }
        // Masks the typed password and turns off keyboard suggestions for it.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        b.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String passwordEntry = HttpConnection.buildPasswordEntry(username.getText().toString(), password.getText().toString());
                PasswordManager.savePassword(OpdsActivity.this, machineUrl, passwordEntry);
                attemptToConnect();
            }
        });

        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        try
        {
            b.show();
        }
        catch (WindowManager.BadTokenException ignore) {}
    }

    /**
     * Does nothing until findHeaderView has set progressSpinner.
     */
    public void showProgressSpinner(boolean state)
    {
        if (progressSpinner == null) return;
        progressSpinner.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Paired with onBackgroundOperationFinished: the spinner shows and Download all is disabled
     * while a load runs.
     */
    public void onBackgroundOperationStarted()
    {
        showProgressSpinner(true);
        if (mainMenu != null) Data.setMenuItemEnabledOrDisabled(mainMenu.findItem(R.id.menu_download_all), false);
    }

    /**
     * Records whether the page just loaded is a category; Download all is re-enabled only for
     * categories and otherwise stays as onBackgroundOperationStarted left it.
     */
    public void onBackgroundOperationFinished(boolean isCategory, String categoryName, String categoryId)
    {
        showProgressSpinner(false);
        this.isCategory = isCategory;
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        if (stateStack != null && stateStack.peek() != null) setHeaderText(stateStack.peek().getHeaderText());
        if (mainMenu != null && isCategory) Data.setMenuItemEnabledOrDisabled(mainMenu.findItem(R.id.menu_download_all), true);
    }

    /**
     * Font-size keys mark the list for rebuilding in the next onActivityResult and set the result
     * for the caller; the orientation and page-button keys take effect at once.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
        {
            if (key.equals(getString(R.string.pref_sizeBoldLine)) || key.equals(getString(R.string.pref_sizeNormalLine)))
            {
                somePreferenceChanged = true;
                returnResultPreferenceChanged = true;
            }
            else if (key.equals(getString(R.string.pref_orientationLock)))
            {
                Data.checkOrientationLock(OpdsActivity.this);
            }
            else if (key.equals(getString(R.string.pref_showPageButtons)))
            {
                showHidePageButtons();
            }
        }
    };

    class LibrariesAvailableEntry
    {
        String libraryId;
        String libraryName;

        LibrariesAvailableEntry(String libraryId, String libraryName)
        {
            this.libraryId = libraryId;
            this.libraryName = libraryName;
        }
    }

    /**
     * Orders libraries by display name with the collator from CollectionSorter, so the submenu
     * follows that order rather than the map's key order.
     */
    class LibrariesAvailableComparator implements Comparator<LibrariesAvailableEntry>
    {
        private RuleBasedCollator collator;

        LibrariesAvailableComparator()
        {
            this.collator = CollectionSorter.getCollator();
        }

        @Override
        public int compare(LibrariesAvailableEntry lhs, LibrariesAvailableEntry rhs)
        {
            return collator.compare(lhs.libraryName, rhs.libraryName);
        }
    }

    /**
     * The "library_map" object becomes the source for the library submenu, and
     * invalidateOptionsMenu makes onPrepareOptionsMenu rebuild it; if the key is missing,
     * currentLibraryId is cleared, which hides the menu item.
     */
    public void onFoundNewContentServer(String currentLibrary, JSONObject knownLibraries)
    {
        Data.l("current library = %s, available libraries=%s", currentLibrary, knownLibraries.toString());
        currentLibraryId = currentLibrary;
        try
        {
            this.availableLibrariesMap = knownLibraries.getJSONObject("library_map");
            invalidateOptionsMenu();
        }
        catch (JSONException e)
        {
            currentLibraryId = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Kept so background callbacks can toggle Download all; until this runs mainMenu is null
        // and those callbacks skip it.
        getMenuInflater().inflate(R.menu.search_button, menu);
        getMenuInflater().inflate(R.menu.opds_main, menu);
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem disconnect = menu.findItem(R.id.menu_disconnect);
        disconnect.setVisible(true);
        // Disconnect is always visible; the setting only decides whether it sits on the action bar
        // or in the overflow.
        boolean showDisconnect = !AppSettings.getDisconnectOffActionBar(this);
        if (showDisconnect)
        {
            disconnect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            disconnect.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        MenuItem item = menu.findItem(R.id.menu_change_calibre_library);
        // The library switcher appears only with a known current library and at least two
        // libraries, and is enabled only on the root page (stack size 1), where its submenu is
        // rebuilt.
        if (currentLibraryId != null && availableLibrariesMap != null && availableLibrariesMap.length() > 1)
        {
            item.setVisible(true);
            Data.setMenuItemEnabledOrDisabled(item, stateStack.size() == 1);
            if (stateStack.size() == 1)
            {
                try
                {
                    libraryIds = new ArrayList<LibrariesAvailableEntry>();
                    Iterator<String> it = availableLibrariesMap.keys();
                    String s;
                    while (it.hasNext())
                    {
                        s = it.next();
                        libraryIds.add(new LibrariesAvailableEntry(s, availableLibrariesMap.getString(s)));
                    }
                    Collections.sort(libraryIds, new LibrariesAvailableComparator());

                    SubMenu sub = item.getSubMenu();
                    sub.clear();
                    // Items get ids and order 1..n in sorted order, matching libraryIds index + 1,
                    // which onOptionsItemSelected relies on; libraries named B, A, C sort to A, B,
                    // C, and if the current id is B's, item 2 is checked.
                    int i = 1;
                    int checkedItem = 0;
                    for (LibrariesAvailableEntry e : libraryIds)
                    {
                        sub.add(33, i, i, e.libraryName);
                        if (e.libraryId.equals(currentLibraryId)) checkedItem = i;
                        i++;
                    }
                    // Makes group 33 exclusive so one library shows as checked, and that library's
                    // name becomes the header.
                    sub.setGroupCheckable(33, true, true);
                    MenuItem checked = sub.findItem(checkedItem);
                    checked.setChecked(true);
                    setHeaderText((String) checked.getTitle());
                }
                catch (Throwable e)
                {
                    Data.l("processing available libraries", e);
                }
            }
        }
        else
        {
            item.setVisible(false);
        }

        // Download all is enabled only when the current page is a category.
        MenuItem downloadAll = mainMenu.findItem(R.id.menu_download_all);
        Data.setMenuItemEnabledOrDisabled(downloadAll, isCategory);

        return true;
    }

    /**
     * Fetches the uuid and title of every book in the current category from the server's ajax
     * books_in endpoint, then queues those not already on the device, asking first when there are
     * more than ten.
     */
    class DownloadAllAsync extends AsyncTask<Void, Void, Boolean>
    {
        JSONArray uuids;
        JSONArray titles;

        @Override
        protected void onPreExecute()
        {
            showProgressSpinner(true);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            try
            {
                String currentServerUrl = HttpConnection.getServerUrl();
                // A trailing slash is removed so the join with "/ajax" does not give a double
                // slash.
                if (currentServerUrl.endsWith("/"))
                {
                    currentServerUrl = currentServerUrl.substring(0, currentServerUrl.length() - 1);
                }
                String url;
                String libraryPart = "";
                // With a current library its id is added as one more path segment after the
                // category value.
                if (currentLibraryId != null) libraryPart = "/" + currentLibraryId;
                // The literal category name tested here is requested as "allbooks" with value "a";
                // any other category sends its own name and id, both hex-encoded as path segments,
                // and num=1000000 asks for all books in one response.
                if (categoryName.equals("calibre-all:"))
                {
                    String hex1 = toHex("allbooks");
                    String hex2 = toHex("a");
                    url = Data.formatString("%s/ajax/books_in/%s/%s%s?num=1000000&offset=0&get_additional_fields=uuid,title",
                                            currentServerUrl, hex1, hex2, libraryPart);
                }
                else
                {
                    url = Data.formatString("%s/ajax/books_in/%s/%s%s?num=1000000&offset=0&get_additional_fields=uuid,title",
                                            currentServerUrl, toHex(categoryName), toHex(categoryId), libraryPart);
                }
                // uuids and titles are parallel arrays from "additional_fields"; a failed request
                // or missing field throws, and the task returns false without telling the user.
                String response = getHttpConnection().openUrlAsString(url);
                JSONObject object = new JSONObject(response);
                uuids = object.getJSONObject("additional_fields").getJSONArray("uuid");
                titles = object.getJSONObject("additional_fields").getJSONArray("title");
                Data.l(9, "OPDS: retrieved metadata for download all: %d books", uuids.length());
                return true;
            }
            catch (Throwable e)
            {
                Data.l("probably problem getting info from server", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean retrievedOk)
        {
            showProgressSpinner(false);
            if (retrievedOk)
            {
                // Ten or fewer books are queued at once; 11 or more need confirmation, so 250
                // books shows the dialog with 250.
                if (uuids.length() <= 10)
                {
                    enqueueBooks();
                }
                else
                {
                    moreThanTenBooksQueuedDialog(uuids.length());
                }
            }
        }

        void moreThanTenBooksQueuedDialog(int nItems)
        {
            AlertDialog.Builder b = Data.getBuilder(OpdsActivity.this);
            b.setTitle(R.string.downloadAll);
            b.setMessage(String.format(getString(R.string.downloadAllMoreThanTen), nItems));

            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    enqueueBooks();
                }
            });

            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            try
            {
                b.show();
            }
            catch (WindowManager.BadTokenException ignore) {}
        }

        private void enqueueBooks()
        {
            try
            {
                // Books whose uuid MetadataManager already holds are skipped and the rest are
                // queued with their titles; an exception ends the loop partway, leaving earlier
                // books queued, and shows a toast.
                for (int i = 0; i < uuids.length(); i++)
                {
                    boolean onDevice = MetadataManager.getInstance().getBooksWithUUID(uuids.getString(i)).size() > 0;
                    if (onDevice)
                    {
                        Data.l(9, "OPDS: enqueing book already on device: %s %s", uuids.getString(i), titles.getString(i));
                    }
                    else
                    {
                        Data.l(9, "OPDS: enqueing book %s %s", uuids.getString(i), titles.getString(i));
                        downloadQueue.enqueue(new DownloadQueueElement(uuids.getString(i), titles.getString(i)));
                    }
                }
            }
            catch (Throwable e)
            {
                Toast.makeText(OpdsActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                Data.l("menu_download_all", e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Library submenu items carry ids 1..n from onPrepareOptionsMenu, and any id below 1000 is
        // treated as one of them; id 2 selects libraryIds.get(1).
        int id = item.getItemId();
        if (id < 1000)
        {
            --id;
            LibrariesAvailableEntry e = libraryIds.get(id);
            String libraryId = e.libraryId;
            try
            {
                // The id is URL-encoded for the query string; if encoding throws, the raw id is
                // used.
                libraryId = URLEncoder.encode(libraryId, "utf-8");
            }
            catch (Throwable ignore) {}

            String url = "opds?library_id=" + libraryId;
            // Switching library discards all history: a fresh stack holds a single root state for
            // the new library, so back leaves from there.
            stateStack = new Stack<State>();
            State s = new State(url, getString(R.string.indexOfContentServer), 0, 0);
            stateStack.push(s);
            loadData(url, FeedParser.LoadType.REPLACE);
        }
        else if (id == R.id.menu_search)
        {
            createSearchDialog();
        }
        else if (id == R.id.menu_disconnect)
        {
            finish();
        }
        else if (id == R.id.menu_download_all)
        {
            // Checked against isCategory as well as the item's enabled state.
            if (isCategory) new DownloadAllAsync().execute();
        }
        else if (id == R.id.menu_settings)
        {
            Intent i = new Intent(this, PreferencesContentServer.class);
            startActivityForResult(i, PREFERENCES_ACTIVITY);
        }
        else if (id == R.id.menu_reset_download_dialog)
        {
            // Clears the don't-ask flag so onBookPress shows its choice dialog again.
            AppSettings.setCsDontShowDownloadOption(this, false);
        }
        else if (id == android.R.id.home)
        {
            // The action-bar Up button behaves exactly like Back, including the double tap to
            // leave at the root.
            onBackPressed();
        }
        return true;
    }

    /**
     * Encodes the string's UTF-8 bytes as hex, two characters per byte, so the capacity 2 *
     * bytes.length is exact and the one-byte string "a" gives two characters; returns null if
     * encoding throws.
     */
    private String toHex(String input)
    {
        try
        {
            byte[] bytes = input.getBytes("UTF-8");
            StringBuilder hex = new StringBuilder(2 * bytes.length);
            for (byte b : bytes)
            {
                hex.append(Data.formatString("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            Data.l("toHex", e);
        }
        return null;
    }

    /**
     * Search runs the query, Clear runs an empty query, which goes back, and the keyboard's search
     * action runs the query and dismisses the dialog itself because it is not a dialog button.
     */
    private void createSearchDialog()
    {
        AlertDialog.Builder b = Data.getBuilder(this);
        b.setTitle(R.string.search);
        final View layout = LayoutInflater.from(this).inflate(R.layout.search_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.searchBox);
        // Starts with the previous query, selected on focus so typing replaces it.
        editText.setText(lastSearchString);
        editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        editText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
        editText.setSelectAllOnFocus(true);
        CheckBox allBooks = (CheckBox) layout.findViewById(R.id.searchCheckBox);
        Data.setCheckboxTextColor(this, allBooks);
        // The all-books checkbox of the shared search layout is hidden here.
        allBooks.setVisibility(View.GONE);
        final Button copy = (Button) layout.findViewById(R.id.searchCopyButton);
        final Button paste = (Button) layout.findViewById(R.id.searchPasteButton);
        b.setView(layout);
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        String searchString = editText.getText().toString();
                        performSearch(searchString);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        performSearch("");
                        break;
                }
            }
        };
        b.setNegativeButton(android.R.string.cancel, listener);
        b.setNeutralButton(R.string.clearButton, listener);
        b.setPositiveButton(R.string.search, listener);
        // Created before the listeners are attached so the editor action can dismiss it.
        final Dialog dialog = b.create();
        copy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CharSequence selectedTextS = editText.getText();
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(selectedTextS);
            }
        });
        paste.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence selectedTextS = cm.getText();
                editText.setText(selectedTextS);
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performSearch(v.getText().toString());
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Focus and the soft keyboard are requested only once the dialog is showing.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                editText.requestFocus();
                editText.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    /**
     * FeedParser is an AsyncTask, whose execute must be called on the main thread, so the start is
     * posted there and loadData may be called from any thread; the new load always starts at
     * position 0, offset 0.
     */
    void loadData(final String newUrl, final FeedParser.LoadType loadType)
    {
    runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FeedParser loadTask = new FeedParser(OpdsActivity.this, newUrl, 0, 0);
                loadTask.setLoadType(loadType);
                loadTask.execute();
            }
        });
    }

    void setHeaderText(String text)
    {
        headerTextView.setText(text);
    }

    /**
     * Looks up the header views once; the font size from settings applies to the whole header, and
     * the connecting message shows until a page sets its own text.
     */
    private void findHeaderView()
    {
        View v = findViewById(R.id.opdsHeaderView);
        FontSizeControl.setFontSize(v, AppSettings.getFontSize(this, 0));
        progressSpinner = (ProgressBar) v.findViewById(R.id.cs_progressSpinner);
        headerTextView = (TextView) v.findViewById(R.id.text1);
        headerTextView.setText(R.string.tryingToConnectToTheContentServer);
    }

    /**
     * An empty query calls onBackPressed, which pops the top state; a non-empty one is stored for
     * the next dialog, and if the top state is already a search it is updated in place, so
     * repeated searches share one stack entry and one back press leaves them.
     */
    private void performSearch(String searchString)
    {
        if (searchString == null || searchString.length() == 0)
        {
            onBackPressed();
        }
        else
        {
            lastSearchString = searchString;
            searchString = "Searching for: " + searchString;
            setHeaderText(searchString);
            // Both parts are URL-encoded; searching "war peace" with library id "L" gives
            // opds/search/war%20peace?library_id=L.
            String url = "opds/search/" + Uri.encode(lastSearchString) + (currentLibraryId == null ? "" : "?library_id=" + Uri.encode(currentLibraryId));
            State state;
            if (!stateStack.peek().isSearch())
            {
                state = new State(url, searchString, 0, 0);
                stateStack.push(state);
                stateStack.peek().setIsSearch(true);
            }
            else
            {
                state = stateStack.peek();
                state.setHeaderText(searchString);
                state.setUrl(url);
            }
            loadData(url, FeedParser.LoadType.REPLACE);
        }
    }

    public HttpConnection getHttpConnection()
    {
        return httpConnection;
    }

    /**
     * Redraws rows so a book that began downloading shows its new state.
     */
    public void queuedBookDownloadStarted()
    {
        XmlAdapter adapter = (XmlAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called for each finished queue item: an OK status sets the downloaded flag for good, failure
     * statuses show a toast, and the list is redrawn only when the DataManager reports the book
     * was in the current list.
     */
    public void queuedBookDownloaded(final DownloadQueueElement dqe, int status)
    {
        this.haveDownloadedAtLeastOneBook |= status == DOWNLOAD_OK;
        switch (status)
        {
            case DOWNLOAD_FAILED:
                Data.l(9, "OPDS: download failed: %s", dqe.getPrimaryLine());
                Toast.makeText(this, "Cannot save book " + dqe.getPrimaryLine() + " to device memory", Toast.LENGTH_LONG).show();
                break;

            case DOWNLOAD_LIMIT_EXCEEDED:
                Data.l(9, "OPDS: download limit: %s", dqe.getPrimaryLine());
                Toast.makeText(this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
                break;

            case DOWNLOAD_NO_FORMAT:
                Data.l(9, "OPDS: download no format: %s", dqe.getPrimaryLine());
                Toast.makeText(this, "Book " + dqe.getPrimaryLine() + " does not have an acceptable format/extension", Toast.LENGTH_LONG).show();
                break;

            case DOWNLOAD_NOOP:
                break;

            case DOWNLOAD_OK:
                break;
        }
        XmlAdapter adapter = (XmlAdapter)getListAdapter();
        if (adapter.getDataManager().markBookDownloadedIfInList(dqe.getUuid(), status == DOWNLOAD_OK))
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both lookups report false before a connection has created the queue.
     */
    public boolean uuidInDownloadQueue(String uuid)
    {
        if (downloadQueue == null) return false;
        return downloadQueue.uuidInDownloadQueue(uuid);
    }

    public boolean uuidDownloading(String uuid)
    {
        if (downloadQueue == null) return false;
        return downloadQueue.uuidDownloading(uuid);
    }

    /**
     * Queues only book rows (link type 1) not on the device and not already queued, and only once
     * a queue exists; true tells the long-press listener the press was handled, and the redraw
     * shows the queued state.
     */
    private boolean queueBookForDownload(Entry entry)
    {
        boolean retval = false;
        if (entry != null && entry.getLinkType() == 1 && !entry.isOnDevice())
        {
            if (downloadQueue != null)
            {
                if (!downloadQueue.uuidInDownloadQueue(entry.getUuid()))
                {
                    retval = true;
                    downloadQueue.enqueue(new DownloadQueueElement(entry.getUuid(), entry.getPrimaryLine()));
                    XmlAdapter adapter = (XmlAdapter)getListAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        }
        return retval;
    }

    /**
     * Asks before leaving while downloads are active; Cancel keeps the activity and its queue
     * running.
     */
    public void onQuitWhileDownloadsQueued()
    {
        AlertDialog.Builder b = Data.getBuilder(this);
        b.setTitle(R.string.downloadsInProgress);
        b.setMessage(getString(R.string.queuedDownloadsNotFinished));

        b.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (downloadQueue != null)
                {
                    downloadQueue.stopThread();
                }
                finish();
            }
        });

        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        try
        {
            b.show();
        }
        catch (WindowManager.BadTokenException ignore) {}
    }

    /**
     * With the don't-ask setting on, a book press opens details directly; otherwise a dialog
     * offers details or download, either of which saves the checkbox into that setting, while
     * Cancel leaves it unchanged.
     */
    public void onBookPress(final Entry entry, final int position)
    {
        if (AppSettings.getCsDontShowDownloadOption(this))
        {
            showBookMetadata(entry, position);
        }
        else
        {
            AlertDialog.Builder b = Data.getBuilder(this);
            b.setTitle(R.string.downloadOrShow);
            View v = LayoutInflater.from(this).inflate(R.layout.queue_or_display_metadata, null);
            final CheckBox cb = (CheckBox) v.findViewById(R.id.showMetadataDirectlyCheckbox);
            Data.setCheckboxTextColor(this, cb);
            b.setView(v);
            b.setPositiveButton(R.string.showMetadata, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppSettings.setCsDontShowDownloadOption(OpdsActivity.this, cb.isChecked());
                    showBookMetadata(entry, position);
                }
            });

            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            b.setNeutralButton(R.string.download, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppSettings.setCsDontShowDownloadOption(OpdsActivity.this, cb.isChecked());
                    queueBookForDownload(entry);
                }
            });

            try
            {
                b.show();
            }
            catch (WindowManager.BadTokenException ignore)
            {
            }
        }
    }
}
