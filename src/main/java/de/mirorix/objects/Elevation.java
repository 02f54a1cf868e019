package de.mirorix.objects;

import java.io.Serializable;

/**
 * Ascent and descent of a tour in metres; transform copies both, a missing Elevation gives 0.
 */
public class Elevation implements Serializable {
	private int ascent;
	private int descent;

	/**
	 * @return the ascent
	 */
	public int getAscent() {
		return ascent;
	}

	/**
	 * @return the descent
	 */
	public int getDescent() {
		return descent;
	}
}
