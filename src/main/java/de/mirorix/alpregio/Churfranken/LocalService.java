package de.mirorix.alpregio.Churfranken;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.Log;

import java.util.ArrayList;

/**
 * <h1>Proximity alert service</h1> 
 * Notifies the user when the current location is near one of the given pois.
 */
public class LocalService extends Service implements LocationManagement.OnNewLocationListener {

	// Binder given to clients
	private final LocalBinder localBinder = new LocalBinder(); 

	private NotificationManager notificationManager;
	private Notification notification;

	private final int NOTIFICATION_ICON = R.drawable.icon;

	private Intent notificationIntent;

	private ArrayList<DetailedTourOrPoi> elements;

	private ServiceCallback callbackListener;

	/*
	 * Interface to be implemented by Activity that's able to execute the
	 * callback when unbinding is desired
	 */
	public interface ServiceCallback {
		public void unbindMe();
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		LocalService getService() {
			return LocalService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/* Notification */
		notification = new Notification();
		notification.icon = NOTIFICATION_ICON;
		notification.defaults = Notification.DEFAULT_ALL;
		// Set once here. The same Notification object, including this timestamp, is reused for
		// every alert.
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	/**
	 * DESTROY
	 */
	@Override
	public void onDestroy() {
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return localBinder;
	}

	/**
	 * START PROXIMITY ALERT This method starts the proximity alert service and
	 * needs a list of mediapois with coordinates to alert near them.
	 */
	public void startProximityAlert(ArrayList<DetailedTourOrPoi> elements, int thisCase, String topicUrl) {
		// A new intent is created per start. Its extras are then overwritten for each POI that
		// comes in range.
		this.notificationIntent = new Intent(this, DetailsTabActivity.class);
		notificationIntent.putExtra("CASE", thisCase);
		notificationIntent.putExtra("topicUrl", topicUrl);
		notificationIntent.putExtra("treeType", CatTree.TreeType.POI.name());

		// With a null or empty list, no tracking starts and the client is asked to unbind.
		if (elements != null && elements.size() > 0) {
			Log.d(getClass(), elements.size() + " mediapois prepared");
			this.elements = elements;
			// A second start replaces the first registration, so onDestroy's removal is complete.
			LocationManagement.instance().removeOnNewLocationListener(this);
			LocationManagement.instance().setOnNewLocationListener(this);
			LocationManagement.instance().enableAccurateTracking(this);

			// TODO when GPS disabled at service create?
			if (!LocationManagement.instance().isGpsProviderEnabled()) {
			}
		} else {
			if (callbackListener != null)
				callbackListener.unbindMe();
		}
	}

	/**
	 * continuously receive new GPS locations and check if any location matches the locations of points of interest
	 */
	@Override
	public void onNewAccurateLocation(Location location) {
		// Fixes with no accuracy, or with accuracy worse than 20 m, are ignored entirely. This
		// keeps coarse positions from triggering alerts.
		if (location.hasAccuracy() && location.getAccuracy() <= 20) {
			/* Loop through mediapois */
			for (int i = 0; i < elements.size(); i++) {
				TourOrPoi poi = elements.get(i);
				Location tmpLoc = new Location("");
				tmpLoc.setLatitude(poi.getLatitude());
				tmpLoc.setLongitude(poi.getLongitude());
				// A POI within 50 m triggers one alert and is then removed, so it never alerts
				// twice.
				if (location.distanceTo(tmpLoc) <= 50) {
					/* Avoid the poi being shown again */
					elements.remove(poi);
					// Removal shifts the later elements down by one. Stepping back keeps the next
					// element from being skipped.
					i--;

					/* Pass mediapoi id to notification intent */
					notificationIntent.putExtra("objectId", poi.getId());
					notificationIntent.putExtra("headerText", poi.getTitle());
					// Using the id hash as both request code and notification id gives each POI
					// its own PendingIntent and notification. Two ids with the same hash would
					// share both.
					int requestCode = poi.getId().hashCode();
					int notificationID = poi.getId().hashCode();

					notification.setLatestEventInfo(this, poi.getTitle(), "", PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					notificationManager.notify(notificationID, notification);
				}
			}

			/*
			 * When there are no more points in the list the service can stop
			 * itself
			 */
			if (elements.size() == 0) {
				if (callbackListener != null)
					callbackListener.unbindMe();
			}
		}
	}

	@Override
	public void onNewUnaccurateLocation(Location location) {
	}

	/**
	 * Method needed for implementing service callback
	 * 
	 * @param listener
	 */
	public void registerCallback(ServiceCallback listener) {
		this.callbackListener = listener;
	}

	public void unregisterCallback() {
		callbackListener = null;
	}
}
