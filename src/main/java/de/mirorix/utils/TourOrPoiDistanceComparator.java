/*
 * Orders tours and POIs by distance from the location captured at construction, nearest first,
 * with items that lack coordinates last.
 */
package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.Churfranken.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

public class TourOrPoiDistanceComparator implements Comparator<TourOrPoi> {

	private Location currentLocation = null;

	public TourOrPoiDistanceComparator() {
		super();
		// Read once here. When it is null, every comparison returns 0, and a stable sort leaves
		// the order unchanged.
		currentLocation = LocationManagement.CURRENT_LOCATION;
		tmp1 = new Location("Temporary1");
		tmp2 = new Location("Temporary2");
	}

	private double latitude1;

	private double longitude1;

	private double latitude2;

	private double longitude2;

	/**
	 * Reused scratch locations. compare writes these and the coordinate fields, so one instance
	 * must not serve two sorts at once.
	 */
	private Location tmp1;

	private Location tmp2;

	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int result = 0;
		if (currentLocation != null) {
			latitude1 = object1.getLatitude();
			longitude1 = object1.getLongitude();
			latitude2 = object2.getLatitude();
			longitude2 = object2.getLongitude();

			// A coordinate of exactly 0 counts as missing. Items missing one sort after located
			// ones, and two such items compare equal.
			if (!((latitude1 == 0 || longitude1 == 0) && (latitude2 == 0 || longitude2 == 0))) {
				if (latitude1 == 0 || longitude1 == 0) {
					result = 1;
				} else if (latitude2 == 0 || longitude2 == 0) {
					result = -1;
				} else {

					tmp1.setLatitude(latitude1);
					tmp1.setLongitude(longitude1);
					tmp2.setLatitude(latitude2);
					tmp2.setLongitude(longitude2);
					if (currentLocation.distanceTo(tmp1) < currentLocation.distanceTo(tmp2)) {
						result = -1;
					} else if (currentLocation.distanceTo(tmp1) == currentLocation
							.distanceTo(tmp2)) {
						result = 0;
					} else {
						result = 1;
					}
				}
			}
		}
		return result;
	}

}
