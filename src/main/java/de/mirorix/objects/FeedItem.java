package de.mirorix.objects;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of an RSS feed as WebViewActivity shows it.
 */
public class FeedItem implements Serializable {
	private String title;
	private String link;
	private Date date;
	private String description;
	private String imageUrl;

	public FeedItem(String title, String link, Date date, String description, String imageUrl) {
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the link
	 */
	public String getLink() {
		return link;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}
}
