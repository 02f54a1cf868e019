/*
 * Holds eleven boolean flags, each read through an is-getter of the same name. The class has no
 * setters, so a flag reads false unless package code or field-level reflection sets it.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Exposition  implements Serializable{
	boolean SS;
	boolean SE;
	boolean SO;
	boolean SW;
	boolean NW;
	boolean EE;
	boolean OO;
	boolean WW;
	boolean NN;
	boolean NE;
	boolean NO;
	
	public boolean isSS() {
		return SS;
	}
	public boolean isSE() {
		return SE;
	}
	public boolean isSO() {
		return SO;
	}
	public boolean isSW() {
		return SW;
	}
	public boolean isNW() {
		return NW;
	}
	public boolean isEE() {
		return EE;
	}
	public boolean isOO() {
		return OO;
	}
	public boolean isWW() {
		return WW;
	}
	public boolean isNN() {
		return NN;
	}
	public boolean isNE() {
		return NE;
	}
	public boolean isNO() {
		return NO;
	}

}
