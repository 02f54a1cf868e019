package de.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.mirorix.test.Nav.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import de.mirorix.themenapp.RegionFilterActivity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Shortcut entries of the main menu. */
@RunWith(AppTestRunner.class)
public class NavigationItemsHelperTest {
    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void theRundwanderwegeShortcutOpensTheListOfThatCategory() throws Exception {
        // The Rundwanderwege entry of the start screen leads directly to RegionFilterActivity,
        // with no category menu in between.
        Activity filter = open(start(), "Rundwanderwege");
        assertEquals(RegionFilterActivity.class, filter.getClass());
        // The select button is pressed without touching the spinners, so the list is opened for
        // the preselected region.
        filter.findViewById(R.id.selectButton).performClick();
        assertEquals(List.of("Klosterweg Engelberg", "Rundweg zur Mildenburg"), rows(next(filter)));
    }

    @Test
    public void aSubmenuWithinASubmenuKeepsTheEntriesAfterIt() {
        NavigationItem menu = NavigationItemsHelper.getNavigationMenu(new String[] {"Service", "submenu://2",
            "Web", "submenu://1", "Churfranken im Web", "http://www.churfranken.de/", "Feedback", "menu://feedback",
            "Karte", "menu://map"});
        NavigationItem service = menu.getNavigationItem(0);
        assertEquals(List.of("Web", "Feedback"), List.of(service.getNavigationItem(0).getTitle(), service.getNavigationItem(1).getTitle()));
        // Web holds one child, so the nested submenu took the http entry and not Feedback.
        assertEquals(1, service.getNavigationItem(0).size());
        assertEquals(List.of(2, "Karte"), List.of(menu.size(), menu.getNavigationItem(1).getTitle()));
    }

    @Test
    public void shortcutsOpenTheSubMenuOfAMainCategoryOrTheDetailsOfAnObject() throws Exception {
        MainActivity main = start();
        // A tour shortcut for category 1000 is expected to open the submenu of Wandern, which
        // lists its two subcategories.
        main.startActivity(NavigationItemsHelper.getIntentFromUri(main, "shortcut://tour/1000/Wandern", "Wandern"));
        assertEquals(List.of("Rundwanderwege", "Fernwanderwege"), rows(next(main)));

        // A poi shortcut for object 20006 is expected to open DetailsTabActivity, with the
        // object's page in detailsWebView.
        main.startActivity(NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/0/20006", "Weingut"));
        Activity details = next(main);
        assertEquals(DetailsTabActivity.class, details.getClass());
        WebView page = (WebView) details.findViewById(R.id.detailsWebView);
        // The page is checked through the HTML last passed to loadDataWithBaseURL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Weingut am Stadtturm"));
    }
}
