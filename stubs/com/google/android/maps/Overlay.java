/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): a layer
 * drawn over the map by MapView, which also hands it touch events and taps. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Called by MapView on every draw; returns true if the overlay wants to be drawn again soon. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true if the event was consumed, so that neither lower overlays nor the map see it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Returns true if the tap at p was handled. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
