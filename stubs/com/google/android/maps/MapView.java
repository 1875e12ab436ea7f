package com.google.android.maps;

/**
 * Stand-in for the old Maps (v1) add-on's map view (a map service that can't be had here); the
 * app's v1 map code is unused and only names this type, so it is empty.
 */
public class MapView {
}
