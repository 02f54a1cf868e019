package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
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
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Markers and balloons of a list's map tab, and a tour's path on its details map (osmdroid). */
@RunWith(AppTestRunner.class)
public class MapMarkersTest {

    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        MapsGroup.CURRENT_MAP = null; // a fresh start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the user stands at the Schnatterloch in Miltenberg
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.70);
        here.setLongitude(9.25);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // DetailsTabActivity binds the app's LocalService
        LocalService service = Robolectric.buildService(LocalService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocalService.class), service.onBind(null));
    }

    private static List<ItemizedOverlay<OverlayItem>> markerOverlays(MapView map) {
        List<ItemizedOverlay<OverlayItem>> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof ItemizedOverlay && !o.getClass().getName().contains("OSMLocationOverlay")) {
                out.add((ItemizedOverlay<OverlayItem>) o);
            }
        }
        return out;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.settle(300);
    }

    @Test
    public void listMapTabShowsAMarkerPerObjectAndTheBalloonOpensDetailsWithTheToursPath() {
        // main menu "Rundwanderwege" → region filter (Churfranken) → list of the category's tours
        MainActivity main = null;
        for (int i = 0; i < 3 && (main == null || main.findViewById(R.id.hauptliste) == null); i++) {
            main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            Ui.settle(2000); // a slow first start misses the splash's focus check: start again
        }
        ListView menu = (ListView) main.findViewById(R.id.hauptliste);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Rundwanderwege".equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        Activity filter = Robolectric.buildActivity(RegionFilterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Ui.settle(1500);
        filter.findViewById(R.id.selectButton).performClick();
        DetailListTabActivity list = Robolectric.buildActivity(DetailListTabActivity.class,
                shadowOf(filter).getNextStartedActivity()).setup().get();
        Ui.settle(3000);
        List<String> titles = new ArrayList<>();
        for (TourOrPoi o : list.getCurrentListElements()) {
            titles.add(o.getTitle());
        }
        assertEquals(List.of("Klosterweg Engelberg", "Rundweg zur Mildenburg"), titles.stream().sorted().toList());

        list.getTabHost().setCurrentTabByTag("karteListe");
        Ui.settle(3000);
        OpenStreetMap osm = ((MapsGroup) list.getLocalActivityManager().getActivity("karteListe")).getOpenStreetMapActivity();
        MapView map = osm.getOSMMapView();
        List<ItemizedOverlay<OverlayItem>> overlays = markerOverlays(map);
        assertEquals(1, overlays.size());
        ItemizedOverlay<OverlayItem> markers = overlays.get(0);
        List<String> markerTitles = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) {
            markerTitles.add(markers.getItem(i).getTitle());
        }
        assertEquals(titles, markerTitles);
        assertTrue(server.requests().contains("/www.outdooractive.com/icons/churfranken/1001.png")); // the category's icon

        // tap the marker of the Klosterweg: balloon with title and distance, tap on it → its details
        View screen = list.getWindow().getDecorView(); // drawn once, as a user sees it
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        int k = markerTitles.indexOf("Klosterweg Engelberg");
        Point marker = map.getProjection().toPixels(markers.getItem(k).getPoint(), null);
        Point origin = map.getProjection().fromMapPixels(0, 0, null);
        tap(map, marker.x - origin.x, marker.y - origin.y - 5);
        assertEquals(List.of("Klosterweg Engelberg", "Entfernung: 3.6 km"), Screens.visibleTexts(map.findViewById(R.id.balloon_main_layout)));
        tap(map.findViewById(R.id.balloon_inner_layout), 5, 5);
        Intent details = shadowOf((Activity) list).getNextStartedActivity();
        assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("10002", details.getStringExtra("objectId"));

        // the tour's map: start marker, its path in view, the linked POI
        DetailsTabActivity tour = Robolectric.buildActivity(DetailsTabActivity.class, details).setup().get();
        Ui.settle(3000);
        tour.getTabHost().setCurrentTabByTag("karteDetails");
        Ui.settle(3000);
        MapView tourMap = ((MapsGroup) tour.getLocalActivityManager().getActivity("karteDetails")).getOpenStreetMapActivity().getOSMMapView();
        overlays = markerOverlays(tourMap);
        assertEquals(2, overlays.size());
        assertEquals("Startpunkt der Tour", overlays.get(0).getItem(0).getTitle());
        assertEquals("Kloster Engelberg", overlays.get(1).getItem(0).getTitle());
        OSMPathOverlay path = null;
        for (Overlay o : tourMap.getOverlays()) {
            if (o instanceof OSMPathOverlay) {
                path = (OSMPathOverlay) o;
            }
        }
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (String lonLat : tour.getCurrentObjectData().getGeometry().split(" ")) {
            int lat = (int) (Double.parseDouble(lonLat.split(",")[1]) * 1E6);
            int lon = (int) (Double.parseDouble(lonLat.split(",")[0]) * 1E6);
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
        assertEquals(List.of(minLat, maxLat, minLon, maxLon),
                List.of(path.getMinLatitude(), path.getMaxLatitude(), path.getMinLongitude(), path.getMaxLongitude()));
        BoundingBoxE6 shown = tourMap.getBoundingBox();
        assertTrue(shown.toString(), shown.getLatSouthE6() <= minLat && maxLat <= shown.getLatNorthE6()
                && shown.getLonWestE6() <= minLon && maxLon <= shown.getLonEastE6());
    }
}
