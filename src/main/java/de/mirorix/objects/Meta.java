/*
 * Records an author, a Source and a Date that holds a last-modified string, all read through
 * getters.
 */
package de.mirorix.objects;

import java.io.Serializable;

public class Meta implements Serializable{
	String author;
	Source source;
	Date date;
	
	public Source getSource() {
		return source;
	}

	public String getAuthor() {
		return author;
	}

	public Date getDate() {
		return date;
	}



	/**
	 * This is an inner, non-static class, and within this class the name Date refers to it, not to
	 * java.util.Date.
	 */
	public class Date implements Serializable{
		String lastModified;

		public String getLastModified() {
			return lastModified;
		}
	}
}
