package de.mirorix.objects;

import java.io.Serializable;

/**
 * Starting point of a tour; transform copies lat and lon into the TourOrPoi coordinates.
 */
public class StartingPoint implements Serializable {
	private double lat;
	private double lon;

	/**
	 * @return the lat
	 */
	public double getLat() {
		return lat;
	}

	/**
	 * @return the lon
	 */
	public double getLon() {
		return lon;
	}
}
