package com.google.android.maps;

/**
 * Stand-in for the old Maps (v1) add-on's overlay item (a map service that can't be had here);
 * the app's v1 map code is unused and uses no member of it, so it is empty.
 */
public class OverlayItem {
}
