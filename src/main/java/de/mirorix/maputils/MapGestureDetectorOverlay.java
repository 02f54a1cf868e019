package de.mirorix.maputils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.mirorix.alpregio.Churfranken.GoogleMaps;

/**
 * Routing mode of the Google map: a long press on the map adds a waypoint at the pressed point
 * through GoogleMaps.addDragNDropItem. It draws nothing and never consumes a touch, so the map
 * still pans and zooms.
 */
public class MapGestureDetectorOverlay extends Overlay {

    private final GestureDetector gestureDetector;

    public MapGestureDetectorOverlay(final GoogleMaps parent) {
        gestureDetector = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                GeoPoint geoPoint = parent.getMapView().getProjection()
                        .fromPixels((int) e.getX(), (int) e.getY());
                parent.addDragNDropItem(e, geoPoint);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        gestureDetector.onTouchEvent(e);
        return false;
    }
}
