package greendroid.image;

import android.graphics.Bitmap;

/**
 * Stand-in for GreenDroid's image processor (a library that can't be had here).
 */
public interface ImageProcessor {

	Bitmap processImage(Bitmap bitmap);
}
