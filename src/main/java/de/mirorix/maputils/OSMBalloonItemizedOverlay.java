package de.mirorix.maputils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.TourOrPoi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Balloon Overlay for the open street map view.
 * 
 */
public class OSMBalloonItemizedOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

	/** The icon. */
	private Drawable defaultMarker;
    /** reference to the activity. */
	private Activity activity;
    /** the mapview. */
	private MapView mapView;
    /** the mapcontroller **/
	final MapController mapController;
    /** The icons overlay. */
	private ItemizedIconOverlay<OverlayItem> iconsOverlay;
    /** The overlays. */
	private ArrayList<OverlayItem> overlays;
    /** The rect. */
	private final Rect rect;
    /** the balloon view. */
	private BalloonOverlayView balloonView;
    /** The click region. */
	private View clickRegion;
    /** The view offset. */
	private int viewOffset;
    /** A list of all the pois. */
	private ArrayList<TourOrPoi> items;
    /** If the balloon is clickable. */
	private boolean balloonClickable;
    /** Missing indexes */
	private Vector<Integer> missingIndexes;
	
	public ItemizedIconOverlay<OverlayItem> getIconsOverlay() {
		return iconsOverlay;
	}


	/**
	 * Sets the missing indexes.
	 *
	 * @param v the new missing indexes
	 */
	public void setMissingIndexes(Vector<Integer> v)
	{
		// Read in onBalloonTap and must be ascending. Null means shown markers and items
		// correspond one to one.
		this.missingIndexes = v;
	}
	

	/**
	 * Instantiates a new oSM balloon itemized overlay.
	 * 
	 * @param defaultMarker
	 *            the default marker
	 * @param activity
	 *            the activity
	 * @param mapView
	 *            the map view
	 * @param items
	 *            the items
	 * @param balloonClickable
	 *            the balloon clickable
	 */
	public OSMBalloonItemizedOverlay(Drawable defaultMarker, Activity activity, MapView mapView, ArrayList<TourOrPoi> items, boolean balloonClickable) {
		this.activity = activity;
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
		this.items = items;
		this.balloonClickable = balloonClickable;
		mapController = mapView.getController();
		rect = new Rect();
		overlays = new ArrayList<OverlayItem>();
		viewOffset = 0;
		iconsOverlay = new ItemizedIconOverlay<OverlayItem>(activity, overlays, this)
				{

					/*
					 * (non-Javadoc)
					 * 
					 * @seeorg.osmdroid.views.overlay.ItemizedIconOverlay# boundToHotspot(android.graphics.drawable. Drawable,
					 * org.osmdroid.views.overlay.OverlayItem.HotspotPlace)
					 */
					@Override
					protected synchronized Drawable boundToHotspot(final Drawable marker, OverlayItem.HotspotPlace hotspot) {
						// A null hotspot defaults to BOTTOM_CENTER, so the point sits at the
						// bottom middle of the icon. Example: a 20x30 marker gives bounds (-10,
						// -30, 10, 0).
						if (hotspot == null) {
							hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;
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
				};
	}

	/**
	 * Adds the item.
	 * 
	 * @param item
	 *            the item
	 * @return the boolean
	 */
	public boolean addItem(final OverlayItem item) {
		// Items without their own drawable get the default marker before being handed to the icon
		// overlay.
		if (item.getDrawable() == null) {
			item.setMarker(defaultMarker);
		}
		return iconsOverlay.addItem(item);
	}

	/**
	 * Set the view offset. This allows you to fine tune the position of the displayed balloon view.
	 * 
	 * @param pixels
	 *            the number of pixels to shift the balloon view
	 */
	public void setBalloonBottomOffset(final int pixels) {
		viewOffset = pixels;
	}

	/**
	 * Do on long press.
	 * 
	 * @param index
	 *            the index
	 * @param item
	 *            the item
	 * @return true, if successful
	 */
	@Override
	public boolean onItemLongPress(final int index, final OverlayItem item) {
		// Returning false reports the long press as not handled.
		return false;
	}

	/**
	 * Do on single top up.
	 * 
	 * @param index
	 *            the index
	 * @param item
	 *            the item
	 * @return true, if successful
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
		final GeoPoint point = item.getPoint();
		boolean isRecycled;
		// One balloon view is created lazily and reused. The first tap adds it to the map, and
		// later taps only move it with new layout params. Alpha 220 of 255 leaves the background
		// slightly transparent.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset, false);
			((MyOSMMapView) mapView).setBalloonViewPointer(balloonView);
			clickRegion = (View) balloonView.findViewById(R.id.balloon_inner_layout);
			((LinearLayout) clickRegion.getParent()).getBackground().setAlpha(220);
			isRecycled = false;
		} else {
			isRecycled = true;
		}
		// Hidden while its data and listener change, then shown again below.
		balloonView.setVisibility(View.GONE);
		final List<Overlay> mapOverlays = mapView.getOverlays();
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
		balloonView.setData(iconsOverlay.getItem(index));
		final MapView.LayoutParams params = new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				point, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
		// The listener is replaced on every tap so it captures the index of the item just tapped.
		setBalloonTouchListener(index);
		balloonView.setVisibility(View.VISIBLE);
		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}
		mapController.animateTo(point);
		return true;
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
				if (overlay != iconsOverlay) {
					hideBalloon();
				}
			}
		}
	}

	/**
	 * Sets the balloon touch listener.
	 * 
	 * @param thisIndex
	 *            the this index
	 */
	@SuppressLint("WrongCall")
	@SuppressWarnings("rawtypes")
	private void setBalloonTouchListener(final int thisIndex) {
		try {
			@SuppressWarnings("unused")
			final Method m = this.getClass().getDeclaredMethod("onBalloonTap", int.class);
			clickRegion.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					final View l = ((View) v.getParent()).findViewById(R.id.balloon_main_layout);
					final Drawable d = l.getBackground();
					// Returning true on ACTION_DOWN keeps the gesture with this view, so ACTION_UP
					// arrives here. The pressed state shows feedback until release.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						final int[] states = { android.R.attr.state_pressed };
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						return true;
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// An empty state set clears the pressed look before the tap is handled.
						final int newStates[] = {};
						if (d.setState(newStates)) {
							d.invalidateSelf();
						}
						onBalloonTap(thisIndex);
						return true;
					}
					return false;
				}
			});
		} catch (final SecurityException e) {
			Log.e("BalloonItemizedOverlay", "setBalloonTouchListener reflection SecurityException");
			return;
		} catch (final NoSuchMethodException e) {
			// method not declared - do nothing
		}
	}

	/**
	 * Balloon tapped. Opens detailed view of poi.
	 * 
	 * @param index
	 *            the index
	 * @return true, if successful
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("DefaultLocale")
	protected boolean onBalloonTap(final int index) {
		// When the balloon is not clickable, the tap is still reported as handled.
		if(balloonClickable){
			boolean linkedPOITapped = this.activity.getIntent().getBooleanExtra("tour", false);
			// Expects the activity to sit two levels below a parent activity. The grandparent is
			// checked so DetailsTabActivity is not opened again inside itself.
			Activity parent = this.activity.getParent().getParent();
			// Start details tabActivity only if were not inside of one already
			// OR if the "tour" extra is set
			if(!(parent instanceof DetailsTabActivity) || linkedPOITapped){
				int counter = 0;
				int realIndex = index;
				
				// Add the number of missing indexes lower or equal to the shifted index to map onto the item list
				if(this.missingIndexes != null)
				{
					// Maps a position among the shown markers back to the item list by skipping
					// the indexes in missingIndexes, which must be sorted ascending. Example:
					// missingIndexes [1, 3] and index 2: 1 <= 2 gives counter 1, then 3 <= 3 gives
					// counter 2, so realIndex is 4.
					for(int i = 0; i < this.missingIndexes.size(); i++)
					{
						if(this.missingIndexes.elementAt(i) <= (index+counter))
							counter++;
						else
							break;
					}
					realIndex = index + counter;
				}
				
				TourOrPoi details = this.items.get(realIndex);
				
				String type = details.getType();
				String objectId = details.getId();
				CatTree.TreeType treeType;
				// Any type other than "tour" is opened as a POI.
				if (type.equals("tour"))
					treeType = CatTree.TreeType.TOUR;
				else
					treeType = CatTree.TreeType.POI;
				String title = details.getTitle();
				
				final Intent intent = new Intent(this.activity, DetailsTabActivity.class);

				intent.putExtra("headerText", title);
				intent.putExtra("treeType", treeType.name());
				intent.putExtra("objectId", objectId);

				// pass the case on to the details intent
				int thisCase = activity.getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
				intent.putExtra("CASE", thisCase);
				
				// theme topic --> keep reference to topic
				if(thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP){
					intent.putExtra("topicUrl", this.activity.getIntent().getStringExtra("topicUrl"));
				}
				
				activity.startActivity(intent);
			}
		}
		return true;
	}

}
