package com.ixvefen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.ixvefen.analytic.AnalyticActivity;
import com.ixvefen.util.StorageUtil;
import com.ixvefen.util.UiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens that attach one image, taken with the camera or picked from the gallery.
 * The image ends up in getAttachedImageFile(), then showImagePreview() is called.
 */
public abstract class AttachImageActivity extends AnalyticActivity {

	protected static final int REQUEST_CODE_PHOTO_GALLERY = 100500;
	protected static final int REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY = 100501;
	private static final String STATE_CAMERA_IMAGE_FILE = "STATE_CAMERA_IMAGE_FILE";
	private static final String STATE_GALLERY_IMAGE_FILE = "STATE_GALLERY_IMAGE_FILE";
	private static final String STATE_IMAGE_FROM_CAMERA = "STATE_IMAGE_FROM_CAMERA";
	protected File cameraImageFile;
	protected File galleryImageFile;
	protected boolean imageFromCamera = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The camera may have run while this screen was recreated; its file must be the one
			// handed to it.
			cameraImageFile = new File(savedInstanceState.getString(STATE_CAMERA_IMAGE_FILE));
			galleryImageFile = new File(savedInstanceState.getString(STATE_GALLERY_IMAGE_FILE));
			imageFromCamera = savedInstanceState.getBoolean(STATE_IMAGE_FROM_CAMERA);
		} else {
			cameraImageFile = StorageUtil.getOutputMediaFile(this, 1);
			galleryImageFile = StorageUtil.getOutputMediaFile(this, 1);
			// Subclasses read the attached file before any image is picked, so it exists, empty.
			try {
				galleryImageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(STATE_CAMERA_IMAGE_FILE, cameraImageFile.getPath());
		outState.putString(STATE_GALLERY_IMAGE_FILE, galleryImageFile.getPath());
		outState.putBoolean(STATE_IMAGE_FROM_CAMERA, imageFromCamera);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The camera writes into cameraImageFile itself. A gallery pick is copied into
	 * galleryImageFile, so later writes to that file never touch the user's picture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_PHOTO_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				try {
					copyToGalleryImageFile(data.getData());
					imageFromCamera = false;
					showImagePreview();
				} catch (IOException e) {
					UiUtil.showToast(this, R.string.attach_image_not_found);
				}
			}
			break;

		case REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) {
				imageFromCamera = true;
				showImagePreview();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void copyToGalleryImageFile(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(galleryImageFile);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	protected void startCamera() {
		// A new file for each shot; onActivityResult previews it from here.
		cameraImageFile = StorageUtil.getOutputMediaFile(this, 1);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));

		startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE_ACTIVITY);
	}

	protected void startGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_PHOTO_GALLERY);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Make sure you have an external memory card", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The camera file if the last image came from the camera, otherwise the gallery file.
	 */
	protected File getAttachedImageFile() {
		return imageFromCamera ? cameraImageFile : galleryImageFile;
	}

	/**
	 * True while no image is attached: the file is missing or empty.
	 */
	protected boolean isAttachedFileEmpty() {
		return getAttachedImageFile().length() <= 0;
	}

	/**
	 * Shows the attached image after a camera shot or a gallery pick.
	 */
	protected abstract void showImagePreview();
}
