package de.mirorix.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Audio and video guide files of an object; transform uses the url of the first element of each
 * list.
 */
public class Media implements Serializable {
	private ArrayList<MediaElement> audio;
	private ArrayList<MediaElement> video;

	/**
	 * @return the audio
	 */
	public ArrayList<MediaElement> getAudio() {
		return audio;
	}

	/**
	 * @return the video
	 */
	public ArrayList<MediaElement> getVideo() {
		return video;
	}

	public static class MediaElement implements Serializable {
		private String url;

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}
	}
}
