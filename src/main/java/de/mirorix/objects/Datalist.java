/*
 * Wraps a list of categories, read through the only getter.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class Datalist {
	private ArrayList<Category> data;
	
	public Datalist() {
	}

	public ArrayList<Category> getData() {
		return data;
	}
}
