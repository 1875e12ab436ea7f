/*
 * Keeps a list of OverlayVenue markers for a Google Maps MapView and passes taps on them to a
 * handler supplied by the caller. Items live in an ArrayList. ItemizedOverlay reads them back
 * through size() and createItem() whenever populate() runs, so every change to the list has to be
 * followed by populate(). add and clear go through refresh, which resets the focused index before
 * populating. doneAdding only populates. Which venue is selected is stored on each venue through
 * setSelected, not in the overlay.
 */
package com.ixvefen.util;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class OverlayVenues extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayVenue> items = new ArrayList<OverlayVenue>();
    private OnTapHandler handler = null;

    public OverlayVenues(MapView mapView, Drawable marker, OnTapHandler handler) {
        // boundCenterBottom sets the marker's bounds so that the bottom centre of the drawable
        // sits on each item's map point.
        super(boundCenterBottom(marker));

        this.handler = handler;
    }

    /**
     * Draws only the non-shadow pass, so markers appear without shadows.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow) {
            super.draw(canvas, mapView, shadow);
        }
    }

    protected OverlayItem createItem(int i) {
        return items.get(i);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
        refresh();
    }

    /**
     * Returns true, which consumes the tap, only when a handler exists and the index falls inside
     * the list. Otherwise the tap is left to the default handling.
     */
    public boolean onTap(int i) {
        boolean result = false;

        if (handler != null && i >= 0 && i < items.size()) {
            OverlayVenue overlay = items.get(i);
            handler.onTap(overlay);
            result = true;
        }

        return result;
    }

    public void add(OverlayVenue overlay) {
        items.add(overlay);
        refresh();
    }

    public void doneAdding() {
        populate();
    }

    /**
     * Resets the last focused index to -1 before populate, so a focus index left over from a
     * longer list does not point past the end of the current one.
     */
    public void refresh() {
        setLastFocusedIndex(-1);
        populate();
    }

    /**
     * Searches the list in order for a case-insensitive tag match and returns the first hit, or
     * null when no item matches.
     */
    public OverlayVenue getItem(String tag) {
        OverlayVenue overlayItem = null;
        for (OverlayVenue item : items) {
            if (item.tag().equalsIgnoreCase(tag)) {
                overlayItem = item;
                break;
            }
        }
        return overlayItem;
    }

    /**
     * Clears the flag on every listed item before setting it on the given venue, so only that
     * venue stays selected among the list. Passing null deselects them all.
     */
    public void selectItem(OverlayVenue venue) {
        for (OverlayVenue currentVenue : items) {
            currentVenue.setSelected(false);
        }
        if (venue != null) {
            venue.setSelected(true);
        }
    }

    public interface OnTapHandler {

        void onTap(OverlayVenue overlayVenue);
    }
}
