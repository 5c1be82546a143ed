/*
 * Animates a loading image by cycling four bitmaps. Each draw posts changeImage 250 ms later,
 * which shows the next frame, and the new bitmap leads to another draw. This repeats until
 * onDismiss removes the pending callback.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.torbeto.calibreandroid.R;

public class DialogLoadingImage extends ImageView {
	
	private Bitmap[] images;
	private int currentImage = 0;

	public DialogLoadingImage(Context context) {
		super(context);
		int[] resIds = {R.drawable.loading_screen_frame_1, R.drawable.loading_screen_frame_2,
			R.drawable.loading_screen_frame_3, R.drawable.loading_screen_frame_4,
		};
		images = new Bitmap[resIds.length];
		Resources r = context.getResources();
		for (int i = 0; i < images.length; ++i) {
			images[i] = BitmapFactory.decodeResource(r, resIds[i]);
		}
		setImageBitmap(images[currentImage]);
		int padding = (int) context.getResources().getDimension(R.dimen.dialogLoadingPadding);
		setPadding(padding, padding, padding, padding);
	}
	
	// Advances to the next animation frame, wrapping around at the end
	private Runnable changeImage = new Runnable() {
		@Override
		public void run() {
			++currentImage;
			// Wraps back to frame 0 after the fourth frame.
			if (currentImage == images.length)
				currentImage = 0;
			setImageBitmap(images[currentImage]);
		}
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		postDelayed(changeImage, 250);
		super.onDraw(canvas);
	}
	
	/**
	 * Must be called when the owning dialog closes, otherwise the view keeps rescheduling frame
	 * changes.
	 */
	public void onDismiss() {
		removeCallbacks(changeImage);
	}
}
