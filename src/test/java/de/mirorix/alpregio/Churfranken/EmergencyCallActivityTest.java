/*
 * Tests the emergency-call screen opened from the main menu, with a contacts provider under the
 * contacts authority that records the inserted rows. With GPS on, the screen waits for a fix
 * behind a progress dialog, then shows the position in degrees, minutes and seconds. The call
 * button then stores a contact named after that position with the number 112 and opens the dialer.
 * With GPS off, the screen shows a toast and a no-signal text, and the button neither stores nor
 * dials. setUp clears the recorded rows and installs the provider before each test.
 */
package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.widget.TextView;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class EmergencyCallActivityTest {

    /** The phone's contacts provider as far as ContactUtils uses it: it keeps the inserted rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so the test can read what the provider instance inserted; setUp clears it because
         * it outlives each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is its 1-based position, so the first insert, the raw contact, gets
            // id 1 and later rows can point back to it.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Queries return no cursor; only inserts are recorded.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A contacts provider that the app may not write to. */
    public static class Refusing extends Contacts {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Fails as a provider does when the app lacks the write permission, to show that the
            // dialer still opens.
            throw new SecurityException("no permission to write contacts");
        }
    }

    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        TestApp.start();
        Contacts.rows.clear();
        // Registers the recording provider for the contacts authority, so the app's inserts end up
        // in rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static EmergencyCallActivity openFromMainMenu() {
        // Takes the intent that the main menu's Notruf row starts and builds the screen from it,
        // as a tap would.
        Intent intent = WebViewActivityTest.click(WebViewActivityTest.startMain(), R.id.hauptliste, "Notruf");
        return Robolectric.buildActivity(EmergencyCallActivity.class, intent).setup().get();
    }

    private static ContentValues row(String mimeType) {
        // Returns the first recorded row of the given MIME type, or null when none was inserted.
        for (ContentValues v : Contacts.rows) {
            if (mimeType.equals(v.getAsString(Data.MIMETYPE))) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void showsNumberAndFixAndCallAddsContactAndDials() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        EmergencyCallActivity a = openFromMainMenu();
        TextView position = (TextView) a.findViewById(R.id.emergencyCallLocation);
        assertTrue(((TextView) a.findViewById(R.id.emergencyCallMessage01)).getText().toString().endsWith("( ☎ 112)."));
        // Before a fix arrives the position shows a placeholder.
        assertEquals(" ... ", position.getText().toString());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(Screens.visibleTexts(waiting.getWindow().getDecorView()).contains("GPS wird abgefragt..."));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(49.7123);
        fix.setLongitude(9.2456);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
        Ui.settle(200);
        // 49.7123 = 49° 42.738' = 49° 42' 44.28"; 9.2456 = 9° 14.736' = 9° 14' 44.16"
        assertEquals("49° 42' 44\" N, 9° 14' 44\" O", position.getText().toString());
        // The fix also closes the waiting dialog.
        assertFalse(waiting.isShowing());

        a.findViewById(R.id.emergencyCallButton01).performClick();
        assertEquals("49° 42' 44\" N, 9° 14' 44\" O", row(StructuredName.CONTENT_ITEM_TYPE).getAsString(StructuredName.DISPLAY_NAME));
        assertEquals("112", row(Phone.CONTENT_ITEM_TYPE).getAsString(Phone.NUMBER));
        assertEquals(Long.valueOf(1), row(Phone.CONTENT_ITEM_TYPE).getAsLong(Data.RAW_CONTACT_ID)); // the raw contact, row 1
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());

        // the phone refuses the contact (no permission): the dialer opens all the same
        Robolectric.setupContentProvider(Refusing.class, ContactsContract.AUTHORITY);
        a.findViewById(R.id.emergencyCallButton01).performClick();
        // The first dial intent was already taken off the queue at the earlier check, so this
        // start comes from the second click.
        assertEquals("tel:112", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void withGpsOffItShowsNoSignalAndTheButtonDoesNothing() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EmergencyCallActivity a = openFromMainMenu();
        assertEquals("GPS ist deaktiviert. Bitte aktivieren Sie GPS für eine exakte Positionsbestimmung.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Kein GPS-Signal", ((TextView) a.findViewById(R.id.emergencyCallLocation)).getText().toString());
        a.findViewById(R.id.emergencyCallButton01).performClick();
        // Without a fix, the button stores no contact row and starts no activity.
        assertTrue(Contacts.rows.isEmpty());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
