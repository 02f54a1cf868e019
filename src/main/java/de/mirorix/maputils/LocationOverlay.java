/*
 * Shows at most one item, the user's position, drawn with the mylocation image centred on its
 * point. size is 0 until addOverlay stores an item, and each addOverlay repopulates. A tap shows a
 * toast with the title, or "title: snippet" when the snippet is non-empty.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.mirorix.alpregio.Churfranken.R;

public class LocationOverlay extends ItemizedOverlay<OverlayItem> {

	@SuppressWarnings("unused")
	private static final int markerId = R.drawable.mylocation;

	private OverlayItem myLocation;
	private Context context;

	public LocationOverlay(Context context) {
		super(boundCenter(context.getResources().getDrawable(R.drawable.mylocation)));
		this.context = context;
		populate(); // ohne dieses Kommando wird nichts dargestellt!
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Shadow is passed as false, so no shadow is drawn.
		super.draw(canvas, mapView, false);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// Any index returns the single item, since size never exceeds 1.
		return myLocation;
	}

	@Override
	public int size() {
		if (myLocation != null) {
			return 1;
		}
		return 0;
	}

	public void addOverlay(OverlayItem location) {
		myLocation = location;
		populate();
	}

	@Override
	protected boolean onTap(int index) {

		String tmp;
		// The snippet must be non-null here; an empty one shows only the title.
		if (myLocation.getSnippet().equals("")) {
			tmp = myLocation.getTitle();
		} else {
			tmp = myLocation.getTitle() + ": " + myLocation.getSnippet();
		}
		Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();

		return true;
	}

}
