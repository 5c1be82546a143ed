package com.torbeto.cclibrary;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;

/**
 * Handles taps and long presses on rows. Every row must carry its list position in the
 * R.id.position tag.
 */
public abstract class BookListBaseAdapter extends CustomBaseAdapter<BookList> {
    MainActivity activity;

    /**
     * Returning true consumes the long press, so no click follows it.
     */
    protected View.OnLongClickListener openLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return chooseTapAction(view, false);
        }
    };

    protected View.OnClickListener openClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            chooseTapAction(view, true);
        }
    };

    /**
     * Set up the adapter
     */
    public BookListBaseAdapter(MainActivity context) {
        super(context);
        this.activity = context;
    }

    /**
     * Opens the book file. A missing book or a primary key of -1 is ignored, and the method
     * returns true either way.
     */
    private boolean doReadBook(final View view) {
        try {
            int position = (int) view.getTag(R.id.position);
            Book book = items.get(position);
            if (book == null || book.getPriKey() == -1)
                return true;

            // briefly highlight the row, then reset its background
            view.setBackgroundColor(0xFFADD8E6);
            // The highlight reset is posted, so it runs on a later pass of the message loop and
            // the colour stays visible briefly. In night view, 0x00FFFFFF has zero alpha and is
            // also transparent.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    view.setBackgroundColor(AppSettings.getNightViewSelected(activity) ? 0x00FFFFFF : Color.TRANSPARENT);
                }
            });
            FileManager.openBook(context, book.getLpath(), "Read Long Press");
            // Only the read-date sort triggers applyDisplaySettings after opening a book.
            if (Sorter.getInstance().getSortBy(activity).equals(activity.getString(R.string.internalKeyDateReadCC))) {
                activity.applyDisplaySettings();
            }
        } catch (Throwable e) {
            ;
        }
        return true;
    }

    private void doOpenBookDetails(final View view) {
        try {
            int position = (int) view.getTag(R.id.position);

            // The tapped position is recorded even when the primary key is negative and no details
            // are opened.
            setLastPositionTapped(position);
            long primaryKey = items.get(position).getPriKey();
            if (primaryKey >= 0)
                openBookForReading(primaryKey, position, view);

        } catch (Throwable e) {
            ;
        }
    }

    private void openBookForReading(long primariKey, int position, View view) {
        view.setBackgroundColor(0xFFADD8E6);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        Intent intent = new Intent(context, BookDetails.class);
        intent.putExtra("com.torbeto.cclibrary.bookPrimaryKey", primariKey);
        intent.putExtra("com.torbeto.cclibrary.bookListPosition", position);
        // if intent animation is set make it occur, unless Eink corrections are on
        Bundle startupData = null;
        // A shared-element transition from the row's cover to the details screen, skipped when
        // E-ink corrections are on. The result comes back under request code 1.
        if (!AppSettings.getAttemptEinkCorrections(activity) && AppSettings.getAnimateCovers(activity)) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    activity,
                    new Pair<View, String>(view.findViewById(R.id.rowImage), activity.getString(R.string.details_activity_transition_view)));
            startupData = options.toBundle();
        }
        ActivityCompat.startActivityForResult(activity, intent, 1, startupData);
    }

    /**
     * A long press does whatever a tap does not: pref_tapToRead makes a tap read, and
     * pref_tapForDetails makes a long press read. Any other setting value sends both gestures to
     * the details screen.
     */
    private boolean chooseTapAction(View view, boolean tap) {
        String tapAction = AppSettings.getTapOnBookAction(activity);
        if (tap) {
            if (tapAction.equals(activity.getString(R.string.pref_tapToRead)))
                doReadBook(view);
            else
                doOpenBookDetails(view);
        } else {
            if (tapAction.equals(activity.getString(R.string.pref_tapForDetails)))
                doReadBook(view);
            else
                doOpenBookDetails(view);
        }
        return true;
    }
}
