/* Replacement for BalloonItemizedOverlay of the mapviewballoons library (Jeff Gilfelt, Apache-2.0),
 * early version with onBalloonTap(int): own code, same use. A tap on an item shows a
 * BalloonOverlayView above its point on the Google Maps v1 MapView; a click on the balloon calls
 * onBalloonTap(index). */
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.alpregio.Churfranken.R;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private BalloonOverlayView balloonView;
    private int viewOffset;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    /** Pixels between the balloon's bottom and the item's point; applies to balloons created later. */
    public void setBalloonBottomOffset(int pixels) {
        viewOffset = pixels;
    }

    /** Called when the balloon of the item at index is clicked; returns true if handled. */
    protected boolean onBalloonTap(int index) {
        return false;
    }

    /** Shows the balloon of the tapped item (hiding those of other balloon overlays) and centres it. */
    @Override
    protected boolean onTap(final int index) {
        GeoPoint point = getItem(index).getPoint();
        boolean isNew = balloonView == null;
        if (isNew) {
            balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset, false);
        }
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
                ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
            }
        }
        balloonView.setData(getItem(index));
        balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalloonTap(index);
            }
        });
        MapView.LayoutParams params = new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
        balloonView.setVisibility(View.VISIBLE);
        if (isNew) {
            mapView.addView(balloonView, params);
        } else {
            balloonView.setLayoutParams(params);
        }
        mapView.getController().animateTo(point);
        return true;
    }

    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }
}
