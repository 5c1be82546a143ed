package com.torbeto.cclibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Applies one text size to every TextView in a view tree. A size of 0 returns at once without
 * visiting any view.
 */
public class FontSizeControl {
    /**
     * Set the font size of all textViews in the ViewGroup supplied
     * If the size is passed as 0 then no change is made - this
     * is a valid way to vary the "normal" size dynamically.
     *
     * @param vg       starting point
     * @param fontSize the new font size to set. (0 means no change)
     */
    public static void setFontSize(ViewGroup vg, double fontSize) {
        if (fontSize == 0) return;
        int childCount = vg.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = vg.getChildAt(i);
            // Each child goes to the View overload, which recurses into nested groups at any
            // depth.
            setFontSize(child, fontSize);
        }
    }

    /**
     * Set the font size of all textViews in the View supplied
     * If the view is a ViewGroup, then the setFontSize function
     * is called for that, and this recurses as required.
     * If the size is passed as 0 then no change is made - this
     * is a valid way to vary the "normal" size dynamically.
     *
     * @param v        the starting view
     * @param fontSize the new font size (0 means no change)
     */
    public static void setFontSize(View v, double fontSize) {
        if (fontSize == 0) return;
        // TextView subclasses such as CheckBox and Button match here too. setTextSize(float) takes
        // scaled pixels.
        if (v instanceof TextView) {
            ((TextView) v).setTextSize((float) fontSize);
        } else if (v instanceof ViewGroup) {
            setFontSize((ViewGroup) v, fontSize);
        }
    }
}
