/*
 * Reads an image from a content or file Uri into bytes, shrinks it and turns it upright.
 * rotateImageIfNeeded asks the media store for the orientation first and falls back to the file's
 * EXIF tag, then passes any positive angle to ImageRotator. reduceFileSize re-encodes the output
 * of ImageResizer as JPEG.
 */
package com.melnemex.whimact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ImageHelper {
    private static String TAG = ImageHelper.class.getSimpleName();

    /**
     * Returns null for a null Uri or when reading fails. Content Uris are read through the content
     * resolver, and every other scheme is treated as a plain file path.
     */
    public static byte[] getByteArray(Context context, Uri uri) {
        byte[] byteArray = null;

        if (uri == null) {
            return byteArray;
        }
        // comes from media gallery
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            InputStream in = null;
            ByteArrayOutputStream bos = null;
            try {
                in = context.getContentResolver().openInputStream(uri);

                // write the inputStream
                // to a ByteArrayOutputStream
                bos = new ByteArrayOutputStream();

                // The stream is copied in chunks of up to 1 MiB until read returns -1, so an image
                // of any size is read whole.
                byte[] buffer = new byte[1024 * 1024];  // buffer size 1M
                int len = 0;

                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }

                byteArray = bos.toByteArray();
            } catch (IOException e) {
                Log.e(TAG, "getByteArray", e);
            } finally {
                // Close failures are ignored, because by then the bytes have already been copied
                // or the read has already failed.
                try {
                    if(in != null) {
                        in.close();
                    }
                    if(bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            // comes from camera
            try {
                File file = new File(uri.getPath());
                try (FileInputStream fis = new FileInputStream(file)) {
                    byteArray = IOUtils.toByteArray(fis);
                }
            } catch (IOException e) {
                Log.e(TAG, "getByteArray", e);
            }
        }

        return byteArray;
    }

    /**
     * Resizes and crops through ImageResizer, then encodes as JPEG at quality 50 to cut the byte
     * size.
     */
    public static byte[] reduceFileSize(byte[] bytes, int imageMaxSize) {
        Bitmap bitmap = ImageResizer.resizeAndCropImage(bytes, imageMaxSize);
        ByteArrayOutputStream bytesArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytesArrayOutputStream);
        byte[] byteArray = bytesArrayOutputStream.toByteArray();
        try {
            bytesArrayOutputStream.close();
        } catch (IOException e) {
        }
        return byteArray;
    }

    /**
     * Get the rotation degree with photo's context resolver
     * @return -1 if not relevant information available
     */
    public static int getRotateAngleWithContextResolver(Context context, Uri uri) {
        int rotateAngle = -1;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null , null, null);
        // Any row count other than exactly one leaves the angle at -1, which tells the caller to
        // try EXIF instead.
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            rotateAngle = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        return rotateAngle;
    }

    /**
     * Get the rotation degree with photo's Exif
     */
    public static int getRotateAngleWithExif(Uri uri) {
        // Returns 0 when the file cannot be opened, or when its orientation is normal, missing or
        // anything other than the three rotations.
        int rotate = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(uri.getPath());
        } catch (IOException ex) {
            return rotate;
        }

        int exifOrientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
            default:
                break;
        }

        return rotate;
    }

    public static byte[] rotateImageIfNeeded(Context context, Uri imageUri, byte[] imageByteArray) {
        int rotateAngle = getRotateAngleWithContextResolver(context, imageUri);
        // try collecting the rotation information with exif
        if (rotateAngle == -1) {
            rotateAngle = getRotateAngleWithExif(imageUri);
        }

        // do the rotation
        return rotateAngle > 0 ? ImageRotator.rotateImage(imageByteArray, rotateAngle)
                :imageByteArray;
    }

}
