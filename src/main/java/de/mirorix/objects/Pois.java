/*
 * Lists Poi entries, each an id and a linkSuggested flag; the list starts empty rather than null.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Pois implements Serializable {
	ArrayList <Poi> poi = new ArrayList<Poi>();
	
	public ArrayList<Poi> getPoi() {
		return poi;
	}

	public class Poi implements Serializable{
		String id;
		boolean linkSuggested;
		public String getId() {
			return id;
		}
		public boolean isLinkSuggested() {
			return linkSuggested;
		}
		

	}
}
