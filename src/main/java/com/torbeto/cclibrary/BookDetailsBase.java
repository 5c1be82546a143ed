package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Cloud.CloudBookWithMetadata;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the information about a book into a book details table. Both local books
 * and cloud books are supported.
 * <p>
 * FieldDisplayer:
 * <p>
 *     Every displayable field has a FieldDisplayer and its display attributes, kept in maps keyed
 *     by the field name. See BookDetailsFieldDisplayers for details.
 * <p>
 *    When the details for a book are to be set, the field names in keysToShow are used to select the
 *    FieldDisplayer used. That item is called to display that field. Views are added directly to the
 *    table.
 */
public class BookDetailsBase implements BookDetailsClickableString.BookDetailsClickableStringListener {

    Activity activity;

    public ArrayList<BookDetailsColumnDisplayAttributes> allDisplayableFieldKeys;
    private HashMap<String, BookDetailsFieldDisplayers.FieldDisplayer> fieldDisplayerMap;
    private HashMap<String, BookDetailsColumnDisplayAttributes> fieldInfoMap;
    private ArrayList<String> keysToShow;
    private HashSet<String> keysToShowAndHide;
    private String categorySelected, categoryValue; // set when something wants to browse a particular category
    BookDetailsClickableString clickableMaker; // used by other classes
    private ImageView coverImage;
    HashSet<String> groupedColumns;
    private boolean useWebView, showingCoverMaxSize;
    private int webViewFontSize, webViewBackgroundColor, webViewTextColor,
        maxLabelColumnWidth;
    private float logicalDensity;
    private TableLayout extraRows;
    /**
     * Set by the read date dialog's OK and Clear buttons; the activity reads it through
     * getSomethingChanged.
     */
    boolean somethingChanged;
    int readDateLineNumber;
    TextView readDateTextView;
    Button isReadButton;
    TextView isReadText;
    private BookBase book;
    private boolean commentsInOneColumn;


    /**
     * Constructor:
     * <ul>
	 * <li> Get the display density for font sizing and image scaling
     * <li> Compute the font size for web views.
     * <li> If night viewing selected, create night background and text colors
     * </ul>
     */
    public BookDetailsBase(Activity origin) {
		activity = origin;
        DisplayMetrics metrics = new DisplayMetrics();
        origin.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        logicalDensity = metrics.density;
        // The product is truncated. For example, a font scale of 1.15 with a setting of 14 gives
        // 16.
        webViewFontSize = (int) (
                origin.getResources().getConfiguration().fontScale *
                        AppSettings.getFontSize(activity, 2));
        if (AppSettings.getNightViewSelected(activity)) {
            webViewTextColor = origin.getResources().getColor(R.color.nightViewTextColor);
            // At night the page is black with the night text colour; otherwise it is black text on
            // white.
            webViewBackgroundColor = 0;
        } else {
            webViewTextColor = 0;
            webViewBackgroundColor = 0xffffff;
        }
        // Both colours are cut to 24 bits because loadWebView prints them with %06x. An ARGB
        // resource colour such as 0xffcccccc would otherwise print as the eight digits "ffcccccc"
        // instead of "cccccc".
        webViewTextColor &= 0xffffff;
        webViewBackgroundColor &= 0xffffff;
        useWebView =AppSettings.getUseWebView(activity);
        commentsInOneColumn = AppSettings.getCommentsInOneColumn(activity);

        // Maximum width of the label column, scaled by the font size and density
        maxLabelColumnWidth = (int) (webViewFontSize * 7.142857142857143 * logicalDensity + .5);
        Data.l(13, "BookDetails: useWV=%b, maxwidth=%d, WVfontsize=%d, density=%f",
                useWebView, maxLabelColumnWidth, webViewFontSize, logicalDensity);
    }

    private void addDisplayerToMaps(BookDetailsColumnDisplayAttributes bdcButton,
                                    BookDetailsFieldDisplayers.FieldDisplayer fieldDisplayer) {
        allDisplayableFieldKeys.add(bdcButton);
        // A field may have no displayer. It is still listed and described but never drawn, because
        // both display loops skip null entries.
        if (fieldDisplayer != null)
            fieldDisplayerMap.put( bdcButton.getKey(), fieldDisplayer);
        fieldInfoMap.put(bdcButton.getKey(), bdcButton);
    }

    /**
     * Called at each fillInBookDetails: initialize the keysToShow
     * from the current preferences.
     */
    private void initializeKeysToShow(BookBase book) {
        // The maps are rebuilt for every book, so custom columns from a previously shown book do
        // not remain.
        allDisplayableFieldKeys = new ArrayList<>();
        fieldDisplayerMap = new HashMap<>();
        fieldInfoMap = new HashMap<>();
        BookDetailsFieldDisplayers entry = new BookDetailsFieldDisplayers(this);

        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyIsRead, R.string.readPastTense, -1, true),
                entry.new FieldDisplayerIsRead());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyIsReadDate, R.string.sortNameDateReadCC, -1, true),
                entry.new FieldDisplayerIsReadDate());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyTitle, R.string.title, -1, true),
                entry.new FieldDisplayerTitle());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyAuthors, R.string.authorPlural, R.string.author, true),
                entry.new FieldDisplayerAuthors());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyPublisher, R.string.publisher, -1, true),
                entry.new FieldDisplayerPublisher());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyDatePublished, R.string.pubDate, -1, true),
                entry.new FieldDisplayerPubDate());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeySeries, R.string.seriesPlural, R.string.series, true),
                entry.new FieldDisplayerSeries());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyTags, R.string.tagPlural, R.string.tag, true),
                entry.new FieldDisplayerTags());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyIdentifiers, R.string.identifierPlural, R.string.identifier, true),
                entry.new FieldDisplayerIdentifiers());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyComments, R.string.comments, -1, true),
                entry.new FieldDisplayerComments());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyLanguages, R.string.languagePlural, R.string.language, true),
                entry.new FieldDisplayerLanguages());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyRating, R.string.rating, -1, true),
                entry.new FieldDisplayerRating());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyDateCalibre, R.string.addedToCalibre, -1, true),
                entry.new FieldDisplayerCalibreDate());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyDateAddedToCC, R.string.dateAddedToCC, -1, true),
                entry.new FieldDisplayerDateAddedCC());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyDateUpdatedCC, R.string.updated, -1, true),
                entry.new FieldDisplayerDateUpdatedCC());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyDateAccessedCC, R.string.dateAccessedCC, -1, true),
                entry.new FieldDisplayerDateAccessedCC());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyPath, R.string.path, -1, true),
                entry.new FieldDisplayerPath());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyFormat, R.string.formatSingular, -1, true),
                entry.new FieldDisplayerFormat());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyFormats, R.string.formatsOnDevice, -1, false),
                entry.new FieldDisplayerFormats());
        addDisplayerToMaps(new BookDetailsColumnDisplayAttributes(
                activity, R.string.internalKeyFileSize, R.string.fileSize, -1, true),
                entry.new FieldDisplayerFormatSize());

        // Create the displayable custom columns for this book
        ArrayList<BookDetailsColumnDisplayAttributes> customColumns = getAllCustomColumnKeysInBook(book);
        for (BookDetailsColumnDisplayAttributes i : customColumns) {
            addDisplayerToMaps(i, entry.new FieldDisplayerCustomColumn(i.getKey(), i.getName()));
        }

        // Now, set up keysToShow for local or cloud books
        if (book instanceof Book) {
            keysToShow = AppSettings.getBookDetailsSelectedItems(activity);
            keysToShowAndHide = new HashSet<>(AppSettings.getBookDetailsAllItems(activity));
            // Make sure every key in keysToShow is also in keysToShowAndHide
            for (String i : keysToShow)
                keysToShowAndHide.add(i);
            // An empty selection falls back to showing is_read, so the page is not left without
            // rows.
            if (keysToShow.size() == 0) {
                keysToShow.add(activity.getString(R.string.internalKeyIsRead));
                keysToShowAndHide.add(activity.getString(R.string.internalKeyIsRead));
            }
            if (!keysToShowAndHide.contains(activity.getString(R.string.internalKeyIsReadDate))) {
                // Add IS_READ_DATE to all items list and if
                // is_read is in "show", also add it after is_read
                keysToShowAndHide.add(activity.getString(R.string.internalKeyIsReadDate));
                // The stored list is read again instead of using keysToShowAndHide, so the saved
                // order is kept and the selected keys merged above are not written into the
                // all-items list.
                ArrayList<String> allList = AppSettings.getBookDetailsAllItems(activity);
                allList.add(activity.getString(R.string.internalKeyIsReadDate));
                AppSettings.setBookDetailsAllItems(activity, allList);
                int idateLocation = keysToShow.indexOf(activity.getString(R.string.internalKeyIsRead));
                if (idateLocation >= 0 ) {
                    keysToShow.add(idateLocation+1, activity.getString(R.string.internalKeyIsReadDate));
                    AppSettings.setBookDetailsSelectedItems(activity, keysToShow);
                }
            }
        } else if (book instanceof CloudBookWithMetadata) {
            keysToShow = AppSettings.getCloudBookDetailsSelectedItems(activity);
            keysToShowAndHide = new HashSet<>(AppSettings.getCloudBookDetailsAllItems(activity));
            // Make sure every key in keysToShow is also in keysToShowAndHide
            for (String i : keysToShow)
                keysToShowAndHide.add(i);
        } else {
            // Other book types have empty lists, so only the second loop runs and it shows every
            // field that has a displayer.
            keysToShow = new ArrayList<>();
            keysToShowAndHide = new HashSet<>();
        }

    }


    /**
     * Fill in the information about the current book into the already
     * active and visible activity view.
     */
    public void fillInBookDetails(BookBase base) {
        // Line numbers start at 1 and advance only when a displayer actually runs, so
        // addReadDateRow can compare its number with readDateLineNumber.
        int lineNumber = 1;
        book = base;
        initializeKeysToShow(base);
        // A failure while logging the title must not stop the details from being filled in.
        try {
            Data.l(13, "book details: title=%s", book.getTitle());
        } catch (Throwable t) {
            Data.l("Exception attempting to log which book", t);
        }

        // findViews must have run first, since coverImage and extraRows are only set there.
        setCoverImage();

        // Loop over columns to show, displaying them
        clickableMaker = new BookDetailsClickableString(this);
        for (String k : keysToShow) {
            if (fieldDisplayerMap.containsKey(k)) {
                if (fieldDisplayerMap.get(k) != null)
                    fieldDisplayerMap.get(k).displayField(fieldInfoMap.get(k),
                            book, lineNumber++);
            }
        }
        // Fields in neither the shown nor the hidden list, such as a custom column first seen in
        // this book, come after the selected ones. They follow allDisplayableFieldKeys order: the
        // built-in fields, then the custom columns sorted by name.
        for (BookDetailsColumnDisplayAttributes i : allDisplayableFieldKeys) {
            // Also show fields that appear in neither the shown nor the hidden list
            String k = i.getKey();
            if (!keysToShowAndHide.contains(k) && fieldDisplayerMap.get(k) != null)
                fieldDisplayerMap.get(k).displayField(fieldInfoMap.get(k),
                        book, lineNumber++);
        }
    }

    /**
     * Find views and save them for direct access.
     */
    public View findViews() {
        coverImage = (ImageView) activity.findViewById(R.id.bdCoverImage);
        extraRows = (TableLayout) activity.findViewById(R.id.bdTable);
        return activity.findViewById(R.id.bdBaseView);
    }




    /**
     * Return an array list of the display attributes of the custom columns
     * present in the book's custom metadata, sorted by column name.
     * <p/>
     * The key of each entry is "#" followed by the column label, and its
     * name is the column name.
     */
    private ArrayList<BookDetailsColumnDisplayAttributes> getAllCustomColumnKeysInBook(BookBase base) {
        // The grouped columns are reloaded with each book's custom columns.
        groupedColumns = new HashSet<>(AppSettings.getExpandingCategories(activity));
        JSONObject columnData = base.getCustomMetadata();
        ArrayList<JSONObject> data = new ArrayList<>();
        Iterator<String> j = columnData.keys();
        while (j.hasNext()) {
            try {
                // An entry whose value is not a JSON object is logged and skipped.
                data.add(columnData.getJSONObject(j.next()));
            } catch (JSONException e) {
                Data.l("While getting custom metadata", e);
            }
        }
        Collections.sort(data, new CCMetadataComparator());
        ArrayList<BookDetailsColumnDisplayAttributes> result = new ArrayList<>();
        for (JSONObject v : data) {
            result.add(new BookDetailsColumnDisplayAttributes(
                    "#" + v.optString("label", "error"), v.optString("name", "errorName"), null, true));
        }
        return result;
    }

    /**
     * Listener for link clicks. If this is a click on the read date, show the
     * date picker. If it is another category click, set the category selected
     * and finish the activity. Else start an activity to display the link.
     */
    @Override
    public void onBookDetailsClickableStringClicked(String linkType, Uri uri, String category, String value) {
        Data.l("Clicked %s:%s/%s", linkType, category, value);
        // "ccil" links stay inside the app; any other link is handed to an external viewer.
        if (linkType.equals("ccil")) {
            if (category.equals(activity.getString(R.string.internalKeyIsReadDate))) {
                Data.l(13, "Setting date read");
                showDatePickerDialog(activity);
            } else {
                Data.l(13, "Clicked a link, Category=%s, value=%s", category, value);
                categorySelected = category;
                categoryValue = value;
                // The caller reads the choice back through getClickedCategory and
                // getClickedCategoryValue after the activity finishes.
                activity.finish();
            }
        } else {
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(i);
                // The toast appears only when startActivity did not throw, for example when some
                // app can handle the link.
                Toast.makeText(activity, R.string.openingExternalLink, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                Toast.makeText(activity, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Set the date when something is read
     * @param context Displaying context
     */
    private void showDatePickerDialog(final Context context) {
        // Only local books have a read date; for cloud books the click is ignored.
        if (!(book instanceof Book))
            return;
        final Book localBook = (Book) book;
        AlertDialog.Builder ad = Data.getBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.date_picker_dialog, null);
        ad.setView(layout);
        ad.setTitle(R.string.setDateRead);
        MetadataManager mmr = MetadataManager.getInstance();
        Data.l(13, "Set Read Date: current date string is %s", mmr.getDateRead(localBook.getPriKey()));
        Date initialDate =  Book.parseDate(mmr.getDateRead(localBook.getPriKey()));
        // A missing or unparsable stored date opens the picker on today.
        if (initialDate == null)
            initialDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);

        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.dpdDatePicker);
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), null);

        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                // The time is set to mid-day rather than midnight
                Calendar c = Calendar.getInstance();
                // The DatePicker month is zero-based, as Calendar expects. This set leaves the
                // milliseconds of the current time in place.
                c.set(year, month, day, 12, 0, 0);
                // Locale.US keeps the digits ASCII. The string is formatted in the device's
                // default time zone and is used only for display; the Date itself is what gets
                // stored.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String value = fmt.format(c.getTime());
                Data.l(13,  "Set Read Date: OK clicked: year=%d, month=%d, day=%d, result=%s",
                        year, month, day, value);
                MetadataManager.getInstance().setLastReadDate(localBook.getPriKey(), c.getTime());
                UpdateReaderWidgets.updateReaderWidgets(context);
                // readDateTextView exists here, because this dialog is only opened from the link
                // in the read date row.
                readDateTextView.setText(clickableMaker.getClickableText(
                        activity.getString(R.string.internalKeyIsReadDate), "", value));
                somethingChanged = true;
            }
        });

        ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Nothing needed, automatically cancelled
            }
        });
        // If the theme attribute cannot be read, the button keeps its default background.
        Button today = (Button) layout.findViewById(R.id.dpdTodayLink);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API 11
            try {
                TypedArray attrs = context.obtainStyledAttributes(
                        new int[]{android.R.attr.selectableItemBackground});
                Drawable drawableFromTheme = attrs.getDrawable(0);
                attrs.recycle();
                today.setBackgroundDrawable(drawableFromTheme);
            } catch (Throwable t) {
                Data.l("Failed to get selectableItemBackground", t);
            }
        }
        today.setTextColor(Data.getLinkColor(activity));
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Today button only moves the picker. Nothing is stored until OK is pressed.
                // Only the date fields reach init, so the hour settings have no effect on the
                // picker.
                Calendar c = Calendar.getInstance();
                // Mid-day, as for the OK button
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                        c.get(Calendar.DAY_OF_MONTH), null);
                Data.l(13,  "Set Read Date: Today clicked");
            }
        });
        ad.setNeutralButton(R.string.clearButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Data.l(13, "Set Read Date: Clear clicked");
                // Clearing removes the stored date and puts the "set date read" prompt back as the
                // link text.
                MetadataManager.getInstance().clearLastReadDate(localBook.getPriKey());
                readDateTextView.setText(clickableMaker.getClickableText(
                        activity.getString(R.string.internalKeyIsReadDate), "",
                        activity.getString(R.string.setDateRead)));
                somethingChanged = true;
            }
        });
        ad.show();
    }


    /**
     * Return the value of category clicked, if one was.
     */
    public String getClickedCategory() {
        return categorySelected;
    }

    /**
     * Return the value of the category clicked, if one was.
     */
    public String getClickedCategoryValue() {
        return categoryValue;
    }

    /**
     * Initialize and set the book cover. Clicking the cover toggles
     * between the normal and the maximum size.
     */
    private void setCoverImage() {
        // This is reset on every fill, so the first click always enlarges the cover.
        showingCoverMaxSize = false;
        Bitmap cover = book.getCoverFullsize();
        // Covers 10 pixels tall or less are treated as absent. The click listener is still
        // attached to the hidden view.
        if (cover == null || cover.getHeight() <= 10) {
            coverImage.setVisibility(View.GONE);
        } else {
            // The view is a square of the configured size in dp. FIT_CENTER keeps the cover's
            // aspect ratio inside it.
            coverImage.getLayoutParams().width = coverImage.getLayoutParams().height =
                    (int) (AppSettings.getCoverSize(activity) * logicalDensity);
            coverImage.setImageBitmap(cover);
            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size;
                // The click toggles between the configured size and maxCoverDimension. Both are in
                // dp and scaled by density.
                if (showingCoverMaxSize) {
                    size = AppSettings.getCoverSize(activity);
                    showingCoverMaxSize = false;
                } else {
                    size = activity.getResources().getInteger(R.integer.maxCoverDimension);
                    showingCoverMaxSize = true;
                }
                coverImage.getLayoutParams().width = coverImage.getLayoutParams().height =
                        (int) (size * logicalDensity);
                coverImage.requestLayout();
            }
        });
    }

    /**
     * Return true if something about the current book was changed
     * by this activity
     * @return  Return status
     */
    public boolean getSomethingChanged() {
        return somethingChanged;
    }

    /**
     * Set the text, truncated in size
     * @param tr    The TableRow for the item
     * @param text  The text to place in the row
     */
    private void setLabelText(TableRow tr, String text) {
        final TextView tv = (TextView) tr.findViewById(R.id.bdRowKey);
        // The cap limits where the label wraps. The measure below then finds the widest wrapped
        // line, and the column is narrowed to that width plus 2 pixels.
        tv.setMaxWidth(maxLabelColumnWidth);
        // The label col will never be larger than maxLabelColumnWidth. However, if
        // the contents are smaller, the width will stop at that place automatically.
        // This string may require being broken into multiple lines.
        tv.setText(text + activity.getString(R.string.colon));

        // The max width may be rather large; get the actual size needed by
        // searching through the lines of the built layout.
        tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Layout layout = tv.getLayout();
        // Without a layout, the label keeps maxLabelColumnWidth as its limit.
        if (layout == null) // something went wrong
            return;
        double width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineMax(i) + 2);  // Magic 2
        }
        tv.setMaxWidth((int) width);
    }

    /**
     * The is_read row is special. Other is_read functions don't need a line number,
     * but this does so that other readDate update functions can figure out which
     * line to make visible.
     */
    void addReadButtonRow(String text, int lineNumber) {
        TableRow tr;
        tr = (TableRow) LayoutInflater.from(activity).
                inflate(R.layout.book_details_read_button_row, null);
        // The font size is applied before setLabelText, because setLabelText measures the label
        // and the measured width depends on the text size.
        FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
        setLabelText(tr, text);
        isReadButton = (Button) tr.findViewById(R.id.bdReadRowButton);
        isReadText = (TextView) tr.findViewById(R.id.bdReadRowText);
        // Clearing the transformation method shows the button text as written instead of
        // transformed, for example into capitals.
        isReadButton.setTransformationMethod(null);
        readDateTextView = (TextView) tr.findViewById(R.id.bdReadDateRowValue);
        // This number lets the read date row, when it comes next, reuse readDateTextView from this
        // row.
        readDateLineNumber = lineNumber;
        extraRows.addView(tr);
        // With one-way read sync, is_read cannot be changed here.
        if (AppSettings.getOneWayReadSync(activity))
            isReadButton.setEnabled(false);
    }

    /**
     * This row displays the date read (readDateTextView) and allows it to be changed
     */
    @SuppressWarnings("deprecation")
    void addReadDateRow(String text, String readDate, int lineNumber) {
        // Create a row unless the read button row directly before already holds the date view
        if (readDateTextView == null || readDateLineNumber != lineNumber - 1) {
            TableRow tr;
            tr = (TableRow) LayoutInflater.from(activity).
                    inflate(R.layout.book_details_read_date_row, null);
            FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
            setLabelText(tr, text);
            readDateTextView = (TextView) tr.findViewById(R.id.bdReadDateRowValue);
            extraRows.addView(tr);
        }
        // With one-way sync the date is plain text, not a link, and "--------" stands in for a
        // missing date.
        if (!AppSettings.getOneWayReadSync(activity)) {
            if (readDate == null)
                readDate = CCApplication.getAppContext().getString(R.string.setDateRead);
            readDateTextView.setText(clickableMaker.getClickableText(
                    activity.getString(R.string.internalKeyIsReadDate), "", readDate));
            readDateTextView.setMovementMethod(LinkMovementMethod.getInstance());
            readDateTextView.setLinkTextColor(Data.getLinkColor(activity));
        } else {
            if (readDate == null)
                readDate = "--------";
            readDateTextView.setText(readDate);
        }

    }

	/**
     * Add a row containing text (for Authors, etc.). If there is no text to display, do
     * not add the row.
     */
	TextView addTextRow(String label, CharSequence text) {
        // text must not be null. Empty text adds no row and returns null, so callers must allow
        // for a null result.
        if (text.length() == 0)
            return null;
        TableRow tr = (TableRow) LayoutInflater.from(activity).
                inflate(R.layout.book_details_text_row, null);
        FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
		setLabelText(tr, label);
        TextView tv = (TextView) tr.findViewById(R.id.bdTextRowValue);
		tv.setText(text);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_dark_blue));
        extraRows.addView(tr);
		return tv;
	}

    /**
     * Add a row where the label is in its own line and the text is completely
     * spanned using multiple lines. If there is no text to display, do
     * not add the row.
     */
    void addSpannedTextRow(String label, CharSequence text) {
        if (text.length() == 0)
            return;
        // When comments are not in one column, the normal two-column text row is used.
        if (!commentsInOneColumn) {
            addTextRow(label, text);
            return;
        }
        View v = LayoutInflater.from(activity).
                inflate(R.layout.book_details_text_row_spanned, null);
        FontSizeControl.setFontSize(v, AppSettings.getFontSize(activity, 2));
        TextView key = (TextView) v.findViewById(R.id.bdRowKey);
        key.setText(label + activity.getString(R.string.colon));
        ((TextView) v.findViewById(R.id.bdTextRowValue)).setText(text);
        extraRows.addView(v);
    }

    /**
	 * Add a row containing HTML data. If there is no text to display, do
	 * not add the row.
	 */
	private void addHtmlRow(String name, String text) {
        // Without a web view the HTML is turned into spans first. The empty check in
        // addSpannedTextRow then runs on the rendered text, so markup with no visible text adds no
        // row.
        if (!useWebView) {
            addSpannedTextRow(name, Html.fromHtml(text));
            return;
        }
		// On the web view path the raw string is tested, so any non-empty markup adds a row.
		if (text.length() == 0)
            return;
		TableRow tr = (TableRow) LayoutInflater.from(activity).
				inflate(R.layout.book_details_html_row, null);
        FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
		setLabelText(tr, name);
        loadWebView((WebView) tr.findViewById(R.id.bdTextRowWebViewValue), text);
		extraRows.addView(tr);
	}

    /**
     * Add a row containing HTML data. If there is no text to display, do
     * not add the row. Put the label in a separate field to allow use
     * of the full row for data display.
     */
    void addSpannedHtmlRow(String name, String text) {
        // The checks run in this order: the web view setting, then empty text, then the one-column
        // setting. addHtmlRow repeats the empty check.
        if (!useWebView) {
            addSpannedTextRow(name, Html.fromHtml(text));
            return;
        }
        if (text.length() == 0)
            return;
        if (!commentsInOneColumn) {
            addHtmlRow(name, text);
            return;
        }
        View v = LayoutInflater.from(activity).
                inflate(R.layout.book_details_html_row_spanned, null);
        FontSizeControl.setFontSize(v, AppSettings.getFontSize(activity, 2));
        TextView key = (TextView) v.findViewById(R.id.bdRowKey);
        key.setText(name + activity.getString(R.string.colon));
        WebView wv = (WebView) v.findViewById(R.id.bdTextRowWebViewValue);
        wv.setBackgroundColor(Color.TRANSPARENT);
        loadWebView(wv, text);
        extraRows.addView(v);
    }

    /**
     * Load a web view with the text supplied
     * @param wv        The view to load
     * @param text      The text to show
     */
    private void loadWebView(final WebView wv, String text) {
        WebSettings set = wv.getSettings();
        set.setDefaultFontSize(webViewFontSize);
        // The text is placed into the page as HTML as it stands. Example: in night view the
        // background prints as #000000.
        String colorString = Data.formatString(
                "<body style=\"margin: 0; padding: 0; background-color: #%06x\">" +
                    "<font color=#%06x>%s</font></body>",
                webViewBackgroundColor, webViewTextColor,
                text);
        wv.loadDataWithBaseURL(null, colorString, "text/html; charset=UTF-8", null, null);
    }



    /**
	 * Add a row containing a check or X.
	 * The label is the string for the first column
	 * The val selects whether a check or an X is displayed
	 */
    void addBooleanRow(String label, boolean val) {
		TableRow tr = (TableRow) LayoutInflater.from(activity).
				inflate(R.layout.book_details_boolean_row, null);
        FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
		setLabelText(tr, label);
        ImageView iv = (ImageView) tr.findViewById(R.id.bdBoolRowValue);
        iv.setImageResource(val ? R.drawable.ic_tick : R.drawable.ic_cross);
		extraRows.addView(tr);
	}

    /* Display a rating.  */
    void addRatingRow(String label, float rating) {
        TableRow tr;
        // E-ink devices get their own rating layout.
        if (Data.applyEinkCorrections(activity)) {
            tr = (TableRow) LayoutInflater.from(activity).
                    inflate(R.layout.book_details_rating_row_eink, null);
        } else {
            tr = (TableRow) LayoutInflater.from(activity).
                    inflate(R.layout.book_details_rating_row, null);
        }
        FontSizeControl.setFontSize(tr, AppSettings.getFontSize(activity, 2));
        // Set the label directly rather than through setLabelText
        TextView tv = (TextView) tr.findViewById(R.id.bdRowKey);
        // Unlike setLabelText, this keeps the full maximum width and does not narrow it to the
        // text.
        tv.setMaxWidth(maxLabelColumnWidth);
        tv.setText(label + activity.getString(R.string.colon));
        tv = (TextView) tr.findViewById(R.id.bdRatingRowTextValue);
        tv.setText(Data.formatRating(rating));
        extraRows.addView(tr);
    }

    /**
     * Comparator to sort by the name string of two JSONObject custom columns
     */
    private class CCMetadataComparator implements Comparator<JSONObject> {
        RuleBasedCollator collator;

        public CCMetadataComparator() {
            collator = CollectionSorter.getCollator();
        }

        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            // A column without a name sorts as "error".
            return collator.compare(o1.optString("name", "error"), o2.optString("name", "error"));
        }

    }

    /**
     * Adapter to show the spinner items with the configured text size
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {
        String items[] = new  String[0];
        Context context;
        private int textSize;

        public SpinnerAdapter(Context context, int simpleDropDownItem1Line, int id) {
            super(context, simpleDropDownItem1Line, id);
            this.context = context;
            // The font size is read once, when the adapter is built.
            textSize = AppSettings.getFontSize(activity, 2);
        }

        public SpinnerAdapter(Context ctx, int txtViewResourceId, String[] objects) {
                super(ctx, txtViewResourceId, objects);
                items = objects;
                context = ctx;
                textSize = AppSettings.getFontSize(activity, 2);
        }

        // This is the dropdown list
        @Override
        public View getDropDownView(int position,  View cnvtView,  ViewGroup prnt) {
            // Recycled views are reused; a new one is inflated only when none is passed in.
            if (cnvtView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cnvtView = inflater.inflate(android.R.layout.simple_spinner_item, prnt, false);
            }
            TextView tv = (TextView) cnvtView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextSize(textSize);
            // Night colours are applied only to the dropdown list, not to the closed spinner view.
            if (AppSettings.getNightViewSelected(activity)) {
                cnvtView.setBackgroundColor(0xff404040);
                tv.setTextColor(activity.getResources().getColor(R.color.nightViewTextColor));
            }
            return cnvtView;
        }

        // This is the selected item when the dropdown is not active
        @Override
        public View getView(int position, View cnvtView, ViewGroup prnt) {
            if (cnvtView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cnvtView = inflater.inflate(android.R.layout.simple_spinner_item, prnt, false);
            }
            TextView tv = (TextView) cnvtView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setTextSize(textSize);
            return cnvtView;
        }
    }

}
