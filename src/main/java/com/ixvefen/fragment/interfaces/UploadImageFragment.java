/*
 * Callback for a fragment to receive the URL of an image once it has been uploaded.
 */
package com.ixvefen.fragment.interfaces;

public interface UploadImageFragment {
	void afterUploadImage(String url);
}
