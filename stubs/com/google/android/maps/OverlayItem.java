/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): an item of
 * an ItemizedOverlay, a point with title, snippet and an optional own marker. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The marker's bounds place it relative to the item's point (see ItemizedOverlay.boundCenter*). */
    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /** Returns the item's own marker, or null if the overlay's default marker is to be used. */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
