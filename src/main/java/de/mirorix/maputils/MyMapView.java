/*
 * Google Maps view that zooms in on a double tap and tells its GoogleMaps activity to recompute
 * the map scale whenever the zoom level changes. It must be created with a GoogleMaps activity as
 * its context, because the constructor casts the context.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import de.mirorix.alpregio.Churfranken.GoogleMaps;

public class MyMapView extends MapView {
    private long lastTouchTime = 0;
    private int oldZoomLevel = -1;
    private MapController mapController; 
    private GoogleMaps parent;
    private final static int DOUBLETAP_THRESHOLD = 250;


	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mapController = this.getController();
		parent = (GoogleMaps) context;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			long thisTime = System.currentTimeMillis();
			// Two touch-downs less than 250 ms apart zoom in at the second one, for example at
			// 1000 ms and 1200 ms. Resetting to 0 keeps a third quick tap from zooming again, and
			// every event still reaches the base class.
			if (thisTime - lastTouchTime < DOUBLETAP_THRESHOLD) {
				mapController.zoomInFixing((int) ev.getX(), (int) ev.getY());
				lastTouchTime = 0;
			} else {
				// too slow
				lastTouchTime = thisTime;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(ev);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// oldZoomLevel starts at -1, so the scale is computed on the first draw and after that
		// only when the zoom changes.
		if(getZoomLevel() != oldZoomLevel){
			oldZoomLevel = getZoomLevel();
			parent.calculateAndsetMapScale();
		}
	}

}
