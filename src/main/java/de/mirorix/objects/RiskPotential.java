/*
 * Holds one key string, which is read through a getter and never set in this class.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class RiskPotential  implements Serializable{
	String key;

	public String getKey() {
		return key;
	}

}
