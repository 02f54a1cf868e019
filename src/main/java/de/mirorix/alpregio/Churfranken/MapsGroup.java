/*
 * Hosts one embedded map activity at a time, either the Google Maps child or the OpenStreetMap
 * child, and swaps between them. onCreate builds one intent per child carrying the list case and
 * topic URL, and prepareMapModes fills the static mode names, the index map and CURRENT_MAP.
 * onStart then starts the child that matches CURRENT_MAP, and onStop removes it again.
 * toggleMapActivities hands zoom, position, overlay and tracking state from the running child to
 * the other one. The static fields are shared by every instance in the process, so a chosen mode
 * outlives a single group.
 */
package de.mirorix.alpregio.Churfranken;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.mirorix.maputils.MapMode;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Class for grouping the different Map Activities. The group contains an instance of Mirorix-Google Maps and Mirorix OpenStreetMap.
 * Only one of them is visible at all times, the MapsGroup handles the swapping of map Activities.
 * <p/>
 * The MapsGroup also holds the current selected Map Mode. Activities which have a handle to a MapsGroup can configure the map to
 * display via the class instance variable.
 */
@SuppressWarnings("deprecation")
public class MapsGroup extends ActivityGroup {

    /**
     * Menu item ids offset from Menu.FIRST; they only need to be distinct within this menu so that
     * findItem and onOptionsItemSelected can tell the entries apart.
     */
    private static final int MENU_HOME = Menu.FIRST + 0;

    private static final int MENU_SAVEOFFLINE = Menu.FIRST + 3;

    private static final int MENU_SAVEROUTE = Menu.FIRST + 4;

    /**
     * Ids under which the local activity manager keeps each child; the getters, startActivity and
     * destroyActivity calls must all use the same id for a given map.
     */
    private static final String GOOGLEMAPS_ACTIVITY = "googleMaps";

    private static final String OSM_ACTIVITY = "openStreetMap";

    /**
     * Preference key written by the routing info dialog's checkbox; once true, onCreate no longer
     * shows that dialog in routing mode.
     */
    public static final String PREFERENCE_HIDE_MANUAL = "PREFERENCE_HIDE_MANUAL";

    public static final String MAP_PREFERENCES = "MAP_PREFERENCES";

    /**
     * Static, so it survives this group; prepareMapModes sets it only while it is still null, and
     * onCreate overwrites it from saved state.
     */
    public static MapMode CURRENT_MAP;

    /**
     * Display names of the available modes in list order; the position of a name here is its key
     * in mapModesMap.
     */
    public static CharSequence[] mapModes;

    public static HashMap<Integer, MapMode> mapModesMap;

    private Intent googleMapsIntent;

    private Intent openStreetMapIntent;

    /**
     * List case forwarded to both map children; it falls back to the category case when neither
     * saved state nor the intent carries one.
     */
    private int thisCase;

    private String topicUrl;

    /**
     * Taken from the launch intent; it makes the menu offer route saving instead of offline
     * saving.
     */
    private boolean routingMode;

    private boolean offlineFunctionality;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // CLEAR_TOP is set on both child intents, and the same intent objects are reused on every
        // start, so extras added later are kept for later starts.
        googleMapsIntent = new Intent(MapsGroup.this, GoogleMaps.class);
        googleMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openStreetMapIntent = new Intent(MapsGroup.this, OpenStreetMap.class);
        openStreetMapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Runs before the saved state is read, so a restored CURRENT_MAP replaces whatever default
        // prepareMapModes picked.
        prepareMapModes();
        offlineFunctionality = AppProperties.includeOfflineFunctionality();
        if (bundle != null) {
            // Reads back the enum name written by onSaveInstanceState; valueOf throws if the
            // stored name is not a constant of MapMode.
            CURRENT_MAP = MapMode.valueOf(bundle.getString("CURRENT_MAP"));
            thisCase = bundle.getInt("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
            topicUrl = bundle.getString("topicUrl");
        } else {
            thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
            topicUrl = getIntent().getStringExtra("topicUrl");
        }
        // Both children get the same case and topic URL, so whichever map is shown loads the same
        // content.
        googleMapsIntent.putExtra("CASE", thisCase);
        googleMapsIntent.putExtra("topicUrl", topicUrl);

        openStreetMapIntent.putExtra("CASE", thisCase);
        openStreetMapIntent.putExtra("topicUrl", topicUrl);

        routingMode = false;
        // The assignment inside the condition stores the flag and tests it in one step; only a
        // true flag is copied into the child intents.
        if ((routingMode = getIntent().getBooleanExtra("ROUTING_MODE", false))) {
            googleMapsIntent.putExtra("ROUTING_MODE", routingMode);
            openStreetMapIntent.putExtra("ROUTING_MODE", routingMode);

            SharedPreferences preferences = getSharedPreferences(MAP_PREFERENCES, MODE_PRIVATE);
            boolean hideManual = preferences.getBoolean(PREFERENCE_HIDE_MANUAL, false);
            // The manual is shown on each routing start until the user ticks the checkbox in that
            // dialog.
            if (!hideManual) {
                displayRoutingInfoDialog();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Entries are added only when the group is top-level; when it is embedded, no entries are
        // added here.
        if (this.getParent() == null) {
            // Routing mode offers route saving; otherwise offline saving is offered only when the
            // app enables it. The home entry is added in both cases.
            if (routingMode) {
                final MenuItem saveRouteItem =
                        menu.add(Menu.NONE, MENU_SAVEROUTE, Menu.NONE, MyApplication.getAppContext()
                                .getString(R.string.Route_speichern));
                saveRouteItem.setIcon(android.R.drawable.ic_menu_save);
            } else {
                if (offlineFunctionality) {
                    final MenuItem saveOfflineItem =
                            menu.add(Menu.NONE, MENU_SAVEOFFLINE, Menu.NONE, MyApplication.getAppContext()
                                    .getString(R.string.Karte_offline_speichern));
                    saveOfflineItem.setIcon(android.R.drawable.ic_menu_save);
                }
            }
            final MenuItem homeItem =
                    menu.add(Menu.NONE, MENU_HOME, Menu.NONE, MyApplication.getAppContext().getString(R.string.Startseite));
            homeItem.setIcon(R.drawable.ic_menu_home);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putString("CURRENT_MAP", CURRENT_MAP.name());
        state.putInt("CASE", thisCase);
        state.putString("topicUrl", topicUrl);
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(state);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(MENU_SAVEOFFLINE);
        if (menuItem != null) {
            // Offline saving is offered only for the outdooractive, Mirorix OSM and Swiss Topo
            // modes, and only when the group has no parent.
            if ((CURRENT_MAP == MapMode.OUTDOORACTIVE_SUMMER || CURRENT_MAP == MapMode.OUTDOORACTIVE_WINTER
                    || CURRENT_MAP == MapMode.MIRORIX_OSM || CURRENT_MAP == MapMode.SWISSTOPO) && this.getParent() == null) {
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
        }

        // The save entry stays enabled only when the route has at least two points, so one point
        // yields a disabled entry and two or more an enabled one.
        final MenuItem saveRoute = menu.findItem(MENU_SAVEROUTE);
        if (saveRoute != null) {
            final int routePoints = RoutingContainer.instance().getItemsSize();
            if (routePoints > 1) {
                saveRoute.setEnabled(true);
            } else {
                saveRoute.setEnabled(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // Home restarts the main activity with CLEAR_TOP and finishes this group, and the item
        // counts as handled without consulting the superclass.
        if (item.getItemId() == MENU_HOME) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The offline save is delegated to the running OpenStreetMap child, which
            // getOpenStreetMapActivity looks up by id.
            if (item.getItemId() == MENU_SAVEOFFLINE) {
                // Let the OpenStreetMap handle this call
                OpenStreetMap osmActivity = getOpenStreetMapActivity();
                osmActivity.enableSavingMode();
            }
            if (item.getItemId() == MENU_SAVEROUTE) {
                showSaveRouteDialog();
            }

            // For every item other than home, the superclass result decides what is reported as
            // handled, even after the local action ran.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressLint("NewApi")
    private void showSaveRouteDialog() {
        // The dialog has two buttons: cancel just dismisses it, while save validates the title and
        // then either stores the route or reports that it is still being computed.
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(MyApplication.getAppContext().getString(R.string.Tourname));
        dialog.setContentView(R.layout.routing_save_dialog);

        final EditText editText = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
        final Button buttonCancel = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
        buttonCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button buttonSave = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
        buttonSave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // An empty title only shows a hint; the dialog stays open so the user can type
                // one.
                if (editText.length() == 0) {
                    Toast.makeText(MapsGroup.this,
                            MyApplication.getAppContext().getString(R.string.Bitte_geben_Sie_einen_Titel_ein_), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    final RoutingContainer routingContainer = RoutingContainer.instance();
                    // checkResults returns the route parts whose results are not yet available;
                    // only an empty list allows saving.
                    final ArrayList<Integer> missingRoutes = routingContainer.checkResults();
                    if (missingRoutes.size() == 0) {
                        final DetailedTourOrPoi routingTour = new DetailedTourOrPoi();

                        routingTour.setRoutingTour(true);
                        // The current time in milliseconds serves as the id, which is also the
                        // cache key used below.
                        routingTour.setId(Long.toString(System.currentTimeMillis()));
                        routingTour.setTitle(editText.getText().toString());
                        routingTour.setType("tour");
                        // The saved tour's position is taken from the first route item.
                        routingTour.setLatitude(routingContainer.getItem(0).getLatitude());
                        routingTour.setLongitude(routingContainer.getItem(0).getLongitude());

                        final double distance = Routing.getTourDistance(routingContainer);
                        final double duration = Routing.getTourDuration(routingContainer);

                        final String geometry = Routing.getTourGeometryString(routingContainer);

                        routingTour.setLength(distance);
                        // The duration is cast to int, which drops any fractional part, so 95.7 is
                        // stored as 95.
                        routingTour.setTime((int) duration);
                        routingTour.setGeometry(geometry);

                        // The tour is added to the saved list first and then cached to internal
                        // storage under its id.
                        final OAApi api = OAApi.instance(MapsGroup.this);
                        api.addToMerkzettel(routingTour);

                        /** Save it offline */
                        api.cacheDetailedGsonToInternalStorage(routingTour.getId(), MODE_PRIVATE, routingTour);
                        Toast.makeText(
                                MapsGroup.this,
                                MyApplication
                                        .getAppContext()
                                        .getString(
                                                R.string.Route_gespeichert__Sie_finden_die_gespeicherte_Route_in_Ihrem_Merkzettel_),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                MapsGroup.this,
                                MyApplication
                                        .getAppContext()
                                        .getString(
                                                R.string.Bitte_warten_Sie_einen_Augenblick__Ihre_Route_wird_noch_berechnet_),
                                Toast.LENGTH_LONG).show();
                    }
                    // Reached in both the saved and the still-computing cases, so the dialog
                    // closes once a title was entered.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onSearchRequested() {
        // When embedded, the search request is forwarded to the parent activity.
        if (this.getParent() != null) {
            return this.getParent().onSearchRequested();
        } else {
            return super.onSearchRequested();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every child is removed on stop and recreated in onStart from the stored intents; state
        // the children need again must therefore live in those intents.
        removeMapActivity();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Builds the child for CURRENT_MAP; both this call and the log line below need CURRENT_MAP
        // to be set.
        addMapActivity();
        Log.e(this.getClass(), "CURRENT MAP = " + CURRENT_MAP.name());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public GoogleMaps getGoogleMapsActivity() {
        // Looks up the running child by id and casts it; the local activity manager returns null
        // when no child with that id exists.
        return (GoogleMaps) this.getLocalActivityManager().getActivity(GOOGLEMAPS_ACTIVITY);
    }

    public OpenStreetMap getOpenStreetMapActivity() {
        return (OpenStreetMap) this.getLocalActivityManager().getActivity(OSM_ACTIVITY);
    }

    private void addMapActivity() {
        Window windowToDisplay = null;
        // isOSMMapMode chooses the child; the child's decor view becomes this group's content, and
        // then the exact mode is applied.
        if (!CURRENT_MAP.isOSMMapMode()) {
            windowToDisplay = this.getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);
            this.setContentView(windowToDisplay.getDecorView());
            getGoogleMapsActivity().setMapMode(CURRENT_MAP);
        } else {
            windowToDisplay = this.getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);
            this.setContentView(windowToDisplay.getDecorView());
            getOpenStreetMapActivity().setMapMode(CURRENT_MAP);
        }
    }

    private void removeMapActivity() {
        this.getLocalActivityManager().removeAllActivities();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void toggleMapActivities(final MapMode newMapMode) {
        // The branch depends only on the current mode: from either Google mode the OpenStreetMap
        // child is started, and from any other mode the Google Maps child is started.
        if (CURRENT_MAP == MapMode.GOOGLE || CURRENT_MAP == MapMode.GOOGLE_SATELLITE) {
            GoogleMaps googleMaps = getGoogleMapsActivity();

            // Perform map settings handover
            openStreetMapIntent.putExtra("zoomLevel", googleMaps.getCurrentZoomLevel());
            openStreetMapIntent.putExtra("latitude", googleMaps.getCurrentLatitudeE6());
            openStreetMapIntent.putExtra("longitude", googleMaps.getCurrentLongitudeE6());
            // Overlay and tracking flags are read from the outgoing child's intent before it is
            // destroyed.
            final boolean tour = googleMapsIntent.getBooleanExtra("tour", false);
            final boolean multipleIcons = googleMapsIntent.getBooleanExtra("multipleIcons", true);
            final boolean isTracking = googleMapsIntent.getBooleanExtra("tracking", false);

            // The new child is started and shown before the old one is destroyed, so the group
            // always has a content view.
            Window newMap = this.getLocalActivityManager().startActivity(OSM_ACTIVITY, openStreetMapIntent);

            this.setContentView(newMap.getDecorView());

            // Destroy previous map
            this.getLocalActivityManager().destroyActivity(GOOGLEMAPS_ACTIVITY, true);

            // Updated only after the swap, so the lookups above still refer to the outgoing mode.
            CURRENT_MAP = newMapMode;

            // Here comes the POI population
            if (googleMapsIntent.getBooleanExtra("Overlay", false)) {
                // Copying the overlay flags into the new child's intent keeps them for the next
                // rebuild in onStart.
                openStreetMapIntent.putExtra("Overlay", true);
                openStreetMapIntent.putExtra("tour", tour);
                openStreetMapIntent.putExtra("multipleIcons", multipleIcons);
                getOpenStreetMapActivity().populateOverlays(true, multipleIcons);
            }
            // The mode is applied after overlays are populated; tracking is restarted only if the
            // outgoing child's intent had it set.
            getOpenStreetMapActivity().setMapMode(newMapMode);
            if (isTracking) {
                getOpenStreetMapActivity().startTracking();
            }
        } else {
            OpenStreetMap openStreetMap = getOpenStreetMapActivity();

            // Perform map settings handover
            googleMapsIntent.putExtra("zoomLevel", openStreetMap.getCurrentZoomLevel());
            googleMapsIntent.putExtra("latitude", openStreetMap.getCurrentLatitudeE6());
            googleMapsIntent.putExtra("longitude", openStreetMap.getCurrentLongitudeE6());

            final boolean tour = openStreetMapIntent.getBooleanExtra("tour", false);
            final boolean multipleIcons = openStreetMapIntent.getBooleanExtra("multipleIcons", true);
            final boolean isTracking = openStreetMapIntent.getBooleanExtra("tracking", false);

            // Start the other
            Window newMap = this.getLocalActivityManager().startActivity(GOOGLEMAPS_ACTIVITY, googleMapsIntent);

            this.setContentView(newMap.getDecorView());

            // Destroy previous map
            this.getLocalActivityManager().destroyActivity(OSM_ACTIVITY, true);

            CURRENT_MAP = newMapMode;

            if (openStreetMapIntent.getBooleanExtra("Overlay", false)) {
                googleMapsIntent.putExtra("Overlay", true);
                googleMapsIntent.putExtra("tour", tour);
                googleMapsIntent.putExtra("multipleIcons", multipleIcons);
                getGoogleMapsActivity().populateOverlays(true, multipleIcons);
            }
            getGoogleMapsActivity().setMapMode(newMapMode);
            if (isTracking) {
                getGoogleMapsActivity().startTracking();
            }
        }
    }

    public void displayRoutingInfoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.routing_info_dialog);
        dialog.setTitle(MyApplication.getAppContext().getString(R.string.Anleitung));
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.routing_info_dialog_checkbox);
        Button button = (Button) dialog.findViewById(R.id.routing_info_dialog_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The checkbox state is stored when the button is pressed; commit writes it before
                // the dialog closes.
                final SharedPreferences sharedPreferences = getSharedPreferences(MAP_PREFERENCES, MODE_PRIVATE);
                final boolean checked = checkBox.isChecked();
                sharedPreferences.edit().putBoolean(PREFERENCE_HIDE_MANUAL, checked).commit();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void prepareMapModes() {
        // Creates a fresh index map each time, keyed by the position of each display name in
        // mapModes.
        mapModesMap = new HashMap<Integer, MapMode>();

        final ArrayList<CharSequence> mapModesList = new ArrayList<CharSequence>();
        // The first entry is either the summer map or the OSM-only mode, depending on the app
        // settings, so index 0 always exists.
        if (AppProperties.showOnlyMirorixOsm()) {
            mapModesList.add("Mirorix OSM");
        } else {
            mapModesList.add(MyApplication.getAppContext().getString(R.string.outdooractive_Sommer));
        }
        if (AppProperties.includeOAWinterMap()) {
            mapModesList.add(MyApplication.getAppContext().getString(R.string.outdooractive_Winter));
        }
        mapModesList.add("Google Maps");
        mapModesList.add(MyApplication.getAppContext().getString(R.string.Satellit));
        if (AppProperties.includeSwissTopoMapStandalone()) {
            mapModesList.add("Swiss Topo");
        }

        // Example: with the winter map included and the standalone topo map left out, the names
        // are summer, winter, Google Maps and satellite, mapped to indexes 0, 1, 2 and 3.
        mapModes = new CharSequence[mapModesList.size()];
        mapModesList.toArray(mapModes);

        // Save value into HashMap
        for (int i = 0; i < mapModes.length; i++) {
            // Names are matched back to modes by comparing them with the same resource strings or
            // literals that were added above.
            if (mapModes[i].equals(MyApplication.getAppContext().getString(R.string.outdooractive_Sommer))) {
                mapModesMap.put(i, MapMode.OUTDOORACTIVE_SUMMER);
            } else if (mapModes[i].equals(MyApplication.getAppContext().getString(R.string.outdooractive_Winter))) {
                mapModesMap.put(i, MapMode.OUTDOORACTIVE_WINTER);
            } else if (mapModes[i].equals("Google Maps")) {
                mapModesMap.put(i, MapMode.GOOGLE);
            } else if (mapModes[i].equals(MyApplication.getAppContext().getString(R.string.Satellit))) {
                mapModesMap.put(i, MapMode.GOOGLE_SATELLITE);
            } else if (mapModes[i].equals("Swiss Topo")) {
                mapModesMap.put(i, MapMode.SWISSTOPO);
            } else if (mapModes[i].equals("Mirorix OSM")) {
                mapModesMap.put(i, MapMode.MIRORIX_OSM);
            }
        }

        /** Initialize the MapModes */
        if (CURRENT_MAP == null) {
            try {
                /** Check if the winter map or the summer map should be displayed */
                if (AppProperties.includeOAWinterMap() && mapModesMap.containsValue(MapMode.OUTDOORACTIVE_WINTER)) {

                    final Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, hence the +1; for example, 20 November gives
                    // month 11 and day 20, which selects the winter map.
                    final int month = calendar.get(Calendar.MONTH) + 1;
                    final int day = calendar.get(Calendar.DAY_OF_MONTH);

                    // Show summer topos between April and 14.November
                    if ((month >= 4 && month <= 10) || (month == 11 && day <= 14)) {
                        // Index 0 is the first list entry, which is either the summer map or
                        // Mirorix OSM.
                        CURRENT_MAP = mapModesMap.get(0);
                    } else {
                        CURRENT_MAP = MapMode.OUTDOORACTIVE_WINTER;
                    }
                } else {
                    CURRENT_MAP = mapModesMap.get(0);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                // On any exception during the date check, the mode falls back to the first list
                // entry.
                CURRENT_MAP = mapModesMap.get(0);
            }
        }
    }

    /**
     * Creates a marker for the route with the passed text printed on top of it.
     */
    public static BitmapDrawable createRoutingMarker(final int markerId, final String name) {
        // The decoded resource is copied into a mutable ARGB_8888 bitmap so the Canvas below can
        // draw on it.
        Bitmap bp =
                BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), markerId)
                        .copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setStyle(Style.FILL);
        paint.setColor(Color.WHITE);
        final int densityDpi = MyApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
        int textSize;
        // Text size depends on screen density: 22 for low, 30 for medium, and 42 for every other
        // density.
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            textSize = 22;
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            textSize = 30;
        } else {
            textSize = 42;
        }
        paint.setTextSize(textSize);
        Canvas canvas = new Canvas(bp);
        // Integer division comes first; for a 64 by 64 marker, x is 64/4 times 1.2, which is 19.2,
        // and y is 64/3 times 2.1, which is 21 times 2.1, or 44.1.
        canvas.drawText(name, bp.getWidth() / 4 * 1.2f, bp.getHeight() / 3 * 2.1f, paint);
        BitmapDrawable toReturn = new BitmapDrawable(bp);
        // Setting the target density makes the drawable scale for the current screen.
        toReturn.setTargetDensity(MyApplication.getAppContext().getResources().getDisplayMetrics());
        return toReturn;
    }
}
