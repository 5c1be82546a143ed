/*
 * TextView that recovers from an IndexOutOfBoundsException during measuring, gravity changes and
 * setText by replacing its text with a plain String copy and trying again.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class JellyBeanPatchedTextView extends TextView {
    public JellyBeanPatchedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JellyBeanPatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanPatchedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            // getText().toString() drops any spans, so the retry measures unstyled text.
            this.setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (IndexOutOfBoundsException e) {
            // Retries through the one-argument setText with the text's String form, which drops
            // spans; that call comes back through this override.
            this.setText(text.toString());
        }
    }
}
