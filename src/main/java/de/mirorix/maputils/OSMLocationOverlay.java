/*
 * Shows one position marker on an osmdroid map and reacts to taps on it. The constructor builds an
 * ItemizedIconOverlay with this object as its gesture listener. It also overrides how each marker
 * drawable is placed around its hotspot, using one shared Rect for every placement. addItem keeps
 * a single item by dropping the current one before adding the new point with the shared marker
 * drawable. A single tap shows the item's text as a short toast, and long presses are not
 * consumed.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import de.mirorix.alpregio.Churfranken.R;

import java.util.ArrayList;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMLocationOverlay implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

    private static final int markerId = R.drawable.mylocation;

    /** the overlay for the location marker, the actual position */
    private ItemizedIconOverlay<OverlayItem> locationOverlay;

    /** the location marker */
    private final Drawable locationMarker;

    private final Rect rect;

    private Context context;

    public ItemizedIconOverlay<OverlayItem> getLocationOverlay() {
        return locationOverlay;
    }

    public OSMLocationOverlay(final Context context) {
        this.context = context;

        locationMarker = context.getResources().getDrawable(markerId);

        final ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
        rect = new Rect();

        // The override below replaces the overlay's own marker placement, so every item is
        // positioned by the switch that follows.
        locationOverlay = new ItemizedIconOverlay<OverlayItem>(context, overlays, this) {
            @Override
            protected synchronized Drawable boundToHotspot(Drawable marker, OverlayItem.HotspotPlace hotspot) {
                int markerWidth = marker.getIntrinsicWidth();
                int markerHeight = marker.getIntrinsicHeight();
                // Bounds start at the origin with the drawable's intrinsic size, and the offsets
                // shift them so the hotspot lands on the item's point; for example, a 40x60 marker
                // with BOTTOM_CENTER ends at (-20, -60, 20, 0).
                rect.set(0, 0, 0 + markerWidth, 0 + markerHeight);

                // A null hotspot falls back to bottom-centre placement.
                if (hotspot == null) {
                    hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;
                }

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

                // The rect is shared by every call, and synchronized keeps one call's set, offset
                // and setBounds from interleaving with another call's.
                marker.setBounds(rect);
                return marker;
            }
        };
    }

    public boolean addItem(OverlayItem location) {
        // When an item is already present it is removed first, so repeated calls replace the
        // position instead of adding more markers.
        if (locationOverlay.size() == 1) {
            locationOverlay.removeItem(0);
        }
        location.setMarker(locationMarker);

        return locationOverlay.addItem(location);
    }

    @Override
    public boolean onItemLongPress(int arg0, OverlayItem arg1) {
        return false;
    }

    @Override
    public boolean onItemSingleTapUp(final int index, final OverlayItem location) {

        String tmp = "";
        // An empty snippet shows only the title; otherwise the title and snippet are joined as
        // "title: snippet".
        if (location.getSnippet().equals("")) {
            tmp = location.getTitle();
        } else {
            tmp = location.getTitle() + ": " + location.getSnippet();
        }
        Toast.makeText(context, tmp, Toast.LENGTH_SHORT).show();
        return true;
    }

}
