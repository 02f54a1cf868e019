/*
 * osmdroid map view that switches between map modes, limits scrolling to a region in one mode, and
 * keeps the map scale and a balloon view in step with drawing. setMapMode picks the base tile
 * source, the scroll limit and an optional transparent tiles overlay for each mode. tilesOverlay
 * and tilesOverlayMode record the overlay and its layer, so a matching overlay is not added twice.
 * scrollTo wraps and clamps every position against the stored limit, and computeScroll routes
 * fling positions through it. The context must be an OpenStreetMap activity.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.MapsGroup;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OpenStreetMap;

import microsoft.mappoint.TileSystem;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

public class MyOSMMapView extends MapView {
	
    private OpenStreetMap parent;
    private BalloonOverlayView balloonView;
    
    protected Rect mScrollableAreaLimit;
    
    private TilesOverlay tilesOverlay;
    // the layer whose tiles tilesOverlay shows
    private MapMode tilesOverlayMode;
    
    private int oldZoomLevel = -1;
	
	protected MyOSMMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileSizePixels, resourceProxy, tileProvider,
				tileRequestCompleteHandler, attrs);
	}
	
	public MyOSMMapView(Context context, AttributeSet attrs) {
		// Uses 256 pixel tiles and MyMapTileProviderBasic, so base tiles pass through its Swiss
		// bounds filter; the tile source comes from the layout attributes.
		super(context, 256, new DefaultResourceProxyImpl(context), new MyMapTileProviderBasic(context, getTileSourceFromAttributes(attrs)), null, attrs);
		
		parent = (OpenStreetMap) context;
		
		// Applies the globally selected map as soon as the view exists.
		setMapMode(MapsGroup.CURRENT_MAP);
	}
	
    /**
     * This is static because it runs inside the super call, before the instance exists. It reads
     * the tilesource and style attributes without a namespace. An unknown source name is logged
     * and the default source is kept, and a style applies only to styled sources.
     */
    private static ITileSource getTileSourceFromAttributes(AttributeSet aAttributeSet) {
        ITileSource tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;

        if (aAttributeSet != null) {
                final String tileSourceName = aAttributeSet.getAttributeValue(null,"tilesource");
                if (tileSourceName != null) {
                        try {
                                tileSource = TileSourceFactory.getTileSource(tileSourceName);
                        } catch (final IllegalArgumentException e) {
                                e.printStackTrace();
                        }
                }
        }
        if (aAttributeSet != null && tileSource instanceof IStyledTileSource<?>) {
                final String style = aAttributeSet.getAttributeValue(null,"style");
                if (style != null) {
                        ((IStyledTileSource<?>) tileSource).setStyle(style);
                }
        }
        return tileSource;
    }
	
	public void setBalloonViewPointer(BalloonOverlayView balloonView){
		this.balloonView = balloonView;
	}
	
	public void setMapMode(MapMode mapMode){
		switch (mapMode) {
		case OUTDOORACTIVE_WINTER:
			// Winter and swisstopo modes use a single source with no scroll limit and no overlay.
			this.setScrollableAreaLimit(null);
			this.getOverlays().remove(tilesOverlay);
			this.setTileSource(MapMode.createXYTileSourceFromMode(MapMode.OUTDOORACTIVE_WINTER));
			break;
		case SWISSTOPO:
			this.setScrollableAreaLimit(null);
			this.getOverlays().remove(tilesOverlay);
			this.setTileSource(MapMode.createXYTileSourceFromMode(MapMode.SWISSTOPO));
			break;
		case MIRORIX_OSM:
			// The arguments are north, east, south and west in degrees, so scrolling stays between
			// 46.94 and 48.70 north and between 5.04 and 8.30 east.
			BoundingBoxE6 boundingBox = new BoundingBoxE6(48.70, 8.30, 46.94, 5.04);
			this.setScrollableAreaLimit(boundingBox);
			if(AppProperties.showCycleWaysOnMirorixOsm()){
				// A new overlay is built only when none is shown or when the shown one carries
				// another layer.
				if(!this.getOverlays().contains(tilesOverlay) || tilesOverlayMode != MapMode.CYCLE_WAYS_LAYER) {
					this.getOverlays().remove(tilesOverlay); // a summer overlay gives way
					addTilesOverlay(MapMode.createXYTileSourceFromMode(MapMode.CYCLE_WAYS_LAYER)); // add tiles overlay if not already present
					tilesOverlayMode = MapMode.CYCLE_WAYS_LAYER;
				}
			}
			else
				 this.getOverlays().remove(tilesOverlay);
			this.setTileSource(MapMode.createXYTileSourceFromMode(MapMode.MIRORIX_OSM));

			break;
		default:
			this.setScrollableAreaLimit(null);
			// Here swisstopo is the base and the summer layer is drawn over it. Without the Swiss
			// map, the summer source is the base itself and no overlay is shown.
			if(AppProperties.includeSwissTopoMap()){
				this.setTileSource(MapMode.createXYTileSourceFromMode(MapMode.SWISSTOPO));
				if(!this.getOverlays().contains(tilesOverlay) || tilesOverlayMode != MapMode.OUTDOORACTIVE_SUMMER) {
					this.getOverlays().remove(tilesOverlay); // a cycle-ways overlay gives way
					addTilesOverlay(MapMode.createXYTileSourceFromMode(MapMode.OUTDOORACTIVE_SUMMER)); // add tiles overlay if not already present
					tilesOverlayMode = MapMode.OUTDOORACTIVE_SUMMER;
				}
			}
			else{
				this.getOverlays().remove(tilesOverlay);
				this.setTileSource(MapMode.createXYTileSourceFromMode(MapMode.OUTDOORACTIVE_SUMMER));
			}
			break;
		}
	}
	
	public boolean hasTilesOverlay(){
		// This stays false until the first overlay has been created, and again after it has been
		// removed from the list.
		if(tilesOverlay != null){
			return (this.getOverlays().contains(tilesOverlay));
		}
		else
			return false;
	}
	
	/**
	 * Each call creates a new provider and replaces tilesOverlay. Callers check contains() and
	 * the layer first and remove the old one, so only one tiles overlay is in the list.
	 */
	private void addTilesOverlay(ITileSource tileSource){
		MapTileProviderBasic tileProviderBasic = new MapTileProviderBasic(MyApplication.getAppContext());
		tileProviderBasic.setTileSource(tileSource);
		
		tilesOverlay = new TilesOverlay(tileProviderBasic, MyApplication.getAppContext());
		tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		// Index 0 draws it before the other overlays, so markers and balloons stay above it. The
		// transparent loading background lets the base map show while tiles load.
		this.getOverlays().add(0,tilesOverlay);
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// The scale is recomputed only on a zoom change, and the initial -1 forces it on the first
		// draw.
		if(getZoomLevel() != oldZoomLevel){
			oldZoomLevel = getZoomLevel();
			parent.calculateAndsetMapScale();
		}
		
		if (balloonView != null)
		{
			// Setting the balloon's own layout params again requests a new layout, so the balloon
			// is repositioned after each draw.
			final ViewGroup.LayoutParams params = balloonView
					.getLayoutParams();
			balloonView.setLayoutParams(params);
		}
	}
	
	/**
	 * Limits scrolling to the given bounding box; null removes the limit.
	 */
	public void setScrollableAreaLimit(BoundingBoxE6 boundingBox) {
		// The limit is stored in zoom-22 pixels with the map center as origin, the same origin
		// scrollTo uses. MapSize(MAXIMUM_ZOOMLEVEL) is 256 << 22 = 1073741824, so the half is
		// 536870912.
		final int mapSize_2 = TileSystem.MapSize(MAXIMUM_ZOOMLEVEL) / 2;
		if (boundingBox == null) {
			mScrollableAreaLimit = null;
		} else {
			// Rect left and top come from the north-west corner, and right and bottom from the
			// south-east corner, since pixel y grows southwards.
			final Point upperLeft = TileSystem.LatLongToPixelXY(
					boundingBox.getLatNorthE6() / 1E6, boundingBox.getLonWestE6() / 1E6,
					MAXIMUM_ZOOMLEVEL, null);
			upperLeft.offset(-mapSize_2, -mapSize_2);

			final Point lowerRight = TileSystem.LatLongToPixelXY(
					boundingBox.getLatSouthE6() / 1E6, boundingBox.getLonEastE6() / 1E6,
					MAXIMUM_ZOOMLEVEL, null);
			lowerRight.offset(-mapSize_2, -mapSize_2);

			mScrollableAreaLimit = new Rect(upperLeft.x, upperLeft.y, lowerRight.x,
					lowerRight.y);
		}
	}
	
	@Override
	public void scrollTo(int x, int y) {
		// Wrapping moves x and y into [-worldSize_2, worldSize_2]. At zoom 2 the world is 1024 px
		// wide, so x 700 becomes -324.
		final int worldSize_2 = TileSystem.MapSize(this.getZoomLevel()) / 2;
		while (x < -worldSize_2)
			x += worldSize_2 * 2;
		while (x > worldSize_2)
			x -= worldSize_2 * 2;
		while (y < -worldSize_2)
			y += worldSize_2 * 2;
		while (y > worldSize_2)
			y -= worldSize_2 * 2;

		if (y < -worldSize_2)
			y = -worldSize_2;
		if (y > worldSize_2)
			y = worldSize_2;
        
		if (mScrollableAreaLimit != null) {
			// the limit is stored at zoom level 22, scale it to the current zoom
			final int zoomDiff = MAXIMUM_ZOOMLEVEL - this.getZoomLevel();
			
			final int minX = mScrollableAreaLimit.left >> zoomDiff;
			final int minY = mScrollableAreaLimit.top >> zoomDiff;
			final int maxX = mScrollableAreaLimit.right >> zoomDiff;
			final int maxY = mScrollableAreaLimit.bottom >> zoomDiff;
			if (x < minX)
				x = minX;
			else if (x > maxX)
				x = maxX;
			if (y < minY)
				y = minY;
			else if (y > maxY)
				y = maxY;
		}

		super.scrollTo(x, y);
		// The listener receives the clamped position, not the requested one.
		if (this.mListener != null) {
			final ScrollEvent event = new ScrollEvent(this, x, y);
			this.mListener.onScroll(event);
		}
	}
	
	
    @Override
	public void computeScroll() {
        if (mScrollableAreaLimit == null) {
            super.computeScroll();
        } else {
        	// With a limit set, fling positions go through scrollTo above, so they are clamped
        	// too. While a zoom is pending, getZoomLevel() differs from getZoomLevel(false) and no
        	// scroll is applied. A finished scroller commits the current zoom.
        	if (this.getScroller().computeScrollOffset()) {
        		if (this.getScroller().isFinished()) {
        			this.getController().setZoom(this.getZoomLevel(false));
        		}
        		else {
        			final int targetZoomLevel = this.getZoomLevel();
        			if (targetZoomLevel == this.getZoomLevel(false)) {
        				this.scrollTo(this.getScroller().getCurrX(), this.getScroller().getCurrY());
        			}
        		}
        		// Keeps the view redrawing while the scroller is still moving.
        		this.postInvalidate();
        	}
        }
    }
	

}
