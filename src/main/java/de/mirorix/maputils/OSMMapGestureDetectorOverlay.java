package de.mirorix.maputils;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import de.mirorix.alpregio.Churfranken.OpenStreetMap;

/**
 * Routing mode of the osmdroid map: a long press on the map adds a waypoint at the pressed point
 * through OpenStreetMap.addDragNDropItem. It draws nothing and never consumes a touch, so the map
 * still pans and zooms.
 */
public class OSMMapGestureDetectorOverlay extends Overlay {

    private final GestureDetector gestureDetector;

    public OSMMapGestureDetectorOverlay(final OpenStreetMap parent) {
        super(parent);
        gestureDetector = new GestureDetector(parent, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                // osmdroid returns an org.osmdroid.util.GeoPoint, the type addDragNDropItem expects
                Object geoPoint = parent.getOSMMapView().getProjection()
                        .fromPixels((int) e.getX(), (int) e.getY());
                parent.addDragNDropItem(e, geoPoint);
            }
        });
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        gestureDetector.onTouchEvent(e);
        return false;
    }
}
