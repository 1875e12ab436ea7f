/*
 * Displays the image whose URI arrives in the EXTRA_IMAGE_URI intent extra, handing the loading to
 * the Universal Image Loader singleton; an intent without that extra closes the activity at once.
 */
package com.ixvefen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewer extends Activity {

  public final static String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_viewer);

    if (getIntent().hasExtra(EXTRA_IMAGE_URI)) {
      String imageUri = getIntent().getExtras().getString(EXTRA_IMAGE_URI);
      viewImage(imageUri);
    } else {
      // Without a URI there is nothing to display, so the activity does not stay open.
      finish();
    }
  }

  private void viewImage(String imageUri) {
    ImageView image = (ImageView) findViewById(R.id.image_viewer);

    ImageLoader.getInstance().displayImage(imageUri, image);
  }

}
