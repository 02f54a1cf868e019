/*
 * Lists the map sources. Tile server modes carry a URL template with a server number followed by
 * zoom, x and y. The two Google modes have no template and are not OSM sources.
 * createXYTileSourceFromMode builds an osmdroid XYTileSource for zoom 10 to 17 with 256 pixel PNG
 * tiles. It uses four base URLs, one per server number 0 to 3, and returns null for the Google
 * modes.
 */
package de.mirorix.maputils;

import de.mirorix.api.WebUtils;
import de.mirorix.utils.Log;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public enum MapMode {
	
	
	OUTDOORACTIVE_SUMMER("http://s%d.outdooractive.com/mobile/map/%d/%d/%d.png"), 
	OUTDOORACTIVE_WINTER("http://s%d.outdooractive.com/winter/ortovox/%d/%d/%d.png"), 
	GOOGLE,
	GOOGLE_SATELLITE,
	SWISSTOPO("http://s%d.outdooractive.com/ch/topo/%d/%d/%d.png"),
	MIRORIX_OSM("http://s%d.outdooractive.com/osm/map/%d/%d/%d.png"),
	CYCLE_WAYS_LAYER("http://s%d.outdooractive.com/osm/radwege/%d/%d/%d.png");
	
	private String baseUrl;
	private boolean isOSMTileSource;
	public final static long tileSizeInBytes = 35480L;
	
	private MapMode(final String baseUrl) {
		this.baseUrl = baseUrl;
		// Only modes given a template count as OSM tile sources.
		isOSMTileSource = true;
	}
	
	private MapMode() {
		this.isOSMTileSource = false;
	}
	
	public boolean isOSMMapMode() {
		return isOSMTileSource;
	}
	
	public String getBaseUrl() {
		return WebUtils.rewriteUrl(baseUrl);
	}
	private String[] getFormattedBaseUrls() {
		String baseURL;
		String[] baseURLS = null;
		if (isOSMTileSource) {
			// strip the trailing "%d/%d/%d.png" and fill in the server number
			baseURL = WebUtils.rewriteUrl(baseUrl.substring(0, baseUrl.length()-12));
			baseURLS = new String[4];
			Log.e(getClass(), "getFormattedBaseUrls()");
			for (int i = 0; i < baseURLS.length; i++) {
				// Server number i fills the remaining %d, giving four base URLs for servers 0 to
				// 3.
				baseURLS[i] = String.format(baseURL, i);
				Log.e(getClass(), baseURLS[i]);
			}
		}
		return baseURLS;
	}
	public static XYTileSource createXYTileSourceFromMode(final MapMode mapMode) {
		XYTileSource xyTileSource = null;
		if (mapMode.isOSMTileSource) {
			Log.e(MapMode.class, "creating XYTileSource for "+mapMode.name());
			xyTileSource = new XYTileSource(mapMode.name(), ResourceProxy.string.online_mode, 10, 17, 256, ".png", mapMode.getFormattedBaseUrls());
		}
		return xyTileSource;
	}
	
}
