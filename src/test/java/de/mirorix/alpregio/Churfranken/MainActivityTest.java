/*
 * Tests the main menu and its start-up work under Robolectric against the app's test server. It
 * covers the splash, the GPS question, the navigation rows and where each leads, the Service
 * submenu, the options and Mehr menus, the media download with its notifications, pause and
 * cancel, an operator-specific promo row and the category tree download. start() builds
 * MainActivity through the restore path and keeps the controller, so a test can later hand a
 * notification's intent to that same activity with newIntent. Dialogs, toasts, notifications and
 * started intents are read from shadows. press and pickMore idle the main looper so that the work
 * a click posts runs before the next check.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.utils.MyProgressDialog;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * The two media guide files the download fetches; tests compare each file on the card byte for
     * byte with what the server serves.
     */
    private static final String[] MEDIA = {
        "http://www.outdooractive.com/media/churfranken/audio/klosterweg.mp3",
        "http://www.outdooractive.com/media/churfranken/video/burgenweg.mp4"};

    private ContentServer server;
    private Application app;
    /**
     * Holds the controller of the most recent start(), which newIntent uses.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Two tests replace the AsyncTask executor, so it is reset after each test.
        ShadowPausedAsyncTask.reset();
    }

    /** The menu through the app's restore path (same initializeApp, no splash thread to wait for). */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        Ui.settle(300);
        return controller.get();
    }

    private SharedPreferences prefs() {
        // Mode 0 is private; the tests write the virgin key here and read DownloadPaused.
        return app.getSharedPreferences("ApplicationPreferences", 0);
    }

    /** A later start on a device with a mounted SD card that has room. */
    private void laterStartWithSdCard() {
        // With virgin false, the start asks about the media download in a dialog, while a first
        // run posts a notification instead.
        prefs().edit().putBoolean("virgin", false).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private static AlertDialog dialog() {
        // The latest alert dialog shown in this test, or null if there is none.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Idling the main looper runs the work the button posted before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is taken to be the row's title string.
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    private Intent clickRow(ListView list, String title) {
        // Clicks by position, so a title that is not in the list gives index -1; the started
        // intent is taken from the application's queue.
        list.performItemClick(null, rows(list).indexOf(title), 0);
        return shadowOf(app).getNextStartedActivity();
    }

    private static File sdFile(String url) throws Exception {
        // Files are named after their URL-encoded URL; URLEncoder writes a space as +, which is
        // turned into %20.
        return new File(new File(Environment.getExternalStorageDirectory(), "AlpRegio"),
                URLEncoder.encode(url, "utf-8").replace("+", "%20"));
    }

    private byte[] served(String url) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/" + url.substring(7)).openStream()) {
            return in.readAllBytes();
        }
    }

    private Notification notification(int textRes) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Matches on the notification's text; null when no posted notification has it.
            if (app.getString(textRes).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void startShowsTheSplashThenTheNavigationTitles() {
        // a system dialog takes the window's focus while the splash shows
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true)
                .windowFocusChanged(false).get();
        // While the splash shows, only the app name is visible.
        assertEquals(List.of(app.getString(R.string.app_name)), Screens.visibleTexts(a));
        // After 2000 ms the splash has given way to the navigation list of nine rows.
        Ui.settle(2000);
        assertEquals(List.of("Touren", "Sehenswertes", "Top-Tipps", "Merkzettel", "Karte", "Tourenplaner",
                "Notruf", "Rundwanderwege", "Service"), rows((ListView) a.findViewById(R.id.hauptliste)));
    }

    @Test
    public void gpsOffAsksToOpenTheSettingsOrShowsTheToast() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals(app.getString(R.string.gps_disabled_msg), message(dialog()));
        // Yes opens the location settings.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // A second start asks again; No leaves GPS off and shows a toast instead.
        start();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.gps_notactivated_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        ListView list = (ListView) start().findViewById(R.id.hauptliste);
        List<String> opened = new ArrayList<>();
        for (String title : rows(list)) {
            Intent i = clickRow(list, title);
            // One line per row: short class name, treeType, CASE (0 when absent) and the positions
            // array, or null when it is not set.
            opened.add(i.getComponent().getShortClassName() + " " + i.getStringExtra("treeType") + " "
                    + i.getIntExtra("CASE", 0) + " " + Arrays.toString(i.getIntArrayExtra("positions")));
        }
        // Rows map to screens in list order; for example, Merkzettel opens DetailListTabActivity
        // with POI and CASE 3, and Rundwanderwege opens the region filter with positions [0, 0].
        assertEquals(List.of(".SubMenuListActivity TOUR 1 null", ".SubMenuListActivity POI 1 null",
                ".SubMenuListActivity TOPTIP 2 null", ".DetailListTabActivity POI 3 null", ".MapsGroup null 0 null",
                ".TourPlanningActivity null 0 null", ".EmergencyCallActivity null 0 null",
                "de.mirorix.themenapp.RegionFilterActivity TOUR 1 [0, 0]", ".SubMenuListActivity POI 3 null"), opened);
    }

    /** Opens the "Service" submenu the way the app does and returns its list. */
    private SubMenuListActivity openSubmenu() {
        Intent intent = clickRow((ListView) start().findViewById(R.id.hauptliste), "Service");
        SubMenuListActivity sub = Robolectric.buildActivity(SubMenuListActivity.class, intent).setup().get();
        Ui.settle(300);
        return sub;
    }

    @Test
    public void submenuEntryListsItsChildrenWhichOpenTheirPages() {
        SubMenuListActivity sub = openSubmenu();
        ListView list = sub.getListView();
        assertEquals(List.of("Veranstaltungen", "Churfranken im Web", "Feedback"), rows(list));
        // The events row passes its feed URL to the screen it opens.
        assertEquals("feed://www.churfranken.de/veranstaltungen/rss.xml",
                clickRow(list, "Veranstaltungen").getStringExtra("url"));
        Intent web = clickRow(list, "Churfranken im Web");
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.churfranken.de/", web.getStringExtra("url"));
    }

    @Test
    public void feedbackOpensAMailToTheFeedbackRecipient() {
        Intent mail = clickRow(openSubmenu().getListView(), "Feedback");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@churfranken.de"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback für Churfranken", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private MenuItem optionsItem(MainActivity a, int titleRes) {
        // A fresh menu is filled by the activity's own onCreateOptionsMenu, and the item is found
        // by its title string; null when there is no such item.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(a.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void optionsMenuOpensTheOfflineSettings() {
        MainActivity a = start();
        a.onOptionsItemSelected(optionsItem(a, R.string.offline_settings));
        assertEquals(OfflineSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens "Mehr" and picks the entry with the given title. */
    private void pickMore(MainActivity a, String title) {
        a.onOptionsItemSelected(optionsItem(a, R.string.more));
        AlertDialog more = dialog();
        // The item is clicked by its position in the dialog's item list, then the looper is idled
        // so that the choice takes effect.
        shadowOf(more).clickOnItem(Arrays.asList(shadowOf(more).getItems()).indexOf(title));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreDialogOpensLegalNoticeAcknowledgementsLinksAndTheDownload() throws Exception {
        MainActivity a = start();
        a.onOptionsItemSelected(optionsItem(a, R.string.more));
        assertEquals(List.of("Audio- und Videoguide herunterladen", "Churfranken e.V.", "Danksagungen", "Impressum"),
                Arrays.stream(shadowOf(dialog()).getItems()).map(String::valueOf).sorted().toList());
        dialog().dismiss();

        for (String[] page : new String[][] {{"Impressum", "impressum.html"}, {"Danksagungen", "Acknowledgements.html"}}) {
            pickMore(a, page[0]);
            Intent intent = shadowOf(app).getNextStartedActivity();
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(page[0], ((TextView) web.findViewById(R.id.webViewTitle)).getText().toString());
            assertEquals("file:///android_asset/" + page[1],
                    shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            // Opening and closing the asset fails the test when the page file is not packaged.
            a.getAssets().open(page[1]).close();
        }
        pickMore(a, "Churfranken e.V.");
        assertEquals("http://www.churfranken.de/verein", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        pickMore(a, "Audio- und Videoguide herunterladen");
        // The download entry asks the same question as a later start.
        assertEquals(app.getString(R.string.download_audio_start_msg), message(dialog()));
    }

    @Test
    public void firstRunPostsTheDownloadNotificationWhoseTapAsks() {
        start();
        // A first run shows no question dialog; a notification offers the download instead.
        assertNull(dialog());
        Notification n = notification(R.string.download_now_msg);
        assertEquals(app.getString(R.string.additional_media_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Hands the notification's intent to the running activity, as a tap would, and the
        // question then appears.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.download_audio_start_msg), message(dialog()));
    }

    @Test
    public void laterStartAsksAndYesDownloadsEveryFileWithProgress() throws Exception {
        laterStartWithSdCard();
        start();
        assertEquals(app.getString(R.string.download_audio_start_msg), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        MyProgressDialog progress = (MyProgressDialog) ShadowDialog.getLatestDialog();
        // While the download runs, the progress dialog's positive button reads Pause.
        assertEquals("Pause", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Waits until any toast appears; the next line requires it to be the success toast.
        Ui.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.Download_erfolgreich_), ShadowToast.getTextOfLatestToast());
        // The last state left in the dialog is the second of two files at 100 %.
        assertEquals("Datei 2 von 2 wird heruntergeladen...", progress.getDialogMessage().getText().toString());
        assertEquals("100 %", progress.getPercentTextView().getText().toString());
        assertFalse(progress.isShowing());
        for (String url : MEDIA) {
            assertArrayEquals(served(url), Files.readAllBytes(sdFile(url).toPath()));
        }
    }

    @Test
    public void noStopsTheQuestionAndLaterShowsTheHint() {
        laterStartWithSdCard();
        start();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.download_next_chance_hint), ShadowToast.getTextOfLatestToast());

        // The next start asks again, and this time the neutral button is pressed.
        start();
        AlertDialog asked = dialog();
        assertTrue(asked.isShowing());
        press(asked, DialogInterface.BUTTON_NEUTRAL);

        start();
        // After the neutral answer a further start shows no new alert dialog, so the latest one is
        // still the earlier question.
        assertEquals(asked, dialog());
    }

    @Test
    public void pausePostsTheResumeNotificationWhoseTapResumes() throws Exception {
        laterStartWithSdCard();
        start();
        List<Runnable> queued = new ArrayList<>();
        // Runnables passed to the AsyncTask executor are queued here instead of run, so the
        // download task has not started when Pause is pressed.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // "Pause" while the task still waits for the executor
        // Running the queued runnable lets the task start after it has already been paused.
        queued.remove(0).run();
        // Puts the normal executor back so the resumed download runs.
        ShadowPausedAsyncTask.reset();
        Ui.settle(100);
        assertEquals(app.getString(R.string.Download_pausiert_), ShadowToast.getTextOfLatestToast());
        // The pause is recorded in the preferences as DownloadPaused = 1.
        assertEquals(1, prefs().getInt("DownloadPaused", 0));

        Notification n = notification(R.string.Download_unterbrochen___Jetzt_fortsetzen___);
        // Sends the resume notification's intent to the activity, which then resumes the download.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        // Waits until a different toast replaces the pause toast.
        Ui.settleUntil(() -> !ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.Download_pausiert_)));
        assertEquals(app.getString(R.string.Download_erfolgreich_), ShadowToast.getTextOfLatestToast());
        for (String url : MEDIA) {
            assertArrayEquals(served(url), Files.readAllBytes(sdFile(url).toPath()));
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        laterStartWithSdCard();
        start();
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE); // "Abbrechen"
        queued.remove(0).run();
        Ui.settle(100);
        assertEquals(app.getString(R.string.Download_abgebrochen_), ShadowToast.getTextOfLatestToast());
        // A cancel posts no resume notification and leaves the first file unwritten.
        assertNull(notification(R.string.Download_unterbrochen___Jetzt_fortsetzen___));
        assertFalse(sdFile(MEDIA[0]).exists());
    }

    @Test
    public void telekomSimShowsThePromoAndTheExclusiveEntry() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With this SIM operator code and name, the start shows the promo dialog and an extra menu
        // row.
        shadowOf(tm).setSimOperator("26201");
        shadowOf(tm).setSimOperatorName("Telekom.de");
        ListView list = (ListView) start().findViewById(R.id.hauptliste);
        assertEquals(app.getString(R.string.telekom_promo_message), message(dialog()));
        // The extra row is the tenth, after the nine standard rows.
        assertEquals("Exklusiv für Telekom-Kunden", rows(list).get(9));
        assertEquals("http://www.churfranken.de/exklusiv",
                clickRow(list, "Exklusiv für Telekom-Kunden").getStringExtra("url"));
    }

    @Test
    public void startDownloadsTheTreesAndACategorysObjectsArriveThroughOAApi() throws Exception {
        File tourFile = new File(app.getFilesDir(), "tourtree-full-de");
        File poiFile = new File(app.getFilesDir(), "poitree-full-de");
        start();
        // The start-up work writes both tree files; the wait ends when both exist, and the extra
        // settle lets any work after the writes finish.
        Ui.settleUntil(() -> tourFile.exists() && poiFile.exists());
        Ui.settle(200);
        // The test server records request paths; both the tour tree request and the POI tree
        // request must be among them.
        assertTrue(server.requests().containsAll(List.of(
                "/www.outdooractive.com/api/project/churfranken/category/tree/tour/pruned?lang=de&type=json&key=churfranken-app-key",
                "/www.outdooractive.com/api/project/churfranken/category/tree/poi/pruned?lang=de&type=json&key=churfranken-app-key")));
        String tours = new String(Files.readAllBytes(tourFile.toPath()), "UTF-8");
        String pois = new String(Files.readAllBytes(poiFile.toPath()), "UTF-8");
        assertTrue(tours, tours.contains("Rundwanderwege") && tours.contains("Radtouren"));
        assertTrue(pois, pois.contains("Weingüter"));

        OAApi api = OAApi.instance(app);
        String[] ids = api.createObjectsRequestString(0, 0, CatTree.TreeType.TOUR);
        List<String> titles = new ArrayList<>();
        // The first request string is fetched, and its objects must arrive as the two tours in
        // this order.
        for (TourOrPoi t : api.getFullDataGsonsFromWeb(ids[0], 1)) {
            titles.add(t.getTitle());
        }
        assertEquals(List.of("Rundweg zur Mildenburg", "Klosterweg Engelberg"), titles);
    }
}
