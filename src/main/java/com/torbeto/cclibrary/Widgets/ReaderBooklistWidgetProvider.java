/*
 * A reader widget provider whose list rows come from ReaderListWidgetService; it sets no extra
 * layout attributes.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.widget.RemoteViews;

public class ReaderBooklistWidgetProvider extends ReaderWidgetProvider {

    @Override
    protected Class<?> getServiceClass() {
        return ReaderListWidgetService.class;
    }

    @Override
    protected void setLayoutAttributes(Context context, RemoteViews rv) {
    }
}
