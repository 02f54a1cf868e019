/*
 * Shows an osmdroid map inside a tabbed host activity and layers overlays on it: the user's
 * position, markers for the list or detail object the host shows, a tour path with its linked
 * points, and, in routing mode, draggable waypoints joined by computed route segments. onCreate
 * wires the views, picks the start centre and zoom from intent extras and registers for location
 * fixes, which onDestroy removes again. Marker and route loading run in two AsyncTask subclasses.
 * Their background halves build overlays, and their UI halves add them to the shared overlay list
 * and move the camera. Buttons switch tracking, fullscreen, the compass and an offline tile-saving
 * mode, and onStop cancels saving and turns compass, fullscreen and tracking back off.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.maputils.CompassView;
import de.mirorix.maputils.MapMode;
import de.mirorix.maputils.MyOSMMapView;
import de.mirorix.maputils.OSMBalloonItemizedOverlay;
import de.mirorix.maputils.OSMDragNDropItemizedOverlay;
import de.mirorix.maputils.OSMLocationOverlay;
import de.mirorix.maputils.OSMMapGestureDetectorOverlay;
import de.mirorix.maputils.OSMPathOverlay;
import de.mirorix.maputils.OSMSavingView;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Pois;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.objects.RoutingResult;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.SaveMapTilesTaskDB;
import de.mirorix.utils.DnDListAdapter;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OpenStreetMap extends Activity implements View.OnClickListener, SensorEventListener, LocationManagement.OnNewLocationListener {

	private OAApi api;	
	private Resources resources;
	
	public static int CURRENT_MAPMODE;
	
	/**
	 * Set by startTracking and cleared by stopTracking; onNewAccurateLocation ignores fixes while
	 * it is false, and the position button uses it to choose which of the two to call.
	 */
	private boolean tracking = false;
	/**
	 * These two mirror the state of toggleFullscreen and toggleCompassView, so resetMapView knows
	 * which toggles to undo.
	 */
	private boolean fullscreen = false;
	private boolean compassEnabled = false;
	/**
	 * Size of the list last handed to PopulateOverlayTask; populateOverlays treats a list with the
	 * same number of entries as already shown and skips it.
	 */
	private int listSize;

	private ProgressBar progressBar;
	private Button btnMapPosition;
	private Button btnMapOptions;
	private Button btnFullscreen;
	private Button btnSaveOffline;
	private Button btnSaveOfflineCancel;
	private Button btnCompass;
	private ImageView mapLogo;
	private OSMSavingView savingView;
	private RelativeLayout savingLayer;
	private RelativeLayout saveOfflineButtonsLayer;
	/**
	 * Kept so onStop can cancel a tile download still running when the activity leaves the screen.
	 */
	private SaveMapTilesTaskDB saveMapTilesTask;

	private CompassView compassView;
	private TextView compassDegrees;
	private TextView compassDirection;
	
	private RelativeLayout compassLayer;
	private RelativeLayout locationLayer;
	private TextView locationDegrees;
	
	private RelativeLayout osmRoutingInfoLayer;
	private TextView osmRoutingInfoDistance;
	private TextView osmRoutingInfoDuration;
	
	private FrameLayout mapScaleLayer;
	private TextView mapScale;
	private ImageView mapScaleImage;

	/**
	 * CASE extra from the intent. PopulateOverlayTask compares it with DETAILLIST_CASE_THEMEAPP to
	 * decide where the icon id comes from, and passes it on to every icon lookup.
	 */
	private int thisCase;
	private String topicUrl;

	private SensorManager sensorManager;
	/**
	 * Newest known fix, read in onCreate and replaced by onNewAccurateLocation and
	 * refreshLastKnownLocation. Marker snippets measure their distance from it, and when it is
	 * null they get the no-data text instead.
	 */
	private Location lastKnownLocation;
	
	//OSM specific fields
	private MyOSMMapView osmMapView;
	/**
	 * The map view's own overlay list, so adding or removing here changes what is drawn. The task
	 * UI halves change it directly, and the linked-point thread posts its change through
	 * runOnUiThread.
	 */
	private List<Overlay> osmMapOverlays;
	private MapController mapController;
	/**
	 * Fallback zoom and centre that onCreate uses when the intent carries no position extras.
	 */
	private int startingZoomLevel;
	private GeoPoint startingPoint;
	/**
	 * Marker overlays built by PopulateOverlayTask: the first holds the shown list or the tour
	 * start, the second the points linked to a tour, which are filled on a separate thread.
	 */
	private OSMBalloonItemizedOverlay osmIconsOverlay, osmLinkedPoisOverlay;
	private OSMLocationOverlay osmLocationOverlay;
	private OSMDragNDropItemizedOverlay dragNDropOverlay;
	private OSMPathOverlay osmPathOverlay;
	
	/**
	 * Shared container of routing waypoints and the route segments between them. It is assigned
	 * only when onCreate sees ROUTING_MODE, so displayRoutingInfo and the routing task depend on
	 * that mode.
	 */
	private RoutingContainer routingContainer;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.openstreetmap);
		
		
		api = OAApi.instance(this);
		resources = this.getResources();
		
		progressBar = (ProgressBar) findViewById(R.id.progressBarMapsOSM);
		
		btnMapPosition = (Button) findViewById(R.id.buttonMapPositionOSM);
		btnMapOptions = (Button) findViewById(R.id.buttonMapOptionsOSM);
		
		btnMapPosition.setOnClickListener(this);
		btnMapOptions.setOnClickListener(this);
		
		btnFullscreen = (Button) findViewById(R.id.buttonFullscreenOSM);
		btnFullscreen.setOnClickListener(this);
		btnCompass = (Button) findViewById(R.id.buttonCompassOSM);
		btnCompass.setOnClickListener(this);
		
		mapLogo = (ImageView) findViewById(R.id.mapLogoOSM);
		mapLogo.setImageResource(R.drawable.logo_outdooractive);
		
		savingView = (OSMSavingView) findViewById(R.id.savingViewOSM);
		savingLayer = (RelativeLayout) findViewById(R.id.savingLayerOSM);
		saveOfflineButtonsLayer = (RelativeLayout) findViewById(R.id.saveOfflineButtonsLayer);
		btnSaveOffline = (Button) findViewById(R.id.buttonSaveOffline);
		btnSaveOffline.setOnClickListener(this);
		btnSaveOfflineCancel = (Button) findViewById(R.id.buttonSaveOfflineCancel);
		btnSaveOfflineCancel.setOnClickListener(this);

		compassView = (CompassView) findViewById(R.id.compassViewOSM);
		compassView.setOnClickListener(this);
		
		compassLayer = (RelativeLayout) findViewById(R.id.compassLayerOSM);
		compassDegrees = (TextView) findViewById(R.id.compassDegreesOSM);
		compassDirection = (TextView) findViewById(R.id.compassDirectionOSM);
		
		locationLayer = (RelativeLayout) findViewById(R.id.locationLayerOSM);
		locationDegrees = (TextView) findViewById(R.id.locationDegreesOSM);
		
		mapScaleLayer = (FrameLayout) findViewById(R.id.mapScaleLayerOSM);
		mapScale = (TextView) findViewById(R.id.mapScaleOSM);
		mapScaleImage = (ImageView) findViewById(R.id.mapScaleImageOSM);

		osmRoutingInfoLayer =  (RelativeLayout) findViewById(R.id.osmRoutingInfoLayer);
		osmRoutingInfoDistance = (TextView) findViewById(R.id.osmRoutingInfoDistance);
		osmRoutingInfoDuration = (TextView) findViewById(R.id.osmRoutingInfoDuration);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		//initialize open streetmap view and controler
		osmMapView = (MyOSMMapView) findViewById(R.id.mapviewOSM);
		// getOverlays returns the view's live list, so everything later added to osmMapOverlays is
		// drawn by this view.
		osmMapView.setMultiTouchControls(true);
		osmMapOverlays = osmMapView.getOverlays();
		

		//CUSTOM OVERLAY TYPES
		
		osmLocationOverlay = new OSMLocationOverlay(this);
		// The location overlay enters the list before any marker, path or waypoint overlay.
		osmMapOverlays.add(osmLocationOverlay.getLocationOverlay());
		
		
		// The static CURRENT_LOCATION is preferred, and the manager's last known fix is only the
		// fallback; both may be null.
		if (LocationManagement.CURRENT_LOCATION != null) {
			lastKnownLocation = LocationManagement.CURRENT_LOCATION;
		}
		else {
			lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
		}
		
		if (lastKnownLocation != null) {
			// osmdroid GeoPoints take integer microdegrees, so degrees are multiplied by 1E6 and
			// truncated; for example, 49.7583 becomes 49758300.
			GeoPoint tmp = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int) (lastKnownLocation.getLongitude() * 1E6));
			osmLocationOverlay.addItem(new OverlayItem(MyApplication.getAppContext().getString(R.string.Ihr_Standort), "", tmp));
		}
		
		startingZoomLevel = resources.getInteger(R.integer.zoom_level);
		// The map opens on the user when the app property allows it and a fix exists. Otherwise it
		// opens on the start point from string resources, which must parse as doubles or
		// parseDouble throws.
		if (AppProperties.startMapAtUserPosition() && lastKnownLocation != null) {
			startingPoint = new GeoPoint((int) (lastKnownLocation.getLatitude() * 1E6), (int)(lastKnownLocation.getLongitude() * 1E6));
		}
		else {
			startingPoint = new GeoPoint((int) (Double.parseDouble(resources.getString(R.string.startpoint_lat)) * 1E6), (int)(Double.parseDouble(resources.getString(R.string.startpoint_lon)) * 1E6));
		}
        
		// Fills the coordinate text only when a fix exists; otherwise the view keeps its layout
		// text.
		setLocationDegreesInTextView();
		
		// Registered here and removed in onDestroy, so fixes keep arriving while the activity is
		// merely stopped; onNewAccurateLocation filters them by the tracking flag.
		LocationManagement.instance().setOnNewLocationListener(this);
		
		//OSM Controller
		mapController = osmMapView.getController();

		
		Intent intent = getIntent();
		
		//set map centering (given or default)
		int latitude = intent.getIntExtra("latitude", startingPoint.getLatitudeE6());
		int longitude = intent.getIntExtra("longitude", startingPoint.getLongitudeE6());
		int zoomLevel = intent.getIntExtra("zoomLevel", startingZoomLevel);

		// The latitude and longitude extras are E6 integers. Missing extras fall back to the start
		// point, and a missing zoomLevel falls back to the zoom_level resource. The zoom is set
		// first: osmdroid centres on a whole pixel of the zoom level in effect.
		mapController.setZoom(zoomLevel);
		mapController.setCenter(new GeoPoint(latitude, longitude));
		
		// Defaults to the category case when the starter passes no CASE extra. topicUrl may stay
		// null; it is read only in the theme-app case.
		thisCase = intent.getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
		topicUrl = intent.getStringExtra("topicUrl");

		// Routing mode adds the gesture overlay used to place waypoints, then loads any waypoints
		// already held by the shared container through a TYPE_INIT task.
		if (intent.getBooleanExtra("ROUTING_MODE", false)) {
			osmMapOverlays.add(new OSMMapGestureDetectorOverlay(this));
			
			routingContainer = RoutingContainer.instance();
			
			new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_INIT);
		}
		
	}
	
	/**
	 * Rebuilds the marker layers from the grandparent host's data: the current list of a
	 * DetailListTabActivity, or the single detailed object of a DetailsTabActivity. It acts only
	 * when the Overlay extra is true and the list size differs from listSize. It then hides
	 * balloons, removes the old icon, linked-point, path and waypoint overlays, and starts
	 * PopulateOverlayTask. The two flags tell the task whether to leave the camera alone and
	 * whether each entry may get its own icon.
	 */
	public void populateOverlays(boolean doNotJumpToPosition, boolean multipleIcons) {
		
		Intent intent = this.getIntent();
		if (!intent.getBooleanExtra("Overlay", false)) {
			Log.d(getClass(), "populateOverlays(): nothing (new) to populate.");
			return;
		}
		
		// The map sits two levels below the host: its parent is the MapsGroup and that group's
		// parent is the tab activity whose data is shown.
		Activity parent = this.getParent().getParent();
		if (parent == null) {
			return;
		}
		
		ArrayList<TourOrPoi> list = null;
    	
		if (parent instanceof DetailListTabActivity) {
			list = ((DetailListTabActivity) parent).getCurrentListElements();
		}
		else if (parent instanceof DetailsTabActivity) {
			DetailedTourOrPoi currentDetailedObject = ((DetailsTabActivity) parent).getCurrentObjectData();
			list = new ArrayList<TourOrPoi>();
			list.add(currentDetailedObject);
		}
		
		// A null list means the host is neither known type. Only sizes are compared, so a new list
		// of 5 after a list of 5 is treated as already shown.
		if (list == null || list.size() == listSize) {
        	Log.d(getClass(), "populateOverlays(): nothing (new) to populate.");
    		return;
    	}
		
		listSize = list.size();
				
		// The old marker layers leave the list before the task starts, so a new task never stacks
		// a second copy of them on the map.
		if (osmIconsOverlay != null) {
			osmIconsOverlay.hideBalloon();
			osmMapOverlays.remove(osmIconsOverlay.getIconsOverlay());
		}
		
		if (osmLinkedPoisOverlay != null) {
			osmLinkedPoisOverlay.hideBalloon();
			osmMapOverlays.remove(osmLinkedPoisOverlay.getIconsOverlay());
		}
				
		osmMapOverlays.remove(osmPathOverlay);
		osmMapOverlays.remove(dragNDropOverlay);
		
		// An empty list leaves no markers to add.
		if (listSize > 0) {
			// The task reads the first entry for type and icon, so it is started only with a
			// non-empty list.
			new PopulateOverlayTask().execute(list, doNotJumpToPosition, multipleIcons);
		}
		Log.d(getClass(), "populateOverlays(): cleared mapOverlays and started PopulateOverlayTask.");
	}

	/**
	 * Always true, so onNewAccurateLocation recentres on each fix it handles while tracking.
	 */
	private boolean shouldScreenPositionBeUpdated(Location location) {
		return true;
	}
	
	/**
	 * Animates to the fix rather than jumping; a null location leaves the map where it is.
	 */
	private void updatePositionOnScreen(Location location) {
		if (location != null) {
			GeoPoint geoPoint = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
			mapController.animateTo(geoPoint);
		}
	}
	
	@Override
	public void onBackPressed() {				
    			
		super.onBackPressed();
	}
	
	@Override
    public void onStop() {
		// cancel(false) stops the tile task without interrupting its thread. resetMapView then
		// restores the host's tabs, the window flags and tracking before another activity shows.
		if (saveMapTilesTask != null) {
			saveMapTilesTask.cancel(false);
		}
		
		resetMapView();
		
        super.onStop();
    }
	
	@Override
	public void onPause() { 
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the listener registration in onCreate.
		LocationManagement.instance().removeOnNewLocationListener(this);
		super.onDestroy();
	}
	
	public void setMapMode(MapMode mapMode) {
		osmMapView.setMapMode(mapMode);
		// Also records the mode in MapsGroup.CURRENT_MAP, which the map-type dialog reads for its
		// preselection and offline saving reads for the tiles to fetch.
		MapsGroup.CURRENT_MAP = mapMode;
	}
	
	public int getCurrentZoomLevel() {
		return osmMapView.getZoomLevel() + 1;
	}
	
	public int getCurrentLatitudeE6() {
		return osmMapView.getMapCenter().getLatitudeE6();
	}
	
	public int getCurrentLongitudeE6() {
		return osmMapView.getMapCenter().getLongitudeE6();
	}
	
	/**
	 * Switches the position button to its active image, turns on follow mode, jumps to the last
	 * fix and asks for accurate tracking. If that request fails, a toast is shown and the tracking
	 * extra is not set, though the tracking flag stays true.
	 */
	public void startTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_act);
		
		tracking = true;

		if (lastKnownLocation != null) {
			updatePositionOnScreen(lastKnownLocation);
		}

		if (!LocationManagement.instance().enableAccurateTracking(this)) {
			Toast.makeText(this, MyApplication.getAppContext().getString(R.string.GPS_nicht_verfuegbar), Toast.LENGTH_SHORT).show();
		}
		else {
			// The tracking extra records in the intent that tracking runs; stopTracking removes it
			// again.
			getIntent().putExtra("tracking", true);
		}
	}
	
	private void stopTracking() {
		btnMapPosition.setBackgroundResource(R.drawable.btn_fadenkr_inact);
		
		tracking = false;

		LocationManagement.instance().disableAccurateTracking(this);
		getIntent().removeExtra("tracking");
	}
	
	public MyOSMMapView getOSMMapView() {
		return this.osmMapView;
	}

	public TextView getLocationDegrees() {
		return this.locationDegrees;
	}
	
	public OSMSavingView getSavingView() {
		return this.savingView;
	}
	
	public RelativeLayout getLocationLayer() {
		return this.locationLayer;
	}
	
	@Override
	public void onClick(View v){ 
		
		// Dispatches by comparing v with each known view. Both the compass button and the compass
		// view toggle the compass.
		if (v == this.btnMapOptions) {
		
		// The dialog is built on the parent activity's context, not on this embedded activity.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this.getParent());
		alt_bld.setTitle(MyApplication.getAppContext().getString(R.string.Kartentyp_waehlen_));
		
		//get index of current selection
		int currentSelection = 0;
		for (int i : MapsGroup.mapModesMap.keySet()) {
			if (MapsGroup.CURRENT_MAP == MapsGroup.mapModesMap.get(i)) {
				currentSelection = i;
				break;
			}
		}
		// The preselected index reaches the anonymous listener through init, because a local
		// variable reassigned in the loop cannot be captured by an inner class.
		alt_bld.setSingleChoiceItems(MapsGroup.mapModes, currentSelection, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Choosing the mode that is already active only closes the dialog.
				if (this.currentSelection == item) {
					dialog.dismiss();
					return;
				}
				else {
					// OSM modes switch the tiles in place through setMapMode. Any other mode is
					// handed to the MapsGroup parent through toggleMapActivities.
					MapMode selected = MapsGroup.mapModesMap.get(item);
					
					//OSM
					if (selected.isOSMMapMode()) {
						setMapMode(selected);
						dialog.dismiss();
					}
					//ANDROID
					else {
						((MapsGroup) getParent()).toggleMapActivities(selected);
						dialog.dismiss();
					}
				}
		    }
		    
		    private int currentSelection;
		    
		    DialogInterface.OnClickListener init(int currentSelection) {
		        this.currentSelection = currentSelection;
		        return this;
		    }
		}.init(currentSelection));
		
		AlertDialog alert = alt_bld.create();
		alert.show();
		
		}
		
		
		// The position button toggles follow mode on and off.
		if (v == this.btnMapPosition) {
			if (!tracking) {
				startTracking();
			}
			else {
				stopTracking();
			}
		}
		
		if (v == this.btnFullscreen) {
			toggleFullscreen();
		}
		
		if (v == this.btnCompass) {
			toggleCompassView();
		}
		
		if (v == this.compassView) {
			toggleCompassView();
		}
		
		if (v == this.btnSaveOffline) {
			
			// Offline saving uses the rectangle drawn on the saving view when there is one, and
			// the whole visible map otherwise. The first pixel pair is taken as the upper-left
			// corner and the second as the lower-right, and E6 values are divided by 1E6 to get
			// degrees.
			double latNorth, latSouth, lonWest, lonEast;
			int[] savingRectPixels = savingView.getSavingRectPixels();
			
			if (savingRectPixels != null) {
				MapView.Projection proj = osmMapView.getProjection();
				GeoPoint leftUpperGPoint = (GeoPoint) proj.fromPixels(savingRectPixels[0], savingRectPixels[1]);
				GeoPoint rightDownerGPoint = (GeoPoint) proj.fromPixels(savingRectPixels[2], savingRectPixels[3]);

				latNorth = leftUpperGPoint.getLatitudeE6() / 1E6;
				lonWest = leftUpperGPoint.getLongitudeE6() / 1E6;
				lonEast = rightDownerGPoint.getLongitudeE6() / 1E6;
				latSouth = rightDownerGPoint.getLatitudeE6() / 1E6;
			}
			else {
				BoundingBoxE6 box = osmMapView.getBoundingBox();
				latNorth = box.getLatNorthE6() / 1E6;
				lonWest = box.getLonWestE6() / 1E6;
				lonEast = box.getLonEastE6() / 1E6;
				latSouth = box.getLatSouthE6() / 1E6;
			}
			
			// Only the map mode now shown is downloaded.
			ArrayList<MapMode> mapModes = new ArrayList<MapMode>();
			mapModes.add(MapsGroup.CURRENT_MAP);
			

			saveMapTilesTask = new SaveMapTilesTaskDB(this, mapModes);

			// The task receives the bounds in the order north, west, east, south.
			saveMapTilesTask.execute(latNorth, lonWest, lonEast, latSouth);
			
		}
		if (v == this.btnSaveOfflineCancel) {
			disableSavingMode();
		}
		
	}
	
	/**
	 * Undoes each active toggle through its own method, so button images, the sensor listener,
	 * window flags and tracking are restored together. It also drops the tour extra, so the next
	 * marker load does not start in tour detail mode.
	 */
	public void resetMapView() {
		if (compassEnabled) {
			toggleCompassView();
		}
		if (fullscreen) {
			toggleFullscreen();
		}
		if (tracking) {
			stopTracking();
		}
		
		getIntent().removeExtra("tour");
	}
	
	/**
	 * Rereads the manager's last fix, which may be null, for later distance snippets and
	 * coordinate text.
	 */
	public void refreshLastKnownLocation() {
		lastKnownLocation = LocationManagement.instance().getLastKnownLocation();
	}
	
	/**
	 * Hides or restores the host's tab widget, header and separator, and sets or clears the
	 * window's fullscreen flag while switching the button image. The grandparent owns the window
	 * and tabs when it exists; otherwise the parent does.
	 */
	public void toggleFullscreen() {
		
		Activity parent = this.getParent();
		Window window = null;
		
		if (parent.getParent() != null) {
			parent = parent.getParent();
			window = parent.getWindow();
		}
		else {
			window = parent.getWindow();
		}
		
		
		if (!fullscreen) {
			
			if (parent instanceof DetailListTabActivity) {
				((DetailListTabActivity) parent).getTabhostDetailList().getTabWidget().setVisibility(View.GONE);
				
				((RelativeLayout) ((DetailListTabActivity) parent).getTabsHeader().getParent()).setVisibility(View.GONE);
				
				((DetailListTabActivity) parent).getTabSeparatorDetailList().setVisibility(View.GONE);
			}
			
			if (parent instanceof DetailsTabActivity) {
				((DetailsTabActivity) parent).getTabhostDetails().getTabWidget().setVisibility(View.GONE);
				((DetailsTabActivity) parent).getDetailsTabHeader().setVisibility(View.GONE);
				((DetailsTabActivity) parent).getTabSeparatorDetails().setVisibility(View.GONE);
			}
			
			fullscreen = true;
			btnFullscreen.setBackgroundResource(R.drawable.btn_kleiner);

			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
		else {
			if (parent instanceof DetailListTabActivity) {
				((DetailListTabActivity) parent).getTabhostDetailList().getTabWidget().setVisibility(View.VISIBLE);
				((RelativeLayout) ((DetailListTabActivity) parent).getTabsHeader().getParent()).setVisibility(View.VISIBLE);
				((DetailListTabActivity) parent).getTabSeparatorDetailList().setVisibility(View.VISIBLE);
			}
			
			
			if (parent instanceof DetailsTabActivity) {
				((DetailsTabActivity) parent).getTabhostDetails().getTabWidget().setVisibility(View.VISIBLE);
				((DetailsTabActivity) parent).getDetailsTabHeader().setVisibility(View.VISIBLE);
				((DetailsTabActivity) parent).getTabSeparatorDetails().setVisibility(View.VISIBLE);
			}

			fullscreen = false;
			
			btnFullscreen.setBackgroundResource(R.drawable.btn_groesser);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
	}
	
	public void toggleCompassView() {
		 
		// Turns the compass on only in portrait, registering for orientation events at game rate
		// and hiding the other controls. Every other call turns it off, so in landscape each call
		// unregisters the listener and shows the controls. The compass view stays visible in both
		// branches; only the compass layer is shown or hidden.
		if (!compassEnabled && resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			compassEnabled = true;
			
			sensorManager.registerListener(this, 
					sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), 
					SensorManager.SENSOR_DELAY_GAME);
			
			btnCompass.setVisibility(View.GONE);
			btnFullscreen.setVisibility(View.GONE);
			btnMapOptions.setVisibility(View.GONE);
			btnMapPosition.setVisibility(View.GONE);
			locationLayer.setVisibility(View.GONE);
			mapLogo.setVisibility(View.GONE);
			
			compassLayer.setVisibility(View.VISIBLE);
			compassView.setVisibility(View.VISIBLE);
		}
		else {
			compassEnabled = false;

			// Unregisters this listener from all sensors, which is what stops onSensorChanged
			// calls.
			sensorManager.unregisterListener(this);
			
			btnCompass.setVisibility(View.VISIBLE);
			btnFullscreen.setVisibility(View.VISIBLE);
			btnMapOptions.setVisibility(View.VISIBLE);
			btnMapPosition.setVisibility(View.VISIBLE);
			locationLayer.setVisibility(View.VISIBLE);
			mapLogo.setVisibility(View.VISIBLE);
			
			compassLayer.setVisibility(View.GONE);
			compassView.setVisibility(View.VISIBLE);
		}
		
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * The first value of an orientation event is the azimuth in degrees. It is truncated to an int
	 * and mapped to a label by range: for example, 100 is at least 68 and below 112, giving "O",
	 * and 340 passes the last bound and gives "N" again. The raw values then go to the compass
	 * view, which is redrawn.
	 */
	public void onSensorChanged(SensorEvent event) {
		int degree = (int) event.values[0];
		
		String direction;
		if (degree < 23) {
			direction = "N";
		}
		else if (degree < 68) {
			direction = "NO";
		}
		else if (degree < 112) {
			direction = "O";
		}
		else if (degree < 157) {
			direction = "SO";
		}
		else if (degree < 202) {
			direction = "S";
		}
		else if (degree < 247) {
			direction = "SW";
		}
		else if (degree < 292) {
			direction = "W";
		}
		else if (degree < 337) {
			direction = "NW";
		}
		else {
			direction = "N";
		}
		
		compassDegrees.setText(Integer.toString(degree).concat("°"));
		compassDirection.setText(direction);
		compassView.setSensorValues(event.values);
		compassView.invalidate();
	}

	/**
	 * Uses the straight-line Location.distanceTo. From 1000 m up the result is in kilometres to
	 * one decimal: 1234 m becomes 1.234, times 10 is 12.34, which rounds to 12, giving "1.2 km".
	 * Below that it is in whole metres, so 999.6 m prints as "1000 m". A null end gives the
	 * no-data string.
	 */
	public static String getRoundedDistanceString(Location l1, Location l2) {
		String distanceString;
		if (l1 == null || l2 == null) {
			distanceString = new String(MyApplication.getAppContext().getString(R.string.Keine_Angabe));
		}
		else {
			float distance = l1.distanceTo(l2);
			if (distance >= 1000) {
				distance /= 1000;
				double rund = (Math.round(distance * 10)) / 10.0;
				distanceString = new String(rund + " km");
			}
			else {
				int rund = Math.round(distance);
				distanceString = new String(rund + " m");
			}
		}
		return distanceString;
	}
	
	/**
	 * Formats one coordinate as degrees, minutes and seconds, each part truncated to whole
	 * numbers. For example, 49.7583 gives degrees 49.0, then 0.7583 × 60 = 45.498
	 * minutes, then 0.498 × 60 = 29.88 seconds, so the result is "49° 45' 29"".
	 */
	public static String getCoordinateDegreesString(double value) {
		// Sign and floor are split so negative values truncate toward zero: -49.7583 gives -49
		// degrees and a remainder of 0.7583, so the minus sign appears only on the degrees.
		double sign = value < 0 ? -1 : 1;
		double fullDegrees = sign * Math.floor(Math.abs(value));
		String degreesString = Long.toString((long) fullDegrees).concat("° ");
		
		double rest = Math.abs(value - fullDegrees);
		// Drops any whole part left in the remainder, keeping it in the range 0 to below 1.
		rest = rest - Math.floor(rest);
		
		double fullMinutes = Math.floor(rest * 60);
		double restInMinutes = rest * 60 - fullMinutes;
		
		degreesString = degreesString.concat(Long.toString((long) fullMinutes).concat("' "));
		
		double fullSeconds = restInMinutes * 60;
		
		degreesString = degreesString.concat(Long.toString((long) fullSeconds).concat("\""));
		
		return degreesString;
	}
	
	/**
	 * Parses space-separated pairs with longitude first and latitude second into E6 GeoPoints.
	 * Above 1000 pairs, only every dismissFactor-th pair is kept: 2500 pairs give a factor of 2
	 * and keep pairs 0, 2 up to 2498, which is 1250 points, while 1999 pairs give a factor of 1
	 * and keep all of them. A pair without a comma or with a non-numeric part throws.
	 */
	private static GeoPoint[] getGeoPointsFromGeometryString(String geo) {
		String[] anchorPointsVector = geo.split(" ");
		
		int dismissFactor;
		
		if (anchorPointsVector.length > 1000) {	
			dismissFactor = anchorPointsVector.length / 1000;
		}
		else {
			dismissFactor = 1;
		}
		
		ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		for (int i = 0; i * dismissFactor < anchorPointsVector.length; i++) {
			String[] anchorPointParts = anchorPointsVector[i * dismissFactor].split(",");
			
			GeoPoint geopoint = new GeoPoint((int)(Double.valueOf(anchorPointParts[1]) * 1E6), (int)(Double.valueOf(anchorPointParts[0]) * 1E6));
			geoPoints.add(geopoint);
		}

		return geoPoints.toArray(new GeoPoint[geoPoints.size()]);
	}
	
	/**
	 * Builds latitude " N, " longitude " O" from the last fix, plus the rounded altitude in
	 * brackets when the fix has one. With no fix, the text view is left unchanged.
	 */
	private void setLocationDegreesInTextView() {
		if (lastKnownLocation != null) {
			String degrees = getCoordinateDegreesString(lastKnownLocation.getLatitude()).concat(" N, ").concat(getCoordinateDegreesString(lastKnownLocation.getLongitude())).concat(" O");
			if (lastKnownLocation.hasAltitude()) {
				long altitude = Math.round(lastKnownLocation.getAltitude());
				degrees = degrees.concat(" (" + Long.toString(altitude) + ")"); 
			}
			
			locationDegrees.setText(degrees);
		}
		
	}

	/**
	 * Measures the ground distance along the top edge of the map, from the left pixel to the right
	 * one, and scales it by the ratio of the scale image width to the map width. For example, a
	 * 480 px map spanning 2400 m with a 100 px scale image gives 100 / 480 = 0.208, so 500 m.
	 * Above 10000 m whole kilometres are shown, truncated, so 12345 m gives "12 km".
	 */
	public void calculateAndsetMapScale() {
		
		Point point_1 = new Point(osmMapView.getWidth(), 0);
		Point point_2 = new Point(0, 0);
		
		GeoPoint geo_1 = (GeoPoint) osmMapView.getProjection().fromPixels(point_1.x, point_1.y);
		GeoPoint geo_2 = (GeoPoint) osmMapView.getProjection().fromPixels(point_2.x, point_2.y);
		
		double lat_1 = geo_1.getLatitudeE6() / 1E6;
		double lon_1 = geo_1.getLongitudeE6() / 1E6;
		double lat_2 = geo_2.getLatitudeE6() / 1E6;
		double lon_2 = geo_2.getLongitudeE6() / 1E6;
		
		Location l1 = new Location("Distance");
		l1.setLatitude(lat_1);
		l1.setLongitude(lon_1);

		Location l2 = new Location("Distance");
		l2.setLatitude(lat_2);
		l2.setLongitude(lon_2);
		
		float distanceGeoPoints = l1.distanceTo(l2);
		
		int distancePixels = point_1.x - point_2.x;
		
		double percent = (double) mapScaleImage.getWidth() / distancePixels;
		
		long distance = Math.round(distanceGeoPoints * percent);
		
		String scale;
		if (distance > 10000) {
			scale = Long.toString(distance / 1000).concat(" km");
		}
		else {
			scale = Long.toString(distance).concat(" m");
		}
		
		this.mapScale.setText(scale);
		
	}
	
	/**
	 * Prepares the rectangle-selection mode. It raises any zoom below 11 to 11, hides the
	 * controls, clears the coordinate text, slides in the save and cancel buttons, shows the
	 * saving layer and resets the saving view.
	 */
	public void enableSavingMode() {
		if (osmMapView.getZoomLevel() < 11) {
			mapController.setZoom(11);
		}
		
		btnCompass.setVisibility(View.GONE);
		btnMapOptions.setVisibility(View.GONE);
		btnMapPosition.setVisibility(View.GONE);
		mapScaleLayer.setVisibility(View.GONE);
		locationDegrees.setText("");
		
		saveOfflineButtonsLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide));
		saveOfflineButtonsLayer.setVisibility(View.VISIBLE);
		savingLayer.setVisibility(View.VISIBLE);
		savingView.clearView();
		
	}
	
	/**
	 * Reverses enableSavingMode except for the zoom, and refills the coordinate text from the last
	 * fix.
	 */
	public void disableSavingMode() {
		saveOfflineButtonsLayer.setVisibility(View.GONE);
		savingLayer.setVisibility(View.GONE);
		
		mapScaleLayer.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide));
		mapScaleLayer.setVisibility(View.VISIBLE);
		btnCompass.setVisibility(View.VISIBLE);
		btnMapOptions.setVisibility(View.VISIBLE);
		btnMapPosition.setVisibility(View.VISIBLE);
		
		
		locationDegrees.setText("");
		setLocationDegreesInTextView();
	}
	
	/**
	 * Shows the total distance and duration from the routing container while it holds results, and
	 * hides the info layer when it holds none. When the layer appears or disappears, the compass
	 * and fullscreen buttons move down or back up by the layer's height.
	 */
	public void displayRoutingInfo() {
		if (routingContainer.getResultSize() > 0) {

			String distance = MyApplication.getAppContext().getString(R.string.Strecke__) + Routing.getTourDistanceAsString(routingContainer);
			String duration = MyApplication.getAppContext().getString(R.string.Dauer__) + Routing.getTourDurationAsString(routingContainer);

			osmRoutingInfoDistance.setText(distance);
			osmRoutingInfoDuration.setText(duration);

			//Show the info layer and move the buttons below it
			if (osmRoutingInfoLayer.getVisibility() == View.GONE) {

				osmRoutingInfoLayer.setVisibility(View.VISIBLE);

				// The shift runs in a posted Runnable because a layer that has just become visible
				// has not been measured yet and would report a height of 0.
				osmRoutingInfoLayer.post(new Runnable() {
					@Override
					public void run() {
						FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)btnCompass.getLayoutParams();
						lp.setMargins(lp.leftMargin, lp.topMargin + osmRoutingInfoLayer.getHeight(), lp.rightMargin, lp.bottomMargin);
						btnCompass.setLayoutParams(lp);

						lp = (FrameLayout.LayoutParams)btnFullscreen.getLayoutParams();
						lp.setMargins(lp.leftMargin, lp.topMargin + osmRoutingInfoLayer.getHeight(), lp.rightMargin, lp.bottomMargin);
						btnFullscreen.setLayoutParams(lp);
					}
				});
			}

		}
		else {
			// The subtraction happens only when the layer was showing, using its current height,
			// before the layer is hidden.
			if (osmRoutingInfoLayer.getVisibility() == View.VISIBLE) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)btnCompass.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin - osmRoutingInfoLayer.getHeight(), lp.rightMargin, lp.bottomMargin);

				lp = (FrameLayout.LayoutParams)btnFullscreen.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin - osmRoutingInfoLayer.getHeight(), lp.rightMargin, lp.bottomMargin);
				btnFullscreen.setLayoutParams(lp);

				osmRoutingInfoLayer.setVisibility(View.GONE);
			}

		}

	}
	
	/**
	 * Builds the main marker overlay off the UI thread from the arguments (list,
	 * doNotJumpToPosition, multipleIcons), and in tour detail mode also the tour path.
	 * onPostExecute adds the overlays and moves the camera, and for tours it starts a thread that
	 * loads the tour's linked points.
	 */
	private class PopulateOverlayTask extends AsyncTask<Object, Object, Object> {
		
		private ArrayList<TourOrPoi> positions;
		private Drawable[] drawableLayers;
		private boolean tourDetailView = false;
		private boolean doNotJumpToPosition = false;
		private boolean multipleIconsPossible = false;
		private boolean mediaGuideApp = false;
		
		/**
		 * Bounding box of the kept markers in microdegrees. It starts at sentinel extremes and is
		 * narrowed by each point, but only in list mode.
		 */
		private int minLatitude = 81000000, maxLatitude = -81000000;
		private int minLongitude = 181000000, maxLongitude = -181000000;	

		private DetailedTourOrPoi currentObjectData;
    	
    	/**
    	 * Indexes of list entries skipped for lacking coordinates, handed to the icon overlay in
    	 * onPostExecute.
    	 */
    	private Vector<Integer> missingIndexes;
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
						
			Intent intent = OpenStreetMap.this.getIntent();
			
			// The tour extra switches to tour detail mode: one start marker, the tour path and the
			// linked points instead of a plain marker list.
			if (intent.getBooleanExtra("tour", false)) {
				tourDetailView = true;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
						
			// Media guide apps put an audio or video badge on markers of entries that carry such
			// media; drawableLayers holds the base icon and the badge.
			mediaGuideApp = AppProperties.includeAudioGuide() || AppProperties.includeVideoGuide();
			if (mediaGuideApp) {
				drawableLayers = new Drawable[2];
			}
			
			missingIndexes = new Vector<Integer>();
			
			positions = (ArrayList<TourOrPoi>) params[0];
			doNotJumpToPosition = (Boolean) params[1];
			multipleIconsPossible = (Boolean) params[2];
			
			// The first entry decides the default icon and whether the list counts as tours.
			String type = positions.get(0).getType();
			boolean touren = type.equals("tour");
			
				
			Drawable drawable;
			if (tourDetailView == false) {
				String id;
				
				if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP) {
					// For the theme app, the id is cut from topicUrl, from index 12 up to the
					// first '['; topicUrl must then be non-null and contain '[' at or after that
					// index.
					id = topicUrl.substring(12, topicUrl.indexOf('['));
				}
				else {
					id = positions.get(0).getCategoryid();
				}
				
				// A failed icon lookup falls back to the default marker.
				drawable = api.recieveMapIcon_old(id, touren, positions.get(0).getIconMapUrl(), positions.get(0).getId(), thisCase);
				if (drawable == null) {
					drawable = resources.getDrawable(R.drawable.defaultmarker);
				}
					
			}
			else {
				drawable = resources.getDrawable(R.drawable.tour_start);
			}
			
			osmIconsOverlay = new OSMBalloonItemizedOverlay(drawable, OpenStreetMap.this, osmMapView, positions, !tourDetailView);
			osmIconsOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());
			
			//Anlegen der Overlay-Items
			for (int i = 0; i < positions.size(); i++) {	
			
				//Generiere die Koordinaten für den Punkt
				TourOrPoi tmp = positions.get(i);
				double latitude = tmp.getLatitude();
				double longitude = tmp.getLongitude();
				
				//Überprüfe ob die Vorgegebenen Koordinaten in den Object-Daten enthalten sind
				if(latitude != 0.0 && longitude != 0. ) {
					
					// Only list mode tracks bounds; tour mode frames the camera on the path
					// instead.
					if (tourDetailView == false) {
						minLatitude = (minLatitude > 1E6 * latitude) ? (int) (1E6 * latitude) : minLatitude;
						maxLatitude = (maxLatitude < 1E6 * latitude) ? (int) (1E6 * latitude) : maxLatitude;
						 
						minLongitude = (minLongitude > 1E6 * longitude) ? (int) (1E6 * longitude) : minLongitude;
						maxLongitude = (maxLongitude < 1E6 * longitude) ? (int) (1E6 * longitude) : maxLongitude;
					}
					
					Location locTmp = new Location("POI");
					locTmp.setLatitude(latitude);
					locTmp.setLongitude(longitude);
					
					String title;
					if (tourDetailView == true) {
						title = MyApplication.getAppContext().getString(R.string.Startpunkt_der_Tour);
					}
					else {
						title = tmp.getTitle();
					}
					
					GeoPoint osmGp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
					// The snippet is the distance from the user's last fix, or the no-data text
					// when there is no fix.
					OverlayItem osmItem = new OverlayItem(title, MyApplication.getAppContext().getString(R.string.Entfernung__) + getRoundedDistanceString(lastKnownLocation, locTmp), osmGp);
					
					// With multiple icons, each entry gets its own icon by category and type;
					// routing tours pass a null id to the icon lookup.
					if (multipleIconsPossible) {
						
						type = tmp.getType();
						touren = type.equals("tour");
						
						String id = null;
						if (tmp.isRoutingTour() == false) {
							id = tmp.getId();
						}
						
						Drawable marker = api.recieveMapIcon_old(tmp.getCategoryid(), touren, tmp.getIconMapUrl(), id, thisCase);
						
						if (mediaGuideApp) {
							if (tmp.getAudio() != null || tmp.getVideo() != null) {
								if (marker == null) {
									marker = resources.getDrawable(R.drawable.defaultmarker);
								}
								drawableLayers[0] = marker;
								if (tmp.getAudio() != null) {
									drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
								}
								else {
									drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
								}
								LayerDrawable layerD = new LayerDrawable(drawableLayers);
								layerD.setLayerInset(1, 0, -25, 0, 0);
								osmItem.setMarker(layerD);
							}
							else {
								if (marker == null) {
									marker = resources.getDrawable(R.drawable.defaultmarker);
								}
								osmItem.setMarker(marker);
							}
						}
						else {
							if (marker == null) {
								marker = resources.getDrawable(R.drawable.defaultmarker);
							}
							osmItem.setMarker(marker);
						}
						
						
					}
					else if (mediaGuideApp) {
						// Without multiple icons, only entries with media get a layered marker of
						// their own; the others keep the overlay's default drawable.
						if (tmp.getAudio() != null || tmp.getVideo() != null) {
							drawableLayers[0] = drawable;
							if (tmp.getAudio() != null) {
								drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
							}
							else {
								drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
							}

							LayerDrawable layerD = new LayerDrawable(drawableLayers);
							layerD.setLayerInset(1, 0, -25, 0, 0);

							osmItem.setMarker(layerD);
						}
					}
					
					osmIconsOverlay.addItem(osmItem);
				}
				else {
					// Speichere die fehlerhaften Indizes
					missingIndexes.add(i);
				}
			}
		
			// Tour mode takes the geometry from the host's detailed object. When that object has
			// no geometry, tourDetailView is cleared, so onPostExecute frames markers as in list
			// mode; the start-point title chosen earlier stays.
			if (tourDetailView == true) {
				
				Activity detailsTabActivity = OpenStreetMap.this.getParent().getParent();
				currentObjectData = ((DetailsTabActivity) detailsTabActivity).getCurrentObjectData();
				
				if (currentObjectData != null) {
				
					String geometry = currentObjectData.getGeometry();
					if (geometry != null) {
											
						osmPathOverlay = new OSMPathOverlay(getGeoPointsFromGeometryString(geometry), resources.getDisplayMetrics().densityDpi, OpenStreetMap.this);
					}
					else {
						Log.d(this.getClass(), "PopulateOverlayTask: Geometry not found");
						tourDetailView = false;
					}
				}
				
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread; adding the overlay here is when the markers appear on the
			// map.
			osmIconsOverlay.setMissingIndexes(missingIndexes);
			osmMapOverlays.add(osmIconsOverlay.getIconsOverlay());
			
			if (tourDetailView == true) {
				if (doNotJumpToPosition == false) {
					// Zooms to the path's span and centres on its midpoint; for example, latitudes
					// 47000000 to 47100000 centre at 47050000.
					mapController.zoomToSpan(osmPathOverlay.getMaxLatitude() - osmPathOverlay.getMinLatitude(), osmPathOverlay.getMaxLongitude() - osmPathOverlay.getMinLongitude());
					mapController.setCenter(new GeoPoint((osmPathOverlay.getMaxLatitude() + osmPathOverlay.getMinLatitude()) / 2, (osmPathOverlay.getMaxLongitude() + osmPathOverlay.getMinLongitude()) / 2));
				}
				
				osmMapOverlays.add(osmPathOverlay);
				
				// Linked points load on a plain thread because they may need a web request; the
				// thread posts its overlay back through runOnUiThread.
				Thread poiReceiver = new Thread(getRunnableForPoiReceiverThread());
				poiReceiver.start();
			}
			else {
				if (doNotJumpToPosition == false) {
					//Center = the only icons or weighted center
					if (osmIconsOverlay.getIconsOverlay().size() == 1) {
						// A single marker is centred on at the current zoom.
						mapController.animateTo(osmIconsOverlay.getIconsOverlay().getItem(0).getPoint());
					}

					if (osmIconsOverlay.getIconsOverlay().size() > 1) {

						// The span gets 5% padding: a latitude spread of 200000 microdegrees
						// requests 210000.
						int latDiff = maxLatitude - minLatitude;
						int latPercent = (int) (latDiff * 0.05);

						int lonDiff = maxLongitude - minLongitude;
						int lonPercent = (int) (lonDiff * 0.05);
						
						mapController.zoomToSpan(latDiff + latPercent, lonDiff + lonPercent);

						int latSpan = osmMapView.getLatitudeSpan();
						int lonSpan = osmMapView.getLongitudeSpan();

						// If the view after zooming still cannot hold the spread, the camera
						// centres on the first marker instead of the midpoint.
						if (!(latDiff <= latSpan && lonDiff <= lonSpan)) {
							mapController.setCenter(osmIconsOverlay.getIconsOverlay().getItem(0).getPoint());
						}
						else {
							mapController.setCenter(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
						}

					}

				}		
			}
			
			osmMapView.invalidate();
			
			progressBar.setVisibility(View.GONE);
		}
		
		/**
		 * Collects the tour's linked points. Ids found in internal storage are loaded directly,
		 * and the rest are joined with commas and fetched from the web in one call: ids 12 and 34
		 * give "12,34" once the trailing comma is cut. Entries that are null or have no category
		 * are dropped, markers are built much like the list markers, and the overlay is added on
		 * the UI thread.
		 */
		private Runnable getRunnableForPoiReceiverThread() {
			return new Runnable() {
				@Override
				public void run() {
					
					// sammle die als poi gespeicherten objecte
					ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();
					Pois pois = currentObjectData.getPois();
					if (pois != null) {
						ArrayList<Pois.Poi> poi = pois.getPoi();
						if (poi != null) {
							String id;

							StringBuffer sBuffer = new StringBuffer();

							for (int i = 0; i < poi.size(); i++) {

								Pois.Poi tmp = poi.get(i);
								if (tmp != null) {

									id = tmp.getId();
									if (id != null) {
										// Any exception from the storage read sends the id to the
										// web list instead.
										try {
											// versuche das element aus dem internen Speicher zu laden
											elements.add(api.receiveDetailedGsonFromInternalStorage(id));
										} catch (Exception e) {

											// wenn nicht im internen Speicher,
											// dann anfügen um aus dem netzt zu laden
											sBuffer.append(id);
											sBuffer.append(",");
										}
									}

								}

							}

							String listToLoad = sBuffer.toString();

							if (listToLoad.endsWith(",")) {
								listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
							}

							ArrayList<TourOrPoi> listFromWeb = null;
							if (listToLoad.length() > 0) {
								listFromWeb = api.getFullDataGsonsFromWeb(listToLoad, 1);
							}
							
							//Jetzt haben wir alle Daten
							
							if (listFromWeb != null && listFromWeb.size() > 0) {
								elements.addAll(listFromWeb);
							}
							
							// When nothing is found, no linked-point overlay is created.
							if (elements.size() == 0) {
								return;
							}

							for (int i = 0; i < elements.size(); i++) {
								TourOrPoi tmp = elements.get(i);
								// Removing an entry shifts the later ones down, so i steps back to
								// test the entry that moved into this slot.
								if (tmp == null || tmp.getCategoryid() == null) {
									elements.remove(i);
									i--;
								}
							}
							
							Drawable drawable = resources.getDrawable(R.drawable.defaultmarker);
							
							Vector<Integer> linkedMissingIndexes = new Vector<Integer>();
							
							osmLinkedPoisOverlay = new OSMBalloonItemizedOverlay(drawable, OpenStreetMap.this, osmMapView, elements, true);
							osmLinkedPoisOverlay.setBalloonBottomOffset(drawable.getMinimumHeight());
							osmLinkedPoisOverlay.setMissingIndexes(linkedMissingIndexes);
							
							for (int i = 0; i < elements.size(); i++) {

								//Generiere die Koordinaten für den Punkt
								TourOrPoi tmp = elements.get(i);
								double latitude = tmp.getLatitude();
								double longitude = tmp.getLongitude();

								//Überprüfe ob die Vorgegebenen Koordinaten in den Object-Daten enthalten sind
								if(latitude != 0.0 && longitude != 0. ) {

									Location locTmp = new Location("POI");
									locTmp.setLatitude(latitude);
									locTmp.setLongitude(longitude);

									String title = tmp.getTitle();

									GeoPoint gp = new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
									OverlayItem osmItem = new OverlayItem(title, MyApplication.getAppContext().getString(R.string.Entfernung__) + getRoundedDistanceString(lastKnownLocation, locTmp), gp);
									
									Drawable icon;
									
									String categoryId = tmp.getCategoryid();
									// A category id equal to the text "null" gets no icon, so the
									// item keeps the default marker unless it has media.
									if (categoryId.equals("null")) {
										icon = null;
									}
									else {
										icon = api.recieveMapIcon_old(categoryId, false, tmp.getIconMapUrl(), null, AppProperties.DETAILLIST_CASE_CATEGORY);
									}

									if (icon != null) {
										// Each found icon resets the balloon offset, so the last
										// icon's height is the one that stays.
										osmLinkedPoisOverlay.setBalloonBottomOffset(icon.getMinimumHeight());
										
										if (mediaGuideApp) {
											if (tmp.getAudio() != null || tmp.getVideo() != null) {
												drawableLayers[0] = icon;
												if (tmp.getAudio() != null) {
													drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
												}
												else {
													drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
												}
												LayerDrawable layerD = new LayerDrawable(drawableLayers);
												layerD.setLayerInset(1, 0, -30, 0, 0);
												osmItem.setMarker(layerD);
											}
											else {
												osmItem.setMarker(icon);
											}
										}
										else {
											osmItem.setMarker(icon);
										}
									}
									else if (mediaGuideApp) {
										if (tmp.getAudio() != null || tmp.getVideo() != null) {
											drawableLayers[0] = drawable;
											if (tmp.getAudio() != null) {
												drawableLayers[1] = resources.getDrawable(R.drawable.icon_audio);
											}
											else {
												drawableLayers[1] = resources.getDrawable(R.drawable.icon_video);
											}
											LayerDrawable layerD = new LayerDrawable(drawableLayers);
											layerD.setLayerInset(1, 0, -25, 0, 0);
											osmItem.setMarker(layerD);
										}
									}

									osmLinkedPoisOverlay.addItem(osmItem);
								}
								else {
									linkedMissingIndexes.add(i);
								}
							}
							
							// The overlay list belongs to the map view, so the new layer is added
							// and the map redrawn on the UI thread.
							OpenStreetMap.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									osmMapOverlays.add(osmLinkedPoisOverlay.getIconsOverlay());
									osmMapView.invalidate();
								}
							});
							
						}
					}
				}
			};
		}
		
	}
	
		
	/**
	 * While tracking, each fix adds a position item to the location overlay, recentres the map,
	 * becomes lastKnownLocation and refreshes the coordinate text. Outside tracking, fixes are
	 * ignored.
	 */
	public void onNewAccurateLocation(Location location) {
		if (tracking) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			GeoPoint tmp = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			OverlayItem position = new OverlayItem(MyApplication.getAppContext().getString(R.string.Ihr_Standort), "", tmp);
			osmLocationOverlay.addItem(position);
			
			if (lastKnownLocation == null || shouldScreenPositionBeUpdated(lastKnownLocation)) {
				updatePositionOnScreen(location);
			}
			
			lastKnownLocation = location;
			
			setLocationDegreesInTextView();
		}
	}
	
	public void onNewUnaccurateLocation(Location location) {}
	
	/**
	 * Gives the waypoint overlay a reflective handle to itemAddedCallback together with this
	 * activity, so the overlay can call back with the added item. It needs dragNDropOverlay from a
	 * TYPE_INIT task; a failed method lookup is only printed.
	 */
	public void addDragNDropItem(MotionEvent event, Object geoPoint) {
		try {
			Method m = OpenStreetMap.class.getDeclaredMethod("itemAddedCallback", OverlayItem.class);
			dragNDropOverlay.addItemWithAnimation((GeoPoint) geoPoint, (int)event.getX(), (int)event.getY(), m, this);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts the item's E6 point to degrees and starts an update task keyed by the item's title
	 * letter.
	 */
	public void itemAddedCallback(OverlayItem added) {
		
		Location l = new Location("TMP");
		l.setLatitude(added.getPoint().getLatitudeE6() / 1E6);
		l.setLongitude(added.getPoint().getLongitudeE6() / 1E6);
		
		new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, added.getTitle(), l);
		
		Log.d(getClass(), "New item added at " + l.getLatitude() + " " + l.getLongitude());
	}
	
	
	/**
	 * Keeps the route in RoutingContainer in step with the waypoint markers. Waypoint i carries
	 * the letter 'A' + i, and the route between waypoints i and i + 1 sits in result slot 2i + 1,
	 * so slot 5 lies between C and D. Background work requests only empty slots. A result whose
	 * status is not OK cancels the task, which then shows a connection error instead of drawing.
	 */
	private class PopulateRoutingOverlayTask extends AsyncTask<Object, Void, Void> {
		
		private static final int TYPE_INIT = 1;
		private static final int TYPE_UPDATE_NEW_OR_MOVED_ITEM = 2;
		private static final int TYPE_UPDATE_REMOVED_ITEM = 3;
		
		private static final char START_VALUE = 'A';
		
		private int type;
		private GeoPoint[] geoPoints;
		
		private Geocoder geocoder;
		/**
		 * Index of the updated waypoint, derived from its title letter; it stays -1 unless a
		 * TYPE_UPDATE_NEW_OR_MOVED_ITEM call sets it.
		 */
		private int itemPosition = -1;
		
		public PopulateRoutingOverlayTask() {
			// Created on the UI thread with the device locale, and queried in the background.
			geocoder = new Geocoder(OpenStreetMap.this, Locale.getDefault());
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Object... params) {
			
			type = (Integer) params[0];
			
			switch (type) {
			case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
				// Title "C" gives 'C' - 'A' = 2.
				itemPosition = ((String) params[1]).charAt(0) - START_VALUE;
				
				Location currentLocation = (Location) params[2];
				Address addedItemWaypoint;
				try {
					// Reverse geocoding blocks, so it runs here. An empty result is turned into an
					// IOException, so both kinds of failure cancel the task.
					List<Address> results = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);
					if (results == null || results.size() == 0) {
						throw new IOException("Empty result from geocorder");
					}
					addedItemWaypoint = results.get(0);
				} catch (IOException e) {
					e.printStackTrace();
					cancel(false);
					return null;
				}
				boolean geoPointWasOfUse = false;
				if (addedItemWaypoint != null) {
					Location l = new Location("TMP");
					l.setLatitude(addedItemWaypoint.getLatitude());
					l.setLongitude(addedItemWaypoint.getLongitude());
					
					// The geocoded address replaces the placed point only when it lies within 50 m
					// of it.
					if (l.distanceTo(currentLocation) <= 50) {
						geoPointWasOfUse = true;
					}
					else {
						geoPointWasOfUse = false;
					}
				}
				if (!geoPointWasOfUse) {
					
					// Otherwise the waypoint is a bare address at the exact point, named by its
					// coordinate string.
					addedItemWaypoint = new Address(Locale.getDefault());
					addedItemWaypoint.setLatitude(currentLocation.getLatitude());
					addedItemWaypoint.setLongitude(currentLocation.getLongitude());
					addedItemWaypoint.setFeatureName(Routing.AddressToLatLonString(addedItemWaypoint));
					
					Log.d(getClass(), "Geocoder: not usefull");
				}
				
				// An index inside the list replaces that waypoint, as for a moved marker; any
				// other index appends, as for a new one.
				if (itemPosition >= 0 && itemPosition < routingContainer.getItemsSize()) {
					routingContainer.setItem(itemPosition, addedItemWaypoint);
				}
				else {
					routingContainer.addItem(addedItemWaypoint);
				}
				
				for (int i = 0; i < routingContainer.getItemsSize(); i++) {
					// Stops requesting segments once a failed request has cancelled the task.
					if (isCancelled()) {
						break;
					}
					// Only segments whose result slot 2i + 1 is still empty are requested.
					if (i + 1 < routingContainer.getItemsSize() && routingContainer.getResult(i + i + 1) == null) {
						RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork());
						if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
							Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
							int resultPosition = i + i + 1;
							
							routingContainer.putResult(resultPosition, routingResult);
						}
						else {
							//cancel task
							cancel(false);
						}
					}
				}
				break;
			case TYPE_UPDATE_REMOVED_ITEM:
				int removedItemPosition = (Integer) params[1];
				// The waypoint is removed through the container, then empty segment slots are
				// requested as in the update case.
				routingContainer.removeItem(removedItemPosition);
				
				for (int i = 0; i < routingContainer.getItemsSize(); i++) {
					if (isCancelled()) {
						break;
					}
					if (i + 1 < routingContainer.getItemsSize() && routingContainer.getResult(i + i + 1) == null) {
						RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork());
						if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
							Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
							int resultPosition = i + i + 1;
							
							routingContainer.putResult(resultPosition, routingResult);
						}
						else {
							//cancel task
							cancel(false);
						}
					}
				}
				break;
			case TYPE_INIT:

				// The overlay's default marker carries the letter A. Existing waypoints are then
				// added as A, B, C and so on, in container order, with their address text.
				Drawable drawable = MapsGroup.createRoutingMarker(R.drawable.img_icon_marker, PopulateRoutingOverlayTask.START_VALUE + "");
				dragNDropOverlay = new OSMDragNDropItemizedOverlay(drawable, OpenStreetMap.this);
				
				//add existing items
				if (routingContainer.getItemsSize() > 0) {
					char charValue = START_VALUE;
					for (int i = 0; i < routingContainer.getItemsSize(); i++) {
						Address item = routingContainer.getItem(i);
						dragNDropOverlay.addItem(new GeoPoint(item.getLatitude(), item.getLongitude()), Character.toString(charValue), DnDListAdapter.convertAddressToString(item));
						charValue++;
					}				
					
					//add and get new routing geometries
					for (int i = 0; i < routingContainer.getItemsSize(); i++) {
						// Same segment rule as in the update cases: items i and i + 1 fill slot 2i
						// + 1.
						if (i + 1 < routingContainer.getItemsSize()) {
							RoutingResult lastResult = routingContainer.getResult(i + i + 1);
							if (lastResult == null) {
								RoutingResult routingResult = Routing.getRoutingGeometry(routingContainer.getItem(i), routingContainer.getItem(i + 1), Routing.getSelectedRoutingNetwork());
								if (routingResult != null && routingResult.getStatus() != null && routingResult.getStatus().equals("OK")) {
									Log.d(getClass(), "ROUTING_RESULT_STATUS " + routingResult.getStatus());
									int resultPosition = i + i + 1;
									routingContainer.putResult(resultPosition, routingResult);
								}
								else {
									//cancel task
									cancel(false);
								}
							}
						}
					}
				}
				
				break;
			default:
				break;
			}
			
			
			// After a cancel no geometry is built and geoPoints stays null. With results, the
			// whole tour geometry is parsed and thinned above 1000 points. Without results, an
			// empty array is stored, so the old path is still replaced and the info layer hidden.
			// Results with an empty geometry string leave geoPoints null, and the path is left
			// alone.
			if (! isCancelled()) {
				if (routingContainer.getResultSize() > 0) {
					String geometryString = Routing.getTourGeometryString(routingContainer);
					if (geometryString.length() > 0) {
						geoPoints = getGeoPointsFromGeometryString(geometryString);
					}
				}
				else {
					geoPoints = new GeoPoint[0];
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			progressBar.setVisibility(View.INVISIBLE);
			
			switch (type) {
			case TYPE_INIT:
				
				// The listener routes overlay events back into new tasks: a marker dropped after
				// being moved starts an update for its letter, and a removed marker starts a
				// removal for its position.
				dragNDropOverlay.setDnDListener(new OSMDragNDropItemizedOverlay.OSMDnDOverlayListener() {
					public void drag() {
	
					}

					public void drop(OverlayItem dropped, boolean moved) {
						if (moved) {
							Location l = new Location("TMP");
							l.setLatitude(dropped.getPoint().getLatitudeE6() / 1E6);
							l.setLongitude(dropped.getPoint().getLongitudeE6() / 1E6);

							Log.d(this.getClass(), "Stopped dragging - dropped at " + l.getLatitude() + " " + l.getLongitude());

							new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_NEW_OR_MOVED_ITEM, dropped.getTitle(), l);
						}
					}

					public void removed(int position) {
						new PopulateRoutingOverlayTask().execute(PopulateRoutingOverlayTask.TYPE_UPDATE_REMOVED_ITEM, position);	
					}
				});
				
				dragNDropOverlay.populateWrapped();
				
				osmMapOverlays.add(dragNDropOverlay);
				
				break;

			case TYPE_UPDATE_NEW_OR_MOVED_ITEM:
				
				//change icon of item...
				if (routingContainer.getItemsSize() > 0) {
					Address item = routingContainer.getItem(itemPosition);
					char characterValue = START_VALUE;
					characterValue += itemPosition;
					dragNDropOverlay.resetItem(Character.toString(characterValue), (int) (item.getLatitude() * 1E6), (int)(item.getLongitude() * 1E6), DnDListAdapter.convertAddressToString(item));
				}
				
				break;
			default:
				break;
			}
			
			if (geoPoints != null) {
			
				osmMapOverlays.remove(osmPathOverlay);
				
				osmPathOverlay = new OSMPathOverlay(geoPoints, resources.getDisplayMetrics().densityDpi, OpenStreetMap.this);
				
				// The path goes above the tiles layer and below every other overlay in the list,
				// so osmdroid, which draws in list order, paints markers over it.
				int index;

				//(multiple) tiles layers has to been on the bottom
				if (osmMapView.hasTilesOverlay()) {
					index = 1;
				}
				else {
					index = 0;
				}
				osmMapOverlays.add(index, osmPathOverlay);
				
				// One waypoint has no route, so the camera moves to it; with more waypoints the
				// camera frames the path when it has points.
				if (routingContainer.getItemsSize() == 1) {
					Address item = routingContainer.getItem(0);
					mapController.animateTo(new GeoPoint(item.getLatitude(), item.getLongitude()));
				}
				else {
					if (geoPoints.length > 0) {
						mapController.zoomToSpan(osmPathOverlay.getMaxLatitude() - osmPathOverlay.getMinLatitude(), osmPathOverlay.getMaxLongitude() - osmPathOverlay.getMinLongitude());
						mapController.animateTo(new GeoPoint((osmPathOverlay.getMaxLatitude() + osmPathOverlay.getMinLatitude()) / 2, (osmPathOverlay.getMaxLongitude() + osmPathOverlay.getMinLongitude()) / 2));
					}
				}

				// Refreshes the distance and duration layer so it matches the container.
				displayRoutingInfo();
			}
				
			osmMapView.invalidate();
		}
		
		@Override
		protected void onCancelled() {
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(OpenStreetMap.this, MyApplication.getAppContext().getString(R.string.Fehler__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung_), Toast.LENGTH_LONG).show();
		}
		
	}


}
