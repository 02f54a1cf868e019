/*
 * Shows a Google map inside a tab host, with the user's position, markers for a list of tours or
 * points of interest, and an optional routing mode. onCreate wires the views, places the position
 * marker and centers the map from intent extras or a configured start point. The host calls
 * populateOverlays, which passes the current list to PopulateOverlayTask; that task builds the
 * markers and, for a tour, its path and linked points off the UI thread, then adds the overlays on
 * the UI thread. In routing mode, PopulateRoutingOverlayTask keeps the shared RoutingContainer's
 * waypoints and segment results in step with drag-and-drop edits and redraws the route. Location
 * callbacks, compass sensor events and the buttons update the views, and onStop switches the
 * compass, fullscreen and tracking back off.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.DragNDropItemizedOverlay;
import de.mirorix.maputils.LocationOverlay;
import de.mirorix.maputils.MapGestureDetectorOverlay;
import de.mirorix.maputils.MapMode;
import de.mirorix.maputils.MyItemizedOverlay;
import de.mirorix.maputils.MyMapView;
import de.mirorix.maputils.PathOverlay;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Pois;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.DnDListAdapter;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Besides handling clicks, the activity is registered as orientation-sensor listener while the
 * compass is shown and as location listener from onCreate to onDestroy.
 */
public class GoogleMaps extends MapActivity implements View.OnClickListener, SensorEventListener, LocationManagement.OnNewLocationListener {
	private Resources resources;
	private MyMapView googleMapView;
	private OAApi api;
	private TextView compassDegrees, compassDirection, locationDegrees, mapScale;
	private CompassView compassView;
	private SensorManager sensorManager;


	private MapController mapController;
	private GeoPoint startingPoint;

	/**
	 * This is the map view's own overlay list, so adding to it or removing from it changes what
	 * the map draws.
	 */
	private List<Overlay> googleMapOverlays;
	/**
	 * Both overlays are assigned from background code in PopulateOverlayTask; either may still be
	 * null when populateOverlays runs, which is why those calls are null-checked.
	 */
	private MyItemizedOverlay googleIconsOverlay, googleLinkedPoisOverlay;
	private LocationOverlay googleLocationOverlay;
	private PathOverlay googlePathOverlay;

	private Button btnMapOptions, btnMapPosition, btnFullscreen, btnCompass;
	private ImageView mapLogo, mapScaleImage;
	private ProgressBar progressBar;
	private RelativeLayout compassLayer, locationLayer, routingInfoLayer;

	/**
	 * listSize is the size of the list last sent to PopulateOverlayTask and is used to skip repeat
	 * loads; thisCase holds the "CASE" intent extra that decides how a marker category is chosen.
	 */
	private int startingZoomLevel, listSize = 0, thisCase;
	/**
	 * The fix used for centering, coordinate text and distance labels; it stays null until some
	 * location is known.
	 */
	private Location lastKnownLocation;

	/**
	 * Each flag mirrors one toggle, and resetMapView reads them to undo whichever are on.
	 */
	private boolean tracking = false, fullscreen = false, compassEnabled = false ;
	private String topicUrl;

	/**
	 * Set only in routing mode; it is the shared instance that holds the waypoints and the
	 * computed route segments.
	 */
	private RoutingContainer routingContainer;
	private TextView routingInfoDistance;
	private TextView routingInfoDuration;

	/**
	 * Created by the TYPE_INIT routing task; addDragNDropItem relies on it existing.
	 */
	private DragNDropItemizedOverlay dragNDropOverlay;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.googlemaps);
		api = OAApi.instance(this);
		resources = getResources();
		progressBar = (ProgressBar) findViewById(R.id.progressBarMaps);
		btnMapPosition = (Button) findViewById(R.id.buttonMapPosition);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptions);
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);

		btnFullscreen = (Button) findViewById(R.id.buttonFullscreen);
		btnFullscreen.setOnClickListener(this);
		btnCompass = (Button) findViewById(R.id.buttonCompass);
		btnCompass.setOnClickListener(this);

		mapLogo = (ImageView) findViewById(R.id.mapLogo);
		mapLogo.setImageResource(R.drawable.logo_google);

		compassView = (CompassView) findViewById(R.id.compassView);
		compassView.setOnClickListener(GoogleMaps.this);
		compassLayer = (RelativeLayout) findViewById(R.id.compassLayer);
		compassDegrees = (TextView) findViewById(R.id.compassDegrees);
		compassDirection = (TextView) findViewById(R.id.compassDirection);

		locationLayer = (RelativeLayout) findViewById(R.id.locationLayer);
		locationDegrees = (TextView) findViewById(R.id.locationDegrees);
		mapScale = (TextView) findViewById(R.id.mapScale);
		mapScaleImage = (ImageView) findViewById(R.id.mapScaleImage);
		
		routingInfoLayer = (RelativeLayout) findViewById(R.id.routingInfoLayer);
		routingInfoDistance = (TextView) findViewById(R.id.routingInfoDistance);
		routingInfoDuration = (TextView) findViewById(R.id.routingInfoDuration);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		googleMapView = (MyMapView) findViewById(R.id.mapview);
		// The location overlay is added first, so it is index 0; populateOverlays and the routing
		// path insertion at index 1 both rely on that position.
		googleMapOverlays = googleMapView.getOverlays();
		googleLocationOverlay = new LocationOverlay(this);
		googleMapOverlays.add(googleLocationOverlay);

		// A location already stored globally takes precedence; otherwise the last fix known to
		// LocationManagement is used, which may be null.
		if (LocationManagement.CURRENT_LOCATION != null) {
			lastKnownLocation = LocationManagement.CURRENT_LOCATION;
		} else {
			lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		}
		if (lastKnownLocation != null) {
			// GeoPoint takes microdegrees, so 47.5° becomes 47500000.
			GeoPoint tmp = new GeoPoint((int)(lastKnownLocation.getLatitude()*1E6), (int)(lastKnownLocation.getLongitude()*1E6));
			OverlayItem position = new OverlayItem(tmp, getString(R.string.Ihr_Standort), "");
			googleLocationOverlay.addOverlay(position);
		}

		/* get starting information */
		startingZoomLevel = resources.getInteger(R.integer.zoom_level);
		// The user's position is used only when the app property allows it and a fix exists;
		// otherwise the start point comes from string resources that are parsed as decimal
		// degrees.
		if (AppProperties.startMapAtUserPosition() && lastKnownLocation != null) {
			startingPoint = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) (lastKnownLocation.getLongitude() * 1E6));
		} else {
			startingPoint = new GeoPoint((int) (Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6), (int) (Double.parseDouble(resources
					.getString(R.string.startpoint_lon)) * 1E6));
		}
		// Shows the coordinates immediately, before any new fix arrives; when there is no fix the
		// text view is left as it is.
		setLocationDegreesInTextView();
		LocationManagement.instance().setOnNewLocationListener(this);

		mapController = googleMapView.getController();
		Intent intent = getIntent();
		// A caller can pass center (in microdegrees) and zoom as extras; when an extra is missing,
		// the start point or the resource zoom level is used.
		int latitude = intent.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int longitude = intent.getIntExtra("longitude", startingPoint.getLongitudeE6());
		int zoomLevel = intent.getIntExtra("zoomLevel", startingZoomLevel);
		mapController.setCenter(new GeoPoint(latitude, longitude));
		mapController.setZoom(zoomLevel);
		thisCase = intent.getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		topicUrl = intent.getStringExtra("topicUrl");
		
		// Routing mode adds the gesture overlay after the location overlay, then loads the stored
		// waypoints and route in the background.
		if(intent.getBooleanExtra("ROUTING_MODE", false)){
			googleMapOverlays.add(new MapGestureDetectorOverlay(this));
			routingContainer = RoutingContainer.instance();
			new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_INIT);
		}
	}

	/**
	 * Reloads the markers only when the "Overlay" extra is set; the list comes from the
	 * grandparent activity, either its current list or the single object of a details screen.
	 */
	public void populateOverlays(boolean mapsToggled, boolean multipleIconsPossible) {
		if (getIntent().getBooleanExtra("Overlay", false)) {
			Activity parent = getParent().getParent();
			if (parent != null) {
				ArrayList<TourOrPoi> listElements = null;
				if (parent instanceof DetailListTabActivity) {
					listElements = ((DetailListTabActivity) parent).getCurrentListElements();
				} else if (parent instanceof DetailsTabActivity) {
					DetailedTourOrPoi currentObject = ((DetailsTabActivity) parent).getCurrentObjectData();
					listElements = new ArrayList<TourOrPoi>();
					listElements.add(currentObject);
				}
				// A new list with the same size as the previous one counts as unchanged and is not
				// reloaded. For example, 12 items after 12 items does nothing, while 12 after 8
				// clears and rebuilds.
				if (listElements != null && listElements.size() != listSize) {
					listSize = listElements.size();
					// Open balloons are closed before their overlays are dropped from the list.
					if (googleIconsOverlay != null)
						googleIconsOverlay.hideBalloon();
					if (googleLinkedPoisOverlay != null)
						googleLinkedPoisOverlay.hideBalloon();
					// Every overlay except the position marker is removed, which keeps the
					// location overlay at index 0.
					googleMapOverlays.clear();
					googleMapOverlays.add(googleLocationOverlay);
					// An empty list leaves no markers to add.
					if (listSize > 0)
						new PopulateOverlayTask().execute(listElements, mapsToggled, multipleIconsPossible);
					Log.d(getClass(), "populateOverlays(): cleared mapOverlays and started PopulateOverlayTask.");
				} else {
					Log.d(getClass(), "populateOverlays(): nothing (new) to populate.");
				}
			}
		} else {
			Log.d(getClass(), "populateOverlays(): nothing (new) to populate.");
		}
	}

	/**
	 * animateTo pans smoothly to the fix and keeps the current zoom; a null location is ignored.
	 */
	private void updatePositionOnScreen(Location location) {
		if (location != null) {
			GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapController.animateTo(geoPoint);
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unregisters so LocationManagement stops calling back into a destroyed activity.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Switches the compass, fullscreen and tracking back off before the activity stops, so the
		// next start begins in normal view.
		resetMapView();
		super.onStop();
	}

	/**
	 * Pans to the last known fix right away, then asks for accurate updates. The "tracking" extra
	 * is set only when that request succeeds; on failure a toast is shown, but the tracking flag
	 * and the button stay active.
	 */
	public void startTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);
		tracking = true;
		if (lastKnownLocation != null) {
			updatePositionOnScreen(lastKnownLocation);
		}
		if (!LocationManagement.instance().enableAccurateTracking(this)){
			Toast.makeText(this, getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		} else {
			getIntent().putExtra("tracking", true);
		}
	}

	/**
	 * Reverses startTracking: inactive button icon, no accurate updates, and the "tracking" extra
	 * removed.
	 */
	private void stopTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);
		tracking = false;
		LocationManagement.instance().disableAccurateTracking(this);
		getIntent().removeExtra("tracking");
	}

	/**
	 * Returns true for every input, so each accurate fix while tracking moves the map.
	 */
	private boolean shouldScreenPositionBeUpdated(Location location) {
		return true;
	}

	/**
	 * The chosen mode is also stored globally in MapsGroup.CURRENT_MAP. Only GOOGLE_SATELLITE
	 * turns satellite imagery on; any other mode shows the plain map.
	 */
	public void setMapMode(MapMode mapMode) {
		MapsGroup.CURRENT_MAP = mapMode;
		googleMapView.setSatellite(mapMode == MapMode.GOOGLE_SATELLITE);
	}

	public MyMapView getMapView() {
		return googleMapView;
	}

	public int getCurrentLatitudeE6() {
		return googleMapView.getMapCenter().getLatitudeE6();
	}

	public int getCurrentLongitudeE6() {
		return googleMapView.getMapCenter().getLongitudeE6();
	}

	/**
	 * Reports one level below the map view; for example, a map view at zoom 14 returns 13.
	 */
	public int getCurrentZoomLevel() {
		return googleMapView.getZoomLevel() - 1;
	}

	@Override
	public void onClick(View v) {
		if (v == btnMapOptions) {
			// The dialog is built on the parent activity, not on this embedded one.
			AlertDialog.Builder alt_bld = new AlertDialog.Builder(getParent());
			alt_bld.setTitle(getString(R.string.Kartentyp_waehlen_));
			int selection = 0;
			// Finds the dialog index whose mode equals the current one; if none matches, the first
			// entry (0) is preselected.
			for (Integer i : MapsGroup.mapModesMap.keySet()) {
				if (MapsGroup.CURRENT_MAP == MapsGroup.mapModesMap.get(i)) {
					selection = i;
					break;
				}
			}
			final int currentSelection = selection;
			alt_bld.setSingleChoiceItems(MapsGroup.mapModes, currentSelection, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Choosing the entry that is already active only closes the dialog.
					if (currentSelection == item) {
						dialog.dismiss();
					} else {
						MapMode selected = MapsGroup.mapModesMap.get(item);
						// OSM modes need a different map activity, so the switch is delegated to
						// the MapsGroup parent; Google modes are applied here.
						if (selected.isOSMMapMode()) {
							((MapsGroup) getParent()).toggleMapActivities(selected);
							dialog.dismiss();
						} else {
							setMapMode(selected);
							dialog.dismiss();
						}
					}
				}
			});
			AlertDialog alert = alt_bld.create();
			alert.show();
		}
		if (v == btnMapPosition) {
			if (!tracking) {
				startTracking();
			} else {
				stopTracking();
			}
		}
		if (v == btnFullscreen) {
			toggleFullscreen();
		}
		if (v == btnCompass) {
			toggleCompassView();
		}
		if (v == compassView) {
			toggleCompassView();
		}
	}

	/**
	 * For the detail tab screens, the grandparent is the activity that owns the tabs and the
	 * window; directly under MapsGroup, the parent is used. Each call flips the state: tab widget,
	 * header and separator are hidden or shown, the button icon swaps, and the window fullscreen
	 * flag is set or cleared.
	 */
	public void toggleFullscreen() {
		Activity parent = getParent();
		Window window = null;
		if (parent.getParent() != null) { // for DetailListTabActivity & DetailsTabActivity
			parent = parent.getParent();
			window = parent.getWindow();
		} else { // for MapsGroup
			window = parent.getWindow();
		}
		if (!fullscreen) {
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity activity = (DetailListTabActivity)parent;
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				((RelativeLayout)activity.getTabsHeader().getParent()).setVisibility(View.GONE);
				activity.getTabSeparatorDetailList().setVisibility(View.GONE);
			}
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity activity = (DetailsTabActivity)parent;
				activity.getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				activity.getDetailsTabHeader().setVisibility(View.GONE);
				activity.getTabSeparatorDetails().setVisibility(View.GONE);
			}
			fullscreen = true;
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			if (parent instanceof DetailListTabActivity) {
				DetailListTabActivity activity = (DetailListTabActivity)parent;
				activity.getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				((RelativeLayout)activity.getTabsHeader().getParent()).setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}
			if (parent instanceof DetailsTabActivity) {
				DetailsTabActivity activity = (DetailsTabActivity)parent;
				activity.getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				activity.getDetailsTabHeader().setVisibility(View.VISIBLE);
				activity.getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}
			fullscreen = false;
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

	}

	public void toggleCompassView() {
		// The compass turns on only in portrait and only from the off state; any other call turns
		// it off, so in landscape it can only be hidden.
		if (!compassEnabled && (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			compassEnabled = true;
			// Listens to the orientation sensor at game rate, so onSensorChanged receives frequent
			// azimuth updates while the compass is visible.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
			// While the compass is shown, the buttons, location text and logo are hidden so the
			// compass layer has the screen.
			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			mapLogo.setVisibility(View.GONE);
			compassLayer.setVisibility(View.VISIBLE);
		} else {
			compassEnabled = false;
			sensorManager.unregisterListener(this);
			btnCompass.setVisibility(View.VISIBLE);
			btnFullscreen.setVisibility(View.VISIBLE);
			btnMapOptions.setVisibility(View.VISIBLE);
			btnMapPosition.setVisibility(View.VISIBLE);
			locationLayer.setVisibility(View.VISIBLE);
			mapLogo.setVisibility(View.VISIBLE);
			compassLayer.setVisibility(View.GONE);
		}
	}

	public void refreshLastKnownLocation() {
		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
	}

	/**
	 * Each toggle runs only if its state is on, so calling this twice has no further effect. The
	 * "tour" extra is removed as well.
	 */
	public void resetMapView() {
		if (compassEnabled)
			toggleCompassView();
		if (fullscreen)
			toggleFullscreen();
		if (tracking)
			stopTracking();
		getIntent().removeExtra("tour");
	}

	/**
	 * Returns whole meters below 1000 m and kilometers with one decimal above. Example: 1234 m
	 * gives 1.234, Math.round(12.34) = 12, then 12/10 = 1.2, so "1.2 km"; 456.6 m gives "457 m".
	 * If either location is null, the "no data" string is returned.
	 */
	public static String getRoundedDistanceString(Location l1, Location l2) {
		String s;
		if (l1 != null && l2 != null) {
			float distance = l1.distanceTo(l2);
			if (distance >= 1000F) {
				distance = distance / 1000F;
				// Casting to double before dividing keeps the decimal; an int division would give
				// 1 instead of 1.2.
				double rund = ((double) Math.round(distance * 10)) / 10;
				s = new String(rund + " km");
			} else {
				int rund = Math.round(distance);
				s = new String(rund + " m");
			}
		} else
			s = MyApplication.getAppContext().getString(R.string.Keine_Angabe);
		return s;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth in degrees; the cast truncates it, so
		// 359.9 becomes 359.
		int degree = (int) event.values[0];
		String direction;
		// Maps the azimuth to one of eight sector labels, with north on both sides of 0. Example:
		// 100 falls under 112, so "O"; 340 reaches the final branch and is "N" again.
		if (degree < 23) {
			direction = "N";
		} else if (degree < 68) {
			direction = "NO";
		} else if (degree < 112) {
			direction = "O";
		} else if (degree < 157) {
			direction = "SO";
		} else if (degree < 202) {
			direction = "S";
		} else if (degree < 247) {
			direction = "SW";
		} else if (degree < 292) {
			direction = "W";
		} else if (degree < 337) {
			direction = "NW";
		} else {
			direction = "N";
		}
		compassDegrees.setText(Integer.toString(degree).concat("°"));
		compassDirection.setText(direction);
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}

	/**
	 * Formats decimal degrees as degrees, minutes and whole seconds. Example: 48.5 gives 48° 30'
	 * 0"; -11.25 gives degrees -11, fraction 0.25, and so -11° 15' 0". Seconds are truncated, not
	 * rounded.
	 */
	private String getCoordinateDegreesString(double coordinate) {
		double degrees;
		// The whole-degree part is rounded toward zero and keeps the sign, so the fraction taken
		// below is always positive.
		degrees = (coordinate < 0 ? -1 : 1) * Math.floor(Math.abs(coordinate)); // vorkomma
		String degreesString = Long.toString((long) degrees);
		degreesString = degreesString.concat("° ");

		double x = Math.abs(coordinate - degrees);
		x = x - Math.floor(x); // nachkomma
		double minutes = Math.floor(x * 60); // vorkomma
		x = x * 60 - minutes; // nachkomma
		degreesString = degreesString.concat(Long.toString((long) minutes).concat("' "));

		double seconds = x * 60; // vorkomma
		degreesString = degreesString.concat(Long.toString((long) seconds).concat("\""));
		return degreesString;
	}

	private void setLocationDegreesInTextView() {
		if (lastKnownLocation != null) {
			// The suffixes are fixed, so no hemisphere is derived from the sign; a negative value
			// keeps its minus sign in front.
			String degrees = getCoordinateDegreesString(lastKnownLocation.getLatitude()) + " N, " + getCoordinateDegreesString(lastKnownLocation.getLongitude())
					+ " O";
			// Altitude is added in parentheses, rounded to whole meters, only when the fix carries
			// one.
			if (lastKnownLocation.hasAltitude()) {
				long altitude = Math.round(lastKnownLocation.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + ")");
			}
			locationDegrees.setText(degrees);
		}
	}

	/**
	 * Converts the top edge of the map to ground distance, then scales it to the width of the
	 * scale image. Example: a 480 px map spanning 4000 m with a 120 px image gives percent 0.25
	 * and "1000 m".
	 */
	public void calculateAndsetMapScale() {
		/* calculate scale */
		Point p1 = new Point(googleMapView.getWidth(), 0); // top right corner
		Point p2 = new Point(0, 0); // top left corner
		GeoPoint geoP1 = googleMapView.getProjection().fromPixels(p1.x, p1.y);
		GeoPoint geoP2 = googleMapView.getProjection().fromPixels(p2.x, p2.y);
		double lat1 = geoP1.getLatitudeE6() / 1E6;
		double lon1 = geoP1.getLongitudeE6() / 1E6;
		double lat2 = geoP2.getLatitudeE6() / 1E6;
		double lon2 = geoP2.getLongitudeE6() / 1E6;
		Location l1 = new Location("Distance");
		l1.setLatitude(lat1);
		l1.setLongitude(lon1);
		Location l2 = new Location("Distance");
		l2.setLatitude(lat2);
		l2.setLongitude(lon2);

		float distanceGeoPoints = l1.distanceTo(l2); // this distance will be fitted into the scaleImage
		int distancePixels = p1.x - p2.x; // map width in pixels

		double percent = ((double) mapScaleImage.getWidth()) / ((double) distancePixels); // percentage of the width the scaleImage will fill
		long distance = Math.round(distanceGeoPoints * percent); // round the given percentage's distance in meters
		String scale;
		// Above 10000 m the value is divided by 1000 with integer division, so 25400 m shows as
		// "25 km".
		if (distance > 10000) { // if distance is bigger than 10.000 meters it will be written with km
			scale = Long.toString(distance / 1000).concat(" km");
		} else {
			scale = Long.toString(distance).concat(" m");
		}
		
		mapScale.setText(scale);
	}

	/**
	 * Shows distance and duration of the route when the container holds segment results, and hides
	 * the panel when it holds none. Showing or hiding shifts the compass and fullscreen buttons by
	 * the panel's height, and this happens only on a change of visibility, so repeated calls do
	 * not shift them again.
	 */
	public void displayRoutingInfo() {
		if(routingContainer.getResultSize() > 0){
			String distanceString = getString(R.string.Strecke__) + Routing.getTourDistanceAsString(routingContainer);
			String durationString = getString(R.string.Dauer__) + Routing.getTourDurationAsString(routingContainer);
			routingInfoDistance.setText(distanceString);
			routingInfoDuration.setText(durationString);
			if(routingInfoLayer.getVisibility() == View.GONE){
				routingInfoLayer.setVisibility(View.VISIBLE);
				// Posted so the height is read after the panel is laid out as visible; read
				// directly, it could still be 0 and the buttons would not move.
				routingInfoLayer.post(new Runnable() {
					public void run() {
						FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)btnCompass.getLayoutParams();
						lp1.setMargins(lp1.leftMargin, lp1.topMargin + routingInfoLayer.getHeight(), lp1.rightMargin, lp1.bottomMargin);
						btnCompass.setLayoutParams(lp1);
						FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)btnFullscreen.getLayoutParams();
						lp2.setMargins(lp2.leftMargin, lp2.topMargin + routingInfoLayer.getHeight(), lp2.rightMargin, lp2.bottomMargin);
						btnFullscreen.setLayoutParams(lp2);
					}
				});
			}
		} else {
			if(routingInfoLayer.getVisibility() == View.VISIBLE){
				FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)btnCompass.getLayoutParams();
				lp1.setMargins(lp1.leftMargin, lp1.topMargin - routingInfoLayer.getHeight(), lp1.rightMargin, lp1.bottomMargin);
				FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)btnFullscreen.getLayoutParams();
				lp2.setMargins(lp2.leftMargin, lp2.topMargin - routingInfoLayer.getHeight(), lp2.rightMargin, lp2.bottomMargin);
				btnFullscreen.setLayoutParams(lp2);
				routingInfoLayer.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Looks up itemAddedCallback by reflection and passes it, with this activity as target, to the
	 * drag-and-drop overlay, which animates the new item at the touch point. The geoPoint argument
	 * must be a GeoPoint. If the lookup fails, the stack trace is printed and no item is added.
	 */
	public void addDragNDropItem(MotionEvent event, final Object geoPoint){
		try {
			Method callback = GoogleMaps.class.getDeclaredMethod("itemAddedCallback", OverlayItem.class);
			dragNDropOverlay.addItemWithAnimation((GeoPoint)geoPoint, (int)event.getX(), (int)event.getY(), callback, this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the added item's microdegree point into a Location and starts a routing update keyed
	 * by the item's title, whose first letter names its waypoint slot.
	 */
	public void itemAddedCallback(OverlayItem added){
		Location l = new Location("TMP");
		l.setLatitude(added.getPoint().getLatitudeE6()/1E6);
		l.setLongitude(added.getPoint().getLongitudeE6()/1E6);
		new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, added.getTitle(), l);
		Log.d(getClass(), "New item added at " + l.getLatitude() + " " + l.getLongitude());
	}

	/**
	 * Builds the marker overlay for a list of tours or points off the UI thread and attaches it in
	 * onPostExecute. In a tour detail view it also builds the tour path, then loads the linked
	 * points on a separate thread. Parameters are the list, the maps-toggled flag and the
	 * multiple-icons flag, in that order.
	 */
	private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {
		private DetailedTourOrPoi currentObjectData;
		private Vector<Integer> missingIndexes;
		private boolean tourDetailView = false, mapsToggled = false, multipleIconsPossible= false, mediaGuideApp = false;
		/**
		 * Start values lie outside valid microdegree ranges (±90° latitude, ±180° longitude), so
		 * the first real point replaces all four.
		 */
		private int minLatitude = 81000000, maxLatitude = -81000000, minLongitude = 181000000, maxLongitude = -181000000;
		private ArrayList<TourOrPoi> positions;
		/**
		 * Holds the two layers of a media marker: the base icon at index 0 and an audio or video
		 * badge at index 1. It is allocated only in media-guide apps, and only those branches use
		 * it.
		 */
		private Drawable[] drawableLayers;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// The "tour" extra is read here on the UI thread; resetMapView removes it on stop.
			if (getIntent().getBooleanExtra("tour", false)) {
				tourDetailView = true;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			mediaGuideApp = (AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide());
			if(mediaGuideApp) drawableLayers = new Drawable[2];
			missingIndexes = new Vector<Integer>();

			positions = (ArrayList<TourOrPoi>) params[0];
			mapsToggled = (Boolean) params[1];
			multipleIconsPossible = (Boolean) params[2];
			boolean touren;
			// The first element decides the default icon, so the caller must pass a non-empty
			// list; populateOverlays starts the task only when the size is above 0.
			String type = positions.get(0).getType();
			if (type.equals("tour")) {
				touren = true;
			} else {
				touren = false;
			}
			/* Parse Marker Icon */
			Drawable drawable = null;
			if (!tourDetailView) {
				String category;
				// In the theme case the category is cut from the topic URL, from index 12 up to
				// the first '['; elsewhere it is the first element's category id.
				if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP) {
					category = topicUrl.substring(12, topicUrl.indexOf('['));
				} else {
					category = positions.get(0).getCategoryid();
				}
				drawable = api.recieveMapIcon_old(category, touren, positions.get(0).getIconMapUrl(), positions.get(0).getId(), thisCase);
				// When no icon can be obtained, the bundled default marker is used, so the overlay
				// always has a drawable to size the balloon offset from.
				if (drawable == null) {
					drawable = resources.getDrawable(R.drawable.defaultmarker);
				}
			} else {
				drawable = resources.getDrawable(R.drawable.tour_start);
			}

			googleIconsOverlay = new MyItemizedOverlay(drawable, googleMapView, positions, GoogleMaps.this, (!tourDetailView));
			// Balloons are raised by the marker's height so they open above the icon instead of
			// over it.
			googleIconsOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());

			for (int i = 0; i < positions.size(); i++) {
				TourOrPoi tmp = positions.get(i);
				double latitude = tmp.getLatitude();
				double longitude = tmp.getLongitude();
				// A latitude or longitude of exactly 0 counts as missing. That element gets no
				// marker, and its list index is recorded so the overlay can account for the gap.
				if (!(latitude == 0 || longitude == 0)) {
					// The bounding box is tracked only for lists; a tour view is framed by its
					// path instead.
					if (!tourDetailView) { // calculate center and zoom
						minLatitude = minLatitude > (int) (latitude * 1E6) ? (int) (latitude * 1E6) : minLatitude;
						maxLatitude = maxLatitude < (int) (latitude * 1E6) ? (int) (latitude * 1E6) : maxLatitude;
						minLongitude = minLongitude > (int) (longitude * 1E6) ? (int) (longitude * 1E6) : minLongitude;
						maxLongitude = maxLongitude < (int) (longitude * 1E6) ? (int) (longitude * 1E6) : maxLongitude;
					}
					Location locTmp = new Location("POI");
					locTmp.setLatitude(latitude);
					locTmp.setLongitude(longitude);
					String title = null;
					if (tourDetailView) {
						title = getString(R.string.Startpunkt_der_Tour);
					} else {
						title = tmp.getTitle();
					}
					GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
					// The snippet shows the distance from the last known fix, or the "no data"
					// text when there is no fix.
					OverlayItem item = new OverlayItem(gp, title, getString(R.string.Entfernung__) + getRoundedDistanceString(lastKnownLocation, locTmp));
					
					// With mixed lists each element gets its own icon by its own type and
					// category; routing tours pass a null id to the icon lookup.
					if (multipleIconsPossible) {
						type = tmp.getType();
						if (type.equals("tour")) {
							touren = true;
						} else {
							touren = false;
						}
						String objectId = null;
						if(!tmp.isRoutingTour()) objectId = tmp.getId();
						Drawable marker = api.recieveMapIcon_old(tmp.getCategoryid(), touren, tmp.getIconMapUrl(), objectId, thisCase);
						// Elements with audio or video get a two-layer marker with the badge drawn
						// 25 px higher than the base.
						if(mediaGuideApp && (tmp.getAudio() != null || tmp.getVideo() != null)){ // for MediaGuide use LayerDrawable
							if (marker == null) {
								marker = resources.getDrawable(R.drawable.defaultmarker);
							}
							drawableLayers[0] = marker;
							if(tmp.getAudio() != null) drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							else drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							layerD.setLayerInset(1, 0, -25, 0, 0);
							googleIconsOverlay.changeItemMarker(item, layerD);
						} else { // standard & ChurFranken app
							if (marker == null) {
								marker = resources.getDrawable(R.drawable.defaultmarker);
							}
							googleIconsOverlay.changeItemMarker(item, marker);
						}
					} else {
						// With a single icon type, only media elements get a custom marker; all
						// others keep the overlay's default drawable.
						if(mediaGuideApp && (tmp.getAudio() != null || tmp.getVideo() != null)){ // for MediaGuide use LayerDrawable
							drawableLayers[0] = drawable;
							if(tmp.getAudio() != null) drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							else drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							layerD.setLayerInset(1, 0, -25, 0, 0);
							googleIconsOverlay.changeItemMarker(item, layerD);
						}
					}
					googleIconsOverlay.addOverlay(item);
				} else {
					missingIndexes.add(i);
				}
			}

			// For a tour, the geometry of the details screen's object becomes a path overlay.
			// Without geometry, the view falls back to list behavior for zooming in onPostExecute.
			if (tourDetailView) {
				DetailsTabActivity dTA = (DetailsTabActivity)getParent().getParent(); 
				currentObjectData = dTA.getCurrentObjectData();
				if(currentObjectData != null){
					String geometry = currentObjectData.getGeometry();
					if (geometry != null) {
						googlePathOverlay = new PathOverlay(getGeoPointsFromGeometryString(geometry), resources.getDisplayMetrics().densityDpi);
					} else {
						Log.d(getClass(), "PopulateOverlayTask: tourDetailView -> Geometry not found");
						tourDetailView = false;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread: the missing indexes must be set before populateItems.
			googleIconsOverlay.setMissingIndexes(missingIndexes);
			googleIconsOverlay.populateItems();
			googleMapOverlays.add(googleIconsOverlay);

			if (tourDetailView) {
				// When the map type was just switched, the previous center and zoom are kept
				// instead of being reframed.
				if (!mapsToggled) {
					// Frames the map on the path's bounding box and centers it on the box's
					// midpoint.
					mapController.zoomToSpan(googlePathOverlay.getMaxLatitude() - googlePathOverlay.getMinLatitude(), googlePathOverlay.getMaxLongitude()
							- googlePathOverlay.getMinLongitude());
					mapController.setCenter(new GeoPoint((googlePathOverlay.getMaxLatitude() + googlePathOverlay.getMinLatitude()) / 2, (googlePathOverlay
							.getMaxLongitude() + googlePathOverlay.getMinLongitude()) / 2));
				}
				googleMapOverlays.add(googlePathOverlay);
				// Linked points need disk or network reads, so they load on a plain thread after
				// the tour itself is shown.
				new Thread(getRunnableForPoiReceiverThread()).start();
			} else {
				if (!mapsToggled) {
					// A single marker is panned to without changing zoom; several markers are
					// framed with 5% padding. Example: a latitude span of 200000 microdegrees
					// becomes 210000.
					if (googleIconsOverlay.size() == 1) {
						mapController.animateTo(googleIconsOverlay.getCenter());
					}
					if (googleIconsOverlay.size() > 1) {
						int latDiff = maxLatitude - minLatitude;
						int latPercent = (int) (latDiff * 0.05);
						int lonDiff = maxLongitude - minLongitude;
						int lonPercent = (int) (lonDiff * 0.05);
						mapController.zoomToSpan((latDiff + latPercent), (lonDiff + lonPercent));
						mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
					}
				}
			}
			googleMapView.invalidate();
			progressBar.setVisibility(View.GONE);
		}

		/**
		 * Collects the tour's linked points: first from internal storage, then the ids that failed
		 * are fetched from the web in one comma-separated request. Entries that are null or have
		 * no category are dropped, and a second marker overlay is built. Only the final attach
		 * runs on the UI thread.
		 */
		private Runnable getRunnableForPoiReceiverThread() {
			return new Runnable() {
				@Override
				public void run() {
					ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
					Pois pois = currentObjectData.getPois();
					if (pois != null) {
						ArrayList<Pois.Poi> poi = pois.getPoi();
						if (poi != null) {
							StringBuffer sBuffer = new StringBuffer();
							int i;
							for(i = 0; i < poi.size(); i++){
								Pois.Poi tmp = poi.get(i);
								if(tmp != null){
									String id = tmp.getId();
									if(id != null){
										// Retrieve already existing ToursOrPoisGsons from internal storage
										try {
											elements.add(api.receiveDetailedGsonFromInternalStorage(id));
										} catch (Exception e) {	sBuffer.append(id).append(","); }
									}
								}
							}
							String listToLoad = sBuffer.toString();
							if (listToLoad.endsWith(",")) 
								listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
							
							ArrayList<TourOrPoi> fromWeb = null;
							if (listToLoad.length() > 0) {
								fromWeb = api.getFullDataGsonsFromWeb(listToLoad, 1);
							}
							if(fromWeb != null && fromWeb.size() > 0)
								elements.addAll(fromWeb);
							
							if(elements.size() != 0) {
								for(i = 0; i < elements.size(); i++){
									TourOrPoi tmp = elements.get(i);
									if(tmp == null || tmp.getCategoryid() == null) {
										// After a removal the next element shifts into index i, so
										// i is stepped back to check it too.
										elements.remove(i);
										i--;
									}
								}
								
								Drawable drawable = resources.getDrawable(R.drawable.defaultmarker);
								googleLinkedPoisOverlay = new MyItemizedOverlay(drawable, googleMapView, elements, GoogleMaps.this, true);
								googleLinkedPoisOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());
	
								Vector<Integer> linkedMissingIndexes = new Vector<Integer>();
								googleLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);
								for (i = 0; i < elements.size(); i++) {
									TourOrPoi tmp = elements.get(i);
									double latitude = tmp.getLatitude();
									double longitude = tmp.getLongitude();
									if (!(latitude == 0 || longitude == 0)) {
										Location locTmp = new Location("POI");
										locTmp.setLatitude(latitude);
										locTmp.setLongitude(longitude);
										String title = tmp.getTitle();
										GeoPoint gp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
										OverlayItem item = new OverlayItem(gp, title, getString(R.string.Entfernung__) + getRoundedDistanceString(lastKnownLocation, locTmp));
	
										String categoryId = tmp.getCategoryid();
										// A category id equal to the text "null" gets no fetched
										// icon and falls back to the default marker.
										Drawable icon = categoryId.equals("null") ? null : api.recieveMapIcon_old(categoryId, false, tmp.getIconMapUrl(), null, AppProperties.DETAILLIST_CASE_CATEGORY);
	
										if (icon != null) {
											googleLinkedPoisOverlay.setBalloonBottomOffset(icon.getMinimumHeight());
											if(mediaGuideApp && (tmp.getAudio() != null || tmp.getVideo() != null)){ // for MediaGuide use LayerDrawable
												drawableLayers[0] = icon;
												if(tmp.getAudio() != null) drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
												else drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0, -25, 0, 0);
												googleLinkedPoisOverlay.changeItemMarker(item, layerD);
											} else { // standard & ChurFranken app
												googleLinkedPoisOverlay.changeItemMarker(item, icon);
											}
										} else {
											if(mediaGuideApp && (tmp.getAudio() != null || tmp.getVideo() != null)){ // for MediaGuide use LayerDrawable
												drawableLayers[0] = drawable;
												if(tmp.getAudio() != null) drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
												else drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0, -25, 0, 0);
												googleLinkedPoisOverlay.changeItemMarker(item, layerD);
											}
										}
										googleLinkedPoisOverlay.addOverlay(item);
									} else {
										linkedMissingIndexes.add(i);
									}
								}
								// Overlay list and view may only change on the UI thread, so the
								// finished overlay is handed over there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										googleLinkedPoisOverlay.populateItems();
										googleMapOverlays.add(googleLinkedPoisOverlay);
										googleMapView.invalidate();
									}
								});
							}
						}
					}
				}
			};
		}
	}

	@Override
	public void onNewAccurateLocation(Location location) {
		if(tracking){
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			
			GeoPoint tmp = new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
			OverlayItem position = new OverlayItem(tmp, getString(R.string.Ihr_Standort), "");
			googleLocationOverlay.addOverlay(position);
			
			// With no previous fix the map always moves. Otherwise the check decides, and it
			// returns true for every input.
			if(lastKnownLocation == null || shouldScreenPositionBeUpdated(lastKnownLocation))
				updatePositionOnScreen(location);
			lastKnownLocation = location;
			LocationManagement.CURRENT_LOCATION = location;
			setLocationDegreesInTextView();
		}	
	}

	@Override
	public void onNewUnaccurateLocation(Location location) {
		
	}
	
	/**
	 * Parses space-separated "longitude,latitude" pairs; note the order, index 1 is latitude.
	 * Above 1000 pairs only every k-th pair is kept, with k = count / 1000. Example: 2500 pairs
	 * give k = 2 and 1250 points.
	 */
	private static GeoPoint[] getGeoPointsFromGeometryString(String geometry){
		String[] coordinates = geometry.split(" ");
		int dismissFactor;
		if (coordinates.length > 1000) {
			dismissFactor = coordinates.length / 1000;
		} else {
			dismissFactor = 1;
		}
		ArrayList<GeoPoint> geopoints = new ArrayList<GeoPoint>();
		for(int i = 0; i*dismissFactor < coordinates.length; i++){
			String[] values = coordinates[i*dismissFactor].split(",");
			geopoints.add(new GeoPoint((int)(Double.valueOf(values[1])*1E6),(int)(Double.valueOf(values[0])*1E6)));
		}
		return geopoints.toArray(new GeoPoint[geopoints.size()]);
	}
	
	/**
	 * Keeps the routing overlay in sync with RoutingContainer. The segment between waypoints i and
	 * i+1 is stored under key 2i+1 (items 1 and 2 give key 3) and is computed only when that key
	 * is empty. A failed route or geocode cancels the task, so onCancelled shows an error toast
	 * instead of onPostExecute running.
	 */
	private class PopulateRoutingOverlayTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Waypoints are titled 'A', 'B', 'C' and so on, and a title maps back to its index by
		 * subtracting this value.
		 */
		private static final char START_VALUE = 'A';
		private static final int TYPE_INIT = 1, TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2, TYPE_UPDATE_REMOVED_ITEM = 3;
		
		private Geocoder geocoder;
		private int type, itemPosition = -1;
		private GeoPoint[] geoPoints;
		
		public PopulateRoutingOverlayTask() {
			// Created on the UI thread when the task is built; it is used for reverse geocoding in
			// doInBackground.
			geocoder = new Geocoder(GoogleMaps.this, Locale.getDefault());
		}
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			// The first parameter picks the case. For an update of a new or moved item, it is
			// followed by the item title and a Location; for a removal, by the item index.
			type = (Integer) params[0];
			
			switch (type) {
				case TYPE_INIT:
					/* INIT ROUTING */
					dragNDropOverlay = new DragNDropItemizedOverlay(resources.getDrawable(R.drawable.img_icon_marker), GoogleMaps.this);
					if(routingContainer.getItemsSize() > 0){
						/* populate routing list */
						char letter = START_VALUE;
						for (int i = 0; i < routingContainer.getItemsSize(); i++) {
							Address address = routingContainer.getItem(i);
							dragNDropOverlay.addItem(new GeoPoint((int) (address.getLatitude()*1E6), (int) (address.getLongitude()*1E6)), 
													Character.toString(letter), DnDListAdapter.convertAddressToString(address));
							letter++;
						}
						
						/* populate routing overlay */
						for(int i = 0; i < routingContainer.getItemsSize(); i++){
							// Only missing segments are requested, so results already in the
							// container are reused.
							RoutingResult lastResult = routingContainer.getResult(i+i+1);
							if(lastResult == null){
								if(i + 1 < routingContainer.getItemsSize()){
									RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), 
																							routingContainer.getItem(i + 1), 
																							Routing.getSelectedRoutingNetwork());
									if(routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")){
										Log.d(getClass(), "ROUTING_RESULT_STATUS" + routingResult.getStatus());
										routingContainer.putResult(i+i+1, routingResult);
									} else {
										cancel(false);
									}
								}
							}
						}
					}
					break;
					
				case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
					/* UPDATE NEW OR MOVED ITEM */
					itemPosition = ((String)params[1]).charAt(0) - START_VALUE;
					Location inputLocation = (Location)params[2];
					
					Address result = null;
					try {
						List<Address> addresses = geocoder.getFromLocation(inputLocation.getLatitude(), 
																			inputLocation.getLongitude(), 
																			1);
						// An empty answer is turned into an IOException so it takes the same
						// cancel path as a failed lookup.
						if(addresses == null || addresses.size() == 0){
							throw new IOException("Empty result from geocorder");
						} else {
							result = addresses.get(0);
						}
					} catch (IOException e) {
						e.printStackTrace();
						cancel(false);
						break; // leave switch
					}
	
					/* check routingResultLocation distance to inputLocation */
					/* -> else fill in own mock address */
					boolean isUsefull = false;
					if(result != null){
						Location resultLocation = new Location("TMP");
						resultLocation.setLatitude(result.getLatitude());
						resultLocation.setLongitude(result.getLongitude());
						// The geocoded address is kept only if it lies within 50 m of the dropped
						// point. Otherwise an address with the exact coordinates is built, its
						// feature name set from Routing.AddressToLatLonString.
						if(resultLocation.distanceTo(inputLocation) <= 50F){
							isUsefull = true;
						} else {
							isUsefull = false;
						}
					}
					if(!isUsefull){
						result = new Address(Locale.getDefault());
						result.setLatitude(inputLocation.getLatitude());
						result.setLongitude(inputLocation.getLongitude());
						result.setFeatureName(Routing.AddressToLatLonString(result));
						Log.d(getClass(), "Geocoder - not usefull");
					}
					
					if(itemPosition >= 0 && itemPosition < routingContainer.getItemsSize()){
						routingContainer.setItem(itemPosition, result);
					} else {
						routingContainer.addItem(result);
					}
					
					/* update routeContainer.result field */
					for(int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++){
						if(i + 1 < routingContainer.getItemsSize()){
							RoutingResult lastResult = routingContainer.getResult(i+i+1);
							if(lastResult == null){
								RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), 
																						routingContainer.getItem(i + 1), 
																						Routing.getSelectedRoutingNetwork());
								if(routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")){
									Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
									routingContainer.putResult(i+i+1, routingResult);
								} else {
									cancel(false);
								}
							}
						}
					}
					
					break;
					
				case TYPE_UPDATE_REMOVED_ITEM:
					/* UPDATE REMOVED ITEM */
					int index = (Integer)params[1];
					// Relies on removeItem to clear the segment results around the index, since
					// only empty slots are recomputed below.
					routingContainer.removeItem(index);
					
					/* update routeContainer.result field, after element [--index--] has been removed */
					for(int i = 0; i < routingContainer.getItemsSize() && !isCancelled(); i++){
						if(i + 1 < routingContainer.getItemsSize()){
							RoutingResult lastResult = routingContainer.getResult(i+i+1);
							if(lastResult == null){
								RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), 
																						routingContainer.getItem(i + 1), 
																						Routing.getSelectedRoutingNetwork());
								if(routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")){
									Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
									routingContainer.putResult(i+i+1, routingResult);
								} else {
									cancel(false);
								}
							}
						}
					}
	
					break;
			}
			
			// On cancel, the route geometry is not rebuilt, and AsyncTask then calls onCancelled
			// instead of onPostExecute.
			if(isCancelled()) return null;
			
			if(routingContainer.getResultSize() > 0){
				/* populate routing overlay */
				String geometry = Routing.getTourGeometryString(routingContainer);
				// If segment results exist but the combined geometry string is empty, geoPoints
				// stays null, and onPostExecute leaves the path and info panel unchanged.
				if(geometry.length() > 0)
					geoPoints =  getGeoPointsFromGeometryString(geometry);
			} else {
				geoPoints = new GeoPoint[]{};
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			progressBar.setVisibility(View.INVISIBLE);
			
			switch (type) {
				case TYPE_INIT:
					/* INIT ROUTING */
					dragNDropOverlay.setDnDListener(new DragNDropItemizedOverlay.DnDOverlayListener() {
						@Override
						public void removed(int index) {
							new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_REMOVED_ITEM, index);
						}
						@Override
						public void drop(OverlayItem dropped, boolean moved) {
							if(moved){
								Location l = new Location("TMP");
								l.setLatitude(dropped.getPoint().getLatitudeE6()/1E6);
								l.setLongitude(dropped.getPoint().getLongitudeE6()/1E6);
								new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, dropped.getTitle(), l);
							}
						}
						@Override
						public void drag(){}
					});
					// Populated even with no items, so the overlay is in a valid state before it
					// is added to the map.
					dragNDropOverlay.populateWrapped(); // in case there are no items, update anyway
					googleMapOverlays.add(dragNDropOverlay);
					
					break;
					
				case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
					/* UPDATE NEW OR MOVED ITEM */
					Address address = routingContainer.getItem(itemPosition);
					char letter = START_VALUE;
					// This is the inverse of the title parsing in doInBackground: itemPosition 2
					// gives 'C'.
					letter += itemPosition;
					// Moves the marker for that slot to the address actually stored, which may be
					// the geocoded one and not the exact drop point.
					dragNDropOverlay.resetItem(Character.toString(letter), (int)(address.getLatitude()*1E6), (int)(address.getLongitude()*1E6),
											   DnDListAdapter.convertAddressToString(address));
					
					break;
			}

			if(geoPoints != null){
				// The old path is swapped out. Index 1 places the new one right after the position
				// overlay, so it is drawn below overlays added later, such as the waypoint
				// markers.
				googleMapOverlays.remove(googlePathOverlay);
				googlePathOverlay = new PathOverlay(geoPoints, resources.getDisplayMetrics().densityDpi);
				googleMapOverlays.add(1, googlePathOverlay); // index 1
				// With one waypoint the map centers on it; with a route it is framed by the path's
				// bounding box.
				if(routingContainer.getItemsSize() == 1){ // zoom to start point
					Address item = routingContainer.getItem(0);
					mapController.setCenter(new GeoPoint((int)(item.getLatitude()*1E6), (int)(item.getLongitude()*1E6)));
				} else if(geoPoints.length > 0){
					mapController.zoomToSpan(googlePathOverlay.getMaxLatitude() - googlePathOverlay.getMinLatitude(), 
							googlePathOverlay.getMaxLongitude() - googlePathOverlay.getMinLongitude());
					mapController.setCenter(new GeoPoint((googlePathOverlay.getMaxLatitude() + googlePathOverlay.getMinLatitude()) / 2,
														(googlePathOverlay.getMaxLongitude() + googlePathOverlay.getMinLongitude()) / 2));
				}
				displayRoutingInfo();
			}
			googleMapView.invalidate();
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel(false). After a failed first load the
			// drag-and-drop overlay is therefore never attached.
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(GoogleMaps.this, getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_), Toast.LENGTH_LONG).show();
		}
	}
}
