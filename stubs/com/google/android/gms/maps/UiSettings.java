package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps renderer's UI settings (a map service that can't be had here):
 * keeps what the app switches.
 */
public final class UiSettings {

	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
