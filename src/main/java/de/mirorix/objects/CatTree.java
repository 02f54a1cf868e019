/*
 * Wraps the list of top-level categories and declares the three tree kinds TOUR, POI and TOPTIP.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class CatTree implements Serializable{

	private ArrayList<Category> category;
	
	public enum TreeType {TOUR, POI, TOPTIP}
	
	public ArrayList<Category> getCategory() {
		return category;
	}
}
