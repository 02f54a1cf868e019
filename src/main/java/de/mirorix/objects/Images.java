/*
 * Wraps a list of image entries, each an id, a title and a Meta record, all read through getters.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Images implements Serializable {
	private ArrayList<Image> image;
	
	public Images() {
	}

	public ArrayList<Image> getImage() {
		return image;
	}
	
	
	/**
	 * This is a non-static inner class, so each Image is tied to an enclosing Images instance.
	 */
	public class Image implements Serializable{
		String id;
		String title;
		Meta meta;
		public String getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}
		public Meta getMeta() {
			return meta;
		}
		
		
	}
}
