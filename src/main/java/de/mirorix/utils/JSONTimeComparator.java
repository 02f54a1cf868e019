/*
 * Sorts JSON objects by their "time" value, smallest first, and puts entries whose time is 0 or
 * missing (optInt's default) last; for example, 0 against 30 returns 1.
 */
package de.mirorix.utils;

import java.util.Comparator;

import org.json.JSONObject;

@Deprecated
public class JSONTimeComparator implements Comparator<JSONObject> {

	@Override
	public int compare(JSONObject o1, JSONObject o2) {
		// comparing the time in minutes
		int firTime = o1.optInt("time");
		int secTime = o2.optInt("time");

		if (firTime == 0 && secTime == 0) {
			return 0;
		}

		if (firTime == 0) {
			return 1;
		}

		if (secTime == 0) {
			return -1;
		}

		if (firTime < secTime) {
			return -1;
		} else if (firTime == secTime) {
			return 0;
		} else {
			return 1;
		}
	}
}
