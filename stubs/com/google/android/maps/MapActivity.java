/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): the
 * activity base class a MapView must live in. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information (asked by Google's terms; unused here). */
    protected abstract boolean isRouteDisplayed();
}
