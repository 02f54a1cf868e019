package de.mirorix.utils;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * allows comparing tours or pois time
 */
public class TourOrPoiTimeComparator implements Comparator<TourOrPoi> {

	/**
	 * Sorts ascending by time, but a time of 0 goes after every other value, e.g. 5, 12, 0; two
	 * zeros compare equal.
	 */
	@Override
	public int compare(TourOrPoi j1, TourOrPoi j2) {
        int result = 0;

        int t1 = j1.getTime();
        int t2 = j2.getTime();
        
        // keine Tour / kein Poi mit 0 immer am Ende
        if (t1 == 0 || t2 == 0) {
            // kein TourOrPOI immer nach hinten sortieren
            if (t1 == 0 && t2 != 0) {
                result = 1;
            } else if (t2 == 0 && t1 != 0) {
                result = -1;
            }
        } else if (t1 < t2) {
            result = -1;
        } else if (t1 != t2) {
            result = 1;
        }

		return result;
	}
	
}
