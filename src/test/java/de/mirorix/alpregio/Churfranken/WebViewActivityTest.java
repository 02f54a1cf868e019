/*
 * Checks the web screens reached from the main menu's Service submenu: a plain web entry, the
 * events feed built from the server's data, and the feed's failure toast. The static helpers chain
 * together: startMain, then serviceMenu, then open, then click, which waits for the titled row
 * through waitFor and position, clicks it, and builds the started activity. The feed tests read
 * the HTML handed to the WebView and compare event dates relative to today. The failure test
 * points the mirorix.server property at a closed port before opening the feed.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.Screens;
import de.mirorix.test.TestApp;
import de.mirorix.test.Ui;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    static MainActivity startMain() {
        return TestApp.startMainActivity();
    }

    /** Main menu → "Service" submenu → the row with this title; returns the screen it opens. */
    static <T extends Activity> T openFromServiceMenu(String title, Class<T> type) {
        // Each call starts a new main activity and a new Service submenu.
        return open(serviceMenu(), title, type);
    }

    static Activity serviceMenu() {
        return Robolectric.buildActivity(SubMenuListActivity.class, click(startMain(), R.id.hauptliste, "Service"))
                .setup().get();
    }

    static <T extends Activity> T open(Activity service, String title, Class<T> type) {
        Intent intent = click(service, android.R.id.list, title);
        // Fails early if the row starts another screen than the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Clicks the row with this title once the list shows it; returns the intent the click started. */
    static Intent click(Activity a, int listId, String title) {
        return click((ListView) a.findViewById(listId), title, a);
    }

    static Intent click(ListView list, String title, Activity a) {
        // The list may fill in asynchronously, so the test waits until the title appears before it
        // clicks.
        waitFor(() -> position(list, title) >= 0);
        shadowOf(list).performItemClick(position(list, title));
        // The intent of the most recently started activity, taken from the shadow's queue.
        return shadowOf(a).getNextStartedActivity();
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the exact toString of each adapter item; the first match wins, and -1
            // means the title is not in the list yet.
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper until the condition holds (the machine may be slow), at most 30 s. */
    static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", Ui.settleUntil(condition, 30000));
    }

    @Test
    public void webEntryLoadsItsPageAndLinksEnableBack() {
        WebViewActivity a = openFromServiceMenu("Churfranken im Web", WebViewActivity.class);
        WebView web = (WebView) a.findViewById(R.id.webView);
        assertEquals("http://www.churfranken.de/", shadowOf(web).getLastLoadedUrl());
        assertTrue(Screens.visibleTexts(a).contains("Churfranken im Web"));

        // the WebView follows a link itself; once it is loaded, back is enabled and the progress hidden
        View back = a.findViewById(R.id.buttonBackward);
        // The two history entries give the WebView a page to go back to, and onPageFinished
        // triggers the screen's button update as a real load would.
        shadowOf(web).pushEntryToHistory("http://www.churfranken.de/");
        shadowOf(web).pushEntryToHistory("http://www.churfranken.de/#event-3");
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.churfranken.de/#event-3");
        assertTrue(back.isEnabled());
        assertFalse(a.findViewById(R.id.buttonForward).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.progressBarSmall).getVisibility());
        back.performClick();
        // The back button calls goBack on the WebView exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void feedShowsOnlyTheServersComingEvents() {
        WebViewActivity a = openFromServiceMenu("Veranstaltungen", WebViewActivity.class);
        WebView web = (WebView) a.findViewById(R.id.webView);
        // The feed is loaded as data only after the server answers, so the test polls until
        // loadData has been called.
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        String html = shadowOf(web).getLastLoadData().data;

        // the feed lists all events of data.json: 3 and 4 come in 4 and 20 days, 1 and 2 were 80 and 5 days ago
        Calendar in4Days = Calendar.getInstance();
        in4Days.add(Calendar.DAY_OF_MONTH, 4);
        // Dates in the page are formatted as dd.MM.yyyy, so the expected date is computed from
        // today plus 4 days.
        String date = new SimpleDateFormat("dd.MM.yyyy").format(in4Days.getTime());
        assertTrue(html, html.contains("Adventskonzert in der Abteikirche Amorbach</h3><br/>am " + date + " um 19:30 Uhr"));
        assertTrue(html, html.contains("Orgel und Chor in der barocken Abteikirche."));
        assertTrue(html, html.contains("<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"http://www.outdooractive.com/img//200/150//35003/t\""));
        assertTrue(html, html.contains("<a href=\"http://www.churfranken.de/#event-3\">"));
        assertTrue(html, html.contains("Winterwanderung zur Mildenburg"));
        // event 4 has no image: it does not show the one of event 3 before it
        assertEquals(html, 1, html.split("/35003/t").length - 1);
        // Past events are left out of the page.
        assertFalse(html, html.contains("Weinfest Bürgstadt"));
        assertFalse(html, html.contains("Michaelismesse"));
    }

    @Test
    public void feedThatCannotBeFetchedShowsItsToast() throws Exception {
        Activity service = serviceMenu();
        // Port 0 gets a free port, and the try block closes it again, so the feed request finds
        // nothing listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mirorix.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        WebViewActivity a = open(service, "Veranstaltungen", WebViewActivity.class);
        waitFor(() -> "Es konnte leider keine Verbindung zu der Webseite hergestellt werden."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The progress bar is hidden after a failure as well as after a load.
        assertEquals(View.GONE, a.findViewById(R.id.progressBarSmall).getVisibility());
    }
}
