/*
 * WebView that always reports itself as a text editor, so the input method can attach to it.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CloudLoginWebView extends WebView {

    public CloudLoginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }
}
