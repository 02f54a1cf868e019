/*
 * Wraps a list of Property entries, each a tag string and a text string; Property is a non-static
 * inner class.
 */
package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Properties implements Serializable{
	private ArrayList<Property> property;
	
	public ArrayList<Property> getProperty() {
		return property;
	}
	public class Property implements Serializable{
		String tag;
		String text;
		
		public String getTag() {
			return tag;
		}
		public String getText() {
			return text;
		}
		
	}
}
