/*
 * Holds a duration as a minute count that transform copies into a tour.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Time implements Serializable {
	private int min;

	/**
	 * @return the min
	 */
	public int getMin() {
		return min;
	}
}
