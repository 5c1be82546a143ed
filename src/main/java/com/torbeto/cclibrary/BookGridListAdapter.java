/*
 * Adapter for a grid of book covers laid out as shelf cells. setSizes must run before setData and
 * getView, because it sets the column count they divide by, the cell sizes and the background
 * drawables. setData pads the list with placeholder books to fill the last row. getView reuses
 * cells through a Holder kept in the view's tag and starts a BitmapDecoder task that loads the
 * cover or title and read state off the main thread. The holder keeps a weak reference to its
 * running decoder so it can be cancelled on reuse, and the decoder writes into the holder only
 * while it still shows the position it was started for.
 */
package com.torbeto.cclibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.lang.ref.WeakReference;

public class BookGridListAdapter extends BookListBaseAdapter {
    /**
     * Number of real books, excluding the padding added by setData.
     */
    private int realCount;
    private boolean useSingleColor;
    private int singleColor;
    private int centerCellResourceId;
    private int leftCellResourceId;
    private int rightCellResourceId;
    private int numColumns;
    private int cellHeight;
    private int cellWidth;
    private int computedImageWidth;
    private int computedImageHeight;
    private int computedTitleWidth;
    private boolean usePortrait;
    private boolean respectAspectRatio;
    private boolean showReadInfo;

    /**
     * Created once and shared by every instance: a 1x1 ARGB_8888 bitmap whose single pixel is 0,
     * i.e. fully transparent.
     */
    protected static Bitmap placeHolder;

    public BookGridListAdapter(MainActivity a) {
        super(a);
        if (placeHolder == null) {
            int pixels[] = {0};
            placeHolder = Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    public int getRealCount() {
        return realCount;
    }

    @Override
    public void setData(BookList items) {
        // Taken before padding, since the loop below grows items itself.
        realCount = items.size();
        // Pad the list with placeholder books so that its length is a multiple
        // of the number of columns
        int l = items.size(), cols = numColumns;
        // Rounds up to whole rows: 10 books with 4 columns give (10+3)/4*4 = 12, so two
        // placeholders are added; 0 books stay at 0. A zero column count would divide by zero.
        int count = ((l + (cols - 1)) / cols) * cols;
        while (items.size() < count) {
            // Key -1 marks padding; BitmapDecoder skips books with a negative key and leaves their
            // cells empty.
            items.add(new Book(-1));
        }
        super.setData(items);
    }

    /**
     * Returns the drawable id of the background tile for the chosen cover material, or -1 when a
     * single color is used; getIdentifier gives 0 if no drawable has that name.
     */
    public int setSizes(int cellWidth, int cellHeight, int numColumns, int coverAtMost,
                        boolean portrait, boolean respectAspectRatio) {
        showReadInfo = AppSettings.getShowMarkedReadInfoInGrid(activity);
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.numColumns = numColumns;
        usePortrait = portrait;
        this.respectAspectRatio = respectAspectRatio;
        String t = AppSettings.getCoverMaterial(activity);
        Resources res = activity.getResources();
        String pn = activity.getPackageName();

        // Integer percentages, multiply first: cellHeight 200 and coverAtMost 150 give an image
        // 135 wide and 180 high; cellWidth 150 gives a title 120 wide.
        computedImageWidth = Math.min(coverAtMost, cellHeight) * 90/100;
        computedImageHeight = cellHeight * 90/100;
        computedTitleWidth = cellWidth * 80/100;

        // Single-color mode returns before the drawable lookups, so the cell resource ids keep
        // whatever values they had.
        if(t.equals(context.getString(R.string.materialOneColor))) {
            useSingleColor = true;
            singleColor = AppSettings.getSingleShelfColor(context);
            return -1;
        }
        // Drawable names are built from the material string, e.g. material "wood" looks up
        // "centre_cell_gridview_wood".
        centerCellResourceId =
                res.getIdentifier("centre_cell_gridview_" + t, "drawable", pn);
        leftCellResourceId =
                res.getIdentifier("left_cell_gridview_" + t, "drawable", pn);
        rightCellResourceId =
                res.getIdentifier("right_cell_gridview_" + t, "drawable", pn);
        int ret = res.getIdentifier("background_tile_" + t, "drawable", pn);
        return ret;
    }

    /**
     * getView
     * Returns a View that displays the data at the specified position in the data set.
     * You can either create a new one with an inflater or re-use an existing one
     * passed to your adapter as convertView. The re-usable view is supposed to be an
     * exact copy but with different data
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        Holder holder;
        Boolean isRead;

        if(vi == null) {
            // Create the cell
            vi = inflater.inflate(R.layout.book_grid_cell, null);
            vi.setOnClickListener(openClick);
            vi.setOnLongClickListener(openLongClick);
            holder = new Holder(vi, position);
        } else {
            holder = (Holder) vi.getTag(R.id.holder);
            // A reused view still showing this position keeps its cover and text; only the read
            // marker is refreshed, because the read state may have changed.
            if (holder.position == position) {
                // Same book as before: only refresh the read marker
                isRead = MetadataManager.getInstance().getIsRead(items.get(position).getPriKey());
                if(showReadInfo && isRead != null){
                    if(isRead) {
                        holder.isRead.setImageResource(R.drawable.ic_tick);
                    } else {
                        holder.isRead.setImageResource(R.drawable.ic_cross);
                    }
                } else {
                    holder.isRead.setImageBitmap(null);
                }
                return vi;
            }
        }
        // Recycle the bitmap
        Drawable drawable = holder.image.getDrawable();
        if(drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
                holder.image.setImageBitmap(null);
            }
        }
        holder.isRead.setImageBitmap(null);
        holder.image.getLayoutParams().width = computedImageWidth;
        holder.image.getLayoutParams().height = computedImageHeight;
        holder.title.getLayoutParams().width = computedTitleWidth;
        ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
        lp.width = cellWidth;
        lp.height = cellHeight;
        // Select the right background for the present tile
        if(useSingleColor) {
            holder.layout.setBackgroundColor(singleColor);
        } else {
            // With 3 columns, positions 0 and 3 get the left cell, 2 and 5 the right, 1 and 4 the
            // centre; with 1 column every cell is left, since position % 1 is always 0.
            if(position % numColumns == 0) {
                // First column
                holder.layout.setBackgroundResource(leftCellResourceId);
                // Extra padding sits on the outer side of edge cells (cellWidth/9, e.g. 20 of
                // 180), while interior cells split half that on both sides.
                holder.image.setPadding(cellWidth / 9, cellHeight / 15,
                        0, cellHeight / 15);
            } else if((position+1) % numColumns == 0) {
                // Last column
                holder.layout.setBackgroundResource(rightCellResourceId);
                holder.image.setPadding(0, cellHeight / 15,
                        cellWidth / 9, cellHeight / 15);
            } else {
                // Interior column
                holder.layout.setBackgroundResource(centerCellResourceId);
                holder.image.setPadding(cellWidth/18, cellHeight/15,
                        cellWidth/18, cellHeight/15);
            }
        }
        // The holder's position is updated next; a decoder still running for the old position will
        // find a mismatch and drop its result.
        vi.setTag(R.id.position, position);
        // Fill texts and image
        holder.position = position;
        if(AppSettings.getShowCoverGridShowText(activity)) {
            // Index 0 is shown with title emphasis and index 1 with author emphasis; if no info is
            // returned the title view is left as it was.
            String[] book = MetadataManager.getInstance()
                    .getMinimalBookInfo(items.get(position).getPriKey());
            if(book != null) {
                switch (emphasis) {
                    case TITLE:
                        holder.title.setText(book[0]);
                        break;
                    case AUTHOR:
                        holder.title.setText(book[1]);
                        break;
                }
                holder.title.setVisibility(View.VISIBLE);
            }
        }
        loadBitmap(holder, position);
        return vi;
    }

    /**
     * Cancels a decoder still running for this cell before starting a new one; if execute throws,
     * the holder is left with no decoder and the cell without a cover.
     */
    private void loadBitmap(Holder holder, int position) {
        // Cancel a decoder still running for this cell
        if (holder.bitmapDecoder != null) {
            BitmapDecoder oldDecoder = holder.bitmapDecoder.get();
            if (oldDecoder != null) {
                oldDecoder.cancel(true);
                holder.bitmapDecoder = null;
            }
        }
        BitmapDecoder decoder = new BitmapDecoder(holder, position);
        try {
            decoder.execute();
            holder.bitmapDecoder = new WeakReference<>(decoder);
        } catch (Throwable t) {
            holder.bitmapDecoder = null;
        }
    }

    /**
     * class Holder
     * Struct that holds the data for every cell item
     */
    class Holder {
        RelativeLayout layout;
        TextView title;
        ImageView isRead;
        ImageView image;
        /**
         * Weak, so a holder does not keep a finished task alive; null means no decoder is pending.
         */
        WeakReference<BitmapDecoder> bitmapDecoder;
        /**
         * Position the cell currently displays; decoders compare against it before writing.
         */
        int position;

        Holder(View convertView, int pos) {
            layout = convertView.findViewById(R.id.rowLayout);
            image = convertView.findViewById(R.id.rowImage);
            isRead = convertView.findViewById(R.id.gvRowRead);
            title = convertView.findViewById(R.id.rowText1);
            // Stored under the holder tag so getView can find it when the view is reused.
            convertView.setTag(R.id.holder, this);
            bitmapDecoder = null;
            position = pos;
        }
    }

    /**
     * Fetches the cover (or the title when there is no cover) and the read state
     * of a book in the background and shows them in its cell
     */
    class BitmapDecoder extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so a recycled or discarded cell does not stay reachable through a task still in
         * the background.
         */
        private WeakReference<Holder> holderRef;
        private Bitmap bitmap;
        private String title;
        /**
         * Stays null when the read state is unknown or could not be fetched; no marker is drawn
         * then.
         */
        private Boolean isRead;
        int position;

        BitmapDecoder(Holder scb, int p) {
            holderRef = new WeakReference<>(scb);
            bitmap = null;
            position = p;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            Book book;
            try { // In some rare cases the book is already removed from the bookList
                // items is read on the background thread by the captured position, and may have
                // shrunk since the task was started.
                book = items.get(position);
            } catch (Throwable t) {
                book = null;
                Data.l("BookGridListAdapter: book at position %d has disappeared.", position);
            }
            // Missing books and padding books (negative key) end with every result null, which
            // shows an empty image.
            if (book != null && book.getPriKey() >= 0) {
                try {
                    isRead = book.getIsRead();
                } catch (Throwable t) {
                    Data.l("BookGridListAdapter: Error fetching isRead in background.", t);
                }
                // Without a cover the title is shown as text instead, with "?" if fetching it
                // fails.
                if (!book.hasCover()) {
                    // Don't try to get the cover if not available.
                    bitmap = null;
                    try {
                        title = book.getTitle();
                    } catch (Throwable t) {
                        title = "?";
                        Data.l("BookGridListAdapter: Error fetching title in background.", t);
                    }
                } else {
                    // A null title marks the cover path; if the download fails too, both stay null
                    // and the cell shows an empty image.
                    title = null;
                    try {
                        bitmap = book.getCoverFullsize();
                    } catch (Throwable t) {
                        bitmap = null;
                        Data.l("BookGridListAdapter: Error downloading cover in background.", t);
                    }
                }
            } else {
                bitmap = null;
                title = null;
                isRead = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled task's results are discarded and its bitmap freed, so nothing stale is
            // shown.
            if(isCancelled()) {
                // The task has been cancelled and may supply invalid data
                if(bitmap != null) bitmap.recycle();
                bitmap = null;
                title = null;
            }

            Holder holder = holderRef.get();
            if (holder != null) {
                // A mismatch means the view was reused for another book, so these results are not
                // applied.
                if (holder.position == position) { // Holder used to decode
                    if (bitmap == null && title == null) {
                        holder.title.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(null);
                    } else if (bitmap != null) {
                        holder.title.setVisibility(View.GONE);
                        holder.image.setVisibility(View.VISIBLE);
                        if (holder.image != null) {
                            ImageView img = holder.image;
                            img.setAdjustViewBounds(true);
                            // Respect the switch
                            if (!respectAspectRatio) {
                                img.setScaleType(ImageView.ScaleType.FIT_XY);
                            } else if (usePortrait &&
                                    (float) bitmap.getWidth() / bitmap.getHeight() > .65) {
                                img.setScaleType(ImageView.ScaleType.FIT_END);
                            } else if (!usePortrait &&
                                    (float) bitmap.getWidth() / bitmap.getHeight() > 1.) {
                                img.setScaleType(ImageView.ScaleType.FIT_END);
                            } else {
                                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                            img.setImageBitmap(bitmap);
                        }
                    } else if (title != null) {
                        holder.title.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.GONE);
                        holder.title.setText(title);
                    }
                    // The marker is set only when the read state is known; getView has already
                    // cleared it.
                    if(showReadInfo && isRead != null){
                        if(isRead) {
                            holder.isRead.setImageResource(R.drawable.ic_tick);
                        } else {
                            holder.isRead.setImageResource(R.drawable.ic_cross);
                        }
                    }
                    // Marks that no decoder is pending for this cell any more.
                    holder.bitmapDecoder = null;
                }
            } else {
                // Couldn't store bitmap in holder; recycle now.
                if(bitmap != null) bitmap.recycle();
            }
        }
    }
}
