/*
 * Shows the details of one book from the cloud library, identified by the book id in the launching
 * intent. A background task fetches the book's metadata through CalibreToJson, wraps it in a
 * CloudBookWithMetadata and draws it with BookDetailsBase. Rebuilding the options menu does two
 * jobs: it matches local copies of the book by UUID, and it offers only the formats that are both
 * in the cloud database and selected in settings. Displaying the details then writes the local
 * formats into the metadata, so redisplay happens after each menu rebuild. The caller gets a
 * clicked category, or lastPosition as the result code once a download finishes.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.BookDetailsBase;
import com.torbeto.cclibrary.BookDetailsColumnDisplayAttributes;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PreferencesCloudBookDetails;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialogListManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTestDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudBookDetails extends AppCompatActivity {

    /**
     * Calibre book id from the intent, -1 when the extra is absent. It is kept across recreation,
     * unlike the metadata.
     */
    private int bookId;
    private String bookUUID;
    private JSONObject metadata;
    /**
     * Set once the background fetch has produced a book. Until then the download and read items
     * stay disabled.
     */
    private boolean bookMetadataAvailable;
    private CloudBookWithMetadata book;
    BookDetailsBase bookDetails;
    /**
     * Survives recreation so the lastPosition result code can be set again on the new instance.
     */
    private boolean fileWasDownloaded;
    /**
     * Given by the caller and sent back as the result code after a download.
     */
    private int lastPosition;

    /**
     * Format names from the cloud database, in the order that the menu ids index into.
     */
    private ArrayList<String> formatsAvailable;
    /**
     * Maps an extension to the lpath of a local copy with this book's UUID whose file exists. It
     * is rebuilt on every menu creation.
     */
    private HashMap<String,String> lpaths;
    /**
     * Local lpath that Read opens, or null when no selected format has a local file.
     */
    private String lpathToRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Data.checkEinkTheme(this);
        super.onCreate(savedInstanceState);
        Data.checkLanguage(this);
        Data.checkOrientationLock(this);

        // Default result, later replaced by a download or a category click.
        setResult(RESULT_OK,null);

        // A result set on the old instance does not carry over to a recreated one, so it is set
        // again if a download had finished.
        if (savedInstanceState != null) {
            bookId = savedInstanceState.getInt("bookId");
            lastPosition = savedInstanceState.getInt("lastPosition");
            fileWasDownloaded = savedInstanceState.getBoolean("fileWasDownloaded");
            if (fileWasDownloaded) {
                setResult(lastPosition);
            }
        } else {
            CCAnalytics.logStringValue("Book Details","Book Details Cloud");
            Intent intent = getIntent();
            bookId = intent.getIntExtra("com.torbeto.cclibrary.bookId", -1);
            lastPosition = intent.getIntExtra("com.torbeto.cclibrary.csLastPosition",0);
            fileWasDownloaded = false;
        }
        // Metadata is not saved in the bundle, so it is fetched again on every creation. If the
        // task cannot even start, the activity closes.
        try {
            new GetBookMetadata().execute();
        } catch (Throwable ex) {
            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
            Data.l("Couldn't start get metadata task", ex);
            finish();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Paired with onResume, which hands BookDownloader the current instance while onPause
        // passes none.
        BookDownloader.onPause();
    }

    @Override
    protected void onResume() {

        Data.l("onResume cloudBookDetails");
        super.onResume();
        BookDownloader.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("bookId",bookId);
        outState.putInt("lastPosition",lastPosition);
        outState.putBoolean("fileWasDownloaded",fileWasDownloaded);
    }

    /**
     * Fetches metadata off the UI thread behind a spinner the user cannot cancel, then builds the
     * book and shows it.
     */
    public class GetBookMetadata extends AsyncTask<Void,Void,JSONObject> {

        private ProgressDialog dialog;

        Handler handler;

        @Override
        protected void onPreExecute() {
            Data.l("GetBookMetadata cloudBookDetails");

            createDialog();
            // Created here so it is bound to the UI thread's looper before being handed to the
            // background conversion.
            handler = new Handler();
        }

        private void createDialog() {

            dialog = Data.getProgressDialog(CloudBookDetails.this,R.string.gettingMetadata);
            dialog.setIndeterminate(true);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage(getString(R.string.takeAMoment));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return (CalibreToJson.calibreToJson(bookId,true,true,handler, CloudBookDetails.this));
        }

        @Override
        protected void onPostExecute(JSONObject metadata) {

            // Dismiss failures are ignored so the result is still handled.
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Throwable ex) {
            }
            CloudBookDetails.this.metadata = metadata;
            // With no metadata the activity stays without details, and its download and read items
            // stay disabled.
            if (CloudBookDetails.this.metadata == null) {
                Toast.makeText(CloudBookDetails.this,R.string.errorRetrievingBookDetailsIsCalibreUpdated,Toast.LENGTH_LONG).show();
                return;
            }
            try {
                bookUUID = CloudBookDetails.this.metadata.optString("uuid");
                CloudBookDetails.this.book = new CloudBookWithMetadata(CloudBookDetails.this.metadata);
                CloudBookDetails.this.bookMetadataAvailable = true;
                displayBookDetails();
                // Rebuilding the menu now finds the UUID, fills lpaths and redraws the details
                // with the local formats.
                invalidateOptionsMenu();
            } catch (Throwable ex) {
                Data.l("cloud book details converting metadata",ex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Data.l("onCreateOptionsMenu cloudBookDetails");
        getMenuInflater().inflate(R.menu.cloud_book_details, menu);
        ArrayList<String> selectedExtensions = AppSettings.getSelectedExtensions(this);
        formatsAvailable = CalibreDbManager.getInstance().getBookFormats(bookId);
        MenuItem item = menu.findItem(R.id.menu_downloadFormat);
        MenuItem cloudReadItem = menu.findItem(R.id.menu_cloudRead);

        SubMenu downloadMenu = item.getSubMenu();

        boolean foundSome = false;
        lpathToRead = null;
        lpaths = new HashMap<String,String>();

        // Before metadata arrives bookUUID is null, so lpaths stays empty.
        if (bookUUID != null) {
            ArrayList<Book> books = MetadataManager.getInstance().getBooksWithUUID(bookUUID);
            for (Book book : books) {
                String lpath = book.getLpath();
                boolean exists = FileManager.bookFileExists(this,lpath);
                if (exists) {
                    String extension = FileManager.getExtension(lpath);
                    lpaths.put(extension, lpath);
                }
            }
        }

        // Menu item ids are the format's index plus one so that they never collide with zero
        for (String ext : selectedExtensions) {
            // Each selected extension adds at most one item, for the first format that matches it
            // regardless of case, and items follow the settings order. Example: formats [EPUB,
            // PDF] with selected [pdf, epub] give item pdf with id 2, then epub with id 1.
            for (int i = 0; i < formatsAvailable.size(); ++i) {
                if (formatsAvailable.get(i).equalsIgnoreCase(ext)) {
                    MenuItem i2 = downloadMenu.add(R.id.menu_opds_download_set,i + 1,0,ext);
                    i2.setCheckable(true);
                    if (lpaths.containsKey(ext)) {
                        i2.setChecked(true);
                        // The first selected extension that has a local file decides what Read
                        // opens.
                        if (lpathToRead == null) {
                            lpathToRead = lpaths.get(ext);
                        }
                    }
                    foundSome = true;
                    break;
                }
            }
        }

        if (bookMetadataAvailable) {

            // Redrawn here so the formats field matches the lpaths just computed.
            displayBookDetails();

            Data.setActionBarItemEnabledOrDisabled(item, foundSome);
            Data.setActionBarItemEnabledOrDisabled(cloudReadItem,lpathToRead != null);
        } else {

            Data.setActionBarItemEnabledOrDisabled(item, false);
            Data.setActionBarItemEnabledOrDisabled(cloudReadItem,false);
        }

        // The template tester is disabled when the file template setting is off.
        if (!AppSettings.getUseCCFileTemplate(this)) {
            MenuItem tester = menu.findItem(R.id.menu_template_tester);
        Data.setMenuItemEnabledOrDisabled(tester, false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.menu_cloudRead) {

            if (lpathToRead != null) {
                FileManager.openBook(this, lpathToRead, "Read From Cloud Details");
            } else {
                Toast.makeText(this, R.string.OPDSMustDownloadToRead, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.menu_settings) {

            Intent intent = new Intent(this, PreferencesCloudBookDetails.class);
            startActivityForResult(intent, 0);

        } else if (id == android.R.id.home) {

            onBackPressed();
        } else if (id == R.id.menu_template_tester) {

            TemplateTestDialog.show(this,book);
        } else if (id == R.id.menu_choose_book_details_items) {

            // bookDetails exists only after the details have been drawn, and the dialog reads its
            // field list.
            if (bookDetails == null) {
                return(true);
            }
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers cbHelper = new CloudBookDetails.BDItemSelectorDialogHelpers();
            ItemSelectorDialogListManager ldialog = new ItemSelectorDialogListManager();
            ldialog.showLineItemsSelectionDialog(this,cbHelper,true,false,false,true,R.string.bookDetailsDialogTitle,R.string.bookDetailsDialogHelpTitle,R.string.bookDetailsDialogHelpMessage);
        } else {

            // Any other id is treated as a download item. Id 2 maps to formatsAvailable index 1,
            // and ids outside the list do nothing.
            int i = id - 1;
            if (i >= 0 && i < formatsAvailable.size()) {
                String ext = formatsAvailable.get(i);
                downloadBook(ext);
            }
        }
        return(true);
    }

    /**
     * Feeds the field chooser dialog: the selected and full orderings come from settings, and the
     * candidates are displayable fields mapped from key to name. Saving stores both lists and
     * redraws the details and the menu.
     */
    public class BDItemSelectorDialogHelpers implements ItemSelectorDialogListManager.ItemSelectorDialogHelpers {

        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> selectedItems, ArrayList<String> allItems, LinkedHashMap<String, String> availableItems) {

            selectedItems.addAll(AppSettings.getCloudBookDetailsSelectedItems(CloudBookDetails.this));
            allItems.addAll(AppSettings.getCloudBookDetailsAllItems(CloudBookDetails.this));

            for (BookDetailsColumnDisplayAttributes attr : CloudBookDetails.this.bookDetails.allDisplayableFieldKeys) {

                if (attr.showInBookDetails()) {
                    availableItems.put(attr.getKey(), attr.getName());
                }
            }
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> selectedItems, ArrayList<String> availableItems, ArrayList<String> allItems) {

            AppSettings.setCloudBookDetailsSelectedItems(CloudBookDetails.this,selectedItems);
            AppSettings.setCloudBookDetailsAllItems(CloudBookDetails.this,allItems);
            displayBookDetails();
            invalidateOptionsMenu();
        }
    }



    /**
     * A category clicked in the details is returned with RESULT_OK, replacing any earlier result
     * such as the lastPosition code.
     */
    @Override
    public void finish() {

        if (bookDetails != null) {

            Intent intent = new Intent();
            String categoryClicked = bookDetails.getClickedCategory();
            if (categoryClicked != null) {

                String catNumber = bookDetails.getClickedCategoryValue();
                Data.l(13,"Book Details: category click %s value %s", categoryClicked, catNumber);

                intent.putExtra("com.torbeto.cclibrary.clickedCategory", categoryClicked);
                intent.putExtra("com.torbeto.cclibrary.clickedCategoryValue", catNumber);

                setResult(RESULT_OK, intent);
            }
        }
        super.finish();
    }

    /**
     * Rebuilds the menu from the current local files and returns lastPosition as the result code.
     */
    public void onBookDownloadFinished() {

        invalidateOptionsMenu();
        fileWasDownloaded = true;
        setResult(lastPosition);
    }

    public void displayBookDetails() {

        Data.l("displayBookDetails cloudBookDetails");

        Data.checkOrientationLock(this);
        Data.checkEinkTheme(this);

        // Each call replaces the whole layout and builds a new BookDetailsBase over it.
        setContentView(R.layout.book_details);

        try {

            // lpaths is null until the menu has been created once. The local extensions are stored
            // sorted and comma separated, so {pdf, epub} gives "epub, pdf", under the key
            // CloudBookWithMetadata reads for its list of formats.
            if (lpaths != null) {
                List<String> toSort = new ArrayList<String>(lpaths.keySet());
                Collections.sort(toSort);
                StringBuilder builder = new StringBuilder();
                for (String ext : toSort) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(ext);
                }
                metadata.put("__formats__", builder.toString());
            }

            bookDetails = new BookDetailsBase(this);
            bookDetails.findViews();

            bookDetails.fillInBookDetails(book);

        } catch (Throwable ex) {
            Data.l("cloud displayBookDetails",ex);
        }
    }

    private void downloadBook(final String ext) {

        // Once the local book count reaches this limit, a message is shown and nothing is
        // downloaded.
        if (MetadataManager.getInstance().getNumberOfBooks() >= 10000000) {
            Toast.makeText(this,getString(R.string.reachedMaxInTrialVersion),Toast.LENGTH_LONG).show();
            return;
        }

        // An existing local copy of this format needs confirmation first. Depending on the replace
        // setting, the download then goes to a freshly built path or over the existing file's
        // lpath.
        if (lpaths.containsKey(ext)) {
            MainActivityDialogs.showAreYouSure(this, R.string.downloadOverwriteFile, new Runnable() {
                @Override
                public void run() {

                    String path;
                    if (AppSettings.getReplaceBookFiles(CloudBookDetails.this)) {

                        path = FileManager.constructBookPath(CloudBookDetails.this, book, ext);
                    } else {

                        path = lpaths.get(ext);
                    }

                    BookDownloader.downloadBook(CloudBookDetails.this, bookId, ext, path);
                }
            });
        } else {

            // With no local copy, the download always goes to a freshly built path.
            String path = FileManager.constructBookPath(this, book, ext);
            BookDownloader.downloadBook(this, bookId, ext, path);
        }
    }
}
