/*
 * Lets the user pick one waypoint for the route in RoutingContainer, either by geocoding typed
 * text, by taking the current GPS position, or by jumping to the map. The intent's list position
 * decides whether an existing entry is shown and later overwritten or deleted, or a new one is
 * appended. Every path that settles on a waypoint goes through applyWayPoint, which writes the
 * container and finishes the activity. When no position is cached, the activity registers itself
 * with LocationManagement and waits for an accurate fix. It unregisters on cancel, on the first
 * accepted fix and in onDestroy.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.maputils.GeocoderTask;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.utils.DnDListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TourPlanningSubActivity extends Activity implements
		View.OnClickListener, View.OnKeyListener, LocationManagement.OnNewLocationListener {

	/**
	 * Id of the single options menu entry, which leads back to the start screen.
	 */
	private static final int MENU_HOME = Menu.FIRST;

	/**
	 * Route list obtained from RoutingContainer.instance(); edits are written straight into it.
	 */
	private RoutingContainer routingContainer;
	private EditText editText;
	private Button buttonDel;
	private ImageView buttonOk;
	private LinearLayout mapOption;
	private LinearLayout locationOption;
	/**
	 * Index in the route list that this screen edits; equal to the list size when a new entry is
	 * being created.
	 */
	private int listPosition;
	private RelativeLayout currentWayPointLayout;
	private TextView currentWayPointTextView;
	private RelativeLayout buttonLayout;
	/**
	 * Set only while waiting for an accurate GPS fix; whether it is still showing tells
	 * onNewAccurateLocation if the user is still waiting.
	 */
	private ProgressDialog gpsProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourplanning_sub);

		editText = (EditText) findViewById(R.id.tourPlanningSubEditText);
		buttonOk = (ImageView) findViewById(R.id.tourPlannungSubButtonOk);
		mapOption = (LinearLayout) findViewById(R.id.tourPlanningSubMapOption);
		locationOption = (LinearLayout) findViewById(R.id.tourPlanningSubLocationOption);
		currentWayPointLayout = (RelativeLayout) findViewById(R.id.tourPlanningSubCurrentWayPoint);
		currentWayPointTextView = (TextView) findViewById(R.id.tourPlanningSubWayPointDesc);
		buttonLayout = (RelativeLayout) findViewById(R.id.tourPlanningSubButtonLayout);
		buttonDel = (Button) findViewById(R.id.tourPlanningSubWayPointButtonDel);

		editText.setOnKeyListener(this);
		buttonOk.setOnClickListener(this);
		mapOption.setOnClickListener(this);
		locationOption.setOnClickListener(this);
		buttonDel.setOnClickListener(this);

		routingContainer = RoutingContainer.instance();
		listPosition = getIntent().getIntExtra("ROUTING_LISTPOSITION", 0);
		// Any position at or beyond the end is clamped to the size, so applyWayPoint appends; with
		// three entries and an extra of 5, the position becomes 3.
		if (routingContainer.getItemsSize() <= listPosition) {
			// neuer Eintrag
			listPosition = routingContainer.getItemsSize();
		} else {
			// bereits bestehender Eintrag
			
			displayWayPoint(routingContainer.getItem(listPosition));
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (v == editText
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			// Enter in the text field starts the same search as the OK button.
			onClick(buttonOk);
		}
		// Returning false leaves the key event unconsumed, so normal handling of the key still
		// runs.
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, getString(R.string.Startseite)).setIcon(
				R.drawable.ic_menu_home);

		return true;
	}

	/*
	 * Optionsmenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case MENU_HOME:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and drops the activities stacked above
			// it instead of adding another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void onClick(View view) {

		if (view == mapOption) {
			Intent intent = new Intent(this, MapsGroup.class);
			intent.putExtra("ROUTING_MODE", true);
			startActivity(intent);
			// The choice continues on the map screen, so this screen closes without changing the
			// route.
			finish();
		}

		if (view == locationOption) {
			// A cached position is used right away, without waiting for GPS.
			if (LocationManagement.CURRENT_LOCATION != null) {
				Address address = new Address(Locale.getDefault());
				address.setLatitude(LocationManagement.CURRENT_LOCATION
						.getLatitude());
				address.setLongitude(LocationManagement.CURRENT_LOCATION
						.getLongitude());
				address.setFeatureName(getString(R.string.Aktuelle_Position));
				applyWayPoint(address);
			} else {
				if (LocationManagement.instance().isGpsProviderEnabled()) {
					// The dialog is cancelable; cancelling it also unregisters the listener, so a
					// later fix no longer changes the route.
					gpsProgressDialog = ProgressDialog.show(this, "",
							getString(R.string._GPS_wird_abgefragt___), true,
							true, new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									LocationManagement.instance()
											.removeOnNewLocationListener(TourPlanningSubActivity.this);
								}
							});

					// Listener auf Ortsaenderungen setzen
					LocationManagement.instance().setOnNewLocationListener(
							this);

					// Suche nach "richtigem" Standort starten
					LocationManagement.instance().enableAccurateTracking(this);
				} else {
					// With GPS off and no cached position, no waypoint is set and the screen stays
					// open.
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_),
							Toast.LENGTH_LONG).show();
				}
			}
		}

		if (view == buttonOk) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard first, so the result dialog or toast is not covered.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			// An empty field starts no search and gives no feedback.
			if (editText.getText().length() > 0) {
				new MyGeocoderTask(this).execute(GeocoderTask.TYPE_FROM_STRING, editText.getText()
						.toString());
			}
		}

		if (view == buttonDel) {
			applyWayPoint(null);
		}
	}

	/**
	 * Geocodes the typed text in the background and turns the result into a waypoint, a choice
	 * dialog or an error toast.
	 */
	private class MyGeocoderTask extends GeocoderTask {

		public MyGeocoderTask(Activity activity) {
			super(activity);
		}

		@Override
		protected void onPostExecuteWrapped(final List<Address> addresses) {
			// A null list is treated as a failed request, unlike an empty list, which means
			// nothing was found.
			if (addresses == null) {
				Toast.makeText(
						TourPlanningSubActivity.this.getApplicationContext(),
						TourPlanningSubActivity.this
								.getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_),
						Toast.LENGTH_LONG).show();
			} else if (addresses.size() > 1) {

				ArrayList<CharSequence> listResults = new ArrayList<CharSequence>();
				Address address;
				for (int i = 0; i < addresses.size(); i++) {
					address = addresses.get(i);

					// Only addresses with both a non-empty country and feature name are offered
					// for selection.
					if (address.getCountryName() != null
							&& address.getFeatureName() != null
							&& !address.getCountryName().equals("")
							&& !address.getFeatureName().equals("")) {
						listResults
								.add(DnDListAdapter.convertAddressToString(address));
					} else {
						// Removing rejected entries keeps addresses aligned with the dialog rows,
						// so the clicked row index selects the right address. For example, with A,
						// B without a country, and C, B is removed at index 1 and C moves there.
						// The decrement makes the loop look at index 1 again, and row 1 then maps
						// to C.
						addresses.remove(address);
						// the following element moved to index i
						i--;
					}
				}

				// convert to array
				CharSequence[] results = new CharSequence[listResults.size()];
				for (int i = 0; i < results.length; i++) {
					results[i] = listResults.get(i);
				}

				// display results
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TourPlanningSubActivity.this);
				builder.setTitle(TourPlanningSubActivity.this
						.getString(R.string.Wegpunkt_auswaehlen));
				builder.setItems(results, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						applyWayPoint(addresses.get(item));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			} else if (addresses.size() == 1) {
				// A single hit is applied directly, without the country and feature-name check.
				applyWayPoint(addresses.remove(0));
			} else {
				Toast.makeText(
						TourPlanningSubActivity.this.getApplicationContext(),
						TourPlanningSubActivity.this
								.getString(R.string.Die_Suche_war_leider_erfolglos),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Null deletes the edited entry when it exists; at a new-entry position there is nothing to
	 * delete. A non-null address overwrites the entry at listPosition or, at the end of the list,
	 * appends it.
	 */
	private void applyWayPoint(Address address) {
		if (address == null) {
			if (listPosition < routingContainer.getItemsSize()) {
				// loesche den Eintrag
				routingContainer.removeItem(listPosition);
			}
		} else {
			// trage Koordinaten in Liste ein und gehe zur Karte zurueck

			if (listPosition < routingContainer.getItemsSize()) {
				// ueberschreibe den Eintrag
				routingContainer.setItem(listPosition, address);
			} else {
				// fuege einen Eintrag hinzu
				routingContainer.addItem(address);
			}
		}

		// Every call closes the screen, including a delete at a position that held no entry.
		finish();
	}

	/**
	 * Builds a multi-line text from the address parts, skipping parts equal to the feature name so
	 * a name is not repeated.
	 */
	private void displayWayPoint(Address address) {
		String displayString = new String();

		// A feature name equal to the house number is left out, since the number is appended to
		// the street below; for feature "12", street "Main St" and number "12", the text starts
		// with "Main St 12".
		if (address.getFeatureName() != null
				&& !address.getFeatureName().equals(address.getSubThoroughfare())) {
			displayString = displayString.concat(address.getFeatureName());
		}

		if (address.getThoroughfare() != null
				&& !address.getThoroughfare().equals(address.getFeatureName())) {
			if (displayString.length() > 0) {
				displayString = displayString.concat("\n");
			}
			displayString = displayString.concat(address.getThoroughfare());
			if (address.getSubThoroughfare() != null) {
				displayString = displayString.concat(" "
						+ address.getSubThoroughfare());
			}
		}

		if (address.getLocality() != null
				&& !address.getLocality().equals(address.getFeatureName())) {
			if (displayString.length() > 0) {
				displayString = displayString.concat("\n");
			}
			displayString = displayString.concat(address.getLocality());
			if (address.getSubLocality() != null
					&& !address.getSubLocality().equals(address.getFeatureName())) {
				displayString = displayString.concat(" ("
						+ address.getSubLocality() + ")");
			}
		}

		// The administrative area stays on the locality line, after a comma.
		if (address.getAdminArea() != null
				&& !address.getAdminArea().equals(address.getFeatureName())) {
			displayString = displayString.concat(", " + address.getAdminArea());
		}

		if (address.getCountryName() != null
				&& !address.getCountryName().equals(address.getFeatureName())) {
			displayString = displayString.concat("\n"
					+ address.getCountryName());
		}

		  // These views are made visible only here, so they appear only when an existing entry is
		  // being edited.
		  currentWayPointTextView.setText(displayString);
		  currentWayPointLayout.setVisibility(View.VISIBLE);
		  buttonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * @see LocationManagement.OnNewLocationListener#onNewAccurateLocation(Location)
	 */
	@Override
	public void onNewAccurateLocation(Location location) {
		// Ignores null fixes and fixes arriving after the dialog was dismissed or cancelled, so a
		// late fix cannot change the route.
		if (location != null) {
			if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
				gpsProgressDialog.dismiss();
				Address address = new Address(Locale.getDefault());
				address.setLatitude(location.getLatitude());
				address.setLongitude(location.getLongitude());
				address.setFeatureName(getString(R.string.Aktuelle_Position));

				// Unregisters before applying, so only the first accepted fix is used.
				LocationManagement.instance().removeOnNewLocationListener(this);
				applyWayPoint(address);
			}
		}
	}

	/**
	 * @see LocationManagement.OnNewLocationListener#onNewUnaccurateLocation(Location)
	 */
	@Override
	public void onNewUnaccurateLocation(Location location) {
	}

	@Override
	public void onDestroy() {
		// Unregisters in case a GPS search is still pending when the activity goes away.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}
}
