/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): converts
 * between map points and pixels of the MapView (origin at the view's top left corner). */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /** Fills out (or a new Point if out is null) with the pixel position of in, and returns it. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
