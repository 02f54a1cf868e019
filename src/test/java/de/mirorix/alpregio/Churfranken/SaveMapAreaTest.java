/*
 * Drives the offline saving of map areas through the real screens under Robolectric and checks the
 * result on the emulated SD card. setUp clears the static CURRENT_MAP and mounts external storage
 * with registered StatFs counts; both tests depend on these two pieces of shared state. The first
 * test goes from the options menu to a dragged rectangle, then Speichern, then a wait for the
 * progress dialog. It then reads the SQLite archive and compares every stored blob with the bytes
 * the tile URL serves again, and finally reopens the map with the server unreachable. The second
 * test covers the failure toasts for removed storage and for an unreachable server, which the
 * mirorix.server system property points at.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import de.mirorix.maputils.MapMode;
import de.mirorix.maputils.OSMSavingView;
import de.mirorix.saveoffline.TileInfo;
import de.mirorix.saveoffline.Util;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** "Karte offline speichern": pick an area of the standalone map, its tiles go into osmdroid's SQLite archive. */
@RunWith(AppTestRunner.class)
public class SaveMapAreaTest {
    @Before
    public void setUp() throws Exception {
        TestApp.start();
        // CURRENT_MAP is static and outlives a single test, so it is cleared here; the first test
        // reads back whatever mode opening the map sets.
        MapsGroup.CURRENT_MAP = null; // a fresh start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card with 4 GB free
        // Registers fixed block counts for StatFs queries on the external storage directory, the
        // path the archive is written under.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    @Test
    public void savedAreaTilesAreInTheSqliteFileWithTheServersBytesAndShowOffline() throws Exception {
        MapsGroup group = MapsGroupTest.openMapFromMainMenu();
        OpenStreetMap osm = group.getOpenStreetMapActivity();
        // Read only after the map is open, so it holds the mode actually shown; its name is the
        // provider column queried below, and its base URL rebuilds each tile's address.
        MapMode mode = MapsGroup.CURRENT_MAP;
        IGeoPoint centre = osm.getOSMMapView().getMapCenter();

        // Created, then prepared, as the framework would do it, so the visibility of item 0
        // reflects what onPrepareOptionsMenu decided.
        RoboMenu menu = new RoboMenu(group);
        group.onCreateOptionsMenu(menu);
        group.onPrepareOptionsMenu(menu);
        assertEquals("Karte offline speichern", menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(0).isVisible());
        group.onOptionsItemSelected(menu.getItem(0));
        MapsGroupTest.drawScreen(group);

        // drag a 60 px square round the centre (drawn as the finger moves): 31 tiles of zoom 10 to 16
        View savingView = osm.findViewById(R.id.savingViewOSM);
        // Both corners of the drag are offset 30 px on each axis from this centre of the saving
        // view.
        int x = savingView.getWidth() / 2, y = savingView.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        savingView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 30, y - 30, 0));
        savingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 30, y + 30, 0));
        // A frame is drawn between MOVE and UP so that the unfinished rectangle also goes through
        // the view's drawing code.
        MapsGroupTest.drawScreen(group);
        savingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
        MapsGroupTest.drawScreen(group);
        // Once the rectangle is finished, the size estimate and the two buttons are the only
        // visible texts.
        assertEquals(List.of("~ 1.0 MB", "Abbrechen", "Speichern"), Screens.visibleTexts(group));

        osm.findViewById(R.id.buttonSaveOffline).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Screens.visibleTexts(progress.getWindow().getDecorView()).contains("Karte wird heruntergeladen..."));
        // Polls at most 60 times for 500 ms each, about 30 s, and stops as soon as the progress
        // dialog closes; if the download never ends, the toast assertion fails.
        for (int i = 0; i < 60 && progress.isShowing(); i++) {
            Ui.settle(500);
        }
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());

        // osmdroid's archive: key ((z << z) + x << z) + y, the tile as the server sends it
        File file = new File(Environment.getExternalStorageDirectory(), "osmdroid/offline_tiles.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Filtering on provider counts only the tiles of this map mode, even if the file holds
        // tiles of other modes.
        Cursor rows = db.rawQuery("SELECT key, tile FROM tiles WHERE provider = ?", new String[] {mode.name()});
        assertEquals(31, rows.getCount());
        while (rows.moveToNext()) {
            long key = rows.getLong(0);
            int z = 10;
            // Recovers z from the key: because x and y are both below 2^z, the bits above 2z hold
            // exactly z. Example: z 10, x 5, y 3 give the key (10240 + 5) · 1024 + 3 = 10490883,
            // and 10490883 >> 20 is 10, so the loop stops at once.
            while (key >> (2 * z) != z) {
                z++;
            }
            // In the example, 10490883 >> 10 is 10245; subtracting 10 << 10 = 10240 leaves x = 5.
            long tx = (key >> z) - ((long) z << z);
            // The last format argument is y, the key minus ((z << z) + x) << z, here 10490883 −
            // 10490880 = 3; the tile is downloaded again and must equal the stored blob byte for
            // byte.
            try (InputStream in = new URL(String.format(mode.getBaseUrl(), 0, z, tx, key - ((((long) z << z) + tx) << z))).openStream()) {
                assertArrayEquals(in.readAllBytes(), rows.getBlob(1));
            }
        }
        rows.close();
        db.close();

        // a tap away from the corners, without moving, starts no rectangle
        savingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, x - 100, y + 100, 0));
        savingView.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x - 100, y + 100, 0));
        MapsGroupTest.drawScreen(group);
        // The saving view holds no pixel rectangle after such a tap.
        assertNull(((OSMSavingView) savingView).getSavingRectPixels());

        // Abbrechen leaves the saving mode
        osm.findViewById(R.id.buttonSaveOfflineCancel).performClick();
        // Leaving the saving mode hides its button layer and brings the map options button back.
        assertEquals(View.GONE, osm.findViewById(R.id.saveOfflineButtonsLayer).getVisibility());
        assertEquals(View.VISIBLE, osm.findViewById(R.id.buttonMapOptionsOSM).getVisibility());

        // the map opened again, with the server gone, shows a saved tile of zoom 16 (never in osmdroid's file cache)
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mirorix.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // A second MapsGroup built from the same intent; setup runs create, start and resume on
        // it.
        MapsGroup again = Robolectric.buildActivity(MapsGroup.class, group.getIntent()).setup().get();
        MapView map = again.getOpenStreetMapActivity().getOSMMapView();
        map.getController().setZoom(16);
        map.getController().setCenter(centre);
        // The centre's tile at zoom 16, with the E6 microdegrees divided back into decimal
        // degrees.
        TileInfo c = Util.getMapTileFromCoordinates(centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6, 16);
        MapTile tile = new MapTile(16, c.x, c.y);
        // At most 20 rounds of drawing and 300 ms of settling, ending as soon as the tile provider
        // returns the tile; each round draws the screen so the map asks for its visible tiles.
        for (int i = 0; i < 20 && map.getTileProvider().getMapTile(tile) == null; i++) {
            MapsGroupTest.drawScreen(again);
            Ui.settle(300);
        }
        assertNotNull(map.getTileProvider().getMapTile(tile));
    }

    @Test
    public void savingWithTheSdCardOrTheServerGoneSaysSo() {
        MapsGroup group = MapsGroupTest.openMapFromMainMenu();
        RoboMenu menu = new RoboMenu(group);
        group.onCreateOptionsMenu(menu);
        group.onOptionsItemSelected(menu.getItem(0));
        // Storage is unmounted after the saving mode is entered and before Speichern is clicked,
        // so the check fails at the moment of saving.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        group.getOpenStreetMapActivity().findViewById(R.id.buttonSaveOffline).performClick();
        // No explicit limit here; Ui.settleUntil's own default applies.
        Ui.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download fehlgeschlagen. Es konnte keine SD-Karte gefunden werden.", ShadowToast.getTextOfLatestToast());

        // no tile can be had: each is tried, then the saving ends
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A loopback address on port 1, so every tile request fails to connect.
        System.setProperty("mirorix.server", "http://127.0.0.1:1");
        group.getOpenStreetMapActivity().findViewById(R.id.buttonSaveOffline).performClick();
        // Allows up to 30 s; the assertion fails if the progress dialog is still showing by then.
        assertTrue(Ui.settleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000));
        assertEquals("Download fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
    }
}
