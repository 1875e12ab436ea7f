package com.ixvefen.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Image files: new file names, content Uri lookup and downscaling. Sizes are the longer side in
 * pixels.
 */
public class StorageUtil {

    private static final String TAG = "StorageUtil";

    /**
     * A new, not yet existing file in the app's external pictures folder. type 1 (image) is the
     * only one in use.
     */
    public static File getOutputMediaFile(Context context, int type) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(dir, "IMG_" + UUID.randomUUID() + ".jpg");
    }

    /**
     * The file path behind a gallery Uri, or null when it cannot be resolved.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Scales so that the longer side is size, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, Context context) {
        float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Decodes with the largest power-of-two subsampling that keeps the longer side at least size,
     * so the full image is never loaded. Null if the file cannot be decoded.
     */
    public static Bitmap scaleBitmap(File file, int size, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Writes a JPEG copy of source no larger than maxSize into the cache folder and returns it, or
     * null if source cannot be decoded or the copy cannot be written; source is left as it is.
     */
    public static File scaleFile(File source, int maxSize, int quality, Context context) {
        Bitmap bitmap = scaleBitmap(source, maxSize, context);
        if (bitmap == null) {
            return null;
        }
        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            bitmap = scaleBitmap(bitmap, maxSize, context);
        }
        File result = new File(context.getCacheDir(), "scaled_" + UUID.randomUUID() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(result);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.log(TAG, "Could not write " + result, e);
            result.delete();
            return null;
        }
        return result;
    }
}
