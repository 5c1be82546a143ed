/*
 * A RatingBar whose rating after a state restore comes from the value last passed to setRating,
 * not from the restored state.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RatingBar;

public class CCRatingBar extends RatingBar {

    /**
     * Last value given to setRating; it stays 0 until setRating is first called.
     */
    private float rating;
    private ProgressBar progressBar;

    public CCRatingBar(Context context, AttributeSet attrs ) {
        super(context, attrs);
        // A separate ProgressBar, used only as the source of saved state passed to super on
        // restore.
        this.progressBar = new ProgressBar(context);
    }

    @Override
    public void setRating(float rating) {
        // Cached before calling super so onRestoreInstanceState can reapply it.
        this.rating = rating;
        super.setRating(rating);
    }

    // Ignores the saved state: restores a blank progress state, then reapplies the last rating set.
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(progressBar.onSaveInstanceState());
        super.setRating(rating);
    }
}
