/*
 * Supplies stack-widget items through the shared base factory, passing it 6 as its third argument.
 */
package com.torbeto.cclibrary.Widgets;

import android.content.Context;
import android.content.Intent;

public class ReaderStackViewsFactory extends ReaderBaseRemoteViewsFactory {

    public ReaderStackViewsFactory(Context context, Intent intent) {
        super(context, intent, 6);
    }

}
