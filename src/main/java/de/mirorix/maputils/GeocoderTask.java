/*
 * Runs an Android Geocoder lookup off the UI thread, chosen by the first execute argument. It is
 * either reverse, a Location to at most one address, or forward, a place name to up to ten
 * addresses. A timer shows a cancellable progress dialog only if the lookup lasts longer than 400
 * ms. onPostExecute cancels the timer, clears the flag and dismisses any dialog. Subclasses hook
 * in through doInBackgroundWrapped, on the background thread after geocodingResult is set, and
 * onPostExecuteWrapped, on the UI thread.
 */
package de.mirorix.maputils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeocoderTask extends AsyncTask<Object, Void, List<Address>> {

	public static final int TYPE_FROM_LOCATION = 0;
	public static final int TYPE_FROM_STRING = 1;

	private Activity owner;
	private Geocoder geocoder;
	private ProgressDialog progressDialog;

	protected Location inputLocation;
	protected String inputString;
	protected List<Address> geocodingResult = null;

	private int type = -1;

	private final int PROGRESS_TIMER = 400;
	private Timer progressTimer;
	/**
	 * Read by the timer thread and the UI thread, so volatile makes the clear in onPostExecute
	 * visible to both checks.
	 */
	private volatile boolean ON_PROGRESS = false;

	public GeocoderTask(final Activity owner) {
		super();
		this.owner = owner;

		geocoder = new Geocoder(owner, Locale.getDefault());
	}

	@Override
	protected final void onPreExecute() {
		ON_PROGRESS = true;
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Checked twice, here and again on the UI thread, because the task can finish
				// between the two.
				if (ON_PROGRESS) {
					owner.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Cancelling the dialog only closes it; the task keeps running. A task
							// that ended meanwhile shows none.
							if (ON_PROGRESS) {
								progressDialog = ProgressDialog.show(
										owner,
										"",
										MyApplication.getAppContext().getString(
												R.string._Wird_geladen_____), true,
										true, new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													final DialogInterface arg0) {
												arg0.dismiss();
											}
										});
							}
						}
					});
				}
			}
		}, PROGRESS_TIMER);
	}

	@Override
	protected final List<Address> doInBackground(final Object... params) {

		List<Address> result = null;

		// params[0] must be an Integer TYPE_ constant and params[1] the matching Location or
		// String; any other type value leaves the result null.
		type = (Integer) params[0];

		switch (type) {

		case TYPE_FROM_LOCATION:
			inputLocation = (Location) params[1];
			try {
				result = geocoder.getFromLocation(inputLocation.getLatitude(),
						inputLocation.getLongitude(), 1);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			break;

		case TYPE_FROM_STRING:
			inputString = (String) params[1];
			try {
				result = geocoder.getFromLocationName(inputString, 10);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			break;

		}

		geocodingResult = result;

		doInBackgroundWrapped();

		return result;
	}

	@Override
	protected final void onPostExecute(final List<Address> result) {
		// Cancelling first keeps a pending timer from opening a dialog after the result has
		// arrived.
		progressTimer.cancel();
		ON_PROGRESS = false;

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		onPostExecuteWrapped(result);

	}

	protected void onPostExecuteWrapped(final List<Address> result) {
	}

	protected void doInBackgroundWrapped() {
	}

}
