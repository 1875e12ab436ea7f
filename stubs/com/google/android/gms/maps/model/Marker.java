package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps renderer's marker (a map service that can't be had here): a marker
 * kept in its map's marker list until removed. Equality is identity.
 */
public final class Marker {

	private final List<Marker> markers;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean draggable;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options, List<Marker> markers) {
		this.markers = markers;
		position = options.getPosition();
		title = options.getTitle();
		snippet = options.getSnippet();
		icon = options.getIcon();
		draggable = options.isDraggable();
		markers.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void remove() {
		markers.remove(this);
	}
}
