package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tree node: getCategory returns this node's child list itself, or null when no children were set.
 */
public class Category implements Serializable{
	private String id;
	private String name;
	private String iconMapUrl;
	private ArrayList<Category> category;
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @return the iconMapUrl
	 */
	public String getIconMapUrl() {
		return iconMapUrl;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the category
	 */
	public ArrayList<Category> getCategory() {
		return category;
	}
}
