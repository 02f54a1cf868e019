/*
 * Detects a long press on a map view. ACTION_DOWN starts a 500 ms timer, and any move, up, cancel
 * or multi-pointer event before it fires cancels it. When it fires, the touch position becomes a
 * geo point through the projection of the owning map activity, Google Maps or osmdroid. Then
 * addDragNDropItem runs on the UI thread with the copied event. The listener always returns false,
 * so the map still handles every event.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import de.mirorix.alpregio.Churfranken.GoogleMaps;
import de.mirorix.alpregio.Churfranken.OpenStreetMap;

import java.util.Timer;
import java.util.TimerTask;

public class MapLongClickListener implements View.OnTouchListener {
	private static final int LONGCLICK_THRESHOLD = 500;

	private Activity parent;
	private Timer longClickTimer;

	private int oldX;
	private int oldY;

	public MapLongClickListener(Activity parent) {
		this.parent = parent;
	}

	@Override
	public boolean onTouch(View v, final MotionEvent ev) {

		// The null check keeps a second timer from starting while one is pending.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && longClickTimer == null) {
			oldX = (int) ev.getX();
			oldY = (int) ev.getY();

			// a copy: the framework recycles ev once it is dispatched
			final MotionEvent event = MotionEvent.obtain(ev);
			longClickTimer = new Timer();
			longClickTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Google Maps and osmdroid use different GeoPoint types
					Object geopoint = null;
					if (parent instanceof GoogleMaps) {
						geopoint = ((GoogleMaps) parent).getMapView().getProjection()
								.fromPixels((int) event.getX(), (int) event.getY());
					} else if (parent instanceof OpenStreetMap) {
						geopoint = ((OpenStreetMap) parent).getOSMMapView().getProjection()
								.fromPixels((int) event.getX(), (int) event.getY());
					}

					final Object geopointFinal = geopoint;
					parent.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (geopointFinal != null && parent instanceof GoogleMaps) {
								((GoogleMaps) parent).addDragNDropItem(event, geopointFinal);
							} else if (geopointFinal != null && parent instanceof OpenStreetMap) {
								((OpenStreetMap) parent).addDragNDropItem(event, geopointFinal);
							}
						}
					});
					// Cleared after firing so the next touch-down can arm a new timer.
					longClickTimer = null;
				}
			}, LONGCLICK_THRESHOLD);
		}

		// Timer canceln; the timer thread may clear the field meanwhile
		Timer timer = longClickTimer;
		if (timer != null) {
			// The DOWN event that just armed the timer passes this check when it has a single
			// pointer. Any later MOVE cancels, so the finger has to stay still for the whole
			// threshold.
			if (ev.getPointerCount() > 1 || ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				Log.e("MapLongClick", "Cancel");
				timer.cancel();
				longClickTimer = null;
			}
		}

		return false;
	}

}
