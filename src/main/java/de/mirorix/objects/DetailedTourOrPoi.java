/*
 * Carries the full detail of one tour or point on top of what TourOrPoi holds: ratings, text
 * sections, contact data, an address, and nested records for properties, points, images, elevation
 * profile, meta data, exposition and risk. DetailedWebTourOrPoi.transform builds each instance
 * field by field through the setters. It fills the tour fields for tours and the contact and
 * address fields for every other type, so which getters return null depends on the type. Equality
 * looks at the id alone, and isADACExclusiveTour decides by reading the meta record's author and
 * source name.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class DetailedTourOrPoi extends TourOrPoi implements Serializable{

	/**
	 * The four ratings are copied from Rating by transform only for tours that have a rating;
	 * otherwise they keep the int default 0.
	 */
	private int condition;
	private int technique;
	private int qualityOfExperience;
	private int landscape;
	/**
	 * For tours, transform sets every text section. For other types it sets only longText, so the
	 * rest stay null.
	 */
	private String shortText;
	private String longText;
	private String directions;
	private String gettingThere;
	private String parking;
	private String publicTransit;
	private String tip;
	private String equipment;
	private String safetyGuidelines;
	private String additionalInformation;
	/**
	 * Raw geometry string, set by transform only for tours; for other types the coordinates are
	 * parsed out of it instead and this field stays null.
	 */
	private String geometry;
	
	/**
	 * Contact fields that transform fills only for non-tour types, so for a tour they are null.
	 */
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	private String businessHours;
	private String fees;
	
	/**
	 * address is set only for non-tour types, images and meta for both, and the remaining nested
	 * records only for tours.
	 */
	private Address address;
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Meta meta;
	private Exposition exposition;
	private RiskPotential riskPotential;
	
	public int getCondition() {
		return condition;
	}
	public int getTechnique() {
		return technique;
	}
	public int getQualityOfExperience() {
		return qualityOfExperience;
	}
	public int getLandscape() {
		return landscape;
	}
	public String getShortText() {
		return shortText;
	}
	public String getLongText() {
		return longText;
	}
	public String getDirections() {
		return directions;
	}
	public String getGettingThere() {
		return gettingThere;
	}
	public String getParking() {
		return parking;
	}
	public String getPublicTransit() {
		return publicTransit;
	}
	public String getTip() {
		return tip;
	}
	public String getEquipment() {
		return equipment;
	}
	public String getSafetyGuidelines() {
		return safetyGuidelines;
	}
	public String getAdditionalInformation() {
		return additionalInformation;
	}
	public String getGeometry() {
		return geometry;
	}
	public String getPhone() {
		return phone;
	}
	public String getFax() {
		return fax;
	}
	public String getEmail() {
		return email;
	}
	public String getHomepage() {
		return homepage;
	}
	public String getBusinessHours() {
		return businessHours;
	}
	public String getFees() {
		return fees;
	}
	public Properties getProperties() {
		return properties;
	}
	public Pois getPois() {
		return pois;
	}
	public Images getImages() {
		return images;
	}
	public ElevationProfile getElevationProfile() {
		return elevationProfile;
	}
	public Meta getMeta() {
		return meta;
	}
	public Exposition getExposition() {
		return exposition;
	}
	public RiskPotential getRiskPotential() {
		return riskPotential;
	}
	
	public Address getAddress() {
		return address;
	}
	
	/**
	 * DetailedWebTourOrPoi.transform fills a fresh instance through these setters, and they store
	 * the given reference without copying it.
	 */
	public void setCondition(int condition) {
		this.condition = condition;
	}
	public void setTechnique(int technique) {
		this.technique = technique;
	}
	public void setQualityOfExperience(int qualityOfExperience) {
		this.qualityOfExperience = qualityOfExperience;
	}
	public void setLandscape(int landscape) {
		this.landscape = landscape;
	}
	public void setShortText(String shortText) {
		this.shortText = shortText;
	}
	public void setLongText(String longText) {
		this.longText = longText;
	}
	public void setDirections(String directions) {
		this.directions = directions;
	}
	public void setGettingThere(String gettingThere) {
		this.gettingThere = gettingThere;
	}
	public void setParking(String parking) {
		this.parking = parking;
	}
	public void setPublicTransit(String publicTransit) {
		this.publicTransit = publicTransit;
	}
	public void setTip(String tip) {
		this.tip = tip;
	}
	public void setEquipment(String equipment) {
		this.equipment = equipment;
	}
	public void setSafetyGuidelines(String safetyGuidelines) {
		this.safetyGuidelines = safetyGuidelines;
	}
	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}
	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}
	public void setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
	}
	public void setFees(String fees) {
		this.fees = fees;
	}
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	public void setPois(Pois pois) {
		this.pois = pois;
	}
	public void setImages(Images images) {
		this.images = images;
	}
	public void setElevationProfile(ElevationProfile elevationProfile) {
		this.elevationProfile = elevationProfile;
	}
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	public void setExposition(Exposition exposition) {
		this.exposition = exposition;
	}
	public void setRiskPotential(RiskPotential riskPotential) {
		this.riskPotential = riskPotential;
	}
	public void setAddress(Address address) {
		this.address = address;
	}
	/**
	 * Equality is by id alone, so two objects with the same id are equal even if every other field
	 * differs, also a plain TourOrPoi such as a bookmark read back from storage. This object's id
	 * must be non-null or getId().equals throws.
	 */
	@Override
	public boolean equals(Object o){
		if (o instanceof TourOrPoi){
			TourOrPoi oToP = (TourOrPoi) o;
			if( this.getId().equals(oToP.getId())){
				return true;
			} 
			
		}
		// null fails the instanceof test, so equals(null) returns false here instead of throwing.
		return false;
	}

	/**
	 * Returns true when the meta author or the source name exactly and case-sensitively equals
	 * either of the two literals below. A null meta returns false, and a null author, source or
	 * name simply skips that check. Example: with a null author and a source named like the second
	 * literal, the result is true.
	 */
	public boolean isADACExclusiveTour() {
		if(meta != null) {
			String author = meta.getAuthor();
			Source s = meta.getSource();
			String name = "";
			if(s != null)
				name = s.getName();
			if((author != null && (author.equals("adac-bike-touren") || 
					author.equals("ADAC Bike-Touren"))) || 
				(name != null && (name.equals("adac-bike-touren") || name.equals("ADAC Bike-Touren"))))
				return true;
		}
		return false;
	}
}
