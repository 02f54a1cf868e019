/*
 * Holds the id of one image, read back through its only getter.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class PrimaryImage implements Serializable{
		
	private String id;
	
	public String getId() {
		return id;
	}
}
