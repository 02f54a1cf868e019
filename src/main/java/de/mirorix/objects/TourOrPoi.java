package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Flat tour or POI as shown in lists and on maps. WebTourOrPoi.transform fills it, and Gson writes
 * and reads it to internal storage, so the field names are the stored JSON keys (the same keys
 * OAApi.prepareJSONToSave writes by hand).
 */
public class TourOrPoi implements Serializable {

	private String id;
	private String title;
	/**
	 * "tour" or "poi".
	 */
	private String type;
	private double latitude;
	private double longitude;
	private String categoryid;
	private String iconMapUrl;
	private String imageid;
	/**
	 * Length in metres, 0 when unknown.
	 */
	private double length;
	/**
	 * Duration in minutes, 0 when unknown.
	 */
	private int time;
	/**
	 * -1 means no difficulty given; transform only sets it when the source has a rating.
	 */
	private int difficulty = -1;
	private int ascent;
	private int descent;
	/**
	 * Ids of the regions the object lies in.
	 */
	private ArrayList<String> regions;
	/**
	 * Urls of the audio and video guide files, null when there are none.
	 */
	private String audio;
	private String video;
	private boolean linkSuggested;
	private boolean savedOffline;
	private boolean checkedInListView;
	/**
	 * True for a tour planned with the tour planner.
	 */
	private boolean routingTour;

	public TourOrPoi() {
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the categoryid
	 */
	public String getCategoryid() {
		return categoryid;
	}

	/**
	 * @param categoryid the categoryid to set
	 */
	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}

	/**
	 * @return the iconMapUrl
	 */
	public String getIconMapUrl() {
		return iconMapUrl;
	}

	/**
	 * @param iconMapUrl the iconMapUrl to set
	 */
	public void setIconMapUrl(String iconMapUrl) {
		this.iconMapUrl = iconMapUrl;
	}

	/**
	 * @return the imageid
	 */
	public String getImageid() {
		return imageid;
	}

	/**
	 * @param imageid the imageid to set
	 */
	public void setImageid(String imageid) {
		this.imageid = imageid;
	}

	/**
	 * @return the length
	 */
	public double getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * @return the time
	 */
	public int getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * @return the difficulty
	 */
	public int getDifficulty() {
		return difficulty;
	}

	/**
	 * @param difficulty the difficulty to set
	 */
	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * @return the ascent
	 */
	public int getAscent() {
		return ascent;
	}

	/**
	 * @param ascent the ascent to set
	 */
	public void setAscent(int ascent) {
		this.ascent = ascent;
	}

	/**
	 * @return the descent
	 */
	public int getDescent() {
		return descent;
	}

	/**
	 * @param descent the descent to set
	 */
	public void setDescent(int descent) {
		this.descent = descent;
	}

	/**
	 * @return the regions
	 */
	public ArrayList<String> getRegions() {
		return regions;
	}

	/**
	 * @param regions the regions to set
	 */
	public void setRegions(ArrayList<String> regions) {
		this.regions = regions;
	}

	/**
	 * @return the audio
	 */
	public String getAudio() {
		return audio;
	}

	/**
	 * @param audio the audio to set
	 */
	public void setAudio(String audio) {
		this.audio = audio;
	}

	/**
	 * @return the video
	 */
	public String getVideo() {
		return video;
	}

	/**
	 * @param video the video to set
	 */
	public void setVideo(String video) {
		this.video = video;
	}

	/**
	 * @param linkSuggested the linkSuggested to set
	 */
	public void setLinkSuggested(boolean linkSuggested) {
		this.linkSuggested = linkSuggested;
	}

	/**
	 * @return the savedOffline
	 */
	public boolean isSavedOffline() {
		return savedOffline;
	}

	/**
	 * @param savedOffline the savedOffline to set
	 */
	public void setSavedOffline(boolean savedOffline) {
		this.savedOffline = savedOffline;
	}

	/**
	 * @return the checkedInListView
	 */
	public boolean isCheckedInListView() {
		return checkedInListView;
	}

	/**
	 * @param checkedInListView the checkedInListView to set
	 */
	public void setCheckedInListView(boolean checkedInListView) {
		this.checkedInListView = checkedInListView;
	}

	/**
	 * @return the routingTour
	 */
	public boolean isRoutingTour() {
		return routingTour;
	}

	/**
	 * @param routingTour the routingTour to set
	 */
	public void setRoutingTour(boolean routingTour) {
		this.routingTour = routingTour;
	}

	/**
	 * Equality is by id alone, so an object read back from storage equals the one it was saved
	 * from.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof TourOrPoi) {
			String otherId = ((TourOrPoi) o).getId();
			return id == null ? otherId == null : id.equals(otherId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
