package de.mirorix.utils;

import android.location.Location;

import de.mirorix.alpregio.Churfranken.LocationManagement;
import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Orders by distance from LocationManagement.CURRENT_LOCATION, read once at construction. Without
 * a location, all items compare equal.
 */
@Deprecated
public class JSONDistanceComparator implements Comparator<TourOrPoi> {

	private double latitude1 = 0, latitude2 = 0, longitude1 = 0,
			longitude2 = 0;
	private Location currentLocation = null;
	/**
	 * These scratch locations are reused on every call, so one instance must not be shared between
	 * threads.
	 */
	private Location tmp1, tmp2;

	public JSONDistanceComparator() {
		currentLocation = LocationManagement.CURRENT_LOCATION;
		tmp1 = new Location("Temporary1");
		tmp2 = new Location("Temporary2");
	}

	@Override
	public int compare(TourOrPoi o1, TourOrPoi o2) {
		if (currentLocation != null) {
			latitude1 = o1.getLatitude();
			longitude1 = o1.getLongitude();
			latitude2 = o2.getLatitude();
			longitude2 = o2.getLongitude();

			// a coordinate with a zero latitude or longitude counts as
			// missing and is sorted to the end
			if ((latitude1 == 0 || longitude1 == 0)
					&& (latitude2 == 0 || longitude2 == 0)) {
				// both are missing
				return 0;
			}

			if (latitude1 == 0 || longitude1 == 0) {
				// the first is missing
				return 1;
			}

			if (latitude2 == 0 || longitude2 == 0) {
				// the second is missing
				return -1;
			}

			tmp1.setLatitude(latitude1);
			tmp1.setLongitude(longitude1);
			tmp2.setLatitude(latitude2);
			tmp2.setLongitude(longitude2);

			// compare distances
			if (currentLocation.distanceTo(tmp1) < currentLocation
					.distanceTo(tmp2)) {
				return -1;
			} else if (currentLocation.distanceTo(tmp1) == currentLocation
					.distanceTo(tmp2)) {// may be improved for
										// POIS at same
										// position
				return 0;
			} else {
				return 1;
			}
		}

		return 0;
	}
}
