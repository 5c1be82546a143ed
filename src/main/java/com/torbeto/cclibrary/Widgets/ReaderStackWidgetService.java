/*
 * Hands the home screen a stack-item factory for each bound widget, built on the application
 * context rather than on the service itself.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.torbeto.cclibrary.CCApplication;

public class ReaderStackWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ReaderStackViewsFactory(CCApplication.getAppContext(), intent);
    }
}
