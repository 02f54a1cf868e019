/*
 * Shows the details of one tour or POI on a screen with five tabs: an HTML details page, a map, an
 * image gallery, an elevation profile and a tab of action buttons. onCreate builds the tabs, reads
 * the object id, tree type, case and topic URL from the intent or from saved state, and starts
 * either PopulateTourTemplateTask or PopulatePOITemplateTask. That task loads the object into
 * currentObjectData, from internal storage or from the web, and renders a language-specific HTML
 * template into detailsWebView. The other tabs are filled lazily in onTabChanged from
 * currentObjectData, and each one records through a Boolean view tag that it has been built. Audio
 * or video guide files are looked up on external storage once the details task finishes. onStop
 * and onDestroy cancel the tasks, release the player and unbind LocalService.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.maputils.MapMode;
import de.mirorix.objects.Address;
import de.mirorix.objects.CatTree;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Exposition;
import de.mirorix.objects.Images;
import de.mirorix.objects.Meta;
import de.mirorix.objects.Pois;
import de.mirorix.objects.Properties;
import de.mirorix.objects.RiskPotential;
import de.mirorix.objects.Source;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.saveoffline.SaveContentsTaskDB;
import de.mirorix.utils.ContactUtils;
import de.mirorix.utils.Log;
import de.mirorix.utils.MediaPlayerThread;
import de.mirorix.utils.MediaPlayerView;
import de.marcreichelt.android.RealViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import net.sourceforge.jtpl.Template;

import org.json.JSONArray;

/**
 * The activity listens for tab changes, for clicks on every button it creates (both the action
 * buttons and the media controls), and for page switches in the image gallery. onClick tells the
 * action buttons apart only by their current label text.
 */
public class DetailsTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener, View.OnClickListener,
		RealViewSwitcher.OnScreenSwitchListener {

	private static final String TAG = "DetailsTabActivity";

	/**
	 * Item id of the only options menu entry; onOptionsItemSelected handles it by going back to
	 * MainActivity.
	 */
	private static final int MENU_HOME = 1;

	private TabHost tabhostDetails;

	/**
	 * Tag of the map tab. onCreate registers it, onResume compares against it through tab index 1,
	 * and onTabChanged compares against it before refreshing the map overlays.
	 */
	private static final String mapsTab = "karteDetails";
	private TabSpec tabGoogleMapsDetails;
	private TabSpec tabImages;

	private TabSpec tabProfile;

	private TabSpec tabMore;

	/**
	 * Holds the buttons of the "mehr" tab. Its tag is Boolean false until PopulateMoreTabTask
	 * finishes, and while it stays false, onTabChanged builds the buttons again.
	 */
	private LinearLayout detailsMoreTabLinear;
	private TextView detailsTabHeader;

	/**
	 * Text for detailsTabHeader, taken from the intent or from saved state and written back in
	 * onSaveInstanceState.
	 */
	private String headerText;

	private View tabSeparatorDetails;

	private WebView detailsWebView;

	/**
	 * The object being shown. It stays null until a populate task has loaded it, so onTabChanged
	 * and the button handlers depend on that task having run. Background tasks and threads write
	 * and read this field, and the UI thread reads it.
	 */
	private DetailedTourOrPoi currentObjectData;
	/**
	 * Id handed to the populate task; a web request for it yields a list whose first element
	 * becomes currentObjectData.
	 */
	private String objectId;
	/**
	 * Shows the elevation profile. Its tag is Boolean false until PopulateProfileTemplateTask
	 * finishes, so onTabChanged renders the profile only once.
	 */
	private WebView elevationProfileWebView;

	/** The view flipper. */
	private RealViewSwitcher imageFlipper;

	/** The images to load. */
	private Stack<Integer> imagesToLoad;
	/**
	 * Loader for the gallery pictures. It cancels itself once imagesToLoad is empty, and
	 * onScreenSwitched then replaces it with a new task.
	 */
	private PopulateGalleryTask galleryTask;

	/** The current images ids. */
	private String[] currentImagesIds;

	/**
	 * Case value passed to every web request, to SaveContentsTaskDB and to the map tab. It
	 * defaults to AppProperties.DETAILLIST_CASE_CATEGORY when the intent carries no "CASE" extra.
	 */
	private int thisCase;

	/** The type. */
	private CatTree.TreeType treeType;

	/** The media player view. */
	private MediaPlayerView mediaPlayerView;

	/** The media player thread. */
	private MediaPlayerThread mediaPlayerThread;

	/** The media player. */
	private MediaPlayer mediaPlayer;

	/** The media player initialized. */
	private boolean mediaPlayerInitialized = false;

	/**
	 * Created by the tour task when audio or video guides are enabled; it is also the
	 * ServiceConnection that onDestroy passes to unbindService.
	 */
	private LocalServiceConnector localServiceConnector;

	/**
	 * Set in onServiceConnected, so it is null before the binding completes.
	 */
	private LocalService localService;

	/**
	 * True between onServiceConnected and the point where the service is unbound or disconnected.
	 * The unbind in onDestroy and in unbindMe happens only while this is true.
	 */
	private boolean boundToService = false;

	/**
	 * Topic URL passed on to the map tab and to LocalService, and used for the theme-app category
	 * suffix when adding to the Merkzettel.
	 */
	private String topicUrl;

	/**
	 * Progress dialog that maybeShowProgressDialog creates on a delay. The populate tasks dismiss
	 * it when it is showing, and cancelling it finishes the activity.
	 */
	private ProgressDialog MyDialog;
	/**
	 * True while a populate task is loading. The delayed progress dialog appears only if this is
	 * still true when the 400 ms delay ends.
	 */
	private boolean ON_PROGRESS;
	/**
	 * Shared OAApi instance. It handles detail data, the caching of bitmaps and detail objects,
	 * the Merkzettel and the offline-save set.
	 */
	private OAApi api;

	/**
	 * References to the running populate tasks, kept so onDestroy can cancel them and so
	 * onTabChanged can tell whether a profile task already exists.
	 */
	private PopulateProfileTemplateTask populateProfileTemplateTask;
	private PopulateTourTemplateTask populateTourTemplateTask;
	private PopulatePOITemplateTask populatePOITemplateTask;

	/**
	 * Started from confirmation dialogs; onStop cancels them without interrupting them.
	 */
	private DownloadFileTask downloadFileTask;
	private SaveContentsTaskDB saveContentsTask;

	/**
	 * Accessors for the loaded object and the main views; getCurrentObjectData returns null until
	 * a populate task has set the field.
	 */
	public DetailedTourOrPoi getCurrentObjectData() {
		return currentObjectData;
	}

	public WebView getDetailsWebView() {
		return detailsWebView;
	}

	public TabHost getTabhostDetails() {
		return tabhostDetails;
	}

	public TextView getDetailsTabHeader() {
		return detailsTabHeader;
	}

	public View getTabSeparatorDetails() {
		return tabSeparatorDetails;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tab order fixes the indexes used elsewhere: 0 details, 1 map, 2 images, 3 profile, 4
		// mehr.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.details_tabactivity);

		api = OAApi.instance(this);

		Resources res = getResources();

		detailsWebView = (WebView) findViewById(R.id.detailsWebView);
		// JavaScript is enabled for the HTML templates rendered into the details page.
		detailsWebView.getSettings().setJavaScriptEnabled(true);
		elevationProfileWebView = (WebView) findViewById(R.id.elevationProfileWebView);
		// A false tag means the profile has not been rendered yet; PopulateProfileTemplateTask
		// sets it to true.
		elevationProfileWebView.setTag(Boolean.valueOf(false));
		detailsTabHeader = (TextView) findViewById(R.id.detailTabsHeader);
		imageFlipper = (RealViewSwitcher) findViewById(R.id.imageFlipper);
		detailsMoreTabLinear = (LinearLayout) findViewById(R.id.detailsMehrTab);
		// A false tag means the "mehr" buttons have not been built yet; PopulateMoreTabTask sets
		// it to true.
		detailsMoreTabLinear.setTag(Boolean.valueOf(false));
		tabSeparatorDetails = findViewById(R.id.tabSeparatorDetails);

		tabhostDetails = getTabHost();

		TabSpec tabDetails = tabhostDetails.newTabSpec("details");
		tabDetails.setContent(R.id.detailsWebViewLayout);
		tabDetails.setIndicator(getString(R.string.Details),
				res.getDrawable(R.drawable.ic_tab_detail));
		tabhostDetails.addTab(tabDetails);

		// The map tab hosts MapsGroup through this Intent. The same Intent object gets its CASE
		// and topicUrl extras further down in onCreate, once those values are known.
		Intent intentMapsGroup = new Intent(this, MapsGroup.class);
		tabGoogleMapsDetails = tabhostDetails.newTabSpec(mapsTab);
		tabGoogleMapsDetails.setContent(intentMapsGroup);
		tabGoogleMapsDetails.setIndicator(getString(R.string.Karte),
				res.getDrawable(R.drawable.ic_tab_karte));
		tabhostDetails.addTab(tabGoogleMapsDetails);

		tabImages = tabhostDetails.newTabSpec("bilder");
		tabImages.setContent(R.id.imageFlipper);
		tabImages.setIndicator(getString(R.string.Bilder),
				res.getDrawable(R.drawable.ic_tab_bilder));
		tabhostDetails.addTab(tabImages);

		// retrieves the passed treeType or restores the previous state
		if (savedInstanceState == null) {
			// The treeType extra must be the exact name of a CatTree.TreeType constant, because
			// valueOf accepts nothing else.
			this.treeType = CatTree.TreeType.valueOf(getIntent()
					.getStringExtra("treeType"));
		} else {
			this.treeType = CatTree.TreeType.valueOf(savedInstanceState
					.getString("treeType"));
		}

		tabProfile = tabhostDetails.newTabSpec("profile");
		tabProfile.setContent(R.id.elevationProfileWebView);
		tabProfile.setIndicator(getString(R.string.Profil),
				res.getDrawable(R.drawable.ic_tab_profil));
		tabhostDetails.addTab(tabProfile);
		// Tab index 3 is the profile tab, so it has to be added fourth. It is hidden for anything
		// that is not a tour, and for tours the tour task's organizeTabs decides again based on
		// whether an elevation profile exists.
		if (this.treeType != CatTree.TreeType.TOUR) {
			tabhostDetails.getTabWidget().getChildTabViewAt(3)
					.setVisibility(View.GONE);
		}

		tabMore = tabhostDetails.newTabSpec("mehr");
		tabMore.setContent(R.id.detailsMore);
		tabMore.setIndicator(getString(R.string.Mehr),
				res.getDrawable(R.drawable.ic_tab_mehr));
		tabhostDetails.addTab(tabMore);

		// The listener is registered only after all five tabs exist, so adding them does not run
		// onTabChanged.
		tabhostDetails.setOnTabChangedListener(this);

		// retrieves the passed values or restores the previous state
		if (savedInstanceState == null) {
			this.headerText = getIntent().getStringExtra("headerText");
			this.objectId = getIntent().getStringExtra("objectId");
			// thisCase falls back to DETAILLIST_CASE_CATEGORY when the extra is missing.
			this.thisCase = getIntent().getIntExtra("CASE", AppProperties.DETAILLIST_CASE_CATEGORY);
			this.topicUrl = getIntent().getStringExtra("topicUrl");
		} else {
			// The shared LocationManagement.CURRENT_LOCATION is refilled from the saved [latitude,
			// longitude] pair only when it is empty; a location that is already known is kept.
			if (LocationManagement.CURRENT_LOCATION == null) {
				double[] currentLocation = savedInstanceState
						.getDoubleArray("currentLocation");
				if (currentLocation != null) {
					Location tempLocation = new Location("current");
					tempLocation.setLatitude(currentLocation[0]);
					tempLocation.setLongitude(currentLocation[1]);
					LocationManagement.CURRENT_LOCATION = tempLocation;
				}
			}
			this.headerText = savedInstanceState.getString("headerText");
			this.objectId = savedInstanceState.getString("objectId");
			this.thisCase = savedInstanceState.getInt("CASE");
			this.topicUrl = savedInstanceState.getString("topicUrl");
		}

		// These extras come after the state restore so that a recreated activity passes the
		// restored case and topic URL to the map.
		intentMapsGroup.putExtra("CASE", thisCase);
		intentMapsGroup.putExtra("topicUrl", topicUrl);

		detailsTabHeader.setText(this.headerText);

		// Only one of the two populate tasks runs. Each sets currentObjectData, renders
		// detailsWebView and afterwards reruns onTabChanged for any tab that was opened while
		// loading.
		if (this.treeType == CatTree.TreeType.TOUR) {
			populateTourTemplateTask = new PopulateTourTemplateTask();
			populateTourTemplateTask.execute(objectId);
		} else {
			populatePOITemplateTask = new PopulatePOITemplateTask();
			populatePOITemplateTask.execute(objectId);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores exactly the keys onCreate reads back. The location is stored as a two-element
		// array, latitude first, so it can be restored if LocationManagement loses it.
		outState.putString("headerText", this.headerText);
		outState.putString("objectId", this.objectId);
		outState.putString("treeType", this.treeType.name());
		outState.putInt("CASE", this.thisCase);
		outState.putString("topicUrl", this.topicUrl);
		if (LocationManagement.CURRENT_LOCATION != null) {
			double[] currentLocation = {
					LocationManagement.CURRENT_LOCATION.getLatitude(),
					LocationManagement.CURRENT_LOCATION.getLongitude() };
			outState.putDoubleArray("currentLocation", currentLocation);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tab index 1 is the map tab. Running onTabChanged for it again refreshes its overlays
		// from currentObjectData when the user returns to this screen.
		if (tabhostDetails.getCurrentTab() == 1)
			onTabChanged(mapsTab);

		if (AppProperties.includeAudioGuide() || AppProperties
				.includeVideoGuide()) {
			// A player that onStop did not release (only paused) is kept.
			if (mediaPlayerInitialized && mediaPlayer == null) {
				// The player is rebuilt here because releaseMediaPlayer leaves
				// mediaPlayerInitialized true but sets mediaPlayer to null. Audio takes precedence
				// over video, as in every other place that chooses the file.
				String filename = null;
				if (currentObjectData.getAudio() != null)
					filename = currentObjectData.getAudio();
				else
					filename = currentObjectData.getVideo();
				try {
					// The name is URL-encoded and each + is turned into %20, so "my file.mp3"
					// becomes "my%20file.mp3". The encoded name is what prepareMediaPlayer looks
					// up in the AlpRegio folder.
					prepareMediaPlayer(URLEncoder.encode(filename, "utf-8")
							.replace("+", "%20"));
				} catch (Exception e) {
					// Any failure, including a missing file or unmounted storage, leads to the
					// download offer instead of playback.
					showMissingMultimediaFileDialog(filename);
				}
			}
		}
	}

	@Override
	public void onStop() {
		// The player is released only when the audio guide is enabled; onResume rebuilds it later
		// from the same file.
		if (AppProperties.includeAudioGuide()) {
			if (mediaPlayerInitialized) {
				releaseMediaPlayer();
			}
		}
		if (downloadFileTask != null) {
			// cancel(false) does not interrupt the tasks; it only flags them as cancelled.
			downloadFileTask.cancel(false);
		}
		if (saveContentsTask != null) {
			saveContentsTask.cancel(false);
		}
		if (imagesToLoad != null) {
			// With the stack emptied, the gallery loop's next pop throws EmptyStackException and
			// the task cancels itself.
			imagesToLoad.clear();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The caches and history are cleared before destroy, and the fields are then set to null.
		// The cancellations that follow use mayInterruptIfRunning true and drop each task
		// reference.
		detailsWebView.clearCache(true);
		detailsWebView.clearHistory();
		elevationProfileWebView.clearCache(true);
		elevationProfileWebView.clearHistory();

		detailsWebView.destroy();
		elevationProfileWebView.destroy();

		detailsWebView = null;
		elevationProfileWebView = null;

		if (populatePOITemplateTask != null) {
			populatePOITemplateTask.cancel(true);
			populatePOITemplateTask = null;
		}
		if (populateTourTemplateTask != null) {
			populateTourTemplateTask.cancel(true);
			populateTourTemplateTask = null;
		}
		if (galleryTask != null) {
			galleryTask.cancel(true);
			galleryTask = null;
		}
		if (populateProfileTemplateTask != null) {
			populateProfileTemplateTask.cancel(true);
			populateProfileTemplateTask = null;
		}

		// This unbinds only if onServiceConnected has run and neither onServiceDisconnected nor
		// unbindMe has already cleared the flag.
		if (boundToService) {
			unbindService(localServiceConnector);
			this.boundToService = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu has a single home entry, with group 0 and order 0.
		menu.add(0, MENU_HOME, 0, getString(R.string.Startseite)).setIcon(
				R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_HOME:
			// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity from
			// the back stack; this screen then finishes itself as well.
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(final View v) {
		// Each branch matches a button by comparing its label with a string resource. The
		// Merkzettel button therefore moves between the add and remove branches just by changing
		// its text. The media controls are matched by identity further down, and those checks are
		// reached only when no label matched.
		if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Anfahrt_mit_Google_Navigation))) {

			double destLat = currentObjectData.getLatitude();
			double destLong = currentObjectData.getLongitude();

			// Starts navigation to the object's coordinates. If no app handles this URI, the
			// ActivityNotFoundException is caught and a toast is shown.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("google.navigation:q=" + destLat + "," + destLong));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Toast
						.makeText(
								this,
								getString(R.string.Google_Navigation_konnte_nicht_gefunden_werden_auf_ihrem_Geraet_),
								Toast.LENGTH_LONG).show();
			}
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Anfahrt_planen))) {

			double destLat = currentObjectData.getLatitude();
			double destLong = currentObjectData.getLongitude();
			// The "Anfahrt_planen" button exists only if CURRENT_LOCATION was non-null when the
			// "mehr" tab was built. The route goes from that location to the object, and the user
			// picks the app in a chooser.
			double startLat = LocationManagement.CURRENT_LOCATION.getLatitude();
			double startLon = LocationManagement.CURRENT_LOCATION
					.getLongitude();

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("http://maps.google.com/maps?"
							+ "&saddr=" + startLat + "," + startLon + "&daddr="
							+ destLat + "," + destLong));
			startActivity(Intent
					.createChooser(intent,
							getString(R.string.Anfahrt_planen_mit___)));
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(getString(R.string.Anrufen))) {

			// The dial string keeps only digits, and each + becomes "00". For example, "+49 (89)
			// 123-4" becomes "0049891234".
			StringBuffer phoneLink = new StringBuffer("");

			// A null phone makes this button do nothing. The button is shown only when the phone
			// is non-null and not "/".
			String phone = this.currentObjectData.getPhone();
			if (phone != null) {
				for (int i = 0; i < phone.length(); i++) {
					if (phone.charAt(i) == '+') {
						phoneLink.append("00");
					}
					if (Character.isDigit(phone.charAt(i))) {
						phoneLink.append(phone.charAt(i));
					}
				}
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel: " + phoneLink.toString()));
				startActivity(intent);
			}
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.E_mail_schreiben))) {

			String email = this.currentObjectData.getEmail();
			if (email != null) {

				// The address goes into EXTRA_EMAIL as a one-element array, and the mail app is
				// picked in a chooser.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent
						.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { email });
				startActivity(Intent.createChooser(intent,
						getString(R.string.E_mail_schreiben_mit___)));
			}
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Zum_Adressbuch_hinzufuegen))) {

			// Collects the fields for ContactUtils.addContact. Every missing value becomes an
			// empty string, so the call never receives null for phone, fax, mail, street, city or
			// state.
			String name = this.currentObjectData.getTitle();

			StringBuffer phoneNumber = new StringBuffer("");
			String phone = this.currentObjectData.getPhone();
			// A phone value of "/" counts as no phone. Any other value is reduced to digits, with
			// + turned into "00".
			if (phone != null && !phone.equals("/")) {
				for (int i = 0; i < phone.length(); i++) {
					if (phone.charAt(i) == '+') {
						phoneNumber.append("00");
					}
					if (Character.isDigit(phone.charAt(i))) {
						phoneNumber.append(phone.charAt(i));
					}
				}
			} else {
				// The raw phone is set to "" so that the fax prefix check below can call contains
				// on it.
				phone = "";
			}

			String faxNumber = this.currentObjectData.getFax();
			StringBuffer faxNumberTemp = new StringBuffer("");
			if (faxNumber != null && !faxNumber.equals("/")) {
				// A fax that starts with "/" borrows the raw phone's part before its first "/".
				// For example, phone "08031/123" and fax "/456" give "08031/456", which is reduced
				// to "08031456".
				if (faxNumber.startsWith("/") && phone.contains("/")) {
					faxNumber = phone.substring(0, phone.indexOf('/'))
							+ faxNumber;
				}
				for (int i = 0; i < faxNumber.length(); i++) {
					if (faxNumber.charAt(i) == '+') {
						faxNumberTemp.append("00");
					}
					if (Character.isDigit(faxNumber.charAt(i))) {
						faxNumberTemp.append(faxNumber.charAt(i));
					}
				}
			}

			String mail = this.currentObjectData.getEmail();
			if (mail == null) {
				mail = "";
			}

			String city = "";
			String state = "";
			String street = "";

			Address address = this.currentObjectData.getAddress();
			// The zip code is passed in the state argument of addContact. The house number is
			// appended to the street only when the street is non-empty, giving for example "Main
			// St 5".
			if (address != null) {
				street = address.getStreet();
				city = address.getTown();
				state = address.getZipcode();
				if (street == null || street.equals("")) {
					street = "";
				} else {
					String housenumber = address.getHousenumber();
					if (housenumber != null) {
						street = street.concat(" " + housenumber);
					}
				}
				if (city == null) {
					city = "";
				}
				if (state == null) {
					state = "";
				}
			}

			// Any exception from addContact is caught, and the user gets an error toast instead of
			// the success toast.
			try {
				ContactUtils.addContact(this, name, phoneNumber.toString(),
						faxNumberTemp.toString(), mail, street, city, state);
				Toast.makeText(this,
						getString(R.string.Kontakt_gespeichert_),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast
						.makeText(
								this,
								getString(R.string.Fehler_beim_Speichern_des_Kontakts_),
								Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Zum_Merkzettel_hinzufuegen))) {
			// In a theme app, the category id is replaced with the filename suffix derived from
			// topicUrl before the object is stored.
			if (AppProperties.isThemeApp()) {
				currentObjectData.setCategoryid(api
						.getThemenAppFilenameSuffix(topicUrl));
			}
			// After the add, the button is relabelled so that the next click reaches the removal
			// branch.
			api.addToMerkzettel(currentObjectData);
			((Button) v).setText(getString(R.string.Vom_Merkzettel_entfernen));
			Toast
					.makeText(
							this,
							getString(R.string.Das_Objekt_wurde_zum_Merkzettel_hinzugefuegt_),
							Toast.LENGTH_SHORT).show();
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Vom_Merkzettel_entfernen))) {
			api.removeFromMerkzettel(currentObjectData);
			((Button) v).setText(getString(R.string.Zum_Merkzettel_hinzufuegen));
			Toast
					.makeText(
							this,
							getString(R.string.Das_Objekt_wurde_vom_Merkzettel_entfernt_),
							Toast.LENGTH_SHORT).show();
		} else if (v instanceof Button
				&& ((Button) v).getText().equals(
						getString(R.string.Offline_speichern))) {

			// If the object is already saved offline, only a toast is shown. Otherwise a
			// confirmation dialog leads to SaveContentsTaskDB.
			if (currentObjectData.isSavedOffline()) {
				Toast
						.makeText(
								this,
								getString(R.string.Das_Objekt_wurde_bereits_offline_gepspeichert_),
								Toast.LENGTH_SHORT).show();
			} else {
				String message = getString(R.string._werden_mit_dem_entsprechenden_Kartenausschnitt_gespeichert_und_zum_Merkzettel_hinzugefuegt__Die_Karte_benoetigt_unter_Umstaenden_sehr_viel_Speicherplatz_);
				// The shared message text is prefixed with the Touren or POIs label, depending on
				// whether the type is "tour".
				if (currentObjectData.getType().equals("tour"))
					message = getString(R.string.Touren).concat(message);
				else
					message = getString(R.string.POIs).concat(message);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.Hinweis))
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// The object is saved as a one-element list. The map modes
										// are MIRORIX_OSM (plus SWISSTOPO in the dual-download
										// mode) when only that map is shown, and
										// OUTDOORACTIVE_SUMMER otherwise.
										currentObjectData
												.setCheckedInListView(true);
										ArrayList<TourOrPoi> toSave = new ArrayList<TourOrPoi>();
										toSave.add(currentObjectData);
										ArrayList<MapMode> mapModes = new ArrayList<MapMode>();
										if (AppProperties.showOnlyMirorixOsm()) {
											mapModes.add(MapMode.MIRORIX_OSM);
											if (AppProperties
													.swissTopoOfflineDualDownloadMode()) {
												mapModes.add(MapMode.SWISSTOPO);
											}
										} else {
											mapModes
													.add(MapMode.OUTDOORACTIVE_SUMMER);
										}
										// The task is kept in a field so that onStop can cancel
										// it.
										saveContentsTask = new SaveContentsTaskDB(
												DetailsTabActivity.this,
												mapModes, thisCase);
										saveContentsTask
												.execute(new ArrayList[] { toSave });
									}
								})
						.setNegativeButton(getString(R.string.Abbrechen),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (v == mediaPlayerView.getPlayButton()) {
			String filename = null;
			if (currentObjectData.getAudio() != null)
				filename = currentObjectData.getAudio();
			else
				filename = currentObjectData.getVideo();

			// Until prepareMediaPlayer has completed, the play button offers a download instead.
			// For audio, the player and the progress thread are paused or resumed together while
			// holding the thread's monitor, which notify() requires.
			if (mediaPlayerInitialized) {
				if (currentObjectData.getAudio() != null) {
					// audio guide
					if (mediaPlayer.isPlaying()) {
						mediaPlayerView.getPlayButton().setBackgroundResource(
								R.drawable.btn_play);
						synchronized (mediaPlayerThread) {
							mediaPlayerThread.pauseMe();
							mediaPlayer.pause();
						}
					} else {
						mediaPlayerView.getPlayButton().setBackgroundResource(
								R.drawable.btn_pause);
						synchronized (mediaPlayerThread) {
							mediaPlayerThread.resumeMe();
							mediaPlayerThread.notify();
							mediaPlayer.start();
						}
					}
				} else {
					// video guide
					Intent intent = new Intent(this, VideoViewActivity.class);
					// The video is not played here. The unencoded filename is handed to
					// VideoViewActivity as VIDEO_URI.
					intent.putExtra("VIDEO_URI",filename);
					startActivity(intent);
				}
			} else {
				showMissingMultimediaFileDialog(filename);
			}
		} else if (v == mediaPlayerView.getBwdButton()) {
			if (mediaPlayerInitialized) {
				// Skips back 15 seconds, clamped at the start. For example, position 10000 ms
				// gives -5000, so playback seeks to 0.
				int bwdPosition = mediaPlayer.getCurrentPosition() - 15000;
				mediaPlayer.seekTo(bwdPosition < 0 ? 0 : bwdPosition);
				mediaPlayerView.getProgressTextView().setText(
						MediaPlayerView.millisToMinuteString(mediaPlayer
								.getCurrentPosition()));
			}
		} else if (v == mediaPlayerView.getFwdButton()) {
			if (mediaPlayerInitialized) {
				// Skips forward 15 seconds, clamped at the duration. For example, 290000 ms of
				// 300000 gives 305000, so playback seeks to 300000.
				int fwdPosition = mediaPlayer.getCurrentPosition() + 15000;
				mediaPlayer
						.seekTo(fwdPosition > mediaPlayer
								.getDuration() ? mediaPlayer.getDuration()
								: fwdPosition);
				mediaPlayerView.getProgressTextView().setText(
						MediaPlayerView.millisToMinuteString(mediaPlayer
								.getCurrentPosition()));
			}
		}
	}

	@Override
	public void onScreenSwitched(final int screen) {

		// A page with a false tag has no bitmap, either because it was never loaded or because
		// releaseDrawables freed it. Its index is pushed, so the page just switched to is the next
		// one loaded. If the loader has cancelled itself after draining the stack, a new one is
		// started.
		RelativeLayout tmp = (RelativeLayout) imageFlipper.getChildAt(screen);
		if (tmp != null) {
			if (!(Boolean) tmp.getTag()) {
				imagesToLoad.push(screen);
				if (galleryTask.isCancelled()) {
					galleryTask = new PopulateGalleryTask();
					galleryTask.execute();
				}
			}
		}

	}

	@Override
	public void onTabChanged(String tabId) {
		// The Google and OSM branches do the same work on whichever map activity
		// MapsGroup.CURRENT_MAP selects. They flag the map's intent ("tour" only for type "tour",
		// Overlay true, multipleIcons false), refresh the location and repopulate the overlays. A
		// null type returns from the whole method.
		if (tabId.equals(mapsTab)
				&& this.currentObjectData != null) {

			if (!MapsGroup.CURRENT_MAP.isOSMMapMode()) {
				GoogleMaps mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getGoogleMapsActivity();
				Intent mapIntent = mapActivity.getIntent();
				JSONArray tmp = new JSONArray();
				tmp.put(currentObjectData);
				String type = currentObjectData.getType();
				if (type == null) {
					return;
				} else if (type.equals("tour")) {
					mapIntent.putExtra("tour", true);
				}
				mapIntent.putExtra("Overlay", true);
				mapIntent.putExtra("multipleIcons", false);
				mapActivity.refreshLastKnownLocation();
				mapActivity.populateOverlays(false, false);
			} else {
				OpenStreetMap mapActivity = ((MapsGroup) getLocalActivityManager()
						.getActivity(tabId)).getOpenStreetMapActivity();
				Intent mapIntent = mapActivity.getIntent();
				JSONArray tmp = new JSONArray();
				tmp.put(currentObjectData);
				String type = currentObjectData.getType();
				if (type == null) {
					return;
				} else if (type.equals("tour")) {
					mapIntent.putExtra("tour", true);
				}
				mapIntent.putExtra("Overlay", true);
				mapIntent.putExtra("multipleIcons", false);
				mapActivity.refreshLastKnownLocation();
				mapActivity.populateOverlays(false, false);
			}
		}

		// The gallery is built once, when the flipper has no pages yet. Each image gets an
		// inflated page tagged false, with its id (or "") on the ImageView and a caption of title,
		// source name and position. For example, the third of five images reads "Summit (Archive)
		// (3/5)".
		if (tabId.equals("bilder") && imageFlipper.getChildCount() == 0) {
			if (currentObjectData != null) {
				Images images = currentObjectData.getImages();
				if (images != null) {
					ArrayList<Images.Image> image = images.getImage();
					if (image != null) {
						imagesToLoad = new Stack<Integer>();

						currentImagesIds = new String[image.size()];

						for (int i = 0; i < image.size(); i++) {
							View tmp = getLayoutInflater().inflate(
									R.layout.image_flipper_item, null);
							tmp.setTag(Boolean.valueOf(false));
							TextView title = (TextView) tmp
									.findViewById(R.id.imageViewDescription);
							ImageView imageView = (ImageView) tmp
									.findViewById(R.id.imageViewImageFlipper);

							String id = image.get(i).getId();
							if (id == null) {
								id = "";
							}

							imageView.setTag(id);

							currentImagesIds[i] = id;

							String imgTitle = image.get(i).getTitle();
							if (imgTitle == null) {
								imgTitle = "";
							}

							String author = "";
							Meta meta = image.get(i).getMeta();
							if (meta != null) {
								Source source = meta.getSource();
								if (source != null) {
									if (source.getName() != null) {
										author = author.concat(" ("
												+ source.getName() + ")");
									}
								}
							}

							title.setText(imgTitle + author + " (" + (i + 1)
									+ "/" + image.size() + ")");

							imageFlipper.addView(tmp);
						}
						// The switch listener is set only after all pages exist. Then the first
						// page is queued and a fresh loader is started.
						imageFlipper.setOnScreenSwitchListener(this);

						imagesToLoad.push(0);
						galleryTask = new PopulateGalleryTask();
						galleryTask.execute();
					}
				}
			}
		}
		if (tabId.equals("profile")) {
			// The profile is rendered once. A new task starts only when none exists or the
			// previous one was cancelled, so a running task is not duplicated.
			if (!(Boolean) elevationProfileWebView.getTag()) {
				if (currentObjectData != null) {
					if (populateProfileTemplateTask == null
							|| populateProfileTemplateTask != null
							&& populateProfileTemplateTask.isCancelled()) {
						populateProfileTemplateTask = new PopulateProfileTemplateTask();
						populateProfileTemplateTask.execute();
					}
				}
			}
		}
		if (tabId.equals("mehr")) {
			// The buttons are built only while the tag is still false; PopulateMoreTabTask sets it
			// to true when it finishes.
			if (!(Boolean) detailsMoreTabLinear.getTag()) {
				if (currentObjectData != null)
					new PopulateMoreTabTask().execute();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The gallery jumps back to its first page after a configuration change.
		super.onConfigurationChanged(newConfig);
		if (imageFlipper != null) {
			imageFlipper.setCurrentScreen(0);
		}
	}

	/**
	 * Runs until cancelled, popping page indexes from imagesToLoad. For each page not yet loaded,
	 * it tries the bitmap cache, then the web, at screen size, and hands the result to
	 * onProgressUpdate. An empty stack makes it cancel itself, and onScreenSwitched starts a
	 * replacement.
	 */
	public class PopulateGalleryTask extends AsyncTask<Object, Object, Drawable> {

		@Override
		protected Drawable doInBackground(Object... params) {

			int width = getResources().getDisplayMetrics().widthPixels;
			int height = getResources().getDisplayMetrics().heightPixels;
			// The target height leaves out the tab bar and the header. For example, an 800 px
			// screen with a 60 px tab bar and a 40 px header asks for 700 px.
			height -= tabhostDetails.getTabWidget().getHeight()
					+ detailsTabHeader.getHeight();

			while (!isCancelled()) {
				try {
					// pop throws EmptyStackException when nothing is queued; the catch below turns
					// that into self-cancellation.
					int currentScreen = imagesToLoad.pop();
					RelativeLayout currentParent = (RelativeLayout) imageFlipper
							.getChildAt(currentScreen);
					int flipperScreen = imageFlipper.getCurrentScreen();
					if (currentParent != null
							&& !(Boolean) currentParent.getTag()) {

						// Each page layout is expected to contain a FrameLayout as child 0,
						// holding the ImageView at index 0 and the ProgressBar at index 1.
						ImageView currentImageView = (ImageView) ((FrameLayout) currentParent
								.getChildAt(0)).getChildAt(0);
						String id = (String) currentImageView.getTag();

						ProgressBar currentProgressBar = (ProgressBar) ((FrameLayout) currentParent
								.getChildAt(0)).getChildAt(1);

						Bitmap bmp = null;
						// First the cache is tried; a null bitmap is treated like an IOException
						// and falls back to the web, caching any result. The loop repeats only
						// while no bitmap was obtained, the user still shows this page and the
						// task is not cancelled. If the user leaves, the page keeps its false tag
						// and can be queued again.
						while (true) {
							try {
								bmp = api.receiveCachedBitmap(id, true);
								if (bmp == null)
									throw new IOException();
							} catch (IOException e) {
								bmp = api
										.receiveBitmapWithIdFromWeb_safe(id,
												width, height, false);
								if (bmp != null) {
									api.cacheDrawableOrBitmap(bmp, id, true);
								}
							}
							flipperScreen = imageFlipper.getCurrentScreen();
							if (bmp != null || currentScreen != flipperScreen
									|| isCancelled()) {
								break;
							}
						}

						if (bmp != null) {
							publishProgress(currentParent, currentImageView,
									currentProgressBar, bmp);
						}
					}
				} catch (EmptyStackException e) {
					// Cancelling from inside ends the outer loop. A later onScreenSwitched sees
					// isCancelled() and creates a new task.
					try {
						this.cancel(true);
					} catch (Exception e1) {
						Log.d(this.getClass(),
								"PopulateGalleryTask: imageLoaderThread canceled");
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {

			((View) update[0]).setTag(Boolean.valueOf(true));

			ImageView currentImageView = (ImageView) update[1];
			ProgressBar currentProgressBar = (ProgressBar) update[2];
			currentImageView.setImageBitmap((Bitmap) update[3]);
			currentProgressBar.setVisibility(View.GONE);
			releaseDrawables();
		}

		/**
		 * Keeps at most three decoded pages once there are more than three. On the first page it
		 * keeps 0–2, on the last page the final three, and otherwise the current page and its two
		 * neighbours. For example, with 6 pages and page 5 current, the loop frees 2, 1 and 0.
		 * Freed pages get no drawable, a visible progress bar and a false tag, so they are
		 * reloaded when shown again.
		 */
		private void releaseDrawables() {
			if (imageFlipper.getChildCount() > 3) {
				int currentScreen = imageFlipper.getCurrentScreen();
				/*
				 * TODO proper memory management if 3 screens are not enough
				 */
				if (currentScreen == 0) {
					for (int i = 3; i < imageFlipper.getChildCount(); i++) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper
								.getChildAt(i);

						if (parentTmp != null && (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(1);

							// The drawable's callback is detached before it is dropped, so it no
							// longer references the view.
							imageView.getDrawable().setCallback(null);
							imageView.setImageDrawable(null);
							progressBar.setVisibility(View.VISIBLE);

							parentTmp.setTag(Boolean.valueOf(false));
						}
					}
				} else if (currentScreen == (imageFlipper.getChildCount() - 1)) {
					for (int i = imageFlipper.getChildCount() - 4; i >= 0; i--) {
						RelativeLayout parentTmp = (RelativeLayout) imageFlipper
								.getChildAt(i);

						if (parentTmp != null && (Boolean) parentTmp.getTag()) {
							ImageView imageView = (ImageView) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(0);
							ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
									.getChildAt(0)).getChildAt(1);

							imageView.getDrawable().setCallback(null);
							imageView.setImageDrawable(null);
							progressBar.setVisibility(View.VISIBLE);

							parentTmp.setTag(Boolean.valueOf(false));
						}
					}
				} else {
					for (int i = 0; i < imageFlipper.getChildCount(); i++) {
						if (i != currentScreen && i != (currentScreen - 1)
								&& i != (currentScreen + 1)) {

							RelativeLayout parentTmp = (RelativeLayout) imageFlipper
									.getChildAt(i);

							if (parentTmp != null
									&& (Boolean) parentTmp.getTag()) {
								ImageView imageView = (ImageView) ((FrameLayout) parentTmp
										.getChildAt(0)).getChildAt(0);
								ProgressBar progressBar = (ProgressBar) ((FrameLayout) parentTmp
										.getChildAt(0)).getChildAt(1);

								imageView.getDrawable().setCallback(null);
								imageView.setImageDrawable(null);
								progressBar.setVisibility(View.VISIBLE);

								parentTmp.setTag(Boolean.valueOf(false));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fills elevationProfileTemplate-<language>.html twice. templateTmp is published at once with
	 * the cached profile image or a placeholder. templateEnd is finished only after the profile
	 * image has been downloaded. Block1 holds the title and distance, block2 the length, block3
	 * the time, block4 ascent and descent, and block5 the image.
	 */
	private class PopulateProfileTemplateTask extends
			AsyncTask<Object, Object, Object> {
		/**
		 * Set when the cached profile file exists. It selects the base URL in onProgressUpdate:
		 * the cache folder if set, otherwise the assets that hold the placeholder.
		 */
		private boolean alreadyCached = false;
		private File cacheDir;
		/**
		 * The download asks for defaultWidth as both width and height; dummyWidth sizes the
		 * placeholder image.
		 */
		private int defaultWidth = getResources().getDimensionPixelSize(
				R.dimen.profile_template_default_width);
		private int dummyWidth = getResources().getDimensionPixelSize(
				R.dimen.profile_template_dummy_width);

		@Override
		protected Object doInBackground(Object... params) {
			try {
				ElevationProfile elevationProfile = currentObjectData
						.getElevationProfile();

				// Cache folder: AlpRegio on external storage when it is mounted, the app cache
				// otherwise, created if missing. It also serves as the base URL for resolving
				// "cached-" image names.
				if (android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					cacheDir = new File(android.os.Environment
							.getExternalStorageDirectory(), "AlpRegio");
				} else {
					cacheDir = getCacheDir();
				}
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}

				String language = api.getLanguage();
				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open(
								"elevationProfileTemplate-" + language
										+ ".html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open(
								"elevationProfileTemplate-" + language
										+ ".html")));

				// title
				String title = currentObjectData.getTitle();

				// A null title returns without rendering anything; onPostExecute still sets the
				// tab's tag to true.
				if (title == null) {
					return null;
				}

				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				// distance
				double latitude = currentObjectData.getLatitude();
				double longitude = currentObjectData.getLongitude();
				Location tmp = null;

				// A latitude or longitude of exactly 0 counts as no position, and a null location
				// is then passed for the distance.
				if (latitude != 0 && longitude != 0) {
					tmp = new Location("POI");
					tmp.setLatitude(latitude);
					tmp.setLongitude(longitude);
				}

				templateTmp
						.assign(
								"distance",
								GoogleMaps.getRoundedDistanceString(
										LocationManagement.CURRENT_LOCATION,
										tmp));
				templateEnd
						.assign(
								"distance",
								GoogleMaps.getRoundedDistanceString(
										LocationManagement.CURRENT_LOCATION,
										tmp));

				templateTmp.parse("block1");
				templateEnd.parse("block1");

				// length
				double lengthDouble = currentObjectData.getLength();
				String length = null;
				// Length is in meters. From 1000 on it is rounded to 0.1 km: 12345 becomes
				// round(123.45) = 123, then 12.3 and "12.3 km". Below that it is rounded to whole
				// meters, so 456.7 becomes "457 m". A length of 0 leaves block2 out.
				if (lengthDouble >= 1000) {
					lengthDouble = Math.round(lengthDouble / (100));
					lengthDouble = lengthDouble / 10;
					length = Double.toString(lengthDouble) + " km";
				} else if (lengthDouble == 0) {
					length = null;
				} else {
					lengthDouble = Math.round(lengthDouble);
					int lengthInt = (int) lengthDouble;
					length = Integer.toString(lengthInt) + " m";
				}

				if (length != null) {
					templateTmp.assign("length", length);
					templateTmp.parse("block2");
					templateEnd.assign("length", length);
					templateEnd.parse("block2");
				}

				// time
				String hours = "";
				String minutes = "";
				int timeInt = currentObjectData.getTime();
				// Time is in minutes. For example, 135 splits into 2 hours and 15 minutes, giving
				// "2" + _Stunden_ + "15" + _Minuten. A value of 0 leaves block3 out.
				int hoursInt = timeInt / 60;
				int minutesInt = timeInt % 60;

				if (hoursInt == 0) {
					hours = "";
				} else if (hoursInt == 1) {
					hours = Integer.toString(hoursInt)
							+ getString(R.string._Stunde_);
				} else {
					hours = Integer.toString(hoursInt)
							+ getString(R.string._Stunden_);
				}

				if (minutesInt == 0) {
					minutes = "";
				} else {
					minutes = Integer.toString(minutesInt)
							+ getString(R.string._Minuten);
				}

				String time = null;
				if (hours.equals("") && minutes.equals("")) {
					time = null;
				} else {
					time = hours + minutes;
				}

				if (time != null) {
					templateTmp.assign("time", time);
					templateTmp.parse("block3");
					templateEnd.assign("time", time);
					templateEnd.parse("block3");
				}

				// ascent, descent
				int ascentInt = currentObjectData.getAscent();
				int descentInt = currentObjectData.getDescent();
				String ascent = Integer.toString(ascentInt);
				String descent = Integer.toString(descentInt);

				// Block4 is left out only when ascent and descent are both 0; one zero value is
				// still shown.
				if (ascentInt == 0 && descentInt == 0) {
					ascent = null;
					descent = null;
				}

				if (ascent != null && descent != null) {
					templateTmp.assign("ascent", ascent);
					templateTmp.assign("descent", descent);
					templateTmp.parse("block4");
					templateEnd.assign("ascent", ascent);
					templateEnd.assign("descent", descent);
					templateEnd.parse("block4");
				}

				String imageId = elevationProfile.getId();
				if (imageId == null) {
					imageId = "";
				}

				// The templates reference the image by this relative name, which is resolved
				// against the cacheDir base URL when the page is loaded.
				String filename = "cached-" + imageId;

				File cachedFile = new File(cacheDir, filename);
				if (cachedFile.exists()) {
					alreadyCached = true;
				}

				// profile
				if (alreadyCached) {
					templateTmp.assign("profileImage", filename);
					// A cached profile image is always shown 300 px wide.
					String imageWidth = Integer.toString(300);
					templateTmp.assign("imageWidth", imageWidth);
				} else {
					templateTmp.assign("profileImage", "tourdefault.png");
					String imageWidth = Integer.toString(dummyWidth);
					templateTmp.assign("imageWidth", imageWidth);
				}

				templateTmp.parse("block5");

				// This first render uses the cached image or the placeholder and appears before
				// any download starts.
				publishProgress(templateTmp);

				// Without a cached image, the profile is downloaded and cached, and templateEnd is
				// returned using the cached file name. If the download fails, null is returned and
				// the first render stays.
				if (!alreadyCached && !isCancelled()) {
					String imgId = elevationProfile.getId();
					if (imgId != null) {
						Bitmap bmp = api
								.receiveBitmapWithIdFromWeb_safe(imgId,
										defaultWidth, defaultWidth, false);
						if (bmp != null) {
							api.cacheDrawableOrBitmap(bmp, imgId, false);
							templateEnd.assign("profileImage", filename);
							String imageWidth = Integer.toString(300);
							templateEnd.assign("imageWidth", imageWidth);
							templateEnd.parse("block5");
							return templateEnd;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			if (alreadyCached) {
				// The base URL decides where relative image names resolve: the cache folder for a
				// cached image, the assets for the placeholder.
				elevationProfileWebView.loadDataWithBaseURL("file:///"
						+ cacheDir + File.separator, ((Template) update[0])
						.out(), "text/html", "utf-8", "");
			} else {
				elevationProfileWebView.loadDataWithBaseURL("file:///android_asset/",
						((Template) update[0]).out(), "text/html",
						"utf-8", "");
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			// The tab is marked rendered even when the result is null, so the profile is not
			// rebuilt on the next visit.
			if (elevationProfileWebView != null)
				elevationProfileWebView.setTag(Boolean.valueOf(true));
			if (result != null) {
				elevationProfileWebView.clearCache(false);
				Template template = (Template) result;
				elevationProfileWebView.loadDataWithBaseURL("file:///" + cacheDir
						+ File.separator, template.out(), "text/html", "utf-8", "");
			}
		}

	}

	/**
	 * Builds the action buttons in the background and adds each one through onProgressUpdate in a
	 * fixed order: route planning, navigation, Merkzettel, offline save, call, e-mail and contact.
	 * Their labels must match the strings that onClick compares against, because that is how
	 * onClick tells them apart.
	 */
	private class PopulateMoreTabTask extends AsyncTask<Object, Object, Object> {
		private LinearLayout.LayoutParams layoutParams;

		@Override
		protected void onPreExecute() {
			// The container is emptied first so that a rebuild does not duplicate buttons.
			detailsMoreTabLinear.removeAllViews();
		}

		@Override
		protected Drawable doInBackground(Object... params) {

			Resources resources = getResources();
			int marginTop = resources
					.getDimensionPixelSize(R.dimen.more_tab_button_margin_top);

			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every button shares the same full-width layout params, which have only a top margin.
			layoutParams.setMargins(0, marginTop, 0, 0);

			double latitude = currentObjectData.getLatitude();
			double longitude = currentObjectData.getLongitude();

			// A latitude or longitude of 0 counts as no position, so neither route button is
			// shown. The planning button also needs a current location.
			if (latitude != 0 && longitude != 0) {

				if (LocationManagement.CURRENT_LOCATION != null) {
					Button maps = new Button(DetailsTabActivity.this);
					maps.setText(getString(R.string.Anfahrt_planen));
					maps.setLayoutParams(layoutParams);
					maps.setOnClickListener(DetailsTabActivity.this);

					publishProgress(maps);
				}

				// Navigation
				Button navigation = new Button(DetailsTabActivity.this);
				navigation
						.setText(getString(R.string.Anfahrt_mit_Google_Navigation));
				navigation.setLayoutParams(layoutParams);
				navigation.setOnClickListener(DetailsTabActivity.this);

				publishProgress(navigation);
			}

			// Merkzettel
			Button merkzettel = new Button(DetailsTabActivity.this);
			// The label reflects whether the object is already in the Merkzettel, which decides
			// which onClick branch a click reaches.
			if (api.isInMerkzettel(currentObjectData)) {
				merkzettel.setText(getString(R.string.Vom_Merkzettel_entfernen));
			} else {
				merkzettel
						.setText(getString(R.string.Zum_Merkzettel_hinzufuegen));
			}
			merkzettel.setLayoutParams(layoutParams);
			merkzettel.setOnClickListener(DetailsTabActivity.this);

			publishProgress(merkzettel);

			boolean offlineFunctionality = resources
					.getBoolean(R.bool.include_offline_functionality);
			// The offline-save button appears only when the resource flag allows it and the object
			// is not yet saved offline.
			if (offlineFunctionality) {
				if (!currentObjectData.isSavedOffline()) {
					Button saveOffline = new Button(DetailsTabActivity.this);
					saveOffline.setText(getString(R.string.Offline_speichern));
					saveOffline.setLayoutParams(layoutParams);
					saveOffline.setOnClickListener(DetailsTabActivity.this);

					publishProgress(saveOffline);
				}
			}

			// Telefon anrufen
			String phone = currentObjectData.getPhone();
			if (phone != null) {
				// A phone value of "/" counts as no phone.
				if (!phone.equals("/")) {
					Button anrufen = new Button(DetailsTabActivity.this);
					anrufen.setText(getString(R.string.Anrufen));
					anrufen.setLayoutParams(layoutParams);
					anrufen.setOnClickListener(DetailsTabActivity.this);

					publishProgress(anrufen);
				}
			}

			// E-mail
			if (currentObjectData.getEmail() != null) {
				Button mail = new Button(DetailsTabActivity.this);
				mail.setText(getString(R.string.E_mail_schreiben));
				mail.setLayoutParams(layoutParams);
				mail.setOnClickListener(DetailsTabActivity.this);

				publishProgress(mail);
			}

			// Kontakt
			if (currentObjectData.getPhone() != null
					|| currentObjectData.getEmail() != null
					|| currentObjectData.getFax() != null
					|| currentObjectData.getAddress() != null) {
				Button contact = new Button(DetailsTabActivity.this);
				contact.setText(getString(R.string.Zum_Adressbuch_hinzufuegen));
				contact.setLayoutParams(layoutParams);
				contact.setOnClickListener(DetailsTabActivity.this);

				publishProgress(contact);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			detailsMoreTabLinear.addView((Button) update[0]);
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Setting the tag to true stops onTabChanged from rebuilding the buttons.
			detailsMoreTabLinear.setTag(Boolean.valueOf(true));
		}
	}

	/**
	 * Loads the details of a tour (from the internal storage or the web) and
	 * shows them in the details web view using the tour HTML template.
	 */
	public class PopulateTourTemplateTask extends
			AsyncTask<Object, Object, Object> {
		/**
		 * Set when the primary image is already cached; it decides the base URL of the first
		 * render.
		 */
		private boolean alreadyCached;
		private File cacheDir;

		private String objectId;

		/**
		 * Width and height in pixels requested for the primary image download, read through
		 * Integer.decode.
		 */
		private static final String previewSize = "120";

		/**
		 * Star images used by the rating rows: dark for reached levels, gray for the rest.
		 */
		private static final String starGrayPath = "file:///android_asset/star_gray.png";
		private static final String starDarkPath = "file:///android_asset/star_dark.png";

		/**
		 * A parent block is parsed only if at least one of its sub-blocks was parsed, which keeps
		 * empty sections out of the page.
		 */
		private boolean shouldBlock4beParsed = false;
		private boolean shouldBlock3beParsed = false;
		private boolean shouldBlock2beParsed = false;

		@Override
		protected void onPreExecute() {
			// Picks the same cache folder as the other tasks. It then flags loading and schedules
			// the delayed progress dialog.
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(android.os.Environment
						.getExternalStorageDirectory(), "AlpRegio");
			} else {
				cacheDir = getCacheDir();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				objectId = (String) params[0];

				// Stored data is shown first. A background thread then refreshes the stored copy
				// from the web, which only affects the next visit. If reading from storage throws,
				// the web result is used instead and written to storage.
				try {
					currentObjectData = api
							.receiveDetailedGsonFromInternalStorage(objectId);
					new Thread(new Runnable() {

						@Override
						public void run() {
							ArrayList<DetailedTourOrPoi> wrapperList = api
									.receiveDetailedTourOrPoisFromWeb(objectId,
											thisCase);
							if (wrapperList.size() > 0) {
								DetailedTourOrPoi update = wrapperList.get(0);
								if (update != null)
									api.cacheDetailedGsonToInternalStorage(
											objectId, Context.MODE_PRIVATE, update);
							}
						}
					}).start();

					Log.d(this.getClass(),
							"PopulateTourTemplateTask: recieved detailData from InternalStorage, updateThread started.");
				} catch (Exception e) {
					ArrayList<DetailedTourOrPoi> wrapperList = api
							.receiveDetailedTourOrPoisFromWeb(objectId, thisCase);
					if (wrapperList.size() > 0) {
						currentObjectData = wrapperList.get(0);
					}
					// No data means the task stops loading. onPostExecute then shows the
					// connection-error dialog, whose OK button finishes the activity.
					if (currentObjectData == null) {
						Log.d(this.getClass(),
								"PopulateTourTemplateTask: recieved null -> currentObjectData is null -> error dialog");
						ON_PROGRESS = false;
						return null;
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							api.cacheDetailedGsonToInternalStorage(objectId, Context.MODE_PRIVATE,
									currentObjectData);
						}
					}).start();
					Log.d(this.getClass(),
							"PopulateTourTemplateTask: recieved detailData from web");
				}
				String language = api.getLanguage();
				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open(
								"tourTemplate-" + language + ".html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open(
								"tourTemplate-" + language + ".html")));

				HashSet<String> saveOfflineSet = api
						.getSaveOfflineSet();
				// Objects in the offline-save set are flagged, and their distance line gets an
				// extra "Offline_gespeichert" line.
				if (saveOfflineSet.contains(currentObjectData.getId())) {
					currentObjectData.setSavedOffline(true);
				}

				// title
				String title = currentObjectData.getTitle();

				if (title == null) {
					return null;
				}

				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				// distance
				double latitude = currentObjectData.getLatitude();
				double longitude = currentObjectData.getLongitude();
				Location tmp = null;

				if (latitude != 0 && longitude != 0) {
					tmp = new Location("TOUR");
					tmp.setLatitude(latitude);
					tmp.setLongitude(longitude);
				}

				String distance = GoogleMaps.getRoundedDistanceString(
						LocationManagement.CURRENT_LOCATION, tmp);
				if (currentObjectData.isSavedOffline()) {
					distance = distance.concat("<br>"
							+ getString(R.string.Offline_gespeichert));
				}
				templateTmp.assign("distance", distance);
				templateEnd.assign("distance", distance);

				// shortText
				String shortText = currentObjectData.getShortText();

				if (shortText == null) {
					shortText = "";
				}

				templateTmp.assign("shortText", shortText);
				templateEnd.assign("shortText", shortText);

				// primary image

				String imageId = currentObjectData.getImageid();

				if (imageId == null) {
					imageId = "";
				}

				String filename = "cached-" + imageId;
				File cachedFile = new File(cacheDir, filename);
				if (cachedFile.exists()) {
					alreadyCached = true;
				}

				// templateTmp gets the cached image or the tourdefault.png placeholder.
				// templateEnd's block1 is parsed only after a successful download.
				if (alreadyCached) {
					templateTmp.assign("primaryImage", filename);
				} else {
					templateTmp.assign("primaryImage", "tourdefault.png");
				}

				templateTmp.parse("block1");

				// difficulty

				int difficultyInt = currentObjectData.getDifficulty();
				String difficulty = null;
				// Difficulty -1 leaves the row out. Above 2 maps to schwer, below 2 to leicht, and
				// exactly 2 to mittel; for example, 3 gives schwer.
				if (difficultyInt == -1) {
					difficulty = null;
				} else if (difficultyInt > 2) {
					difficulty = getString(R.string.schwer);
				} else if (difficultyInt < 2) {
					difficulty = getString(R.string.leicht);
				} else {
					difficulty = getString(R.string.mittel);
				}

				if (difficulty != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("difficulty", difficulty);
					templateTmp.parse("block2.difficulty");
					templateEnd.assign("difficulty", difficulty);
					templateEnd.parse("block2.difficulty");
				}

				// length
				double lengthDouble = currentObjectData.getLength();
				String length = null;
				if (lengthDouble >= 1000) {
					lengthDouble = Math.round(lengthDouble / (100));
					lengthDouble = lengthDouble / 10;
					length = Double.toString(lengthDouble) + " km";
				} else if (lengthDouble == 0) {
					length = null;
				} else {
					lengthDouble = Math.round(lengthDouble);
					int lengthInt = (int) lengthDouble;
					// Unlike the profile task, a length that rounds to 0 m is also dropped; for
					// example, 0.3 m gives null.
					length = lengthInt == 0 ? null : Integer
							.toString(lengthInt) + " m";
				}

				if (length != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("length", length);
					templateTmp.parse("block2.length");
					templateEnd.assign("length", length);
					templateEnd.parse("block2.length");
				}

				// time
				String hours = "";
				String minutes = "";
				int timeInt = currentObjectData.getTime();
				int hoursInt = timeInt / 60;
				int minutesInt = timeInt % 60;

				if (hoursInt == 0) {
					hours = "";
				} else if (hoursInt == 1) {
					hours = Integer.toString(hoursInt)
							+ getString(R.string._Stunde_);
				} else {
					hours = Integer.toString(hoursInt)
							+ getString(R.string._Stunden_);
				}

				if (minutesInt == 0) {
					minutes = "";
				} else {
					minutes = Integer.toString(minutesInt)
							+ getString(R.string._Minuten);
				}

				String time = null;
				if (hours.equals("") && minutes.equals("")) {
					time = null;
				} else {
					time = hours + minutes;
				}

				if (time != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("time", time);
					templateTmp.parse("block2.time");
					templateEnd.assign("time", time);
					templateEnd.parse("block2.time");
				}

				// ascent & descent
				int ascentInt = currentObjectData.getAscent();
				int descentInt = currentObjectData.getDescent();
				String ascent = Integer.toString(ascentInt);
				String descent = Integer.toString(descentInt);

				if (ascentInt == 0 && descentInt == 0) {
					ascent = null;
					descent = null;
				}

				if (ascent != null && descent != null) {
					shouldBlock2beParsed = true;
					templateTmp.assign("ascent", ascent);
					templateTmp.assign("descent", descent);
					templateTmp.parse("block2.ascentAndDescent");
					templateEnd.assign("ascent", ascent);
					templateEnd.assign("descent", descent);
					templateEnd.parse("block2.ascentAndDescent");
				}

				if (shouldBlock2beParsed) {
					templateTmp.parse("block2");
					templateEnd.parse("block2");
				}

				// condition, technique, etc.
				String condition = "";
				int conditionInt = currentObjectData.getCondition();
				if (conditionInt == 0) {
					condition = null;
				} else {
					// Always renders six stars: the first N dark and the rest gray. For example, a
					// condition of 4 gives four dark stars and two gray ones. A value of 0 leaves
					// the row out, and values above 6 give six dark stars.
					for (int i = 1; i <= 6; i++) {
						if (i <= conditionInt) {
							condition = condition
									.concat("<img src=\"" + starDarkPath
											+ "\" alt=\"\" />");
						} else {
							condition = condition
									.concat("<img src=\"" + starGrayPath
											+ "\" alt=\"\" />");
						}
					}

				}
				if (condition != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("conditionStars", condition);
					templateTmp.parse("block3.condition");
					templateEnd.assign("conditionStars", condition);
					templateEnd.parse("block3.condition");
				}

				String technique = "";
				int techniqueInt = currentObjectData.getTechnique();
				if (techniqueInt == 0) {
					technique = null;
				} else {
					for (int i = 1; i <= 6; i++) {
						if (i <= techniqueInt) {
							technique = technique
									.concat("<img src=\"" + starDarkPath
											+ "\" alt=\"\" />");
						} else {
							technique = technique
									.concat("<img src=\"" + starGrayPath
											+ "\" alt=\"\" />");
						}
					}
				}

				if (technique != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("techniqueStars", technique);
					templateTmp.parse("block3.technique");
					templateEnd.assign("techniqueStars", technique);
					templateEnd.parse("block3.technique");
				}

				String qualityOfExperience = "";
				int qualityOfExperienceInt = currentObjectData
						.getQualityOfExperience();
				if (qualityOfExperienceInt == 0) {
					qualityOfExperience = null;
				} else {
					for (int i = 1; i <= 6; i++) {
						if (i <= qualityOfExperienceInt) {
							qualityOfExperience = qualityOfExperience
									.concat("<img src=\"" + starDarkPath
											+ "\" alt=\"\" />");
						} else {
							qualityOfExperience = qualityOfExperience
									.concat("<img src=\"" + starGrayPath
											+ "\" alt=\"\" />");
						}
					}
				}

				if (qualityOfExperience != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("qualityOfExperienceStars",
							qualityOfExperience);
					templateTmp.parse("block3.qualityOfExperience");
					templateEnd.assign("qualityOfExperienceStars",
							qualityOfExperience);
					templateEnd.parse("block3.qualityOfExperience");
				}

				String landscape = "";
				int landscapeInt = currentObjectData.getLandscape();
				if (landscapeInt == 0) {
					landscape = null;
				} else {
					for (int i = 1; i <= 6; i++) {
						if (i <= landscapeInt) {
							landscape = landscape
									.concat("<img src=\"" + starDarkPath
											+ "\" alt=\"\" />");
						} else {
							landscape = landscape
									.concat("<img src=\"" + starGrayPath
											+ "\" alt=\"\" />");
						}
					}
				}

				if (landscape != null) {
					shouldBlock3beParsed = true;
					templateTmp.assign("landscapeStars", landscape);
					templateTmp.parse("block3.landscape");
					templateEnd.assign("landscapeStars", landscape);
					templateEnd.parse("block3.landscape");
				}

				if (shouldBlock3beParsed) {
					templateTmp.parse("block3");
					templateEnd.parse("block3");
				}

				// arrival

				String arrival = currentObjectData.getGettingThere();
				if (arrival != null) {
					templateTmp.assign("gettingThere", arrival);
					templateTmp.parse("gettingThere");
					templateEnd.assign("gettingThere", arrival);
					templateEnd.parse("gettingThere");
				}

				// parking

				String parking = currentObjectData.getParking();
				if (parking != null) {
					templateTmp.assign("parking", parking);
					templateTmp.parse("parking");
					templateEnd.assign("parking", parking);
					templateEnd.parse("parking");
				}

				// publicTransit

				String publicTransit = currentObjectData.getPublicTransit();
				if (publicTransit != null) {
					templateTmp.assign("publicTransit", publicTransit);
					templateTmp.parse("publicTransit");
					templateEnd.assign("publicTransit", publicTransit);
					templateEnd.parse("publicTransit");
				}

				// properties

				String properties = null;
				Properties props = currentObjectData.getProperties();
				if (props != null) {
					ArrayList<Properties.Property> prop = props.getProperty();
					if (prop != null) {
						properties = "";
						for (int i = 0; i < prop.size(); i++) {
							String toConcat = prop.get(i).getText();
							if (toConcat != null) {
								properties = properties.concat("- " + toConcat
										+ "<br/>");
							}
						}
					}
				}

				if (properties != null) {
					templateTmp.assign("properties", properties);
					templateTmp.parse("properties");
					templateEnd.assign("properties", properties);
					templateEnd.parse("properties");
				}

				// exposition

				String exposition = null;
				Exposition expo = currentObjectData.getExposition();
				if (expo != null) {
					exposition = "";
					// Adds one overlay image per direction flag, each absolutely positioned at the
					// same spot so they stack into one compass. NE/NO, EE/OO and SE/SO each share
					// one image. A non-null exposition parses its block even when no flag is set.
					if (expo.isNN()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_NN.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isNE() || expo.isNO()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_NO.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isNW()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_NW.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isEE() || expo.isOO()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_OO.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isSE() || expo.isSO()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_SO.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isSS()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_SS.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isSW()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_SW.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
					if (expo.isWW()) {
						exposition = exposition
								.concat("<img src=\"file:///android_asset/exposition_star_WW.gif\" style=\"margin-top:5px;"
										+ "position:absolute;"
										+ "left:50;\" "
										+ "alt=\"\" />");
					}
				}

				if (exposition != null) {
					shouldBlock4beParsed = true;
					templateTmp.assign("exposition", exposition);
					templateTmp.parse("block4.exposition");
					templateEnd.assign("exposition", exposition);
					templateEnd.parse("block4.exposition");
				}

				// riskPotential

				String riskPotentialNumber = null;
				RiskPotential riskPotential = currentObjectData
						.getRiskPotential();
				if (riskPotential != null) {
					riskPotentialNumber = riskPotential.getKey();
				}

				if (riskPotentialNumber != null) {
					shouldBlock4beParsed = true;
					templateTmp.assign("riskPotentialNumber",
							riskPotentialNumber);
					templateTmp.parse("block4.riskPotential");
					templateEnd.assign("riskPotentialNumber",
							riskPotentialNumber);
					templateEnd.parse("block4.riskPotential");
				}

				if (shouldBlock4beParsed) {
					templateTmp.parse("block4");
					templateEnd.parse("block4");
				}

				// longText

				String longText = currentObjectData.getLongText();
				if (longText != null) {
					templateTmp.assign("longText", longText);
					templateTmp.parse("longText");
					templateEnd.assign("longText", longText);
					templateEnd.parse("longText");
				}

				// directions

				String directions = currentObjectData.getDirections();
				if (directions != null) {
					templateTmp.assign("directions", directions);
					templateTmp.parse("directions");
					templateEnd.assign("directions", directions);
					templateEnd.parse("directions");
				}

				// tipps

				String tipps = currentObjectData.getTip();
				if (tipps != null) {
					templateTmp.assign("tip", tipps);
					templateTmp.parse("tip");
					templateEnd.assign("tip", tipps);
					templateEnd.parse("tip");
				}

				// equipment

				String equipment = currentObjectData.getEquipment();
				if (equipment != null) {
					templateTmp.assign("equipment", equipment);
					templateTmp.parse("equipment");
					templateEnd.assign("equipment", equipment);
					templateEnd.parse("equipment");
				}

				// safety guidelines

				String safetyGuidelines = currentObjectData
						.getSafetyGuidelines();
				if (safetyGuidelines != null) {
					templateTmp.assign("safetyGuidelines", safetyGuidelines);
					templateTmp.parse("safetyGuidelines");
					templateEnd.assign("safetyGuidelines", safetyGuidelines);
					templateEnd.parse("safetyGuidelines");
				}

				// additional information

				String additionalInformation = currentObjectData
						.getAdditionalInformation();
				if (additionalInformation != null) {
					templateTmp.assign("additionalInformation",
							additionalInformation);
					templateTmp.parse("additionalInformation");
					templateEnd.assign("additionalInformation",
							additionalInformation);
					templateEnd.parse("additionalInformation");
				}

				// meta
				Meta meta = currentObjectData.getMeta();
				String author = null;
				if (meta != null) {
					author = meta.getAuthor();
				}
				if (author != null) {
					templateTmp.assign("author", author);
					templateTmp.parse("author");
					templateEnd.assign("author", author);
					templateEnd.parse("author");
				} else {
					Log.e(this.getClass(), "author was null");
				}

				// source
				if (meta != null) {
					Source source = meta.getSource();
					if (source != null) {
						String name = source.getName();
						if (name == null) {
							name = "";
						}

						String url = source.getUrl();
						if (url == null) {
							url = "";
						}
						templateTmp.assign("name", name);
						templateTmp.assign("url", url);
						templateTmp.parse("source");
						templateEnd.assign("name", name);
						templateEnd.assign("url", url);
						templateEnd.parse("source");
					}
				}

				// lastModified
				if (meta != null) {
					if (meta.getDate() != null) {
						String lastModified = meta.getDate().getLastModified();
						if (lastModified != null) {
							// Reorders the date by character position: characters 8–9 are the day,
							// 5–6 the month and 0–3 the year, giving DD.MM.YYYY. The string must
							// therefore be at least 10 characters long.
							lastModified = lastModified.substring(8, 10) + "."
									+ lastModified.substring(5, 7) + "."
									+ lastModified.substring(0, 4);
							templateTmp.assign("lastModified", lastModified);
							templateTmp.parse("lastModified");
							templateEnd.assign("lastModified", lastModified);
							templateEnd.parse("lastModified");
						}
					}
				}

				// Extra space is reserved in the page when the media player view will be shown
				// below it.
				if ((AppProperties.includeAudioGuide() && currentObjectData
						.getAudio() != null)
						|| (AppProperties.includeVideoGuide() && currentObjectData
								.getVideo() != null)) {

					templateTmp.parse("extraSpace");
					templateEnd.parse("extraSpace");
				}

				// When either guide is enabled, the tour's POIs that have audio or video are
				// collected and the service is bound. onServiceConnected then starts the proximity
				// alerts for them.
				if (AppProperties.includeAudioGuide()
						|| AppProperties.includeVideoGuide()) {
					Log.e(this.getClass(), "Getting mmPois");

					ArrayList<DetailedTourOrPoi> mmPois = getAndCacheMultimediaPois();

					localServiceConnector = new LocalServiceConnector(mmPois,
							thisCase, topicUrl);
					Intent i = new Intent(DetailsTabActivity.this,
							LocalService.class);
					bindService(i, localServiceConnector, Context.BIND_AUTO_CREATE);
				}

				// The first render shows the cached or placeholder image; the download follows,
				// unless the task is cancelled.
				publishProgress(templateTmp);

				if (!alreadyCached && !isCancelled()) {
					String imgId = currentObjectData.getImageid();
					if (imgId != null) {
						Bitmap bmp = api
								.receiveBitmapWithIdFromWeb_safe(
										imgId,
										Integer.decode(previewSize),
										Integer.decode(previewSize),
										false);
						if (bmp != null) {
							api.cacheDrawableOrBitmap(bmp, imgId, false);
							templateEnd.assign("primaryImage", filename);
							templateEnd.parse("block1");
							return templateEnd;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * For the tour's POIs, keeps cached ones that have audio or video and collects their ids
		 * for a background refresh. Uncached ids are fetched in one comma-separated web request,
		 * every fetched element is cached, and only those with audio or video are kept. Returns
		 * null when the tour has no POI list.
		 */
		private ArrayList<DetailedTourOrPoi> getAndCacheMultimediaPois() {
			Pois pois = currentObjectData.getPois();
			if (pois == null) {
				return null;
			}
			ArrayList<Pois.Poi> poi = pois.getPoi();
			if (poi == null) {
				return null;
			}

			StringBuffer bufferLoad = new StringBuffer();
			StringBuffer bufferUpdate = new StringBuffer();

			ArrayList<DetailedTourOrPoi> cacheElements = new ArrayList<DetailedTourOrPoi>();

			for (int i = 0; i < poi.size(); i++) {
				Pois.Poi tmp = poi.get(i);
				if (tmp != null) {
					String id = tmp.getId();
					if (id != null) {

						DetailedTourOrPoi inCache;
						try {
							inCache = api.receiveDetailedGsonFromInternalStorage(id);
							if (inCache.getAudio() != null
									|| inCache.getVideo() != null)
								cacheElements.add(inCache);
							bufferUpdate.append(id);
							bufferUpdate.append(",");
						} catch (Exception e) {
							bufferLoad.append(id);
							bufferLoad.append(",");
						}
					}
				}
			}

			String listToLoad = bufferLoad.toString();
			// The trailing comma is dropped, so "a,b," becomes "a,b". An empty list skips the web
			// request entirely.
			if (listToLoad.endsWith(",")) {
				listToLoad = listToLoad.substring(0, listToLoad.length() - 1);
			}

			ArrayList<DetailedTourOrPoi> elements = null;
			if (listToLoad.length() > 0) {
				elements = api.receiveDetailedTourOrPoisFromWeb(listToLoad,
						thisCase);
			}

			if (elements == null || elements.size() == 0) {
				elements = new ArrayList<DetailedTourOrPoi>();
			}

			HashSet<DetailedTourOrPoi> toRemove = new HashSet<DetailedTourOrPoi>();

			// Elements are collected and removed through removeAll after the loop. Removing them
			// from elements directly inside this loop would throw ConcurrentModificationException.
			Iterator<DetailedTourOrPoi> iter = elements.iterator();
			while (iter.hasNext()) {
				DetailedTourOrPoi element = iter.next();
				if (element == null
						|| (element.getAudio() == null && element.getVideo() == null))
					toRemove.add(element);
				if (element != null)
					api.cacheDetailedGsonToInternalStorage(element.getId(), Context.MODE_PRIVATE,
							element);
			}

			elements.removeAll(toRemove);
			elements.addAll(cacheElements);

			String updateString = bufferUpdate.toString();
			if (updateString.endsWith(",")) {
				updateString = updateString.substring(0, updateString.length() - 1);
			}

			final String s = updateString;

			// The refreshed POI data only goes to storage and does not change the returned list.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<DetailedTourOrPoi> updateElements = api.receiveDetailedTourOrPoisFromWeb(s, thisCase);
					api.cacheDetailedGsonsToInternalStorage(updateElements, Context.MODE_PRIVATE);
				}
			}).start();

			return elements;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			// Clearing ON_PROGRESS here keeps the delayed dialog from appearing once this first
			// render is on screen.
			if (!isCancelled()) {
				organizeTabs();
				ON_PROGRESS = false;
				if (MyDialog != null && MyDialog.isShowing())
					MyDialog.dismiss();

				if (alreadyCached) {
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator,
							((Template) update[0]).out(), "text/html", "utf-8",
							"");
				} else {
					detailsWebView.loadDataWithBaseURL("file:///android_asset/",
							((Template) update[0]).out(), "text/html",
							"utf-8", "");
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Clearing ON_PROGRESS also covers the error path, where no progress update was
			// published.
			ON_PROGRESS = false;
			if (MyDialog != null && MyDialog.isShowing())
				MyDialog.dismiss();
			if (currentObjectData == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailsTabActivity.this);
				builder
						.setTitle(getString(R.string.Verbindungsfehler))
						.setMessage(
								getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_))
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// A non-null result is templateEnd with the downloaded image, so it is loaded with
				// the cache folder as base URL.
				if (result != null) {
					detailsWebView.clearCache(false);
					Template template = (Template) result;
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, template.out(), "text/html",
							"utf-8", "");
				}
				if ((AppProperties.includeAudioGuide() && currentObjectData
						.getAudio() != null)
						|| (AppProperties.includeVideoGuide() && currentObjectData
								.getVideo() != null)) {

					mediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);

					mediaPlayerView.setVisibility(View.VISIBLE);

					mediaPlayerView.getBwdButton().setOnClickListener(
							DetailsTabActivity.this);
					mediaPlayerView.getPlayButton().setOnClickListener(
							DetailsTabActivity.this);
					mediaPlayerView.getFwdButton().setOnClickListener(
							DetailsTabActivity.this);

					// The time label follows every progress change. Only changes made by the user
					// seek the player.
					mediaPlayerView.getSeekBar().setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onProgressChanged(SeekBar bar,
										int progress, boolean fromUser) {
									if (fromUser && mediaPlayer != null) {
										mediaPlayer.seekTo(progress);
									}
									mediaPlayerView
											.getProgressTextView()
											.setText(
													MediaPlayerView
															.millisToMinuteString(progress));
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}
							});

					String filename = null;
					if (currentObjectData.getAudio() != null)
						filename = currentObjectData.getAudio();
					else
						filename = currentObjectData.getVideo();

					// Encoding and the + to %20 replacement match onResume. Any failure leads to
					// the download offer.
					try {
						String encodedFilename = URLEncoder.encode(filename,
								"UTF-8");
						prepareMediaPlayer(encodedFilename.replace("+", "%20"));
					} catch (Exception e) {
						showMissingMultimediaFileDialog(filename);
					}
				}
			}
			// Reruns the tab handler for a tab opened while loading. That earlier call found
			// currentObjectData still null and did nothing.
			if (!tabhostDetails.getCurrentTabTag().equals("details")) {
				onTabChanged(tabhostDetails.getCurrentTabTag());
			}
		}

		/**
		 * Tab index 2 (images) is shown only when there is at least one image, and index 3
		 * (profile) only when an elevation profile exists.
		 */
		private void organizeTabs() {
			if (currentObjectData.getImages() != null
					&& currentObjectData.getImages().getImage() != null
					&& currentObjectData.getImages().getImage().size() > 0) {
				tabhostDetails.getTabWidget().getChildAt(2).setVisibility(
						View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(2).setVisibility(
						View.GONE);
			}
			if (currentObjectData.getElevationProfile() != null) {
				tabhostDetails.getTabWidget().getChildAt(3).setVisibility(
						View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(3).setVisibility(
						View.GONE);
			}
			tabhostDetails.getTabWidget().invalidate();
		}

	}

	/**
	 * Same flow as the tour task: storage first with a background refresh, two templates, a first
	 * render and then the image download. It renders poiTemplate-<language>.html with address,
	 * contact, description, source, business hours and fees blocks, and it does not bind
	 * LocalService.
	 */
	public class PopulatePOITemplateTask extends
			AsyncTask<Object, Object, Object> {
		private boolean alreadyCached = false;
		private String objectId;
		private File cacheDir;

		/**
		 * Put in front of the displayed phone number in the page.
		 */
		private static final String utf8phoneIcon = "&#x260E";
		private static final String previewSize = "120";

		@Override
		protected void onPreExecute() {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				cacheDir = new File(android.os.Environment
						.getExternalStorageDirectory(), "AlpRegio");
			} else {
				cacheDir = getCacheDir();
			}
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			ON_PROGRESS = true;
			maybeShowProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				objectId = (String) params[0];

				try {
					currentObjectData = api
							.receiveDetailedGsonFromInternalStorage(objectId);
					new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<DetailedTourOrPoi> wrapperList = api
									.receiveDetailedTourOrPoisFromWeb(objectId,
											thisCase);
							if (wrapperList.size() > 0) {
								DetailedTourOrPoi update = wrapperList.get(0);
								if (update != null)
									api.cacheDetailedGsonToInternalStorage(
											objectId, Context.MODE_PRIVATE, update);
							}
						}
					}).start();
					Log.d(this.getClass(),
							"PopulatePOITemplateTask: got detailData from InternalStorage, updateThread started.");
				} catch (Exception e) {
					ArrayList<DetailedTourOrPoi> wrapperList = api
							.receiveDetailedTourOrPoisFromWeb(objectId, thisCase);
					if (wrapperList.size() > 0) {
						currentObjectData = wrapperList.get(0);
					}
					if (currentObjectData == null) {
						Log.d(this.getClass(),
								"PopulatePOITemplateTask: recieved null -> currentObjectData is null -> error dialog");
						ON_PROGRESS = false;
						return null;
					}
					Log.d(this.getClass(),
							"PopulatePOITemplateTask: recieved detailData from web");
					new Thread(new Runnable() {
						@Override
						public void run() {
							api.cacheDetailedGsonToInternalStorage(objectId, Context.MODE_PRIVATE,
									currentObjectData);
						}
					}).start();
				}

				String language = api.getLanguage();
				Template templateTmp = new Template(new InputStreamReader(
						getAssets().open(
								"poiTemplate-" + language + ".html")));
				Template templateEnd = new Template(new InputStreamReader(
						getAssets().open(
								"poiTemplate-" + language + ".html")));

				HashSet<String> saveOfflineSet = api
						.getSaveOfflineSet();
				if (saveOfflineSet.contains(currentObjectData.getId())) {
					currentObjectData.setSavedOffline(true);
				}

				// title
				String title = currentObjectData.getTitle();

				if (title == null) {
					return null;
				}

				templateTmp.assign("title", title);
				templateEnd.assign("title", title);

				// distance
				double latitude = currentObjectData.getLatitude();
				double longitude = currentObjectData.getLongitude();
				Location tmp = null;

				if (latitude != 0 && longitude != 0) {
					tmp = new Location("POI");
					tmp.setLatitude(latitude);
					tmp.setLongitude(longitude);
				}

				String distance = GoogleMaps.getRoundedDistanceString(
						LocationManagement.CURRENT_LOCATION, tmp);
				if (currentObjectData.isSavedOffline()) {
					distance = distance.concat("<br>"
							+ getString(R.string.Offline_gespeichert));
				}
				templateTmp.assign("distance", distance);
				templateEnd.assign("distance", distance);

				// image

				String imageId = currentObjectData.getImageid();

				if (imageId == null) {
					imageId = "";
				}

				String filename = "cached-" + imageId;

				File cachedFile = new File(cacheDir, filename);
				if (cachedFile.exists()) {
					alreadyCached = true;
				}

				if (alreadyCached) {
					templateTmp.assign("primaryImage", filename);
				} else {
					templateTmp.assign("primaryImage", "poidefault.png");
				}

				templateTmp.parse("block1");

				// address

				Address address = currentObjectData.getAddress();
				if (address != null) {

					String street = address.getStreet();
					if (street == null) {
						street = "";
					}

					String housenumber = "";
					if (!street.equals("")) {
						housenumber = address.getHousenumber();
						if (housenumber == null) {
							housenumber = "";
						}
					}

					String zipcode = address.getZipcode();
					if (zipcode == null) {
						zipcode = "";
					}

					String town = address.getTown();
					if (town == null) {
						town = "";
					}

					templateTmp.assign("street", street + " " + housenumber);
					templateEnd.assign("street", street + " " + housenumber);
					templateTmp.assign("town", zipcode + " " + town);
					templateEnd.assign("town", zipcode + " " + town);

					// Block2 is parsed when any address part is non-empty. The street line is
					// still built as street plus a space plus house number.
					if (!street.equals("") || !housenumber.equals("")
							|| !zipcode.equals("") || !town.equals("")) {
						templateTmp.parse("block2");
						templateEnd.parse("block2");
					}
				}

				// phone
				StringBuffer phoneLink = new StringBuffer("");
				String phone = currentObjectData.getPhone();
				// phoneLink holds the digits for the link, with + turned into "00". The displayed
				// phone keeps its original text behind the icon prefix. "/" or null leave both
				// empty.
				if (phone != null && !phone.equals("/")) {
					for (int i = 0; i < phone.length(); i++) {
						if (phone.charAt(i) == '+') {
							phoneLink.append("00");
						}
						if (Character.isDigit(phone.charAt(i))) {
							phoneLink.append(phone.charAt(i));
						}
					}
					phone = utf8phoneIcon + " " + phone;
				} else {
					phone = "";
				}

				templateTmp.assign("phone", phone);
				templateEnd.assign("phone", phone);
				templateTmp.assign("phoneLink", phoneLink.toString());
				templateEnd.assign("phoneLink", phoneLink.toString());

				// fax
				String fax = currentObjectData.getFax();
				if (fax != null && !fax.equals("/")) {

					if (phone != null && fax.startsWith("/")
							&& phone.contains("/")) {
						// The prefix plus its space is 8 characters, so substring(8, ...) takes
						// the original phone's part before its first "/". For example, a phone of
						// "08031/123" and a fax of "/456" give "Fax: 08031/456".
						fax = (phone.substring(8, phone.indexOf('/')) + fax);
					}

					fax = ("Fax: " + fax);
				} else {
					fax = "";
				}

				templateTmp.assign("fax", fax);
				templateEnd.assign("fax", fax);

				// Block3 is shown if there is a phone or a fax to display.
				if (!phone.equals("") || !fax.equals("")) {
					templateTmp.parse("block3");
					templateEnd.parse("block3");
				}

				// mail & link
				String email = currentObjectData.getEmail();
				if (email == null) {
					email = "";
				}
				templateTmp.assign("email", email);
				templateEnd.assign("email", email);

				String homepage = currentObjectData.getHomepage();
				if (homepage != null) {
					if (!homepage.contains("http://")) {
						homepage = "http://".concat(homepage);
					}
				} else {
					homepage = "";
				}
				templateTmp.assign("homepage", homepage);
				templateEnd.assign("homepage", homepage);

				if (!email.equals("") || !homepage.equals("")) {
					templateTmp.parse("block4");
					templateEnd.parse("block4");
				}

				// description
				String description = currentObjectData.getLongText();

				if (description != null) {
					templateTmp.assign("description", description);
					templateEnd.assign("description", description);
					templateTmp.parse("block5");
					templateEnd.parse("block5");
				}

				// source
				Meta meta = currentObjectData.getMeta();
				if (meta != null) {
					Source source = meta.getSource();
					if (source != null) {

						String name = source.getName();
						if (name == null) {
							name = "";
						}
						String link = source.getUrl();
						if (link == null) {
							link = "";
						}

						templateTmp.assign("source", name);
						templateEnd.assign("source", name);

						templateTmp.assign("sourceLink", link);
						templateEnd.assign("sourceLink", link);

						templateTmp.parse("block6");
						templateEnd.parse("block6");
					}
				}

				// business hours
				String businessHours = currentObjectData.getBusinessHours();
				if (businessHours == null) {
					businessHours = "";
				}
				templateTmp.assign("businessHours", businessHours);
				templateEnd.assign("businessHours", businessHours);

				// Business hours and fees each get their own block, shown only when non-empty.
				if (!businessHours.equals("")) {
					templateTmp.parse("block7");
					templateEnd.parse("block7");
				}

				// fees
				String fees = currentObjectData.getFees();
				if (fees == null) {
					fees = "";
				}
				templateTmp.assign("fees", fees);
				templateEnd.assign("fees", fees);

				if (!fees.equals("")) {
					templateTmp.parse("block8");
					templateEnd.parse("block8");
				}

				if ((AppProperties.includeAudioGuide() && currentObjectData
						.getAudio() != null)
						|| (AppProperties.includeVideoGuide() && currentObjectData
								.getVideo() != null)) {

					templateTmp.parse("extraSpace");
					templateEnd.parse("extraSpace");
				}

				// The first render uses the cached image or the poidefault.png placeholder.
				publishProgress(templateTmp);

				if (!alreadyCached && !isCancelled()) {
					String imgId = currentObjectData.getImageid();
					if (imgId != null) {
						Bitmap bmp = api
								.receiveBitmapWithIdFromWeb_safe(
										imgId,
										Integer.decode(previewSize),
										Integer.decode(previewSize),
										false);
						if (bmp != null) {
							api.cacheDrawableOrBitmap(bmp, imgId, false);
							templateEnd.assign("primaryImage", filename);
							templateEnd.parse("block1");
							return templateEnd;
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			if (!isCancelled()) {
				organizeTabs();
				ON_PROGRESS = false;
				if (MyDialog != null && MyDialog.isShowing())
					MyDialog.dismiss();

				if (alreadyCached) {
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator,
							((Template) update[0]).out(), "text/html", "utf-8",
							"");
				} else {
					detailsWebView.loadDataWithBaseURL("file:///android_asset/",
							((Template) update[0]).out(), "text/html",
							"utf-8", "");
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			ON_PROGRESS = false;
			if (MyDialog != null && MyDialog.isShowing())
				MyDialog.dismiss();

			if (currentObjectData == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DetailsTabActivity.this);
				builder
						.setTitle(getString(R.string.Verbindungsfehler))
						.setMessage(
								getString(R.string.Die_Daten_konnten_nicht_geladen_werden__bitte_ueberpruefen_Sie_Ihre_Internetverbindung_))
						.setCancelable(false).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				if (result != null) {
					detailsWebView.clearCache(false);
					Template template = (Template) result;
					detailsWebView.loadDataWithBaseURL("file:///" + cacheDir
							+ File.separator, template.out(), "text/html",
							"utf-8", "");
				}
				// The player is set up exactly as in the tour task: visible controls, click and
				// seek listeners, then preparation of the encoded file.
				if ((AppProperties.includeAudioGuide() && currentObjectData
						.getAudio() != null)
						|| (AppProperties.includeVideoGuide() && currentObjectData
								.getVideo() != null)) {

					mediaPlayerView = (MediaPlayerView) findViewById(R.id.detailsMediaPlayer);

					mediaPlayerView.setVisibility(View.VISIBLE);

					mediaPlayerView.getBwdButton().setOnClickListener(
							DetailsTabActivity.this);
					mediaPlayerView.getPlayButton().setOnClickListener(
							DetailsTabActivity.this);
					mediaPlayerView.getFwdButton().setOnClickListener(
							DetailsTabActivity.this);

					mediaPlayerView.getSeekBar().setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener() {
								@Override
								public void onProgressChanged(SeekBar bar,
										int progress, boolean fromUser) {
									if (fromUser && mediaPlayer != null) {
										mediaPlayer.seekTo(progress);
									}
									mediaPlayerView
											.getProgressTextView()
											.setText(
													MediaPlayerView
															.millisToMinuteString(progress));
								}

								@Override
								public void onStartTrackingTouch(SeekBar arg0) {
								}

								@Override
								public void onStopTrackingTouch(SeekBar arg0) {
								}
							});

					String filename = null;
					if (currentObjectData.getAudio() != null)
						filename = currentObjectData.getAudio();
					else
						filename = currentObjectData.getVideo();

					try {
						String encodedFilename = URLEncoder.encode(filename,
								"UTF-8");
						prepareMediaPlayer(encodedFilename.replace("+", "%20"));
					} catch (Exception e) {
						showMissingMultimediaFileDialog(filename);
					}
				}
			}
			if (!tabhostDetails.getCurrentTabTag().equals("details")) {
				onTabChanged(tabhostDetails.getCurrentTabTag());
			}
		}

		/**
		 * Only the images tab is decided here. The profile tab stays hidden from onCreate, because
		 * this task runs only for non-tour objects.
		 */
		private void organizeTabs() {
			if (currentObjectData.getImages() != null
					&& currentObjectData.getImages().getImage() != null
					&& currentObjectData.getImages().getImage().size() > 0) {
				tabhostDetails.getTabWidget().getChildAt(2).setVisibility(
						View.VISIBLE);
			} else {
				tabhostDetails.getTabWidget().getChildAt(2).setVisibility(
						View.GONE);
			}
			tabhostDetails.getTabWidget().invalidate();
		}

	}

	/**
	 * Shows the progress dialog only if loading takes longer than 400 ms. A thread sleeps, then
	 * messages a Handler created on the calling thread. The handler shows the dialog only if
	 * ON_PROGRESS is still true and the activity is not finishing. Cancelling the dialog finishes
	 * the activity.
	 */
	public void maybeShowProgressDialog() {
		final Handler MyDialogHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (ON_PROGRESS && !isFinishing()) {
					MyDialog = ProgressDialog
							.show(
									DetailsTabActivity.this,
									"",
									getString(R.string._Wird_geladen_____),
									true, true,
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface arg0) {
											arg0.dismiss();
											DetailsTabActivity.this.finish();
										}
									});
				}
			}
		};

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(400);
					MyDialogHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
	}

	/**
	 * Once connected, registers itself as the service callback and passes the multimedia POIs,
	 * case and topic URL to startProximityAlert. As a ServiceCallback, it also provides unbindMe.
	 */
	private class LocalServiceConnector implements ServiceConnection,
			LocalService.ServiceCallback {
		private ArrayList<DetailedTourOrPoi> elements;
		private int thisCase;
		private String topicUrl;

		public LocalServiceConnector(ArrayList<DetailedTourOrPoi> elements,
				int thisCase, String topicUrl) {
			this.elements = elements;
			this.thisCase = thisCase;
			this.topicUrl = topicUrl;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast to LocalBinder relies on the service returning that binder type.
			LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
			localService = binder.getService();
			boundToService = true;
			localService.registerCallback(this);
			localService.startProximityAlert(elements, thisCase, topicUrl);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The platform calls this only when the service connection is lost, not on a normal
			// unbind.
			boundToService = false;
			localService.unregisterCallback();
		}

		@Override
		public void unbindMe() {
			// Unbinds only once: the flag is cleared, so the check in onDestroy will not unbind
			// again.
			if (boundToService) {
				localService.unregisterCallback();
				unbindService(this);
				boundToService = false;
			}
		}

	}

	/**
	 * Looks up the encoded filename in the AlpRegio folder on external storage and throws
	 * IOException if storage is not mounted or the file is missing. For audio, it builds and
	 * prepares the player and starts a paused progress thread. For video, it only marks the player
	 * as initialized, because playback happens in VideoViewActivity.
	 */
	public void prepareMediaPlayer(String filename) throws Exception {
		File fileOnSD = null;

		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			File cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "AlpRegio");
			fileOnSD = new File(cacheDir + File.separator + filename);
		}

		if (fileOnSD == null || !fileOnSD.exists()) {
			throw new IOException("Multimediafile not found.");
		}

		if (currentObjectData.getAudio() != null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fileOnSD.getPath());
			mediaPlayer.prepare();
			// Seeking to the seek bar's progress lets a player rebuilt in onResume continue where
			// the bar stands.
			mediaPlayer.seekTo(mediaPlayerView.getSeekBar().getProgress());
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion the progress thread is paused and the bar moves to the
							// end, so it matches the player's finished state.
							synchronized (mediaPlayerThread) {
								mediaPlayerThread.pauseMe();
								mediaPlayerView.getSeekBar().setProgress(
										mp.getDuration());
							}
						}
					});

			int duration = mediaPlayer.getDuration();
			mediaPlayerView.setDuration(duration);

			mediaPlayerThread = new MediaPlayerThread(mediaPlayer,
					mediaPlayerView);

			// The thread is paused before it starts, so the display does not update until play is
			// pressed.
			synchronized (mediaPlayerThread) {
				mediaPlayerThread.pauseMe();
				mediaPlayerThread.start();
			}
		}

		// This flag is reached only if nothing above threw; it is what lets the play, back and
		// forward buttons act.
		mediaPlayerInitialized = true;

	}

	private void showMissingMultimediaFileDialog(final String filename) {
		String message = null;
		// The message depends on whether audio is present, the same choice used when picking the
		// file.
		if (currentObjectData.getAudio() != null)
			message = getString(R.string.Der_Audiokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_);
		else
			message = getString(R.string.Der_Videokommentar_ist_aktuell_nicht_auf_Ihrem_Geraet_verfuegbar__Soll_dieser_jetzt_geladen_werden_);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(getString(R.string.Hinweis))
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.Herunterladen),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The download task is kept in a field so that onStop can cancel
								// it. It receives "audio" and the filename as its two arguments.
								downloadFileTask = new DownloadFileTask(
										DetailsTabActivity.this, false);
								downloadFileTask.execute(new String[] {
										"audio", filename });
							}
						})
				.setNegativeButton(getString(R.string.Abbrechen),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stops the progress thread while holding its monitor and wakes it in case it is waiting while
	 * paused. Then the player is stopped, released and set to null. mediaPlayerInitialized stays
	 * true, which is how onResume knows to rebuild the player.
	 */
	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayerThread != null) {
				synchronized (mediaPlayerThread) {
					mediaPlayerThread.stopMe();
					mediaPlayerThread.notify();
				}
			}
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
