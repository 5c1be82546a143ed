/*
 * Each displayer class here turns one field of a book into a row on the book details screen by
 * calling the row-building methods of the shared BookDetailsBase (bdb). A displayer is handed the
 * column's display attributes (label and key), the book, and the book's list index, and it appends
 * a row or skips the field when there is no value. Several displayers show clickable text instead
 * of plain text; whether they do depends on whether the column key is among the selected items for
 * the book's kind, cloud or local. The custom-column displayer reads the book's custom metadata
 * JSON and formats the value according to its "datatype" entry. The is-read displayer opens a
 * dialog whose buttons write the new state through MetadataManager, refresh the label in bdb, and
 * set bdb's somethingChanged flag.
 */
package com.torbeto.cclibrary;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Cloud.CloudBookWithMetadata;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookBase;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.JSONUtilities;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailsFieldDisplayers {
    /**
     * The displayers are non-static inner classes, so each one is created through an instance of
     * this class and reaches the activity, the row builders and the clickable-text maker through
     * the bdb stored here.
     */
    public BookDetailsFieldDisplayers(BookDetailsBase bdb) {
        this.bdb = bdb;
    }
    /**
     * The shared details screen state: it supplies the activity, the add*Row methods,
     * clickableMaker, and the is-read text and button widgets.
     */
    private BookDetailsBase bdb;

    /**
     * Cloud books are checked against the cloud top-level selected items and local Book objects
     * against the selected group keys. Any other BookBase subtype gets false, so its fields are
     * shown as plain text.
     */
    private boolean showClickableLinks(BookBase book, String key) {
        if (book instanceof CloudBookWithMetadata)
            return AppSettings.getCloudTopLevelSelectedItems(bdb.activity).contains(key);
        if (book instanceof Book)
            return AppSettings.getSelectedGroupKeys(bdb.activity).contains(key);
        return false;
    }
    /**
     * Each concrete displayer handles one kind of field and appends its output to bdb;
     * bookListIndex is used only by the read-date and is-read rows.
     */
    public abstract class FieldDisplayer {
        public abstract void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex);
    }

    public class FieldDisplayerTitle extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            // The title label needs no count, so the no-argument getName is used.
            final String fieldTitle = colParms.getName();
            bdb.addTextRow(fieldTitle, book.getTitle());
        }
    }

    public class FieldDisplayerAuthors extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String fieldTitle;
            // The author count is passed to getName(int) in all three branches. Cloud books get
            // clickable names joined with " & ", without author links.
            if (book instanceof CloudBookWithMetadata && showClickableLinks(book, colParms.getKey())) {
                fieldTitle = colParms.getName(book.getAuthorsAsArray().length);
                bdb.addTextRow(fieldTitle, bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeyAuthors), book.getAuthorsAsArray(), " & "));
            } else if (book instanceof Book && showClickableLinks(book, colParms.getKey())) {
                fieldTitle = colParms.getName(book.getAuthorsAsArray().length);
                // For local books, when the author-links setting is on, the author link map and
                // the external-link label are also passed to clickableMaker, so each name can
                // carry an extra link.
                if (AppSettings.getShowAuthorLinksInBookDetails(bdb.activity))
                    bdb.addTextRow(fieldTitle, bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeyAuthors), book.getAuthorsAsArray(), " & ", book.getAuthorLinkMap(), bdb.activity.getString(R.string.externalLink)));
                else
                    bdb.addTextRow(fieldTitle, bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeyAuthors), book.getAuthorsAsArray(), " & "));
            } else {
                // This branch is used for non-clickable columns and for book types that are
                // neither cloud nor local; it shows the author names as one concatenated string.
                fieldTitle = colParms.getName(book.getAuthorsAsArray().length);
                bdb.addTextRow(fieldTitle, book.getAuthorsConcatenated());
            }
        }
    }

    public class FieldDisplayerIdentifiers extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            // getIdentifierText may return null, for example when there is nothing to show, and
            // then no row is added at all. Otherwise the label is chosen with the identifier
            // count.
            SpannableStringBuilder ssb = new BookDetailsIdentifierUrls().getIdentifierText(bdb.activity, book);
            if (ssb != null) {
                final String fieldTitle = colParms.getName(book.getIdentifiers().size());
                bdb.addTextRow(fieldTitle, ssb);
            }
        }
    }

    public class FieldDisplayerPubDate extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            final String fieldTitle = colParms.getName();
            // The publication date uses its own format setting, separate from the date format used
            // by the calibre-date displayer.
            bdb.addTextRow(fieldTitle, Book.formatDate(book.getPublicationDate(), AppSettings.getCalibrePubdateFormat(bdb.activity)));
        }
    }

    public class FieldDisplayerSeries extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String fieldTitle;
            // When clickable, the series name is the link target and the formatted series string
            // is the visible text, and the label is asked for with a count of 1.
            if (showClickableLinks(book, colParms.getKey())) {
                fieldTitle = colParms.getName(1);
                bdb.addTextRow(fieldTitle, bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeySeries), book.getSeries(), book.getFormattedSeries()));
            } else {
                fieldTitle = colParms.getName();
                bdb.addTextRow(fieldTitle, book.getFormattedSeries());
            }
        }
    }

    public class FieldDisplayerPublisher extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String p = book.getPublisher();
            // The publisher string is used both as the link target and as the visible text.
            if (showClickableLinks(book, colParms.getKey())) {
                bdb.addTextRow(colParms.getName(1), bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeyPublisher), p, p));
            } else {
                bdb.addTextRow(colParms.getName(), p);
            }
        }
    }

    public class FieldDisplayerTags extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            final String[] tags = book.getTags();
            // A book with no tags gets no row. Both branches sort the tags with CollectionSorter
            // before joining them with ", ", so the order does not depend on storage order.
            if (tags.length > 0) {
                final String fieldTitle;
                if (showClickableLinks(book, colParms.getKey())) {
                    fieldTitle = colParms.getName(tags.length);
                    bdb.addTextRow(fieldTitle, bdb.clickableMaker.getClickableText(bdb.activity.getString(R.string.internalKeyTags), CollectionSorter.sortArray(tags), ", "));
                } else {
                    fieldTitle = colParms.getName(tags.length);
                    bdb.addTextRow(fieldTitle, TextUtils.join(", ", CollectionSorter.sortArray(tags)));
                }
            }
        }
    }

    public class FieldDisplayerComments extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            final String comments = book.getComments();
            // An empty comment string adds no row.
            if (comments.length() > 0) {
                final String fieldTitle = colParms.getName();
                final boolean isHtml;
                // A comment that starts with "<" is taken as HTML without further checks.
                if (comments.startsWith("<")) {
                    isHtml = true;
                } else if (comments.contains("<")) {
                    // Treat as HTML only if rendering it changes the visible text
                    String s = comments.replaceAll("\n+| +", " ");
                    // Runs of newlines and runs of spaces in the source are each replaced by one
                    // space, and the result is compared with the tag-stripped text from
                    // Html.fromHtml. When the two match, the "<" was a literal character and not
                    // markup, so the comment is shown as plain text. When they differ, rendering
                    // changed the text, so it is shown as HTML.
                    String noTags = Html.fromHtml(comments).toString();
                    if (s.equals(noTags)) {
                        isHtml = false;
                    } else {
                        isHtml = true;
                    }
                } else {
                    isHtml = false;
                }
                // HTML comments go through the spanned HTML row and other comments through the
                // spanned text row, so both are shown as spanned text rather than a simple text
                // row.
                if (isHtml) {
                    bdb.addSpannedHtmlRow(fieldTitle, comments);
                } else {
                    bdb.addSpannedTextRow(fieldTitle, comments);
                }
            }
        }
    }

    public class FieldDisplayerLanguages extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String[] langs = book.getLanguages();
            // No row is added when the book has no languages. Otherwise they are sorted and joined
            // with ", ".
            if (langs.length > 0) {
                String fieldTitle = colParms.getName(langs.length);
                bdb.addTextRow(fieldTitle, TextUtils.join(", ", CollectionSorter.sortArray(langs)));
            }
        }
    }

    public class FieldDisplayerRating extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            final float rating = book.getRating();
            // A rating of zero or less is taken as unrated and adds no row.
            if (rating > 0) {
                String fieldTitle = colParms.getName();
                bdb.addRatingRow(fieldTitle, rating);
            }
        }
    }

    public class FieldDisplayerCalibreDate extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String fieldTitle;
            fieldTitle = colParms.getName();
            // The book's date is formatted with the date format setting, not the publication-date
            // format.
            bdb.addTextRow(fieldTitle, Book.formatDate(book.getDate(), AppSettings.getCalibreDateFormat(bdb.activity)));
        }
    }

    public class FieldDisplayerDateAccessedCC extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            // The CC date, format, size and read fields are shown only for local Book objects;
            // cloud books skip them.
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                bdb.addTextRow(fieldTitle, book.getAccessedDate());
            }
        }
    }

    public class FieldDisplayerDateAddedCC extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                // Only the first ten characters of the stored added-date string are shown.
                bdb.addTextRow(fieldTitle, book.getDateAddedToCC().substring(0, 10));
            }
        }
    }

    public class FieldDisplayerDateUpdatedCC extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                // As with the added date, only the first ten characters of the metadata-changed
                // string are shown.
                bdb.addTextRow(fieldTitle, book.getDateCCMetadataChanged().substring(0, 10));
            }
        }
    }

    public class FieldDisplayerFormat extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                // The format shown is the file extension of the book's lpath.
                bdb.addTextRow(fieldTitle, FileManager.getExtension(book.getLpath()));
            }
        }
    }

    public class FieldDisplayerFormats extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            // Unlike the single Format field, the list of formats is shown for every book type.
            String fieldTitle = colParms.getName();
            bdb.addTextRow(fieldTitle, book.getListOfFormats());
        }
    }

    public class FieldDisplayerPath extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            String fieldTitle = colParms.getName();
            bdb.addTextRow(fieldTitle, book.getFullPath(bdb.activity));
        }
    }

    public class FieldDisplayerFormatSize extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                // The "%,d" pattern groups thousands, so a size of 1234567 is shown as 1,234,567
                // in a locale that uses commas.
                bdb.addTextRow(fieldTitle, Data.formatString("%,d", FileManager.getFileSize(CCApplication.getAppContext(), book.getLpath())));
            }
        }
    }

    /**
     * The column key selects this column's entry in the book's custom metadata JSON, and the
     * stored displayName is used as the label instead of colParms.
     */
    public class FieldDisplayerCustomColumn extends FieldDisplayer {
        private String columnKey;
        private String displayName;

        public FieldDisplayerCustomColumn(String columnKey, String displayName) {
            this.columnKey = columnKey;
            this.displayName = displayName;
        }

       /**
        * Returns an empty object when the key is missing or not an object, so callers' isNull and
        * opt* lookups fall back to their defaults instead of throwing.
        */
       private JSONObject getJSONObject(JSONObject jo, String key) {
            try {
                return jo.getJSONObject(key);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /**
         * Returns an empty array when the key is missing or not an array; callers take length 0 to
         * mean no row.
         */
        private JSONArray getJSONArray(JSONObject jo, String key) {
            try {
                return jo.getJSONArray(key);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }

        /**
         * Unlike showClickableLinks, any book that is not a cloud book is checked against the
         * selected group keys.
         */
        private boolean makeCustomColumnClickable(BookBase book) {
            if (book instanceof CloudBookWithMetadata)
                return AppSettings.getCloudTopLevelSelectedItems(bdb.activity).contains(columnKey);
            else
                return AppSettings.getSelectedGroupKeys(bdb.activity).contains(columnKey);
        }

        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            JSONObject customCols = book.getCustomMetadata();
            final JSONObject jo;
            try {
                // A column absent from this book's metadata is logged and adds no row.
                jo = customCols.getJSONObject(columnKey);
            } catch (JSONException e) {
                Data.l("While getting custom metadata", e);
                return;
            }
            // isNull is true both for a missing "#value#" and for an explicit JSON null, and
            // either case adds no row.
            if (jo.isNull("#value#"))
                return;
            String fieldTitle;
            // A column with no "datatype" entry is handled as text.
            switch (jo.optString("datatype", "text")) {
                case "rating":
                    fieldTitle = displayName;
                    // The stored rating is halved, so a stored 7 is shown as 3.5, and a missing
                    // value gives 0.
                    bdb.addRatingRow(fieldTitle, jo.optInt("#value#", 0)/2.0f);
                    break;
                case "datetime":
                    String value = jo.optString("#value#", "");
                    // The literal string "None" is taken as no date and adds no row.
                    if (value.equals("None"))
                        break;
                    String fmt = "";
                    JSONObject disp = getJSONObject(jo, "display");
                    // With no date_format in the display settings, an empty format string is
                    // passed to Book.formatDate.
                    if (!disp.isNull("date_format"))
                        fmt = disp.optString("date_format", "");
                    fieldTitle = displayName;
                    bdb.addTextRow(fieldTitle, Book.formatDate(value, fmt));
                    break;
                case "composite":
                    // A missing value is shown as "error".
                    String valueText = jo.optString("#value#", "error");
                    JSONObject display = getJSONObject(jo, "display");
                    String cs = display.optString("composite_sort", null);
                    if (cs != null) {
                        // For number-sorted composites, integer parsing is tried first, then
                        // decimal parsing: "1234" shows as "1,234", "3.14159" fails the integer
                        // parse and shows as "3.14", and non-numeric text is shown unchanged.
                        if (cs.equals("number")) {
                            try {
                                int i = Integer.parseInt(valueText);
                                fieldTitle = displayName;
                                bdb.addTextRow(fieldTitle, String.format("%,d", i));
                            } catch (NumberFormatException e) {
                                try {
                                    double dbl = Double.parseDouble(valueText);
                                    fieldTitle = displayName;
                                    bdb.addTextRow(fieldTitle, String.format("%,.2f", dbl));
                                } catch (NumberFormatException e1) {
                                    fieldTitle = displayName;
                                    bdb.addTextRow(fieldTitle, valueText);
                                }
                            }
                        } else {
                            fieldTitle = displayName;
                            bdb.addTextRow(fieldTitle, valueText);
                        }
                    } else {
                        fieldTitle = displayName;
                        bdb.addTextRow(fieldTitle, valueText);
                    }
                    break;
                case "series":
                    String fmtString;
                    // The series index comes from "#extra#" and defaults to 1.0. A whole number
                    // such as 3.0 gives "Name [3]", while 2.5 gives "Name [2.50]".
                    double dbl = jo.optDouble("#extra#", 1.0);
                    value = jo.optString("#value#", "");
                    if (Math.floor(dbl) == dbl) {
                        long i = Math.round(dbl);
                        fmtString = Data.formatString("%s [%d]", value, i);
                    } else {
                        fmtString = Data.formatString("%s [%.2f]", value, dbl);
                    }
                    // When clickable, the bare series name is the link target and the name with
                    // its index is the visible text.
                    if (makeCustomColumnClickable(book))
                        bdb.addTextRow(displayName, bdb.clickableMaker.getClickableText(columnKey, value, fmtString));
                    else
                        bdb.addTextRow(displayName, fmtString);
                    break;
                case "text":
                case "enumeration":
                    // When is_multiple is absent or null, "#value#" is one string, and an empty
                    // string adds no row.
                    if (jo.isNull("is_multiple")) {
                        value = jo.optString("#value#", "");
                        if (value.length() == 0)
                            return;
                        if (makeCustomColumnClickable(book))
                            bdb.addTextRow(displayName, bdb.clickableMaker.getClickableText(columnKey, value, value));
                        else
                            bdb.addTextRow(displayName, value);
                    } else {
                        // Multi-valued columns store "#value#" as an array; an array that is
                        // missing, of the wrong type or empty adds no row.
                        final JSONArray values = getJSONArray(jo, "#value#");
                        if (values.length() == 0)
                            return;
                        final JSONObject display1 = getJSONObject(jo, "display");
                        // Columns not flagged as names are sorted and joined with ", ". Name
                        // columns keep their stored order and are joined with " & ", or are
                        // concatenated by the book's author-joining method when not clickable.
                        if (!display1.has("is_names") || !display1.optBoolean("is_names")) {
                            if (makeCustomColumnClickable(book)) {
                                bdb.addTextRow(
                                        displayName,
                                        bdb.clickableMaker.getClickableText(
                                                columnKey,
                                                CollectionSorter.sortArray(JSONUtilities.JSONStringArrayToArray(values)),
                                                ", "));
                            } else {
                                String[] elements = JSONUtilities.JSONStringArrayToArray(values);
                                elements = CollectionSorter.sortArray(elements);
                                String result = TextUtils.join(", ", elements);
                                bdb.addTextRow(displayName, result);
                            }
                        } else {
                            if (makeCustomColumnClickable(book)) {
                                bdb.addTextRow(
                                        displayName,
                                        bdb.clickableMaker.getClickableText(columnKey, JSONUtilities.JSONStringArrayToArray(values), " & "));
                            } else {
                                bdb.addTextRow(displayName, book.getAuthorsConcatenated(values));
                            }
                        }
                    }
                    break;
                case "comments":
                    // Comments-type columns are always rendered as HTML, with "error" shown when
                    // the value is missing.
                    bdb.addSpannedHtmlRow(displayName, jo.optString("#value#", "error"));
                    break;
                case "float":
                    double dblv = jo.optDouble("#value#", 0.0);
                    final JSONObject disp1 = getJSONObject(jo, "display");
                    if (!disp1.isNull("number_format")) {
                        // A brace-style pattern is turned into a printf pattern: "{0:,.2f}"
                        // becomes "%,.2f" once "{0:" is replaced by "%" and "}" is removed. If
                        // formatting throws for any reason, the "%,.2f" default is used.
                        final String fmt1 = disp1.optString("number_format", "%,.2f").replace("{0:", "%").replace("{:", "%").replace("}", "");
                        try {
                            bdb.addTextRow(displayName, String.format(fmt1, dblv));
                        } catch (Throwable e) {
                            bdb.addTextRow(displayName, String.format("%,.2f", dblv));
                        }
                    } else {
                        bdb.addTextRow(displayName, String.format("%,.2f", dblv));
                    }
                    break;
                case "int":
                    // A missing or non-numeric value shows as 0.
                    int iv = jo.optInt("#value#", 0);
                    final JSONObject disp2 = getJSONObject(jo, "display");
                    if (!disp2.isNull("number_format")) {
                        // The same conversion is applied as for floats, so "{0:,d}" becomes "%,d",
                        // with "%,d" as the fallback when formatting throws.
                        final String fmt1 = disp2.optString("number_format", "%,d").replace("{0:", "%").replace("{:", "%").replace("}", "");
                        try {
                            bdb.addTextRow(displayName, String.format(fmt1, iv));
                        } catch (Throwable e) {
                            bdb.addTextRow(displayName, String.format("%,d", iv));
                        }
                    } else {
                        bdb.addTextRow(displayName, String.format("%,d", iv));
                    }
                    break;
                case "bool":
                    // The boolean row receives optBoolean's reading of the value.
                    if (!jo.isNull("#value#"))
                        bdb.addBooleanRow(displayName, jo.optBoolean("#value#"));
                    break;

                // Unknown datatypes show the raw value string, or "error" when it is missing.
                default:
                    bdb.addTextRow(displayName, jo.optString("#value#", "error"));
                    break;
            }
        }
    }

    /**
     * The last-read date is cut to its first ten characters only when it is longer than ten; a
     * shorter value, a null value or any exception leaves date null. The row is added in every
     * case, with the list index passed along.
     */
    public class FieldDisplayerIsReadDate extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                String fieldTitle = colParms.getName();
                String date = null;
                try {
                    date = book.getLastReadDate();
                    if (date.length() > 10) {
                        date = date.substring(0, 10);
                    } else {
                        date = null;
                    }
                } catch (Throwable th) {

                }
                bdb.addReadDateRow(fieldTitle, date, bookListIndex);
            }
        }
    }

    /**
     * A null state maps to the not-marked string, true to yes and false to no. For the dialog, the
     * value is put into the current-value subheading and followed, on a second line, by the
     * instruction to tap a button.
     */
    private String getIsReadStringValue(BookBase book, boolean forDialog) {
        Boolean isRead = book.getIsRead();
        String s;
        if (isRead == null)
            s = bdb.activity.getString(R.string.notMarked);
        else if (isRead)
            s = bdb.activity.getString(R.string.yes);
        else
            s = bdb.activity.getString(R.string.no);
        if (forDialog)
            return String.format(
                    "%s\n%s",
                    String.format(bdb.activity.getString(R.string.currentValueSubheading), s),
                    bdb.activity.getString(R.string.tapButtonToChangeIsRead));
        return s;
    }

    /**
     * Only called from the is-read displayer, which adds its row only for Book objects, so the
     * cast holds there. The new state is stored by the book's primary key, the label is refreshed,
     * and bdb is marked as changed.
     */
    private void setIsReadForBook(BookBase book, Boolean isRead) {
        MetadataManager.getInstance().setIsRead(((Book)book).getPriKey(), isRead);
        bdb.isReadText.setText(getIsReadStringValue(book, false));
        bdb.somethingChanged = true;
    }

    public class FieldDisplayerIsRead extends FieldDisplayer {
        @Override
        public void displayField(BookDetailsColumnDisplayAttributes colParms, final BookBase book, int bookListIndex) {
            if (book instanceof Book) {
                // The row is added before the is-read text and button fields of bdb are used
                // below.
                bdb.addReadButtonRow(colParms.getName(), bookListIndex);
                bdb.isReadText.setText(getIsReadStringValue(book, false));
                // Each tap builds a new dialog from an inflated layout with three buttons: yes, no
                // and not marked.
                bdb.isReadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog.Builder builder = Data.getBuilder(bdb.activity);
                        builder.setTitle(R.string.markingBooksReadTitle);
                        book.getIsRead();
                        View dialogView = bdb.activity.getLayoutInflater().inflate(R.layout.book_details_change_dialog, null);
                        builder.setView(dialogView);
                        builder.setMessage(getIsReadStringValue(book, true));

                        // Cancel has no listener, so it closes the dialog without changing the
                        // stored state.
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // The dialog is created before the button listeners are attached so that
                        // each listener can dismiss it.
                        final AlertDialog d = builder.create();

                        final Button yesButton = dialogView.findViewById(R.id.bdReadButtonYes);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each of the three buttons writes its value through
                                // setIsReadForBook, which updates storage and the label, and then
                                // closes the dialog.
                                setIsReadForBook(book, true);
                                d.dismiss();
                            }
                        });

                        final Button noButton = dialogView.findViewById(R.id.bdReadButtonNo);
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setIsReadForBook(book, false);
                                d.dismiss();
                            }
                        });

                        final Button notMarkedButton = dialogView.findViewById(R.id.bdReadButtonNotMarked);
                        notMarkedButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setIsReadForBook(book, null);
                                d.dismiss();
                            }
                        });
                        // Any Throwable from show is ignored, so a failed show leaves the book's
                        // state and label as they were.
                        try {
                            d.show();
                        } catch (Throwable th) {

                        }
                    }
                });
            }
        }
    }
}
