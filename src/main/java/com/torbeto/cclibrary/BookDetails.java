/*
 * Shows the details of one book, chosen by a primary key in the launching intent, and reports the
 * outcome to the caller through the result code and extras built in finish. onCreate reads the
 * intent and builds the Book, then resetView rebuilds the whole layout through BookDetailsBase.
 * resetView runs again after any started activity returns, after the field selector saves, and on
 * resume once onStop has cleared havePainted. Menu actions, the delete dialog and horizontal
 * swipes set flags that finish turns into one result code for the book list, and a category click
 * recorded by BookDetailsBase takes priority over all of them.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PreferencesBookDetails;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialogListManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTestDialog;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BookDetails extends BaseActivity {

    // Views
    BookDetailsBase bookDetails;

    // Intent field in the result
    // Returns the clicked field, i.e. tag, author, etc. Then the
    // value of what was clicked, not used for everything, but
    // used for tags, authors, series, format

    private Book book;

    /**
     * Preferences file that holds the ad counter under the AD_SHOW key.
     */
    private static final String ACCOUNT_PREFS_NAME = "CALIBRE_COMPANION_PREFS";
    private static final String AD_SHOW = "ad";

    // swipe stuff
    private boolean haveSwipe;
    /**
     * True when the fling moved left to right, which finish turns into result code 3; false gives
     * 4.
     */
    private boolean viewPrevious;
    /**
     * Handed to the root scroll view on every resetView, because each rebuild creates new views.
     */
    GestureDetector gestureDetector;

    // Google Books
    Intent uploadToGoogleIntent;

    // variables reference from BookList
    private int bookPosition;
    /**
     * Carried in from the caller and OR-ed into the change flag in finish, so a change reported by
     * an earlier visit is passed back even when this visit changes nothing.
     */
    private boolean somethingChangedBefore;

    // Is the book read or the book deleted such that we need to refresh book list
    private boolean bookRead;
    /**
     * Set only after the book file was deleted in the confirm dialog; finish turns it into result
     * code 1 unless a swipe or category click takes priority.
     */
    private boolean bookDeleted;

    // remember if we have built and painted the view
    private boolean havePainted;

    // detect if we have called the settings, which would mean that the list needs
    // to be redone.
    private boolean haveCalledSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Data.l(13, "BookDetails onCreate");

        // Created before resetView, which attaches it to the root view.
        gestureDetector = new GestureDetector(this,new GestureListener());

        bookRead = false;
        bookDeleted = false;

        // Play with ads
        if (getAdCounter() != 0) {
            // Counts a stored counter down by one for each details screen opened, stopping at
            // zero: a stored 3 becomes 2, and a stored 0 stays 0.
            storeAdCounter(getAdCounter() - 1);
        }

        // Get the intent that got us here
        Intent intent = getIntent();

        // Save variables that are referenced from BookList
        bookPosition = intent.getIntExtra("com.torbeto.cclibrary.bookListPosition", -1);
        // Defaults to false when the caller did not pass it.
        somethingChangedBefore = intent.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false);

        // Check for being called in order to display the details for a specific book
        long priKey = intent.getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1);
        // -1 is the default for a missing extra. In that case finish runs with book and
        // bookDetails both null, so the caller gets key -1, no category and result -1.
        if (priKey == -1) {
            Data.l(13, "BookDetails failed to get priKey from intent");
            Toast.makeText(this, R.string.errorRetrievingBookBetails, Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            Data.l(13, "BookDetails onCreate priKey=%d", priKey);
            book = new Book(priKey);
        }
        // Cleared first so that havePainted only ends up true if resetView gets through the whole
        // build.
        havePainted = false;
        resetView();

        CCAnalytics.logStringValue("Book Details", "Book Details Main");

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Shall be offer the opportunity to show the same data on Google Books?
        // The next call makes sure that uploadToGoogleIntent is null if not
        uploadToGoogleIntent = FileManager.getGoogleBooksIntent(this, book);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.book_details, menu);

        // The Google Books item stays visible only when onCreate found an intent for it.
        // invalidateOptionsMenu in resetView re-runs this check.
        if (uploadToGoogleIntent == null) {
            menu.findItem(R.id.menu_googleBooks).setVisible(false);
        }

        // Kindle devices lose both the shortcut item and the widget removal item.
        if (Data.isKindleDevice()) {
            menu.findItem(R.id.menu_addShortcut).setVisible(false);
            menu.findItem(R.id.menu_removeFromHomeScreenWidgets).setVisible(false);
        }

        // The template tester item is enabled only while the CC file template setting is on.
        Data.setMenuItemEnabledOrDisabled(menu.findItem(R.id.menu_template_tester),
                AppSettings.getUseCCFileTemplate(this));

        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds only after onStop has cleared havePainted. A resume without a stop keeps the
        // current view, while coming back from a stopped state repaints with fresh data.
        if(!havePainted)
            resetView();

    }

    @Override
    protected void onStop(){
        super.onStop();
        // Makes the next onResume rebuild the view.
        havePainted = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Data.l(13, "BookDetails onActivityResult");
        // Any returning activity, whatever its request or result code, triggers a full rebuild.
        // This is how changes made in the settings screen show up here.
        resetView();
   }

    // view and variable init. We need to call this for settings and so on.
    public void resetView()  {
        // setContentView replaces the old layout, so a new BookDetailsBase has to bind to the new
        // views. Any failure shows a toast and finishes with bookDetails set to null, so no change
        // or category click is reported.
        try {
            setContentView(R.layout.book_details);
            invalidateOptionsMenu();

            InterceptingScrollView root = (InterceptingScrollView)
                    (bookDetails = new BookDetailsBase(this)).findViews();
            root.setGestureDetector(gestureDetector);
            bookDetails.fillInBookDetails(book);
            // Each successful paint calls setDateAccessed for this book.
            MetadataManager.getInstance().setDateAccessed(book.getPriKey(), null);
            havePainted = true;
        }
        catch (Throwable t) {
            Toast.makeText(this, R.string.errorRetrievingBookBetails, Toast.LENGTH_LONG).show();
            Data.l("Error book details", t);
            bookDetails = null;
            finish();
        }
    }

    /**
     * Asks the launcher, through the install-shortcut broadcast, for a home screen shortcut. The
     * shortcut opens OpenBookActivity with the book's primary key under the extra
     * "<package>.prikey", is labelled with the title and uses the widget-sized cover as its icon.
     */
    private void addShortcut ()
    {
        Intent shortcutIntent = new Intent(getApplicationContext(), OpenBookActivity.class);
        shortcutIntent.putExtra(getPackageName() + ".prikey", book.getPriKey());
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, book.getTitle());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,book.getCoverForWidget(this, true));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to return true, so the item counts as handled even for ids
        // not listed here.
        int id = item.getItemId();
        if (id == R.id.menu_openBook) {
            FileManager.openBook(this, book.getLpath(), "Read From Main Details");
            // Set as soon as the open is requested, whether or not a reader actually starts, which
            // leads to result code 6 unless a higher-priority outcome applies.
            bookRead = true;
        } else if (id == R.id.menu_deleteBook) {
            // While connected, deleting first goes through a dialog that offers to disconnect.
            if (Communicator.getInstance().isConnected())
                cantDeleteWhenConnected();
            else
                createDeleteDialog();
        } else if (id == R.id.menu_settings) {
            Intent i = new Intent(this, PreferencesBookDetails.class);
            startActivityForResult(i, 0);
            // Makes finish return code 2 unless a swipe or deletion takes priority.
            haveCalledSettings = true;
        } else if (id == android.R.id.home) {
            // The user pushed the "Back" arrow in the action bar.
            // Call onBackPressed(), which will return a sensible result if the back button
            // was pushed or the home button was pushed.
            onBackPressed();
        } else if (id == R.id.menu_googleBooks) {
            // Checked again here even though onCreateOptionsMenu hides the item when the intent is
            // null.
            if (uploadToGoogleIntent != null) {
                try
                {
                    Data.l(13, "Attempting to upload to Google Books");
                    startActivity(uploadToGoogleIntent);
                }
                catch (Throwable t)
                {
                    Data.l("Exception starting upload to google", t);
                }
            }
        } else if (id == R.id.menu_sendBookToApp) {
            try {
                FileManager.sendBookSomewhere(this, book);
            }
            catch (Throwable t)
            {
                Data.l("Exception starting SEND intent", t);
            }
        } else if (id == R.id.menu_choose_book_details_items) {
            // The helper supplies the current field lists to the selection dialog and saves the
            // user's choice afterwards.
            BDItemSelectorDialogHelpers s = new BDItemSelectorDialogHelpers();
            (new ItemSelectorDialogListManager()).showLineItemsSelectionDialog(
                    this, s, true, false, false, true,
                    R.string.bookDetailsDialogTitle, R.string.bookDetailsDialogHelpTitle, R.string.bookDetailsDialogHelpMessage);
        } else if (id == R.id.menu_addShortcut) {
            addShortcut();
        } else if (id == R.id.menu_removeFromHomeScreenWidgets) {
            AppSettings.removeFromBooksOpenedByReader(this, book.getPriKey());
            UpdateReaderWidgets.updateReaderWidgets(this);
        } else if (id == R.id.menu_template_tester) {
            TemplateTestDialog.show(this, book);
        } else if (id == R.id.menu_clearDefaultReaderChoices) {
            FileManager.openBook(this, book.getLpath() , null, true, "Read From Main Details");
        }

        return true;
    }

    /**
     * Called on back, swipe, deletion, and on onCreate or resetView errors; whatever flags were
     * set so far become the caller's result.
     */
    @Override
    public void finish() {
        boolean somethingChanged =
                ((bookDetails != null) && (bookDetails.getSomethingChanged()));
        Intent i = new Intent();
        // -1 is Activity.RESULT_OK. It stays -1 when nothing happened.
        int resultCode = -1;

        somethingChanged |= somethingChangedBefore;

        if (book != null)
            i.putExtra("com.torbeto.cclibrary.bookPrimaryKey", book.getPriKey());
        else
            i.putExtra("com.torbeto.cclibrary.bookPrimaryKey", -1);
        i.putExtra("com.torbeto.cclibrary.bookListPosition", bookPosition);
        i.putExtra("com.torbeto.cclibrary.somethingChangedBefore", somethingChanged);

        // Does the return intent contain a BookDetailsBase category to look at? This will be
        // the case if the user clicked on a drawable parameter, for example an author or tag
        // in the book detail. If this is the case, we want Book List to take us to that
        // category item.
        String category = null;
        // bookDetails is null if resetView failed or never ran, and in that case no category is
        // reported.
        BookDetailsBase h = bookDetails;
        if (h != null) {
            category = h.getClickedCategory();
            if (category != null) {
                String categoryValue = h.getClickedCategoryValue();
                Data.l(13, "Book Details: category click %s value %s", category, categoryValue);
                // The first letter of the clicked item is passed to the book list so it can jump
                // to that item.
                String fl = MetadataManager.getInstance().
                        getFirstLetterOfCategoryItem(category, categoryValue);
                i.putExtra("com.torbeto.cclibrary.clickedCategory", category);
                i.putExtra("com.torbeto.cclibrary.clickedCategoryValue", categoryValue);
                i.putExtra("com.torbeto.cclibrary.clickedCategoryFL", fl);
                // Code 5 takes priority: when it is set the block below is skipped, so a swipe or
                // read flag is not reported.
                resultCode = 5;
            }
        }

        // Return the proper code
        if (resultCode == -1) {
            // Priority order is swipe, then deletion, then settings, then read or changed. For
            // example, a book that was deleted after opening settings returns 1, not 2.
            if (haveSwipe)
            {
                if (viewPrevious)
                    resultCode = 3;
                else
                    resultCode = 4;
            }
            else if (bookDeleted)
                resultCode = 1;
            else if (haveCalledSettings)
                resultCode = 2;
            else if (bookRead || somethingChanged)
                resultCode = 6;

            Data.l(13, "Book Details: finishing: code=%d", resultCode);
        }

        setResult(resultCode, i);
        super.finish();
    }

    /**
     * The file is deleted first. Only if that succeeds does the code remove the metadata, set
     * bookDeleted, refresh the reader widgets and finish; a failure leaves the screen open with a
     * toast.
     */
    private void createDeleteDialog ()
    {
        MainActivityDialogs.showAreYouSure(this, R.string.deleteBookAreYouSure, new Runnable() {
            @Override
            public void run() {
                String lpath = book.getLpath();
                Data.l(13, "Book Details: trying to delete book file %s", lpath);
                if (FileManager.deleteBook(BookDetails.this, lpath))
                {
                    Data.l(13, "Book Details: trying to delete book metadata %s", lpath);
                    bookDeleted = true;
                    MetadataManager.getInstance().deleteBook(lpath, false);
                    UpdateReaderWidgets.updateReaderWidgets(BookDetails.this);
                    Toast.makeText(BookDetails.this, R.string.bookDeleted, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else
                {
                    Toast.makeText(BookDetails.this, R.string.unknownErrorPreventedDeletingTheBook, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Disconnect drops the connection and then shows the normal delete confirmation. Cancel closes
     * the dialog and does nothing else.
     */
    private void cantDeleteWhenConnected () {
        AlertDialog.Builder alert = Data.getBuilder(this);

        alert.setTitle(R.string.deleteBook);
        alert.setMessage(R.string.cantDeleteBooksWhileConnected);
        alert.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Communicator.getInstance().disconnect();
                        createDeleteDialog();
                    }
                });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        return;
                    }
                });

        alert.show();
    }

    /**
     * Loading copies the saved selected and all-items lists from AppSettings and maps each
     * displayable field key to its plural name. Saving stores the selected and not-selected lists
     * and rebuilds the view so the new choice appears at once. Loading reads bookDetails, so it
     * relies on a successful resetView.
     */
    public class BDItemSelectorDialogHelpers implements ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        public void loadItemSelectorDialogArrays(ArrayList<String> selected, ArrayList<String> notSelected, LinkedHashMap<String, String> keyName) {
            selected.addAll(AppSettings.getBookDetailsSelectedItems(BookDetails.this));
            notSelected.addAll(AppSettings.getBookDetailsAllItems(BookDetails.this));
            // The LinkedHashMap keeps the order of allDisplayableFieldKeys, and fields with
            // showInBookDetails false are left out.
            for (BookDetailsColumnDisplayAttributes i : bookDetails.allDisplayableFieldKeys) {
                if (i.showInBookDetails())
                    keyName.put(i.getKey(), i.getName());
            }
        }

        public void saveItemSelectorDialogArrays(ArrayList<String> selected, ArrayList<String> ignored, ArrayList<String> notSelected) {
            AppSettings.setBookDetailsSelectedItems(BookDetails.this, selected);
            AppSettings.setBookDetailsAllItems(BookDetails.this, notSelected);
            resetView();
        }
    }

    @Override
    public void onDestroy()
    {
        // Errors from the superclass teardown are logged instead of being thrown.
        try
        {
            super.onDestroy();
        }
        catch (Throwable t)
        {
            Data.l("Book details onDestroy", t);
        }
    }

    class GestureListener extends
            GestureDetector.SimpleOnGestureListener {
        /**
         * MotionEvent coordinates are in pixels. A move from x 100 to 350 (250 across) with 50 of
         * vertical drift counts as a swipe; a move of 150 across does not.
         */
        private static final int SWIPE_MIN_DISTANCE = 200;
        private static final int SWIPE_MAX_OFF_PATH = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean result = false;

            // horizontal swipe in either direction
            if (e1 != null && e2 != null &&
                    (Math.abs((int) e1.getX() - (int) e2.getX()) > SWIPE_MIN_DISTANCE) &&
                    (Math.abs((int) e1.getY() - (int) e2.getY()) < SWIPE_MAX_OFF_PATH)) {
                try {
                    haveSwipe = true;
                    // e1 is the down event. When it lies left of e2 the user swiped rightwards,
                    // which means the previous book.
                    viewPrevious = e1.getX() < e2.getX();
                    // on a swipe, we want to exit
                    handler.post(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });

                } catch (Throwable t) {
                    Data.l("onFling tossed exception", t);
                }
                // The fling is reported as consumed even if posting finish threw.
                result = true;
            }
            return result;
        }
    }

    /**
     * commit writes the value synchronously before returning.
     */
    private void storeAdCounter(int adShown)
    {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putInt(AD_SHOW, adShown);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been stored, and in that case onCreate skips the decrement.
     */
    private int getAdCounter()
    {
        SharedPreferences settings;
        int adShown;

        settings = getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        adShown = settings.getInt(AD_SHOW, 0);
        return adShown;
    }

    /**
     * Assigned only in onAdLoaded.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Requests an interstitial and shows it as soon as it loads. On a load failure only the
     * superclass callback runs, so nothing is shown.
     */
    public void loadInterstitialAd()
    {
        String adUnitId = "ca-app-pub-3940256099942544/1033173712"; /// Test!

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(BookDetails.this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd = interstitialAd;

                        // Show the ad once it's ready to be shown.
                        if (mInterstitialAd != null) {
                            mInterstitialAd.show(BookDetails.this);
                        }
                        else
                        {
                            Data.l("Ad Not loaded");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
    }

}
