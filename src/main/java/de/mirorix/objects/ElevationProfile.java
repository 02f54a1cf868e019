/*
 * Holds an elevation profile id and its Meta record, read through getters only.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class ElevationProfile implements Serializable{
	String id;
	Meta meta;
	
	public String getId() {
		return id;
	}
	public Meta getMeta() {
		return meta;
	}

}
