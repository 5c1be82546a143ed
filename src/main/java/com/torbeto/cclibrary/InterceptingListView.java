/*
 * ListView that lets an optional gesture detector see every touch event, both while children are
 * handling them and while the list handles them itself. Any event the detector reports as consumed
 * is intercepted, which takes the gesture away from the child views.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that feeds touch events to an optional gesture detector and
 * intercepts the events that the detector consumes.
 */

public class InterceptingListView extends ListView {
    GestureDetector gestureDetector;

    public InterceptingListView(Context context) {
        super(context);
    }

    public InterceptingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InterceptingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Here the detector only observes; the list's normal result is returned regardless.
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean removed = false;
        if (gestureDetector != null)
            removed = gestureDetector.onTouchEvent(ev);
        // Returning true makes the list take over the gesture from its children.
        if (removed)
            return true;
        return super.onInterceptTouchEvent(ev);
    }
}
