package de.mirorix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.mirorix.test.Nav.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.server.ContentServer;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.themenapp.RegionFilterActivity;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Shortcut entries and theme topics of the main menu. */
@RunWith(AppTestRunner.class)
public class NavigationItemsHelperTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @Test
    public void theRundwanderwegeShortcutOpensTheListOfThatCategory() throws Exception {
        Activity filter = open(start(), "Rundwanderwege");
        assertEquals(RegionFilterActivity.class, filter.getClass());
        filter.findViewById(R.id.selectButton).performClick();
        assertEquals(List.of("Klosterweg Engelberg", "Rundweg zur Mildenburg"), rows(next(filter)));
    }

    @Test
    public void shortcutsOpenTheSubMenuOfAMainCategoryOrTheDetailsOfAnObject() throws Exception {
        MainActivity main = start();
        main.startActivity(NavigationItemsHelper.getIntentFromUri(main, "shortcut://tour/1000/Wandern", "Wandern"));
        assertEquals(List.of("Rundwanderwege", "Fernwanderwege"), rows(next(main)));

        main.startActivity(NavigationItemsHelper.getIntentFromUri(main, "shortcut://poi/0/20006", "Weingut"));
        Activity details = next(main);
        assertEquals(DetailsTabActivity.class, details.getClass());
        WebView page = (WebView) details.findViewById(R.id.detailsWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Weingut am Stadtturm"));
    }

    /** values-mcc999 makes a theme app whose menu holds the topic menu://full/1000[sort=title] (Wandern). */
    @Test
    @Config(qualifiers = "mcc999")
    public void aThemeTopicListsTheTopicsObjectsFromTheServer() throws Exception {
        Activity filter = open(start(), "Wandern");
        filter.findViewById(R.id.toggle2).performClick();
        AutoCompleteTextView search = (AutoCompleteTextView) filter.findViewById(R.id.autocomplete_search);
        search.setText("Chur");
        Ui.settle(300);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0); // the tap on "Churfranken"
        List<String> titles = rows(next(filter));
        Collections.sort(titles); // a first load from the web stays in the server's order
        assertEquals(List.of("Burgenweg", "Fränkischer Rotwein Wanderweg", "Klosterweg Engelberg",
                "Rundweg zur Mildenburg"), titles);
        boolean topicAsked = false;
        for (String request : server.requests()) {
            topicAsked |= request.startsWith("/www.outdooractive.com/api/category/1000?") && request.contains("&sort=title");
        }
        assertTrue(topicAsked);
    }
}
