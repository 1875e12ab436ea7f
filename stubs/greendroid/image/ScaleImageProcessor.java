package greendroid.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Stand-in for GreenDroid's scaling image processor (a library that can't be had here): scales a
 * bitmap to width x height. CENTER_CROP keeps the aspect ratio and crops the overflow evenly;
 * every other scale type stretches to fit.
 */
public class ScaleImageProcessor implements ImageProcessor {

	private final int width;
	private final int height;
	private final ImageView.ScaleType scaleType;

	public ScaleImageProcessor(int width, int height, ImageView.ScaleType scaleType) {
		this.width = width;
		this.height = height;
		this.scaleType = scaleType;
	}

	@Override
	public Bitmap processImage(Bitmap bitmap) {
		if (scaleType != ImageView.ScaleType.CENTER_CROP) {
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(width, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(height, Math.round(bitmap.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		return Bitmap.createBitmap(scaled, (w - width) / 2, (h - height) / 2, width, height);
	}
}
