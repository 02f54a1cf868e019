/*
 * Shows tours and points of interest as map markers with tap balloons, and opens a details screen
 * for the tapped one. The caller builds OverlayItems, adds them with addOverlay, then calls
 * populateItems so the base class reads them back through size and createItem. The constructor's
 * populate runs while the list is still empty. Some entries in the item list may have no marker,
 * so setMissingIndexes records those gaps and onBalloonTap uses them to map a marker index back to
 * its entry.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Vector;

public class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem>
{

    private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
    private ArrayList<TourOrPoi> items; // needed to determine the object-type
    private Activity activity;
    private boolean balloonClickable;
    private Vector<Integer> missingIndexes; /*
                                             * Indexes of items that have no
                                             * OverlayItem. The index of an
                                             * OverlayItem then differs from
                                             * the index in items, so 1 needs
                                             * to be added to the OverlayItem's
                                             * index for every missing item.
                                             */

    public MyItemizedOverlay(Drawable defaultMarker, MapView mapView,
            ArrayList<TourOrPoi> itemList, Activity act,
            boolean balloonClickable) {
        // boundCenterBottom sets the default marker's bounds so that its bottom center sits on the
        // geographic point.
        super(boundCenterBottom(defaultMarker), mapView);
        items = itemList;
        activity = act;
        this.balloonClickable = balloonClickable;
        populate();
    }


    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Both the shadow pass and the normal pass call the base class with shadow false, so no
        // marker shadow is drawn.
        super.draw(canvas, mapView, false); // don't draw the shadow

    }


    public void changeItemMarker(OverlayItem item, Drawable marker) {
        // The bounds are set before the marker is attached, so a replaced marker is anchored the
        // same way as the default one.
        boundCenterBottom(marker);
        item.setMarker(marker);
    }


    @Override
    protected OverlayItem createItem(int i) {
        return overlays.get(i);
    }

    @Override
    public int size() {
        return overlays.size();
    }

    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
    }


    public void populateItems() {
        // Call this after the last addOverlay, because until then the base class does not know
        // about the new items.
        populate();
    }


    public void setMissingIndexes(Vector<Integer> indexes) {
        missingIndexes = indexes;
    }


    @Override
    protected boolean onBalloonTap(int index) {
        // When balloons are not clickable the tap is still consumed, since the method returns true
        // in every case.
        if (balloonClickable) {
            boolean linkedPOITapped = activity.getIntent().getBooleanExtra("tour", false);
            // This requires the activity to sit two levels below a parent, and that grandparent
            // decides whether a details screen is already open.
            Activity parent = activity.getParent().getParent();
            // Inside a details screen, a new one opens only when the boolean extra tour marks a
            // POI reached from a tour.
            if (!(parent instanceof DetailsTabActivity) || linkedPOITapped) {
                int counter = 0; // needed to resolve the missing indexes and
                                // get the right object
                if (missingIndexes != null) {
                    // missingIndexes must be ascending, because the scan stops at the first entry
                    // past the shifted index. Example: with missing [1, 3] and tapped index 2, 1
                    // <= 2 gives counter 1 and 3 <= 3 gives counter 2, so index becomes 4. Markers
                    // 0, 1 and 2 therefore map to items 0, 2 and 4.
                    int i = 0;
                    while (i < missingIndexes.size()) {
                        // shift the index past every missing item at or
                        // before it
                        if ((missingIndexes.elementAt(i) <= (index + counter))) {
                            counter++;
                            i++;
                        } else
                            break;
                    }
                    index = index + counter;
                }

                TourOrPoi details = items.get(index);
                String type = details.getType();
                String objectId = details.getId();
                CatTree.TreeType treeType;
                // Any type other than tour is treated as a POI.
                if (type.equals("tour")) {
                    treeType = CatTree.TreeType.TOUR;
                } else {
                    treeType = CatTree.TreeType.POI;
                }
                String title = details.getTitle();
                Intent i = new Intent(activity, DetailsTabActivity.class);
                i.putExtra("headerText", title);
                i.putExtra("treeType", treeType.name());
                i.putExtra("objectId", objectId);
                // The calling screen's CASE decides whether the topic URL is passed on, and
                // without that extra the category case is assumed.
                int thisCase = activity.getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
                i.putExtra("CASE", thisCase);
                if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP) {
                    i.putExtra("topicUrl", activity.getIntent().getStringExtra(
                            "topicUrl"));
                }
                i.putExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
                activity.startActivity(i);
            }
        }
        return true;
    }
}
