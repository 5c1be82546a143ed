/*
 * Lets the user browse a Calibre library held with a remote storage provider and queue its books
 * for download to the device. The activity gets the provider from CloudAPIBase and signs in
 * through an embedded WebView if needed. InitialConnecter then fetches the library's metadata
 * database, and the activity opens it through CalibreDbManager and CoverDbManager. Browsing goes
 * from top-level categories through optional first-letter groups and category values to book
 * lists, and each level is a State pushed on a static stack so Back can pop to the previous level.
 * Startup runs onCreate, then onResume, then login and AuthenticationStep2 when needed, then
 * onAuthenticationFinished, then InitialConnecter or the folder navigator, and finally
 * initializeState. Books are queued on a DownloadQueue, which reports back through
 * queuedBookDownloadStarted and queuedBookDownloaded.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.FontSizeControl;
import com.torbeto.cclibrary.ListActivityWithActionBar;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.StorageAccessFrameworkUtils;
import com.torbeto.cclibrary.LocalData.PreferencesCloud;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialogListManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.Searcher;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements SearchDialogCallback so that MainActivityDialogs.showSearchDialog calls performSearch
 * on this activity when the user submits the search dialog.
 */
public class CloudActivity extends ListActivityWithActionBar implements MainActivityDialogs.SearchDialogCallback {
    /**
     * Reason codes passed to queuedBookDownloaded: DOWNLOAD_OK sets haveDownloadedAtLeastOneBook;
     * DOWNLOAD_FAILED, DOWNLOAD_LIMIT_EXCEEDED and DOWNLOAD_NO_FORMAT each show a toast;
     * DOWNLOAD_NOOP only refreshes the list.
     */
    public static final int DOWNLOAD_OK = 0;
    public static final int DOWNLOAD_FAILED = 1;
    public static final int DOWNLOAD_LIMIT_EXCEEDED = 2;
    public static final int DOWNLOAD_NO_FORMAT = 3;
    public static final int DOWNLOAD_NOOP = 4;

    /**
     * Request codes for child activities; onActivityResult also treats the literal request code 1
     * as the folder-chooser result, and PREFERENCES_ACTIVITY results land in its final
     * somePreferenceChanged branch.
     */
    public static final int BOOK_DETAILS_ACTIVITY = 101;
    public static final int PREFERENCES_ACTIVITY = 102;
    /**
     * Replaced with a new CloudAdapter whenever the displayed level changes, so it always holds
     * the list shown on screen, and DownloadAllAsync reads the books to queue from it.
     */
    protected CloudAdapter adapter;
    private Handler handler;
    private TextView headerTextView;
    private TextView headerSearchTextView;
    protected TextView startupProgressTextView;
    private boolean enableDownloadAll;
    /**
     * Filled once by getCloudProvider; lifecycle and menu callbacks return early when it cannot be
     * obtained, because almost every step needs it.
     */
    private CloudAPI cloudProvider;
    /**
     * Book sort order passed to getAllBooksForItem: 0 automatic, 1 title, 2 author, 3 series,
     * matching the checked item in onPrepareOptionsMenu; it is kept across recreation through the
     * saved instance state.
     */
    private int currentSort;
    private Toast quitToast;
    /**
     * Set by the first Back tap at the root level so that a second tap exits; list clicks and long
     * presses clear it, so the user must tap Back twice in a row.
     */
    private boolean exitOnBackTap;
    /**
     * returnResultPreferenceChanged makes finish return result code 2; somePreferenceChanged makes
     * onActivityResult rebuild the adapter and menu, and is then cleared.
     */
    private boolean returnResultPreferenceChanged;
    private boolean somePreferenceChanged;
    private Menu mainMenu;
    /**
     * True once provider.initialize() succeeds or the login WebView reaches the redirect URI;
     * onResume uses it to choose between finishing initialization and asking the user to sign in.
     */
    private boolean authenticated;
    private boolean hadOpenDatabase;
    /**
     * mustReinitializeState forces initializeState to rebuild the stack from the top level instead
     * of reusing the static stack; onAuthenticationFinished clears it after running.
     */
    private boolean mustReinitializeState;
    /**
     * Makes onResume run onAuthenticationFinished once; it is set at creation, after a successful
     * redirect and after a category tap returned from book details, and cleared at the end of
     * onAuthenticationFinished.
     */
    private boolean mustIntializeAfterAuthentication;
    private boolean haveDownloadedAtLeastOneBook;
    /**
     * True from the moment the login page is loaded until the redirect arrives, so onResume does
     * not show the connection dialog again while the login page is up.
     */
    private boolean inAuthenticateWebView;
    protected DownloadQueue downloadQueue;

    private String lastSearchText;
    private boolean lastSearchWasSimple;

    /**
     * Static so that the navigation levels survive recreation of the activity, for example on
     * rotation; finish sets it to null so the next visit starts fresh. The top State is the level
     * on screen, and each State keeps a header, list position, pixel offset, entry list, column
     * key and item id.
     */
    private static Stack<State> stateStack;
    private ImageButton scrollUpButton;
    private ImageButton scrollDownButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these calls precede
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (Data.isLollipopOrHigher())
            requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        Data.l(14, "onCreate cloud");
        // Paired with the unregister call in onDestroy so the listener does not outlive this
        // activity.
        AppSettings.registerOnChangeListener(this, preferenceListener);
        setContentView(R.layout.activity_cloud);
        handler = new Handler();
        startupProgressTextView = (TextView) findViewById(R.id.cloud_progress);
        // The header view becomes row 0 of the ListView, which is why list positions are stored as
        // position - 1 and why it is added before any adapter is set.
        addHeaderView();
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new LongPressListener());
        // getCloudProvider has already called finish when this fails, so the rest of the setup is
        // skipped.
        if (!getCloudProvider()) {
            return;
        }
        // On recreation the static stack is kept only if a database had been open; otherwise, and
        // on a fresh start, the stack is marked for rebuilding.
        if (savedInstanceState != null) {
            hadOpenDatabase = savedInstanceState.getBoolean("hadOpenDatabase", false);
            currentSort = savedInstanceState.getInt("currentSort");
            Data.l("onCreate hadOpenDatabase=%b",hadOpenDatabase);
            mustReinitializeState = !hadOpenDatabase;
        } else {
            mustReinitializeState = true;
            CCAnalytics.log("Connection", "Connect Cloud", cloudProvider.getSimpleProviderName());
            new CheckableExplanationDialog().show(this, R.string.compositeAllowedTitle, R.string.compositeAllowedSummary, "cloudCompositeColumnsPossible", R.string.faq, "http://faq.example/index.php?solution_id=1092", android.R.string.ok, null, -1, null);
        }
        checkIfStateInitNeeded();

        // Starts with an empty list and no database managers, because the database is opened only
        // after authentication and connection finish.
        adapter = new CloudAdapter(this, new EntryList(null), null, null, cloudProvider);
        setListAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        startupProgressTextView.setText(R.string.initializing);
        // A true result lets onResume go straight to onAuthenticationFinished; false leads to the
        // sign-in prompt.
        authenticated = cloudProvider.initialize();
        inAuthenticateWebView = false;
        mustIntializeAfterAuthentication = true;
        enableDownloadAll = false;
        scrollUpButton = (ImageButton)findViewById(R.id.cloudScrollUpButton);
        scrollDownButton = (ImageButton)findViewById(R.id.cloudScrollDownButton);
        scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls back by one full list height in pixels; the second argument is the
                // scroll duration.
                getListView().smoothScrollBy(-getListView().getHeight(), 0); // in pixels
            }
        });
        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListView().smoothScrollBy(getListView().getHeight(), 0); // in pixels
            }
        });
        showHidePageButtons();

        // Listens for local broadcasts with action "custom-event-name"; mMessageReceiver then
        // drops the connection and finishes, and onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("custom-event-name"));
    }

    /**
     * Called at creation and again from preferenceListener, so toggling the page-buttons setting
     * takes effect without restarting the activity.
     */
    private void showHidePageButtons() {
        if (!AppSettings.getShowPageButtons(this)) {
            scrollUpButton.setVisibility(View.GONE);
            scrollDownButton.setVisibility(View.GONE);
        } else {
            scrollUpButton.setVisibility(View.VISIBLE);
            scrollDownButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Returns true at once when a provider is already held, so both checks below run only on the
     * first call. It finishes the activity and returns false when no provider is chosen, or when
     * hadOpenDatabase is set but no CalibreDbManager instance exists.
     */
    private boolean getCloudProvider() {
        if (cloudProvider != null)
            return true;
        cloudProvider = CloudAPIBase.getCurrentProvider();
        if (cloudProvider == null) {
            Toast.makeText(this, R.string.cloudNoProviderChosenSummary, Toast.LENGTH_LONG).show();
            Data.l("Cloud provider is null");
            finish();
            return false;
        }
        if (hadOpenDatabase && CalibreDbManager.getInstance() == null) {
            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
            Data.l("no calibre db manager in getCloudProvider");
            finish();
            return false;
        }
        return true;
    }

    /**
     * Keeps the existing static stack only when no rebuild is forced and its top State has a list.
     * Otherwise it pushes a placeholder State with a null list, so peek() returns a State before
     * the database opens, and it marks the stack for rebuilding in onAuthenticationFinished.
     */
    private void checkIfStateInitNeeded() {
        if (!mustReinitializeState && stateStack != null && stateStack.size() != 0 && stateStack.peek().getEntryList() != null) {
            return;
        }
        Data.l(14, "onCreate forcing state reinitialize");
        stateStack = new Stack<State>();
        stateStack.push(new State("Change Me", 0, 0, null, null, 0));
        mustReinitializeState = true;
    }

    @Override
    protected void onDestroy() {
        Data.l(14, "onDestroy cloud");
        AppSettings.unregisterOnChangeListener(this, preferenceListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Drills one level down: the current adapter list is first saved into the top State so Back
     * can restore it. A new State is pushed with position - 1 to skip the header row, and the
     * adapter is replaced. Book rows push nothing and go to onBookPress instead.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String headerText;
        exitOnBackTap = false;
        EntryList holderList = null;
        Entry e = (Entry) l.getItemAtPosition(position);
        if (e == null || stateStack == null) {
            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
        } else {
            // Stores the list on screen into the current State before pushing, so onBackPressed
            // later shows the same list again.
            State oldStateIfColumnDataType = stateStack.peek();
            oldStateIfColumnDataType.setEntryList(adapter.getEntryList());
            switch (adapter.getEntryListType()) {
                // A top-level category asks the database for its values, grouped by first letter
                // according to the first-letters count setting; the result may also be a book
                // list, which enables Download All.
                case TYPE_TOP:
                    headerText = e.getPrimaryLine();
                    holderList = CalibreDbManager.getInstance().getSecondLevelItems(e.getItemKey(),e.getPrimaryLine(), AppSettings.getCloudShowFirstLettersCount(this));
                    // The column key is stored so that deeper levels and the sort menu can query
                    // the same column again.
                    stateStack.push(new State(headerText, position - 1, 0, holderList, e.getItemKey(),0));
                    setHeaderText(headerText);
                    setIsCategory(holderList.getListType() == EntryList.EntryType.TYPE_BOOK);
                    break;
                // A first-letter group already carries its values as a sublist, so no query is
                // needed, and the column key is copied from the parent State.
                case TYPE_FIRST_LETTER:
                    headerText = adapter.getEntryList().getListName() + ": " + e.getPrimaryLine();
                    holderList = e.getSubList();
                    stateStack.push(new State(headerText, position - 1, 0, holderList, oldStateIfColumnDataType.getKey(),0));
                    setHeaderText(headerText);
                    setIsCategory(holderList.getListType() == EntryList.EntryType.TYPE_BOOK);
                    break;
                // A category value loads its books in the current sort order; the key and item id
                // stored in the State let the sort menu items query the same books again.
                case TYPE_CATEGORY_VALUE:
                    holderList = CalibreDbManager.getInstance().getAllBooksForItem(e.getItemKey(), e.getItemId(), currentSort);
                    headerText = adapter.getEntryList().getListName() + ": " + e.getPrimaryLine();
                    stateStack.push(new State(headerText, position - 1, 0, holderList, e.getItemKey(),e.getItemId()));
                    setHeaderText(headerText);
                    setIsCategory(true);
                    break;
                case TYPE_BOOK:
                    onBookPress(v,e, position);
                    break;
            }
            // Stays null for book rows, so tapping a book leaves the adapter and stack unchanged.
            if (holderList != null) {
                adapter = new CloudAdapter(this, holderList, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                setListAdapter(adapter);
                getListView().setSelection(0);
            }
            // Makes onPrepareOptionsMenu run again, because the sort menu and the choose-items
            // item depend on the new stack depth and list type.
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens CloudBookDetails with the book id and its list position; onActivityResult reads a
     * positive result code as a list position to mark as on the device. With the e-ink setting on
     * no transition bundle is passed; otherwise the row's image is animated as a shared element.
     */
    private void showBookMetadata(View v, Entry e, int position) {
        if (e == null) {
            Toast.makeText(CloudActivity.this, R.string.cloudInternalError, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(CloudActivity.this, CloudBookDetails.class);
            intent.putExtra("com.torbeto.cclibrary.csLastPosition", position);
            intent.putExtra("com.torbeto.cclibrary.bookId", e.getItemId());
            ActivityCompat.startActivityForResult(CloudActivity.this,intent,BOOK_DETAILS_ACTIVITY,
                    AppSettings.getAttemptEinkCorrections(this) ? null :
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this,new Pair<View, String>(v.
                            findViewById(R.id.image), getString(R.string.details_activity_transition_view))).toBundle());
        }
    }

    /**
     * A DownloadQueue is created once per activity instance. If authenticated, initialization runs
     * when still pending; if not authenticated and no login page is open, a dialog offers sign-in,
     * with one callback starting loginToProvider and the other finishing the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Data.l(14, "onResume cloud");
        if (!getCloudProvider()) {
            return;
        }
        if (downloadQueue == null) {
            downloadQueue = new DownloadQueue(this);
        }
        if (authenticated) {
            if (mustIntializeAfterAuthentication) {
                onAuthenticationFinished();
            }
        } else if (!inAuthenticateWebView) {
            startupProgressTextView.setVisibility(View.VISIBLE);
            new CheckableExplanationDialog().show(this, R.string.cloudConnection, R.string.cloudConnectionStartupHelp, "cloudAuthenticationRequired", null, new Runnable() {
                @Override
                public void run() {
                    startupProgressTextView.setVisibility(View.VISIBLE);
                    startupProgressTextView.setText(R.string.authenticating);
                    loginToProvider();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * Called from onResume and from AuthenticationStep2 once sign-in completes. With no open
     * database it either shows the folder navigator, when no library path is stored, or connects
     * to the stored path in the background. With an open database it rebuilds the stack or
     * restores the top State's list and scroll position.
     */
    private void onAuthenticationFinished() {
        Data.l(14,"onAuthenticationFinished hadOpenDatabase=%b, mustReinitializeState=%b",hadOpenDatabase,mustReinitializeState);
        startupProgressTextView.setVisibility(View.GONE);
        if (!hadOpenDatabase) {
            if (cloudProvider.getLibraryPath() == null) {
                new CheckableExplanationDialog().show(this, R.string.cloudChoosingLibraryTitle, R.string.cloudChoosingLibrarySummary, "cloudFolderNavigatorHelp", new Runnable(){
                    @Override
                    public void run() {
                        startFolderNavigator();
                    }
                });
            } else {
                new InitialConnecter(cloudProvider.getLibraryPath()).execute();
            }
        } else {
            // Any exception while restoring clears the stored library path, so the next connection
            // attempt goes through the folder navigator.
            try {
                if (CalibreDbManager.getInstance() == null || CoverDbManager.getInstance() == null) {
                    Toast.makeText(this, R.string.cloudFailedToInitializeDb, Toast.LENGTH_LONG).show();
                    finish();
                }
                startupProgressTextView.setVisibility(View.GONE);
                // A forced rebuild starts again from the top-level list; otherwise the list kept
                // in the static stack is shown again without querying the database.
                if (mustReinitializeState) {
                    initializeState();
                } else {
                    State currentState = stateStack.peek();
                    adapter = new CloudAdapter(this, currentState.getEntryList(), CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                    setListAdapter(adapter);

                    // Restores both the row index and the pixel offset kept in the State, so the
                    // list reappears where the user left it.
                    getListView().setSelectionFromTop(currentState.getPosition(), currentState.getOffset());
                    setIsCategory(adapter.getEntryListType() == EntryList.EntryType.TYPE_BOOK);
                }
            } catch (Throwable e) {
                Data.l("Failed to reopen database!", e);
                cloudProvider.setLibraryPath(null);
            }
        }
        // Cleared here so that later onResume calls do not repeat this setup until a flag is set
        // again.
        mustReinitializeState=false;
        mustIntializeAfterAuthentication = false;
    }

    /**
     * Discards every level and shows only the top-level categories of the open database. It is
     * used after connecting, after a search, after choosing top-level items and when a category
     * tap returns from book details; it needs a CalibreDbManager instance.
     */
    private void initializeState() {
        stateStack = new Stack<State>();
        EntryList topLevelItems = CalibreDbManager.getInstance().getTopLevelItems(false);
        stateStack.push(new State(getString(R.string.cloudIndexOfCloudCalibreLibrary), 0, 0, topLevelItems, null, 0));
        setHeaderText(getString(R.string.cloudIndexOfCloudCalibreLibrary));
        adapter = new CloudAdapter(this, topLevelItems, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
        setListAdapter(adapter);
    }

    /**
     * Posts to the Handler created in onCreate, so initializeState runs on the main thread even
     * when this method is called from another thread.
     */
    public void showSearchResults() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initializeState();
            }
        });
    }

    /**
     * Only the database flag and sort order are saved, because the navigation stack lives in the
     * static field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Data.l(14,"onSaveInstanceState cloud");
        outState.putBoolean("hadOpenDatabase", hadOpenDatabase);
        outState.putInt("currentSort", currentSort);
    }

    /**
     * Repeats the decision from onCreate with the restored flag, so a stack left over from a
     * process that had no open database is replaced.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Data.l(14, "onRestoreInstanceState cloud");
        if (!getCloudProvider()) {
            return;
        }
        hadOpenDatabase = savedInstanceState.getBoolean("hadOpenDatabase", false);
        mustReinitializeState = !hadOpenDatabase;
        checkIfStateInitNeeded();
    }

    /**
     * At the root level the first tap shows a toast and arms exitOnBackTap, and the second tap
     * leaves the activity. Deeper levels pop one State and show the parent's saved list, header,
     * scroll position and Download All state.
     */
    @Override
    public void onBackPressed() {
        if (stateStack == null || stateStack.size() <= 1) {
            if (!exitOnBackTap) {
                quitToast = Toast.makeText(this, R.string.tapBackAgainToDisconnect, Toast.LENGTH_SHORT);
                quitToast.show();
                exitOnBackTap = true;
            } else {
                if (quitToast != null) {
                    quitToast.cancel();
                    quitToast = null;
                }
                exitOnBackTap=false;
                // Databases are closed only while no download is running; super.onBackPressed then
                // calls finish, which itself asks the user before leaving with active downloads.
                if (downloadQueue == null || !downloadQueue.working()) {
                    CalibreDbManager.closeDatabase();
                    CoverDbManager.closeDatabase();
                }
                super.onBackPressed();
            }
        } else {
            // The popped State is discarded; the parent's list was saved into it by
            // onListItemClick before the push.
            stateStack.pop();
            State state = stateStack.peek();
            setHeaderText(state.getHeaderText());
            adapter = new CloudAdapter(this, state.getEntryList(), CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
            setListAdapter(adapter);
            getListView().setSelectionFromTop(state.getPosition(), state.getOffset());
            setIsCategory(adapter.getEntryListType() == EntryList.EntryType.TYPE_BOOK);
            invalidateOptionsMenu();
        }
    }

    /**
     * Every exit path goes through this override. While downloads are running it shows
     * onQuitWhileDownloadsQueued and returns without finishing; that dialog's Disconnect button
     * stops the queue thread and calls finish again.
     */
    @Override
    public void finish() {
        if (downloadQueue != null && downloadQueue.working()) {
            onQuitWhileDownloadsQueued();
            return;
        }
        // Result 2 for changed display preferences takes priority over result 1 for at least one
        // downloaded book; otherwise RESULT_OK.
        if (returnResultPreferenceChanged) {
            setResult(2);
        } else {
            if (haveDownloadedAtLeastOneBook) {
                setResult(1);
            } else {
                setResult(RESULT_OK);
            }
        }
        if (downloadQueue != null) {
            downloadQueue.stopThread();
        }
        CalibreDbManager.closeDatabase();
        CoverDbManager.closeDatabase();
        // Clearing the static stack makes the next CloudActivity rebuild its navigation from the
        // top level.
        stateStack = null;
        super.finish();
    }

    /**
     * Handles three cases: a category tapped in book details, the folder chooser result for
     * request code 1, and returns while a display preference changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!getCloudProvider()) {
            return;
        }
        if (requestCode == BOOK_DETAILS_ACTIVITY) {
            // Details returned a tapped category and value. The stack is rebuilt as if the user
            // had navigated there: the top level, then the column's level (with its first-letter
            // group if any), then the books for that value.
            if (data != null) {
                try {
                    String columnName, columnDisplayName, columnValueText;
                    int columnValueId;
                    columnName = data.getStringExtra("com.torbeto.cclibrary.clickedCategory");
                    columnValueText = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryValue");
                    columnDisplayName = CalibreDbManager.getInstance().getColumnMetadata(columnName).optString("name", columnName);
                    columnValueId = CalibreDbManager.getInstance().getIdForItem(columnName, columnValueText);
                    Data.l("Handling click: have category %s, value %s, pc %s, v %d", columnName, columnValueText, columnDisplayName, columnValueId);
                    // An id of 0 from getIdForItem means the value was not found, so nothing is
                    // pushed.
                    if (columnValueId == 0) {
                        Data.l("Didn't find category id");
                    } else {
                        if (AppSettings.getClearSearchOnTap(this)) {
                            CalibreDbManager.getInstance().clearSearchResults();
                        }
                        initializeState();
                        EntryList entries = CalibreDbManager.getInstance().getSecondLevelItems(columnName, columnDisplayName, AppSettings.getCloudShowFirstLettersCount(this));
                        boolean found = false;
                        int firstLetter = 0, position = 0;
                        // Both loops increment their index after found is set, so each index ends
                        // one past the match. For example, a match in group 2 at row 5 leaves
                        // position 6 and firstLetter 3, and the decrements below restore 2 and 5.
                        if (entries.getListType() == EntryList.EntryType.TYPE_FIRST_LETTER) {
                            // column just data
                            for (firstLetter = 0; firstLetter < entries.size() && !found; firstLetter++) {
                                EntryList secondLevel = entries.get(firstLetter).getSubList();
                                for (position = 0; position < secondLevel.size() && !found; position++)
                                    if (secondLevel.get(position).getItemId() == columnValueId)
                                        found = true;
                            }
                            if (found) {
                                --firstLetter;
                                --position;
                                Data.l("found w/first letter: %d %d", firstLetter, position);
                                // Each pushed State has a 20-pixel offset, so the restored row
                                // sits slightly below the top of the list.
                                stateStack.push(new State(columnDisplayName, firstLetter, 20, entries, columnName, 0));
                                stateStack.push(new State(columnDisplayName + ":" + entries.get(firstLetter).getPrimaryLine(), position, 20, entries.get(firstLetter).getSubList(), columnName, 0));
                            }
                        } else {
                            // Without first-letter groups the values are a flat list, and i is
                            // copied into position at the match, so no correction is needed.
                            for (int i = 0; i < entries.size() && !found; i++)
                                if (entries.get(i).getItemId() == columnValueId) {
                                    found = true;
                                    position = i;
                                }
                            if (found) {
                                Data.l("found w/o first letter: %d", position);
                                stateStack.push(new State(columnDisplayName, position, 20, entries, columnName, 0));
                            }
                        }
                        // The book list State is pushed last and becomes the screen's list; the
                        // header and Download All are updated to match it.
                        if (found) {
                            EntryList books = CalibreDbManager.getInstance().getAllBooksForItem(columnName, columnValueId, currentSort);
                            String headerText = columnDisplayName + ": " + columnValueText;
                            stateStack.push(new State(headerText, 0, 0, books, columnName, columnValueId));
                            setHeaderText(headerText);
                            setIsCategory(true);
                        } else {
                            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                        }
                    }
                    // onResume then runs onAuthenticationFinished, which, with an open database,
                    // shows the top State's list, here the books just pushed.
                    mustIntializeAfterAuthentication = true;
                } catch (Throwable e) {
                    Data.l("handling clicked category", e);
                    Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode > 0) {
                // Marks the returned row as on the device and redraws the list; failures, such as
                // a position with no Entry, are ignored.
                try {
                    Entry e = (Entry) getListView().getItemAtPosition(resultCode);
                    e.setOnDevice(true);
                    ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                } catch (Throwable e) {
                }
            }
        } else if (requestCode == 1) {
            // Result of the system folder chooser opened by startFolderNavigator or
            // nougatLocalLibrary.
            nougatLocalLibrary(data);
        } else if (somePreferenceChanged) {
                // Rebuilds the adapter over the top State's list so font and thumbnail preferences
                // apply, and refreshes the menu for the Disconnect placement.
                adapter = new CloudAdapter(this, stateStack.peek().getEntryList(), CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                setListAdapter(adapter);
                invalidateOptionsMenu();
                somePreferenceChanged = false;
        }

    }

    /**
     * A null result means no folder was chosen and the activity finishes. Otherwise the chosen
     * tree is turned into a document URI and then a file path, and the folder must contain
     * metadata.db; if it does not, the chooser opens again. A valid folder is connected with
     * InitialConnecter.
     */
    private void nougatLocalLibrary(Intent data) {
        if (data==null) {
            Toast.makeText(this, R.string.lollipopNoFolderChosen, Toast.LENGTH_LONG).show();
            finish();
        } else {
            Uri uri = StorageAccessFrameworkUtils.getDocUri(this, data.getData());
            if (uri != null) {
                String path = StorageAccessFrameworkUtils.getPath(this, uri);
                if (path==null) {
                    Toast.makeText(this, R.string.lollipopNoFolderChosen, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Data.l("Storage Access Manager returned uri: %s, path: %s",uri.toString(),path);
                    if (! cloudProvider.fileExists(new File(path, "metadata.db").getPath())) {
                        Toast.makeText(this, R.string.cloudDbCorrupted, Toast.LENGTH_LONG).show();
                        StorageAccessFrameworkUtils.OpenLollipopChooser(this,"");
                    } else
                        new InitialConnecter(path).execute();
                }
            } else {
                Toast.makeText(this, "Could not get permissions to use that folder", Toast.LENGTH_LONG).show();
                finish();
            }
        }

    }

    /**
     * Stores the flag so that onCreateOptionsMenu can apply it when the menu is built later, and
     * updates the Download All item now if the menu already exists.
     */
    private void setIsCategory(boolean listIsCategory) {
        if (mainMenu != null) {
            MenuItem downloadAll = mainMenu.findItem(R.id.menu_download_all);
            Data.setMenuItemEnabledOrDisabled(downloadAll, listIsCategory);
        }
        enableDownloadAll = listIsCategory;
    }

    /**
     * Inflates the four menu resources and keeps the Menu so setIsCategory can enable or disable
     * Download All after the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!getCloudProvider()) {
            return true;
        }
        getMenuInflater().inflate(R.menu.info_button, menu);
        getMenuInflater().inflate(R.menu.search_button, menu);
        getMenuInflater().inflate(R.menu.cloud_sort_button, menu);
        getMenuInflater().inflate(R.menu.cloud_main, menu);
        // Kept so that setIsCategory can change the Download All item while the menu is shown.
        mainMenu = menu;

        MenuItem downloadAll = mainMenu.findItem(R.id.menu_download_all);
        Data.setMenuItemEnabledOrDisabled(downloadAll,enableDownloadAll);
        return true;

    }

    /**
     * Rebuilds the change-library submenu each time and sets the sort menu from the current level.
     * Choose-items is enabled only at the root level, and sorting only on a book list reached
     * through a column key.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!getCloudProvider()) {
            return true;
        }
        // The setting decides whether Disconnect always shows on the action bar or only in the
        // overflow menu.
        MenuItem mi = menu.findItem(R.id.menu_disconnect);
        mi.setVisible(true);
        if (!AppSettings.getDisconnectOffActionBar(this))
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Item 1 is the navigator entry; onOptionsItemSelected treats ids under 100 as entries of
        // this submenu.
        SubMenu sub = menu.findItem(R.id.menu_cloud_change_library).getSubMenu();
        sub.clear();
        sub.add(0, 1, 2, R.string.cloudUseNavigator);
        ArrayList<String> librariesOpened = cloudProvider.getAllLibrariesOpened();
        // Primary strength makes the comparison ignore case and accents, so "a" and "Ä" count as
        // equal when ordering library paths.
        RuleBasedCollator comparer = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
        comparer.setStrength(Collator.PRIMARY);
        Collections.sort(librariesOpened, new Comparator<String>(){
            @Override
            public int compare(String s1, String s2) {
                return comparer.compare(s1,s2);
            }
        });
        // Because ++id runs before id + 1 is evaluated, the first library gets id 2 and order 3,
        // the second id 3 and order 4, and so on.
        int id=1;
        for (String s : librariesOpened) {
            sub.add(0, ++id, id + 1, s);
        }
        // Runs only once the stack has at least one State, because the placeholder and real States
        // both need to exist for peek().
        if (stateStack!=null && stateStack.size() > 0) {
            Data.setMenuItemEnabledOrDisabled(menu.findItem(R.id.menu_cloud_choose_items), stateStack.size()==1);
            State current = stateStack.peek();
            MenuItem mi2 = menu.findItem(R.id.menu_sort);
            // Sorting is offered only when the current level is a book list reached through a
            // column key, because the sort items re-query getAllBooksForItem with that key and id.
            if (current != null && current.getKey() != null && current.getEntryList()!=null && current.getEntryList().getListType() == EntryList.EntryType.TYPE_BOOK) {
                Data.setMenuItemEnabledOrDisabled(mi2,true);
                mi2.getIcon().setAlpha(0xff);
                switch (currentSort) {
                    case 1: menu.findItem(R.id.menu_sort_title).setChecked(true); break;
                    case 2: menu.findItem(R.id.menu_sort_author).setChecked(true); break;
                    case 3: menu.findItem(R.id.menu_sort_series).setChecked(true); break;
                    default: menu.findItem(R.id.menu_sort_automatic).setChecked(true); break;
                }
            } else {
                // Alpha 64 dims the sort icon, against 0xff when the menu is enabled.
                mi2.getIcon().setAlpha(64);
                Data.setMenuItemEnabledOrDisabled(mi2,false);
            }
        }
        return true;
    }


    /**
     * Dispatches menu actions. The four sort items share one pattern: they store the new sort
     * order and reload the current book list with the top State's key and id. The new list goes
     * only into the adapter; the top State keeps its older list until onListItemClick next copies
     * the adapter's list into it.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_disconnect) {
            finish();
            return true;
        } else if (itemId == R.id.menu_search) {
            new CheckableExplanationDialog().show(this, R.string.searchHelpTitle, R.string.searchHelpMessage, "cloudSearchHelp", new Runnable() {
                @Override
                public void run() {
                    MainActivityDialogs.showSearchDialog(CloudActivity.this,lastSearchText,lastSearchWasSimple, CloudActivity.this);
                }
            });
        } else if (itemId == R.id.menu_download_all) {
            new DownloadAllAsync().execute();
        } else if (itemId == R.id.menu_settings) {
            Intent intent = new Intent(this, PreferencesCloud.class);
            startActivityForResult(intent, PREFERENCES_ACTIVITY);
        } else if (itemId == R.id.menu_reset_download_dialog) {
            AppSettings.setCsDontShowDownloadOption(this, false);
        } else if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_info) {
            showInfoDialog();
        } else if (itemId == R.id.menu_cloud_choose_items) {
            CAItemSelectorDialogHelpers helpers = new CAItemSelectorDialogHelpers();
            ItemSelectorDialogListManager dlg = new ItemSelectorDialogListManager();
            dlg.showLineItemsSelectionDialog(this, helpers, true, false, false, true, R.string.bookDetailsDialogTitle, R.string.bookDetailsDialogTitle, R.string.cloudSelectItemsHelpMessage);
        } else if (itemId == R.id.menu_cloud_reset) {
            MainActivityDialogs.showAreYouSure(this, R.string.cloudResetConnectionInfoSummary,new Runnable(){
                @Override
                public void run() {
                    cloudProvider.clearConnectionInformation();
                    CalibreDbManager.closeDatabase();
                    CoverDbManager.closeDatabase();
                    FileManager.deleteTree(FileManager.getCloudCachePath(CloudActivity.this));
                    finish();
                }
            });
        } else if (itemId == R.id.menu_sort_automatic) {
            // Automatic sort, stored as 0; the reload below runs only on a book list reached
            // through a column key.
            item.setChecked(true);
            currentSort = 0;
            if (stateStack != null) {
                State state = stateStack.peek();
                if (state.getKey() != null && state.getEntryList().getListType() == EntryList.EntryType.TYPE_BOOK) {
                    try {
                        EntryList entries = CalibreDbManager.getInstance().getAllBooksForItem(state.getKey(), state.getId(), currentSort);
                        adapter = new CloudAdapter(this, entries, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                        setListAdapter(adapter);
                    } catch (Throwable e) {
                        Data.l("gettingAllBooksForItem column= " + state.getKey(), e);
                        Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (itemId == R.id.menu_sort_title) {
            item.setChecked(true);
            currentSort = 1;
            if (stateStack != null) {
                State state = stateStack.peek();
                if (state.getKey() != null && state.getEntryList().getListType() == EntryList.EntryType.TYPE_BOOK) {
                    try {
                        EntryList entries = CalibreDbManager.getInstance().getAllBooksForItem(state.getKey(), state.getId(), currentSort);
                        adapter = new CloudAdapter(this, entries, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                        setListAdapter(adapter);
                    } catch (Throwable e) {
                        Data.l("gettingAllBooksForItem column= " + state.getKey(), e);
                        Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else if (itemId == R.id.menu_sort_author) {
            item.setChecked(true);
            currentSort = 2;
            if (stateStack != null) {
                State state = stateStack.peek();
                if (state.getKey() != null && state.getEntryList().getListType() == EntryList.EntryType.TYPE_BOOK) {
                    try {
                        EntryList entries = CalibreDbManager.getInstance().getAllBooksForItem(state.getKey(), state.getId(), currentSort);
                        adapter = new CloudAdapter(this, entries, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                        setListAdapter(adapter);
                    } catch (Throwable e) {
                        Data.l("gettingAllBooksForItem column= " + state.getKey(), e);
                        Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (itemId == R.id.menu_sort_series) {
            item.setChecked(true);
            currentSort = 3;
            if (stateStack != null) {
                State state = stateStack.peek();
                if (state.getKey() != null && state.getEntryList().getListType() == EntryList.EntryType.TYPE_BOOK) {
                    try {
                        EntryList entries = CalibreDbManager.getInstance().getAllBooksForItem(state.getKey(), state.getId(), currentSort);
                        adapter = new CloudAdapter(this, entries, CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
                        setListAdapter(adapter);
                    } catch (Throwable e) {
                        Data.l("gettingAllBooksForItem column= " + state.getKey(), e);
                        Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (item.getItemId() < 100) {
            // Item 1 asks for confirmation and then opens the folder navigator; any other submenu
            // item uses its title as the library path to connect to.
            if (item.getItemId() == 1) {
                new CheckableExplanationDialog().show(this,R.string.areYouSure,R.string.cloudResetLibraryHelp,"cloudChangeLibrary",
                        new Runnable() {
                    @Override
                    public void run() {
                        changeLibrary(null);
                    }
                });
            } else {
                changeLibrary(item.getTitle().toString());
            }
        }
        // Runs after every selection so enabled and checked states reflect the new sort order or
        // level.
        invalidateOptionsMenu();
        return true;
    }

    /**
     * Closes both databases and shows an empty list before switching. A null path clears the
     * stored library path and opens the folder navigator; any other path is connected in the
     * background.
     */
    private void changeLibrary(String path) {
        CalibreDbManager.closeDatabase();
        CoverDbManager.closeDatabase();
        // Placeholder list so the screen does not show rows from the closed library while
        // connecting.
        adapter = new CloudAdapter(this,new EntryList(0), CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
        setListAdapter(adapter);
        if (path == null) {
            cloudProvider.setLibraryPath(null);
            startFolderNavigator();
        } else {
            new InitialConnecter(path).execute();
        }
    }

    /**
     * The second header line appears only while a search is active, showing the search text and
     * the match count; for a count of 1 bookOrBooks picks the singular word. It needs a
     * CalibreDbManager instance.
     */
    void setHeaderText(String text) {
        headerSearchTextView.setVisibility(View.VISIBLE);
        if (CalibreDbManager.getInstance().isSearchActive()) {
            headerSearchTextView.setVisibility(View.VISIBLE);
            int count = CalibreDbManager.getInstance().getSearchCount();
            headerSearchTextView.setText(Data.formatString(getString(R.string.searchHeaderLine), lastSearchText, count, bookOrBooks(this, count)));
        } else
            headerSearchTextView.setVisibility(View.GONE);
        headerTextView.setText(text);
    }

    /**
     * Returns the singular string for a count of exactly 1 and the plural one otherwise, including
     * 0.
     */
    public static String bookOrBooks(Context context, int count) {
        return context.getString(count == 1 ? R.string.book : R.string.books);
    }

    /**
     * Builds the list header with the user's font size and makes a tap on it open search help and
     * then the search dialog, as the Search menu item does.
     */
    private void addHeaderView() {
        // Add header view.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, because ListView.addHeaderView sets the header's layout
        // parameters itself.
        View header = inflater.inflate(R.layout.cloud_header, null);
        FontSizeControl.setFontSize(header, AppSettings.getFontSize(this, 0));
        headerTextView = (TextView) header.findViewById(R.id.cloudHeaderText1);
        headerSearchTextView = (TextView) header.findViewById(R.id.cloudHeaderText2);
        headerTextView.setText(R.string.cloudIndexOfCloudCalibreLibrary);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CheckableExplanationDialog().show(CloudActivity.this, R.string.searchHelpTitle, R.string.searchHelpMessage, "cloudSearchHelp", new Runnable() {
                    @Override
                    public void run() {
                        MainActivityDialogs.showSearchDialog(CloudActivity.this,lastSearchText,lastSearchWasSimple, CloudActivity.this);
                    }
                });
            }
        });
        // From here on, list row 0 is this header, which shifts every entry position by one.
        getListView().addHeaderView(header);
    }

    /**
     * Reads the adapter back from the list, so the row redraw reaches whatever adapter is on
     * screen now.
     */
    public void queuedBookDownloadStarted() {
        adapter = (CloudAdapter) getListAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * The OR keeps the flag true once any download succeeds, so finish returns result 1 even if
     * later downloads fail.
     */
    public void queuedBookDownloaded(DownloadQueueElement dqe, int reason) {
        haveDownloadedAtLeastOneBook = haveDownloadedAtLeastOneBook || reason == DOWNLOAD_OK;
        if (reason == DOWNLOAD_FAILED) {
            Data.l(14,"Cloud: download failed: %s", dqe.getPrimaryLine());
            Toast.makeText(this, Data.formatString(getString(R.string.cloudCannotSaveBook), dqe.getPrimaryLine()), Toast.LENGTH_LONG).show();
        } else if (reason == DOWNLOAD_LIMIT_EXCEEDED) {
            Data.l(14,"Cloud: download limit: %s", dqe.getPrimaryLine());
            Toast.makeText(this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
        } else if (reason == DOWNLOAD_NO_FORMAT) {
            Data.l(14,"Cloud: download no format: %s", dqe.getPrimaryLine());
            Toast.makeText(this, Data.formatString(getString(R.string.doesNotHaveAnAcceptableFormat), dqe.getPrimaryLine()), Toast.LENGTH_LONG).show();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false while no queue exists, which happens before the first onResume.
     */
    public boolean idInDownloadQueue(int id) {
        if (downloadQueue == null)
            return false;
        return downloadQueue.idInDownloadQueue(id);
    }

    public boolean idDownloading(int id) {
        return downloadQueue != null ? downloadQueue.idDownloading(id) : false;
    }

    /**
     * Does the same teardown as the reset menu item: forgets the connection, closes both
     * databases, deletes the cache folder and finishes.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("CakibreAndroid", "Got message: " + intent.getStringExtra("message"));
            cloudProvider.clearConnectionInformation();
            CalibreDbManager.closeDatabase();
            CoverDbManager.closeDatabase();
            FileManager.deleteTree(FileManager.getCloudCachePath(CloudActivity.this));
            CloudActivity.this.finish();
        }
    };

    /**
     * Reacts to preference changes while this activity is registered. Display-size and
     * Disconnect-placement changes set both flags so the adapter is rebuilt on return and the
     * caller receives result 2. Orientation lock and page buttons take effect immediately.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(getString(R.string.pref_sizeBoldLine)) ||
                    key.equals(getString(R.string.pref_sizeNormalLine)) ||
                    key.equals(getString(R.string.pref_thumbnailSize)) ||
                    key.equals(getString(R.string.pref_disconnectOffActionBar))) {
                somePreferenceChanged = true;
                returnResultPreferenceChanged = true;
            } else if (key.equals(getString(R.string.pref_orientationLock))) {
                Data.checkOrientationLock(CloudActivity.this);
            } else if (key.equals(getString(R.string.pref_showPageButtons))) {
                showHidePageButtons();
            }
        }
    };

    /**
     * Long presses on non-book lists try a category search; on book lists they queue the book and
     * report whether the press was consumed.
     */
    class LongPressListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the item through the ListView's own adapter, whose positions count the header
            // row the same way the click position does.
            Entry e = (Entry) ((ListView)parent).getAdapter().getItem(position);
            if (adapter.getEntryListType() != EntryList.EntryType.TYPE_BOOK) {
                attemptLongClickSearch(position,e);
                return true;
            }
            return queueBookForDownload(e);
        }
    }

    /**
     * Only category values can be searched. The dialog runs a matching or a not-matching search on
     * the value's column and id, stores the equivalent query text for the header, and rebuilds the
     * stack from the top level.
     */
    public void attemptLongClickSearch(
            final int position, final Entry e) {
        Data.l(14,"onItemLongClick: position=%d, mode=%s", position, adapter.getEntryListType().name());
        exitOnBackTap = false;
        // Other list types show a toast, since only a category value has an item key and id to
        // search on.
        if (adapter.getEntryListType() != EntryList.EntryType.TYPE_CATEGORY_VALUE) {
            Toast.makeText(this, R.string.cannotLongPressSearch, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder bld = Data.getBuilder(this);
            bld.setTitle(R.string.search);
            bld.setMessage(getString(R.string.howToSearchText));
            // Search matching books; for a column key "authors" and value "Smith" the recorded
            // text is authors:"=Smith".
            bld.setPositiveButton(R.string.searchMatching, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CalibreDbManager.getInstance().doDatabaseSearch(e.getItemKey(), e.getItemId(), true);
                    // The first format argument is the prefix; the neutral button below passes
                    // "not " to give not authors:"=Smith".
                    lastSearchText = Data.formatString("%s%s:\"=%s\"","",e.getItemKey(), e.getPrimaryLine());
                    initializeState();
                }
            });
            bld.setNeutralButton(R.string.searchNotMatching, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CalibreDbManager.getInstance().doDatabaseSearch(e.getItemKey(), e.getItemId(), false);
                    lastSearchText = Data.formatString("%s%s:\"=%s\"","not ",e.getItemKey(), e.getPrimaryLine());
                    initializeState();
                }
            });
            bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });
            // Cancel does nothing but close the dialog.
            bld.show();
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, for non-book lists, books already on the
     * device, a missing queue or a book already queued; otherwise it queues the book and redraws
     * the rows.
     */
    private boolean queueBookForDownload(Entry e) {
        if (e==null || adapter.getEntryListType() != EntryList.EntryType.TYPE_BOOK || e.isOnDevice())
            return false;
        // The duplicate check stops one book from being queued twice.
        if (downloadQueue==null || downloadQueue.idInDownloadQueue(e.getItemId()))
            return false;
        downloadQueue.enqueue(new DownloadQueueElement(e.getItemId(),e.getPrimaryLine()));
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Shown by finish while downloads run. Disconnect stops the queue thread and finishes; Cancel
     * keeps the activity open.
     */
    public void onQuitWhileDownloadsQueued() {
        AlertDialog.Builder bld = Data.getBuilder(this);
        bld.setTitle(R.string.downloadsInProgress);
        bld.setMessage(getString(R.string.queuedDownloadsNotFinished));
        bld.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (downloadQueue != null) {
                    downloadQueue.stopThread();
                }
                finish();
            }
        });
        bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        // A BadTokenException, thrown when the window is gone, is ignored so no dialog appears.
        try {
            bld.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    /**
     * Shows provider name, library path, total book count and the last update time, formatted as
     * date then time in the device's formats.
     */
    public void showInfoDialog() {
        AlertDialog.Builder abld = Data.getBuilder(this);
        abld.setTitle(R.string.cloudLibraryInformationTitle);
        try {

            // Any exception while building the message, including one from the database, replaces
            // it with a generic error text.
            Date d = cloudProvider.getLastUpdated();
            abld.setMessage(Data.formatString(
                    getString(R.string.cloudLibraryInformationMessage),
                            cloudProvider.getProviderName(),
                            cloudProvider.getLibraryPath(),
                            CalibreDbManager.getInstance().getAllBooks().size(),
                    DateFormat.getDateFormat(this).format(d) + " " + DateFormat.getTimeFormat(this).format(d)
            ));
        } catch (Throwable e) {
            abld.setMessage(R.string.somethingHasGoneWrong);
        }
        abld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        try {
            abld.show();
        } catch (WindowManager.BadTokenException e) {
            Data.l("showInfoDialog went away", e);
        }
    }

    /**
     * Shows the provider error text; pressing OK starts the login sequence, closes both databases,
     * deletes the cache folder and finishes.
     */
    public void showNotAuthenticatedDialog(String error) {
        AlertDialog.Builder abld = Data.getBuilder(this);
        abld.setTitle(R.string.cloudInternalError);
        abld.setMessage(getString(R.string.cloudCannotTalkToProvider) + " (" + error + ")");
        abld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                loginToProvider();
                CalibreDbManager.closeDatabase();
                CoverDbManager.closeDatabase();
                FileManager.deleteTree(FileManager.getCloudCachePath(CloudActivity.this));
                finish();
            }
        });
        try {
            abld.show();
        } catch (WindowManager.BadTokenException e) {
            Data.l("showNotAuthenticatedDialog went away", e);
        }
    }

    /**
     * When the user chose before not to be asked, goes straight to the metadata screen. Otherwise
     * it offers Show Metadata, Download and Cancel, and the checkbox state is saved only by the
     * first two.
     */
    public void onBookPress(final View v, final Entry e, final int position) {
        if (AppSettings.getCsDontShowDownloadOption(this)) {
            showBookMetadata(v, e, position);
            return;
        }
        // Let the user choose between downloading the book and showing its metadata
        AlertDialog.Builder bld = Data.getBuilder(this);
        bld.setTitle(R.string.downloadOrShow);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.queue_or_display_metadata, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.showMetadataDirectlyCheckbox);
        Data.setCheckboxTextColor(this, cb);
        bld.setView(view);
        // Saving the checkbox here makes later taps skip the dialog and open metadata directly.
        bld.setPositiveButton(R.string.showMetadata, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setCsDontShowDownloadOption(CloudActivity.this, cb.isChecked());
                showBookMetadata(v, e, position);
            }
        });
        bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        // Download also saves the checkbox, and the next tap then skips the dialog and shows
        // metadata.
        bld.setNeutralButton(R.string.download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setCsDontShowDownloadOption(CloudActivity.this, cb.isChecked());
                queueBookForDownload(e);
            }
        });
        try {
            bld.show();
        } catch (WindowManager.BadTokenException ex) {
        }
    }

    /**
     * Async task to connect to the library.
     */
    private class InitialConnecter extends AsyncTask<Void, String, Integer> implements CloudAPI.CloudProgressReporter {
        /**
         * Result codes returned by doInBackground and handled in onPostExecute.
         */
        private final int SUCCESS = 1;
        private final int NO_DATABASE = 2;
        private final int NO_ROOT = 3;
        private final int ERROR_MESSAGE = 4;
        private String libraryPath;
        private String errorMessage;

        public InitialConnecter(String libraryPath) {
            this.libraryPath = libraryPath;
        }

        /**
         * Runs on the main thread before the download; both databases are closed so the local
         * metadata file can be replaced.
         */
        @Override
        protected void onPreExecute() {
            startupProgressTextView.setText(getString(R.string.checkingCalibreDb));
            CalibreDbManager.closeDatabase();
            CoverDbManager.closeDatabase();
        }

        /**
         * Called by the provider during the download; publishProgress passes the text to
         * onProgressUpdate on the main thread.
         */
        @Override
        public void reportProgress(String progress, int dontuseitnow) {
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            startupProgressTextView.setVisibility(View.VISIBLE);
            startupProgressTextView.setText(values[0]);
        }

        /**
         * Makes at most two attempts. Each attempt checks the provider root, stores the library
         * path, downloads metadata.db into the local library folder and checks that
         * CalibreDbManager can open it. If the download fails but the database opens, the loop
         * stops with ERROR_MESSAGE; if opening throws, the second attempt runs.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int status = ERROR_MESSAGE;
            // For example, when the first download fails and opening throws, the second attempt
            // resets errorMessage, and a clean second attempt yields SUCCESS.
            for (int tries = 0; tries < 2; tries++) {
                try {
                    // A missing or unreachable root ends the task at once with NO_ROOT.
                    if (!cloudProvider.fileExists("/"))
                        return NO_ROOT;
                } catch (Throwable e) {
                    return NO_ROOT;
                }
                cloudProvider.setLibraryPath(libraryPath);
                errorMessage=null;
                try {
                    // A missing metadata file on the provider returns NO_DATABASE without
                    // retrying.
                    cloudProvider.getMetadataDb(CalibreDbManager.getDbFile(cloudProvider.getLocalLibraryPath()), this);
                } catch (CloudAPI.NoSuchFileException e) {
                    status = NO_DATABASE;
                    return status;
                } catch (Throwable e) {
                    // Other download errors keep their message, which decides between SUCCESS and
                    // ERROR_MESSAGE after the loop.
                    Data.l("Exception in cloud InitialConnecter",e);
                    errorMessage=e.getMessage();
                }
                // When the file cannot be opened as a database it is deleted so it is not opened
                // again, and NO_DATABASE is returned.
                try {
                    if (CalibreDbManager.getInstance()==null) {
                        status = NO_DATABASE;
                        CalibreDbManager.getDbFile(cloudProvider.getLocalLibraryPath()).delete();
                        return status;
                    }
                    // A database that opens ends the retries; status is then set from
                    // errorMessage.
                    break;
                }
                catch (Throwable e) {
                    Data.l("Metadata.db could not be opened", e);
                }
            }
            // Status stays ERROR_MESSAGE when the last attempt recorded an error message.
            if (errorMessage==null)
                status = SUCCESS;
            return status;
        }

        /**
         * Runs on the main thread and turns the status into screen changes: a new top level, the
         * corrupted-library path, or an error dialog.
         */
        @Override
        protected void onPostExecute(Integer status) {
            startupProgressTextView.setVisibility(View.GONE);
            switch (status) {
                // The instance is checked again here, since the database could be opened in the
                // background but not now.
                case SUCCESS:
                    try {
                        if (CalibreDbManager.getInstance() == null) {
                            noMetadataDbError();
                            return;
                        }
                        // hadOpenDatabase is set only after initializeState succeeds, so a failure
                        // here is handled as a corrupted library.
                        initializeState();
                        hadOpenDatabase = true;
                    } catch (Throwable e) {
                        Data.l("Failed to reopen database!", e);
                        noMetadataDbError();
                    }
                    break;
                // Covers a missing metadata file and one that could not be opened.
                case NO_DATABASE:
                    noMetadataDbError();
                    break;
                case NO_ROOT:
                    showNotAuthenticatedDialog("No root folder available");
                    break;
                // For the provider whose simple name equals the value below, a fresh connecter is
                // started with the library path that doInBackground stored; other providers show
                // the error dialog.
                case ERROR_MESSAGE:
                    Data.l(10,"Cloud: onPostExecute: status ERROR_MESSAGE");
                    if (cloudProvider.getSimpleProviderName().equals("Box")) { // try Box workaround
                        new InitialConnecter(cloudProvider.getLibraryPath()).execute();
                    } else {
                        showNotAuthenticatedDialog("Error :" + errorMessage);
                    }
                    break;
            }
        }

        /**
         * Closes both databases, deletes the cache folder, removes the library from the opened
         * list, clears the stored path and opens the folder navigator so the user can pick another
         * library.
         */
        private void noMetadataDbError() {
            CalibreDbManager.closeDatabase();
            CoverDbManager.closeDatabase();
            Toast.makeText(CloudActivity.this, R.string.cloudDbCorrupted, Toast.LENGTH_LONG).show();
            if (cloudProvider.getLocalLibraryPath() != null)
                FileManager.deleteTree(FileManager.getCloudCachePath(CCApplication.getAppContext()));
            // The library path is still the failed one here, so it is removed from the submenu
            // list before being cleared.
            cloudProvider.removeFromLibrariesOpened(cloudProvider.getLibraryPath());
            cloudProvider.setLibraryPath(null);
            startFolderNavigator();
        }


    }

    /**
     * Collects the ids and titles of the list on screen in the background, then queues them on the
     * main thread, asking first when there are more than ten.
     */
    class DownloadAllAsync extends AsyncTask<Void, Void, Boolean> {
        ArrayList<Integer> ids;
        ArrayList<String> titles;
        @Override
        protected Boolean doInBackground(Void... args) {
            // Fresh lists on each run, so a second Download All does not add ids twice.
            ids = new ArrayList<>();
            titles = new ArrayList<>();
            try {
                for (Entry entry : adapter.getEntryList()) {
                    ids.add(entry.getItemId());
                    titles.add(entry.getPrimaryLine());
                }
                return true;
            } catch (Throwable e) {
                Data.l("cloud downloadAll queuing", e);
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // For example, 10 books are queued at once, while 12 open a confirmation dialog
                // that shows 12.
                if (ids.size() <= 10) {
                    enqueueBooks();
                } else {
                    moreThanTenBooksQueuedDialog(ids.size());
                }
            }
        }

        /**
         * Skips books whose UUID matches a book already in the local library through
         * MetadataManager, and queues the rest; any failure stops the loop and shows a toast.
         */
        private void enqueueBooks() {
            try {
                for (int i = 0; i < ids.size(); i++) {
                    int id = ids.get(i);
                    // A book counts as on the device when at least one local book has its UUID.
                    if (MetadataManager.getInstance().getBooksWithUUID(CalibreDbManager.getInstance().getUUID(ids.get(i))).size() > 0) {
                        Data.l(14,"Cloud: enqueing book already on device: %d %s", id, titles.get(i));
                    } else {
                        Data.l(14,"Cloud: enqueing book %d %s", ids.get(i), titles.get(i));
                        downloadQueue.enqueue(new DownloadQueueElement(ids.get(i), titles.get(i)));
                    }
                }
            } catch (Throwable e) {
                Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                Data.l("menu_download_all",e);
            }
        }
        /**
         * Confirmation for large batches; Yes runs enqueueBooks with the ids collected in the
         * background, and Cancel queues nothing.
         */
        public void moreThanTenBooksQueuedDialog(int count) {
            AlertDialog.Builder bld = Data.getBuilder(CloudActivity.this);
            bld.setTitle(R.string.downloadAll);
            bld.setMessage(String.format(getString(R.string.downloadAllMoreThanTen), count));
            bld.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enqueueBooks();
                }
            });
            bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });
            try {
                bld.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }
    }

    /**
     * Connects the item selector dialog to the cloud top-level list settings.
     */
    public class CAItemSelectorDialogHelpers implements  ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        /**
         * Fills the key to display-name map from the database's top-level items, and the checked
         * and all-items lists from saved settings.
         */
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> checkedItems, ArrayList<String> allItems, LinkedHashMap<String, String> items) {
            EntryList eList = CalibreDbManager.getInstance().getTopLevelItems(true);
            for (Entry ent : eList) {
                items.put(ent.getItemKey(), ent.getPrimaryLine());
            }
            checkedItems.addAll(AppSettings.getCloudTopLevelSelectedItems(CloudActivity.this));
            allItems.addAll(AppSettings.getCloudTopLevelAllItems(CloudActivity.this));
        }

        /**
         * Saves the hiddenCustomColumns argument as the all-items setting and checkedItems as the
         * selected setting, then rebuilds the top level so the change shows at once.
         */
        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> checkedItems, ArrayList<String> notShowingItems, ArrayList<String> hiddenCustomColumns) {
            AppSettings.setCloudTopLevelAllItems(CloudActivity.this,hiddenCustomColumns);
            AppSettings.setCloudTopLevelSelectedItems(CloudActivity.this,checkedItems);
            initializeState();
        }
    }

    /**
     * Receives the result of a folder listing: an array of folders, or null with an error message.
     */
    public interface NavigatorCallbacks {
        public void setFolderList(CloudAPI.FolderInfo[] folders, String message);
    }

    /**
     * Lists the provider's folders at one path in the background and hands the result to the
     * callbacks on the main thread.
     */
    private class FolderGetter extends AsyncTask<Void,Void,ArrayList<CloudAPI.FolderInfo>> {
        NavigatorCallbacks callbacks;
        String path;
        String exceptionMessage;

        public FolderGetter(String path, NavigatorCallbacks callbacks) {
            this.callbacks=callbacks;
            this.path=path;
        }

        /**
         * Returns null after any exception, keeping its message for onPostExecute.
         */
        @Override
        protected ArrayList<CloudAPI.FolderInfo> doInBackground(Void... param) {
            try {
                return cloudProvider.getFoldersAt(path);
            } catch (Throwable t) {
                Data.l("FolderGetter doInBackground", t);
                exceptionMessage = t.getMessage();
            }
            return null;
        }

        /**
         * Converts the list to an array for the adapter, or passes null with the stored message
         * when listing failed.
         */
        @Override
        protected void onPostExecute(ArrayList<CloudAPI.FolderInfo> result) {
            if (result == null) {
                callbacks.setFolderList(null, exceptionMessage);
            } else {
                callbacks.setFolderList(result.toArray(new CloudAPI.FolderInfo[result.size()]), null);
            }
        }
    }

    /**
     * Lets the user pick a library folder. For the provider named "LocalLibrary" on devices where
     * Data.isNougatOrHigher() holds, the system folder chooser opens instead, and its result
     * arrives through onActivityResult. Otherwise a dialog lists folders from "/", and tapping a
     * row marked as a library connects to it.
     */
    protected void startFolderNavigator() {
        startupProgressTextView.setVisibility(View.GONE);
        // This provider reads local storage, so the system chooser is used instead of listing
        // folders through the provider.
        if (cloudProvider.getSimpleProviderName().equals("LocalLibrary") && Data.isNougatOrHigher()) {
            StorageAccessFrameworkUtils.OpenLollipopChooser(this,"");
            return;
        }
        AlertDialog.Builder builder = Data.getBuilder(this);
        builder.setTitle(R.string.cloudChooseCalibreLibrary);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.cloud_folder_navigator, null);
        builder.setView(view);
        final ListView listView = (ListView) view.findViewById(R.id.cloudFolderNavigatorListView);
        final ProgressBar busyView = (ProgressBar) view.findViewById(R.id.cloudFolderNavigatorBusy);
        final TextView currentPathView = (TextView) view.findViewById(R.id.cloudFolderNavigatorCurrentPath);
        // A failed listing shows the not-authenticated dialog; a successful one replaces the list
        // and hides the progress bar.
        class CallBacks implements NavigatorCallbacks {
            @Override
            public void setFolderList(CloudAPI.FolderInfo[] folders, String message) {
                if (folders == null) {
                    showNotAuthenticatedDialog(message);
                } else {
                    CloudFolderNavigatorAdapter adapter = new CloudFolderNavigatorAdapter(CloudActivity.this, R.layout.cloud_folder_navigator_row, folders);
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                    busyView.setVisibility(View.GONE);
                }
            }
        }
        CallBacks callbacks = new CallBacks();

        // Cancel finishes the activity, since nothing is open to browse without a library.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The Back button gets its real listener in onShow, because a listener set through the
        // builder would also dismiss the dialog.
        builder.setNeutralButton(R.string.back,null);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        // Each tap appends the row's folder name to currentPath before deciding between connecting
        // and descending.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String path = ((TextView)view.findViewById(R.id.cloudFolderRowText)).getText().toString();
                    // Library rows are those whose check mark CloudFolderNavigatorAdapter made
                    // visible.
                    boolean checked = view.findViewById(R.id.cloudFolderRowCheck).getVisibility()==View.VISIBLE;
                    // For example, at "/Books" tapping "Calibre" makes currentPath
                    // "/Books/Calibre".
                    currentPath = new File(currentPath, path);
                    // A library row connects to the joined path and closes the dialog; other rows
                    // hide the list, show the progress bar and list the subfolders.
                    if (checked) {
                        startupProgressTextView.setVisibility(View.GONE);
                        path = currentPath.getPath();
                        Data.l(14,"selected library path '%s'", path);
                        new InitialConnecter(path).execute();
                        dialog.cancel();
                    } else {
                        listView.setVisibility(View.GONE);
                        busyView.setVisibility(View.VISIBLE);
                        getListOfFolders(currentPath.getPath(), callbacks);
                        currentPathView.setText(currentPath.getPath());
                    }
                } catch (Throwable e) {
                    Data.l("Cloud setOnItemClickListener",e);
                }
            }
        });
        // Buttons exist only once the dialog is shown, so the neutral button's listener is
        // replaced here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog2) {

                Button b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Moves up one folder; getParentFile returns null at the root, so
                        // currentPath falls back to "/".
                        currentPath = currentPath.getParentFile();
                        if (currentPath == null)
                            currentPath = new File("/");
                        listView.setVisibility(View.GONE);
                        busyView.setVisibility(View.VISIBLE);
                        getListOfFolders(currentPath.getPath(), callbacks);
                        currentPathView.setText(currentPath.getPath());
                    }

                });
            }
        });
        // Errors while opening are only logged, so the activity stays with no dialog.
        try {
            Data.l(14,"Opening folder browser");
            dialog.show();
            currentPathIsLibrary=false;
            // Browsing always starts at the provider root.
            currentPath = new File("/");
            getListOfFolders(currentPath.getPath(), callbacks);
        } catch (Throwable t) {
            Data.l("startFolderNavigator",t);
        }
    }

    /**
     * Shows folder names and a check mark on library folders; a new row is inflated for each call.
     */
    public class CloudFolderNavigatorAdapter extends ArrayAdapter<CloudAPI.FolderInfo> {

        public CloudFolderNavigatorAdapter(Context context, int resource, CloudAPI.FolderInfo[] folders) {
            super(context, resource, folders);
        }

        /**
         * INVISIBLE rather than GONE keeps the row layout the same for both kinds of folders, and
         * the click listener reads this visibility back.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(CloudActivity.this);
            View view = inflater.inflate(R.layout.cloud_folder_navigator_row, null);
            CloudAPI.FolderInfo folder = getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.cloudFolderRowText);
            View checkView = view.findViewById(R.id.cloudFolderRowCheck);
            textView.setText(folder.folderName);
            if (folder.isLibrary)
                checkView.setVisibility(View.VISIBLE);
            else
                checkView.setVisibility(View.INVISIBLE);
            return view;
        }
    }

    /**
     * currentPath is the folder shown in the navigator, shared between its click listener and the
     * Back button listener.
     */
    boolean currentPathIsLibrary;
    File currentPath;

    /**
     * Starts a FolderGetter, which reports back through callbacks on the main thread.
     */
    protected void getListOfFolders(String path, NavigatorCallbacks callbacks) {
        new FolderGetter(path,callbacks).execute();
    }

    /**
     * Reloads every level's list from the database after a search is cleared, working from the
     * bottom State to the top, then shows the top State's list from its first row. Positions in
     * the parent States are corrected so that each one points at the same group or value in the
     * reloaded list.
     */
    private void setDisplayFromState() {
        String itemKey;
        EntryList fullColumnList = null, fullFirstList = null;
        State lastState = stateStack.peek();
        // Walking from the bottom lets each level use fullColumnList and fullFirstList prepared by
        // the level above it.
        for (int i = 0; i < stateStack.size(); ++i) {
            State state = stateStack.get(i);
            EntryList.EntryType type = state.getEntryList().getListType();
            switch (type) {
                case TYPE_TOP:
                    state.setEntryList(CalibreDbManager.getInstance().getTopLevelItems(false));
                    break;
                // Queries the column with a count of 9999999 where onListItemClick passes the
                // first-letters setting, and keeps the old list to find the selected group again.
                case TYPE_FIRST_LETTER:
                    fullColumnList = CalibreDbManager.getInstance().getSecondLevelItems(state.getKey(), state.getHeaderText(), 9999999);
                    fullFirstList = state.getEntryList();
                    state.setEntryList(fullColumnList);
                    setHeaderText(state.getHeaderText());
                    break;
                // Without a first-letter level above, the values are queried with a count of 0 and
                // the position is reset to the first row.
                case TYPE_CATEGORY_VALUE:
                    if (fullColumnList == null) {
                        state.setEntryList(CalibreDbManager.getInstance().getSecondLevelItems(state.getKey(), state.getHeaderText(),0));
                        fullFirstList = state.getEntryList();
                        state.setPosition(0);
                    } else if (fullFirstList != null) {
                        // Finds the group with the same key in the reloaded column list, uses its
                        // sublist, and moves the parent State's position to that group.
                        itemKey = fullFirstList.get(state.getPosition()).getItemKey();
                        for (int j = 0; j < fullColumnList.size(); ++j) {
                            if (itemKey.equals(fullColumnList.get(j).getItemKey())) {
                                state.setEntryList((EntryList) fullColumnList.get(j).getSubList());
                                fullFirstList = state.getEntryList();
                                stateStack.get(i-1).setPosition(j);
                                break;
                            }
                        }
                    }
                    // Reset so that the book level below runs its own query.
                    fullColumnList = null;
                    break;
                // Reloads the book list for the stored key and id, then moves the parent State's
                // position to the row whose id equals this State's id.
                case TYPE_BOOK:
                    if (fullColumnList == null) {
                        fullColumnList = CalibreDbManager.getInstance().getBooklistItems(state.getKey(), state.getId(), currentSort, state.getHeaderText());
                        state.setEntryList((EntryList) fullColumnList);
                        state.setPosition(0);
                    }
                    if (fullFirstList != null) {
                        int id = state.getId();
                        for (int j = 0; j < fullFirstList.size(); ++j) {
                            if (id == fullFirstList.get(j).getItemId()) {
                                stateStack.get(i-1).setPosition(j);
                                break;
                            }
                        }
                    }
                    break;
            }
            setHeaderText(state.getHeaderText());
        }
        // Shows the top State's list, when it has one, from its first row.
        if (lastState.getEntryList() != null) {
            adapter = new CloudAdapter(this, lastState.getEntryList(), CalibreDbManager.getInstance(), CoverDbManager.getInstance(), cloudProvider);
            setListAdapter(adapter);
            getListView().setSelection(0);
        }

    }

    /**
     * An empty query clears an active search and reloads the full library into every level; any
     * failure there shows an error and finishes. A non-empty query is remembered for reopening the
     * dialog and passed to Searcher in lowercase.
     */
    @Override
    public void performSearch(String text, boolean matchAnyWhere) {
        // An empty query when no search is active does nothing.
        if (text.length()==0) {
            try {
                CalibreDbManager db = CalibreDbManager.getInstance();
                if (db.isSearchActive()) {
                    db.clearSearchResults();
                    setDisplayFromState();
                }
            } catch (Throwable e) {
                Data.l("Cloud performSearch", e);
                Toast.makeText(this, R.string.somethingHasGoneWrong,Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Kept so the search dialog reopens with the same text and mode, and so setHeaderText
            // can show the query.
            lastSearchText = text;
            lastSearchWasSimple = matchAnyWhere;
            Searcher.search(this, text.toLowerCase(), matchAnyWhere);
        }
    }

    /**
     * Loads the provider's sign-in page in the layout's WebView, with JavaScript and DOM storage
     * on, and cookies cleared first. When the page redirects to the provider's redirect URI, the
     * URL goes to AuthenticationStep2 and the WebView is hidden. Exceptions are only logged.
     */
    public void loginToProvider() {
        try {
            Data.l(14,"Starting login sequence %s", cloudProvider.getClass().getName());
            WebView webView = (WebView) findViewById(R.id.cloudLoginWebview);
            WebSettings settings = webView.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
            // Removes the "; wv" token that Android WebView adds to its user agent string.
            String newUA = settings.getUserAgentString().replace("; wv", "");
            settings.setUserAgentString(newUA);
            // removeAllCookies exists from API 21; older versions use removeAllCookie, so no
            // earlier session cookies are sent.
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieManager.getInstance().removeAllCookie();
            }
            // haveReceivedAuthCode keeps the WebView hidden after the redirect, even if later
            // pages finish loading.
            webView.setWebViewClient(new WebViewClient() {
                boolean haveReceivedAuthCode = false;
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Data.l(14,"shouldOverrideUrlLoading %s %b", url.replaceAll("=.*$",""), haveReceivedAuthCode);
                    // The log line drops everything from the first '=' on, so query values do not
                    // appear in it. Returning true stops the WebView from loading the redirect URL
                    // itself.
                    if (url.startsWith(cloudProvider.getRedirectUri())) {
                        (new AuthenticationStep2(url)).execute();
                        webView.setVisibility(View.GONE);
                        haveReceivedAuthCode=true;
                        authenticated = true;
                        mustIntializeAfterAuthentication = true;
                        inAuthenticateWebView=false;
                        return true;
                    } else {
                        return false;
                    }
                }

                // The WebView becomes visible only after a page other than the redirect has
                // finished loading, and only before the code is received.
                @Override
                public void onPageFinished(WebView view, String url) {
                    Data.l(14,"onPageFinished %s %b", url.replaceAll("=.*$",""), haveReceivedAuthCode);
                    if (!haveReceivedAuthCode && !url.startsWith(cloudProvider.getRedirectUri()))
                        webView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Data.l(14,"onPageStarted");
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Data.l(14,"onReceivedError");
                }

            });
            // inAuthenticateWebView is set after the page starts loading, so onResume does not
            // show the sign-in dialog over it.
            webView.loadUrl(cloudProvider.getAuthenticationUri());
            inAuthenticateWebView = true;
        } catch (Throwable e) {
            Data.l("loginToProvider",e);
        }
    }

    /**
     * Completes sign-in with the redirect URL off the main thread, then runs
     * onAuthenticationFinished on the main thread.
     */
    private class AuthenticationStep2 extends AsyncTask<Void,Void,Boolean> {
        private String url;

        public AuthenticationStep2(String url) {
            this.url=url;
        }

        /**
         * Any exception from the provider is logged and gives false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                cloudProvider.finishAuthentication(url);
                return true;
            } catch (Throwable e) {
                Data.l("Auth step 2", e);
            }
            return false;
        }

        /**
         * Calls onAuthenticationFinished whatever the result, so the connection steps continue
         * after a failed exchange as well.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            onAuthenticationFinished();
        }
    }
}
