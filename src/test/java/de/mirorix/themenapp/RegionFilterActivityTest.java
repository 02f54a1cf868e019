/*
 * Robolectric tests of RegionFilterActivity, each reached by walking the app's menus with the Nav
 * helpers after setUp has run TestApp.start(). One test checks that the region spinner greys
 * regions that have no object of the chosen category and that the select button is disabled for
 * them. Another checks the GPS button: a screen destroyed while waiting, disabled providers, the
 * waiting dialog, a simulated fix, and a press before the regions are loaded. The last checks that
 * a search suggestion opens the list of its region. Positions and provider states are set through
 * Robolectric's ShadowLocationManager, and Ui.settle waits are placed where an effect shows up
 * only after the triggering call.
 */
package de.mirorix.themenapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.mirorix.test.Nav.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The region filter before a category list: spinners, search and GPS position. */
@RunWith(AppTestRunner.class)
public class RegionFilterActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the state TestApp.start sets up.
        TestApp.start();
    }

    @Test
    public void spinnersGreyRegionsWithoutObjectsOfTheCategory() throws Exception {
        Activity filter = open(open(start(), "Touren"), "Radtouren");
        // Whole lists are compared, so any extra, missing or reordered visible text fails this
        // check.
        assertEquals(List.of("Region wählen", "Geographisch", "Suche", "Land wählen", "Deutschland",
                "Bundesland wählen", "Bayern", "Region wählen", "Churfranken", "Auswählen"), Screens.visibleTexts(filter));
        Spinner regions = (Spinner) filter.findViewById(R.id.spinnerRegions);
        List<String> shown = new ArrayList<>();
        // Each drop-down row is built through the adapter as the spinner would show it; a row
        // whose text colour is Color.LTGRAY gets " (grey)" appended.
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            TextView row = (TextView) regions.getAdapter().getDropDownView(i, null, regions);
            shown.add(row.getText() + (row.getCurrentTextColor() == Color.LTGRAY ? " (grey)" : ""));
        }
        // Radtouren: 10005 in Churfranken, 10006 in Bayerischer Odenwald and Madonnenländchen
        assertEquals(List.of("Churfranken", "Spessart (grey)", "Bayerischer Odenwald"), shown);
        // Index 1 is the greyed Spessart. Spinner selection callbacks are delivered after
        // setSelection returns, not inside it, so the button state is read only after the settle.
        regions.setSelection(1);
        Ui.settle(200);
        assertFalse(filter.findViewById(R.id.selectButton).isEnabled());
        // Index 2, Bayerischer Odenwald, holds a Radtour, so the button must become enabled.
        regions.setSelection(2);
        Ui.settle(200);
        assertTrue(filter.findViewById(R.id.selectButton).isEnabled());
        filter.findViewById(R.id.selectButton).performClick();
        assertEquals(List.of("Radrunde Amorbach"), rows(next(filter)));
    }

    @Test
    public void gpsButtonOpensTheListOfTheRegionsAroundThePosition() throws Exception {
        Activity filter = open(open(start(), "Touren"), "Radtouren");
        // Shadow of the system LocationManager, used here to count update listeners, switch
        // providers and feed a fix.
        ShadowLocationManager location = shadowOf((LocationManager) filter.getSystemService(Context.LOCATION_SERVICE));
        // a screen left while it waits for the position stops asking for it
        ActivityController<RegionFilterActivity> left = Robolectric.buildActivity(RegionFilterActivity.class,
                filter.getIntent()).setup();
        // The listener count is taken before the click and compared after destroy, so any listener
        // the click registers must be removed when the screen goes away.
        int listeners = location.getLocationUpdateListeners().size();
        left.get().findViewById(R.id.GpsButton).performClick();
        left.pause().stop().destroy();
        assertEquals(listeners, location.getLocationUpdateListeners().size());

        // With both GPS and network providers off, the click must report this in the expected
        // toast.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        filter.findViewById(R.id.GpsButton).performClick();
        assertEquals("GPS ist deaktiviert.", ShadowToast.getTextOfLatestToast());

        // Turning GPS back on is enough for the click to start waiting; the latest dialog is
        // checked for the waiting text.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        filter.findViewById(R.id.GpsButton).performClick();
        assertTrue(Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Standort wird bestimmt..."));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.68); // in the boxes of Churfranken and Bayerischer Odenwald
        fix.setLongitude(9.30);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches the listeners registered by the click, and the settle gives the screen
        // time to open the list.
        location.simulateLocation(fix);
        Ui.settle(200);
        // the list opens on the distance tab, nearest first
        Activity list = next(filter);
        assertEquals("entfernung", ((TabActivity) list).getTabHost().getCurrentTabTag());
        // Radrunde Amorbach comes first, so it is the nearer of the two tours to 49.68, 9.30.
        assertEquals(List.of("Radrunde Amorbach", "Mainradweg Miltenberg - Klingenberg"), rows(list));

        // with the position known, a press before the regions are loaded does nothing, one after opens the list
        RegionFilterActivity early = Robolectric.buildActivity(RegionFilterActivity.class, filter.getIntent()).create().get();
        // Only create() has run on this screen, and the press comes straight after it, before the
        // regions can be loaded.
        early.findViewById(R.id.GpsButton).performClick();
        // The 1500 ms wait lets the region load finish; the position is still known from the fix
        // simulated above.
        Ui.settle(1500);
        early.findViewById(R.id.GpsButton).performClick();
        assertEquals(List.of("Radrunde Amorbach", "Mainradweg Miltenberg - Klingenberg"), rows(next(early)));
    }

    @Test
    public void searchOpensTheListOfThePickedRegion() throws Exception {
        // Three menu levels lead to the filter of Kirchen und Klöster.
        Activity filter = open(open(open(start(), "Sehenswertes"), "Sehenswürdigkeiten"), "Kirchen und Klöster");
        filter.findViewById(R.id.toggle2).performClick();
        AutoCompleteTextView search = (AutoCompleteTextView) filter.findViewById(R.id.autocomplete_search);
        // AutoCompleteTextView filters its suggestions asynchronously, so the adapter is read only
        // after the wait.
        search.setText("oden");
        Ui.settle(300);
        // "oden" differs in case and is not at the start of "Bayerischer Odenwald", so the match
        // ignores case and is not limited to the beginning of the name.
        assertEquals(1, search.getAdapter().getCount());
        assertEquals("Bayerischer Odenwald", search.getAdapter().getItem(0).toString());
        search.getOnItemClickListener().onItemClick(null, null, 0, 0); // the tap on the suggestion
        assertEquals(List.of("Abteikirche Amorbach"), rows(next(filter)));
    }
}
