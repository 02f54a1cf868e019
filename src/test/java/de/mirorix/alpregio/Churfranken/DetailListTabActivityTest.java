/*
 * Robolectric tests drive DetailListTabActivity the way a user reaches it: a main menu with a
 * simulated GPS fix, then a menu row, then a region filter button, whose started intent opens the
 * list. They check the screen and the request paths recorded by the ContentServer from
 * TestApp.start. The files oids-<lang>-<category> and lastmodified-<lang>-<category> in the app's
 * file dir are the cache the tests read and rewrite. Loads run in the background, so the tests
 * wait with Ui.settle or Ui.settleUntil before asserting.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.ads.AdView;
import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.magnitude.MagnitudePOI;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Nav;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.themenapp.RegionFilterActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class DetailListTabActivityTest {
    private static final String MILDENBURG = "Rundweg zur Mildenburg";
    private static final String ENGELBERG = "Klosterweg Engelberg";
    /**
     * Recorded requests start with the host as their first path segment, as in the thumbnail path
     * checked below.
     */
    private static final String API = "/www.outdooractive.com/api/project/churfranken";

    /**
     * requests() lists every recorded path in order, so tests take its size before an action and a
     * subList after it to see just that action's requests.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        // This is enabled before mainMenu simulates a GPS fix.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Real bitmap decoding: legacy graphics "decode" any missing file, so the web would never be asked. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstVisitShowsTheShippedListAndTheBackgroundUpdateStoresTheServersObjects() {
        int before = server.requests().size();
        // This position puts Mildenburg at 0 m and Engelberg at 3.6 km, as the second text lines
        // show.
        DetailListTabActivity list = open(listIntent(49.70, 9.25, R.id.selectButton)).get();

        // ApiCache/oids-de-1001 as shipped (sorted by title), no id list asked of the server
        assertEquals("Rundwanderwege", ((TextView) list.findViewById(R.id.tabsHeader)).getText().toString());
        // Title order puts "Klosterweg…" before "Rundweg…".
        assertEquals(List.of(ENGELBERG, MILDENBURG), rows(list, R.id.TextView01));
        assertEquals(List.of("1.6 km | 1 h | mittel\nEntfernung: 3.6 km", "1.8 km | 1:05 h | leicht\nEntfernung: 0 m"),
                rows(list, R.id.TextView02));
        // no date stored yet: the background update asks for every object and keeps them with its time
        File stamp = RuntimeEnvironment.getApplication().getFileStreamPath("lastmodified-de-1001");
        // The stamp is the last file the update writes, so once it exists the oids file can be
        // read.
        Ui.settleUntil(stamp::exists);
        assertTrue(read(stamp.toPath().resolveSibling("oids-de-1001").toFile()).contains(MILDENBURG));
        List<String> requests = server.requests().subList(before, server.requests().size());
        // No stamp existed before, so lastModifiedAfter is null and the server is asked for every
        // object.
        assertTrue(requests.toString(), requests.contains(API
                + "/category/1001/oois?lastModifiedAfter=null&display=verbose&key=churfranken-app-key&lang=de"));
        assertTrue(requests.stream().noneMatch(r -> r.contains("/category/1001/tours")));
        // thumbnails: the server's 120 px images replace the 64 px default icon
        Ui.settleUntil(() -> thumbWidths(list).equals(List.of(120, 120)));
        assertEquals(List.of(120, 120), thumbWidths(list));
        assertTrue(server.requests().contains("/www.outdooractive.com/img//120/120//31011/t"));
    }

    /** Mildenburg, first of the category, has empty audio and video lists: the update keeps it too. */
    @Test
    public void poiListsBackgroundUpdateTakesObjectsWithEmptyMediaLists() throws Exception {
        // Each Nav.open follows one menu row to the next screen; Nav.click then yields the intent
        // of the category row.
        Activity subs = Nav.open(Nav.open(mainMenu(49.70, 9.25), "Sehenswertes"), "Sehenswürdigkeiten");
        open(regionFilter(Nav.click(subs, "Burgen und Schlösser"), R.id.selectButton));
        File stamp = RuntimeEnvironment.getApplication().getFileStreamPath("lastmodified-de-2001");
        // settleUntil's result is asserted here, so a stamp that never appears fails the test
        // instead of passing silently.
        assertTrue(Ui.settleUntil(stamp::exists));
    }

    /** values-mcc999: a theme app whose menu entry "Wandern" is the topic menu://full/1000[sort=title]. */
    @Test
    @Config(qualifiers = "mcc999")
    public void aListThatShipsNothingLoadsTheIdListThenTheObjectsFromTheServer() {
        int before = server.requests().size();
        DetailListTabActivity list = open(listIntent(49.70, 9.25, "Wandern", R.id.selectButton)).get();

        ListView rows = list.findViewById(R.id.detailList);
        List<String> titles = new ArrayList<>();
        // This reads the adapter rather than the child views, so rows that were never laid out are
        // counted as well.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((TourOrPoi) rows.getAdapter().getItem(i)).getTitle());
        }
        // in the order of the server's id list (a web load is not sorted)
        assertEquals(List.of(MILDENBURG, ENGELBERG, "Fränkischer Rotwein Wanderweg", "Burgenweg"), titles);
        // The leading newline lets indexOf("\n/…") match only at the start of a request path.
        String asked = "\n" + String.join("\n", server.requests().subList(before, server.requests().size()));
        int ids = asked.indexOf("\n/www.outdooractive.com/api/category/1000?key=churfranken-app-key&sort=title");
        // The objects request must come after the id list request, since its ids 10001 to 10004
        // come from that list.
        assertTrue(asked, ids >= 0 && asked.indexOf("\n/www.outdooractive.com/api/oois/10001,10002,10003,10004?display=verbose") > ids);
        assertTrue(read(RuntimeEnvironment.getApplication().getFileStreamPath("oids-de-1000")).contains(ENGELBERG));
    }

    @Test
    public void secondVisitShowsTheCacheAndTheBackgroundUpdateRefreshesIt() throws Exception {
        Intent intent = listIntent(49.70, 9.25, R.id.selectButton);
        // The first visit fills the cache that is edited below.
        open(intent);
        // the cache as an earlier visit left it, before the server changed the tour
        File oids = RuntimeEnvironment.getApplication().getFileStreamPath("oids-de-1001");
        Path stamp = oids.toPath().resolveSibling("lastmodified-de-1001");
        Ui.settleUntil(() -> Files.exists(stamp));   // written after the first visit's update
        // Renaming the cached title shows whether a later screen comes from the cache or from the
        // server.
        Files.writeString(oids.toPath(), Files.readString(oids.toPath()).replace(MILDENBURG, "Alter Titel"));
        // The stored 1767225600.000000 seconds must reach the server as 1767225600000
        // milliseconds, as the next check expects.
        Files.writeString(stamp, "{\"lastmodified\":\"1767225600.000000\"}");
        int before = server.requests().size();

        // The renamed cache is shown at once and sorted by title, so "Alter Titel" comes before
        // "Klosterweg Engelberg".
        assertEquals(List.of("Alter Titel", ENGELBERG), rows(open(intent).get(), R.id.TextView01));
        List<String> requests = server.requests().subList(before, server.requests().size());
        assertTrue(requests.toString(), requests.contains(API
                + "/category/1001/oois?lastModifiedAfter=1767225600000&display=verbose&key=churfranken-app-key&lang=de"));
        assertTrue(requests.stream().noneMatch(r -> r.contains("/tours?")));

        // The background update rewrote the cache with the server's title; only a later visit
        // shows that.
        Ui.settleUntil(() -> read(oids).contains(MILDENBURG));
        assertEquals(List.of(ENGELBERG, MILDENBURG), rows(open(intent).get(), R.id.TextView01));
    }

    @Test
    public void tabsOrderByTitleDistanceAndDuration() {
        DetailListTabActivity list = open(listIntent(49.70, 9.25, R.id.selectButton)).get();

        // The trailing comments give the values each tab sorts by.
        assertEquals(List.of(MILDENBURG, ENGELBERG), showTab(list, "entfernung"));   // 0 m, 3.6 km
        assertEquals(List.of(ENGELBERG, MILDENBURG), showTab(list, "alphabetisch"));
        // Going back to distance after the title tab checks that the order is built again for each
        // tab.
        assertEquals(List.of(MILDENBURG, ENGELBERG), showTab(list, "entfernung"));
        // The durations 1 h and 1:05 h are 60 and 65 minutes, so Engelberg comes first.
        assertEquals(List.of(ENGELBERG, MILDENBURG), showTab(list, "dauer"));        // 60 min, 65 min
    }

    @Test
    public void mapTabHostsTheMapsAndArTabShowsTheListsObjects() {
        DetailListTabActivity list = open(listIntent(49.70, 9.25, R.id.selectButton)).get();

        list.getTabhostDetailList().setCurrentTabByTag("karteListe");
        Ui.settle(500);
        // Each tab runs its own activity in the tab host's LocalActivityManager, looked up by the
        // tab's tag.
        assertTrue(list.getLocalActivityManager().getActivity("karteListe") instanceof MapsGroup);

        list.getTabhostDetailList().setCurrentTabByTag("augmentedReality");
        Ui.settle(500);
        Activity ar = list.getLocalActivityManager().getActivity("augmentedReality");
        assertTrue(ar instanceof MagnitudeActivity);
        List<String> names = new ArrayList<>();
        // The names come from the MagnitudePOI views in the AR activity's view tree, in tree
        // order.
        collectPois(ar.getWindow().getDecorView(), names);
        assertEquals(List.of(ENGELBERG, MILDENBURG), names);
        // The tab bar is hidden while the AR tab is shown.
        assertEquals(View.GONE, list.getTabhostDetailList().getTabWidget().getVisibility());
    }

    @Test
    public void searchForAWordOfOneTitleKeepsJustThatObject() {
        // The controller is kept because newIntent must reach the same singleTop instance.
        ActivityController<DetailListTabActivity> c = open(listIntent(49.70, 9.25, R.id.selectButton));
        DetailListTabActivity list = c.get();
        TextView header = list.findViewById(R.id.tabsHeader);
        ViewGroup close = list.findViewById(R.id.searchCloseButton);
        // This holds the unfiltered rows, which later checks compare against after a search is
        // closed or fails.
        List<String> all = rows(list, R.id.TextView01);

        // "Suchen" opens the search dialog, which hands the query back to this singleTop activity
        clickMenu(list, "Suchen");
        // Lower case, a trailing blank and the partial word "kloster" still find the one title.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "kloster engelberg "));
        // The close button only becomes visible once the search result is shown.
        Ui.settleUntil(() -> close.getVisibility() == View.VISIBLE);
        assertEquals(List.of(ENGELBERG), rows(list, R.id.TextView01));
        assertEquals("Suche nach „kloster engelberg”", header.getText().toString());

        // The click goes to the close button's first child, as in the bookmark edit button below.
        close.getChildAt(0).performClick();
        Ui.settle(200);
        assertEquals(all, rows(list, R.id.TextView01));
        assertEquals("Rundwanderwege", header.getText().toString());

        // "Wein" matches neither title in this list.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Wein"));
        // ProgressDialog is itself an AlertDialog, so the wait skips a progress dialog and stops
        // at the result dialog.
        Ui.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(List.of("Kein Ergebnis", "Die Suche war leider erfolglos.", "Ok"), dialogTexts());
        // A failed search leaves the previous rows untouched.
        assertEquals(all, rows(list, R.id.TextView01));
    }

    @Test
    public void bookmarksAddedByLongClickAreListedAndRemovedThere() {
        MainActivity main = mainMenu(49.70, 9.25);
        // The list is reached from this same main menu, which later opens the bookmarks.
        DetailListTabActivity list = open(regionFilter(Nav.click(main, "Rundwanderwege"), R.id.selectButton)).get();
        // Both rows are bookmarked; each long click asks first and only "Ja" adds the object.
        for (int row = 0; row < 2; row++) {
            longClick(list, row);
            assertEquals(List.of("Wollen Sie das Objekt zum Merkzettel hinzufügen?", "Ja", "Nein"), dialogTexts());
            answer(DialogInterface.BUTTON_POSITIVE);
        }

        Intent memos = Nav.click(main, "Merkzettel");
        DetailListTabActivity bookmarks = open(memos).get();
        // The bookmarks list is also shown in title order.
        assertEquals(List.of(ENGELBERG, MILDENBURG), rows(bookmarks, R.id.TextView01));
        longClick(bookmarks, 0);
        assertEquals(List.of("Wollen Sie das Objekt vom Merkzettel entfernen?", "Ja", "Nein"), dialogTexts());
        answer(DialogInterface.BUTTON_POSITIVE);
        Ui.settle(200);
        assertEquals(List.of(MILDENBURG), rows(bookmarks, R.id.TextView01));

        // Edit mode gives each row a delete button; Button01's first child removes that row
        // without asking.
        clickMenu(bookmarks, "Merkzettel bearbeiten");
        Ui.settle(200);
        ListView rows = bookmarks.findViewById(R.id.detailList);
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.Button01)).getChildAt(0).performClick();
        Ui.settle(200);
        // Removing the last bookmark leaves the adapter empty, and the activity shows the empty
        // message and finishes once it is confirmed.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals("Ihr Merkzettel ist leer", dialogTexts().get(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(bookmarks.isFinishing());

        // Opening the bookmarks again shows the empty message at once, so the removals were kept.
        open(memos);
        assertEquals("Ihr Merkzettel ist leer", dialogTexts().get(0));
    }

    @Test
    public void itemClickOpensTheObjectsDetails() {
        DetailListTabActivity list = open(listIntent(49.70, 9.25, R.id.selectButton)).get();
        ListView rows = list.findViewById(R.id.detailList);
        // Row 1 in title order is Mildenburg, with object id 10001.
        rows.performItemClick(rows.getChildAt(1), 1, 1);

        Intent details = shadow(list).getNextStartedActivity();
        assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("10001", details.getStringExtra("objectId"));
        assertEquals(MILDENBURG, details.getStringExtra("headerText"));
        assertEquals("TOUR", details.getStringExtra("treeType"));
        // The default value is 0, so this fails when CASE is missing.
        assertEquals(1, details.getIntExtra("CASE", 0));
    }

    /** The theme topic "Wandern" (values-mcc999) ships no list, so only the server can fill it. */
    @Test
    @Config(qualifiers = "mcc999")
    public void emptyListsEndWithConnectionErrorOrNoResult() throws Exception {
        Intent intent = listIntent(49.70, 9.25, "Wandern", R.id.selectButton);
        System.setProperty("mirorix.server", "http://127.0.0.1:1");   // nothing answers
        DetailListTabActivity list = open(intent).get();
        // An unreachable server ends a list that has no shipped data with a connection error
        // dialog.
        assertEquals("Verbindungsfehler", dialogTexts().get(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());

        // a position outside every region: the region filter's GPS button passes no region
        TestApp.start();
        list = open(listIntent(48.21, 16.37, "Wandern", R.id.GpsButton)).get();
        assertEquals("Kein Ergebnis", dialogTexts().get(0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }

    @Test
    public void adBannerIsRequestedOnlyWithoutPromoSim() {
        DetailListTabActivity list = open(listIntent(49.70, 9.25, R.id.selectButton)).get();
        // the stand-in's placeholder ad arrives: the banner goes under the list, which makes room for it
        AdView ad = ReflectionHelpers.getField(list, "adView");
        assertSame(ad, ((LinearLayout) list.findViewById(R.id.detailListAdViewLayout)).getChildAt(0));
        // A positive bottom margin is the room made under the list for the banner.
        assertTrue(((ViewGroup.MarginLayoutParams) list.findViewById(R.id.detailList).getLayoutParams()).bottomMargin > 0);

        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // With this SIM operator set, the next list must create no banner, so adView stays null.
        shadowOf(phone).setSimOperator("26201");
        shadowOf(phone).setSimOperatorName("Telekom");
        assertNull(ReflectionHelpers.getField(open(listIntent(49.70, 9.25, R.id.selectButton)).get(), "adView"));
    }

    // --- the way there: main menu, region filter, list ---

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The main menu as after a recreation (the timed splash is skipped), with a GPS fix. */
    private static MainActivity mainMenu(double lat, double lon) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create(new Bundle()).start().resume()
                .visible().get();
        // The fix is fresh (current time) and accurate to 10 m.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        // This gives the location update time to reach the main menu before the caller clicks a
        // row.
        Ui.settle(200);
        return main;
    }

    private static Intent regionFilter(Intent intent, int button) {
        RegionFilterActivity filter = Robolectric.buildActivity(RegionFilterActivity.class, intent).setup().get();
        Spinner regions = filter.findViewById(R.id.spinnerRegions);
        // The region spinner is filled asynchronously, and the buttons are only pressed once a
        // region is selected.
        Ui.settleUntil(() -> regions.getSelectedItem() != null);
        filter.findViewById(button).performClick();
        // The filter's intent is returned instead of launched, so the caller decides how the list
        // is opened.
        return shadowOf(filter).getNextStartedActivity();
    }

    private static Intent listIntent(double lat, double lon, int button) {
        // "Rundwanderwege" is the row used by most tests; its category is 1001.
        return listIntent(lat, lon, "Rundwanderwege", button);
    }

    /** A main menu row, then the region filter's button: the intent of the list. */
    private static Intent listIntent(double lat, double lon, String row, int button) {
        return regionFilter(Nav.click(mainMenu(lat, lon), row), button);
    }

    private static ActivityController<DetailListTabActivity> open(Intent intent) {
        // setup runs create, start, resume and visible in that order.
        ActivityController<DetailListTabActivity> c = Robolectric.buildActivity(DetailListTabActivity.class, intent)
                .setup();
        View progress = c.get().findViewById(R.id.progressBarDetailList);
        // The hidden progress bar marks the end of the load; the extra 200 ms lets the rows be
        // laid out.
        Ui.settleUntil(() -> progress.getVisibility() != View.VISIBLE);
        Ui.settle(200);
        return c;
    }

    // --- what the user does and sees ---

    private static List<String> rows(DetailListTabActivity list, int textId) {
        ListView lv = list.findViewById(R.id.detailList);
        List<String> out = new ArrayList<>();
        // Only laid-out child views are read, so rows off the screen are not included.
        for (int i = 0; i < lv.getChildCount(); i++) {
            out.add(((TextView) lv.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    private static List<Integer> thumbWidths(DetailListTabActivity list) {
        ListView lv = list.findViewById(R.id.detailList);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            ImageView thumb = lv.getChildAt(i).findViewById(R.id.ImageView01);
            // The cast holds only while the thumbnail is a BitmapDrawable; both the default icon
            // and the server images are read this way.
            out.add(((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        }
        return out;
    }

    private static List<String> showTab(DetailListTabActivity list, String tag) {
        // Each tag selects one sort tab; the 200 ms let the list redraw in the new order.
        list.getTabhostDetailList().setCurrentTabByTag(tag);
        Ui.settle(200);
        return rows(list, R.id.TextView01);
    }

    private static void longClick(DetailListTabActivity list, int row) {
        ListView lv = list.findViewById(R.id.detailList);
        // The listener is called directly with the row's view, position and id, which stands in
        // for a touch.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, row);
        Ui.settle(100);
    }

    /**
     * The walk goes depth first and adds names in the order the views appear in the tree.
     */
    private static void collectPois(View v, List<String> names) {
        if (v instanceof MagnitudePOI) {
            names.add(((MagnitudePOI) v).getName());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectPois(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    /** Opens the options menu and selects the item with this title. */
    private static void clickMenu(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Both calls are needed, because items may be added or changed in onPrepareOptionsMenu as
        // well.
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                a.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing title fails the test instead of passing silently.
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> dialogTexts() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // This fails when no dialog was ever shown or the latest one is already closed.
        assertTrue(d != null && d.isShowing());
        return Screens.visibleTexts(d.getWindow().getDecorView());
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The short settle lets the click's follow-up, such as finishing or refreshing, take
        // effect.
        Ui.settle(100);
    }

    private static ShadowActivity shadow(Activity a) {
        return Shadow.extract(a);   // shadowOf(TabActivity) would cast to ShadowTabActivity
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // An unreadable file reads as an empty string, so the contains checks fail rather than
            // throw.
            return "";
        }
    }

}
