/*
 * Feeds the rows of a reader widget's collection view. onDataSetChanged rebuilds the list from
 * AppSettings.getBooksOpenedByReader, capped at the count saved for this widget or at
 * defaultCount. getViewAt then builds each row from a Book loaded by its key, and each row's click
 * fill-in intent carries that key under ReaderWidgetProvider.EXTRA_ITEM.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;

import java.util.ArrayList;

public class ReaderBaseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final int widgetId;
    /**
     * The cap used when AppSettings holds no count for this widget id, such as before the widget
     * has been configured.
     */
    private final int defaultCount;
    private final ArrayList<ReaderWidgetItem> items = new ArrayList<>();

    public ReaderBaseRemoteViewsFactory(Context context, Intent intent, int defaultCount) {
        this.context = context;
        this.defaultCount = defaultCount;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The cap is read once per refresh. For example, with a saved count of 3 and five opened
        // books, the first three keys in iteration order are kept.
        Integer count = AppSettings.getWidgetCountInfo(context).get(widgetId);
        items.clear();
        for (long key : AppSettings.getBooksOpenedByReader(context)) {
            // Checked before each add, so the list never grows past the cap; a cap of 0 leaves the
            // widget empty.
            if (items.size() >= (count != null ? count : defaultCount))
                break;
            items.add(new ReaderWidgetItem(key));
        }
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.reader_widget_item);
        long key = items.get(position).priKey;
        // If the book cannot be loaded, the error is logged and the row is still returned with its
        // click intent, just without a cover or title.
        try {
            Book book = new Book(key);
            rv.setImageViewBitmap(R.id.readerWidgetItemImage, book.getSquareCoverForWidget(context, false));
            rv.setTextViewText(R.id.readerWidgetItemTitle, book.getTitle());
        } catch (Throwable t) {
            Data.l("ReaderBaseRemoteViewsFactory getViewAt", t);
        }
        rv.setOnClickFillInIntent(R.id.readerWidgetItem, new Intent().putExtra(ReaderWidgetProvider.EXTRA_ITEM, key));
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Book keys serve as item ids, which matches hasStableIds returning true.
        return items.get(position).priKey;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
