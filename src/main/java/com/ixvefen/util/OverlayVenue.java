/*
 * Map overlay item holding a tag string and a selected flag; the constructor sets only the tag, so
 * selected starts false.
 */
package com.ixvefen.util;

import com.google.android.maps.OverlayItem;

/**
 * Venue marker of OverlayVenues, found by its tag.
 */
public class OverlayVenue extends OverlayItem {

    private String tag;
    private boolean selected;

    public OverlayVenue(String tag) {
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
