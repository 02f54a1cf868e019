/*
 * Serves map tiles by asking an ordered list of tile modules in turn, with an extra filter for a
 * Swiss map region. getMapTile returns a cached tile or starts an asynchronous request. mWorking
 * holds each pending request so the same tile is not requested twice, and the completion and
 * failure callbacks remove it again. On failure a request moves on to the next usable module until
 * none is left. When Swiss bounds are loaded and the current map is the summer map, tiles outside
 * those bounds are neither served nor requested.
 */
package de.mirorix.maputils;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.MapsGroup;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MyMapTileProviderArray extends MapTileProviderBase {

	/**
	 * Holds the tile ranges per zoom level, loaded once in the constructor; null turns the Swiss
	 * filter off.
	 */
	private JsonObject chMapBounds = null;

	// ===========================================================
	// Fields
	// ===========================================================

	/**
	 * Contains the tiles that have been requested or are being currently
	 * requested
	 */
	private final ConcurrentHashMap<MapTileRequestState, MapTile> mWorking = new ConcurrentHashMap<MapTileRequestState, MapTile>();
	/** The providers. */
	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();

	// ===========================================================
	// Constructors
	// ===========================================================

	public MyMapTileProviderArray(final ITileSource pTileSource,
			final IRegisterReceiver aRegisterReceiver,
			final MapTileModuleProviderBase[] pTileProviderArray) {
		super(pTileSource);
		// Subclasses may append modules after this constructor, and the order of the list is the
		// order in which the modules are tried.
		Collections.addAll(mTileProviderList, pTileProviderArray);

		if(AppProperties.includeSwissTopoMap())
			chMapBounds = OAApi.instance(MyApplication.getAppContext()).getCHMapBounds();
		else
			chMapBounds = null;
	}

	protected MyMapTileProviderArray(final ITileSource aTileSource,
			final IRegisterReceiver pRegisterReceiver) {
		this(aTileSource, pRegisterReceiver, new MapTileModuleProviderBase[0]);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

    @Override
    public void detach() {
            synchronized (mTileProviderList) {
                    for (final MapTileModuleProviderBase tileProvider : mTileProviderList) {
                            tileProvider.detach();
                    }
            }
    }

	@Override
	public Drawable getMapTile(final MapTile pTile) {

		Drawable drawable = null;
		
		// Outside the Swiss bounds in summer mode the method returns null and starts no request,
		// so those tiles stay empty.
		if(	chMapBounds == null || 
				MapsGroup.CURRENT_MAP != MapMode.OUTDOORACTIVE_SUMMER ||
				isCHTile(chMapBounds, pTile)) {
			// see if it exists in the tile cache
			drawable = mTileCache.getMapTile(pTile);
			
			// A cached tile is returned even when it has expired, but in that case a reload is
			// started as well.
			if (drawable != null
					&& !ExpirableBitmapDrawable.isDrawableExpired(drawable)) {
			} else {
				// if we're not already waiting for this one to load
				boolean alreadyInProgress = false;
				synchronized (mWorking) {
					alreadyInProgress = mWorking.containsValue(pTile);
				}
	
				if (!alreadyInProgress) {
					/*
					 * Don't send more than 1 request at a time, since we can't
					 * return the content at the same time, we have to spawn new
					 * threads to handle this request.
					 */
	
					final MapTileRequestState state;
					synchronized (mTileProviderList) {
						state = new MapTileRequestState(pTile,
								mTileProviderList
										.toArray(new MapTileModuleProviderBase[] {}),
								this);
					}
					// This is checked again under the lock because another thread may have queued
					// the same tile while the request state was being built.
					synchronized (mWorking) {
						if (mWorking.containsValue(pTile)) {
							return null;
						}
						mWorking.put(state, pTile);
					}
	
					final MapTileModuleProviderBase provider = findNextAppropriateProvider(state);
	
					if (provider != null) {
						provider.loadMapTileAsync(state);
					} else {
						// With no usable module the failure path runs at once, and that path
						// removes the state from mWorking again.
						mapTileRequestFailed(state);
					}
				}
			}
			
		}

		return drawable;
	}
	
	/**
	 * chMapBounds maps a zoom level, as a string key, to an object that maps a tile row y to an
	 * array of inclusive [minX, maxX] pairs. Example: {"10": {"350": [[530, 540]]}} accepts zoom
	 * 10, x 535, y 350, and rejects x 541 or y 351. A plain number in place of a zoom object names
	 * another zoom, whose table is then used with the same x and y.
	 */
	public static boolean isCHTile(JsonObject chMapBounds, MapTile tile){
		boolean result = false;
		
		if(chMapBounds != null){
		    JsonElement jsonElement = chMapBounds.get(Integer.toString(tile.getZoomLevel()));
		
		    if (jsonElement != null) {
		    	if(jsonElement.isJsonObject()){
				    jsonElement = jsonElement.getAsJsonObject().get(Integer.toString(tile.getY()));
				    if(jsonElement != null && jsonElement.isJsonArray()){
				    	JsonArray yBoundsArray = jsonElement.getAsJsonArray();
				    	
				    	int xValue = tile.getX();
				        for (int i = 0; i < yBoundsArray.size(); i++) {
				            JsonElement element = yBoundsArray.get(i);
				            if (element.isJsonArray()) {
				                JsonArray yTilesArray = element.getAsJsonArray();
				                int minXBound = yTilesArray.get(0).getAsInt();
				                int maxXBound = yTilesArray.get(1).getAsInt();
				                if(xValue >= minXBound && xValue <= maxXBound){
				                	result = true;
				                	break;
				                }
				            }            
				        }
				    }
		    	}
		    	else if(jsonElement.isJsonPrimitive()){
		    		Log.w("isCHTILE", "was a JsonPrimitive");
		    		result = isCHTile(chMapBounds, new MapTile(jsonElement.getAsInt(), tile.getX(), tile.getY()));
		    	}
		    }
		}

		return result;
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState aState,
			final Drawable aDrawable) {
		// Removing the state first lets a later getMapTile request the same tile again, for
		// example after it expires.
		synchronized (mWorking) {
			mWorking.remove(aState);
		}
		super.mapTileRequestCompleted(aState, aDrawable);
	}

	@Override
	public void mapTileRequestFailed(final MapTileRequestState aState) {
		// The request state remembers which modules it has already tried, so each failure advances
		// to the next one. The tile leaves mWorking only when all modules are exhausted.
		final MapTileModuleProviderBase nextProvider = findNextAppropriateProvider(aState);

		if (nextProvider != null) {
			nextProvider.loadMapTileAsync(aState);
		} else {
			synchronized (mWorking) {
				mWorking.remove(aState);
			}
			super.mapTileRequestFailed(aState);
		}
	}

	/**
	 * Skips modules that are no longer in the list, and also modules that need a data connection
	 * when none may be used. Returns null once the state has no modules left.
	 */
	protected MapTileModuleProviderBase findNextAppropriateProvider(
			final MapTileRequestState aState) {
		MapTileModuleProviderBase provider = null;
		boolean providerDoesNotExist = false;
		boolean providerCannotBeUsed = false;
		// find the next provider
		do {
			provider = aState.getNextProvider();
			if (provider != null) {
				providerDoesNotExist = !getProviderExists(provider);
				if (!providerDoesNotExist) {
					providerCannotBeUsed = !(useDataConnection() || !provider
							.getUsesDataConnection());
				}
			}
		} while (provider != null && (providerDoesNotExist || providerCannotBeUsed));
		return provider;
	}

	public boolean getProviderExists(final MapTileModuleProviderBase provider) {
		synchronized (mTileProviderList) {
			return mTileProviderList.contains(provider);
		}
	}

	@Override
	public int getMinimumZoomLevel() {
		// With no modules the minimum is MAXIMUM_ZOOMLEVEL, and the maximum computed below is 0.
		int result = MAXIMUM_ZOOMLEVEL;
		synchronized (mTileProviderList) {
			for (final MapTileModuleProviderBase tileProvider : mTileProviderList) {
				if (tileProvider.getMinimumZoomLevel() < result) {
					result = tileProvider.getMinimumZoomLevel();
				}
			}
		}
		return result;
	}

	@Override
	public int getMaximumZoomLevel() {
		int result = 0;
		synchronized (mTileProviderList) {
			for (final MapTileModuleProviderBase tileProvider : mTileProviderList) {
				if (tileProvider.getMaximumZoomLevel() > result) {
					result = tileProvider.getMaximumZoomLevel();
				}
			}
		}
		return result;
	}

	@Override
	public void setTileSource(final ITileSource aTileSource) {
		super.setTileSource(aTileSource);
		for (final MapTileModuleProviderBase tileProvider : mTileProviderList) {
			tileProvider.setTileSource(aTileSource);
			// Clearing the cache keeps tiles from the previous source from showing under the new
			// one.
			clearTileCache();
		}
	}

}
