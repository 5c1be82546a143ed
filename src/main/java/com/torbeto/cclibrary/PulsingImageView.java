/*
 * Cycles through a set of images, cross-fading each into the next. setImageResources must run
 * first: it loads the drawables and shows the first one. onDraw posts the next change after dwell
 * plus fade time, unless one is already queued, pulsing is stopped, or a visibility fade is
 * running. Each change starts a TransitionDrawable whose redraws reach onDraw again and queue the
 * following step.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class PulsingImageView extends ImageView
{
	private Drawable[] drawables;
	private int whichImage;
	private boolean runnableEnqueued;
	private int dwellTime;
	private int fadeTime;
	private boolean visibilityChangeTransition;
	
	private Runnable changeImage = new Runnable()
		{
			public void run()
			{
				// Advances the index with wraparound: with three images, 2 goes to 0. It fades
				// from the previous image only when one is already shown.
				int old = whichImage;
				whichImage++;
				if (whichImage == drawables.length)
					whichImage = 0;
				if (getDrawable() != null)
					setTransitionDrawable(drawables[old], drawables[whichImage]);
				else
					setImageDrawable(drawables[whichImage]);
				// Cleared so the next onDraw queues the following step.
				runnableEnqueued = false;
			}
		};

	public PulsingImageView(Context context)
	{
		super(context);
	}

	public PulsingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PulsingImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	public void setImageResources(int[] ids, int dwellTime, int fadeTime)
	{
		this.dwellTime = dwellTime;
		this.fadeTime = fadeTime;
		drawables = new Drawable[ids.length];
		for (int i = 0; i < ids.length; i++)
			drawables[i] = ContextCompat.getDrawable(getContext(), ids[i]);
		setImageDrawable(drawables[0]);
	}
	
	public void stopPulsingAndReset()
	{
		// Stops onDraw from queuing further changes; the pending change is removed and the current
		// image fades back to the first.
		continuePulsing = false;
		removeCallbacks(changeImage);
		setTransitionDrawable(drawables[whichImage], drawables[0]);
		whichImage = 0;
	}
	
	private Runnable clearInMakeVisible = new Runnable()
		{
			public void run()
			{
				visibilityChangeTransition = false;
				invalidate();
			}
		};
		
	private boolean continuePulsing = true;
	
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (drawables == null)
			return;
		// Holds off image changes until clearInMakeVisible runs one fade time later; its
		// invalidate lets onDraw restart the cycle. Meanwhile the image fades in from, or out to,
		// a blank 1x1 bitmap.
		visibilityChangeTransition = true;
		if (visibility == VISIBLE)
		{
			setTransitionDrawable(new BitmapDrawable(getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)),
									drawables[whichImage]);
			postDelayed(clearInMakeVisible, fadeTime);
		}
		else
		{
			setTransitionDrawable(drawables[whichImage],
									new BitmapDrawable(getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)));
			postDelayed(clearInMakeVisible, fadeTime);
		}
	}
	
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (!runnableEnqueued && continuePulsing && !visibilityChangeTransition)
		{
			postDelayed(changeImage, dwellTime+fadeTime);
			runnableEnqueued = true;
		}
	}
	
	private void setTransitionDrawable(Drawable from, Drawable to)
	{
		Drawable[] array = {from, to};
		TransitionDrawable transition = new TransitionDrawable(array);
		// With cross-fade on, the outgoing image fades out while the incoming one fades in,
		// instead of the new image being drawn over the old.
		transition.setCrossFadeEnabled(true);
		setImageDrawable(transition);
		transition.startTransition(fadeTime);
	}
}
