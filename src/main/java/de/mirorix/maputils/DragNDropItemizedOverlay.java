/*
 * Keeps a list of lettered markers on a Google MapView and lets the user drag them. A touch-down
 * on a marker takes the item out of the list and shows a floating copy in a separate drag layer.
 * Moves reposition that copy, and lifting the finger reinserts the item at its old index with the
 * geo point under the finger; a cancel reinserts it unchanged. A lift without movement opens a
 * balloon whose delete button re-letters the remaining items. Every list change goes through
 * populateWrapped, which reapplies the per-title drawables from the markers map before populate,
 * and an optional listener hears drag, drop and removal.
 */
package de.mirorix.maputils;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;

import de.mirorix.alpregio.Churfranken.GoogleMaps;
import de.mirorix.alpregio.Churfranken.MapsGroup;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DragNDropItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private Drawable marker = null;
	/**
	 * Holds the item removed from the list during a drag; being non-null is what lets MOVE, UP and
	 * CANCEL act.
	 */
	private OverlayItem inDrag = null;
	private ImageView dragImage = null;
	private int xDragImageOffset = 0;
	private int yDragImageOffset = 0;
	/**
	 * Finger distance from the marker's anchor pixel at touch-down, kept so the floating image and
	 * the dropped point keep that same offset.
	 */
	private int xDragTouchOffset = 0;
	private int yDragTouchOffset = 0;
	/**
	 * List index the dragged item came from; UP and CANCEL reinsert there, so letter order is
	 * kept.
	 */
	private int inDragPosition;
	/**
	 * Reused to receive the projected pixel position of an item; UP still compares against the
	 * value from touch-down.
	 */
	private Point point;
	private final MapController mapController;
	private RelativeLayout dragLayer;
	/**
	 * Drawables keyed by item title, the letter, so each marker shows its own letter.
	 */
	private HashMap<String, Drawable> markers;
	private int viewOffset;
	private MapView mapView;
	private BalloonOverlayView balloonView;
	private View clickRegion;

	private DnDOverlayListener dndListener;

	public DragNDropItemizedOverlay(Drawable marker, GoogleMaps context) {
		super(marker);
		this.marker = marker;

		this.dragLayer = (RelativeLayout) context.findViewById(R.id.dragLayer);

		this.dragImage = (ImageView) context.findViewById(R.id.dragMarker);
		this.point = new Point(0, 0);
		this.xDragImageOffset = 0;
		this.yDragImageOffset = 0;
		this.markers = new HashMap<String, Drawable>();

		this.mapView = context.getMapView();
		this.mapController = mapView.getController();
		this.viewOffset = 0;

		populate(); // ohne dieses Kommando wird nichts dargestellt!
	}

	/**
	 * Only appends; the item appears after the next populateWrapped.
	 */
	public void addItem(GeoPoint geopoint, String title, String description) {
		final OverlayItem item = new OverlayItem(geopoint, title, description);
		final Drawable marker = MapsGroup.createRoutingMarker(R.drawable.img_icon_marker, item.getTitle());
		markers.put(item.getTitle(), marker);
		items.add(item);
	}

	public void populateWrapped() {
		resetMarkers();
		populate();
	}

	/**
	 * The item is created only when the layout animation ends. It gets the next free letter and
	 * the snippet "Test", the list is repopulated, and the layer is hidden. Then callbackMethod is
	 * invoked on receiver with the new item, and any exception from that call is only printed.
	 */
	public void addItemWithAnimation(final GeoPoint geopoint, final int x, final int y, final Method callbackMethod,
			final Object receiver) {
		dragLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(MyApplication.getAppContext(),
				R.anim.map_marker_animation));
		setDragImagePosition(x, y);
		dragLayer.setLayoutAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				final OverlayItem item = new OverlayItem(geopoint, getNextLetter(), "Test");
				final Drawable marker = MapsGroup.createRoutingMarker(R.drawable.img_icon_marker, item.getTitle());
				markers.put(item.getTitle(), marker);
				items.add(item);
				populateWrapped();
				dragLayer.setVisibility(View.INVISIBLE);
				try {
					callbackMethod.invoke(receiver, item);
				} catch (final Exception e) {
					e.printStackTrace();
				}

			}
		});

		dragImage.setImageDrawable(marker);
		dragLayer.setVisibility(View.VISIBLE);

	}

	/**
	 * Removing the last item drops it and its drawable. Otherwise every later item is rebuilt with
	 * letters shifted down, starting at the removed letter. For example, deleting B from A, B, C,
	 * D turns old C into B and old D into C.
	 */
	private void deleteItem(final int index) {
		if (index == items.size() - 1) {
			markers.remove(items.remove(index).getTitle());
		} else {
			final ArrayList<OverlayItem> reLetteredItems = new ArrayList<OverlayItem>();
			OverlayItem item;
			char start = items.remove(index).getTitle().charAt(0);
			while (index < items.size()) {
				item = items.remove(index);
				reLetteredItems.add(new OverlayItem(item.getPoint(), Character.toString(start), item.getSnippet()));
				start++;
			}
			items.addAll(reLetteredItems);
			markers.remove(items.size());
		}
		populateWrapped();
		if (dndListener != null) {
			// The listener gets the deleted index after the list has been repopulated.
			dndListener.removed(index);
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
		// The shared default marker gets its bounds reset after each draw, top-left anchored like
		// the per-item markers.
		boundCenterUpperLeftCorner(marker);
	}

	private static Rect r = new Rect();

	/**
	 * Sets bounds from (0, 0) to the intrinsic size, so the drawable's upper-left corner lies on
	 * the geo point instead of its centre; a 32 by 40 image gets bounds 0, 0, 32, 40.
	 */
	private static Drawable boundCenterUpperLeftCorner(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();

		r.set(0, 0, 0 + w, 0 + h);
		r.offset(0, 0);
		d.setBounds(r);

		return d;
	}

	/**
	 * Replaces only the first item with a matching title; nothing is repopulated, so the move
	 * shows after the next populateWrapped.
	 */
	public void setCoordsE6OfItem(final String letter, final int latE6, final int lonE6) {
		for (int i = 0; i < items.size(); i++) {
			final OverlayItem item = items.get(i);
			if (item.getTitle().equals(letter)) {
				final OverlayItem newItem = new OverlayItem(new GeoPoint(latE6, lonE6), item.getTitle(),
						item.getSnippet());
				items.set(i, newItem);
				break;
			}
		}
	}

	/**
	 * Same lookup as setCoordsE6OfItem, but the snippet is replaced by description as well.
	 */
	public void resetItem(final String letter, final int latE6, final int lonE6, final String description) {
		for (int i = 0; i < items.size(); i++) {
			final OverlayItem item = items.get(i);
			if (item.getTitle().equals(letter)) {
				final OverlayItem newItem = new OverlayItem(new GeoPoint(latE6, lonE6), item.getTitle(), description);
				items.set(i, newItem);
				break;
			}
		}
	}

	private String getNextLetter() {
		// Starts just below 'A', so an empty list yields "A". Otherwise the result is the highest
		// first letter plus one, e.g. A and C give D.
		char biggest = 'A' - 1;
		for (final OverlayItem item : items) {
			if (item.getTitle().charAt(0) > biggest) {
				biggest = item.getTitle().charAt(0);
			}
		}
		biggest += 1;
		return Character.toString(biggest);
	}

	public int size() {
		return items.size();
	}

	/**
	 * Returns true whenever a drag step consumed the event; otherwise the default overlay handling
	 * gets it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		boolean result = false;

		if (action == MotionEvent.ACTION_DOWN) {
			for (final Iterator<OverlayItem> iterator = items.iterator(); iterator.hasNext();) {
				final OverlayItem item = iterator.next();

				mapView.getProjection().toPixels(item.getPoint(), point);
				// The touch is tested relative to the item's pixel position, so only touches on
				// the marker start a drag.
				if (hitTest(item, marker, x - point.x, y - point.y)) {
					result = true;

					// Startet Drag
					hideBalloon();
					inDragPosition = items.indexOf(item);
					// The item leaves the list before repopulating so the map stops drawing it
					// while the floating copy stands in.
					inDrag = items.remove(inDragPosition);
					populateWrapped();

					// Offsets are zeroed first so the floating image lands exactly on the item's
					// pixel point; the real finger offset is set just after.
					xDragTouchOffset = 0;
					yDragTouchOffset = 0;

					setDragImagePosition(point.x, point.y);
					// Falls back to the shared marker when no drawable is stored for the title.
					Drawable itemMarker = markers.get(inDrag.getTitle());
					if (itemMarker == null) {
						itemMarker = marker;
					}
					dragImage.setImageDrawable(itemMarker);
					dragLayer.setVisibility(View.VISIBLE);

					xDragTouchOffset = x - point.x;
					yDragTouchOffset = y - point.y;
					if (dndListener != null) {
						dndListener.drag();
					}
					break;
				}
			}

		} else if (action == MotionEvent.ACTION_MOVE && inDrag != null) {
			setDragImagePosition(x, y);
			result = true;

		} else if (action == MotionEvent.ACTION_UP && inDrag != null) {
			dragLayer.setVisibility(View.GONE);

			// Subtracting the touch offset turns the finger position back into the item's anchor
			// pixel before converting to a geo point.
			final GeoPoint pt = mapView.getProjection().fromPixels(x - xDragTouchOffset, y - yDragTouchOffset);
			// Item mit neuem GeoPoint wiederherstellen
			OverlayItem toDrop = new OverlayItem(pt, inDrag.getTitle(), inDrag.getSnippet());
			items.add(inDragPosition, toDrop);
			populateWrapped();
			inDrag = null;
			result = true;
			// The drop counts as unmoved only if the finger ends at the touch-down pixel. For
			// example, a down at (110, 205) over a point at (100, 200) stores (10, 5), and an up
			// at (110, 205) is then a tap.
			boolean movedPosition = !(x - point.x == xDragTouchOffset && y - point.y == yDragTouchOffset);
			// OnTap-Event wird ausgelöst, wenn das Item nach dem Drag nicht bewegt wurde.
			if (movedPosition == false) {
				// inDragPosition is still set here because it is cleared only below.
				itemTapped(inDragPosition);
			}
			if (dndListener != null) {
				dndListener.drop(toDrop, movedPosition);
			}
			xDragTouchOffset = 0;
			yDragTouchOffset = 0;
			inDragPosition = 0;
		} else if (action == MotionEvent.ACTION_CANCEL && inDrag != null) {
			// A cancelled drag puts the item back where it was.
			dragLayer.setVisibility(View.GONE);
			items.add(inDragPosition, inDrag);
			populateWrapped();
			inDrag = null;
			result = true;
			xDragTouchOffset = 0;
			yDragTouchOffset = 0;
			inDragPosition = 0;
		}

		return (result || super.onTouchEvent(event, mapView));
	}

	/**
	 * Runs before every populate so items rebuilt with new letters pick up the drawable for their
	 * current title.
	 */
	private void resetMarkers() {
		for (final OverlayItem item : items) {
			final Drawable marker = markers.get(item.getTitle());
			item.setMarker(marker);
			boundCenterUpperLeftCorner(marker);
		}
	}

	private void setDragImagePosition(int x, int y) {
		final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dragImage.getLayoutParams();
		// Positions the image by its top and left margins inside the drag layer; the image offsets
		// stay 0 as set in the constructor.
		lp.setMargins(x - xDragImageOffset - xDragTouchOffset, y - yDragImageOffset - yDragTouchOffset, 0, 0);
		dragImage.setLayoutParams(lp);
	}

	/**
	 * The balloon view is created once and reused; later taps only swap its data and layout
	 * params.
	 */
	private void itemTapped(final int index) {
		final OverlayItem item = items.get(index);
		final GeoPoint point = item.getPoint();
		boolean isRecycled;

		if (balloonView == null) {
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset, true);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
			((LinearLayout) clickRegion.getParent()).getBackground().setAlpha(220);
			isRecycled = false;
		} else {
			isRecycled = true;
		}

		// Kept hidden while its data and position change, then shown again below.
		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// Balloons of other balloon overlays on the map are hidden so only this one shows.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
		balloonView.setData(item);

		// The delete handler captures the index from this tap, so it deletes the item that was
		// tapped.
		balloonView.setDeleteButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				hideBalloon();
				Log.e("SIZE", "items size before " + items.size());
				deleteItem(index);
				Log.e("INDEX", "deleted " + index + " items size after " + items.size());
			}
		});

		// BOTTOM_CENTER at the item's point with MODE_MAP puts the balloon's bottom on the item
		// and keeps it there when the map moves.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
		params.mode = MapView.LayoutParams.MODE_MAP;

		balloonView.setVisibility(View.VISIBLE);

		if (isRecycled) {
			balloonView.setLayoutParams(params);
		} else {
			mapView.addView(balloonView, params);
		}

		mapController.animateTo(point);
	}

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}

	public interface DnDOverlayListener {
		public void drag();

		public void drop(OverlayItem droppedItem, boolean movedPosition);

		public void removed(int removedItemIndex);

	}

	public void setDnDListener(final DnDOverlayListener l) {
		this.dndListener = l;
	}
}
