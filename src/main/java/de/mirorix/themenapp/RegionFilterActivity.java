/*
 * Lets the user pick a region for a topic list in one of three ways: cascading country, province
 * and region spinners on the first tab, an autocomplete search over every region on the second
 * tab, or a location button that picks every region whose bounding box holds the current position.
 * Each path starts DetailListTabActivity with an array of region ids plus the CASE, headerText,
 * topicUrl, positions and treeType values taken from the incoming intent. onCreate wires the views
 * and starts PopulateSpinnersTask, which loads the region tree off the UI thread and restores the
 * spinner positions saved in preferences. For the category and theme cases it then starts
 * BlankOutSpinnerTask, which disables every entry that has no tours. Spinner selections cascade
 * downward and save their positions, so the next visit reopens at the same place.
 */
package de.mirorix.themenapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.LocationManagement;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.Region;
import de.mirorix.utils.RegionAlphabetComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * The activity is its own listener for spinner selection, clicks and autocomplete item clicks, so
 * each handler tells its sources apart by comparing view references.
 */
public class RegionFilterActivity extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener,
		AdapterView.OnItemClickListener {


	/**
	 * onOptionsItemSelected switches on this id, so the menu item added in onCreateOptionsMenu
	 * must use it.
	 */
	private final static int MENU_HOME = Menu.FIRST ;
	/**
	 * These keys store list positions, not region ids. A restored selection points at whatever
	 * lies at that index in the tree, and getPreferences makes them private to this activity.
	 */
	private static final String PREFERENCE_KEY_COUNTRY = "KEY_COUNTRY";
	private static final String PREFERENCE_KEY_PROVINCE = "KEY_PROVINCE";
	private static final String PREFERENCE_KEY_REGION = "KEY_REGION";

	/**
	 * Each backing list is handed to its adapter once and then changed in place with clear and
	 * add, followed by notifyDataSetChanged. Replacing the instance would leave the adapter
	 * showing the old list.
	 */
	private ArrayList<Region> spinnerVecCountries;
	private Spinner spinnerCountries;
	private CustomSpinnerAdapter adapterCountries;

	private ArrayList<Region> spinnerVecProvinces;
	private Spinner spinnerProvinces;
	private CustomSpinnerAdapter adapterProvinces;

	private ArrayList<Region> spinnerVecRegions;
	private Spinner spinnerRegions;
	private CustomSpinnerAdapter adapterRegions;

	/**
	 * Country-level list from the api; each Region's getRegion gives its children, country to
	 * province to region. It stays null until the loading task's background step assigns it, and
	 * onItemSelected does nothing while it is null.
	 */
	private ArrayList<Region> regionTree;

	private RelativeLayout selectButtonLayout;
	private Button selectButton;

	/**
	 * These values are passed on unchanged to DetailListTabActivity. positions[0] and positions[1]
	 * also feed the category id used for blanking out.
	 */
	private int[] positions;
	private int thisCase;
	private String topicUrl;
	private CatTree.TreeType treeType;
	private String headerText;

	// The first selection callback of each spinner comes from initialization and is ignored
	private boolean initializingSpinnerC = true;
	private boolean initializingSpinnerP = true;
	private boolean initializingSpinnerR = true;

	/**
	 * The two toggles act as tab headers and onClick keeps exactly one checked: toggle1 shows the
	 * spinners in tab1, toggle2 shows the search in tab2.
	 */
	private ToggleButton toggle1;
	private ToggleButton toggle2;
	private LinearLayout tab1;
	private LinearLayout tab2;

	private AutoCompleteTextView autoCompleteSearch;
	private CustomSpinnerAdapter	adapterSearchAutoComplete;
	/**
	 * Flat, alphabetically sorted list of every leaf region, built when loading finishes.
	 * onGpsReady checks it for null to tell whether loading is still running.
	 */
	private ArrayList<Region>	allRegions;
	// the pending one-shot location request of the GPS button, removed when the screen goes
	private LocationListener	gpsListener;

	private ImageButton gpsButton;
	private OAApi api;
	private TextView		regionFilterHeader;
	private ProgressDialog progressDialog;
	/**
	 * MyDialog is the delayed loading dialog, and progressDialog is the location dialog.
	 * ON_PROGRESS is true while PopulateSpinnersTask runs, which tells the delayed dialog whether
	 * it is still needed.
	 */
	private ProgressDialog		MyDialog;
	private boolean		ON_PROGRESS	= false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regionfilter_tabs);

		api = OAApi.instance(this);

		regionFilterHeader = (TextView) findViewById(R.id.regionFilterHeader);
		regionFilterHeader.setText(MyApplication.getAppContext().getString(R.string.Region_waehlen));

		tab1 = (LinearLayout) findViewById(R.id.filtertab1);
		tab2 = (LinearLayout) findViewById(R.id.filtertab2);
		// Tab 2 starts hidden to match toggle1 being checked below.
		tab2.setVisibility(View.GONE);

		selectButtonLayout = (RelativeLayout) findViewById(R.id.selectButtonLayout);
		selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(this);

		toggle1 = (ToggleButton) findViewById(R.id.toggle1);
		toggle1.setOnClickListener(this);
		toggle1.setChecked(true);

		toggle2 = (ToggleButton) findViewById(R.id.toggle2);
		toggle2.setOnClickListener(this);
		toggle2.setChecked(false);

		gpsButton = (ImageButton) findViewById(R.id.GpsButton);
		gpsButton.setOnClickListener(this);

		autoCompleteSearch = (AutoCompleteTextView) findViewById(R.id.autocomplete_search);
		autoCompleteSearch.setOnClickListener(this);
		autoCompleteSearch.setOnItemClickListener(this);

		spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
		spinnerCountries.setOnItemSelectedListener(this);

		spinnerVecCountries = new ArrayList<Region>();
		adapterCountries = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, spinnerVecCountries);
		adapterCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCountries.setPrompt(MyApplication.getAppContext().getString(R.string.Land_waehlen));
		spinnerCountries.setAdapter(adapterCountries);

		spinnerProvinces = (Spinner) findViewById(R.id.spinnerProvinces);
		spinnerProvinces.setOnItemSelectedListener(this);

		spinnerVecProvinces = new ArrayList<Region>();
		adapterProvinces = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, spinnerVecProvinces);
		adapterProvinces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerProvinces.setPrompt(MyApplication.getAppContext().getString(R.string.Bundesland_waehlen));
		spinnerProvinces.setAdapter(adapterProvinces);

		spinnerRegions = (Spinner) findViewById(R.id.spinnerRegions);
		spinnerRegions.setOnItemSelectedListener(this);

		spinnerVecRegions = new ArrayList<Region>();
		adapterRegions = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, spinnerVecRegions);
		adapterRegions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRegions.setPrompt(MyApplication.getAppContext().getString(R.string.Region_waehlen));
		spinnerRegions.setAdapter(adapterRegions);

		topicUrl = getIntent().getStringExtra("topicUrl");
		// The intent must carry a treeType extra that names a CatTree.TreeType constant, or
		// valueOf throws. It is read from the intent even when state is restored.
		treeType = CatTree.TreeType.valueOf(getIntent().getStringExtra("treeType"));

		// On a fresh start the pass-through values come from the intent; on a restore they come
		// from the keys written by onSaveInstanceState.
		if (savedInstanceState == null) {
			headerText = getIntent().getStringExtra("headerText");
			positions = getIntent().getIntArrayExtra("positions");
			// CASE defaults to the category list when the extra is missing.
			thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			topicUrl = getIntent().getStringExtra("topicUrl");
		} else {
			// The shared location is refilled from the saved [latitude, longitude] pair only when
			// the static field is empty. A location already known in memory wins over the saved
			// copy.
			if (LocationManagement.CURRENT_LOCATION == null) {
				final double[] loc = savedInstanceState.getDoubleArray("currentLocation");
				if (loc != null) {
					final Location currentLocation = new Location("current");
					currentLocation.setLatitude(loc[0]);
					currentLocation.setLongitude(loc[1]);
					LocationManagement.CURRENT_LOCATION = currentLocation;
				}
			}
			headerText = savedInstanceState.getString("headerText");
			positions = savedInstanceState.getIntArray("positions");
			thisCase = savedInstanceState.getInt("CASE");
			topicUrl = savedInstanceState.getString("topicUrl");
			// A stored 1 means the spinner tab was showing; any other value restores the search
			// tab. Calling onClick reuses the same tab-switching code a tap would run.
			if (savedInstanceState.getInt("toggleButton") == 1) {
				onClick(toggle1);
			} else {
				onClick(toggle2);
			}
		}

		// On a first visit every key is missing and defaults to 0, so the first country, its first
		// province and that province's first region are shown.
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		final int cPos = settings.getInt(PREFERENCE_KEY_COUNTRY, 0);
		final int pPos = settings.getInt(PREFERENCE_KEY_PROVINCE, 0);
		final int rPos = settings.getInt(PREFERENCE_KEY_REGION, 0);
		Log.e("CPos", "load " + cPos);
		Log.e("PPos", "load " + pPos);
		Log.e("RegionPos", "load " + rPos);

		// The three positions arrive in doInBackground as params[0], params[1] and params[2], in
		// this order.
		new PopulateSpinnersTask().execute(cPos, pPos, rPos);
	}

	@Override
	protected void onDestroy() {
		// Dropping a pending one-shot location request keeps a late fix from calling onGpsReady
		// and starting an activity from a destroyed screen.
		if (gpsListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("headerText", headerText);
		outState.putIntArray("positions", positions);
		outState.putInt("CASE", thisCase);
		outState.putString("topicUrl", topicUrl);
		if (toggle1.isChecked()) {
			outState.putInt("toggleButton", 1);
		} else {
			outState.putInt("toggleButton", 2);
		}
		// The location is saved only when known; without the key, onCreate leaves the static field
		// as it is.
		if (LocationManagement.CURRENT_LOCATION != null) {
			final double[] loc = {LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude()};
			outState.putDoubleArray("currentLocation", loc);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HOME, 0, MyApplication.getAppContext().getString(R.string.Startseite)).setIcon(
				R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_HOME:
			final Intent i = new Intent(this, MainActivity.class);
			// With CLEAR_TOP, a MainActivity already in the back stack is brought forward and the
			// activities above it are closed; finish also closes this screen if that is not the
			// case.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * The loading dialog appears only if loading is still running after 400 ms. A plain thread
	 * sleeps and then posts an empty message to a Handler, and the handler shows the dialog.
	 * Cancelling that dialog closes the whole screen.
	 */
	public void maybeShowProgressDialog() {
		// The no-argument Handler binds to the looper of the thread that creates it. It is called
		// from onPreExecute on the UI thread, so handleMessage runs there too.
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				// For example, if loading ends after 250 ms, onPostExecute has already set
				// ON_PROGRESS to false, so the message shows nothing. The isFinishing check avoids
				// showing a dialog on a closing screen.
				if (RegionFilterActivity.this.ON_PROGRESS && !isFinishing() ) {
					MyDialog = ProgressDialog.show(RegionFilterActivity.this, "", MyApplication.getAppContext().getString(
							R.string._Wird_geladen_____), true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									dialog.dismiss();
									finish();
								}
							});
				}
			}
		};
		final Thread showProgressIfBusy = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
					progressHandler.sendEmptyMessage(0);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		showProgressIfBusy.start();
	}

	@Override
	public void onItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id) {
		// The first callback per spinner is only consumed. After that, a country change rebuilds
		// the provinces, and the province selection it sets fires a province callback that
		// rebuilds the regions, so one tap can cascade through all three spinners.
		if ((adapter == spinnerCountries) && this.initializingSpinnerC) {
			this.initializingSpinnerC = false;
		} else if ((adapter == spinnerProvinces) && this.initializingSpinnerP) {
			this.initializingSpinnerP = false;
		} else if ((adapter == spinnerRegions) && this.initializingSpinnerR) {
			this.initializingSpinnerR = false;
		} else {
			if (regionTree != null) {
				if (adapter == spinnerCountries) {
					Log.e("SpinC", "drin");

					// The spinner position is used directly as an index into regionTree, so the
					// country list must hold the tree's countries in the same order.
					final Region country = regionTree.get(position);
					if (country != null) {
						// The province list is rebuilt from the chosen country. The region list is
						// filled only from its first province (i == 0), as a preview until the
						// province callback replaces it. With provinces A and B, A's regions show
						// first.
						spinnerVecProvinces.clear();
						final ArrayList<Region> provinces = country.getRegion();
						if (provinces != null) {
							for (int i = 0; i < provinces.size(); i++) {
								final Region province = provinces.get(i);
								if (province != null) {
									spinnerVecProvinces.add(province);
									if ((province != null) && (i == 0)) {
										spinnerVecRegions.clear();
										final ArrayList<Region> regions = province.getRegion();
										if (regions != null) {
											for (int l = 0; l < regions.size(); l++) {
												final Region region = regions.get(l);
												if (region != null) {
													spinnerVecRegions.add(region);
												}
											}
										}
									}
								}
							}
						}
					}
					adapterProvinces.notifyDataSetChanged();
					// The province selection may stay where it is, and then nothing else shows the
					// new regions.
					adapterRegions.notifyDataSetChanged();
					// The provinces spinner is set to the position the adapter reports as its
					// first usable one. A change of position fires the province branch below,
					// which rebuilds the regions for that province.
					spinnerProvinces.setSelection(adapterProvinces.getFirstUsefullPosition());
					// commit writes synchronously. The stored position is read back in onCreate on
					// the next visit.
					getPreferences(Context.MODE_PRIVATE).edit()
							.putInt(PREFERENCE_KEY_COUNTRY, spinnerCountries.getSelectedItemPosition())
							.commit();
				}

				if (adapter == spinnerProvinces) {
					Log.e("SpinP", "drin");

					// The province position indexes the current country's getRegion list, matching
					// how the province list was filled above.
					final int countryPosition = spinnerCountries.getSelectedItemPosition();
					final Region country = regionTree.get(countryPosition);
					if (country != null) {
						final ArrayList<Region> provinces = country.getRegion();
						if (provinces != null) {
							final Region province = provinces.get(position);
							if (province != null) {
								spinnerVecRegions.clear();
								final ArrayList<Region> regions = province.getRegion();
								if (regions != null) {
									for (int i = 0; i < regions.size(); i++) {
										final Region region = regions.get(i);
										if (region != null) {
											spinnerVecRegions.add(region);
										}
									}
								}
							}
						}
					}
					adapterRegions.notifyDataSetChanged();
					// The region selection is reset the same way as the province selection is
					// after a country change.
					spinnerRegions.setSelection(adapterRegions.getFirstUsefullPosition());
					getPreferences(Context.MODE_PRIVATE).edit()
							.putInt(PREFERENCE_KEY_PROVINCE, spinnerProvinces.getSelectedItemPosition()).commit();
				}

				if (adapter == spinnerRegions) {
					Log.e("SpinR", "drin");

					getPreferences(Context.MODE_PRIVATE).edit()
							.putInt(PREFERENCE_KEY_REGION, spinnerRegions.getSelectedItemPosition()).commit();
				}


				Log.e("TEST", " " + adapterRegions.isItemDisabled(spinnerRegions.getSelectedItemPosition()));

				// This runs after every non-initial selection of any spinner. The select button
				// stays usable only while the selected region is not disabled by
				// BlankOutSpinnerTask.
				selectButton.setEnabled(!adapterRegions.isItemDisabled(spinnerRegions.getSelectedItemPosition()));

				Log.e("DRIN", "ITEMSELECTED");

			}
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	@Override
	public boolean onSearchRequested() {
		onClick(toggle2);
		return true;
	}

	@Override
	public void onClick(final View clickedView) {
		if (clickedView == toggle1) {
			// Hides any keyboard left open by the search field before the spinner tab returns.
			final InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			toggle1.setChecked(true);
			toggle2.setChecked(false);
			tab2.setVisibility(View.GONE);
			tab1.setVisibility(View.VISIBLE);
			selectButtonLayout.setVisibility(View.VISIBLE);

		} else if (clickedView == toggle2) {

			toggle2.setChecked(true);
			toggle1.setChecked(false);
			tab1.setVisibility(View.GONE);
			// The select button is hidden on the search tab, because picking a suggestion there
			// starts the list directly through onItemClick.
			selectButtonLayout.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);

			// Restored in onCreate, the screen has no window yet to show the suggestions in.
			if (!autoCompleteSearch.isPopupShowing() && autoCompleteSearch.getWindowToken() != null) {
				autoCompleteSearch.showDropDown();

			}

		} else if (clickedView == selectButton) {

			// The region id is wrapped in a one-element array because every path passes "regions"
			// as an array; the location path can pass several ids.
			final Region region = (Region) spinnerRegions.getSelectedItem();
			final Intent i = new Intent(this, DetailListTabActivity.class);
			final String[] selectedRegion = new String[] {region.getId()};
			i.putExtra("CASE", thisCase);
			i.putExtra("headerText", headerText);
			i.putExtra("topicUrl", topicUrl);
			i.putExtra("positions", positions);
			i.putExtra("regions", selectedRegion);
			i.putExtra("treeType", treeType.name());
			startActivity(i);
		}

		else if (clickedView == autoCompleteSearch) {

			// Clearing the text before showing the dropdown lets a tap on the field list every
			// suggestion again, not just those matching earlier input.
			autoCompleteSearch.setText("");
			autoCompleteSearch.showDropDown();

		} else if (clickedView == gpsButton) {
			// A location already known, from an earlier fix or from a restored state, skips the
			// request and goes straight to onGpsReady.
			if (LocationManagement.CURRENT_LOCATION == null) {
				final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				final boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// With both providers off, only a toast is shown and nothing is requested.
				if (!gpsEnabled && !networkEnabled) {
					Toast.makeText(this, MyApplication.getAppContext().getString(R.string.GPS_ist_deaktiviert_), Toast.LENGTH_SHORT)
							.show();
				} else {
					// A one-shot listener: on the first fix it stores the location in the shared
					// static field, unsubscribes itself, closes the location dialog and then
					// continues in onGpsReady.
					final LocationListener locationListener = new LocationListener() {
						@Override
						public void onLocationChanged(final Location location) {
							LocationManagement.CURRENT_LOCATION = location;
							locationManager.removeUpdates(this);
							if ((progressDialog != null) && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							onGpsReady();
						}

						@Override
						public void onProviderDisabled(final String provider) {
						}

						@Override
						public void onProviderEnabled(final String provider) {
						}

						@Override
						public void onStatusChanged(final String provider, final int status, final Bundle extras) {
						}
					};
					// GPS is preferred when both providers are on. A minimum time and distance of
					// 0 ask for fixes as soon as they come, but the listener stops after the first
					// one.
					final String provider = gpsEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
					// Kept so onDestroy can cancel the request if the screen closes before a fix
					// arrives.
					gpsListener = locationListener;

					// The location dialog is cancellable. Cancelling only removes the listener and
					// stays on this screen, unlike the loading dialog, which finishes the
					// activity.
					progressDialog = ProgressDialog.show(this, "", MyApplication.getAppContext().getString(
							R.string.Standort_wird_bestimmt___), true, true, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									dialog.dismiss();
									locationManager.removeUpdates(locationListener);
								}
							});
				}
			} else {
				onGpsReady();
			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The position refers to the autocomplete adapter's current list, so the item is read from
		// that adapter.
		final Region region = (Region) autoCompleteSearch.getAdapter().getItem(position);
		final Intent i = new Intent(this, DetailListTabActivity.class);
		i.putExtra("CASE", thisCase);
		i.putExtra("headerText", headerText);
		i.putExtra("topicUrl", topicUrl);
		i.putExtra("positions", positions);
		final String[] selectedRegion = new String[] {region.getId()};
		i.putExtra("regions", selectedRegion);
		i.putExtra("treeType", treeType.name());
		startActivity(i);
	}

	/**
	 * Collects the ids of every region whose bounding box holds the current location, using the
	 * sorted allRegions list. The array can be empty when no box matches. If loading is still
	 * running, the tap does nothing; a fix stored by the listener still lets the next tap go
	 * straight through.
	 */
	private void onGpsReady() {
		if (allRegions == null) {
			return; // the regions are still loading
		}
		final ArrayList<String> regionList = new ArrayList<String>();
		final double lat = LocationManagement.CURRENT_LOCATION.getLatitude();
		final double lon = LocationManagement.CURRENT_LOCATION.getLongitude();

		for (final Region region : allRegions) {
			if (region.isInBbox(lat, lon)) {
				regionList.add(region.getId());
			}
		}
		// toArray fills the exactly sized array passed in and returns it.
		final String[] selectedRegions = new String[regionList.size()];
		final String[] regionIds = regionList.toArray(selectedRegions);

		final Intent i = new Intent(this, DetailListTabActivity.class);
		i.putExtra("CASE", thisCase);
		i.putExtra("headerText", headerText);
		i.putExtra("topicUrl", topicUrl);
		i.putExtra("positions", positions);
		i.putExtra("regions", regionIds);
		i.putExtra("treeType", treeType.name());
		// Only the location path asks DetailListTabActivity to open on tab 2.
		i.putExtra("startTab", 2);
		startActivity(i);
	}

	/**
	 * Disables every entry that has no tours for the filter key in params[0], a category id or a
	 * topic suffix. The api returns the region ids that do have tours. A missing country disables
	 * all of its provinces and regions, and a missing province disables all of its regions. For
	 * example, if the set holds a country and one of its provinces, every other province of that
	 * country is disabled along with its regions. Disabled regions are also disabled in the search
	 * adapter, and the walk covers the whole tree, not only the lists shown.
	 */
	private class BlankOutSpinnerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(final String... params) {
			Log.e("params[0]", "_" + params[0]  + "_");
			final HashSet<String> tourRegionIds = api.recieveRegionIdsOfTours(params[0]);
			for (int i = 0; i < regionTree.size(); i++) {
				final Region country = regionTree.get(i);
				String id = country.getId();
				boolean cDisabled = false;
				if (!tourRegionIds.contains(id)) {
					adapterCountries.disableItem(country);
					cDisabled = true;
				}
				final ArrayList<Region> provinces = country.getRegion();
				if (provinces != null) {
					for (int j = 0; j < provinces.size(); j++) {
						final Region province = provinces.get(j);
						id = province.getId();
						boolean pDisabled = false;
						// cDisabled and pDisabled carry a parent's state down, so a child can
						// never stay enabled under a disabled parent even if its own id is in the
						// set.
						if (cDisabled) {
							adapterProvinces.disableItem(province);
						} else {
							if (!tourRegionIds.contains(id)) {
								adapterProvinces.disableItem(province);
								pDisabled = true;
							}
						}
						final ArrayList<Region> regions = province.getRegion();
						if (regions != null) {
							for (int k = 0; k < regions.size(); k++) {
								final Region region = regions.get(k);
								id = region.getId();
								if (cDisabled || pDisabled) {
									adapterRegions.disableItem(region);
									adapterSearchAutoComplete.disableItem(region);
								} else {
									if (!tourRegionIds.contains(id)) {
										adapterRegions.disableItem(region);
										adapterSearchAutoComplete.disableItem(region);
									}
								}
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Back on the UI thread, every adapter redraws its disabled entries and the select
			// button is rechecked for the region now selected.
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();
			adapterSearchAutoComplete.notifyDataSetChanged();

			Log.e("TEST", " " + adapterRegions.isItemDisabled(spinnerRegions.getSelectedItemPosition()));

			selectButton.setEnabled(!adapterRegions.isItemDisabled(spinnerRegions.getSelectedItemPosition()));
		}
	}

	/**
	 * Takes the saved country, province and region positions. It collects every non-null country,
	 * the provinces of the country at cPos, the regions of province pPos in that country, and all
	 * regions under any province. All of these are only handed to the adapters on the UI thread.
	 */
	private class PopulateSpinnersTask extends AsyncTask<Integer, Void, HashSet<Region>> {
		private int	cPos, pPos, rPos;
		// filled off the UI thread, handed to the adapters' lists in onPostExecute
		private final ArrayList<Region> loadedCountries = new ArrayList<Region>();
		private final ArrayList<Region> loadedProvinces = new ArrayList<Region>();
		private final ArrayList<Region> loadedRegions = new ArrayList<Region>();

		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected HashSet<Region> doInBackground(final Integer... params) {
			cPos = params[0];
			pPos = params[1];
			rPos = params[2];
			// The set collapses regions that are equal by Region's equals and hashCode, so a
			// region listed under several provinces gives one search entry.
			final HashSet<Region> allRegionsSet = new HashSet<Region>();
			// regionTree is assigned here, off the UI thread; spinner callbacks that arrive before
			// this skip their work because of the null check.
			regionTree = api.getRegionTree();
			for (int i = 0; i < regionTree.size(); i++) {
				final Region country = regionTree.get(i);
				if (country != null) {
					// The task's own lists are filled on the background thread; the adapters' lists
					// take them in onPostExecute, on the UI thread.
					loadedCountries.add(country);
					final ArrayList<Region> provinces = country.getRegion();
					if (provinces != null) {
						for (int j = 0; j < provinces.size(); j++) {
							final Region province = provinces.get(j);
							if (province != null) {
								// The counters i and j index the raw tree lists, null entries
								// included. For example, cPos 1 and pPos 0 load the provinces of
								// the second country and the regions of that country's first
								// province.
								if (i == cPos) {
									loadedProvinces.add(province);
								}
								final ArrayList<Region> regions = province.getRegion();
								if (regions != null) {
									allRegionsSet.addAll(regions);
									if (i == cPos && j == pPos) {
										loadedRegions.addAll(regions);
									}
								}
							}
						}
					}
				}
			}
			return allRegionsSet;
		}

		@Override
		protected void onPostExecute(final HashSet<Region> allRegionsSet) {
			ON_PROGRESS = false;
			if ((MyDialog != null) && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}

			// A sorted copy of the set feeds the autocomplete, and onGpsReady also uses it as the
			// signal that loading is done.
			allRegions = new ArrayList<Region>(allRegionsSet);
			Collections.sort(allRegions, new RegionAlphabetComparator());

			adapterSearchAutoComplete = new CustomSpinnerAdapter(RegionFilterActivity.this,
					android.R.layout.simple_dropdown_item_1line, allRegions);
			autoCompleteSearch.setAdapter(adapterSearchAutoComplete);

			// The loaded entries are added to the adapters' own lists, which the adapters keep
			// holding, and are not swapped in as new lists.
			spinnerVecCountries.addAll(loadedCountries);
			spinnerVecProvinces.addAll(loadedProvinces);
			spinnerVecRegions.addAll(loadedRegions);
			adapterSearchAutoComplete.notifyDataSetChanged();
			adapterCountries.notifyDataSetChanged();
			adapterProvinces.notifyDataSetChanged();
			adapterRegions.notifyDataSetChanged();

			// The saved positions are restored. The initializing flags make the first callback of
			// each spinner skip the cascade, so the province and region lists loaded for these
			// positions are kept.
			spinnerCountries.setSelection(cPos);
			spinnerProvinces.setSelection(pPos);
			spinnerRegions.setSelection(rPos);

			// The category list filters by category and needs positions to hold at least two
			// entries; the theme topic filters by the topic's file suffix. In any other case
			// nothing is blanked out.
			if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY) {
				new BlankOutSpinnerTask().execute(api.getCategoryID(positions[1], positions[0], treeType));
			}
			if (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP) {
				new BlankOutSpinnerTask().execute(api.getThemenAppFilenameSuffix(topicUrl));
			}
		}
	}
}
