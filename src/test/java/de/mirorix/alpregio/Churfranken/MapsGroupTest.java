package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import de.mirorix.test.Nav;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The standalone map (main menu "Karte"): tiles, position, map types. */
@RunWith(AppTestRunner.class)
public class MapsGroupTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        MapsGroup.CURRENT_MAP = null; // a fresh start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // SD card: osmdroid's tile cache
    }

    static Intent mainMenu(String row) {
        return Nav.click(TestApp.startMainActivity(), row);
    }

    static MapsGroup openMapFromMainMenu() {
        MapsGroup group = Robolectric.buildActivity(MapsGroup.class, mainMenu("Karte")).setup().get();
        Ui.settle(1500);
        return group;
    }

    /** Lays out and draws the screen as the phone does after a change; returns what it drew. */
    static String drawScreen(Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /** Draws the screen as tiles arrive (up to 6 s) until it shows the tile from osmdroid's file cache. */
    static void assertTileDrawn(Activity a, String tile) {
        String drawn = "";
        for (int i = 0; i < 20 && !drawn.contains("/osmdroid/tiles/" + tile + ".png.tile"); i++) {
            drawn = drawScreen(a);
            Ui.settle(300);
        }
        assertTrue(drawn, drawn.contains("/osmdroid/tiles/" + tile + ".png.tile"));
    }

    @Test
    public void standaloneMapShowsServerTilesAtTheStartPointAndTheUsersPosition() {
        MapsGroup group = openMapFromMainMenu();
        MapMode mode = MapsGroup.CURRENT_MAP; // summer or winter map by date
        // start point 49.70 N 9.25 E at zoom 12 lies in tile 12/2153/1393: from the server, drawn from osmdroid's cache
        assertTileDrawn(group, mode.name() + "/12/2153/1393");
        String tile = String.format(mode.getBaseUrl(), 0, 12, 2153, 1393).replaceAll(".*/s0", "");
        assertTrue(server.requests().stream().anyMatch(r -> r.matches("/s[0-3]" + tile.replace(".", "\\."))));

        // position button: follows the GPS and shows where the user is
        group.getOpenStreetMapActivity().findViewById(R.id.buttonMapPositionOSM).performClick();
        gpsFix(49.72, 9.26);
        assertTrue(Screens.visibleTexts(group).toString(), Screens.visibleTexts(group).contains("49° 43' 11\" N, 9° 15' 35\" O (300)"));
    }

    static void gpsFix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(300);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        Ui.settle(300);
    }

    static void chooseMapType(View layersButton, String label) { // in the dialog of the layers button
        layersButton.performClick();
        ListView modes = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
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
        osmMap.getController().setCenter(new GeoPoint(49710000, 9240000));
        IGeoPoint centre = osmMap.getMapCenter();

        chooseMapType(group.getOpenStreetMapActivity().findViewById(R.id.buttonMapOptionsOSM), "Google Maps");
        GoogleMaps google = group.getGoogleMapsActivity();
        assertEquals(MapMode.GOOGLE, MapsGroup.CURRENT_MAP);
        assertEquals(15, google.getMapView().getZoomLevel()); // Google Maps v1 counts the whole world as 1, osmdroid as 0
        assertEquals(centre.getLatitudeE6(), google.getMapView().getMapCenter().getLatitudeE6());
        assertEquals(centre.getLongitudeE6(), google.getMapView().getMapCenter().getLongitudeE6());

        chooseMapType(google.findViewById(R.id.buttonMapOptions), "outdooractive Sommer");
        MapView map = group.getOpenStreetMapActivity().getOSMMapView();
        assertEquals(MapMode.OUTDOORACTIVE_SUMMER, MapsGroup.CURRENT_MAP);
        assertEquals(14, map.getZoomLevel());
        // osmdroid centres on whole pixels: the same place up to a few metres
        assertEquals(centre.getLatitudeE6(), map.getMapCenter().getLatitudeE6(), 100);
        assertEquals(centre.getLongitudeE6(), map.getMapCenter().getLongitudeE6(), 100);
        // 49.71 N 9.24 E at zoom 14 lies in tile 14/8612/5577
        assertTileDrawn(group, "OUTDOORACTIVE_SUMMER/14/8612/5577");
    }
}
