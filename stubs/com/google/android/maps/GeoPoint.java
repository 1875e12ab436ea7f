package com.google.android.maps;

/**
 * Stand-in for the old Maps (v1) add-on's point in microdegrees (a map service that can't be had
 * here); the app's v1 map code is unused, so this only lets it compile.
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
