/*
 * Draws a bitmap that spins at a steady 360 degrees per second while active. activate makes the
 * view visible and starts drawing. Each onDraw advances the angle by the time elapsed and posts an
 * invalidate about 16 ms later, so the loop runs until setVisibility hides the view and removes
 * the pending callback. The scaled bitmap is built lazily in onDraw and rebuilt after each
 * measure.
 */
package com.torbeto.cclibrary.Opds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.torbeto.calibreandroid.R;

public class ProgressSpinner extends View
{
    private boolean initialised;
    private Bitmap bitmap;
    private Paint paint;

    private float rotationAngle;
    private int size;
    private Handler handler;
    private Context context;
    private boolean active;
    private long lastDrawTime;

    /**
     * Degrees per millisecond, 0.36, so a 16 ms frame turns 5.76 degrees.
     */
    private final float SPEED = 360f / 1000f;

    public ProgressSpinner(Context context) {
        super(context);
        constructorHelper(context);
    }

    public ProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorHelper(context);
    }

    public ProgressSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        constructorHelper(context);
    }

    public void activate()
    {
        setVisibility(VISIBLE);
        active = true;
        invalidate();
    }

    private void terminateSpecial()
    {
        handler.removeCallbacks(runnable);
        active = false;
        invalidate();
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Hiding the view in any way stops the redraw loop.
        if (visibility != VISIBLE)
            terminateSpecial();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        initialised = false;        // we create a scaledbitmap now - make sure we recreate when the view resized
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isInEditMode())
        {
            canvas.drawColor(Color.RED);
            return;
        }

        if (!initialised)
        {
            // The side of the square bitmap is the smaller padded dimension: 100x80 with 10
            // padding on every side gives min(80, 60) = 60.
            size = Math.min(getWidth()-getPaddingLeft()-getPaddingRight(),
                            getHeight()-getPaddingTop()-getPaddingBottom());
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_spinner);
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
            // Resetting the clock here keeps the first frame after a rebuild from jumping by the
            // time spent before it.
            lastDrawTime = SystemClock.elapsedRealtime();
            initialised = true;
        }

        // While inactive the bitmap is still prepared, but nothing is drawn and no redraw is
        // scheduled.
        if (!active)
            return;

        // rotation is proportional to the time since the last draw
        long now = SystemClock.elapsedRealtime();
        rotationAngle += (SPEED) * (now-lastDrawTime);
        lastDrawTime = now;

        // The pivot is the bitmap centre, because the bitmap is drawn from the canvas origin.
        canvas.rotate(rotationAngle, size / 2.0f, size / 2.0f);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        handler.postDelayed(runnable, 16);
    }

    private Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    invalidate();
                }
            };

    private void constructorHelper(Context context) {
        // Only the application context is kept for loading resources, not the context the view was
        // created with.
        this.context = context.getApplicationContext();

        // new Handler() binds to the looper of the constructing thread, and the redraw runnable
        // runs there.
        handler = new Handler();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
    }

}
