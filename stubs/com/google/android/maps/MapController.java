/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): moves and
 * zooms its MapView (at once, without animation). */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Clamps to the zoom range 1..21 and returns the zoom level now set. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /** Zooms in by one level, keeping the point under pixel (x, y) where it is. */
    public boolean zoomInFixing(int x, int y) {
        return mapView.zoomInFixing(x, y);
    }

    /**
     * Sets the largest zoom level at which the view shows at least the given spans around the current
     * centre. A view that is not laid out yet does so once it has its size.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
