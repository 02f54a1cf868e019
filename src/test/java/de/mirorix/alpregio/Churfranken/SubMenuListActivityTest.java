/*
 * Walks the category menus from the main screen with Nav's start, open, rows and next helpers,
 * checking which rows each screen lists and which screen a choice leads to. The first test goes
 * from a main category through a subcategory and the region filter to the object list. The second
 * test edits the API's cached category tree in place before opening the menu. The third test waits
 * for the app's background refresh to write its stored file before opening Top-Tipps.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static de.mirorix.test.Nav.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import de.mirorix.themenapp.RegionFilterActivity;
import java.io.File;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Main categories (CASE 1), sub and top-tip categories (CASE 2) and a navigation submenu (CASE 3). */
@RunWith(AppTestRunner.class)
public class SubMenuListActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void mainAndSubCategoriesOpenTheListOfTheChosenCategory() throws Exception {
        // Each step opens the row with the given title on the previous screen and builds the
        // screen that the click started.
        MainActivity main = start();
        Activity mains = open(main, "Touren");
        // the stand-in's placeholder ad arrives and its banner shows
        assertEquals(View.VISIBLE, mains.findViewById(R.id.submenulistAdViewLayout).getVisibility());
        // "Radfahren" has one child and is shown under the child's name
        assertEquals(List.of("Wandern", "Radtouren"), rows(mains));
        Activity subs = open(mains, "Wandern");
        assertEquals(List.of("Rundwanderwege", "Fernwanderwege"), rows(subs));
        Activity filter = open(subs, "Fernwanderwege");
        // The region filter's select button starts the list screen, which next picks up from the
        // filter's started intents.
        filter.findViewById(R.id.selectButton).performClick();
        Activity list = next(filter);
        assertEquals("Fernwanderwege", ((TextView) list.findViewById(R.id.tabsHeader)).getText());
        assertEquals(List.of("Burgenweg", "Fränkischer Rotwein Wanderweg"), rows(list));
    }

    @Test
    public void aMainCategoryWithOneChildOpensTheRegionFilterOfThatChild() throws Exception {
        MainActivity main = start();
        // the tree begins with a category without children, which the list leaves out
        JSONObject tree = OAApi.instance(main).getCatTreePOIs();
        // The new array puts a childless "Leer" category first and then copies the existing
        // categories in their original order; the tree is changed in place, not replaced.
        JSONArray cats = new JSONArray().put(new JSONObject().put("name", "Leer").put("category", new JSONArray()));
        for (int i = 0; i < tree.getJSONArray("category").length(); i++) {
            cats.put(tree.getJSONArray("category").get(i));
        }
        tree.put("category", cats);
        Activity mains = open(main, "Sehenswertes");
        assertEquals(List.of("Sehenswürdigkeiten", "Weingüter"), rows(mains));
        Activity filter = open(mains, "Weingüter");
        // Because the chosen main category has a single child, the region filter opens directly
        // instead of a submenu.
        assertEquals(RegionFilterActivity.class, filter.getClass());
        filter.findViewById(R.id.selectButton).performClick();
        assertEquals(List.of("Weingut am Stadtturm", "Weingut Mainblick"), rows(next(filter)));
    }

    @Test
    public void topTipsListTheObjectsOfTheTag() throws Exception {
        MainActivity main = start();
        // the app's background refresh at start fetches the top tips and stores their objects
        File stored = new File(main.getFilesDir(), "oids-de-3000");
        for (int i = 0; i < 40 && !stored.exists(); i++) {
            Ui.settle(250);
        }
        Activity tips = open(main, "Top-Tipps");
        assertEquals(List.of("Top-Tipps"), rows(tips));
        Activity list = open(tips, "Top-Tipps");
        // The top-tip row leads straight to the list of objects, not to a region filter.
        assertEquals(DetailListTabActivity.class, list.getClass());
        assertEquals(List.of("Fränkischer Rotwein Wanderweg", "Mainradweg Miltenberg - Klingenberg",
                "Rundweg zur Mildenburg"), rows(list));
    }
}
