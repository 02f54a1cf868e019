/*
 * Checks the offline settings screen opened from the main menu. Its four summaries, for SD maps,
 * SD images, phone content and phone images, must match the bytes on disk, and its delete button
 * must empty them. Deletion must keep the bookmark-id and last-modified files but clear the
 * save-offline set and two download preferences. Without an SD card, the screen must say so.
 * `write` plants zero-filled files, `removable` sums the bytes the phone summaries are expected to
 * count, and `sizes` reads the four texts.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MenuItem;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.utils.MyProgressDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class OfflineSettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    /** Main menu, options "Offline-Einstellungen". */
    private static OfflineSettingsActivity openSettings(MainActivity main) {
        // The menu is filled by the activity itself. The loop keeps the last item titled
        // "Offline-Einstellungen", and if there is none, `item` stays null.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Offline-Einstellungen".equals(menu.getItem(i).getTitle().toString())) {
                item = menu.getItem(i);
            }
        }
        main.onOptionsItemSelected(item);
        // The intent started by the menu selection becomes the settings activity's start intent.
        Intent next = ((ShadowActivity) Shadow.extract(main)).getNextStartedActivity();
        OfflineSettingsActivity a = Robolectric.buildActivity(OfflineSettingsActivity.class, next).setup().get();
        Ui.settle(500);
        return a;
    }

    private static MainActivity startApp() {
        return TestApp.startMainActivity();
    }

    private static void write(File f, int bytes) throws IOException {
        // Parent directories are created first so the stream can open; the file holds the given
        // number of zero bytes.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }

    /** Bytes of the files in dir whose names hold neither "oids" nor "lastmodified". */
    private static long removable(File dir) {
        long sum = 0;
        for (File f : dir.listFiles()) {
            // Descends into subdirectories. Files named with "oids" or "lastmodified" are left out
            // because deletion keeps them.
            if (f.isDirectory()) {
                sum += removable(f);
            } else if (!f.getName().contains("oids") && !f.getName().contains("lastmodified")) {
                sum += f.length();
            }
        }
        return sum;
    }

    private static List<String> sizes(OfflineSettingsActivity a) {
        // The texts come in a fixed order (SD maps, SD images, phone content, phone images), each
        // in its list form "[...]".
        return List.of(Screens.visibleTexts(a.findViewById(R.id.offlineSettingsSDMaps)).toString(),
                Screens.visibleTexts(a.findViewById(R.id.offlineSettingsSDImages)).toString(),
                Screens.visibleTexts(a.findViewById(R.id.offlineSettingsPhoneContent)).toString(),
                Screens.visibleTexts(a.findViewById(R.id.offlineSettingsPhoneImages)).toString());
    }

    @Test
    public void showsSizesOfOfflineDataAndDeleteRemovesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startApp();
        // what saving offline leaves behind
        File sd = Environment.getExternalStorageDirectory();
        // Expected sizes: maps 30 KB. SD images are 15 + 5 = 20 KB. The two 1 MB files in the
        // files dir are excluded by `removable`.
        write(new File(sd, "osmdroid/offline_tiles.sqlite"), 30 * 1024);
        write(new File(sd, "AlpRegio/cachedForGallery-31001"), 15 * 1024);
        write(new File(sd, "AlpRegio/cached-31001"), 5 * 1024);
        write(new File(main.getFilesDir(), "details-de-10001"), 4000);
        write(new File(main.getFilesDir(), "oids-merkzettel"), 1 << 20);
        write(new File(main.getFilesDir(), "lastmodified-de-1001"), 1 << 20);
        write(new File(main.getCacheDir(), "icon-1001"), 700);
        // Creates the save-offline set, which must be gone after the delete.
        OAApi.instance(main).addToSaveOfflineSet("10001");
        SharedPreferences prefs = main.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
        // Sets both preferences so the test can check that deletion removes them.
        prefs.edit().putBoolean("DontAskAgain", true).putInt("DownloadPaused", 1).commit();

        OfflineSettingsActivity settings = openSettings(main);
        assertEquals(List.of("[Offline-Karten belegen 30.0 KB Speicherplatz.]",
                "[Bilder und Medieninhalte belegen 20.0 KB Speicherplatz.]",
                "[Inhalte belegen " + MyProgressDialog.bytesToString(removable(main.getFilesDir())) + " Speicherplatz.]",
                "[Bilder belegen " + MyProgressDialog.bytesToString(removable(main.getCacheDir())) + " Speicherplatz.]"),
                sizes(settings));

        // The delete button; afterwards every summary must read 0 Byte.
        settings.findViewById(R.id.offlineSettingsButton01).performClick();
        Ui.settle(500);
        assertEquals(List.of("[Offline-Karten belegen 0 Byte Speicherplatz.]",
                "[Bilder und Medieninhalte belegen 0 Byte Speicherplatz.]", "[Inhalte belegen 0 Byte Speicherplatz.]",
                "[Bilder belegen 0 Byte Speicherplatz.]"), sizes(settings));
        // The directories themselves stay, but must be empty; `list()` on a missing directory
        // would return null and fail here.
        assertEquals(List.of(), List.of(new File(sd, "osmdroid").list()));
        assertEquals(List.of(), List.of(new File(sd, "AlpRegio").list()));
        assertFalse(new File(main.getFilesDir(), "details-de-10001").exists());
        assertFalse(new File(main.getFilesDir(), "saveOfflineSet").exists());
        // Bookmark ids and last-modified stamps survive the delete.
        assertTrue(new File(main.getFilesDir(), "oids-merkzettel").exists());
        assertTrue(new File(main.getFilesDir(), "lastmodified-de-1001").exists());
        assertFalse(prefs.contains("DontAskAgain") || prefs.contains("DownloadPaused"));
    }

    @Test
    public void withoutExternalStorageSaysSo() {
        // With storage removed, the maps line reports that no SD card was found and the SD images
        // line shows no text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        OfflineSettingsActivity settings = openSettings(startApp());
        assertEquals("[Keine SD-Karte gefunden.]", sizes(settings).get(0));
        assertEquals("[]", sizes(settings).get(1));
    }
}
