package de.mirorix.maputils;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Churfranken.MapsGroup;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OpenStreetMap;
import de.mirorix.alpregio.Churfranken.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Item overlay whose markers can be dragged. On press, the item is removed from items and drawn as
 * an image on the drag layer; on release, a copy is inserted at the same index. populate() must
 * follow every change to items so the superclass rebuilds from createItem and size.
 */
public class OSMDragNDropItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker = null;	    
	private OverlayItem inDrag = null;    
	private ImageView dragImage = null;    
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;    
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	private int inDragPosition=0;
	private final MapController mapController;
	private int viewOffset;
	/** The mapview. */
	private MyOSMMapView mapView;
	private RelativeLayout dragLayer;
	private Point p;
	private Point t;

	private BalloonOverlayView balloonView;
	private View clickRegion;
	
	/** The rect. */
	private Rect rect = new Rect();
	
	private OSMDnDOverlayListener dndListener;

	/**
	 * Instantiates a new oSM drag n drop D overlay.
	 *
	 * @param marker the marker
	 * @param mapActivity the map activity
	 */
	public OSMDragNDropItemizedOverlay(Drawable marker, OpenStreetMap mapActivity) {				
		super(marker, new DefaultResourceProxyImpl(mapActivity));
		this.marker = marker;
		this.dragLayer = (RelativeLayout) mapActivity.findViewById(R.id.osmDragLayer);
		this.dragImage = (ImageView)mapActivity.findViewById(R.id.osmDragMarker);
		this.p = new Point(0,0);
		this.t = new Point(0,0);
		xDragImageOffset = 0;
		yDragImageOffset = 0;
		mapView = mapActivity.getOSMMapView();
		this.mapController = mapView.getController();
		viewOffset = 0;
		// populate() with the still empty list initialises the superclass's item cache.
		populate();
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedIconOverlay#boundToHotspot(android.graphics.drawable.Drawable, org.osmdroid.views.overlay.OverlayItem.HotspotPlace)
	 */
	@Override
	protected synchronized Drawable boundToHotspot(final Drawable marker, OverlayItem.HotspotPlace hotspot) {
		if (hotspot == null) {
			// A null hotspot defaults to UPPER_LEFT_CORNER, matching the hotspot set on routing
			// markers. Example: a 20x30 marker gives bounds (0, 0, 20, 30).
			hotspot = OverlayItem.HotspotPlace.UPPER_LEFT_CORNER;
		}

		final int markerWidth = marker.getIntrinsicWidth();
		final int markerHeight = marker.getIntrinsicHeight();
		rect.set(0, 0, markerWidth, markerHeight);

		switch (hotspot) {
			case CENTER:
				rect.offset(-markerWidth / 2, -markerHeight / 2);
				break;
			case BOTTOM_CENTER:
				rect.offset(-markerWidth / 2, -markerHeight);
				break;
			case TOP_CENTER:
				rect.offset(-markerWidth / 2, 0);
				break;
			case RIGHT_CENTER:
				rect.offset(-markerWidth, -markerHeight / 2);
				break;
			case LEFT_CENTER:
				rect.offset(0, -markerHeight / 2);
				break;
			case UPPER_RIGHT_CORNER:
				rect.offset(-markerWidth, 0);
				break;
			case LOWER_RIGHT_CORNER:
				rect.offset(-markerWidth, -markerHeight);
				break;
			case UPPER_LEFT_CORNER:
				rect.offset(0, 0);
				break;
			case LOWER_LEFT_CORNER:
				rect.offset(0, -markerHeight);
				break;
			default:
				break;
		}

		marker.setBounds(rect);

		return marker;
	}


	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		// Snapping is not supported for either map view type.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#createItem(int)
	 */
	@Override
	protected OverlayItem createItem(int i) {		
		return items.get(i);
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		return items.size();
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#onTouchEvent(android.view.MotionEvent, org.osmdroid.views.MapView)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {		
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;		      		

		if (action == MotionEvent.ACTION_DOWN) {
			for (OverlayItem item : items) {

				// p is the item's map pixel position and t is the touch in the same map pixels, so
				// t - p is the touch relative to the item's point; an exact match also counts as a
				// hit. p keeps the dragged item's value until the drop.
				mapView.getProjection().toPixels(item.getPoint(), p);
				mapView.getProjection().fromMapPixels(x, y, t);								
				// Check if POI selected
				if ( hitTest(item, marker, t.x-p.x , t.y-p.y) || ((t.x-p.x == 0) && (t.y-p.y == 0))) {
					// Poi is selected
					result = true;
					
					hideBalloon();
					
					// The position is kept so the dropped copy returns to the same index and
					// letter order is unchanged. Removing the item before populate() stops the
					// overlay drawing it under the drag image.
					inDragPosition = items.indexOf(item);						
					// Remove item from drawing overlay
					inDrag = items.remove(inDragPosition);
					populate();
									
					// Relative position of touched pixel inside the poi icons bounding box
					xDragTouchOffset = 0;
					yDragTouchOffset = 0;
					
					// The item titled "A" is drawn with the overlay's default marker
					if(inDrag.getTitle().equals("A"))
					{
						this.dragImage.setImageDrawable(this.marker);
					}
					else
					{
						this.dragImage.setImageDrawable(inDrag.getDrawable());
					}
					
					// Show image on drag layer
					this.dragLayer.setVisibility(View.VISIBLE);
					
					// Example: item at p (100, 200) and touch at t (108, 215) give offsets (8,
					// 15). The drag image is placed 8 px left and 15 px above the finger, keeping
					// the grab point under it.
					xDragTouchOffset = t.x-p.x;
					yDragTouchOffset = t.y-p.y;
					
					// Set drag poi layout params (position of image)
					setDragImagePosition(x, y);						
					
					// notify the listener
					if(dndListener != null)
						this.dndListener.drag();
					
					// Only the first hit item is dragged.
					break;
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE && inDrag !=null) {
			// if in drag mode, move image only 
			setDragImagePosition(x, y);				
			result = true;
		} else if (action == MotionEvent.ACTION_UP && inDrag !=null) {
			this.dragLayer.setVisibility(View.GONE);
			// Subtracting the touch offset gives the screen pixel of the item's point rather than
			// of the finger.
			GeoPoint pt = (GeoPoint) mapView.getProjection().fromPixels(
					x - xDragTouchOffset, 
					y - yDragTouchOffset);


			// Create a copy of the drag poi icon
			OverlayItem toDrop = new OverlayItem(inDrag.getTitle(), inDrag.getSnippet(), pt);

			// If no other items remain, the dropped item keeps the overlay's default marker, as
			// the first item from addItem does. Otherwise the letter image shown while dragging
			// becomes its marker.
			if (items.size() > 0) {
				// Reuse the drag image as marker
				Drawable newMarker = this.dragImage.getDrawable();
				toDrop.setMarker(newMarker);
				toDrop.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
			}

			items.add(inDragPosition, toDrop);
			populate();

			inDrag = null;
			result = true;

			// Convert the drop position to map pixels
			mapView.getProjection().fromMapPixels(x, y, t);

			// The release is compared with the press against the same p. A release at the press
			// position counts as a tap and opens the balloon before the listener's drop call.
			boolean moved = t.x-p.x != xDragTouchOffset || t.y-p.y != yDragTouchOffset;
			
			// Handle tap if moved is false
			if(!moved){
				itemTapped(inDragPosition);
			}				
			// notify the listener
			if(dndListener != null)
					this.dndListener.drop(toDrop, moved);
				
			// Reset so later calls to setDragImagePosition, such as from addItemWithAnimation, are
			// not shifted.
			xDragTouchOffset = 0;
			yDragTouchOffset = 0;
			
		} else if (action == MotionEvent.ACTION_CANCEL && inDrag != null) {
			// A cancelled drag puts the item back where it was.
			this.dragLayer.setVisibility(View.GONE);
			items.add(inDragPosition, inDrag);
			populate();
			inDrag = null;
			xDragTouchOffset = 0;
			yDragTouchOffset = 0;
			result = true;
		}			

		// super.onTouchEvent runs only when this overlay did not consume the event.
		return result||super.onTouchEvent(event, mapView);
	}

	/**
	 * Reposition dragged item to (x,y).
	 *
	 * @param x the x
	 * @param y the y
	 */
	private void setDragImagePosition(int x, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();

		lp.setMargins(x-xDragImageOffset-xDragTouchOffset, y-yDragImageOffset-yDragTouchOffset, 0, 0);

		dragImage.setLayoutParams(lp);
	}

	/**
	 * Adds the item.
	 *
	 * @param geopoint the geopoint
	 * @param title the title
	 * @param snippet the snippet
	 */
	public void addItem(GeoPoint geopoint, String title, String snippet) {
		OverlayItem newItem = new OverlayItem(title, snippet, geopoint);        
		// The first item uses the overlay's default marker; later ones get a routing marker drawn
		// from their title. populate() is not called here, so call populateWrapped() afterwards.
		if(items.size()==0)
			items.add(newItem);
		else{
			Drawable newMarker =  MapsGroup.createRoutingMarker(R.drawable.img_icon_marker, newItem.getTitle());
			newItem.setMarker(newMarker);
			newItem.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
			items.add(newItem);
		}                
	}
	
	
	public void populateWrapped(){
		populate();
	}
	
	/**
	 * Animate item drop and add item to the map
	 *
	 * @param geopoint the point
	 * @param animStartX x position of the animation start
	 * @param animStartY y position of the animation start
	 * @param callback the callback method to call after animation end
	 * @param callbackObj the object to call the callback method on
	 */
	public void addItemWithAnimation(final GeoPoint geopoint, int animStartX, int animStartY, final Method callback, final Object callbackObj) {		
		// The drop animation runs as the drag layer's layout animation, started when the layer is
		// made visible below. The item is added only in onAnimationEnd, with the next free letter.
		this.dragLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(MyApplication.getAppContext(), R.anim.map_marker_animation));
		// Start the animation at the given position
		setDragImagePosition(animStartX, animStartY);		 
		
		this.dragLayer.setLayoutAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				OverlayItem newItem = new OverlayItem(getNextLetter(), "Test", geopoint);
				if(items.size()==0)
					items.add(newItem);
				else{
					Drawable newMarker =  MapsGroup.createRoutingMarker(R.drawable.img_icon_marker, newItem.getTitle());
					newItem.setMarker(newMarker);
					newItem.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
					items.add(newItem);
				}
				populate();
				dragLayer.setVisibility(View.INVISIBLE);
				try 
				{
					// The callback receives the new item by reflection. Any exception is printed
					// and the item stays added.
					callback.invoke(callbackObj, newItem);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}});
		
		this.dragImage.setImageResource(R.drawable.img_icon_marker);
		this.dragLayer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Delete item and reletter the following items.
	 *
	 * @param index the index of the item
	 */
	@SuppressWarnings("deprecation")
	private void deleteItem(int index){
		// Example: items A, B, C, D, deleting index 1. B is removed, C is recreated as "B" with
		// B's marker, and D as "C" with C's old marker. Letters stay contiguous and each marker
		// still shows its letter. Deleting the last item needs no relettering.
		if(index == items.size()-1){
			items.remove(index);
		}
		else{
			ArrayList<OverlayItem> tmp = new ArrayList<OverlayItem>();
			OverlayItem last;
			
			OverlayItem toRemove = items.remove(index);
			last = toRemove;
			char nextletter = toRemove.getTitle().charAt(0);
			while(index < items.size()){							
				toRemove = items.remove(index);
				OverlayItem tmpItem = new OverlayItem(Character.toString(nextletter), toRemove.getSnippet(), toRemove.getPoint());
				tmpItem.setMarker(last.getDrawable());
				tmpItem.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
				nextletter = (char) (nextletter + 1);
				last = toRemove;
				tmp.add(tmpItem);
			}
			//insert into old
			items.addAll(tmp);
		}
		
		populate();
		
		// The listener gets the index as it was before removal.
		if(dndListener != null)
			this.dndListener.removed(index);
	}
	
	/**
	 * Returns the first item whose title equals letter, or null.
	 */
	public OverlayItem getItemByLetter(String letter){
		for(OverlayItem item : items){			
			if(item.getTitle().equals(letter)){			
				return item;
			}
		}
		
		return null;
	}
	
	private String getNextLetter(){
		// Starts just below 'A', so an empty list yields "A". Example: titles A, B, D give "E".
		// Only the first character of each title is compared.
		char max = (char)('A' - 1);
				
		for(OverlayItem item : items){
			if(item.getTitle().charAt(0) > max)
				max = item.getTitle().charAt(0);
		}
		return Character.toString((char) (max + 1));
	}

	/**
	 * Update item. read from listview point and compare to draged stuff	
	 * @param letter the items letter
	 * @param lat new points latitude
	 * @param lon new points longitude
	 * @param address the new address at the position
	 */
	public void resetItem(String letter,int lat, int lon, String address){	
		// Replaces the item at its index, keeping the title. Only items other than "A" keep their
		// old marker. lat and lon are microdegrees, as GeoPoint(int, int) takes them. populate()
		// is not called here.
		for(int i = 0; i < this.items.size(); i++)
		{
			OverlayItem item = this.items.get(i);
			if(item.getTitle().equals(letter))
			{
				OverlayItem newItem = new OverlayItem(item.getTitle(), address, new GeoPoint(lat, lon));
				if(!newItem.getTitle().equals("A")){
					Drawable oldMarker = item.getDrawable();
					newItem.setMarker(oldMarker);
					newItem.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);									
				}
				items.set(i, newItem);				
				break;				
			}
		}	
	}

private void itemTapped(int pos){
	final int index = pos;
	// The delete listener captures this index, so clicking delete removes the item at that
	// position.
	OverlayItem item = this.items.get(index);
				
	final GeoPoint point = item.getPoint();
	boolean isRecycled;
	// One balloon view is created lazily and reused; only the first tap adds it to the map.
	if (balloonView == null) {
		balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset, true);
		mapView.setBalloonViewPointer(balloonView);
		clickRegion = (View) balloonView.findViewById(R.id.balloon_inner_layout);
		((LinearLayout) clickRegion.getParent()).getBackground().setAlpha(220);
		isRecycled = false;
	} else {
		isRecycled = true;
	}
	balloonView.setVisibility(View.GONE);
	final List<Overlay> mapOverlays = mapView.getOverlays();
	if (mapOverlays.size() > 1) {
		hideOtherBalloons(mapOverlays);
	}
	
	balloonView.setData(item);
	
	// Add the delete button click listener
	balloonView.setDeleteButtonOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			hideBalloon();
			Log.e("SIZE", "items size before " + items.size());
			deleteItem(index);
			Log.e("INDEX", "deleted " +index + " items size after " + items.size());
		}
	});
	
	final MapView.LayoutParams params = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
			point, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
	balloonView.setVisibility(View.VISIBLE);
	if (isRecycled) {
		balloonView.setLayoutParams(params);
	} else {
		mapView.addView(balloonView, params);
	}
	mapController.animateTo(point);
}

/**
 * Hides the balloon
 */
public void hideBalloon(){
	if(this.balloonView != null)
		this.balloonView.setVisibility(View.GONE);	
}

/**
 * Hide other balloons.
 * 
 * @param overlays
 *            the overlays
 */
private void hideOtherBalloons(final List<Overlay> overlays) {
	for (final Overlay overlay : overlays) {
		if (overlay instanceof ItemizedIconOverlay<?>) {
			hideBalloon();
		}
	}
}


	/**
	* Listener class that listens to the drop of any drag and dropped marker
	*/
	public interface OSMDnDOverlayListener {
	
		/**
		* Called when a marker is dropped somewhere and leaves the drag layer
		* 
		* @param droppedItem The marker that was dropped
		* @param moved True if the marker has been moved or false if it was just tapped
		*/
		void drop(OverlayItem droppedItem,  boolean moved);
		
		/**
		* Called when a marker is dragged
		*/
		void drag();
		
		/**
		* Called when an item is deleted
		*/
		void removed(int index);
	}
	
	/**
	 * Only one listener is kept; null turns notifications off.
	 */
	public void setDnDListener(OSMDnDOverlayListener dnDOverlayListener)
	{
		this.dndListener = dnDOverlayListener;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		return false;
	}

}
