package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import de.mirorix.maputils.MapMode;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class MapsGroupTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        MapsGroup.CURRENT_MAP = null; // a fresh start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // SD card (osmdroid's tile cache)
    }

    /** Main menu row "Karte" → the map the app opens. */
    static MapsGroup openMapFromMainMenu() {
        MainActivity main = null;
        // the splash only goes on when the window still has focus after 1.5 s: the very first start of a
        // test JVM can be slower than that, so a second start is given
        for (int i = 0; i < 3 && (main == null || main.findViewById(R.id.hauptliste) == null); i++) {
            main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
            Ui.settle(2000);
        }
        ListView menu = (ListView) main.findViewById(R.id.hauptliste);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Karte".equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        MapsGroup group = Robolectric.buildActivity(MapsGroup.class, intent).setup().get();
        Ui.settle(1500);
        return group;
    }

    /**
     * Draws the screen again and again for up to 6 s, as the phone does each time a tile arrives, and
     * returns what the last drawing shows once it contains the given text.
     */
    static String drawUntilShown(android.app.Activity a, String shown) {
        View root = a.getWindow().getDecorView();
        String drawn = "";
        for (int i = 0; i < 20 && !drawn.contains(shown); i++) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            root.draw(canvas);
            drawn = shadowOf(canvas).getDescription();
            Ui.settle(300);
        }
        return drawn;
    }

    @Test
    public void standaloneMapShowsServerTilesAtTheStartPointAndTheUsersPosition() {
        MapsGroup group = openMapFromMainMenu();
        OpenStreetMap osm = group.getOpenStreetMapActivity();
        MapMode mode = MapsGroup.CURRENT_MAP;
        assertTrue(mode.isOSMMapMode());

        // start point 49.70 N 9.25 E at zoom 12 lies in tile 12/2153/1393
        String layer = mode.getBaseUrl().replaceAll(".*outdooractive.com/", "").replaceAll("/%d.*", "");
        String drawn = drawUntilShown(group, "/osmdroid/tiles/" + mode.name() + "/12/2153/1393.png.tile");
        List<String> requests = server.requests();
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("/s[0-3]\\.outdooractive\\.com/" + layer + "/12/2153/1393\\.png")));
        assertTrue(drawn, drawn.contains("/osmdroid/tiles/" + mode.name() + "/12/2153/1393.png.tile"));

        // position button: follows the GPS fix and shows where the user is
        LocationManager lm = (LocationManager) group.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        osm.findViewById(R.id.buttonMapPositionOSM).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.72);
        fix.setLongitude(9.26);
        fix.setAltitude(300);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        Ui.settle(500);
        assertTrue(Screens.visibleTexts(group).toString(), Screens.visibleTexts(group).contains("49° 43' 11\" N, 9° 15' 35\" O (300)"));
    }

    /** Picks the entry with the given label in the dialog of the layers button. */
    static void chooseMapType(View layersButton, String label) {
        layersButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView modes = dialog.getListView();
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(modes.getAdapter().getItem(i)))) {
                modes.performItemClick(null, i, i);
            }
        }
        Ui.settle(1000);
    }

    @Test
    public void switchingBetweenOsmdroidAndGoogleModesKeepsCentreAndZoom() {
        MapsGroup group = openMapFromMainMenu();
        MapView osmMap = group.getOpenStreetMapActivity().getOSMMapView();
        osmMap.getController().setZoom(14);
        osmMap.getController().setCenter(new org.osmdroid.util.GeoPoint(49710000, 9240000));
        org.osmdroid.api.IGeoPoint centre = osmMap.getMapCenter();

        chooseMapType(group.getOpenStreetMapActivity().findViewById(R.id.buttonMapOptionsOSM), "Google Maps");
        GoogleMaps google = group.getGoogleMapsActivity();
        assertEquals(MapMode.GOOGLE, MapsGroup.CURRENT_MAP);
        assertEquals(null, group.getOpenStreetMapActivity());
        // Google Maps v1 counts zoom levels from 1 for the whole world, osmdroid from 0
        assertEquals(15, google.getMapView().getZoomLevel());
        assertEquals(centre.getLatitudeE6(), google.getMapView().getMapCenter().getLatitudeE6());
        assertEquals(centre.getLongitudeE6(), google.getMapView().getMapCenter().getLongitudeE6());

        chooseMapType(google.findViewById(R.id.buttonMapOptions), "outdooractive Sommer");
        OpenStreetMap osm = group.getOpenStreetMapActivity();
        assertEquals(MapMode.OUTDOORACTIVE_SUMMER, MapsGroup.CURRENT_MAP);
        assertEquals(null, group.getGoogleMapsActivity());
        assertEquals(14, osm.getOSMMapView().getZoomLevel());
        // osmdroid centres on whole pixels: the same place up to a few metres
        assertEquals(centre.getLatitudeE6(), osm.getOSMMapView().getMapCenter().getLatitudeE6(), 500);
        assertEquals(centre.getLongitudeE6(), osm.getOSMMapView().getMapCenter().getLongitudeE6(), 500);
        drawUntilShown(group, "/osmdroid/tiles/OUTDOORACTIVE_SUMMER/14/8612/5577.png.tile");
        // 49.71 N 9.24 E at zoom 14 lies in tile 14/8612/5577
        assertTrue(server.requests().stream().anyMatch(r -> r.matches("/s[0-3]\\.outdooractive\\.com/mobile/map/14/8612/5577\\.png")));
    }
}
