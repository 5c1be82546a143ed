/*
 * Binds each book in the list to a recycled row view that shows a cover thumbnail, up to four text
 * lines, a read indicator and four configurable metadata boxes. The constructor reads all display
 * settings once, so they stay fixed for the life of the adapter. getView fills a row with quick
 * text from the metadata manager and starts a BitmapDecoder. When that background task finishes,
 * it sets the cover and calls fillInText for the full text, but only if the row still shows the
 * same position. Holder caches a row's views and the position it currently shows, which is how
 * stale decoder results are detected and dropped.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class BookListAdapter extends BookListBaseAdapter {
    private Context context;

    /**
     * Width and height, in pixels, of the square cover view; each Holder applies it to its layout
     * params.
     */
    private int thumbnailSize;
    private double fontSizeLine1;
    private double fontSizeLine2;
    private boolean showRead;
    /**
     * Formats passed to Book.formatDate and to getFormattedValue for the calibre date and the
     * publication date.
     */
    private String calDateFormat;
    private String calPubdateFormat;

    /**
     * Sort keys whose value may appear on the fourth text line; if the current sort key is not in
     * this set, that line stays hidden.
     */
    private HashSet<String> keysToShowInBookList;
    /**
     * Each box maps a metadata key to the label shown before its value; LinkedHashMap keeps the
     * configured order, which computeCustomBox follows line by line.
     */
    private LinkedHashMap<String, String> displayOnBooklistTop;
    private LinkedHashMap<String, String> displayOnBooklistMidLeft;
    private LinkedHashMap<String, String> displayOnBooklistMidRight;
    private LinkedHashMap<String, String> displayOnBooklistBottom;

    /**
     * Whether each box prefixes its values with their labels.
     */
    private boolean displayNamesOnBooklistTop;
    private boolean displayNamesOnBooklistMidLeft;
    private boolean displayNamesOnBooklistMidRight;
    private boolean displayNamesOnBooklistBottom;
    /**
     * Whether each box keeps entries whose formatted value is empty instead of skipping them.
     */
    private boolean showEmptyOnBooklistTop;
    private boolean showEmptyOnBooklistMidLeft;
    private boolean showEmptyOnBooklistMidRight;
    private boolean showEmptyOnBooklistBottom;

    private boolean alignCoverAtTop;
    private boolean showThumbnailsOnRight;

    /**
     * Shared by all adapter instances and created only by the first constructor that finds it
     * null.
     */
    private static Bitmap placeHolder = null;

    /**
     * Every setting is read here once; Holder, fillInText and the box helpers use these cached
     * values rather than asking AppSettings per row, except for the max-lines and author-length
     * settings.
     */
    BookListAdapter(MainActivity context) {
        super(context);
        this.context = context;
        // Starts empty; getRealCount and each BitmapDecoder read books from it by position.
        items = new BookList();
        emphasis = Emphasis.AUTHOR;
        if (placeHolder == null)
            placeHolder = Bitmap.createBitmap(new int[] { 0 }, 1, 1, Bitmap.Config.ARGB_8888);

        fontSizeLine1 = AppSettings.getFontSize(context, 0);
        fontSizeLine2 = AppSettings.getFontSize(context, 1);
        thumbnailSize = AppSettings.getThumbnailSize(context);
        showRead = AppSettings.getShowMarkedReadInformation(context);
        calDateFormat = AppSettings.getCalibreDateFormat(context);
        calPubdateFormat = AppSettings.getCalibrePubdateFormat(context);
        keysToShowInBookList = new HashSet<String>(AppSettings.getSortsToShowInBooklist(context));
        displayOnBooklistTop = AppSettings.getDisplayOnBooklistInfo(context, R.string.pref_displayOnBooklistTop);
        displayOnBooklistMidLeft = AppSettings.getDisplayOnBooklistInfo(context, R.string.pref_displayOnBooklistMidLeft);
        displayOnBooklistMidRight = AppSettings.getDisplayOnBooklistInfo(context, R.string.pref_displayOnBooklistMidRight);
        displayOnBooklistBottom = AppSettings.getDisplayOnBooklistInfo(context, R.string.pref_displayOnBooklistBottom);

        displayNamesOnBooklistTop = AppSettings.getDisplayOnBooklistInfoTop(context);
        displayNamesOnBooklistMidLeft = AppSettings.getDisplayOnBooklistInfoMidLeft(context);
        displayNamesOnBooklistMidRight = AppSettings.getDisplayOnBooklistInfoMidRight(context);
        displayNamesOnBooklistBottom = AppSettings.getDisplayOnBooklistInfoBottom(context);
        showEmptyOnBooklistTop = AppSettings.getDisplayOnBooklistShowEmptyTop(context);
        showEmptyOnBooklistMidLeft = AppSettings.getDisplayOnBooklistShowEmptyMidLeft(context);
        showEmptyOnBooklistMidRight = AppSettings.getDisplayOnBooklistShowEmptyMidRight(context);
        showEmptyOnBooklistBottom = AppSettings.getDisplayOnBooklistShowEmptyBottom(context);

        alignCoverAtTop = AppSettings.getAlignCoverAtTopInBookList(context);
        showThumbnailsOnRight = AppSettings.getMoveThumbnailsToRightInBooklist(this.context);
    }

    @Override
    public int getRealCount() {
        return items.size();
    }

    class Holder {
        ImageView image;
        TextView text1;
        TextView text2;
        TextView text3;
        TextView text4;
        ImageView isReadImage;
        TextView readText;
        TextView top;
        TextView bottom;
        TextView midLeft;
        TextView midRight;

        int position; // tracks which bitmap we really want
        /**
         * Weak reference to the decoder last started for this row, so loadBitmap can cancel it
         * without the holder keeping a finished task alive.
         */
        WeakReference<BitmapDecoder> bitmapDecoder;

        /**
         * Runs once per inflated row: squares the cover view to thumbnailSize, applies the font
         * sizes, and stores itself under R.id.holder so getView can take it back from a recycled
         * view.
         */
        Holder(View view) {
            image = view.findViewById(R.id.rowImage);
            LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) image.getLayoutParams();
            lparams.width = lparams.height = thumbnailSize;
            if (alignCoverAtTop)
                lparams.gravity = Gravity.TOP;
            image.setLayoutParams(lparams);
            text1 = view.findViewById(R.id.rowText1);
            text2 = view.findViewById(R.id.rowText2);
            text3 = view.findViewById(R.id.rowText3);
            text4 = view.findViewById(R.id.rowText4);
            isReadImage = view.findViewById(R.id.rowRead);
            readText = view.findViewById(R.id.rowReadText);

            top = view.findViewById(R.id.bookListTv1);
            bottom = view.findViewById(R.id.bookListTv3);
            midLeft = view.findViewById(R.id.bookListTv2Left);
            midRight = view.findViewById(R.id.bookListTv2Right);

            FontSizeControl.setFontSize(text1, fontSizeLine1);
            FontSizeControl.setFontSize(text2, fontSizeLine2);
            FontSizeControl.setFontSize(text3, fontSizeLine2);
            FontSizeControl.setFontSize(text4, fontSizeLine2);

            FontSizeControl.setFontSize(top, fontSizeLine2);
            FontSizeControl.setFontSize(bottom, fontSizeLine2);
            FontSizeControl.setFontSize(midLeft, fontSizeLine2);
            FontSizeControl.setFontSize(midRight, fontSizeLine2);

            view.setTag(R.id.holder, this);
            bitmapDecoder = null;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            if (showThumbnailsOnRight)
                view = inflater.inflate(R.layout.book_list_row_right, null);
            else
                view = inflater.inflate(R.layout.book_list_row_left, null);
            view.setOnClickListener(openClick);
            view.setOnLongClickListener(openLongClick);
            holder = new Holder(view);
        } else {
            holder = (Holder) view.getTag(R.id.holder);
        }

        // Must be set before loadBitmap, because the new decoder copies this position. Any older
        // decoder for this row then sees a different position on completion and drops its result.
        holder.position = position;
        view.setTag(R.id.position, position);

        // The image still holds the cover decoded for whatever row this view showed before. Each
        // decoder produces its own bitmap, so it is recycled here to free its memory and cleared
        // so the view never draws a recycled bitmap.
        final Drawable pointlessDrawable = holder.image.getDrawable();
        if (pointlessDrawable != null && pointlessDrawable instanceof BitmapDrawable) {
            Bitmap pointlessBitmap = ((BitmapDrawable) pointlessDrawable).getBitmap();
            if (pointlessBitmap != null) {
                pointlessBitmap.recycle();
                holder.image.setImageBitmap(null);
            }
        }

        // some items will be hidden depending on the style
        String[] basicInfo = MetadataManager.getInstance().getMinimalBookInfo(items.get(position).getPriKey());
        // Quick text from the metadata cache, shown until the decoder finishes and fillInText
        // rewrites every line; with no cached info the lines are blanked so the previous row's
        // text never shows.
        if (basicInfo != null) {
            switch (emphasis) {
                case AUTHOR:
                    holder.text2.setText(basicInfo[0]);
                    holder.text1.setText(basicInfo[1]);
                    holder.text3.setText(basicInfo[2]); // formatted series
                    break;
                case TITLE:
                    holder.text1.setText(basicInfo[0]);
                    holder.text2.setText(basicInfo[2]);
                    holder.text3.setText(basicInfo[1]);
                    break;
                default:
                    break;
            } // emphasis
        } else {
            holder.text1.setText(null);
            holder.text2.setText(null);
            holder.text3.setText(null);
        }

        // These views are set only by fillInText, so they are cleared now to avoid showing the
        // previous row's values while the cover loads.
        holder.text4.setText(null);
        holder.readText.setText(null);
        holder.isReadImage.setImageDrawable(null);
        holder.top.setText(null);
        holder.bottom.setText(null);
        holder.midLeft.setText(null);
        holder.midRight.setText(null);

        loadBitmap(holder);
        return view;
    }

    /**
     * GONE rather than INVISIBLE, so an empty line takes no space; null and empty strings are
     * treated alike.
     */
    private void displayOrRemove(String text, TextView tv) {
        if (text != null && text.length() > 0) {
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Called from BitmapDecoder.onPostExecute once the row's position is confirmed. The fourth
     * line shows the value of the current sort key, and only when that key is in
     * keysToShowInBookList; otherwise date stays null and the line is hidden.
     */
    private void fillInText(Holder holder, Book book) {
        String dateForSummary = Sorter.getInstance().getSortBy(activity);
        String prefix = null, date = null;
        String bookListDateFormat = activity.getString(R.string.dateBookListFormat);

        if (keysToShowInBookList.contains(dateForSummary)) {
            if (dateForSummary.equals(activity.getString(R.string.internalKeyDatePublished))) {
                date = Book.formatDate(book.getPublicationDate(), calPubdateFormat);
                prefix = activity.getString(R.string.publicationDate);
            } else if (dateForSummary.equals(activity.getString(R.string.internalKeyDateUpdatedCC))) {
                date = book.formatCCDate(activity, book.getDateCCMetadataChanged(), bookListDateFormat);
                prefix = activity.getString(R.string.dateUpdated);
            } else if (dateForSummary.equals(activity.getString(R.string.internalKeyDateAddedToCC))) {
                date = book.formatCCDate(activity, book.getDateAddedToCC(), bookListDateFormat);
                prefix = activity.getString(R.string.dateAddedToCC);
            } else if (dateForSummary.equals(activity.getString(R.string.internalKeyDateReadCC))) {
                date = book.formatCCDate(activity, book.getLastReadDate(), bookListDateFormat);
                prefix = activity.getString(R.string.dateRead);
            } else if (dateForSummary.equals(activity.getString(R.string.internalKeyDateCalibre))) {
                date = Book.formatDate(book.getDate(), calDateFormat);
                prefix = activity.getString(R.string.dateCalibre);
            } else if (dateForSummary.equals(activity.getString(R.string.internalKeyDateAccessedCC))) {
                date = book.formatCCDate(activity, book.getAccessedDate(), bookListDateFormat);
                prefix = activity.getString(R.string.dateAccessedCC);
            } else {
                // Any other sort key: one starting with '#' is treated as a custom column, and its
                // formatted value is shown with the key itself as the label. For example, key
                // '#genre' with value 'Fantasy' gives '#genre: Fantasy'. Other keys, or a null
                // formatted value, show nothing.
                prefix = Sorter.getInstance().getSortBy(activity);
                if (prefix.startsWith("#")) {
                    Spanned s = book.formatCustomColumn(activity, prefix);
                    if (s != null)
                        date = s.toString();
                    else
                        prefix = date = null;
                } else {
                    prefix = date = null;
                }
            }
        }

        // Empty when no value was found, so displayOrRemove hides text4.
        String formattedDate = (date != null && date.length() > 0 ? Data.formatString("%s: %s", prefix, date) : "");

        String formattedSeries = book.getFormattedSeries();
        // AUTHOR puts authors first, then title, series and date; TITLE puts title first, then
        // series, authors and date. Series and date lines are removed when empty, while title and
        // author lines always stay.
        switch (emphasis) {
            case AUTHOR:
                holder.text1.setText(book.getAuthorsConcatenated(AppSettings.getMaxAuthorsLengthInBooklist(activity)));
                holder.text2.setText(book.getTitle());
                displayOrRemove(formattedSeries, holder.text3);
                displayOrRemove(formattedDate, holder.text4);
                break;
            case TITLE:
                holder.text1.setText(book.getTitle());
                displayOrRemove(formattedSeries, holder.text2);
                holder.text3.setText(book.getAuthorsConcatenated(AppSettings.getMaxAuthorsLengthInBooklist(activity)));
                displayOrRemove(formattedDate, holder.text4);
                break;
            default:
                break;
        } // emphasis

        // Null means the read state is unknown. In that case, or when showRead is off, the
        // indicator is cleared. Read and unread share the same label and differ only by icon.
        Boolean isRead = book.getIsRead();
        if (showRead && isRead != null) {
            if (isRead) {
                holder.isReadImage.setImageResource(R.drawable.ic_tick);
                holder.readText.setText(R.string.readPastTense);
            } else {
                holder.isReadImage.setImageResource(R.drawable.ic_cross);
                holder.readText.setText(R.string.readPastTense);
            }
        } else {
            holder.isReadImage.setImageDrawable(null);
            holder.readText.setText("");
        }

        // Top and bottom boxes are hidden when no keys are configured, and also when every value
        // is filtered out, since hideIfEmpty is true.
        if (displayOnBooklistTop.size() > 0) {
            String text = computeCustomBox(displayOnBooklistTop, displayNamesOnBooklistTop, showEmptyOnBooklistTop, book);
            setCustomLineCount(displayOnBooklistTop, text, true, holder.top, R.string.pref_displayOnBookListTopMaxLines);
        } else  {
            holder.top.setVisibility(View.GONE);
        }
        String leftText = computeCustomBox(displayOnBooklistMidLeft, displayNamesOnBooklistMidLeft, showEmptyOnBooklistMidLeft, book);
        String rightText = computeCustomBox(displayOnBooklistMidRight, displayNamesOnBooklistMidRight, showEmptyOnBooklistMidRight, book);
        // The middle boxes are shown or hidden as a pair. If either has text, both stay visible
        // because hideIfEmpty is false, so an empty side still holds its place beside the other.
        if (leftText.length() == 0 && rightText.length() == 0) {
            holder.midLeft.setVisibility(View.GONE);
            holder.midRight.setVisibility(View.GONE);
        } else {
            setCustomLineCount(displayOnBooklistMidLeft, leftText,false, holder.midLeft, R.string.pref_displayOnBookListMiddleMaxLines);
            setCustomLineCount(displayOnBooklistMidRight, rightText, false,holder.midRight, R.string.pref_displayOnBookListMiddleMaxLines);
        }
        if (displayOnBooklistBottom.size() > 0) {
            String text = computeCustomBox(displayOnBooklistBottom, displayNamesOnBooklistBottom, showEmptyOnBooklistBottom, book);
            setCustomLineCount(displayOnBooklistBottom, text,true, holder.bottom, R.string.pref_displayOnBookListBottomMaxLines);
        } else {
            holder.bottom.setVisibility(View.GONE);
        }
    }

    /**
     * A stored limit of 0 means unlimited lines. Any other limit is raised to at least the number
     * of configured keys, so a limit of 2 with three keys gives 3 lines, and a limit of 5 stays 5.
     */
    private void setCustomLineCount(LinkedHashMap<String, String> sorts, String text, boolean hideIfEmpty, TextView tv, int maxLinesPref) {
        if (hideIfEmpty && text.length() == 0) {
            tv.setVisibility(View.GONE);
        } else {
            int max = AppSettings.getDisplayOnBooklistMaxLines(activity, maxLinesPref);
            max = max == 0 ? Integer.MAX_VALUE : Math.max(max, sorts.size());
            tv.setMaxLines(max);
            tv.setText(text);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one line per shown entry, in the map's order, joined by newlines; an empty map yields
     * an empty string. Example with showNames: entries tags→'Tags' and #x→'' with values 'a' and
     * 'b' give 'Tags: a', a newline, then 'b', because an empty label adds no ': '.
     */
    private String computeCustomBox(LinkedHashMap<String, String> sorts, boolean showNames, boolean showEmpty, Book book) {
        StringBuilder buffer = new StringBuilder();
        int shown = 0;
        for (String key : sorts.keySet()) {
            Spanned text = null;
            try {
                text = book.getFormattedValue(activity, key, calPubdateFormat, calDateFormat);
            } catch (Throwable e) {
                Data.l("Problem in computeCustomBox", e);
            }
            if (text != null && (showEmpty || text.length() > 0)) {
                shown++;
                // Counting shown entries rather than keys keeps skipped entries from leaving
                // leading or doubled newlines.
                if (shown > 1)
                    buffer.append('\n');
                if (showNames) {
                    String name = sorts.get(key);
                    buffer.append(name);
                    if (name.length() > 0)
                        buffer.append(": ");
                    buffer.append(text);
                } else {
                    buffer.append(text);
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Loads a book's full-size cover off the UI thread. Back on it, the cover is handed to the
     * holder only if the holder still shows the same position; otherwise the bitmap is recycled.
     * The holder is held weakly, so a pending task does not keep a discarded row alive.
     */
    class BitmapDecoder extends AsyncTask<Void, Book, Void> {
        private WeakReference<Holder> holderRef;
        private Bitmap bitmap;
        int position;

        BitmapDecoder(Holder holder) {
            holderRef = new WeakReference<Holder>(holder);
            bitmap = null;
            // Copied at creation; onPostExecute compares it with holder.position to detect that
            // the row now shows another book.
            position = holder.position;
        }

        protected Void doInBackground(Void... notUsed) {
            if (isCancelled())
                return null;
            Book book = null;
            // The list may have changed since the task was queued, so a failed lookup is logged
            // and treated as a book with no cover.
            try {
                book = items.get(position);
            } catch (Throwable e) {
                Data.l("BookGridListAdapter: book at position %d has disappeared.", position);
            }
            // Books with a negative primary key or no cover get a null bitmap, which clears the
            // image in onPostExecute.
            if (book == null || book.getPriKey() < 0) {
                bitmap = null;
            } else if (!book.hasCover()) {
                bitmap = null;
            } else {
                try {
                    bitmap = book.getCoverFullsize();
                } catch (Throwable e) {
                    Data.l("BookGridListAdapter: Error downloading cover in background.", e);
                    bitmap = null;
                }
            }
            return null;
        }

        protected void onPostExecute(Void notUsed) {
            // A cancelled task discards its bitmap; the code below then runs with a null bitmap.
            if (isCancelled()) {
                if (bitmap != null)
                    bitmap.recycle();
                bitmap = null;
            }
            Holder holder = holderRef.get();
            if (holder != null) {
                // A mismatch means getView has since bound this holder to another position and
                // started a newer decoder, so this result must not touch the row.
                if (holder.position == position) {
                    if (holder.image != null) {
                        holder.image.setVisibility(View.VISIBLE);
                        if (bitmap == null) {
                            holder.image.setImageBitmap(null);
                        } else {
                            holder.image.setAdjustViewBounds(true);
                            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.image.setImageBitmap(bitmap);
                        }

                    }
                    // Full text is written only here, after the cover, so a row keeps the quick
                    // text from getView until its own decoder finishes.
                    fillInText(holder, items.get(position));
                    holder.bitmapDecoder = null;
                } else { // Holder has moved; bits are now somewhere else.
                    if (bitmap != null)
                        bitmap.recycle();
                }
            } else { // no holder; bits are now in limbo.
                if (bitmap != null) // don't forget some bits will be nulls
                    bitmap.recycle();
            }
        }
    }

    /**
     * Cancels this row's previous decoder if it is still reachable, then starts a new one for
     * holder.position. If execute throws, the reference is cleared so a later call does not try to
     * cancel a task that never ran.
     */
    private void loadBitmap(Holder holder) {
        if (holder.bitmapDecoder != null) {
            BitmapDecoder bmdecoder = holder.bitmapDecoder.get();
            if (bmdecoder != null) {
                bmdecoder.cancel(true);
                holder.bitmapDecoder = null;
            }
        }
        // start a new background task to download the bits
        BitmapDecoder decoder = new BitmapDecoder(holder);
        try {
            holder.bitmapDecoder = new WeakReference<BitmapDecoder>(decoder);
            decoder.execute();
        } catch (Throwable e) {
            holder.bitmapDecoder = null;
        }
    }
}
