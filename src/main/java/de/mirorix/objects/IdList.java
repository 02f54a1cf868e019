/*
 * Holds one Datalist in a private field that has no accessor in this class.
 */
package de.mirorix.objects;

public class IdList {
	private Datalist datalist;
	
	public IdList() {}
}
