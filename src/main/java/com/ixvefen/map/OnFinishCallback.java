/*
 * Receives a finished MarkerOptions; MapFragment adds it as a marker.
 */
package com.ixvefen.map;

import com.google.android.gms.maps.model.MarkerOptions;

public interface OnFinishCallback {

    public void onFinish(MarkerOptions result);
}
