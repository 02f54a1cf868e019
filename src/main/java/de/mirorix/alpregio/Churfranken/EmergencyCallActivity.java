/*
 * Shows the emergency number and the device's position, and lets the user open the dialer with
 * that number. onCreate takes the position from LocationManagement.CURRENT_LOCATION when one is
 * known. Otherwise, if GPS is enabled, it shows a progress dialog, registers this activity as
 * listener and turns on accurate tracking, and onNewAccurateLocation later fills in the
 * coordinates. The location text view also serves as state: onClick acts only once that text holds
 * real coordinates. onDestroy removes the listener.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.utils.ContactUtils;

/**
 * Activity displays information for emergency call and possibility for actual
 * calling
 */
public class EmergencyCallActivity extends Activity implements View.OnClickListener, LocationManagement.OnNewLocationListener {

	private static final String utf8phoneIcon = "&#x260E"; // phone symbol

	private TextView messageTextView;
	private TextView currentLocationTextView;
	private Button callButton;

	private String emergencyNumber;
	private ProgressDialog gpsProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergencycall);
		Resources res = this.getResources();
		messageTextView = (TextView) findViewById(R.id.emergencyCallMessage01);
		currentLocationTextView = (TextView) findViewById(R.id.emergencyCallLocation);
		callButton = (Button) findViewById(R.id.emergencyCallButton01);
		callButton.setOnClickListener(this);
		emergencyNumber = res.getString(R.string.emergency_number);
		// Appends to the message text already set in the layout, so the phone symbol and number
		// appear in parentheses at its end.
		messageTextView.append("( " + Html.fromHtml(utf8phoneIcon) + " " + emergencyNumber + ").");
		if (LocationManagement.CURRENT_LOCATION != null) {
			// The latitude is labelled N and the longitude O, whatever the sign of either value.
			String currentLocation = OpenStreetMap.getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLatitude()) + " N, "
					+ OpenStreetMap.getCoordinateDegreesString(LocationManagement.CURRENT_LOCATION.getLongitude()) + " O";
			currentLocationTextView.setText(currentLocation);
		} else if (LocationManagement.instance().isGpsProviderEnabled()) {
			// The two trailing true arguments make the dialog indeterminate and cancelable, so the
			// user can dismiss it while the fix is still pending.
			gpsProgressDialog = ProgressDialog.show(this, "", getString(R.string._GPS_wird_abgefragt___), true, true);
			LocationManagement.instance().setOnNewLocationListener(this);
			LocationManagement.instance().enableAccurateTracking(this);
			// This placeholder is compared literally in onClick, so both strings must change
			// together.
			currentLocationTextView.setText(" ... ");
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_fuer_eine_exakte_Positionsbestimmung_), Toast.LENGTH_LONG).show();
			currentLocationTextView.setText(getString(R.string.Kein_GPS_Signal));
		}
	}

	/**
	 * handle call button click events
	 */
	@Override
	public void onClick(View view) {
		if (view == callButton) {
			try {
				String currentLocation = currentLocationTextView.getText().toString();
				// The button does nothing while the placeholder or the no-signal text is shown, so
				// a contact is only stored and the dialer only opened once coordinates are
				// displayed.
				if (!(currentLocation.equals(" ... ")) && !currentLocation.equals(getString(R.string.Kein_GPS_Signal))) {

					/* add contact with current location for handover */
					// The contact is added before the dialer opens. A failure to add it is only
					// printed, and the dialer opens all the same.
					try {
						// The coordinate string becomes the contact's name, stored under the
						// emergency number.
						ContactUtils.addContact(this, currentLocation, emergencyNumber, null, null, null, null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// ACTION_DIAL only opens the dialer with the number filled in; the user still
					// has to place the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + emergencyNumber));
					startActivity(intent);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * create content after getting fresh GPS Location
	 */
	@Override
	public void onNewAccurateLocation(Location location) {
		String currentLocation = OpenStreetMap.getCoordinateDegreesString(location.getLatitude()) + " N, " + OpenStreetMap.getCoordinateDegreesString(location.getLongitude()) + " O";
		currentLocationTextView.setText(currentLocation);
		if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
			gpsProgressDialog.dismiss();
		}
		// Tracking stops after the first accurate fix, so the displayed position is not refreshed
		// later.
		LocationManagement.instance().disableAccurateTracking(this);
		Toast.makeText(this, "DEBUG: GOT LOCATION", Toast.LENGTH_LONG).show();
	}

	/**
	 * not used
	 */
	@Override
	public void onNewUnaccurateLocation(Location location) {
	}

	/**
	 * release fresh location listener on destroy
	 */
	@Override
	public void onDestroy() {
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}
}
