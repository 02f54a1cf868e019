/*
 * Holds the name and URL of a data source, read through getters only.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Source implements Serializable {
	String url;
	String name;
	
	public String getName() {
		return name;
	}
	public String getUrl() {
		return url;
	}
	

}
