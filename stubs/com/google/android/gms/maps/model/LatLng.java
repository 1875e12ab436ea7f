package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps renderer's map point (a map service that can't be had here).
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
