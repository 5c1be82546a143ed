/*
 * Shared base for the reader home-screen widgets. onUpdate binds each widget's collection view to
 * a service chosen by the subclass. It also sets a click template that broadcasts READ_ACTION back
 * to this provider and applies the widget's saved background colour. onReceive turns a READ_ACTION
 * click into an OpenBookActivity launch for the key in EXTRA_ITEM, and turns an update broadcast
 * into a data-changed notice for every placed instance of the concrete provider. Subclasses supply
 * the service class and extra layout tweaks, and may override getLayout.
 */
package com.torbeto.cclibrary.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.OpenBookActivity;

import java.util.LinkedHashMap;

public abstract class ReaderWidgetProvider extends AppWidgetProvider {

    public static final String READ_ACTION = "com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.read";
    public static final String EXTRA_ITEM = "com.torbeto.cclibrary.ReaderLaunchAppWidgetProvider.EXTRA_ITEM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver passes update broadcasts that carry widget ids to onUpdate, so an
        // update both rebuilds the views and then refreshes their data below.
        super.onReceive(context, intent);
        Data.l(0, "%s OnReceive", this.getClass().getName());
        // Defaults to 0 when the extra is absent; the key is only used for READ_ACTION.
        long item_key = intent.getLongExtra(EXTRA_ITEM, 0);
        if (intent.getAction().equals(READ_ACTION)) {
            try {
                Book book = new Book(item_key);
                Intent iLaunch = new Intent(context, OpenBookActivity.class);
                // The extra name is the package name followed by ".prikey".
                iLaunch.putExtra(context.getPackageName() + ".prikey", book.getPriKey());
                iLaunch.setAction(Intent.ACTION_MAIN);
                // NEW_TASK is needed because a receiver's context is not an activity.
                iLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(iLaunch);
            }
            catch (Throwable t) {
                Data.l("exception launching reader app", t);
            }
        }
        else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context, this.getClass());
            // Every placed instance of this provider class is notified, not only the ids in the
            // broadcast, so their factories reload their items.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.readerWidgetView);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widget_ids) {
        // Each widget is built inside its own try, so one failure is logged and the loop moves on
        // to the rest.
        for (int widget_id : widget_ids) {
            try {
                Intent intent = new Intent(context, getServiceClass());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
                // Intent equality ignores extras, so the widget id is encoded into the data URI to
                // make each widget's intent distinct and get its own factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                int widget_layout = getLayout(manager, widget_id);

                RemoteViews rv = new RemoteViews(context.getPackageName(), widget_layout);
                rv.setRemoteAdapter(R.id.readerWidgetView, intent);
                // Clicks are sent back to this same provider class, where onReceive handles them
                // as READ_ACTION.
                Intent readerIntent = new Intent(context, this.getClass());
                readerIntent.setAction(READ_ACTION);
                readerIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget_id);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent changeIntent = PendingIntent.getBroadcast(context, 0, readerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.readerWidgetView, changeIntent);
                // Widgets with no saved colour stay transparent.
                LinkedHashMap<Integer, Integer> color_list = AppSettings.getWidgetColorInfo(context);
                int widget_color = Color.TRANSPARENT;
                if (color_list.containsKey(widget_id)) {
                    widget_color = color_list.get(widget_id);
                }
                rv.setInt(R.id.readerWidgetView, "setBackgroundColor", widget_color);
                // The empty view is shown whenever the adapter reports no items.
                rv.setEmptyView(R.id.readerWidgetView, R.id.readerWidgetEmptyView);
                // The subclass hook runs after the base settings, just before the views are
                // pushed, so it can change them.
                setLayoutAttributes(context, rv);
                manager.updateAppWidget(widget_id, rv);
            }
            catch (Throwable t) {
                Data.l("exception in ReaderWidgetProvider", t);
            }
        }
        super.onUpdate(context, manager, widget_ids);
    }

    /**
     * Names the RemoteViewsService whose factory fills the collection view.
     */
    protected abstract Class<?> getServiceClass();

    /**
     * Last per-widget adjustments before the views are pushed; an implementation may do nothing.
     */
    protected abstract void setLayoutAttributes(Context context, RemoteViews rv);

    /**
     * For an id the manager does not know, the info is null, so this throws and onUpdate logs it
     * and skips that widget.
     */
    protected int getLayout(AppWidgetManager manager, int widget_id) {
        AppWidgetProviderInfo base_info = manager.getAppWidgetInfo(widget_id);
        return base_info.initialLayout;
    }

}
