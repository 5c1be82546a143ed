/*
 * Makes the stack widget fill its view from ReaderStackWidgetService and picks one of two layouts
 * per widget from the loop flag saved by the stack config screen.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

public class ReaderStackWidgetProvider extends ReaderWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return ReaderStackWidgetService.class;
    }

    @Override
    protected void setLayoutAttributes(Context context, RemoteViews rv) {
        // Selects child index 0 of the collection view.
        rv.setDisplayedChild(R.id.readerWidgetView, 0);
    }

    @Override
    protected int getLayout(AppWidgetManager manager, int widget_id) {
        // getLayout gets no context argument, so the application context is used to read settings.
        Context context = CCApplication.getAppContext();
        LinkedHashMap<Integer, Boolean> loop_info = AppSettings.getStackWidgetWrap(context);
        boolean wrap_flag = false;
        // A widget id with no saved entry keeps wrap_flag false and gets the non-looping layout.
        if (loop_info.containsKey(widget_id)) {
            wrap_flag = loop_info.get(widget_id);
        }
        return wrap_flag ? R.layout.reader_stack_widget_loop_layout : R.layout.reader_stack_widget_layout;
    }

}
