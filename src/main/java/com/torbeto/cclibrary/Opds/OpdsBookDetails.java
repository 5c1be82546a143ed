/*
 * Shows the details of one book from a content server and lets the user download a format or open
 * a local copy. onCreate restores the uuid, list position and download flag, onStart builds a
 * server connection from the intent URL, and onResume starts the metadata fetch unless a
 * downloader still has work. The metadata JSON arrives in receiveBookMetadata, and
 * displayBookDetails turns it into the format list, server URLs and local file paths, then
 * rebuilds the menu from them. A format chosen in the menu goes to downloadBook, and
 * onBookDownloadFinished fetches the metadata again and sets the activity result to the list
 * position plus one.
 */
package com.torbeto.cclibrary.Opds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.BookDetailsBase;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookWithMetadata;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.PreferencesBookDetails;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTestDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OpdsBookDetails extends AppCompatActivity
{
    private String uuid;
    private String metadata;
    private BookWithMetadata book;
    /**
     * Format name to its download URL on the server, filled only for formats the user has selected
     * in settings.
     */
    private HashMap<String,String> urls;
    /**
     * Extension to local library path for each copy of this book (same uuid) whose file exists on
     * the device; an entry means that format is already downloaded.
     */
    private HashMap<String,String> lpaths;
    private HashSet<String> validExtensions;
    /**
     * Server formats kept by displayBookDetails, in JSON key order; format menu item ids are these
     * indexes plus one. It starts empty in onCreate, so a menu built before the metadata arrives
     * gets no format items and never reads lpaths.
     */
    private ArrayList<String> formatsAvailable;
    /**
     * Saved across recreation so that onCreate can set the result code again for a download that
     * already finished.
     */
    private boolean fileWasDownloaded;
    /**
     * Path opened by the Read item: the local file of the first selected extension that is already
     * downloaded, or null when there is none.
     */
    private String lpathToRead;
    private HttpConnection httpConnection;
    /**
     * List position from the calling screen, returned to it as the result code plus one.
     */
    private int lastPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Data.checkEinkTheme(this);
        super.onCreate(savedInstanceState);
        Data.checkLanguage(this);
        Data.checkOrientationLock(this);

        formatsAvailable = new ArrayList<>();
        if (savedInstanceState != null)
        {
            uuid = savedInstanceState.getString("uuid");
            lastPosition = savedInstanceState.getInt("lastPosition");
            fileWasDownloaded = savedInstanceState.getBoolean("fileWasDownloaded");
            // Position 0 gives result code 1, which keeps it apart from RESULT_CANCELED (0).
            if (fileWasDownloaded)
                setResult(lastPosition + 1);
        }
        else
        {
            Intent intent = getIntent();
            lastPosition = intent.getIntExtra("com.torbeto.cclibrary.csLastPosition", 0);
            uuid = intent.getStringExtra("com.torbeto.cclibrary.bookUuid");
            fileWasDownloaded = false;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The URL is read on every start because onStop drops the connection; without a URL the
        // activity ends.
        String url = getIntent().getStringExtra("com.torbeto.cclibrary.csUrl");
        if (url != null)
        {
            httpConnection = new HttpConnection(url);
        }
        else
        {
            Data.l(9, "OPDS book details: serverUrl is null");
            Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
            httpConnection = null;
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        httpConnection = null;            // make sure all stale server references are removed
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        BookDownloader.onPause();
        BookDetailsDownloader.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The metadata is requested only when both downloaders return false from onResume, using
        // the connection built in onStart, which runs before onResume.
        if (!BookDownloader.onResume(this))
        {
            if (!BookDetailsDownloader.onResume(this))
                BookDetailsDownloader.downloadMetadata(this, httpConnection, uuid);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("lastPosition", lastPosition);
        outState.putString("uuid", uuid);
        outState.putBoolean("fileWasDownloaded", fileWasDownloaded);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.opds_book_details, menu);

        ArrayList<String> selectedExtensions = AppSettings.getSelectedExtensions(this);
        MenuItem item = menu.findItem(R.id.menu_downloadFormat);
        MenuItem readItem = menu.findItem(R.id.menu_opdsRead);

        SubMenu subMenu = item.getSubMenu();
        lpathToRead = null;

        boolean enable = false;
        // The outer loop follows the user's selected extensions, so the submenu keeps that order;
        // the match is case-insensitive and the break adds each extension at most once. Example:
        // selected [epub, pdf] with formatsAvailable [pdf, epub] gives item "epub" with id 2, then
        // "pdf" with id 1.
        for (String ext : selectedExtensions)
        {
            for (int i=0; i<formatsAvailable.size(); i++)
            {
                if (formatsAvailable.get(i).equalsIgnoreCase(ext))
                {
                    enable = true;
                    // item id is the index into formatsAvailable plus one
                    MenuItem formatItem = subMenu.add(R.id.menu_opds_download_set, i+1, 0, ext);
                    formatItem.setCheckable(true);
                    // lpaths is looked up with ext as written; the first hit in selection order
                    // becomes the Read path.
                    if (lpaths.containsKey(ext))
                    {
                        formatItem.setChecked(true);
                        if (lpathToRead == null)
                            lpathToRead = lpaths.get(ext);
                    }
                    break;
                }
            }
        }

        if (!AppSettings.getUseCCFileTemplate(this))
             Data.setMenuItemEnabledOrDisabled(menu.findItem(R.id.menu_template_tester), false);

        // The download submenu is disabled when the server offers none of the selected extensions,
        // and Read when there is no local copy.
        Data.setActionBarItemEnabledOrDisabled(item, enable);

        Data.setActionBarItemEnabledOrDisabled(readItem, lpathToRead != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.menu_opdsRead)
        {
            if (lpathToRead != null)
                FileManager.openBook(this, lpathToRead, "Read From CS Details");
            else
                Toast.makeText(this, R.string.OPDSMustDownloadToRead, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.menu_settings)
        {
            Intent intent = new Intent(this, PreferencesBookDetails.class);
            startActivityForResult(intent, 0);
        }
        else if (id == android.R.id.home)
        {
            onBackPressed();
        }
        else if (id == R.id.menu_template_tester)
        {
            TemplateTestDialog.show(this, book);
        }
        else
        {
            // Format items carry their index plus one, so decrementing recovers it: id 2 gives
            // formatsAvailable.get(1). The bounds check ignores ids that map to no index.
            id--;
            if (id>=0 && id<formatsAvailable.size())
                downloadBook(formatsAvailable.get(id));
        }

        return true;
    }

    public void onBookDownloadFinished()
    {
        // Fetches the metadata again and records lastPosition + 1 as the result code for the
        // caller.
        BookDetailsDownloader.downloadMetadata(this, httpConnection, uuid);
        fileWasDownloaded = true;
        setResult(lastPosition + 1);
    }

    public void receiveBookMetadata(String metadata)
    {
        this.metadata = metadata;
        displayBookDetails();
    }

    public void displayBookDetails()
    {
        Data.checkOrientationLock(this);
        setContentView(R.layout.book_details);

        CCAnalytics.logStringValue("Book Details", "Book Details CS");

        // A null metadata string means the fetch failed; only a toast is shown, and the earlier
        // format data is left as it was.
        if (this.metadata == null)
        {
            Toast.makeText(this, R.string.errorRetrievingBookDetailsIsCalibreUpdated,
                            Toast.LENGTH_LONG).show();
            return;
        }

        // All three collections are rebuilt on each call, so a refetch after a download replaces
        // old entries; validExtensions must be set before getFormatsFromJSON reads it.
        formatsAvailable = new ArrayList<>();
        urls = new HashMap<>();
        lpaths = new HashMap<>();
        validExtensions = new HashSet<>(AppSettings.getSelectedExtensions(this));
        try
        {
            JSONObject json = new JSONObject(this.metadata);
            // main_format and other_formats are objects that map format names to URLs; either one
            // is skipped when null or absent.
            if (!json.isNull("main_format"))
            {
                JSONObject main_format_json = json.getJSONObject("main_format");
                getFormatsFromJSON(main_format_json);
            }

            if (!json.isNull("other_formats"))
            {
                JSONObject other_format_json = json.getJSONObject("other_formats");
                getFormatsFromJSON(other_format_json);
            }

            // Local copies are found by the uuid in the server metadata; if two local books share
            // an extension, the later one in the list keeps the lpaths entry.
            List<Book> books = MetadataManager.getInstance().getBooksWithUUID(json.optString("uuid"));
            for (Book otherBook : books)
            {
                String lpath = otherBook.getLpath();
                if (FileManager.bookFileExists(this, lpath))
                {
                    lpaths.put(FileManager.getExtension(lpath), lpath);
                }
            }

            // The local extensions are sorted and joined, so {pdf, epub} becomes "epub, pdf", and
            // stored as __formats__ in the JSON that BookWithMetadata is built from.
            List<String> keyList = new ArrayList<>(lpaths.keySet());
            Collections.sort(keyList);
            StringBuilder sb = new StringBuilder();
            for (String key: keyList)
            {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(key);
            }
            json.put("__formats__", sb.toString());

            // rescale rating: the server value is doubled
            json.put("rating", 2 * json.optInt("rating"));

            // has to be last, so it can get all details read from json
            book = new BookWithMetadata(json);

        }
        catch (JSONException e)
        {
            // On malformed JSON the display stops here, after the layout is set but before the
            // menu or the view fields are filled.
            return;
        }

        // The menu rebuild must come after formatsAvailable and lpaths are filled, because
        // onCreateOptionsMenu reads both.
        invalidateOptionsMenu();
        BookDetailsBase bookDetailsBase = new BookDetailsBase(this);
        bookDetailsBase.findViews();
        bookDetailsBase.fillInBookDetails(book);
    }

    private void getFormatsFromJSON(JSONObject jsonObject)
    {
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext())
        {
            String formatName = iterator.next();
            // Formats outside the selected extensions are dropped here, so they never reach the
            // menu or urls; a missing value is stored as "".
            if (validExtensions.contains(formatName))
            {
                formatsAvailable.add(formatName);
                String url = jsonObject.optString(formatName, "");
                urls.put(formatName, url);
            }
        }
    }

    private void downloadBook(final String format)
    {
        // No download is started once the local library holds 10000000 or more books.
        if (MetadataManager.getInstance().getNumberOfBooks() >= 10000000)
        {
            Toast.makeText(this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
            return;
        }

        final String url = urls.get(format);
        // An existing local file of this format needs confirmation first; format and url are final
        // so that the Runnable can use them after the dialog closes.
        if (lpaths.containsKey(format))                  // we already have a file of this type
        {
            MainActivityDialogs.showAreYouSure(OpdsBookDetails.this, R.string.downloadOverwriteFile, new Runnable()
            {
                @Override
                public void run()
                {
                    String filePath;
                    // With the file template on, the path is rebuilt from the template; otherwise
                    // the existing file at its lpath is overwritten in place.
                    if (AppSettings.getUseCCFileTemplate(OpdsBookDetails.this))
                    {
                        filePath = FileManager.constructBookPath(
                                OpdsBookDetails.this, book, format);
                    }
                    else
                    {
                        filePath = lpaths.get(format);
                    }
                    BookDownloader.downloadBook(OpdsBookDetails.this,
                            HttpConnection.getServerUrl(), url, book.getUuid(), filePath);
                }
            });
        }
        else
        {
            // A format not yet on the device is always placed by constructBookPath, whatever the
            // template setting.
            String filePath = FileManager.constructBookPath(this, book, format);
            BookDownloader.downloadBook(OpdsBookDetails.this, HttpConnection.getServerUrl(), url,
                                book.getUuid(), filePath);
        }
    }
}
