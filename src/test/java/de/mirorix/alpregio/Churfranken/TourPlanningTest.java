/*
 * Covers the tour planner, the waypoint screen, routing on the map and saving a route, all under
 * Robolectric with the real activities. setUp swaps the location binder for a proxy that answers
 * forward geocoding from places(). It also routes every AsyncTask through one serial executor,
 * after answerReverseGeocoding has primed the task's ShadowGeocoder. tearDown restores both the
 * binder and the executor. The planner is kept in an ActivityController; openRow, map and search
 * start the other screens from it, and back() pauses and resumes it as if the user returned. Route
 * lengths are checked against serverRoute, which asks the same routing URL per pair of waypoints
 * and sums the answers.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.*;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.*;
import android.view.*;
import android.widget.*;
import de.mirorix.maputils.OSMDragNDropItemizedOverlay;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.server.ContentServer;
import de.mirorix.test.*;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Tour planner (J31), one waypoint (J32), routing on the map (J25), saving the route (J26). */
@RunWith(AppTestRunner.class)
public class TourPlanningTest {
    /**
     * The content server TestApp.start returns; serverRoute builds its routing URLs from its base
     * URL.
     */
    private ContentServer server;
    /**
     * The real location service, kept so that the proxy can delegate to it and tearDown can put it
     * back.
     */
    private ILocationManager locationService;
    private LocationManager locationManager;
    private ActivityController<TourPlanningActivity> planner;
    /**
     * A single thread, so background tasks run one after another in the order they are submitted.
     */
    private ExecutorService serial;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        MapsGroup.CURRENT_MAP = null;
        // The device's geocoder: the location service searches names; reverse geocoding is
        // Robolectric's ShadowGeocoder of the Geocoder a task holds, answered before the task runs.
        locationService = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
        // Every call except forwardGeocode goes to the real service. forwardGeocode hands the
        // callback the list places() builds for the searched name, and returns nothing.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, (ILocationManager) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("forwardGeocode")) {
                        return method.invoke(locationService, args);
                    }
                    ((IGeocodeCallback) args[1]).onResults(places(((ForwardGeocodeRequest) args[0]).getLocationName()));
                    return null;
                }));
        serial = Executors.newSingleThreadExecutor();
        // Runs before each AsyncTask is queued, so the Geocoder inside the task already has its
        // reverse answer by the time the task runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            answerReverseGeocoding(task);
            serial.execute(task);
        });
        // Taken after the binder swap, and given an enabled GPS provider so the tests can simulate
        // fixes.
        locationManager = (LocationManager) MyApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Put back, because the binder registry and the AsyncTask executor override would
        // otherwise carry into the next test.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, locationService);
        ShadowPausedAsyncTask.reset();
        serial.shutdown();
    }

    /** J26 after J32 (address, current position), J25 (long press) and J31 (reorder): the whole walk. */
    @Test
    public void threeWaypointsGiveTheServersRouteAndTheSavedTourKeepsIt() throws Exception {
        ListView list = planner().findViewById(R.id.sortableDnDListView);
        // "Miltenberg" yields two places, so a pick dialog opens; item 1 is Bahnhof, which becomes
        // waypoint A.
        Activity sub = search(openRow(0), "Miltenberg");
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wegpunkt auswählen", shadowOf(pick).getTitle());
        shadowOf(pick).clickOnItem(1);
        assertTrue(sub.isFinishing());

        back();
        sub = openRow(1);
        sub.findViewById(R.id.tourPlanningSubLocationOption).performClick();
        // While it waits for a fix, the waypoint screen shows only this progress text.
        assertEquals(List.of("GPS wird abgefragt..."), Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.6480);
        fix.setLongitude(9.2650);
        shadowOf(locationManager).simulateLocation(fix);
        // The simulated fix at these coordinates becomes waypoint B, "Aktuelle Position".
        Ui.settle(100);
        assertTrue(sub.isFinishing());
        assertEquals(List.of("A", "Bahnhof, Deutschland", "B", "Aktuelle Position", "C",
                "Ort, Adresse oder Klick in die Karte"), Screens.visibleTexts(back().findViewById(R.id.sortableDnDListView)));

        MapsGroup maps = map();
        ShadowDialog.getLatestDialog().findViewById(R.id.routing_info_dialog_button).performClick();
        OpenStreetMap osm = maps.getOpenStreetMapActivity();
        // A long press of 800 ms at (60, 350) adds waypoint C; its name comes from the reverse
        // geocoding answer primed in setUp, "Waldweg".
        touch(osm.getOSMMapView(), 60, 350, 60, 350, 800);
        RoutingContainer route = RoutingContainer.instance();
        assertEquals(3, route.getItemsSize());
        // Summed over the segments A→B and B→C, for comparison with the distance shown on the map.
        double[] abc = serverRoute();
        assertTrue(Screens.visibleTexts(osm).contains("Strecke: " + km(abc[0])));

        back();
        // Row 2 (C) is dropped onto row 0, so the order becomes C, A, B, and the first two rows
        // read Waldweg and then Bahnhof.
        drag(list, 2, 0);
        assertEquals(List.of("A", "Waldweg, Deutschland", "B", "Bahnhof, Deutschland"), Screens.visibleTexts(list).subList(0, 4));
        double[] cab = serverRoute();
        // With the new order the server's route must differ from the old one by more than 100 m;
        // this shows the route was actually requested again.
        assertTrue(Math.abs(cab[0] - abc[0]) > 100);

        back().findViewById(R.id.buttonSave).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.routing_save_dialog_btn_save).performClick();
        assertEquals("Bitte geben Sie einen Titel ein.", ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.routing_save_dialog_edittext)).setText("Meine Runde");
        save.findViewById(R.id.routing_save_dialog_btn_save).performClick();
        // Saving runs in the background; the toast only appears after settling.
        Ui.settle(1500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Route gespeichert"));

        // Opens the bookmarks list fresh from the main menu, as a user would after saving.
        Activity bookmarks = Robolectric.buildActivity(DetailListTabActivity.class, fromMainMenu("Merkzettel")).setup().get();
        Ui.settle(1000);
        List<String> texts = Screens.visibleTexts(bookmarks);
        assertTrue(texts.get(texts.indexOf("Meine Runde") + 1).startsWith(km(cab[0]) + " | "));
        OAApi api = OAApi.instance(bookmarks);
        DetailedTourOrPoi details = api.receiveDetailedGsonFromInternalStorage(api.recieveMerkzettelListElements().get(0).getId());
        assertEquals(cab[0], details.getLength(), 0.001);
        // The stored time is in whole minutes, the summed seconds divided by 60 and truncated; for
        // example 3725 s give 62.
        assertEquals((int) (cab[1] / 60), details.getTime());
        assertEquals(22, details.getGeometry().split(" ").length);
    }

    /** J31: network toggles, a row dragged onto the trash can, one deleted by long click, Verwerfen. */
    @Test
    public void plannerDeletesByTrashCanAndLongClickAndDiscards() throws Exception {
        // Preloads three waypoints: Engelplatz and Bahnhof from the Miltenberg result, and
        // Waldweg.
        RoutingContainer.instance().getItems().addAll(places("Miltenberg"));
        RoutingContainer.instance().addItem(place("Waldweg", 49.6600, 9.2300));
        TourPlanningActivity p = planner();
        ViewGroup networks = p.findViewById(R.id.tourPlanningNetworkSelectors);
        TextView hint = p.findViewById(R.id.tourPlanningNetworkHint);
        assertEquals(4, networks.getChildCount());
        assertEquals("Wandern", hint.getText().toString());
        ((ViewGroup) networks.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("Radfahren", hint.getText().toString());

        ListView list = p.findViewById(R.id.sortableDnDListView);
        // Row 1 (Bahnhof) is dropped onto the trash can, leaving Engelplatz and then Waldweg.
        drag(list, 1, -1);
        assertEquals(List.of("A", "Engelplatz, Deutschland", "B", "Waldweg, Deutschland"), Screens.visibleTexts(list).subList(0, 4));
        // The long click is sent through the listener directly, for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Bearbeiten, Löschen]", List.of(shadowOf(options).getItems()).toString());
        // Item 1 is Löschen, so Engelplatz goes and Waldweg becomes A.
        shadowOf(options).clickOnItem(1);
        Ui.settle(100);
        assertEquals("Waldweg, Deutschland", Screens.visibleTexts(list).get(1));
        // With one waypoint left, the save button is disabled.
        assertFalse(p.findViewById(R.id.buttonSave).isEnabled());
        p.findViewById(R.id.buttonDontSave).performClick();
        assertEquals(0, RoutingContainer.instance().getItemsSize());
    }

    /** J32: an existing waypoint shown and deleted; no search result, GPS off: their toasts. */
    @Test
    public void waypointScreenTellsNoResultAndGpsOffAndDeletes() throws Exception {
        RoutingContainer.instance().addItem(place("Engelplatz", 49.7036, 9.2570));
        planner();
        Activity sub = openRow(0);
        assertTrue(Screens.visibleTexts(sub).contains("Engelplatz\nDeutschland"));
        // A search for "Nirgendwo" gets an empty list from places(), which gives the no-result
        // toast.
        search(sub, "Nirgendwo");
        assertEquals("Die Suche war leider erfolglos.", ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        sub.findViewById(R.id.tourPlanningSubLocationOption).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GPS ist deaktiviert."));
        // a single result without a feature name is taken, listed and shown again
        search(sub, "Engelberg");
        assertTrue(sub.isFinishing());
        assertEquals(", Deutschland", Screens.visibleTexts(back().findViewById(R.id.sortableDnDListView)).get(1));
        sub = openRow(0);
        assertTrue(Screens.visibleTexts(sub).contains("\nDeutschland"));
        sub.findViewById(R.id.tourPlanningSubWayPointButtonDel).performClick();
        assertTrue(sub.isFinishing());
        back();
        assertEquals(0, RoutingContainer.instance().getItemsSize());
    }

    /** J25: the manual once, long presses add A and B, a drag moves B, map options save, B's balloon deletes it. */
    @Test
    public void mapLongPressesAddWaypointsADragMovesOneAndItsBalloonDeletesIt() throws Exception {
        planner();
        MapsGroup maps = map();
        Dialog manual = ShadowDialog.getLatestDialog();
        ((CheckBox) manual.findViewById(R.id.routing_info_dialog_checkbox)).setChecked(true);
        manual.findViewById(R.id.routing_info_dialog_button).performClick();
        OpenStreetMap osm = maps.getOpenStreetMapActivity();
        MapView view = osm.getOSMMapView();
        // Two 800 ms long presses at different points add A and then B.
        touch(view, 80, 120, 80, 120, 800);
        touch(view, 240, 360, 240, 360, 800);
        RoutingContainer route = RoutingContainer.instance();
        // The drag-and-drop marker overlay is expected to be the last overlay on the map.
        OSMDragNDropItemizedOverlay markers = (OSMDragNDropItemizedOverlay) view.getOverlays().get(view.getOverlays().size() - 1);
        assertEquals(2, route.getItemsSize());
        assertNotNull(markers.getItemByLetter("B"));
        assertTrue(Screens.visibleTexts(osm).contains("Strecke: " + km(serverRoute()[0])));

        Point b = screenPoint(view, route.getItem(1));
        double lon = route.getItem(1).getLongitude();
        // A press 5 px right of and below B with hold 0, moved 100 px left, drags the marker, so
        // its longitude must drop.
        touch(view, b.x + 5, b.y + 5, b.x - 95, b.y + 5, 0);
        assertTrue(route.getItem(1).getLongitude() < lon);
        assertTrue(Screens.visibleTexts(osm).contains("Strecke: " + km(serverRoute()[0])));
        // a drag that the system cancels leaves B on the map
        b = screenPoint(view, route.getItem(1));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.x + 5, b.y + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, b.x + 5, b.y + 5, 0));
        assertNotNull(markers.getItemByLetter("B"));

        // The map's save entry is the menu item with id Menu.FIRST + 4.
        maps.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 4));
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.routing_save_dialog_edittext)).setText("Kurze Runde");
        save.findViewById(R.id.routing_save_dialog_btn_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Route gespeichert"));

        b = screenPoint(view, route.getItem(1));
        // A tap on B without moving opens its balloon, whose delete button removes the waypoint.
        touch(view, b.x + 5, b.y + 5, b.x + 5, b.y + 5, 0);
        osm.findViewById(R.id.delete_img_button).performClick();
        // The deletion is checked only after 500 ms of frames.
        frames(view, 500);
        assertEquals(1, route.getItemsSize());
        assertEquals(1, markers.size());
        assertFalse(Screens.visibleTexts(osm).toString().contains("Strecke"));
        // The shown-dialog count before and after reopening the map must match, because the manual
        // was turned off.
        int dialogs = ShadowDialog.getShownDialogs().size();
        map();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    private static Intent fromMainMenu(String title) {
        // recreated, MainActivity shows its menu at once
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        Ui.settle(300);
        return Nav.click(main, title);
    }

    private TourPlanningActivity planner() {
        // setup alone leaves the planner freshly started; back() then runs one more pause and
        // resume and settles.
        planner = Robolectric.buildActivity(TourPlanningActivity.class, fromMainMenu("Tourenplaner")).setup();
        return back();
    }

    private Activity openRow(int row) {
        ListView list = planner.get().findViewById(R.id.sortableDnDListView);
        // Row index doubles as position and id; the started sub-screen is built from the planner's
        // next started intent.
        list.performItemClick(list.getChildAt(row), row, row);
        return Robolectric.buildActivity(TourPlanningSubActivity.class, shadowOf(planner.get()).getNextStartedActivity())
                .setup().get();
    }

    /** Back to the planner when another screen is done. */
    private TourPlanningActivity back() {
        // Pausing and resuming the planner's controller imitates returning from another screen, so
        // onResume can pick up changed waypoints.
        planner.pause().resume();
        Ui.settle(200);
        return planner.get();
    }

    private MapsGroup map() {
        planner.get().findViewById(R.id.buttonRoutingMap).performClick();
        // Built from the intent the map button started; the 1 s settle lets the map and any dialog
        // appear.
        MapsGroup maps = Robolectric.buildActivity(MapsGroup.class, shadowOf(planner.get()).getNextStartedActivity()).setup().get();
        Ui.settle(1000);
        return maps;
    }

    private static Activity search(Activity sub, String text) {
        ((EditText) sub.findViewById(R.id.tourPlanningSubEditText)).setText(text);
        sub.findViewById(R.id.tourPlannungSubButtonOk).performClick();
        // 600 ms covers the geocoding call and the result handling.
        Ui.settle(600);
        return sub;
    }

    private static List<Address> places(String name) {
        // A new ArrayList each call, so callers receive their own list.
        return new ArrayList<>(name.equals("Miltenberg")
                ? List.of(place("Engelplatz", 49.7036, 9.2570), place("Bahnhof", 49.6990, 9.2660))
                : name.equals("Engelberg") ? List.of(place(null, 49.7220, 9.2290)) : List.of());
    }

    private static Address place(String feature, double lat, double lon) {
        Address a = new Address(Locale.GERMANY);
        a.setFeatureName(feature);
        a.setCountryName("Deutschland");
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** The geocoder of a task about to run answers a place at the location it is given. */
    private static void answerReverseGeocoding(Runnable future) {
        try {
            // The runnable is the task's inner future, whose this$0 field is the AsyncTask that
            // owns it.
            Object task = field(future, "this$0");
            for (Object p : (Object[]) field(field(task, "mWorker"), "mParams")) {
                // The geocoder is primed only when the task has a Location among its params and a
                // field named geocoder holding a Geocoder; a missing field gives null, which fails
                // the instanceof.
                if (p instanceof Location l && field(task, "geocoder") instanceof Geocoder g) {
                    shadowOf(g).setFromLocation(List.of(place("Waldweg", l.getLatitude(), l.getLongitude())));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        // Searches the object's class first and then each superclass, returning the first declared
        // field with the name, or null if none matches.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(o);
                }
            }
        }
        return null;
    }

    /** Metres and seconds the routing stand-in answers for the hiking route through the waypoints. */
    private double[] serverRoute() throws Exception {
        double[] total = new double[2];
        RoutingContainer r = RoutingContainer.instance();
        // One request per consecutive pair, so n waypoints give n − 1 requests; with fewer than
        // two, both sums stay 0.
        for (int i = 0; i + 1 < r.getItemsSize(); i++) {
            URL url = new URL(server.baseUrl() + "/routing.example/routingengine/getroute?costff=(sport-preset%20hikingTourTrail%20network"
                    + "%204)&q=from:" + Routing.AddressToLatLonString(r.getItem(i)) + "+to:" + Routing.AddressToLatLonString(r.getItem(i + 1)));
            // Takes the first distance and duration values in the JSON text, metres and seconds.
            Matcher m = Pattern.compile("\"distance\":\\{\"value\":(\\d+)},\"duration\":\\{\"value\":(\\d+)}")
                    .matcher(new String(url.openStream().readAllBytes(), "UTF-8"));
            m.find();
            total[0] += Double.parseDouble(m.group(1));
            total[1] += Double.parseDouble(m.group(2));
        }
        return total;
    }

    private static String km(double metres) {
        // Rounds to tenths of a kilometre: 12345 m give 123.45, rounded to 123, then 12.3, shown
        // as "12.3 km"; 12000 m give "12.0 km".
        return Math.round(metres / 100) / 10.0 + " km";
    }

    private static Point screenPoint(MapView map, Address a) {
        // The point's pixel position in map coordinates; subtracting the map position of the
        // view's top-left corner turns it into view coordinates for touch().
        Point p = map.getProjection().toMapPixels(new GeoPoint(a.getLatitude(), a.getLongitude()), null);
        Point origin = map.getProjection().fromMapPixels(0, 0, null);
        return new Point(p.x - origin.x, p.y - origin.y);
    }

    /** A finger down, held, moved and lifted; then the display's frames. */
    private static void touch(View v, float x, float y, float toX, float toY, long hold) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Keeping the finger down while the main looper advances by hold lets long-press handling
        // fire before the move; with hold 0 the gesture is a plain drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        frames(v, 1500);
    }

    /** Draws the window frame by frame as the display would (drop animations end on a frame). */
    private static void frames(View v, long millis) throws Exception {
        View decor = v.getRootView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Each draw writes the current uptime into the attach info's drawing time, so animations
        // that read it advance from frame to frame.
        Object attachInfo = field(decor, "mAttachInfo");
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // The loop runs on uptime; each pass advances the main looper's clock by 50 ms, so about
        // millis / 50 frames are drawn.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
            decor.draw(new Canvas(screen));
            Ui.settle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Drags a row by its handle onto another row (to == -1: onto the trash can). */
    private static void drag(ListView list, int from, int to) throws Exception {
        View row = list.getChildAt(from);
        View handle = row.findViewById(R.id.dndItem_dragIndicator);
        View trash = list.getRootView().findViewById(R.id.tourPlanningTrashcanAnimationLayout);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // The x is the middle of the handle. The target y is 5 px below the target row's top, or
        // for the trash can its top converted into list coordinates: for example, trash top 900
        // and list top 100 give 805.
        touch(list, x, row.getTop() + 5, x, to >= 0 ? list.getChildAt(to).getTop() + 5 : trash.getTop() + 5 - list.getTop(), 0);
    }
}
