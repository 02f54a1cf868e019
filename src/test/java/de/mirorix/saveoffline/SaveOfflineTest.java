/*
 * Tests saving checked tours of a list for offline use, driving the list screen the way a user
 * would. Each test opens a list with openList, then calls save, which enters saving mode from the
 * options menu, ticks rows, confirms the dialog and waits for the closing toast. The first test
 * then checks what landed on disk: detail files, images and map tiles. It then cuts the server off
 * and checks that the saved tours still show. The other two tests cover a route whose tiles cannot
 * be fetched and a save with nothing ticked. setUp and tearDown both restart TestApp, so each test
 * starts on a wiped SD card, with the server setting restored and the singletons cleared.
 */
package de.mirorix.saveoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.LocalService;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.maputils.MapMode;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Saving checked tours of a list offline (DetailListTabActivity options "Offline speichern", SaveContentsTaskDB). */
@RunWith(AppTestRunner.class)
public class SaveOfflineTest {

    @Before
    public void setUp() throws Exception {
        // Wipes the SD card folder, points the mirorix.server property at the running server and
        // clears the app's static singletons.
        TestApp.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the SD card as 1 << 20 blocks with 1 << 19 of them free and available, so half
        // the card is free and the saving code finds room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void tearDown() throws Exception {
        // Runs again after each test, because the first two tests repoint mirorix.server at a dead
        // port, and the next test must not inherit that setting or the saved files.
        TestApp.start();
    }

    /** Opens a list as the category screens do (notes/jobs.md §5); CASE 3 is the Merkzettel. */
    private static DetailListTabActivity openList(int thisCase) {
        // CASE 1 is a tour category list opened at tree position {0, 0}. Every other case gets the
        // Merkzettel extras, with POI tree type and onMerkzettel set.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailListTabActivity.class).putExtra("CASE", thisCase);
        if (thisCase == 1) {
            i.putExtra("headerText", "Rundwanderwege").putExtra("treeType", "TOUR").putExtra("positions", new int[] {0, 0});
        } else {
            i.putExtra("headerText", "Merkzettel").putExtra("treeType", "POI").putExtra("onMerkzettel", true);
        }
        DetailListTabActivity a = Robolectric.buildActivity(DetailListTabActivity.class, i).setup().get();
        // Gives the list's loading work time to finish, so rows exist before anyone clicks them.
        Ui.settle(1500);
        return a;
    }

    /** Enters saving mode from the options menu, checks the given rows, presses "Speichern" and "Ok". */
    private static String[] save(DetailListTabActivity list, int... rowsToCheck) {
        // Builds the menu and prepares it as the framework would, so the title lookup below sees
        // the items that the current state shows.
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Offline speichern".equals(menu.getItem(i).getTitle())) {
                item = menu.getItem(i);
            }
        }
        list.onOptionsItemSelected(item);
        ListView rows = list.getDetailList();
        for (int row : rowsToCheck) {
            // getChildAt counts the child views currently on screen, so a row index matches the
            // adapter position only while the list is unscrolled. The check box is the first child
            // of each row's second child.
            View box = ((ViewGroup) ((ViewGroup) rows.getChildAt(row)).getChildAt(1)).getChildAt(0);
            // The box is visible only once saving mode is on, so this also proves that the menu
            // item switched the mode.
            assertTrue(box.isShown());
            box.performClick();
        }
        // Saving mode replaces the list's button bar with the two buttons "Abbrechen" and
        // "Speichern".
        assertEquals(List.of("Abbrechen", "Speichern"), Screens.visibleTexts(list.findViewById(R.id.detailListButton)));
        list.findViewById(R.id.detailListButton2).performClick();
        // Reads the confirmation dialog's text before pressing Ok, because pressing it dismisses
        // the dialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        String confirmText = textOf(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With 0 ms, settle still idles the looper twice around one 50 ms sleep, which is enough
        // for the progress dialog to appear.
        Ui.settle(0);
        String progressText = textOf(ShadowDialog.getLatestDialog());
        // Polls for up to 120 × 500 ms, about 60 s, stopping at the first toast, which ends every
        // saving path these tests use.
        for (int i = 0; i < 120 && ShadowToast.getLatestToast() == null; i++) {
            Ui.settle(500);
        }
        return new String[] {confirmText, progressText};
    }

    private static String textOf(Dialog d) {
        // Joins the texts with "|" so that the tests can match whole dialogs and lists with
        // startsWith or a regex.
        return String.join("|", Screens.visibleTexts(d.getWindow().getDecorView()));
    }

    @Test
    public void twoToursSavedFromTheListShowWithoutServer() throws Exception {
        DetailListTabActivity list = openList(1);
        String[] dialogs = save(list, 0, 1);

        assertTrue(dialogs[0], dialogs[0].startsWith("Hinweis|Touren werden mit dem entsprechenden Kartenausschnitt gespeichert"));
        // The progress dialog lists its three phases: content, images, map.
        assertTrue(dialogs[1], dialogs[1].startsWith("Download des Inhalts|Download der Bilder|Download der Karte|"));
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());
        // The button bar is hidden again, so saving mode has ended.
        assertFalse(list.findViewById(R.id.detailListButton).isShown());
        String rows = String.join("|", Screens.visibleTexts(list.getDetailList()));
        // (?s) lets .* cross the joined texts between rows. Both titles must appear in order, each
        // followed by the saved marker.
        assertTrue(rows, rows.matches("(?s)Klosterweg Engelberg\\|.*Offline gespeichert\\|Rundweg zur Mildenburg\\|.*Offline gespeichert"));

        // details of both tours and of their suggested POIs (not 20008), gallery images and elevation profile
        for (String id : new String[] {"10001", "10002", "20001", "20006", "20003"}) {
            // Details are written to internal storage as details-de-<id>, both for the two tours
            // and for the POIs that go with them.
            assertTrue(id, new File(list.getFilesDir(), "details-de-" + id).isFile());
        }
        assertFalse(new File(list.getFilesDir(), "details-de-20008").exists());
        File sd = Environment.getExternalStorageDirectory();
        for (String image : new String[] {"cachedForGallery-31001", "cachedForGallery-31002", "cachedForGallery-31011", "cached-39001"}) {
            // Gallery images and the other cached image go to the AlpRegio folder on the SD card.
            // Length > 0 rules out empty files left by a failed download.
            assertTrue(image, new File(sd, "AlpRegio/" + image).length() > 0);
        }
        // the map's own archive reader finds the tiles around both start points at zoom 10 to 16
        IArchiveFile archive = ArchiveFileFactory.getArchiveFile(new File(sd, "osmdroid/offline_tiles.sqlite"));
        // The pairs are latitude and longitude: the start point of each of the two tours.
        for (double[] start : new double[][] {{49.7000, 9.2500}, {49.7270, 9.2230}}) {
            // Zoom levels 10 to 16 inclusive give 7 lookups per start point, 14 in all. Each
            // lookup asks for the tile one column east and one row north of the tile at the start
            // point.
            for (int z = 10; z <= 16; z++) {
                TileInfo t = Util.getMapTileFromCoordinates(start[0], start[1], z);
                assertNotNull("zoom " + z, archive.getInputStream(MapMode.createXYTileSourceFromMode(MapMode.OUTDOORACTIVE_SUMMER),
                        new MapTile(z, t.x + 1, t.y - 1)));
            }
        }

        // server stopped: a port nobody listens on
        int closedPort;
        // Port 0 makes the OS pick a free port. Closing the socket right away leaves a port with
        // no listener, so later connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("mirorix.server", "http://127.0.0.1:" + closedPort);
        // Clears the singletons so that nothing kept in memory from the save can answer the reads
        // below. They must come from the saved files.
        TestApp.reset();

        // Saving also put both tours on the Merkzettel, and that list now loads with no server
        // reachable.
        String bookmarks = String.join("|", Screens.visibleTexts(openList(3).getDetailList()));
        assertTrue(bookmarks, bookmarks.matches("(?s)Klosterweg Engelberg\\|.*Offline gespeichert\\|Rundweg zur Mildenburg\\|.*Offline gespeichert"));

        ListView listView = list.getDetailList();
        // Uses the first list screen, which is still alive, and clicks its first row, Klosterweg
        // Engelberg.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent details = ((ShadowActivity) Shadow.extract(list)).getNextStartedActivity();
        // the details screen binds its proximity service as a device would
        Application app = RuntimeEnvironment.getApplication();
        // Hands bindService the binder of a real LocalService, so the details screen's service
        // connection receives a working service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
                Robolectric.buildService(LocalService.class).create().get().onBind(null));
        DetailsTabActivity d = Robolectric.buildActivity(DetailsTabActivity.class, details).setup().get();
        Ui.settle(1500);
        // Takes the HTML the details screen last passed to loadDataWithBaseURL, built from the
        // saved detail file.
        String page = shadowOf((WebView) d.findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h1>Klosterweg Engelberg</h1>"));
        assertTrue(page.contains("Offline gespeichert"));
        assertTrue(page.contains("Über die Engelsstaffeln zum Kloster Engelberg, mit Hörführung."));
    }

    /** A planner route comes from the phone itself; with no tile to be had the saving ends and says so. */
    @Test
    public void aRouteWhoseTilesCannotBeLoadedIsNotMarkedSaved() {
        DetailedTourOrPoi route = new DetailedTourOrPoi();
        route.setRoutingTour(true);
        // The routing flag and a locally chosen id mark this as a route made on the phone, not one
        // fetched from the server.
        route.setId("1765000000000");
        route.setTitle("Meine Runde");
        route.setType("tour");
        route.setLatitude(49.70);
        route.setLongitude(9.25);
        route.setGeometry("9.2500,49.7000 9.2600,49.7100");
        OAApi api = OAApi.instance(RuntimeEnvironment.getApplication());
        api.addToMerkzettel(route);
        // Stores the route's details locally, as the planner would, so the Merkzettel can list it.
        api.cacheDetailedGsonToInternalStorage(route.getId(), 0, route);
        // Port 1 on the loopback address gives the tile downloads no server to reach, so saving
        // must fail.
        System.setProperty("mirorix.server", "http://127.0.0.1:1");
        DetailListTabActivity list = openList(3);
        save(list, 0);
        assertEquals("Download fehlgeschlagen.", ShadowToast.getTextOfLatestToast());
        // The failed route must not be shown as saved offline.
        assertFalse(Screens.visibleTexts(list.getDetailList()).toString().contains("Offline gespeichert"));
    }

    @Test
    public void nothingCheckedSavesNothing() {
        DetailListTabActivity list = openList(1);
        // Enters saving mode and confirms without ticking any row.
        save(list);
        assertEquals("Sie haben keine Auswahl getroffen.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(list.getFilesDir(), "details-de-10001").exists());
        // No detail file and no Merkzettel file may be written when nothing was chosen.
        assertFalse(new File(list.getFilesDir(), "oids-merkzettel").exists());
    }
}
