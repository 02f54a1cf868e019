/*
 * Holds a postal address as four strings that are read through getters only, since the class
 * declares no setters and no constructor.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Address implements Serializable{
	String street;
	String town;
	String zipcode;
	String housenumber;
	
	public String getStreet() {
		return street;
	}
	public String getTown() {
		return town;
	}
	public String getZipcode() {
		return zipcode;
	}
	public String getHousenumber() {
		return housenumber;
	}
	

}
