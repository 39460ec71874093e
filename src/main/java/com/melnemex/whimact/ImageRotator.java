/*
 * Rotates encoded image bytes by a given angle and returns them re-encoded.
 */
package com.melnemex.whimact;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * A helper class to rotate the photo
 *
 */
public class ImageRotator {
    /**
     * Decodes the bytes, draws them through a filtered rotation matrix so that 90 or 270 swaps
     * width and height, then re-encodes as PNG at quality 100, so a JPEG input comes back as PNG.
     */
    public static byte[] rotateImage(byte[] byteArray, int angle) {

        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        ByteArrayOutputStream baos= new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG ,100, baos);
        byteArray = baos.toByteArray();

        return byteArray;
    }
}
