package com.ixvefen;

import android.os.Bundle;

/**
 * Shows an event's image full screen. It is ImageViewer with the URI handed over under "imageUrl".
 */
public class FullScreenEventImage extends ImageViewer {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    getIntent().putExtra(EXTRA_IMAGE_URI, getIntent().getStringExtra("imageUrl"));
    super.onCreate(savedInstanceState);
  }

}
