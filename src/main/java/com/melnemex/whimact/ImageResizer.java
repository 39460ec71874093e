/*
 * Shrinks encoded image bytes to a centred square bitmap in two decoding passes. The first pass
 * reads only the dimensions. The second decodes at a reduced sample size, and the result is then
 * cropped and, when needed, scaled.
 */
package com.melnemex.whimact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A helper class to shrink a photo to a square of at most the given size
 */
public class ImageResizer {

    /**
     * Decodes the image at the smallest power-of-two sample that keeps its shorter side at least
     * maxSize, crops the centre square and scales it down to maxSize when it is larger.
     */
    public static Bitmap resizeAndCropImage(byte[] byteArray, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

        int shorterSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // The sample doubles while one more halving would still leave at least maxSize. For
        // example, 1000 and 400 gives 2, because 1000/4 = 250 is below 400. A shorter side already
        // under maxSize keeps sample 1.
        while (shorterSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size);

        // A 500-pixel crop is scaled to 400x400. A crop at or under maxSize, for example 300, is
        // returned as it is and never enlarged.
        return size > maxSize ? Bitmap.createScaledBitmap(cropped, maxSize, maxSize, true) : cropped;
    }
}
