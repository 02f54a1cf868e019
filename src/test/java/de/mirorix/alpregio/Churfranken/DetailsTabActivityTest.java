/*
 * Drives the details screen under Robolectric against the app's test server. Each test opens
 * DetailsTabActivity with the extras the list screens pass and waits for the loading work with
 * Ui.settle. It then reads the results from shadows: the HTML loaded into the web views, started
 * intents, toasts, dialogs, media players, notifications and contacts operations. setUp must run
 * first: it starts the test app, binds LocalService to a service instance built here and mounts an
 * SD card with free space, which downloads and offline saving rely on. The helpers open,
 * switchTab, click, gpsFix and download each end with a settle, so later assertions see finished
 * asynchronous work.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import de.marcreichelt.android.RealViewSwitcher;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.utils.MediaPlayerView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class DetailsTabActivityTest {
    private Application app;
    /**
     * Kept so the proximity test can end this service with onDestroy and then check the GPS
     * interval that follows.
     */
    private LocalService service;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        app = RuntimeEnvironment.getApplication();
        // the device: a bound service answers with its binder, a mounted SD card with free space
        service = Robolectric.buildService(LocalService.class).create().get();
        // Any bindService call for LocalService now connects to this instance's binder, so the
        // activity and the test work with one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
                service.onBind(null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The card reports 100000 blocks in all, of which 50000 are free and 50000 available, so
        // it shows room for downloads.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void tourShowsPageGalleryProfileAndMap() throws Exception {
        DetailsTabActivity a = open("TOUR", "10001", "Rundweg zur Mildenburg");

        WebView page = (WebView) a.findViewById(R.id.detailsWebView);
        // getLastLoadDataWithBaseURL gives the page the activity last passed to
        // loadDataWithBaseURL; data is the HTML and baseUrl is the directory that relative names
        // resolve against.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Rundweg zur Mildenburg</h1>") && html.contains("hinauf zur Mildenburg.</p>"));
        assertTrue(html.contains("<td>leicht</td>") && html.contains("<td>1 Stunde 5 Minuten</td>"));
        // condition 2 of 6 stars, landscape 5 of 6
        assertTrue(html.contains("Kondition:</td><td>" + stars(2)));
        // stars(5) is five dark star images followed by one gray one, so the rating is checked
        // position by position and not only by count.
        assertTrue(html.contains("Landschaft:</td><td>" + stars(5)));
        assertTrue(html.contains("exposition_star_SW.gif") && !html.contains("exposition_star_NN.gif"));
        assertTrue(html.contains("Risikopotenzial: 1") && html.contains("Zuletzt ge&auml;ndert: 12.04.2026"));
        assertTrue(html.contains("<img class=\"preview\" src=\"cached-31001\""));
        String base = shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        // The preview is referenced by a relative name; resolved against the page's base URL it
        // must be a non-empty file, so the image was fetched and stored before the page was shown.
        assertTrue(new File(Uri.parse(base).getPath(), "cached-31001").length() > 0);

        // Bilder: one page per image of the server, swiping loads the next one
        switchTab(a, "bilder");
        RealViewSwitcher gallery = (RealViewSwitcher) a.findViewById(R.id.imageFlipper);
        // Two children, one page per gallery image; the caption counts them as (1/2) and (2/2).
        assertEquals(2, gallery.getChildCount());
        assertTrue(Screens.visibleTexts(a).contains("Blick von der Mildenburg (Churfranken e.V.) (1/2)"));
        assertNotNull(galleryImage(gallery, 0).getDrawable());
        // swipeLeft is a fast right-to-left fling; the 1500 ms settle gives the switcher's scroll
        // and the second image's load time to finish before the page index is checked.
        swipeLeft(gallery);
        Ui.settle(1500);
        assertEquals(1, gallery.getCurrentScreen());
        assertNotNull(galleryImage(gallery, 1).getDrawable());
        assertTrue(Screens.visibleTexts(a).contains("Schnatterloch (Churfranken e.V.) (2/2)"));

        // Profil: the elevation profile page with the profile image
        switchTab(a, "profile");
        String profile = shadowOf((WebView) a.findViewById(R.id.elevationProfileWebView))
                .getLastLoadDataWithBaseURL().data;
        assertTrue(profile.contains("<h1>Rundweg zur Mildenburg</h1>") && profile.contains("<td>160 m</td>")
                && profile.contains("<img src=\"cached-39001\" width=\"300\""));

        // Karte: the map group runs in the tab
        switchTab(a, "karteDetails");
        // The map tab hosts an embedded activity, looked up through the local activity manager by
        // the same tag the tab was switched with.
        assertTrue(a.getLocalActivityManager().getActivity("karteDetails") instanceof MapsGroup);
    }

    @Test
    public void poiMoreTabButtonsGiveTheirResults() throws Exception {
        // The fix is delivered before the screen opens, so the distance in the page is measured
        // from it.
        gpsFix(49.7000, 9.2500);
        DetailsTabActivity a = open("POI", "20006", "Weingut am Stadtturm");
        String html = shadowOf((WebView) a.findViewById(R.id.detailsWebView)).getLastLoadDataWithBaseURL().data;
        // With (?s) the .* also spans line breaks, so the whole page reduces to the text of the
        // distance paragraph. The fix and the POI are about 445 m apart north to south and 792 m
        // east to west, about 908 m in a straight line, which the page shows as 910 m.
        assertEquals("910 m", html.replaceAll("(?s).*<p class=\"distance\">(.*?)</p>.*", "$1"));
        assertTrue(html.contains("Hauptstraße 142<br />63897 Miltenberg"));
        assertTrue(html.contains("<a href=\"tel:00499371123456\">") && html.contains("Weinprobe 12 Euro"));
        assertTrue(html.contains("mailto:info@weingut-am-stadtturm.example"));
        assertTrue(html.contains("Quelle: <a href=\"http://www.churfranken.de/\">Churfranken e.V.</a>"));

        switchTab(a, "mehr");
        ViewGroup more = (ViewGroup) a.findViewById(R.id.detailsMehrTab);
        // List equality also checks the order of the buttons in the Mehr tab.
        assertEquals(List.of("Anfahrt planen", "Anfahrt mit Google Navigation", "Zum Merkzettel hinzufügen",
                "Offline speichern", "Anrufen", "E-Mail schreiben", "Zum Adressbuch hinzufügen"),
                Screens.visibleTexts(more));

        // click returns the next activity start and takes it off the queue, so each call sees only
        // the start its own button caused.
        Intent chooser = click(a, "Anfahrt planen");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the route intent; its URL carries the current fix as the start and the
        // POI's position as the destination.
        assertEquals("http://maps.google.com/maps?&saddr=49.7,9.25&daddr=49.704,9.261",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals("google.navigation:q=49.704,9.261", click(a, "Anfahrt mit Google Navigation").getDataString());
        Intent dial = click(a, "Anrufen");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: 00499371123456", dial.getDataString());
        Intent mail = (Intent) click(a, "E-Mail schreiben").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@weingut-am-stadtturm.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // bookmarks: the list file gets the object once, and loses it again
        click(a, "Zum Merkzettel hinzufügen");
        assertEquals("Das Objekt wurde zum Merkzettel hinzugefügt.", ShadowToast.getTextOfLatestToast());
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences even when the id ends the file: one entry gives two pieces, hence
        // 1.
        assertEquals(1, bookmarks().split("\"id\":\"20006\"", -1).length - 1);
        // After adding, the same button is found by its new label; removing the entry switches the
        // label back.
        click(a, "Vom Merkzettel entfernen");
        assertEquals("Das Objekt wurde vom Merkzettel entfernt.", ShadowToast.getTextOfLatestToast());
        assertFalse(bookmarks().contains("\"id\":\"20006\""));
        assertTrue(Screens.visibleTexts(more).contains("Zum Merkzettel hinzufügen"));

        // address book: one contact with the POI's name, numbers, mail and address
        click(a, "Zum Adressbuch hinzufügen");
        assertEquals("Kontakt gespeichert.", ShadowToast.getTextOfLatestToast());
        // contactValues flattens every contacts operation into key=value strings, so the assertion
        // can check fields without knowing which row holds them.
        List<String> contact = contactValues();
        assertTrue(contact.toString(), contact.contains("data1=Weingut am Stadtturm")
                && contact.contains("data1=00499371123456") && contact.contains("data1=info@weingut-am-stadtturm.example")
                && contact.contains("data4=Hauptstraße 142") && contact.contains("data7=Miltenberg"));

        // save offline: the notice, then the saving task with this one object
        click(a, "Offline speichern");
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("POIs werden mit dem entsprechenden Kartenausschnitt gespeichert und zum Merkzettel hinzugefügt."
                + " Die Karte benötigt unter Umständen sehr viel Speicherplatz.",
                shadowOf(notice).getMessage().toString());
        // Confirming the notice starts the saving task; the short settle lets its progress dialog
        // appear before it is read.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle(300);
        AlertDialog saving = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Screens.visibleTexts(saving.getWindow().getDecorView()).contains("Download des Inhalts"));
        // Abbrechen closes the dialog and stops the saving, which would hold up the next task
        saving.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.settle(0);
        assertFalse(saving.isShowing());
    }

    @Test
    public void mediaGuidePlaysAudioAfterDownloadAndOpensVideo() throws Exception {
        // the device's decoder: every file lasts 2:05
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates, so the test can count players
        // and read their state and data source.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        DetailsTabActivity a = open("POI", "20003", "Kloster Engelberg");
        assertEquals(View.VISIBLE, a.findViewById(R.id.detailsMediaPlayer).getVisibility());
        // The audio guide is not on the card yet, so opening the POI asks to download it;
        // download() confirms and waits for the success toast.
        download("Der Audiokommentar ist aktuell nicht auf Ihrem Gerät verfügbar. Soll dieser jetzt geladen werden?");
        File audio = new File(Environment.getExternalStorageDirectory(), "AlpRegio/"
                + "http%3A%2F%2Fwww.outdooractive.com%2Fmedia%2Fchurfranken%2Faudio%2Fklosterweg.mp3");
        assertTrue(audio.length() > 0);
        // The provider reports 125000 ms, which is 2 minutes 5 seconds, shown as 02:05.
        assertEquals("02:05", ((TextView) a.findViewById(R.id.audioPlayerTotalTextView)).getText().toString());
        Button play = (Button) a.findViewById(R.id.audioPlayerButtonPlay);
        play.performClick();
        // The play button toggles: after the first click its background is the pause image and the
        // one player has started on the downloaded file; the second click pauses that same player.
        assertEquals(R.drawable.btn_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(audio.getPath()), players.get(0).getDataSource());
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        // a dialog over the screen pauses it without stopping it: the player is kept
        a.onPause();
        a.onResume();
        // Still one player after pause and resume, so resuming did not create another one.
        assertEquals(1, players.size());

        DetailsTabActivity v = open("POI", "20004", "Burg Collenberg");
        download("Der Videokommentar ist aktuell nicht auf Ihrem Gerät verfügbar. Soll dieser jetzt geladen werden?");
        // the video guide has no player to seek in
        SeekBar seek = ((MediaPlayerView) v.findViewById(R.id.detailsMediaPlayer)).getSeekBar();
        // The seek listener is called directly, as a user drag would call it; the test only
        // requires this not to fail.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1000, true);
        v.findViewById(R.id.audioPlayerButtonPlay).performClick();
        // For video the play button starts VideoViewActivity with the remote URL instead of
        // playing in place.
        Intent video = shadowOf((Activity) v).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        String uri = "http://www.outdooractive.com/media/churfranken/video/burgenweg.mp4";
        assertEquals(uri, video.getStringExtra("VIDEO_URI"));
        VideoViewActivity shown = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // The video view plays from the test server: the expected path is the server property
        // followed by the URL's host and path without its scheme.
        assertEquals(System.getProperty("mirorix.server") + "/www.outdooractive.com/media/churfranken/video/burgenweg.mp4",
                shadowOf((VideoView) shown.findViewById(R.id.videoview)).getVideoPath());
    }

    @Test
    public void proximityNotificationOpensThePoiDetails() throws Exception {
        gpsFix(49.7000, 9.2500);
        open("TOUR", "10002", "Klosterweg Engelberg");
        open("TOUR", "10002", "Klosterweg Engelberg"); // a second client starts the alerts again
        gpsFix(49.7222, 9.2292); // about 30 m from Kloster Engelberg
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification, even though two clients started the alerts.
        assertEquals(1, posted.size());
        assertEquals("Kloster Engelberg", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notification's content intent, opened as the system would open it, must lead to the
        // POI's details.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        DetailsTabActivity poi = Robolectric.buildActivity(DetailsTabActivity.class, tap).setup().get();
        Ui.settle(2500);
        assertEquals("Kloster Engelberg", poi.getDetailsTabHeader().getText().toString());
        String html = shadowOf(poi.getDetailsWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Die Hörführung erklärt Kirche und Kloster."));
        // the distance from the latest fix, not from the first one
        assertEquals("27 m", html.replaceAll("(?s).*<p class=\"distance\">(.*?)</p>.*", "$1"));

        // the service ends: GPS goes back to the long interval
        service.onDestroy();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 300000 ms is five minutes; this is the interval of the first GPS request after the
        // service ends.
        assertEquals(300000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void loadFailureShowsConnectionErrorAndCloses() throws Exception {
        // Points the app at a loopback port where the connection fails, so every content request
        // errors.
        System.setProperty("mirorix.server", "http://127.0.0.1:1");
        DetailsTabActivity a = open("POI", "20001", "Mildenburg");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertEquals("Verbindungsfehler", shadowOf(error).getTitle().toString());
        // Confirming the error dialog finishes the details activity.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle(100);
        assertTrue(a.isFinishing());
        // a tour as well
        open("TOUR", "10001", "Rundweg zur Mildenburg");
        assertEquals("Verbindungsfehler", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    // --- helpers ---

    /** Opens the details screen as the list screens do (notes/jobs.md §5). */
    private DetailsTabActivity open(String treeType, String objectId, String headerText) {
        // The null topicUrl is cast so that putExtra picks the String overload and the extra is
        // present with a null value.
        Intent i = new Intent(app, DetailsTabActivity.class).putExtra("headerText", headerText)
                .putExtra("treeType", treeType).putExtra("objectId", objectId).putExtra("CASE", 1)
                .putExtra("topicUrl", (String) null);
        // setup runs create, start and resume and makes the activity visible; the 2500 ms settle
        // then lets the content load finish.
        DetailsTabActivity a = Robolectric.buildActivity(DetailsTabActivity.class, i).setup().get();
        Ui.settle(2500);
        return a;
    }

    private static void switchTab(DetailsTabActivity a, String tag) {
        // Tabs are switched by their tag; the settle gives the tab's content time to load.
        a.getTabHost().setCurrentTabByTag(tag);
        Ui.settle(2000);
    }

    /** A GPS fix of 10 m accuracy as the device delivers it (the app start has LocationManagement running). */
    private void gpsFix(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Calling instance() makes sure the app's location singleton exists before the fix is
        // simulated.
        LocationManagement.instance();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        Ui.settle(300);
    }

    private static Intent click(DetailsTabActivity a, String text) {
        ViewGroup more = (ViewGroup) a.findViewById(R.id.detailsMehrTab);
        // Every child of the Mehr tab is taken as a Button; the first one whose text matches
        // exactly is clicked.
        for (int i = 0; i < more.getChildCount(); i++) {
            Button b = (Button) more.getChildAt(i);
            if (b.getText().toString().equals(text)) {
                b.performClick();
                Ui.settle(300);
                // Null when the button started no activity, as for the bookmark and address-book
                // buttons.
                return shadowOf((Activity) a).getNextStartedActivity();
            }
        }
        throw new AssertionError("no button " + text);
    }

    private String bookmarks() throws Exception {
        // The bookmark list is read from the UTF-8 file in the app's private files directory.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "oids-merkzettel").toPath()), "UTF-8");
    }

    private List<String> contactValues() {
        List<String> out = new ArrayList<>();
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1"))};
        for (ContentProviderOperation op : shadowOf(app.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY)) {
            // With one known result, back references to index 0 resolve; the operation's values
            // are returned with those references filled in.
            ContentValues values = op.resolveValueBackReferences(rawContact, 1);
            for (String key : values.keySet()) {
                out.add(key + "=" + values.get(key));
            }
        }
        return out;
    }

    /** Answers the missing-file dialog with "Herunterladen" and waits for the download. */
    private static void download(String message) {
        // The missing-file question is the latest dialog, and its message tells the audio question
        // from the video one.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 2000 ms covers the download from the test server before the success toast is checked.
        Ui.settle(2000);
        assertEquals("Download erfolgreich.", ShadowToast.getTextOfLatestToast());
    }

    private static String stars(int dark) {
        StringBuilder s = new StringBuilder();
        // Six star slots: slots 1 up to dark are dark and the rest gray, so stars(2) is two dark
        // then four gray images.
        for (int i = 1; i <= 6; i++) {
            s.append("<img src=\"file:///android_asset/star_").append(i <= dark ? "dark" : "gray")
                    .append(".png\" alt=\"\" />");
        }
        return s.toString();
    }

    private static ImageView galleryImage(RealViewSwitcher gallery, int page) {
        // Each switcher page holds its own image view, so it is found inside that page's child.
        return (ImageView) gallery.getChildAt(page).findViewById(R.id.imageViewImageFlipper);
    }

    /** A quick finger movement from right to left. */
    private static void swipeLeft(View v) {
        // Down at x 300, a move to 200 after 20 ms and up at 60 after 40 ms: 240 px leftwards in
        // 40 ms, which the test expects to turn the gallery to the next page.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 200, 0));
    }
}
