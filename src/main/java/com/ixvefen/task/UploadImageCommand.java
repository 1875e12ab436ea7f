/*
 * Scales an image and uploads the scaled copy through AmazonS3Util. The target size and quality
 * come from integer resources. The result is whatever putObject returns, or an empty string if any
 * exception is thrown.
 */
package com.ixvefen.task;

import android.content.res.Resources;
import android.os.ResultReceiver;

import com.ixvefen.App;
import com.ixvefen.R;
import com.ixvefen.util.AmazonS3Util;
import com.ixvefen.util.LogUtil;
import com.ixvefen.util.StorageUtil;

import java.io.File;

public class UploadImageCommand implements Command<String> {

    private static final String TAG = UploadImageCommand.class.getSimpleName();

	private File file;

	public UploadImageCommand(File file) {
		this.file = file;
	}

	@Override
	public String execute(ResultReceiver receiver) {
		Resources res = App.getContext().getResources();
		File scaledImageFile = StorageUtil.scaleFile(file, res.getInteger(R.integer.upload_image_copmress_size), res.getInteger(R.integer.upload_image_copmress_percent), App.getContext());
		String filePath = "";
		try {
			filePath = AmazonS3Util.putObject(App.getContext(), scaledImageFile);
            // The scaled copy is deleted only after a successful upload; if putObject throws, the
            // file stays on disk.
            scaledImageFile.delete();
		} catch (Exception e) {
            LogUtil.log(TAG, "Problem while request", e);
        }
		return filePath;
	}
}
