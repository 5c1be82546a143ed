/*
 * Asks each reader widget type to refresh by sending its provider an explicit
 * ACTION_APPWIDGET_UPDATE broadcast that lists all of its placed widget ids.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class UpdateReaderWidgets {

    public static void updateReaderWidgets(Context context) {
        updateReaderWidget(context, ReaderListWidgetProvider.class);
        updateReaderWidget(context, ReaderStackWidgetProvider.class);
        updateReaderWidget(context, ReaderGridWidgetProvider.class);
        updateReaderWidget(context, ReaderBooklistWidgetProvider.class);
    }

    private static void updateReaderWidget(Context context, Class<?> provider) {
        Intent intent = new Intent(context, provider);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
        // With ids attached, the base AppWidgetProvider passes them to onUpdate; when none are
        // placed, the array is empty and no rebuild happens.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

}
