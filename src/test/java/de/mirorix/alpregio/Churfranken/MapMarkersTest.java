/*
 * Runs the app under Robolectric against a test content server and checks its maps. In the first
 * test, a tour list's map tab must show one marker per listed tour. Tapping a marker opens a
 * balloon, and tapping the balloon starts the tour's details, whose map shows the start point, the
 * linked POI and the whole path in view. In the second test, a bookmarked POI whose icon cannot be
 * fetched must still get a layered marker in both the osmdroid and Google map modes. `markers` and
 * `tap` read and drive the map views after `setUp` has prepared the app, storage, GPS and service.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import de.mirorix.maputils.OSMPathOverlay;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.themenapp.RegionFilterActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Markers and balloons of a list's map tab, and a tour's path on its details map. */
@RunWith(AppTestRunner.class)
public class MapMarkersTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // `CURRENT_MAP` is static, so without this reset the map mode left by an earlier test
        // would carry over into this one.
        MapsGroup.CURRENT_MAP = null; // a fresh start
        // osmdroid keeps its tile cache on the SD card, so the map needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MapsGroupTest.gpsFix(49.70, 9.25); // the user stands at the Schnatterloch in Miltenberg
        // DetailsTabActivity binds the app's LocalService
        LocalService service = Robolectric.buildService(LocalService.class).create().get();
        // Registers the binder of the service built above, so a bind to the `LocalService`
        // component gets that binder instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocalService.class), service.onBind(null));
    }

    /**
     * Gives one title list per itemized overlay, in overlay order. It skips the location overlay
     * by its class name, so only object markers count; two tours in one overlay give [[first,
     * second]].
     */
    private static List<List<String>> markers(MapView map) {
        List<List<String>> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof ItemizedOverlay && !o.getClass().getName().contains("OSMLocationOverlay")) {
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < ((ItemizedOverlay<?>) o).size(); i++) {
                    titles.add(((ItemizedOverlay<?>) o).getItem(i).getTitle());
                }
                out.add(titles);
            }
        }
        return out;
    }

    /**
     * A down and an up at the same view coordinates, 50 ms apart, make one tap; the settle then
     * lets the posted UI work run.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.settle(300);
    }

    @Test
    public void listMapTabShowsAMarkerPerObjectAndTheBalloonOpensDetailsWithTheToursPath() {
        // main menu "Rundwanderwege" → region filter (Churfranken) → the category's tours
        Activity filter = Robolectric.buildActivity(RegionFilterActivity.class, MapsGroupTest.mainMenu("Rundwanderwege")).setup().get();
        Ui.settle(1500);
        filter.findViewById(R.id.selectButton).performClick();
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, shadowOf(filter).getNextStartedActivity()).setup().get();
        Ui.settle(3000);
        // Titles are taken in list order before the tab switch, so the marker order can be
        // compared with them.
        List<String> titles = list.getCurrentListElements().stream().map(TourOrPoi::getTitle).toList();

        list.getTabHost().setCurrentTabByTag("karteListe");
        Ui.settle(3000);
        MapView map = ((MapsGroup) list.getLocalActivityManager().getActivity("karteListe")).getOpenStreetMapActivity().getOSMMapView();
        assertEquals(2, titles.size());
        // Expects exactly one marker overlay whose items follow the list's order.
        assertEquals(List.of(titles), markers(map));
        assertTrue(server.requests().contains("/www.outdooractive.com/icons/churfranken/1001.png")); // the category's icon

        // tap the Klosterweg's marker: balloon with title and distance; a tap on it opens the tour
        MapsGroupTest.drawScreen(list); // as the user sees it
        // Takes the overlay at index 1 as the marker overlay, the one that `markers` found.
        ItemizedOverlay<?> icons = (ItemizedOverlay<?>) map.getOverlays().get(1);
        Point marker = map.getProjection().toPixels(icons.getItem(titles.indexOf("Klosterweg Engelberg")).getPoint(), null);
        // The projection gives map pixels. Subtracting the map pixels of the screen's corner turns
        // the marker's position into view coordinates for `tap`, which is then aimed 5 px above
        // the point.
        Point origin = map.getProjection().fromMapPixels(0, 0, null);
        tap(map, marker.x - origin.x, marker.y - origin.y - 5);
        // The distance is measured from the GPS fix that `setUp` placed in Miltenberg.
        assertEquals(List.of("Klosterweg Engelberg", "Entfernung: 3.6 km"), Screens.visibleTexts(map.findViewById(R.id.balloon_main_layout)));
        tap(map.findViewById(R.id.balloon_inner_layout), 5, 5);
        Intent details = shadowOf((Activity) list).getNextStartedActivity();
        assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the Klosterweg's id, 10002.
        assertEquals("10002", details.getStringExtra("objectId"));

        // its map: start marker, the path of its geometry in view, the linked POI
        DetailsTabActivity tour = Robolectric.buildActivity(DetailsTabActivity.class, details).setup().get();
        Ui.settle(3000);
        tour.getTabHost().setCurrentTabByTag("karteDetails");
        Ui.settle(3000);
        MapView tourMap = ((MapsGroup) tour.getLocalActivityManager().getActivity("karteDetails")).getOpenStreetMapActivity().getOSMMapView();
        // The details map has two marker overlays: one for the start point and one for the linked
        // POI.
        assertEquals(List.of(List.of("Startpunkt der Tour"), List.of("Kloster Engelberg")), markers(tourMap));
        OSMPathOverlay path = (OSMPathOverlay) tourMap.getOverlays().stream().filter(o -> o instanceof OSMPathOverlay).findFirst().get();
        BoundingBoxE6 shown = tourMap.getBoundingBox();
        // Every extreme of the path must lie inside the visible box; on failure the box's text is
        // the message.
        assertTrue(shown.toString(), shown.getLatSouthE6() <= path.getMinLatitude() && path.getMaxLatitude() <= shown.getLatNorthE6()
                && shown.getLonWestE6() <= path.getMinLongitude() && path.getMaxLongitude() <= shown.getLonEastE6());
    }

    @Test
    public void bookmarkedAudioPoiWhoseIconCannotBeLoadedGetsTheDefaultMarkerUnderItsBadge() throws Exception {
        OAApi api = OAApi.instance(RuntimeEnvironment.getApplication());
        // Bookmarks the POI before the list opens, so the Merkzettel list contains it.
        api.addToMerkzettel(api.receiveDetailedTourOrPoisFromWeb("20003", 1).get(0)); // Kloster Engelberg, audio guide
        Intent bookmarks = MapsGroupTest.mainMenu("Merkzettel");
        // Nothing listens on port 1, so the icon download fails and the default marker must stand
        // in.
        System.setProperty("mirorix.server", "http://127.0.0.1:1"); // offline: no map icon
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class, bookmarks).setup().get();
        Ui.settle(1500);
        list.getTabHost().setCurrentTabByTag("karteListe");
        Ui.settle(2000);
        MapsGroup group = (MapsGroup) list.getLocalActivityManager().getActivity("karteListe");
        ItemizedOverlay<?> osm = (ItemizedOverlay<?>) group.getOpenStreetMapActivity().getOSMMapView().getOverlays().get(1);
        assertEquals("Kloster Engelberg", osm.getItem(0).getTitle());
        // Layer 0 of the marker's `LayerDrawable` must exist even though the icon never arrived.
        assertNotNull(((LayerDrawable) osm.getItem(0).getMarker(0)).getDrawable(0));

        // The same check follows for the Google Maps mode, reached through the layers dialog.
        MapsGroupTest.chooseMapType(group.getOpenStreetMapActivity().findViewById(R.id.buttonMapOptionsOSM), "Google Maps");
        List<com.google.android.maps.Overlay> overlays = group.getGoogleMapsActivity().getMapView().getOverlays();
        com.google.android.maps.OverlayItem google = ((com.google.android.maps.ItemizedOverlay<?>) overlays.get(1)).getItem(0);
        assertEquals("Kloster Engelberg", google.getTitle());
        assertNotNull(((LayerDrawable) google.getMarker(0)).getDrawable(0));
    }
}
