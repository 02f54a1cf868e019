/*
 * Keeps one app-wide location feed from the GPS and network providers. The feed is created lazily
 * by instance(), whose constructor registers both providers at a five-minute interval. Each fix
 * may replace the static CURRENT_LOCATION and is passed to the registered OnNewLocationListener
 * objects. While at least one registered listener has enabled accurate tracking, GPS runs at a 1
 * ms interval, and removing the last such listener restores the long interval.
 */
package de.mirorix.alpregio.Churfranken;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

public class LocationManagement {

	/**
	 * Shared by both provider listeners and null until the first fix arrives, so readers must
	 * handle null.
	 */
	public static Location CURRENT_LOCATION;

	/**
	 * 1000 * 60 * 5 = 300000 ms minimum time between updates, always paired with a minimum
	 * distance of 0.
	 */
	private static final long MINTIME_LONG = 1000 * 60 * 5; // 5 minutes
	private static final long MINTIME_SHORT = 1L;

	private static LocationManagement unique = null;

	private LocationManager locationManager;
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;

	private ArrayList<OnNewLocationListener> onNewLocationListeners = new ArrayList<OnNewLocationListener>();
	/**
	 * Subset of onNewLocationListeners whose size decides the GPS interval.
	 */
	private ArrayList<OnNewLocationListener> accurateListeners = new ArrayList<OnNewLocationListener>();

	private LocationManagement() {
		this.startLocationObserving();
	}

	/**
	 * The first call builds the instance, which already needs the context from MyApplication to
	 * reach the location service.
	 */
	public static LocationManagement instance() {
		if (unique == null) {
			unique = new LocationManagement();
		}
		return unique;
	}

	private void startLocationObserving() {
		locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

		gpsLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				
				// Keeps the latest fix. An older one replaces it only if it has an accuracy and
				// the stored one has none or a larger radius.
				if (CURRENT_LOCATION == null 
						|| location.getTime() > CURRENT_LOCATION.getTime()
						|| (location.hasAccuracy() && !CURRENT_LOCATION.hasAccuracy())
						|| (location.hasAccuracy() && CURRENT_LOCATION.hasAccuracy() && location.getAccuracy() < CURRENT_LOCATION.getAccuracy())) {
					CURRENT_LOCATION = location;
				}
				
				// GPS fixes count as both accurate and unaccurate, while network fixes below only
				// reach onNewUnaccurateLocation. A copy is walked, as a listener may remove itself.
				for (OnNewLocationListener n : new ArrayList<OnNewLocationListener>(onNewLocationListeners)) {
					if (n != null) {
						n.onNewAccurateLocation(location);
						n.onNewUnaccurateLocation(location);
					}
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		networkLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				
				// Same rule as for GPS: a stored fix at time 1000 with accuracy 20 is replaced by
				// one at time 900 with accuracy 10, but kept against one at 900 with accuracy 30.
				if (CURRENT_LOCATION == null 
						|| location.getTime() > CURRENT_LOCATION.getTime()
						|| (location.hasAccuracy() && !CURRENT_LOCATION.hasAccuracy())
						|| (location.hasAccuracy() && CURRENT_LOCATION.hasAccuracy() && location.getAccuracy() < CURRENT_LOCATION.getAccuracy())) {
					CURRENT_LOCATION = location;
				}
				
				for (OnNewLocationListener n : onNewLocationListeners) {
					if (n != null) {
						n.onNewUnaccurateLocation(location);
					}
				}
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		// requestLocationUpdates throws IllegalArgumentException for a provider that doesn't
		// exist, so the trace is printed and that provider simply delivers nothing.
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MINTIME_LONG, 0, networkLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false, changing nothing, for a caller not added through setOnNewLocationListener.
	 * Only the first accurate listener re-registers GPS at MINTIME_SHORT. The result tells whether
	 * GPS is enabled, not whether registration worked.
	 */
	public boolean enableAccurateTracking(OnNewLocationListener caller) {
		if (!onNewLocationListeners.contains(caller))
			return false;

		accurateListeners.add(caller);
		if (accurateListeners.size() == 1) {
			locationManager.removeUpdates(gpsLocationListener);
			
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_SHORT, 0, gpsLocationListener);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
		}

		return this.isGpsProviderEnabled();
	}

	public void disableAccurateTracking(OnNewLocationListener caller) {
		// Unknown callers are ignored, and the long interval returns only when the last accurate
		// listener leaves.
		if (accurateListeners.remove(caller)) {
			if (accurateListeners.size() == 0) {
				locationManager.removeUpdates(gpsLocationListener);

				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prefers the cached GPS fix, falls back to the network fix, and returns null if neither
	 * exists. CURRENT_LOCATION is not read here.
	 */
	public Location getLastKnownLocation() {
		Location location = null;
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	public boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void setOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
		onNewLocationListeners.add(onNewLocationListener);
	}

	public void removeOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
		// Runs first so that a departing accurate listener no longer holds GPS at the short
		// interval.
		disableAccurateTracking(onNewLocationListener);
		onNewLocationListeners.remove(onNewLocationListener);
	}
	
	/**
	 * Resets GPS to the long interval even if no listener was accurate, and leaves the network
	 * registration unchanged.
	 */
	public void removeAllOnNewLocationListeners() {
		onNewLocationListeners.clear();
		accurateListeners.clear();

		locationManager.removeUpdates(gpsLocationListener);
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINTIME_LONG, 0, gpsLocationListener);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	public interface OnNewLocationListener {
		public void onNewAccurateLocation(Location location);

		public void onNewUnaccurateLocation(Location location);
	}

}
