/*
 * Draws text cut to a line limit at word boundaries, with "..." appended, and works out the cut
 * lazily. Setters and outside text changes only mark the view stale. On the next onDraw, the full
 * text is measured with a StaticLayout that uses the view's paint, width and spacing. The text is
 * then trimmed and shown through setText, and the registered listeners are told if the ellipsized
 * state changed. The uncut text is kept in fullText, and a flag stops the view's own setText from
 * overwriting it.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView that cuts its text at word boundaries to fit in maxLines,
 * appending an ellipsis. The standard ellipsize setting is ignored.
 */

public class EllipsizingTextView extends TextView {
    /**
     * Called from the drawing pass each time the text switches between cut and whole, with the new
     * state.
     */
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    /**
     * Listeners in registration order; duplicates are kept, and each copy is called.
     */
    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
    /**
     * Set by setMaxLines and by outside text changes, and cleared once resetText has run, so one
     * change causes one recomputation.
     */
    private boolean isStale;
    /**
     * True only while resetText is calling setText, so onTextChanged ignores the shortened text.
     */
    private boolean programmaticChange;
    /**
     * Text as last supplied from outside; every truncation starts from this, not from what is
     * shown.
     */
    private String fullText;
    private int maxLines;
    /**
     * Until setMaxLines is called, getMaxLines reports -1 and nothing is cut.
     */
    private boolean maxLinesSet;
    private float lineSpacingMultiplier;
    private float lineAdditionalVerticalPadding;
    /**
     * Without this flag, the working layout uses a multiplier of 1.0 and no extra spacing.
     */
    private boolean lineSpacingSet;
    private static final String ELLIPSIS = "...";
    private boolean isEllipsized;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            // Null is rejected here, so the notification loop never meets a null entry.
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        maxLinesSet = true;
        // Only marks the text for recomputation on the next draw; nothing is cut here.
        isStale = true;
    }

    @Override
    public int getMaxLines() {
        return maxLinesSet ? maxLines : -1;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Values are stored so that the working layout measures with the same spacing as the real
        // one.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        lineSpacingSet = true;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // Skips changes made by resetText itself; otherwise the cut text would become fullText and
        // could be cut again on the next pass.
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Calls the superclass setter because this class's setEllipsize ignores all calls;
            // clearing it stops platform ellipsizing from adding to the word cut.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        // -1 means no limit was set, and fullText is then shown unchanged.
        int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Keeps everything up to the end of the last allowed line and trims edge
                // whitespace. For example, with maxLines 2 the cut is at the end of line index 1.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Removes one trailing word at a time until the text plus the ellipsis fits. If no
                // space is left, the loop stops and the single remaining word gets the ellipsis
                // anyway.
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }
        // setText is called only when the shown text differs, which avoids a needless text change
        // and its callbacks.
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                // The flag is reset in finally even if setText throws, so later outside changes
                // are still recorded.
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners hear only transitions, not every recomputation.
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        // The width is the view's width minus horizontal padding, so the result depends on the
        // view having been laid out; includepad is false.
        return new StaticLayout(workingText, getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingSet ? lineSpacingMultiplier : 1.0f,
                lineSpacingSet ? lineAdditionalVerticalPadding : 0.0f, false);
    }

    /**
     * Does nothing, so outside ellipsize requests are dropped and only the word-based cut applies.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }
}
