package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Region implements Serializable{
	private String name;
	private String id;
	private String bbox;
	/**
	 * Transient cache of the parsed bbox. After deserialization these read 0.0, so the next
	 * isInBbox call re-parses bbox.
	 */
	private transient double north;
	private transient double east;
	private transient double south;
	private transient double west;
	
	private ArrayList<Region> region;
	
	public Region(String name, String id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the bbox
	 */
	public String getBbox() {
		return bbox;
	}

	/**
	 * @param bbox the bbox to set
	 */
	public void setBbox(String bbox) {
		this.bbox = bbox;
		// a zero bound makes the next isInBbox parse the new box
		this.north = 0.0;
	}

	public ArrayList<Region> getRegion() {
		return region;
	}

	/**
	 * @param region the region to set
	 */
	public void setRegion(ArrayList<Region> region) {
		this.region = region;
	}

	/**
	 * Returns false when bbox is null. Bounds are inclusive on all four sides.
	 */
	public boolean isInBbox(double latitude, double longitude) {
		if (bbox == null) {
			return false;
		}
		// bbox is "west,south,east,north"; parsed lazily and cached
		if (north == 0.0 || west == 0.0|| east == 0.0|| south == 0.0){
			String bboxTmp = bbox;
			int index = bboxTmp.indexOf(',');
			String westS = bboxTmp.substring(0, index);
			west = Double.valueOf(westS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			index = bboxTmp.indexOf(',');
			String southS = bboxTmp.substring(0, index);
			south = Double.valueOf(southS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			index = bboxTmp.indexOf(',');
			String eastS = bboxTmp.substring(0, index);
			east = Double.valueOf(eastS);
			bboxTmp = bboxTmp.substring(index + 1, bboxTmp.length());
			String northS = bboxTmp;
			north = Double.valueOf(northS);
		}
		if(longitude >= west && longitude <= east && latitude <= north && latitude >= south)
		return true;
		else return false;
	}
	

	@Override
	public String toString(){
		return name;
	}
	
	@Override
	public boolean equals(Object obj){
		if (this == obj) {
	         return true;
	     }
	    if (!(obj instanceof Region)) {
	         return false;
	    }
	    Region compare = (Region) obj;
	    // Both name and id must be non-null on the compared object.
	    if (compare.getName().equals(getName()) && compare.getId().equals(getId())) {
	         return true;
	    }
	    return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal regions share an id, so they share a hash. id must be
		// non-null.
		return id.hashCode();
	 }

}
