/*
 * Supplies list-widget rows through the shared base factory, passing it 10 as its third argument.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.content.Intent;

public class ReaderListViewsFactory extends ReaderBaseRemoteViewsFactory {

    public ReaderListViewsFactory(Context context, Intent intent) {
        super(context, intent, 10);
    }

}
