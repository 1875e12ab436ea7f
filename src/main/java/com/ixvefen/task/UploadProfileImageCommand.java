/*
 * Prepares a profile image and uploads it. The file is first scaled at quality 80. That scaled
 * copy is then decoded at half size, center-cropped to 100x100 and written as a JPEG thumbnail.
 * Only the scaled file is uploaded. The thumbnail is deleted after a successful upload. The result
 * is the uploaded path, or an empty string on failure.
 */
package com.ixvefen.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.ResultReceiver;
import android.widget.ImageView;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.StorageUtil;

import greendroid.image.ImageProcessor;
import greendroid.image.ScaleImageProcessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Closeable;
import java.io.IOException;

public class UploadProfileImageCommand implements Command<String> {

    private static final String TAG = UploadProfileImageCommand.class.getSimpleName();

	private File file;

	public UploadProfileImageCommand(File file) {
		this.file = file;
	}

	@Override
	public String execute(ResultReceiver receiver) {
		Resources res = App.getContext().getResources();
		Context context = App.getContext();
        // The same quality, 80, is used for scaling and for the thumbnail JPEG.
        int compess = 80;
		File scaledImageFile = StorageUtil.scaleFile(file, res.getInteger(R.integer.upload_image_compress), compess, App.getContext());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Halves each dimension while decoding, e.g. a 1600x1200 image decodes as 800x600 before
        // cropping.
        options.inSampleSize = 2;

        File direct = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The thumbnail takes the original name with an "s_" prefix, e.g. photo.jpg becomes
        // s_photo.jpg.
        File thumbnail = new File(direct, "s_" + file.getName());

        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream (scaledImageFile);
            Bitmap b = BitmapFactory.decodeStream(new BufferedInputStream (in), null, options);
            // Center-crop scaling fills the whole 100x100 box and trims the overflow on the longer
            // side.
            ImageProcessor processor = new ScaleImageProcessor(100, 100, ImageView.ScaleType.CENTER_CROP);
            b = processor.processImage(b);
            out = new FileOutputStream(thumbnail);
            b.compress(Bitmap.CompressFormat.JPEG, compess, out);
            out.flush();
        } catch (FileNotFoundException e) {
            LogUtil.log(TAG, "File not Found exception", e);
        } catch (IOException e) {
            LogUtil.log(TAG, "Problem while writing thumbnail", e);
        } finally {
            // Both streams are closed even if opening one failed; a null stream is skipped.
            closeQuietly(in);
            closeQuietly(out);
        }
        String filePath = "";

		// This step runs even when the thumbnail could not be written; a thumbnail failure is only
		// logged.
		try {
			filePath = AmazonS3Util.putObject(App.getContext(), scaledImageFile);
            thumbnail.delete();
		} catch (Exception e) {
            LogUtil.log(TAG, "Problem while request", e);
        }
		return filePath;
	}

    /**
     * Closes c, logging any IOException instead of throwing it, so the next close in the finally
     * block still runs.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            LogUtil.log(TAG, "Problem while closing stream", e);
        }
    }
}
