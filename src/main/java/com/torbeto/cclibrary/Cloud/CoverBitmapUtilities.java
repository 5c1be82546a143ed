/*
 * Turns downloaded cover bytes into a bitmap whose longer side fits the configured cover size, and
 * re-encodes that bitmap as PNG for storage. Missing or unreadable bytes yield a mutable
 * placeholder bitmap with no bytes. Each result pairs the bitmap with the bytes to keep.
 */
package com.torbeto.cclibrary.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.io.ByteArrayOutputStream;

public class CoverBitmapUtilities {

    /**
     * PNG is lossless, so the quality value of 100 has no effect.
     */
    public byte[] bitmapToBytes(Bitmap bitmap) {

        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
        return (outstr.toByteArray());
    }

    /**
     * coverBytes is null when the placeholder is returned.
     */
    public class ResizeCoverBytesBitmapResult {

        Bitmap bitmap;
        byte[] coverBytes;

        public ResizeCoverBytesBitmapResult(Bitmap bitmap, byte[] coverBytes) {
            this.bitmap = bitmap;
            this.coverBytes = coverBytes;
        }
    }

    public ResizeCoverBytesBitmapResult resizeCoverBytesBitmap(byte[] coverBytes) {

        Bitmap bitmap;
        int ih;
        int iw;

        try {
            if (coverBytes != null) {

                bitmap = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
                iw = bitmap.getWidth();
                ih = bitmap.getHeight();
                int coverSize = AppSettings.getDownloadCoverSize(CCApplication.getAppContext());
                float sf;

                float actualSize;
                // The longer side sets the scale. Example: a 600x900 image with a cover size of
                // 300 gives sf 1/3 and a 200x300 result.
                if (ih > iw) {
                    actualSize = ih;
                } else {
                    actualSize = iw;
                }
                sf = coverSize / actualSize;

                // Images already within the size keep their dimensions but are still re-encoded as
                // PNG.
                if (sf >= 1) {

                    return new ResizeCoverBytesBitmapResult(bitmap, bitmapToBytes(bitmap));
                } else {

                    Matrix matrix = new Matrix();
                    matrix.postScale(sf, sf);
                    Bitmap before = bitmap;
                    bitmap = Bitmap.createBitmap(before, 0, 0, iw, ih, matrix, false);
                    // The full-size decoded bitmap is freed once the scaled copy exists.
                    before.recycle();
                    return new ResizeCoverBytesBitmapResult(bitmap, bitmapToBytes(bitmap));
                }
            }
        } catch (Throwable ex) {
            // decodeByteArray returns null for unreadable data, so getWidth throws and ends up
            // here, falling through to the placeholder.
            Data.l("in downloadCover", ex);
        }

        bitmap = BitmapFactory.decodeResource(CCApplication.getAppContext().getResources(), R.drawable.cs_placeholder_image);
        Bitmap copy = bitmap.copy(bitmap.getConfig(), true); // bitmap's mutable may be false which prevents it being drawn on later
        ResizeCoverBytesBitmapResult result = new ResizeCoverBytesBitmapResult(copy, null);
        return(result);
    }
}
