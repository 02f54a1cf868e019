/*
 * Loads a list of TourOrPoi objects in a background task and shows them in one ListView that the
 * tabs re-sort by title, distance or duration. The same list is handed to a map child activity or
 * an optional augmented reality child activity. PopulateListTask first streams a JSON array from
 * internal storage or a gzipped asset, and falls back to web requests through OAApi. It appends
 * batches to detailArrayList on the UI thread, and while recievingDataFromWeb is set, onTabChanged
 * sends list tabs back to a hidden placeholder tab. SearchTask fills searchedArrayList from a web
 * id search, and the click handlers and getCurrentListElements prefer that list while it is
 * non-empty. A bottom button bar serves two modes switched from the menu, one for removing
 * Merkzettel entries and one for picking rows to save offline with SaveContentsTaskDB.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import de.mirorix.magnitude.MagnitudeActivity;
import de.mirorix.maputils.MapMode;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.CatTree.TreeType;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.SaveContentsTaskDB;
import de.mirorix.utils.Log;
import de.mirorix.utils.MyListAdapter;
import de.mirorix.utils.TourOrPoiAlphabetComparator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Tabbed list of tours or POIs, sortable alphabetically, by distance or by
 * duration, with a map tab and an optional augmented reality tab.
 */
public class DetailListTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener, OnItemClickListener,
		OnItemLongClickListener, OnClickListener, AdListener {

	/**
	 * Menu item ids, each a distinct offset from Menu.FIRST, so that onPrepareOptionsMenu can find
	 * an item with findItem and onOptionsItemSelected can tell the items apart.
	 */
	private static final int MENU_HOME = Menu.FIRST;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_EDIT_MERKZETTEL = Menu.FIRST + 2;
	private static final int MENU_SAVE_OFFLINE = Menu.FIRST + 3;

	/**
	 * Tag of the map tab. onTabChanged, onResume and restoreDataAfterClosedSearchResults compare
	 * tab tags with it, and getLocalActivityManager returns the MapsGroup child under this same
	 * id.
	 */
	private static final String mapsTab = "karteListe";

	/**
	 * The full loaded list. onProgressUpdate appends each batch to it, Merkzettel removals delete
	 * from it, and SearchTask picks its results out of it by id.
	 */
	private ArrayList<TourOrPoi> detailArrayList;

	private MyListAdapter mbAdapter;

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private PopulateListTask populateListTask;
	/**
	 * Set only when the user confirms an offline save; onStop cancels it.
	 */
	private SaveContentsTaskDB saveContentsTask;

	private ListView detailList;

	private TextView tabsHeader;
	private ProgressBar progressBarDetailList;

	private TabHost.TabSpec tabGoogleMapsDetailList;
	private TabHost tabhostDetailList;
	private View tabSeparatorDetailList;

	private OAApi api;

	/**
	 * Loading dialog created by maybeShowProgressDialog; it stays null until a load takes longer
	 * than the delay.
	 */
	private ProgressDialog MyDialog;

	// States which show if activities are currently active and progress bar
	// active
	private boolean recievingDataFromWeb = false;
	/**
	 * True from onPreExecute of either task until the first progress update or onPostExecute; the
	 * delayed check in maybeShowProgressDialog reads it to decide whether to show the dialog at
	 * all.
	 */
	private boolean ON_PROGRESS = false;

	/**
	 * Copied from AppProperties in onCreate; it decides whether the save-offline menu item is
	 * added.
	 */
	private boolean offlineFunctionality;

	/**
	 * True when the list shows the Merkzettel: the menu gets the edit item instead of search, and
	 * onSearchRequested refuses to start a search.
	 */
	private boolean ON_MERKZETTEL = false;
	/**
	 * The menu handler switches the other mode off before switching one on, so delete mode and
	 * saving mode are not on together and their button bar is not shared.
	 */
	private boolean MERKZETTEL_DELETE_MODE = false;
	private boolean SAVING_MODE = false;

	/**
	 * Flipped by every updateListSectioner call, so successive calls alternate the list width
	 * between FILL_PARENT and the measured width minus one.
	 */
	private boolean FLAG_THUMB_PLUS = false;

	private String headerText;
	/**
	 * Two ints, first-layer and second-layer position of the category, passed to PopulateListTask
	 * as params[1] and params[2].
	 */
	private int[] positions;
	/**
	 * One of the AppProperties.DETAILLIST_CASE_ values; it selects the source file, the web
	 * request and whether map and AR show single or multiple icons.
	 */
	private int thisCase;
	/**
	 * Stays null when the intent has no "treeType" extra; the theme-app web path sets it to TOUR.
	 */
	private TreeType treeType;

	/**
	 * Search mode is on while this list is non-null and non-empty; closeSearchResults clears it
	 * rather than nulling it.
	 */
	private ArrayList<TourOrPoi> searchedArrayList;
	/**
	 * Header text from before the search, put back by restoreDataAfterClosedSearchResults.
	 */
	private String currentHeaderText;

	private AdView adView;
	/**
	 * Container for the banner; the banner is added only in onReceiveAd, once an ad has arrived.
	 */
	private LinearLayout adViewLayout;

	/**
	 * Region ids; when set, local loads ask OAApi for matching array positions and web loads keep
	 * only objects in one of these regions.
	 */
	private String[] regions = null;

	/**
	 * Used by the theme-app case to build file names and requests, and forwarded to the map and
	 * details activities.
	 */
	private String topicUrl;

	public ListView getDetailList() {
		return detailList;
	}

	public TextView getTabsHeader() {
		return tabsHeader;
	}

	public View getTabSeparatorDetailList() {
		return tabSeparatorDetailList;
	}

	public TabHost getTabhostDetailList() {
		return tabhostDetailList;
	}

	/**
	 * Returns currently used ArrayList, which is different in cases of being
	 * connected to the search
	 * 
	 * @return the current ArrayList
	 */
	public ArrayList<TourOrPoi> getCurrentListElements() {
		// An empty search list counts as no search, so after closeSearchResults clears it the full
		// list is returned again.
		if ((searchedArrayList != null) && (searchedArrayList.size() > 0)) {
			return searchedArrayList;
		}
		return detailArrayList;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.detaillist_tabactivity);

		Resources res = getResources();

		offlineFunctionality = AppProperties.includeOfflineFunctionality();
		boolean augmentedReality = AppProperties.includeAugmentedReality();

		api = OAApi.instance(this);

		detailList = (ListView) findViewById(R.id.detailList);
		// This runs before layout, so getWidth() is 0 and the width becomes -1, the same value as
		// FILL_PARENT; FLAG_THUMB_PLUS is then true for the next call.
		updateListSectioner();

		detailArrayList = new ArrayList<TourOrPoi>();

		// Built on detailArrayList; click handlers index the list they expect the adapter to show,
		// so adapter contents and these lists must stay in step.
		mbAdapter = new MyListAdapter(this, detailArrayList);
		detailList.setAdapter(mbAdapter);
		detailList.setOnItemClickListener(this);
		detailList.setOnItemLongClickListener(this);

		tabsHeader = (TextView) findViewById(R.id.tabsHeader);
		progressBarDetailList = (ProgressBar) findViewById(R.id.progressBarDetailList);

		tabSeparatorDetailList = findViewById(R.id.tabSeparatorDetailList);

		// // SET UP THE TAB-TOOLBAR
		tabhostDetailList = getTabHost();

		// Tab indices used throughout this class: 0 alphabetical, 1 map, 2 distance, 3 duration, 4
		// hidden placeholder, 5 augmented reality when enabled. Adding or reordering tabs breaks
		// every getCurrentTab() comparison.
		TabHost.TabSpec tsDetailList;

		// The three list tabs share the tab1 content, so switching among them only re-sorts the
		// same ListView.
		tsDetailList = tabhostDetailList.newTabSpec("alphabetisch");
		tsDetailList.setContent(R.id.tab1);
		tsDetailList.setIndicator(getString(R.string.Alphabet),
				res.getDrawable(R.drawable.ic_tab_abc));
		tabhostDetailList.addTab(tsDetailList);

		// The map tab hosts MapsGroup; CASE and topicUrl are put on this intent further down,
		// after the tab spec is built.
		Intent intentMapsGroup = new Intent(this, MapsGroup.class);

		tabGoogleMapsDetailList = tabhostDetailList
				.newTabSpec(mapsTab);
		tabGoogleMapsDetailList.setContent(intentMapsGroup);
		tabGoogleMapsDetailList.setIndicator(
				getString(R.string.Karte),
				res.getDrawable(R.drawable.ic_tab_karte));
		tabhostDetailList.addTab(tabGoogleMapsDetailList);

		tsDetailList = tabhostDetailList.newTabSpec("entfernung");
		tsDetailList.setContent(R.id.tab1);
		tsDetailList.setIndicator(getString(R.string.Entfernung),
				res.getDrawable(R.drawable.ic_tab_entfernung));
		tabhostDetailList.addTab(tsDetailList);

		tsDetailList = tabhostDetailList.newTabSpec("dauer");
		tsDetailList.setContent(R.id.tab1);
		tsDetailList.setIndicator(getString(R.string.Dauer),
				res.getDrawable(R.drawable.ic_tab_dauer));
		tabhostDetailList.addTab(tsDetailList);

		// TreeType.valueOf throws for a name that is not a constant of the enum.
		String treeTypeName = this.getIntent().getStringExtra("treeType");
		if (treeTypeName != null) {
			treeType = TreeType.valueOf(treeTypeName);
		}

		// The duration tab, index 3, is hidden unless the list holds tours.
		if ((treeType == null) || (treeType != TreeType.TOUR)) {
			tabhostDetailList.getTabWidget().getChildTabViewAt(3)
					.setVisibility(View.GONE);
		}

		// Placeholder tab, index 4, hidden from the tab bar. It is current while loading, and
		// onTabChanged switches back to it when a list tab is picked during a web load; its tag
		// matches no branch there.
		tsDetailList = tabhostDetailList.newTabSpec("temporary");
		tsDetailList.setContent(R.id.tab1);
		tsDetailList.setIndicator("NotShown", null);
		tabhostDetailList.addTab(tsDetailList);
		tabhostDetailList.getTabWidget().getChildTabViewAt(4)
				.setVisibility(View.GONE);

		// Only when enabled does the AR tab exist, as index 5.
		if (augmentedReality) {
			// intent erstellen welches Activity, ggfs. mit Parameter
			Intent intentAugmentedReality = new Intent(this,
					MagnitudeActivity.class);

			// TabSpec erstellen
			TabSpec tabSpecAugmentedReality = tabhostDetailList
					.newTabSpec("augmentedReality");

			// setContent
			tabSpecAugmentedReality.setContent(intentAugmentedReality);

			String tabName = "Augmented Realtiy";

			tabSpecAugmentedReality
					.setIndicator(tabName, res.getDrawable(R.drawable.ic_tab_karte));
			// dem TabHost hinzufügen tab
			tabhostDetailList.addTab(tabSpecAugmentedReality);
		}

		// Start on the placeholder. onProgressUpdate moves to the start tab once local loading finishes.
		tabhostDetailList.setCurrentTab(4); // temporary
		// Registered after the placeholder became current, so that first switch does not run
		// onTabChanged on an empty list.
		tabhostDetailList.setOnTabChangedListener(this);

		// A fresh start reads the intent; a recreated activity reads the keys written in
		// onSaveInstanceState. For a fresh start CASE defaults to DETAILLIST_CASE_CATEGORY.
		if (savedInstanceState == null) {
			ON_MERKZETTEL = this.getIntent()
					.getBooleanExtra("onMerkzettel", false);
			headerText = this.getIntent().getStringExtra("headerText");
			positions = this.getIntent().getIntArrayExtra("positions");
			thisCase = this.getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			regions = this.getIntent().getStringArrayExtra("regions");
			topicUrl = this.getIntent().getStringExtra("topicUrl");
		} else {
			// Store current location and restore by restart
			if (LocationManagement.CURRENT_LOCATION == null) {
				// A location kept in the static field is not overwritten; the saved pair is
				// latitude at index 0 and longitude at index 1.
				double[] curLoc = savedInstanceState
						.getDoubleArray("currentLocation");
				if (curLoc != null) {
					Location curLocLocation = new Location("current");
					curLocLocation.setLatitude(curLoc[0]);
					curLocLocation.setLongitude(curLoc[1]);

					LocationManagement.CURRENT_LOCATION = curLocLocation;
				}
			}

			ON_MERKZETTEL = savedInstanceState.getBoolean("onMerkzettel");
			headerText = savedInstanceState.getString("headerText");
			positions = savedInstanceState.getIntArray("positions");
			thisCase = savedInstanceState.getInt("CASE");
			regions = savedInstanceState.getStringArray("regions");
			topicUrl = savedInstanceState.getString("topicUrl");
		}

		// These extras tell the map child which case and topic it belongs to.
		intentMapsGroup.putExtra("CASE", thisCase);
		intentMapsGroup.putExtra("topicUrl", topicUrl);
		tabsHeader.setText(headerText);

		// Look up the AdViewLayout
		if (AppProperties.includeAdMob() && AppProperties.isTelekomPremium() == null) {
			// Create the adView
			adView = new AdView(this, AdSize.BANNER,
					res.getString(R.string.admob_id));

			// adViewLayout is set only in this branch; onReceiveAd uses it and is only called
			// because the listener is registered here.
			adViewLayout = (LinearLayout) findViewById(R.id.detailListAdViewLayout);
			adView.setAdListener(this);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

		// Fill the list
		populateListTask = new PopulateListTask();
		// Category lists need both positions. A saved tab is restored before loading, defaulting
		// to the placeholder 4. The arguments become params[0] to params[3] of doInBackground in
		// this order.
		if (!ON_MERKZETTEL && positions != null) {
			if (savedInstanceState != null) {
				int currentTab = savedInstanceState.getInt("currentTab", 4);
				tabhostDetailList.setCurrentTab(currentTab);
			}
			populateListTask.execute(thisCase, positions[0], positions[1],
					treeType);

		} else {
			// Merkzettel and theme-app lists, and category lists without positions, pass only the
			// case; the tab comes from the saved state or the intent's "startTab", defaulting to
			// 0.
			int currentTab = 0;
			if (savedInstanceState != null) {
				currentTab = savedInstanceState.getInt("currentTab", 0);
			} else {
				Intent intent = this.getIntent();
				currentTab = intent.getIntExtra("startTab", 0);
			}
			tabhostDetailList.setCurrentTab(currentTab);
			populateListTask.execute(thisCase);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key here is read back in onCreate when the activity is recreated.
		outState.putBoolean("onMerkzettel", ON_MERKZETTEL);
		outState.putString("headerText", headerText);
		outState.putIntArray("positions", positions);
		outState.putInt("CASE", thisCase);
		outState.putInt("currentTab", tabhostDetailList.getCurrentTab());
		outState.putString("topicUrl", topicUrl);
		outState.putStringArray("regions", regions);

		// Saved as [latitude, longitude]; onCreate rebuilds a Location from it only if the static
		// field is null by then.
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] curLoc = new double[] {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			outState.putDoubleArray("currentLocation",
					curLoc);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		if (saveContentsTask != null) {
			// cancel(false) does not interrupt the task's thread; the task only sees
			// isCancelled().
			saveContentsTask.cancel(false);
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (populateListTask != null) {
			// cancel(true) may interrupt the worker; the read and request loops also stop on
			// isCancelled().
			populateListTask.cancel(true);
		}

		// The preview loader's thread is stopped and its cache cleared with the activity.
		mbAdapter.getLvPreviewLoader().stopThread();
		mbAdapter.getLvPreviewLoader().clearCache();

		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Index 1 is the map tab; on return, the map overlays and location are refreshed as on a
		// tab switch.
		if (tabhostDetailList.getCurrentTab() == 1)
			onTabChanged(mapsTab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The Merkzettel list offers editing instead of search.
		if (ON_MERKZETTEL) {
			menu.add(0, MENU_EDIT_MERKZETTEL, 0,
					getString(R.string.Merkzettel_bearbeiten)).setIcon(
					R.drawable.ic_menu_edit);
		} else {
			menu.add(0, MENU_SEARCH, 0, getString(R.string.Suchen)).setIcon(
					R.drawable.ic_menu_search);
		}

		if (offlineFunctionality) {
			menu.add(0, MENU_SAVE_OFFLINE, 0, getString(R.string.Offline_speichern))
					.setIcon(android.R.drawable.ic_menu_save);
		}

		menu.add(0, MENU_HOME, 0, getString(R.string.Startseite)).setIcon(
				R.drawable.ic_menu_home);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The titles carry the mode: onOptionsItemSelected compares the item title to decide
		// whether to switch a mode on or off, so these texts must match those checked there.
		MenuItem menuItem = menu.findItem(MENU_EDIT_MERKZETTEL);
		if (menuItem != null) {
			if (MERKZETTEL_DELETE_MODE) {
				menuItem.setTitle(getString(R.string.Bearbeiten_fertig));
			} else {
				menuItem.setTitle(getString(R.string.Merkzettel_bearbeiten));
			}
		}

		menuItem = menu.findItem(MENU_SAVE_OFFLINE);
		if (menuItem != null) {
			if (SAVING_MODE) {
				menuItem.setTitle(getString(R.string.Speichern_abbrechen));
			} else {
				menuItem.setTitle(getString(R.string.Offline_speichern));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == MENU_HOME) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else if (item.getItemId() == MENU_EDIT_MERKZETTEL) {
			// The title set in onPrepareOptionsMenu tells whether delete mode is on.
			if (item.getTitle().equals(getString(R.string.Bearbeiten_fertig))) {
				disableMerkzettelDeleteMode();
			} else {
				// Saving mode is switched off first because both modes use the same bottom button
				// bar.
				if (SAVING_MODE) {
					disableSavingMode();
				}

				enableMerkzettelDeleteMode();
			}
		} else if (item.getItemId() == MENU_SEARCH) {
			this.onSearchRequested();
		} else {
			// Save-offline is handled here, and the method then returns super's result, unlike the
			// branches above, which return true.
			if (item.getItemId() == MENU_SAVE_OFFLINE) {
				if (item.getTitle().equals(getString(R.string.Speichern_abbrechen))) {
					disableSavingMode();
				} else {
					if (MERKZETTEL_DELETE_MODE) {
						disableMerkzettelDeleteMode();
					}

					enableSavingMode();
				}
			}
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		// One listener serves the bar buttons, the row delete buttons and the close-search button.
		// Bar buttons are told apart by their current text, which the enable methods set; for
		// example in saving mode the left button reads R.string.Abbrechen and ends saving mode.
		// Image buttons are told apart by their tag.
		if ((v instanceof Button)
				&& (((Button) v).getText().equals(getString(R.string.Fertig)))) {
			disableMerkzettelDeleteMode();
		} else if ((v instanceof Button)
				&& (((Button) v).getText().equals(getString(R.string.Abbrechen)))) {
			disableSavingMode();
		} else if ((v instanceof Button)
				&& (((Button) v).getText().equals(getString(R.string.Speichern)))) {

			// Erst Dialog. Usecases:
			// 1. ON_MERKZETTEL
			String message = getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
			// The message is the shared text with a prefix: R.string.Touren_POIs on the
			// Merkzettel, otherwise R.string.Touren or R.string.POIs.
			if (ON_MERKZETTEL) {
				message = getString(R.string.Touren_POIs).concat(message);
			}
			// 2. Touren oder POIs
			else {
				// The first current element decides the prefix; any type other than "tour" counts
				// as POI.
				if ((getCurrentListElements()).get(0).getType()
						.equals("tour")) {
					message = getString(R.string.Touren).concat(message);
				} else {
					message = getString(R.string.POIs).concat(message);
				}
			}

			// Not cancelable, so only its two buttons close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.Hinweis))
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// Map modes to download: MIRORIX_OSM, plus SWISSTOPO in dual
									// download mode; otherwise only OUTDOORACTIVE_SUMMER.
									ArrayList<MapMode> initialMapModes = new ArrayList<MapMode>();
									if (AppProperties.showOnlyMirorixOsm()) {
										initialMapModes.add(MapMode.MIRORIX_OSM);
										if (AppProperties.swissTopoOfflineDualDownloadMode())  {
											initialMapModes.add(MapMode.SWISSTOPO);										
										}
									} else {
										initialMapModes
												.add(MapMode.OUTDOORACTIVE_SUMMER);
									}

									// Stored in the field so onStop can cancel it; it receives the
									// current list, which is the search results while searching.
									saveContentsTask = new SaveContentsTaskDB(
											DetailListTabActivity.this,
											initialMapModes, thisCase);
									saveContentsTask
											.execute(getCurrentListElements());
								}
							})
					.setNegativeButton(getString(R.string.Abbrechen),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else if ((v instanceof ImageButton) && (v.getTag() != null)) {
			// "CLOSESEARCH" is the tag SearchTask.onPostExecute puts on the close button.
			if (((String) v.getTag()).equals("CLOSESEARCH")) {
				closeSearchResults();
				// The full list is shown again, then re-sorted for list tabs 0, 2 and 3; the map
				// tab is refreshed inside restoreDataAfterClosedSearchResults.
				restoreDataAfterClosedSearchResults();

				if (tabhostDetailList.getCurrentTab() == 0) {
					mbAdapter.sortByTitle();
				}
				if (tabhostDetailList.getCurrentTab() == 2) {
					mbAdapter.sortByDistance();
				}
				if (tabhostDetailList.getCurrentTab() == 3) {
					mbAdapter.sortByTime();
				}
			} else {
				// Any other tag is an object id set by enableMerkzettelDeleteMode; the matching
				// element leaves both the shown list and the Merkzettel.
				for (int i = 0; i < detailArrayList.size(); i++) {
					String id = (String) v.getTag();
					if ((id != null) && (id.equals(detailArrayList.get(i).getId()))) {
						TourOrPoi toRemove = detailArrayList.get(i);

						detailArrayList.remove(i);
						mbAdapter.notifyDataSetChanged();

						api.removeFromMerkzettel(toRemove);

						// Removing the last entry ends delete mode and shows a dialog whose OK
						// finishes the activity; the return ends the search loop.
						if (detailArrayList.size() == 0) {
							disableMerkzettelDeleteMode();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									this);
							builder.setTitle(getString(R.string.Ihr_Merkzettel_ist_leer))
									.setMessage(
											getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_))
									.setCancelable(false)
									.setPositiveButton(
											"Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													finish();
													ON_MERKZETTEL = false;
												}
											});

							AlertDialog alert = builder.create();
							alert.show();
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		TourOrPoi details;

		// Indexes the same list the adapter shows: search results while searching, otherwise the
		// full list.
		if ((searchedArrayList == null)
				|| (searchedArrayList.size() == 0)) {
			details = detailArrayList.get(position);
		} else {
			details = searchedArrayList
					.get(position);
		}

		String objectId = details.getId();

		// Any type other than "tour" is opened as POI.
		TreeType tType = details.getType().equals("tour") ? TreeType.TOUR
				: TreeType.POI;
		String title = details.getTitle();

		// start new Activity for details
		Intent detailsActivityIntent = new Intent(this, DetailsTabActivity.class);
		// The details screen receives the same CASE and topicUrl as this list.
		detailsActivityIntent.putExtra("headerText", title);
		detailsActivityIntent.putExtra("treeType", tType.name());
		detailsActivityIntent.putExtra("objectId", objectId);
		detailsActivityIntent.putExtra("CASE", thisCase);
		detailsActivityIntent.putExtra("topicUrl", topicUrl);
		startActivity(detailsActivityIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Final copies so the dialog listeners can use position and object after this method
		// returns.
		final int pos = position;

		final TourOrPoi currentToP;
		if ((searchedArrayList == null)
				|| (searchedArrayList.size() <= 0)) {
			currentToP = detailArrayList.get(position);
		} else {
			currentToP = searchedArrayList.get(position);
		}

		// An object that is on the Merkzettel, or any row of the Merkzettel list, gets the remove
		// question; every other object gets the add question.
		if (ON_MERKZETTEL || api.isInMerkzettel(currentToP)) {
			// AlertDialog
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			adb.setMessage(getString(R.string.Wollen_Sie_das_Objekt_vom_Merkzettel_entfernen_)).setCancelable(false).setPositiveButton(
					getString(R.string.Ja),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							api.removeFromMerkzettel(currentToP);

							// Only the Merkzettel list drops the row; other lists keep showing the
							// object after it leaves the Merkzettel.
							if (ON_MERKZETTEL) {
								detailArrayList.remove(pos);
								mbAdapter.notifyDataSetChanged();
							}

							// When that removal empties the list, the user is told and OK finishes
							// the activity.
							if (detailArrayList.size() == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										DetailListTabActivity.this);
								builder.setTitle(getString(R.string.Ihr_Merkzettel_ist_leer))
										.setMessage(getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_))
										.setCancelable(false)
										.setPositiveButton(
												"Ok",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														finish();
													}
												});

								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					});

			adb.setNegativeButton(getString(R.string.Nein), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// show AlertDialog
			AlertDialog aDialog = adb.create();
			aDialog.show();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			adb.setMessage(getString(R.string.Wollen_Sie_das_Objekt_zum_Merkzettel_hinzufuegen_)).setCancelable(false).setPositiveButton(
					getString(R.string.Ja),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// In a theme app the object's category id is set to the topic's file
							// name suffix before it is stored.
							if (AppProperties.isThemeApp()) {
								currentToP.setCategoryid(api.getThemenAppFilenameSuffix(topicUrl));
							}

							api.addToMerkzettel(currentToP);
						}
					});

			adb.setNegativeButton(getString(R.string.Nein),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			// show AlertDialog
			AlertDialog aDialog = adb.create();
			aDialog.show();
		}

		// Returning true consumes the long click, so onItemClick does not also fire.
		return true;
	}

	@Override
	public void onTabChanged(String tabId) {
		// googleMapsDetailList Tab
		if (tabId.equals(mapsTab)
				&& (detailArrayList.size() > 0)) {

			// During a web load the map tab stays open but is not filled, unlike the list tabs,
			// which jump to the placeholder.
			if (recievingDataFromWeb) {
				return;
			}

			// The static CURRENT_MAP of MapsGroup chooses between the Google and the OSM child;
			// both are filled the same way.
			if (!MapsGroup.CURRENT_MAP.isOSMMapMode()) {
				GoogleMaps mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getGoogleMapsActivity();

				// The flags go into the map activity's own intent as "Overlay" and "multipleIcons"
				// and are also passed directly to populateOverlays.
				Intent mapIntent = mapActivity.getIntent();
				mapIntent.putExtra("Overlay", true);
				mapActivity.refreshLastKnownLocation();

				boolean multipleIcons = true;
				// Category and theme lists use single icons on the map. Every other case uses
				// multiple icons.
				if ((thisCase == AppProperties.DETAILLIST_CASE_CATEGORY)
						|| (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP)) {
					multipleIcons = false;
				}

				mapIntent.putExtra("multipleIcons", multipleIcons);
				mapActivity.populateOverlays(false, multipleIcons);

			} else {
				OpenStreetMap mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getOpenStreetMapActivity();

				Intent mapIntent = mapActivity.getIntent();
				mapIntent.putExtra("Overlay", true);
				mapActivity.refreshLastKnownLocation();

				boolean multipleIcons = true;
				if ((thisCase == AppProperties.DETAILLIST_CASE_CATEGORY) || (thisCase == AppProperties.DETAILLIST_CASE_THEMEAPP)) {
					multipleIcons = false;
				}

				mapIntent.putExtra("multipleIcons", multipleIcons);
				mapActivity.populateOverlays(false, multipleIcons);
			}
		}
		// duration Tab
		if (tabId.equals("dauer")) {
			// Switching to the placeholder re-enters onTabChanged with "temporary", which matches
			// no branch, so the list is left unsorted until loading ends.
			if (recievingDataFromWeb) {
				tabhostDetailList.setCurrentTab(4);
				return;
			}

			// Fast scroll is off while sorting and on again afterwards; updateListSectioner and
			// setAdapter then rebuild the list view on the new order.
			detailList.setFastScrollEnabled(false);
			mbAdapter.sortByTime();
			detailList.setFastScrollEnabled(true);
			updateListSectioner();
			detailList.setAdapter(mbAdapter);
		}
		// distance Tab
		if (tabId.equals("entfernung")) {
			if (recievingDataFromWeb) {
				tabhostDetailList.setCurrentTab(4);
				return;
			}

			detailList.setFastScrollEnabled(false);
			// Distance sort; the same steps as the duration tab.
			mbAdapter.sortByDistance();
			detailList.setFastScrollEnabled(true);
			updateListSectioner();
			detailList.setAdapter(mbAdapter);
		}
		// alphabetical Tab
		if (tabId.equals("alphabetisch")) {
			if (recievingDataFromWeb) {
				tabhostDetailList.setCurrentTab(4);
				return;
			}

			detailList.setFastScrollEnabled(false);
			// Title sort; the same steps as the duration tab.
			mbAdapter.sortByTitle();
			detailList.setFastScrollEnabled(true);
			updateListSectioner();
			detailList.setAdapter(mbAdapter);
		}
		// AR Tab
		if (tabId.equals("augmentedReality")
				&& (detailArrayList.size() > 0)) {
			if (recievingDataFromWeb) {
				tabhostDetailList.setCurrentTab(4);
				return;
			}

			// The AR child is fetched by its tab id "augmentedReality" from the local activity
			// manager and switched to fullscreen before it is filled.
			MagnitudeActivity arActivity = ((MagnitudeActivity) getLocalActivityManager()
					.getActivity(tabId));
			arActivity.displayFullscreen();

			boolean multipleIcons = true;
			// Unlike the map, only the category list uses single icons in AR.
			if (thisCase == AppProperties.DETAILLIST_CASE_CATEGORY) {
				multipleIcons = false;
			}

			arActivity.populateArView(multipleIcons);
		}
	}

	/**
	 * Loads the list. Parameters are the case, then for categories the first-layer position,
	 * second-layer position and TreeType. Progress values are batches of TourOrPoi appended on the
	 * UI thread, and the result is unused.
	 */
	public class PopulateListTask extends
			AsyncTask<Object, ArrayList<TourOrPoi>, Object> {
		/**
		 * Read by onPostExecute to choose the empty-list message, then reset to 0.
		 */
		private int currentCase = 0;
		/**
		 * True when a region position list limited the read; the file order is then not used for
		 * the section index, and onPostExecute re-sorts even on tab 0.
		 */
		private boolean unsorted = false;
		/**
		 * Chooses the R.string.Kein_Ergebnis dialog over the connection-error dialog when the list
		 * ends up empty.
		 */
		private boolean noResult = false;

		@Override
		protected void onPreExecute() {
			// Set before maybeShowProgressDialog so that the delayed check sees the load as
			// running.
			ON_PROGRESS = true;
			// Show MyDialog if updating the ListView > (milliseconds)
			maybeShowProgressDialog();

			progressBarDetailList.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			// ids of the objects already saved offline
			HashSet<String> saveOfflineSet = api.getSaveOfflineSet();

			// Set on the worker thread and read by onTabChanged on the UI thread; it is cleared
			// before the last local batch or in onPostExecute.
			recievingDataFromWeb = true;// so always correct when calling in
										// background

			mbAdapter.resetSectionIndexer();

			ArrayList<TourOrPoi> elements = new ArrayList<TourOrPoi>();

			Gson gson = new Gson();
			JsonReader reader = null;
			// params[0] arrives as a boxed Integer.
			currentCase = (Integer) params[0];

			String filename = null;
			// first try: find the file in internal storage
			try {
				switch (currentCase) {
				case AppProperties.DETAILLIST_CASE_CATEGORY:
					int positionFirstLayer = (Integer) params[1];
					int positionSecondLayer = (Integer) params[2];
					CatTree.TreeType treeType = (TreeType) params[3];

					// Local file name is "oids-", the language, "-", then the category id.
					filename = "oids"
							+ "-"
							+ api.getLanguage()
							+ "-"
							+ api.getCategoryID(positionSecondLayer,
									positionFirstLayer, treeType);

					Log.d(getClass(), filename);

					// Internal storage comes first, then the gzipped asset "ApiCache/" + filename
					// + the cache extension; if both fail, the exception reaches the outer catch
					// and the web path runs.
					try {
						reader = new JsonReader(new InputStreamReader(
								openFileInput(filename), "UTF-8"));
					} catch (IOException e) {
						reader = new JsonReader(new InputStreamReader(
								new GZIPInputStream(getAssets().open(
										"ApiCache/" + filename + OAApi.apiCacheFileExtension)),
								"UTF-8"));
					}
					break;
				case AppProperties.DETAILLIST_CASE_THEMEAPP:
					filename = "oids" + "-"
							+ api.getLanguage() + "-"
							+ api.getThemenAppFilenameSuffix(topicUrl);
					try {
						reader = new JsonReader(new InputStreamReader(
								openFileInput(filename), "UTF-8"));
					} catch (IOException e) {
						reader = new JsonReader(new InputStreamReader(
								new GZIPInputStream(getAssets().open(
										"ApiCache/" + filename + OAApi.apiCacheFileExtension)),
								"UTF-8"));
					}
					break;
				// The Merkzettel has no asset fallback. A missing file goes to the catch block,
				// which has no request for the Merkzettel, so the list stays empty.
				case AppProperties.DETAILLIST_CASE_MERKZETTEL:
					filename = "oids-merkzettel";
					reader = new JsonReader(new InputStreamReader(
							openFileInput(filename), "UTF-8"));
					break;
				}
				// Positions are indices into the stored array. Null keeps every element, and an
				// empty vector means no match. For example, positions [0, 2] in a four-element
				// array parse elements 0 and 2 and skip 1 and 3.
				Vector<Integer> tourPositions = api
						.recieveTourPositionsInArrayForRegion(filename, regions);

				noResult = (tourPositions != null) && (tourPositions.size() == 0);
				unsorted = tourPositions != null;

				if (!noResult) {
					int i = 0;
					reader.beginArray();
					// Stops reading early when the task is cancelled.
					while (reader.hasNext() && !isCancelled()) {
						if ((tourPositions != null)
								&& !tourPositions.contains(i)) {
							reader.skipValue();
						} else {
							TourOrPoi tourOrPoi = gson.fromJson(reader,
									TourOrPoi.class);

							// mark objects already saved offline
							if (saveOfflineSet.contains(tourOrPoi.getId())) {
								tourOrPoi.setSavedOffline(true);
							}

							elements.add(tourOrPoi);
							// Every 1500 parsed objects go out as one batch and a new list is
							// started, so a published batch is not changed afterwards. Example:
							// 3200 objects give batches of 1500, 1500, then 200 below.
							if ((elements.size() % 1500) == 0) {
								publishProgress(elements);
								elements = new ArrayList<TourOrPoi>();
							}
						}
						i++;
					}

					reader.endArray();
					reader.close();

					// Cleared before the last batch so that onProgressUpdate moves off the
					// placeholder tab; earlier batches arrive while the flag is still true.
					recievingDataFromWeb = false;
					publishProgress(elements);

					// Only a complete local read reaches these calls; the Merkzettel case has
					// none.
					switch (currentCase) {
					case AppProperties.DETAILLIST_CASE_CATEGORY:
						int positionFirstLayer = (Integer) params[1];
						int positionSecondLayer = (Integer) params[2];
						CatTree.TreeType treeType = (TreeType) params[3];
						api.updateCategoryOids(
								api.getCategoryID(positionSecondLayer,
										positionFirstLayer, treeType),
								treeType);
						break;
					case AppProperties.DETAILLIST_CASE_THEMEAPP:
						api.updateThemeOids(topicUrl);
						break;
					}
				}
			} catch (Exception e) {
				// Any exception from the local path ends here, including a parse error, not only a
				// missing file.
				Log.d(getClass(),
						"PopulateListTask: file not found -> get data from web");

				// Life cycle: data loading from web
				if (!isCancelled()) {
					String[] requestStrings = null;
					// On the web path the file name is only the category id or topic suffix, and
					// it is passed to cacheGsonsToInternalStorage.
					filename = null;

					switch (currentCase) {
					case AppProperties.DETAILLIST_CASE_CATEGORY:
						int positionFirstLayer = (Integer) params[1];
						int positionSecondLayer = (Integer) params[2];
						CatTree.TreeType treeType = (TreeType) params[3];

						requestStrings = api
								.createObjectsRequestString(positionSecondLayer,
										positionFirstLayer, treeType);

						filename = api
										.getCategoryID(positionSecondLayer,
												positionFirstLayer, treeType);
						break;
					case AppProperties.DETAILLIST_CASE_THEMEAPP:
						// The theme-app case loads tours, so the activity's treeType is set for
						// later use.
						DetailListTabActivity.this.treeType = TreeType.TOUR;

						String requestString = api
								.buildRequestStringForThemenApp(topicUrl);
						requestStrings = api
								.createObjectsRequestStringForThemenApp(requestString);

						filename = api
								.getThemenAppFilenameSuffix(topicUrl);
						break;
					}

					// No request strings, as in the Merkzettel case, leaves the list empty, and
					// onPostExecute then shows a dialog.
					if (requestStrings == null) {
						Log.d(getClass(),
								"RequestStrings null, break AsyncTask");
					} else {
						ArrayList<TourOrPoi> arrayToSort = new ArrayList<TourOrPoi>();
						// One web request per string; each result is published at once, so rows
						// appear while later requests run.
						for (int i = 0; (i < requestStrings.length)
								&& !isCancelled(); i++) {
							ArrayList<TourOrPoi> partialResult;

							if (treeType == TreeType.TOUR) {
								partialResult = api
										.getFullDataGsonsFromWeb(
												requestStrings[i], currentCase);
							} else {
								partialResult = api
										.getFullDataGsonsFromWeb(
												requestStrings[i], currentCase);
							}

							if ((partialResult != null) && !isCancelled()) {
								// An object is kept if any of its region ids is in regions, and
								// objects without regions are dropped. Example: regions ["a", "b"]
								// keep an object with ["c", "b"].
								if (regions != null) {
									ArrayList<TourOrPoi> partialResultToPublish = new ArrayList<TourOrPoi>();

									// only objects in one of the requested regions
									for (TourOrPoi toRequest : partialResult) {
										ArrayList<String> tmpRegionsAsIds = toRequest.getRegions();
										if (tmpRegionsAsIds != null) {
											for (int j = 0; j < regions.length; j++) {
												if (tmpRegionsAsIds.contains(regions[j])) {
													partialResultToPublish.add(toRequest);
													break;
												}
											}
										}
									}
									publishProgress(partialResultToPublish);
								} else {
									publishProgress(partialResult);
								}
								// The cache receives every object of the request, whether or not
								// the region filter kept it.
								arrayToSort.addAll(partialResult);
							}
						}

						if (!isCancelled()) {
							// Objects came but the region filter kept none: "no result", as on
							// the local path, not a connection error.
							noResult = (regions != null) && (arrayToSort.size() > 0);
							// The cache is written sorted by title, starting at index 0.
							Collections.sort(arrayToSort,
									new TourOrPoiAlphabetComparator());
							api.cacheGsonsToInternalStorage(filename, 0,
									arrayToSort);
							arrayToSort.clear();
							Log.d(getClass(),
									"PopulateListTask: data from web cached to internalStorage");
						} else {
							// A cancelled web load clears the flag here.
							recievingDataFromWeb = false;
						}
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(ArrayList<TourOrPoi>... update) {
			// The first batch ends the progress state, so a delayed dialog that has not appeared
			// yet never will, and one already shown is dismissed.
			ON_PROGRESS = false;
			if ((MyDialog != null) && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}

			// Only a finished local load leaves the placeholder for the start tab of the intent
			// (alphabetical by default). During a web load the flag is still true here.
			if (!recievingDataFromWeb && (tabhostDetailList.getCurrentTab() == 4)) {
				// "startTab" from the intent, default 0, the alphabetical tab.
				tabhostDetailList.setCurrentTab(getIntent().getIntExtra("startTab", 0));
			}

			Log.d(getClass(), "DetailListTab checking ToursOrPoi"
					+ update[0].size());

			// Batches are appended in arrival order.
			detailArrayList.addAll(update[0]);
			mbAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Object result) {
			ON_PROGRESS = false;
			progressBarDetailList.setVisibility(View.GONE);

			// An empty list gets a dialog whose OK finishes the activity. The Merkzettel case wins
			// over noResult, which wins over the connection-error text.
			if (mbAdapter.getCount() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailListTabActivity.this);

				String title;
				String message;

				if (currentCase == AppProperties.DETAILLIST_CASE_MERKZETTEL) {
					title = getString(R.string.Ihr_Merkzettel_ist_leer);
					message = getString(R.string.Sie_koennen_den_Merkzettel_ueber_den_Menuepunkt__Mehr__in_der_Touren__bzw__POI_Detailansicht_befuellen_);
				} else if (noResult) {
					title = getString(R.string.Kein_Ergebnis);
					message = getString(R.string.In_Ihrer_Umgebung_konnte_keine_Tour_der_gewaehlten_Aktivitaet_gefunden_werden__Versuchen_Sie_es_bitte_mit_einer_anderen_Aktivitaet_);
				} else {
					title = getString(R.string.Verbindungsfehler);
					message = getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_);
				}

				builder.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(
								"Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

			// The section index is built from the list's current order only for a finished local
			// load without region positions.
			if (!recievingDataFromWeb && !unsorted) {
				detailList.setFastScrollEnabled(false);
				mbAdapter.initializeSectionIndexer();
				detailList.setFastScrollEnabled(true);
				updateListSectioner();
				mbAdapter.notifyDataSetChanged();
			}

			recievingDataFromWeb = false;

			// Any tab other than 0, or an unsorted read, runs onTabChanged once more so the list
			// is sorted and the map or AR view is filled.
			if ((tabhostDetailList.getCurrentTab() != 0) || unsorted) {
				onTabChanged(tabhostDetailList.getCurrentTabTag());
			}

			currentCase = 0;
		}
	}

	/**
	 * Runs a web search and keeps only loaded objects with matching ids. Parameters are the
	 * category id and the query; the result is the sorted matches, or null for no match.
	 */
	public class SearchTask extends
			AsyncTask<String, Object, ArrayList<TourOrPoi>> {
		private String searchString;

		@Override
		protected void onPreExecute() {
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected ArrayList<TourOrPoi> doInBackground(String... params) {
			ArrayList<TourOrPoi> result = null;

			String categories = params[0];
			searchString = params[1];

			// An empty id list means no hit or a connection error; both lead to the same dialog.
			ArrayList<String> ids = api.searchOnWeb(searchString,
					categories, thisCase);

			// error in connection or no results found
			if (ids.size() == 0) {
				result = null;
			} else {
				// Assigned on the worker thread. Ids not present in the loaded list are dropped;
				// for example, ids [x, y, z] with only x and z loaded give two results.
				searchedArrayList = new ArrayList<TourOrPoi>();

				for (int j = 0; j < ids.size(); j++) {
					String currentId = ids.get(j);

					for (int i = 0; i < detailArrayList.size(); i++) {
						if (currentId.equals(detailArrayList.get(i).getId())) {
							searchedArrayList.add(detailArrayList.get(i));
							break;
						}
					}
				}

				if (searchedArrayList.size() > 0) {
					Collections.sort(searchedArrayList,
							new TourOrPoiAlphabetComparator());
					result = searchedArrayList;
				} else {
					result = null;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TourOrPoi> result) {
			ON_PROGRESS = false;

			if ((MyDialog != null) && MyDialog.isShowing()) {
				MyDialog.dismiss();
			}

			if (result == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailListTabActivity.this);
				builder.setTitle(getString(R.string.Kein_Ergebnis))
						.setMessage(
								getString(R.string.Die_Suche_war_leider_erfolglos))
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			} else {
				// The adapter switches to the results, and its section index is rebuilt for them.
				mbAdapter.setElements(result);

				detailList.setFastScrollEnabled(false);
				mbAdapter.initializeSectionIndexer();
				detailList.setFastScrollEnabled(true);
				updateListSectioner();
				mbAdapter.notifyDataSetChanged();
				detailList.setAdapter(mbAdapter);

				// The header from before the search is kept for closing the search.
				currentHeaderText = tabsHeader.getText().toString();
				tabsHeader.setText(getString(R.string.Suche_nach__)
						+ searchString + "”");

				// update current tab to refresh Map and recalculate distance to
				// current location
				if (tabhostDetailList.getCurrentTab() == 1) {
					onTabChanged(mapsTab);
				} else {
					if (tabhostDetailList.getCurrentTab() == 2) {
						mbAdapter.sortByDistance();
					}
					if (tabhostDetailList.getCurrentTab() == 3) {
						mbAdapter.sortByTime();
					}
				}

				LinearLayout searchCloseBtnLayout = (LinearLayout) findViewById(R.id.searchCloseButton);
				searchCloseBtnLayout.setLayoutAnimation(AnimationUtils
						.loadLayoutAnimation(
								DetailListTabActivity.this,
								R.anim.layout_animation_row_left_slide));

				// The first child of the close layout is the close button; its tag sends its click
				// to the close-search branch of onClick.
				View btn = searchCloseBtnLayout.getChildAt(0);
				btn.setTag("CLOSESEARCH");
				btn.setOnClickListener(DetailListTabActivity.this);
				searchCloseBtnLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Nothing happens if no search has run, since searchedArrayList is still null.
	 */
	public void closeSearchResults() {
		// if searching
		if (searchedArrayList != null) {
			// Cleared instead of nulled; getCurrentListElements and the click handlers treat an
			// empty list as no search.
			searchedArrayList.clear();

			mbAdapter.setElements(detailArrayList);
			mbAdapter.notifyDataSetChanged();
			detailList.setAdapter(mbAdapter);

			((LinearLayout) findViewById(R.id.searchCloseButton)).setVisibility(View.GONE);
		}
	}

	private void restoreDataAfterClosedSearchResults() {
		// The map tab is refilled with single icons whatever the case, unlike onTabChanged, which
		// picks icons by case.
		tabsHeader.setText(currentHeaderText);

		// if mappage opened reset item
		if (tabhostDetailList.getCurrentTabTag().equals(mapsTab)) {
			if (!MapsGroup.CURRENT_MAP.isOSMMapMode()) {
				GoogleMaps mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(mapsTab)).getGoogleMapsActivity();

				Intent mapIntent = mapActivity.getIntent();
				mapIntent.putExtra("Overlay", true);
				mapActivity.refreshLastKnownLocation();
				mapActivity.populateOverlays(false, false);

			} else {
				OpenStreetMap mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(mapsTab)).getOpenStreetMapActivity();

				Intent mapIntent = mapActivity.getIntent();
				mapIntent.putExtra("Overlay", true);
				mapActivity.refreshLastKnownLocation();
				mapActivity.populateOverlays(false, false);
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// On the Merkzettel list the search dialog is never started.
		return ON_MERKZETTEL ? false : super.onSearchRequested();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Search queries arrive here as a new intent; other intents are ignored.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			handleSearchIntent(intent);
		}
	}

	private void handleSearchIntent(Intent intent) {
		// Searching needs loaded data; the first element's category id is the search category, and
		// a null id means no search.
		if (detailArrayList.size() != 0) {
			String categoryId = detailArrayList.get(0)
					.getCategoryid();

			if (categoryId != null) {
				String searchString = intent.getStringExtra(SearchManager.QUERY);

				// The query is sent trimmed; searchOnWeb URL-encodes it as UTF-8.
				new SearchTask().execute(categoryId, searchString.trim());
			}
		}
	}

	private void enableMerkzettelDeleteMode() {
		LinearLayout customListItem;
		// Only the row views that exist now are changed. Each row's child 0 must be a LinearLayout
		// whose child 0 is the delete ImageButton.
		for (int i = 0; i < detailList.getChildCount(); i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);

			LinearLayout deleteBtnLayout = (LinearLayout) customListItem
					.getChildAt(0);
			deleteBtnLayout.setLayoutAnimation(AnimationUtils
					.loadLayoutAnimation(this,
							R.anim.layout_animation_row_right_slide));
			ImageButton button = (ImageButton) deleteBtnLayout.getChildAt(0);

			button.setOnClickListener(this);
			// The tag is the object id that onClick matches against detailArrayList; child i shows
			// the row at the list's first visible position plus i.
			button.setTag(detailArrayList.get(detailList.getFirstVisiblePosition() + i).getId());

			deleteBtnLayout.setVisibility(View.VISIBLE);
		}
		// The adapter is also told about the mode, beside the visible rows.
		mbAdapter.setDeleteModeEnabled(true);
		MERKZETTEL_DELETE_MODE = true;

		// adjust margin of list
		int marginBottom = getResources().getDimensionPixelSize(
				R.dimen.merkzettel_mode_list_margin_bottom)
				+ detailList.getPaddingBottom();
		detailList.setPadding(0, 0, 0, marginBottom);
		detailList.invalidate();

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.detailListButton);
		buttonLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
				this, R.anim.layout_animation_row_left_slide));
		// Bar child 0 is the text button, whose text R.string.Fertig routes its click to
		// disableMerkzettelDeleteMode; child 1, the save button, is hidden in this mode.
		Button button = (Button) buttonLayout.getChildAt(0);
		View saveButton = buttonLayout.getChildAt(1);

		button.setText(getString(R.string.Fertig));
		button.setOnClickListener(this);
		saveButton.setVisibility(View.GONE);

		buttonLayout.setVisibility(View.VISIBLE);
	}

	private void disableMerkzettelDeleteMode() {
		LinearLayout customListItem;
		// Loops to the list size, but getChildAt returns null beyond the existing row views, hence
		// the null check.
		for (int i = 0; i < detailArrayList.size(); i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);

			if (customListItem != null)
				customListItem.getChildAt(0).setVisibility(View.GONE);
		}
		mbAdapter.setDeleteModeEnabled(false);
		MERKZETTEL_DELETE_MODE = false;

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.detailListButton);
		buttonLayout.setVisibility(View.GONE);

		// adjust margin of list
		int marginBottom = detailList.getPaddingBottom()
				- getResources().getDimensionPixelSize(
						R.dimen.merkzettel_mode_list_margin_bottom);
		detailList.setPadding(0, 0, 0, marginBottom);
		detailList.invalidate();
	}

	private void enableSavingMode() {
		LinearLayout customListItem;
		for (int i = 0; i < detailList.getChildCount(); i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);

			// Each row's child 1 must be a LinearLayout whose child 0 is the CheckBox.
			LinearLayout checkBoxLayout = (LinearLayout) customListItem.getChildAt(1);
			checkBoxLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
					this, R.anim.layout_animation_row_right_slide));
			CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);

			// The tag is the row's list position. The adapter, as checkbox listener, receives it.
			checkBox.setTag(detailList.getFirstVisiblePosition() + i);
			// The adapter listens to every checkbox and receives the tag as the row position.
			checkBox.setOnCheckedChangeListener(mbAdapter);

			checkBoxLayout.setVisibility(View.VISIBLE);
		}

		SAVING_MODE = true;
		mbAdapter.setSavingModeEnabled(true);

		// adjust margin of list
		int marginBottom = getResources().getDimensionPixelSize(
				R.dimen.merkzettel_mode_list_margin_bottom)
				+ detailList.getPaddingBottom();
		detailList.setPadding(0, 0, 0, marginBottom);
		detailList.invalidate();

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.detailListButton);
		buttonLayout.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
				this, R.anim.layout_animation_row_left_slide));
		Button button1 = (Button) buttonLayout.getChildAt(0);
		View button2 = buttonLayout.getChildAt(1);

		// The left button reads R.string.Abbrechen, which onClick maps to disableSavingMode; the
		// right button is handled by its R.string.Speichern text.
		button1.setText(getString(R.string.Abbrechen));
		button1.setOnClickListener(this);
		button2.setVisibility(View.VISIBLE);
		button2.setOnClickListener(this);

		buttonLayout.setVisibility(View.VISIBLE);
	}

	public void disableSavingMode() {
		LinearLayout customListItem;
		LinearLayout layoutTmp;
		for (int i = 0; i < detailArrayList.size(); i++) {
			customListItem = (LinearLayout) detailList.getChildAt(i);

			if (customListItem != null) {
				layoutTmp = (LinearLayout) customListItem.getChildAt(1);

				layoutTmp.setVisibility(View.GONE);
				((CheckBox) layoutTmp.getChildAt(0)).setChecked(false);
			}
		}

		SAVING_MODE = false;
		mbAdapter.setSavingModeEnabled(false);

		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.detailListButton);
		buttonLayout.setVisibility(View.GONE);

		// adjust margin of list
		int marginBottom = detailList.getPaddingBottom()
				- getResources().getDimensionPixelSize(
						R.dimen.merkzettel_mode_list_margin_bottom);
		detailList.setPadding(0, 0, 0, marginBottom);
		detailList.invalidate();
	}

	// Shows the progress dialog if loading is still running after 400 ms
	public void maybeShowProgressDialog() {
		// Created on the calling UI thread, so handleMessage runs there and can show the dialog.
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Loads that end within the delay show no dialog; a finishing activity gets none
				// either. Cancelling the dialog finishes the activity.
				if (ON_PROGRESS && !isFinishing()) {
					MyDialog = ProgressDialog.show(
							DetailListTabActivity.this,
							"",
							getString(R.string._Wird_geladen_____),
							true, true, 
							new OnCancelListener() {
								@Override
								public void onCancel(
										DialogInterface dialog) {
									dialog.dismiss();
									finish();
								}
							});
				}
			}
		};

		// A separate thread sleeps for the delay so the UI thread is not blocked.
		Thread maybe = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(400L);
					progressHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		maybe.start();
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {

	}

	@Override
	public void onLeaveApplication(Ad arg0) {

	}

	@Override
	public void onPresentScreen(Ad arg0) {

	}

	@Override
	public void onReceiveAd(Ad arg0) {
		// Make sure adViewLayout has only one child to prevend
		// duplicate Views (e.g., on rotate device)
		if (adViewLayout.getChildCount() == 0) {
			adViewLayout.addView(adView);

			// adjust margin of list
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) detailList
					.getLayoutParams();
			// Bottom margin is the list's bottom padding plus the same dimension used by both
			// modes.
			int marginBottom = detailList.getPaddingBottom()
					+ getResources().getDimensionPixelSize(
							R.dimen.merkzettel_mode_list_margin_bottom);
			lp.setMargins(0, 0, 0, marginBottom);
			detailList.setLayoutParams(lp);
			detailList.invalidate();
		}
	}

	/**
	 * Swaps the list's layout params: the width alternates per call between FILL_PARENT and the
	 * current width minus one, and the old bottom margin is kept. Example: with a 480-pixel list,
	 * a call with the flag false sets 479 and the next call sets FILL_PARENT.
	 */
	public void updateListSectioner() {
		int width;

		if (FLAG_THUMB_PLUS) {
			width = RelativeLayout.LayoutParams.FILL_PARENT;
		} else {
			width = detailList.getWidth() - 1;
		}

		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.FILL_PARENT);

		RelativeLayout.LayoutParams oldLayoutParams = (RelativeLayout.LayoutParams) detailList.getLayoutParams();
		// Carries over the margin that onReceiveAd may have set for the banner.
		l.bottomMargin = oldLayoutParams.bottomMargin;
		detailList.setLayoutParams(l);

		FLAG_THUMB_PLUS = !FLAG_THUMB_PLUS;
	}

}
