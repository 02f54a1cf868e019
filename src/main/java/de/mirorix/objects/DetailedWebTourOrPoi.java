/*
 * Holds the detailed form of a tour or point as read from the web, and transform converts it into
 * a new DetailedTourOrPoi. transform takes the tour branch only when the frontend type is exactly
 * "tour", copying start point, length, time, elevation, ratings, every text section and the nested
 * records. Every other type instead gets coordinates parsed from the geometry string plus long
 * text, contact data, address, images and meta. Both branches then copy the category id, primary
 * image id, region ids, first audio and video URL, and the link-suggested flag. Nested objects are
 * passed by reference, so the result shares them with this object.
 */
package de.mirorix.objects;

import java.util.ArrayList;

public class DetailedWebTourOrPoi extends WebTourOrPoi {
	/**
	 * transform copies these text sections for tours; for other types it copies only longText.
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
	 * transform copies the contact fields only for non-tour types.
	 */
	private String phone;
	private String fax;
	private String email;
	private String homepage;
	private String businessHours;
	private String fees;

	/**
	 * address goes only to non-tour results, images and meta to every result, and the others only
	 * to tours.
	 */
	private Address address;
	private Properties properties;
	private Pois pois;
	private Images images;
	private ElevationProfile elevationProfile;
	private Meta meta;
	private Exposition exposition;
	private RiskPotential riskPotential;

	@Override
	public DetailedTourOrPoi transform() {
		// Each call builds a new result, so calling transform twice gives two separate objects
		// that still share the nested records.
		DetailedTourOrPoi localResult = new DetailedTourOrPoi();
		localResult.setId(getId());
		localResult.setTitle(getTitle());
		String frontendtype = getFrontendtype();
		// The frontend type must be non-null or equals throws. Only the exact value "tour" takes
		// this branch, so "Tour" or "poi" is handled as a point.
		if (frontendtype.equals("tour")) {
			localResult.setType(frontendtype);
			// A tour without a starting point gets coordinates 0, 0.
			if (getStartingPoint() == null) {
				localResult.setLatitude(0);
				localResult.setLongitude(0);
			} else {
				localResult.setLatitude(getStartingPoint().getLat());
				localResult.setLongitude(getStartingPoint().getLon());
			}
			localResult.setLength(getLength());
			// A missing Time becomes 0; otherwise the minutes from getMin are used.
			Time time = getTime();
			if (time == null)
				localResult.setTime(0);
			else
				localResult.setTime(time.getMin());
			if (getElevation() == null) {
				localResult.setAscent(0);
				localResult.setDescent(0);
			} else {
				localResult.setAscent(getElevation().getAscent());
				localResult.setDescent(getElevation().getDescent());
			}
			// Without a rating, difficulty and the four ratings are not set at all.
			Rating rating = getRating();
			if (rating != null) {
				localResult.setDifficulty(rating.getDifficulty());
				localResult.setCondition(rating.getCondition());
				localResult.setQualityOfExperience(rating
						.getQualityOfExperience());
				localResult.setTechnique(rating.getTechnique());
				localResult.setLandscape(rating.getLandscape());
			}
			
			localResult.setShortText(shortText);
			localResult.setLongText(longText);
			localResult.setDirections(directions);
			localResult.setGettingThere(gettingThere);
			localResult.setParking(parking);
			localResult.setPublicTransit(publicTransit);
			localResult.setTip(tip);
			localResult.setEquipment(equipment);
			localResult.setSafetyGuidelines(safetyGuidelines);
			localResult.setAdditionalInformation(additionalInformation);
			localResult.setGeometry(getGeometry());
			
			localResult.setProperties(properties);
			localResult.setPois(pois);
			localResult.setImages(images);
			localResult.setElevationProfile(elevationProfile);
			localResult.setMeta(meta);
			localResult.setExposition(exposition);
			localResult.setRiskPotential(riskPotential);

		} else {
			localResult.setType(frontendtype);
			String geometry = getGeometry();
			if (geometry == null) {
				localResult.setLatitude(0);
				localResult.setLongitude(0);
			} else {
				// geometry is "longitude,latitude"
				int index = 0;
				for (;; index++) {
					if (geometry.charAt(index) == ',')
						break;
				}
				// Example: "7.1,50.7" stops at index 3, giving longitude 7.1 and latitude 50.7. A
				// part that is not a number, such as "50.7,120" after a third value, makes
				// Double.valueOf throw NumberFormatException. A geometry with no comma runs charAt
				// past the end and throws.
				double longitude = Double.valueOf(geometry
						.substring(0, index));
				double latitude = Double.valueOf(geometry.substring(index + 1,
						geometry.length()));
				localResult.setLatitude(latitude);
				localResult.setLongitude(longitude);
			}
			// POIs get long text, contact data, address, images and meta (the page's source) only;
			// short text, directions and the rest stay null.
			localResult.setLongText(longText);
			localResult.setPhone(phone);
			localResult.setFax(fax);
			localResult.setEmail(email);
			localResult.setHomepage(homepage);
			localResult.setBusinessHours(businessHours);
			localResult.setFees(fees);
			localResult.setAddress(address);
			localResult.setImages(images);
			localResult.setMeta(meta);
		}
		
		// The category id and image id are set for every type, but only when the source object
		// exists.
		Category categoryObj = getCategory();
		if(categoryObj != null){
			localResult.setCategoryid(categoryObj.getId());
		}
		PrimaryImage primaryimage = getPrimaryImage();
		if(primaryimage != null){
			localResult.setImageid(primaryimage.getId());
		}

		// A null wrapper leaves regions unset, while a non-null one always sets a list, which may
		// be empty; entries with a null id are skipped.
		Region regions = getRegions();
		if (regions != null) {
			ArrayList<Region> region = regions.getRegion();
			ArrayList<String> localRegions = new ArrayList<String>();
			if (region != null) {
				for (Region r : region) {
					String id = r.getId();
					if (id != null)
						localRegions.add(r.getId());
				}
			}
			localResult.setRegions(localRegions);
		}

		Media media = getMedia();
		if (media != null) {
				ArrayList<Media.MediaElement> audio = media.getAudio();
				if (audio != null && !audio.isEmpty()) {
					// Only the first element is used; an empty list sets nothing, for video too.
					Media.MediaElement audiofile = audio.get(0);
					if (audiofile != null)
						localResult.setAudio(audiofile.getUrl());
				}
				ArrayList<Media.MediaElement> video = media.getVideo();
				if (video != null && !video.isEmpty()) {
					Media.MediaElement videofile = media.getVideo().get(0);
					if (videofile != null)
						localResult.setVideo(videofile.getUrl());
				}
		}
		
		// The link-suggested flag is copied for every type.
		localResult.setLinkSuggested(isLinkSuggested());
		
		
		return localResult;
	}
}
