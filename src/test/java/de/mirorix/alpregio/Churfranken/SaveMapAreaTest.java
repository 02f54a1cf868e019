package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import de.mirorix.maputils.MapMode;
import de.mirorix.saveoffline.TileInfo;
import de.mirorix.saveoffline.Util;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** "Karte offline speichern" on the standalone map: pick an area, download its tiles into osmdroid's SQLite archive. */
@RunWith(AppTestRunner.class)
public class SaveMapAreaTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        MapsGroup.CURRENT_MAP = null; // a fresh start
        // an SD card with 4 GB free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 1_000_000, 1_000_000);
    }

    /** Lays out and draws the screen, as the phone does after views were shown or hidden. */
    private static void drawScreen(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger drawn over the view; the screen is drawn while it moves. */
    private static void drag(android.app.Activity a, View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        drawScreen(a);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void savedAreaTilesAreInTheSqliteFileWithTheServersBytesAndShowOffline() throws Exception {
        MapsGroup group = MapsGroupTest.openMapFromMainMenu();
        OpenStreetMap osm = group.getOpenStreetMapActivity();
        MapMode mode = MapsGroup.CURRENT_MAP;
        org.osmdroid.api.IGeoPoint centre = osm.getOSMMapView().getMapCenter();

        // options menu "Karte offline speichern": saving mode with the size of the visible map
        RoboMenu menu = new RoboMenu(group);
        group.onCreateOptionsMenu(menu);
        group.onPrepareOptionsMenu(menu);
        MenuItem save = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && "Karte offline speichern".equals(menu.getItem(i).getTitle().toString())) {
                save = menu.getItem(i);
            }
        }
        group.onOptionsItemSelected(save);
        drawScreen(group);
        assertTrue(Screens.visibleTexts(group).containsAll(List.of("Abbrechen", "Speichern")));

        // a 60 px square round the centre: 31 tiles of zoom 10 to 16
        View savingView = osm.findViewById(R.id.savingViewOSM);
        int cx = savingView.getWidth() / 2, cy = savingView.getHeight() / 2;
        drag(group, savingView, cx - 30, cy - 30, cx + 30, cy + 30);
        assertEquals(List.of("~ 1.0 MB", "Abbrechen", "Speichern"), Screens.visibleTexts(group));

        osm.findViewById(R.id.buttonSaveOffline).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Screens.visibleTexts(progress.getWindow().getDecorView()).contains("Karte wird heruntergeladen..."));
        for (int i = 0; i < 60 && progress.isShowing(); i++) {
            Ui.settle(500);
        }
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());

        // osmdroid's archive: key = ((z << z) + x << z) + y, the tile as the server sent it
        File file = new File(Environment.getExternalStorageDirectory(), "osmdroid/offline_tiles.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT key, tile FROM tiles WHERE provider = ?", new String[] {mode.name()});
        assertEquals(31, rows.getCount());
        Set<Long> keys = new HashSet<>();
        while (rows.moveToNext()) {
            long key = rows.getLong(0);
            int z = 10;
            while (key >> (2 * z) != z) {
                z++;
            }
            long x = (key >> z) - ((long) z << z);
            long y = key - ((((long) z << z) + x) << z);
            assertArrayEquals(get(String.format(mode.getBaseUrl(), 0, z, x, y)), rows.getBlob(1));
            keys.add(key);
        }
        rows.close();
        db.close();
        for (int z = 10; z <= 16; z++) {
            TileInfo t = Util.getMapTileFromCoordinates(centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6, z);
            assertTrue("centre tile of zoom " + z, keys.contains(((((long) z << z) + t.x) << z) + t.y));
        }

        // Abbrechen leaves the saving mode
        osm.findViewById(R.id.buttonSaveOfflineCancel).performClick();
        assertEquals(View.GONE, osm.findViewById(R.id.saveOfflineButtonsLayer).getVisibility());
        assertEquals(View.VISIBLE, osm.findViewById(R.id.buttonMapOptionsOSM).getVisibility());

        // the map opened again shows the saved tiles of zoom 16 without asking the server
        int asked = server.requests().size();
        MapsGroup again = Robolectric.buildActivity(MapsGroup.class, group.getIntent()).setup().get();
        MapView map = again.getOpenStreetMapActivity().getOSMMapView();
        map.getController().setZoom(16);
        map.getController().setCenter(centre);
        TileInfo t = Util.getMapTileFromCoordinates(centre.getLatitudeE6() / 1E6, centre.getLongitudeE6() / 1E6, 16);
        MapTile tile = new MapTile(16, t.x, t.y);
        for (int i = 0; i < 20 && map.getTileProvider().getMapTile(tile) == null; i++) {
            drawScreen(again);
            Ui.settle(300);
        }
        assertTrue(map.getTileProvider().getMapTile(tile) != null);
        String path = String.format(mode.getBaseUrl(), 0, 16, t.x, t.y).replaceAll(".*/s0", "");
        assertTrue(server.requests().subList(asked, server.requests().size()).stream().noneMatch(r -> r.endsWith(path)));
    }
}
