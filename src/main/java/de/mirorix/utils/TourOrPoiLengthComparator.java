/*
 * Orders tours and POIs by length, shortest first, with NaN lengths last; two NaN lengths compare
 * equal.
 */
package de.mirorix.utils;

import de.mirorix.objects.TourOrPoi;

import java.util.Comparator;

/**
 * Compares {@link TourOrPoi} objects by their length.
 * @see Comparable
 */
public class TourOrPoiLengthComparator implements Comparator<TourOrPoi> {
	@Override
	public int compare(TourOrPoi object1, TourOrPoi object2) {
		int result = 0;
		final double length1 = object1.getLength();
		final double length2 = object2.getLength();
		// NaN needs these explicit checks because both < and == are false for it, which would
		// otherwise report NaN as equal to every length.
		if (!(Double.isNaN(length1) && Double.isNaN(length2))) {
			if (Double.isNaN(length1)) {
				result = 1;
			} else if (Double.isNaN(length2)) {
				result = -1;
			} else if (length1 < length2) {
				result = -1;
			} else if (length1 == length2) {
				result = 0;
			} else {
				result = 1;
			}
		}
		return result;
	}

}
