/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): an overlay
 * of items, each drawn with its own or the default marker at its point; a tap on a marker calls
 * onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    // replaced as a whole by populate(), which callers may run off the UI thread
    private volatile List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items through size() and createItem(i); only populated items are drawn and tapped. */
    protected final void populate() {
        int size = size();
        List<Item> populated = new ArrayList<Item>(size);
        for (int i = 0; i < size; i++) {
            populated.add(createItem(i));
        }
        items = populated;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** The point of the first item, or null if there is none. */
    public GeoPoint getCenter() {
        List<Item> current = items;
        return current.isEmpty() ? null : current.get(0).getPoint();
    }

    /** Sets the bounds so that the drawable's centre lies on the item's point. */
    protected static Drawable boundCenter(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return balloon;
    }

    /** Sets the bounds so that the middle of the drawable's bottom edge lies on the item's point. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        int w = balloon.getIntrinsicWidth();
        int h = balloon.getIntrinsicHeight();
        balloon.setBounds(-w / 2, -h, w - w / 2, 0);
        return balloon;
    }

    /** hitX/hitY are relative to the item's point. */
    protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
        return marker.getBounds().contains(hitX, hitY);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    /** Finds the topmost item whose marker contains p and hands it to onTap(index). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        List<Item> current = items;
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        for (int i = current.size() - 1; i >= 0; i--) {
            Item item = current.get(i);
            projection.toPixels(item.getPoint(), point);
            if (hitTest(item, markerOf(item), tap.x - point.x, tap.y - point.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
