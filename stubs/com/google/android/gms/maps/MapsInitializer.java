package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps initializer (a map service that can't be had here): the stand-in
 * needs no set-up, so it always reports success (0).
 */
public final class MapsInitializer {

	public static int initialize(Context context) {
		return 0;
	}
}
