/*
 * Builds an augmented reality screen in code: a top bar with GPS status and a close button, a
 * layer of MagnitudePOI labels, and a bottom bar with a radar and a range slider. Positions come
 * from accurate LocationManagement fixes and the heading from the orientation sensor. Each new
 * fix, heading or range change re-places the labels through updatePoiPositions and redraws the
 * radar, and both read the shared fields currentLocation, azimuth, rangeKm and pois.
 * populateArView needs the views built in onCreate: it fills poiLayer from the parent
 * DetailListTabActivity's list and starts LoadIconsTask to fetch icons off the UI thread.
 */
package de.mirorix.magnitude;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.LocationManagement;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;

/**
 * Augmented reality tab of DetailListTabActivity: the objects of the list are placed
 * horizontally by their bearing from the current position relative to the compass heading, and
 * vertically by their distance (far ones higher). Objects farther than the visibility range
 * ("Sichtweite") are left out. A tap on an object shows its Popup.
 */
public class MagnitudeActivity extends Activity implements SensorEventListener,
		LocationManagement.OnNewLocationListener, View.OnClickListener {

	/** Horizontal angle of view in degrees. */
	private static final float VIEW_ANGLE = 60f;
	/** Fixes up to this accuracy (metres) count as a good GPS signal. */
	private static final float GOOD_ACCURACY = 50f;
	/**
	 * Upper end of the range slider; its progress 0..49 maps to 1..50 km.
	 */
	private static final int MAX_RANGE_KM = 50;

	private SensorManager sensorManager;
	private Location currentLocation;
	/**
	 * Stays true until onResume learns otherwise, so before the first resume a missing fix shows
	 * the searching animation rather than the no-signal icon.
	 */
	private boolean gpsEnabled = true;
	/**
	 * Heading in degrees from the orientation sensor; labels and radar dots are placed relative to
	 * it.
	 */
	private float azimuth = 0;
	/**
	 * Visibility range in km, always 1..MAX_RANGE_KM; it scales both the label height and the
	 * radar radius.
	 */
	private int rangeKm = 10;

	private FrameLayout poiLayer;
	private RadarView radar;
	private ImageView gpsIcon;
	private TextView gpsText;
	private TextView waitingText;
	private TextView rangeText;
	/**
	 * Kept in the same order as the list elements that have a position, so LoadIconsTask can match
	 * icons to labels by index.
	 */
	private final ArrayList<MagnitudePOI> pois = new ArrayList<MagnitudePOI>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (6 * density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// A plain background stands behind the objects; no camera preview is shown.
		root.setBackgroundColor(Color.rgb(60, 70, 80));

		LinearLayout topBar = new LinearLayout(this);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundColor(Color.argb(150, 0, 0, 0));
		topBar.setPadding(padding, padding, padding, padding);
		gpsIcon = new ImageView(this);
		topBar.addView(gpsIcon);
		gpsText = new TextView(this);
		gpsText.setTextColor(Color.WHITE);
		gpsText.setPadding(padding, 0, padding, 0);
		topBar.addView(gpsText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ImageView closeButton = new ImageView(this);
		closeButton.setImageResource(R.drawable.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				leaveFullscreen();
			}
		});
		topBar.addView(closeButton);
		root.addView(topBar);

		poiLayer = new FrameLayout(this);
		waitingText = new TextView(this);
		waitingText.setTextColor(Color.WHITE);
		waitingText.setText(R.string.Warten_auf_GPS_Signal___);
		poiLayer.addView(waitingText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The layer is 0 wide until first laid out, and updatePoiPositions hides every label then,
		// so positions are worked out again once real sizes exist.
		poiLayer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				updatePoiPositions();
			}
		});
		root.addView(poiLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bottomBar = new LinearLayout(this);
		bottomBar.setGravity(Gravity.CENTER_VERTICAL);
		bottomBar.setBackgroundColor(Color.argb(150, 0, 0, 0));
		bottomBar.setPadding(padding, padding, padding, padding);
		radar = new RadarView(this);
		int radarSize = (int) (96 * density);
		bottomBar.addView(radar, new LinearLayout.LayoutParams(radarSize, radarSize));
		LinearLayout rangeLayout = new LinearLayout(this);
		rangeLayout.setOrientation(LinearLayout.VERTICAL);
		rangeText = new TextView(this);
		rangeText.setTextColor(Color.WHITE);
		rangeText.setPadding(padding, 0, 0, 0);
		rangeLayout.addView(rangeText);
		SeekBar rangeBar = new SeekBar(this);
		// Progress starts at 0, hence max 49 for 50 km; progress 9 below gives the default 10 km.
		rangeBar.setMax(MAX_RANGE_KM - 1);
		rangeBar.setProgress(rangeKm - 1);
		// The listener is set after setProgress, so the start value does not trigger it; onCreate
		// calls updateRange itself at the end.
		rangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				rangeKm = progress + 1;
				updateRange();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		rangeLayout.addView(rangeBar);
		bottomBar.addView(rangeLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(bottomBar);

		setContentView(root);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// The listener is registered before reading the last known location, so a fix arriving
		// meanwhile is not lost; onDestroy removes it again.
		LocationManagement.instance().setOnNewLocationListener(this);
		currentLocation = LocationManagement.instance().getLastKnownLocation();
		updateRange();
		updateGpsStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// SENSOR_DELAY_GAME delivers headings often, so labels follow the device turning smoothly.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		// The result decides between the searching and the no-signal icon and whether the settings
		// dialog opens.
		gpsEnabled = LocationManagement.instance().enableAccurateTracking(this);
		updateGpsStatus();
		if (!gpsEnabled) {
			showGpsDisabledDialog();
		}
	}

	@Override
	public void onPause() {
		// Sensor and accurate tracking are switched off while the screen is hidden and turned back
		// on in onResume.
		sensorManager.unregisterListener(this);
		LocationManagement.instance().disableAccurateTracking(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Without this the shared LocationManagement would keep calling into a destroyed activity.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	/**
	 * Hides the tabs and the header of the list screen, so the view fills the screen.
	 */
	public void displayFullscreen() {
		setListScreenDecorationVisibility(View.GONE);
		getParent().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Shows the tabs and the header again and returns to the first tab of the list screen.
	 */
	private void leaveFullscreen() {
		setListScreenDecorationVisibility(View.VISIBLE);
		getParent().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((DetailListTabActivity) getParent()).getTabhostDetailList().setCurrentTab(0);
	}

	/**
	 * Works on the parent tab activity, so it only works while this activity runs inside
	 * DetailListTabActivity; the header's own parent view is hidden, not just the header.
	 */
	private void setListScreenDecorationVisibility(int visibility) {
		DetailListTabActivity parent = (DetailListTabActivity) getParent();
		parent.getTabhostDetailList().getTabWidget().setVisibility(visibility);
		((View) parent.getTabsHeader().getParent()).setVisibility(visibility);
		parent.getTabSeparatorDetailList().setVisibility(visibility);
	}

	/**
	 * Builds one MagnitudePOI for every object of the list screen's current list that has a
	 * position. With multipleIcons every object gets the map icon of its category, otherwise all
	 * get the icon of the first object's category (as on the map).
	 */
	public void populateArView(boolean multipleIcons) {
		// Old labels are removed first, so calling this again replaces the labels instead of
		// stacking them.
		for (MagnitudePOI poi : pois) {
			poiLayer.removeView(poi);
		}
		pois.clear();
		ArrayList<TourOrPoi> placed = new ArrayList<TourOrPoi>();
		for (TourOrPoi element : ((DetailListTabActivity) getParent()).getCurrentListElements()) {
			// as on the map, a latitude or longitude of 0 means the position is missing
			if (element.getLatitude() == 0 || element.getLongitude() == 0) {
				// Such elements get no label and no icon load, so pois and placed stay
				// index-aligned.
				continue;
			}
			MagnitudePOI poi = new MagnitudePOI(this, element);
			if (currentLocation != null) {
				poi.setCurrentLocation(currentLocation);
			}
			// INVISIBLE, unlike GONE, still measures the label, so updatePoiPositions can centre
			// it by its measured width before showing it.
			poi.setVisibility(View.INVISIBLE);
			poi.setOnClickListener(this);
			// TOP|LEFT anchors the label at the layer's corner, so the translations set in
			// updatePoiPositions are absolute coordinates.
			poiLayer.addView(poi, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
			pois.add(poi);
			placed.add(element);
		}
		if (!placed.isEmpty()) {
			// The task gets a copy of pois, so clearing pois on a later call does not change the
			// list it writes icons into.
			new LoadIconsTask(placed, new ArrayList<MagnitudePOI>(pois), multipleIcons,
					getParent().getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY)).execute();
		}
		updatePoiPositions();
		radar.invalidate();
	}

	/**
	 * Called on every slider move; labels and radar dots both depend on rangeKm.
	 */
	private void updateRange() {
		rangeText.setText(getString(R.string.Sichtweite___) + " " + rangeKm + " km");
		updatePoiPositions();
		radar.invalidate();
	}

	/**
	 * Without a fix the centred waiting text shows; with one the icon and text tell whether the
	 * accuracy is within GOOD_ACCURACY.
	 */
	private void updateGpsStatus() {
		if (currentLocation == null) {
			waitingText.setVisibility(View.VISIBLE);
			gpsText.setText(R.string.Warten_auf_GPS_Signal___);
			// Only when accurate tracking could not be enabled is the static no-signal icon shown;
			// otherwise three frames loop at 300 ms each as a searching animation.
			if (!gpsEnabled) {
				gpsIcon.setImageResource(R.drawable.gps_nosignal);
			} else {
				AnimationDrawable searching = new AnimationDrawable();
				searching.addFrame(getResources().getDrawable(R.drawable.gps_locator1), 300);
				searching.addFrame(getResources().getDrawable(R.drawable.gps_locator2), 300);
				searching.addFrame(getResources().getDrawable(R.drawable.gps_locator3), 300);
				searching.setOneShot(false);
				gpsIcon.setImageDrawable(searching);
				searching.start();
			}
		} else {
			waitingText.setVisibility(View.GONE);
			// A fix without accuracy counts as poor; e.g. 35 m is good, 80 m is poor and the text
			// then reads the poor-signal string plus "80 m".
			boolean good = currentLocation.hasAccuracy() && currentLocation.getAccuracy() <= GOOD_ACCURACY;
			gpsIcon.setImageResource(good ? R.drawable.gps_full : R.drawable.gps_locator1);
			gpsText.setText(getString(good ? R.string.gutes_GPS_Signal__Genauigkeit___
					: R.string.schlechtes_GPS_Signal__Genauigkeit___) + " "
					+ (currentLocation.hasAccuracy() ? Math.round(currentLocation.getAccuracy()) + " m"
							: getString(R.string.Keine_Angabe)));
		}
	}

	/**
	 * The positive button opens the system location settings; the negative one only closes the
	 * dialog.
	 */
	private void showGpsDisabledDialog() {
		new AlertDialog.Builder(getParent())
				.setMessage(R.string.GPS_ist_deaktiviert__Bitte_aktivieren_Sie_GPS_um_Augmented_Reality_nutzen_zu_koennen_)
				.setPositiveButton(R.string.GPS_Einstellungen, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.Abbrechen, null)
				.show();
	}

	/**
	 * Angle of the object from the viewing direction in degrees, -180 to 180, positive to the
	 * right.
	 */
	private float relativeAngle(MagnitudePOI poi) {
		// Java's % keeps the sign, so the result lies in -360..360 and is folded into -180..180;
		// e.g. bearing 10 and azimuth 350 give -340, plus 360 is 20, i.e. 20 degrees to the right.
		float angle = (poi.getBearing() - azimuth) % 360;
		if (angle > 180) {
			angle -= 360;
		} else if (angle < -180) {
			angle += 360;
		}
		return angle;
	}

	private boolean inRange(MagnitudePOI poi) {
		// A distance of -1 means the label has no position yet, so it never counts as in range.
		return currentLocation != null && poi.getDistance() >= 0 && poi.getDistance() <= rangeKm * 1000;
	}

	/**
	 * Labels out of range, outside the 60 degree field of view, or placed before the first layout
	 * stay invisible.
	 */
	private void updatePoiPositions() {
		int width = poiLayer.getWidth();
		int height = poiLayer.getHeight();
		for (MagnitudePOI poi : pois) {
			float angle = relativeAngle(poi);
			if (width == 0 || !inRange(poi) || Math.abs(angle) > VIEW_ANGLE / 2) {
				poi.setVisibility(View.INVISIBLE);
				continue;
			}
			poi.setVisibility(View.VISIBLE);
			// Maps -30..30 degrees onto the full width; e.g. width 600 and angle 15 give 300 + 0.5
			// * 300 = 450, and the label is then shifted left by half its width.
			float x = width / 2f + angle / (VIEW_ANGLE / 2) * width / 2f;
			// Near objects sit at the bottom, objects at the range limit at the top; e.g. height
			// 500, label 60, range 10 km, distance 2.5 km give 440 * 0.75 = 330.
			float y = (height - poi.getMeasuredHeight()) * (1 - poi.getDistance() / (rangeKm * 1000f));
			poi.setTranslationX(x - poi.getMeasuredWidth() / 2f);
			poi.setTranslationY(y);
		}
	}

	public void onClick(View v) {
		MagnitudePOI poi = (MagnitudePOI) v;
		float density = getResources().getDisplayMetrics().density;
		// The popup is 240 x 200 dp; it is placed below the label and centred on it, e.g. a label
		// at x 100, 80 px wide with a 480 px popup gives x 100 + 40 - 240 = -100.
		int width = (int) (240 * density);
		int height = (int) (200 * density);
		int[] location = new int[2];
		poi.getLocationOnScreen(location);
		// below the object, centred on it
		new Popup(this, poi, height, width).show(location[0] + poi.getWidth() / 2 - width / 2,
				location[1] + poi.getHeight());
	}

	/**
	 * Every label gets the new position before positions are recomputed, because placement reads
	 * each label's distance and bearing.
	 */
	public void onNewAccurateLocation(Location location) {
		currentLocation = location;
		for (MagnitudePOI poi : pois) {
			poi.setCurrentLocation(location);
		}
		updateGpsStatus();
		updatePoiPositions();
		radar.invalidate();
	}

	/**
	 * Coarse fixes are ignored; only accurate fixes move the labels.
	 */
	public void onNewUnaccurateLocation(Location location) {
	}

	public void onSensorChanged(SensorEvent event) {
		// For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
		azimuth = event.values[0];
		updatePoiPositions();
		radar.invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Loads the map icons of the objects (cache, bundled ApiCache or web) in the background.
	 */
	private class LoadIconsTask extends AsyncTask<Object, Object, Drawable[]> {
		/**
		 * The elements with a position, index-aligned with targets.
		 */
		private final ArrayList<TourOrPoi> elements;
		private final ArrayList<MagnitudePOI> targets;
		private final boolean multipleIcons;
		private final int appCase;

		LoadIconsTask(ArrayList<TourOrPoi> elements, ArrayList<MagnitudePOI> targets,
				boolean multipleIcons, int appCase) {
			this.elements = elements;
			this.targets = targets;
			this.multipleIcons = multipleIcons;
			this.appCase = appCase;
		}

		@Override
		protected Drawable[] doInBackground(Object... params) {
			// Runs off the UI thread, so the icon loads through OAApi do not block the screen.
			OAApi api = OAApi.instance(MagnitudeActivity.this);
			Drawable[] icons = new Drawable[elements.size()];
			for (int i = 0; i < elements.size(); i++) {
				// Without multipleIcons only the first icon is loaded and shared by all labels.
				if (i > 0 && !multipleIcons) {
					icons[i] = icons[0];
					continue;
				}
				TourOrPoi element = elements.get(i);
				icons[i] = api.recieveMapIcon_old(element.getCategoryid(), "tour".equals(element.getType()),
						element.getIconMapUrl(), element.isRoutingTour() ? null : element.getId(), appCase);
				// A failed load falls back to the default marker, so every label gets an icon.
				if (icons[i] == null) {
					icons[i] = getResources().getDrawable(R.drawable.defaultmarker);
				}
			}
			return icons;
		}

		/**
		 * Runs on the UI thread, so the labels can be changed here; icons and targets have the
		 * same length because both come from the same placed list.
		 */
		@Override
		protected void onPostExecute(Drawable[] icons) {
			for (int i = 0; i < icons.length; i++) {
				targets.get(i).setIcon(icons[i]);
			}
			// Icons change each label's size, so the labels are re-centred.
			updatePoiPositions();
		}
	}

	/**
	 * Radar: the objects within range as dots around the own position, the viewing direction
	 * up, and a compass arrow pointing north.
	 */
	private class RadarView extends View {
		private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Drawable background = getResources().getDrawable(R.drawable.radar);
		private final Drawable arrow = getResources().getDrawable(R.drawable.kompass_pfeil);

		RadarView(Context context) {
			super(context);
			dotPaint.setColor(Color.YELLOW);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			float cx = w / 2f;
			float cy = h / 2f;
			// Radar radius is half the smaller side and stands for rangeKm.
			float r = Math.min(w, h) / 2f;
			background.setBounds(0, 0, w, h);
			background.draw(canvas);
			for (MagnitudePOI poi : pois) {
				if (!inRange(poi)) {
					continue;
				}
				double angle = Math.toRadians(relativeAngle(poi));
				// e.g. r 48 px, distance 5 km, range 10 km give d 24 px from the centre.
				float d = r * poi.getDistance() / (rangeKm * 1000f);
				// With sin on x and minus cos on y, angle 0 points straight up, the viewing
				// direction; angle 90 puts the dot d pixels to the right.
				canvas.drawCircle(cx + (float) Math.sin(angle) * d, cy - (float) Math.cos(angle) * d,
						r / 20 + 1, dotPaint);
			}
			canvas.save();
			// Rotating by minus the heading keeps the arrow on north; facing east (90) turns it a
			// quarter turn counter-clockwise, to the left.
			canvas.rotate(-azimuth, cx, cy);
			// Uses the arrow's own size if it has one, otherwise a quarter of the width and half
			// the height, never larger than the view.
			int aw = Math.min(arrow.getIntrinsicWidth() > 0 ? arrow.getIntrinsicWidth() : w / 4, w);
			int ah = Math.min(arrow.getIntrinsicHeight() > 0 ? arrow.getIntrinsicHeight() : h / 2, h);
			arrow.setBounds((int) cx - aw / 2, (int) cy - ah / 2, (int) cx + aw / 2, (int) cy + ah / 2);
			arrow.draw(canvas);
			canvas.restore();
		}
	}
}
