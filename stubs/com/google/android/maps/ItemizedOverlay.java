package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the old Maps (v1) add-on's marker overlay (a map service that can't be had here);
 * the app's v1 map code is unused, so this draws nothing and only lets it compile.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> {

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Anchors the marker's bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	protected final void populate() {
	}

	protected void setLastFocusedIndex(int i) {
	}
}
