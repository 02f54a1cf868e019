/*
 * The main screen of the app: it can show a splash layout for a configured time, then runs
 * initializeApp, which builds the main list and the More menu from resource arrays and starts a
 * background refresh of the category trees. Tapping a list entry either starts the intent built
 * from the entry's URI or opens SubMenuListActivity for entries that are menus. It also offers a
 * download of additional media: on the first launch through a notification whose intent carries
 * "DownloadUrls" back into this activity, and on later launches through a dialog whose answer is
 * stored in the "ApplicationPreferences" preferences. Most fields are only set by initializeApp,
 * so the list, menu and resume handlers rely on it having run first.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.mirorix.objects.CatTree;
import de.mirorix.saveoffline.DownloadFileTask;
import de.mirorix.utils.DefaultListAdapter;
import de.mirorix.utils.Log;
import de.mirorix.utils.NavigationItem;
import de.mirorix.utils.NavigationItemsHelper;
import de.mirorix.utils.SimOperatorUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serves as the click listener of its own main list. Fields stay null or false until initializeApp
 * has run.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {
	private final static int MENU_MORE = Menu.FIRST;

	/**
	 * Added to the options menu only when includeOfflineSettings is true.
	 */
	private final static int MENU_OFFLINE_SETTINGS = Menu.FIRST + 1;

	private final static String TAG = MainActivity.class.getSimpleName();

	private OAApi api;

	private Resources resources;

	private NavigationItem navigationMenu;

	private ListView hauptliste;

	private View placeHolderViewTop;

	private View placeHolderViewBottom;

	private Vector<String> vecMainMenu;

	private DefaultListAdapter adapterMainMenu;

	/**
	 * Maps the titles shown in the More dialog to their URIs. Because it is a HashMap, the dialog
	 * lists entries in hash iteration order, not in the order they were put.
	 */
	private HashMap<String, String> menuMoreUris;

	/**
	 * True only on the run where the "virgin" preference was still missing, since it defaults to
	 * true and is then stored as false.
	 */
	private boolean isVirgin = false;

	private boolean includeOfflineSettings = false;

	/**
	 * The most recently started download; onStop pauses it.
	 */
	private DownloadFileTask downloadFileTask;

	/**
	 * Kept so that showDownloadFilesDialog never stacks a second dialog and onDestroy can tell
	 * whether the offer is still open.
	 */
	private AlertDialog downloadFilesDialog;

	private AlertDialog telekomPremiumDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		boolean splashScreen = resources.getBoolean(R.bool.splash_screen);

		// The splash is shown only on a fresh start. When the activity is recreated with saved
		// state, initializeApp runs at once, so the splash does not come back after a recreation.
		if (splashScreen && savedInstanceState == null) {
			setContentView(R.layout.splash);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Used as milliseconds by Thread.sleep below.
			final long splashTime = resources.getInteger(R.integer.splash_time);

			Thread splashThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// If interrupted, the wait just ends early and startup goes on.
						Thread.sleep(splashTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Runs on the splash thread after the delay. If the user has closed the
					// activity by then, initializeApp is not run from here.
					if (!isFinishing()) {
						// initializeApp calls setContentView and touches views, so it must run on
						// the UI thread, not on this splash thread.
						runOnUiThread(initializeApp);
					}
				}
			});

			splashThread.start();
		} else {
			// Without a splash, the setup runs synchronously inside onCreate.
			initializeApp.run();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list holds only titles, so the navigation item is looked up again by its title text.
		String text = (String) parent.getAdapter().getItem(position);

		NavigationItem item = navigationMenu.getNavigationItemByTitle(text);

		// For a non-menu entry, nothing happens when no intent can be built from its URI.
		if (!item.isMenu()) {
			String uri = item.getUri();
			Intent intent = NavigationItemsHelper.getIntentFromUri(this, uri,
					text);
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					// Shown when starting the intent throws, for example when no activity handles
					// it.
					Toast.makeText(this, R.string.no_activity_found_msg,
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		} else {
			// Menu entries open the submenu screen, which receives the item itself plus a header
			// text, the list case and the POI tree type.
			Intent intent = new Intent(this, SubMenuListActivity.class);
			intent.putExtra("headerText",
					text);
			intent.putExtra(
					"CASE",
					SubMenuListActivity.PopulateListTask.SUBMENULIST_ADDITIONAL);
			intent.putExtra("navigationSubMenu",
					item);
			intent.putExtra("treeType",
					CatTree.TreeType.POI.name());

			try {
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, R.string.no_activity_found_msg,
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// includeOfflineSettings is set in initializeApp from the navigation menu definition.
		if (includeOfflineSettings) {
			MenuItem offlineSettings = menu.add(Menu.NONE,
					MENU_OFFLINE_SETTINGS, Menu.NONE,
					R.string.offline_settings);

			offlineSettings
					.setIcon(android.R.drawable.ic_menu_preferences);
		}

		MenuItem more = menu.add(Menu.NONE, MENU_MORE, Menu.NONE, R.string.more);

		more.setIcon(android.R.drawable.ic_menu_more);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		if (item.getItemId() == MENU_MORE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.more);

			CharSequence[] menuItems;
			String[] mediaFiles;

			try {
				// Throws NotFoundException when the array resource is absent. The catch below then
				// builds the dialog without the download entry.
				mediaFiles = resources.getStringArray(R.array.additionalMedia);

				if (mediaFiles != null && mediaFiles.length > 0
						&& AppProperties.includeAudioGuide()) {
					// One extra slot is reserved at the end for the download entry. With 3 More
					// URIs the array has length 4: keys fill indices 0 to 2 and the download title
					// sits at index 3.
					menuItems = new CharSequence[menuMoreUris.size() + 1];
					menuItems[menuItems.length - 1] = resources
							.getString(R.string.download_audio_title);

					int k = 0;
					for (String key : menuMoreUris.keySet()) {
						menuItems[k] = key;
						k++;
					}
				} else {
					menuItems = menuMoreUris.keySet().toArray(
							new CharSequence[menuMoreUris.size()]);
				}
			} catch (Resources.NotFoundException e1) {
				menuItems = menuMoreUris.keySet().toArray(
						new CharSequence[menuMoreUris.size()]);
				mediaFiles = null;
			}

			final CharSequence[] items = menuItems;
			final String[] additionalMedia = mediaFiles;

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// item is the index that was clicked in items, the same array shown in the
					// dialog.
					String key = items[item].toString();
					String uri = menuMoreUris.get(key);

					// The download entry is recognized by its display text. It has no URI in
					// menuMoreUris, so uri is null here.
					if (key.equals(resources
							.getString(R.string.download_audio_title))) {
						SharedPreferences prefs = getSharedPreferences(
								"ApplicationPreferences", MODE_PRIVATE);
						SharedPreferences.Editor prefEditor = prefs.edit();
						// Removing "DownloadPaused" makes showDownloadFilesDialog use the start
						// message rather than the continue message.
						prefEditor
								.remove("DownloadPaused");
						prefEditor.commit();

						// The first slot holds the literal "audio", followed by each decoded media
						// entry. Two media entries give ["audio", decoded0, decoded1].
						String[] urls = new String[additionalMedia.length + 1];
						urls[0] = "audio";

						for (int i = 1; i < urls.length; i++)
							urls[i] = URLDecoder
									.decode(additionalMedia[i - 1]);

						showDownloadFilesDialog(urls);

						dialog.dismiss();
					} else {
						// Any other entry opens through its URI. Nothing happens when no intent
						// can be built from it.
						if (uri != null) {
							Intent intent = NavigationItemsHelper
									.getIntentFromUri(MainActivity.this, uri,
											key);
							if (intent != null)
								startActivity(intent);
						}
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (item.getItemId() == MENU_OFFLINE_SETTINGS) {
				// After starting the settings screen, control still falls through to super, and
				// the return value comes from super.
				startActivity(new Intent(this, OfflineSettingsActivity.class));
			}

			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	private void showGPSDisabledDialog() {
		// The dialog can't be dismissed with back. The user must either open the location settings
		// or cancel, which shows a toast.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.gps_disabled_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_settings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent gpsSettings = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsSettings);
							}
						});

		adb.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

						Toast.makeText(MainActivity.this,
								R.string.gps_notactivated_msg,
								Toast.LENGTH_SHORT).show();
					}
				});

		AlertDialog aDialog = adb.create();

		aDialog.show();
	}

	/**
	 * Sets background images/colors depending on device orientation and resets the listViews size according to those layouts
	 *
	 * @param configuration
	 */
	private void setNeededBackground(Configuration configuration) {
		// hauptliste is null until initializeApp has run, for example during the splash, so the
		// layout is left alone then.
		if (hauptliste != null) {
			LinearLayout mainLayout = (LinearLayout) hauptliste.getParent();
			LinearLayout.LayoutParams layoutParams;

			// In landscape the placeholders get height 0 and weight 0, so the list takes all the
			// space shared out by weight.
			if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Richtige Platzhalter setzen
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0, 0);

				placeHolderViewTop.setLayoutParams(layoutParams);
				placeHolderViewBottom.setLayoutParams(layoutParams);

				// Hauptliste anpassen
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0, 100);

				hauptliste.setLayoutParams(layoutParams);

				// Hintergrund anpassen
				mainLayout
						.setBackgroundResource(R.color.landscape_background_color);
			} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// The percentages come from string resources, and Float.parseFloat throws
				// NumberFormatException if they are not numbers. Orientations other than portrait
				// and landscape leave the layout unchanged.
				float mainlistMarginTopPercent = Float.parseFloat(resources
						.getString(R.string.mainlist_margin_top_percent));
				float mainlistMarginBottomPercent = Float.parseFloat(resources
						.getString(R.string.mainlist_margin_bottom_percent));

				// Platzhalter anpassen
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0,
						mainlistMarginTopPercent);

				placeHolderViewTop.setLayoutParams(layoutParams);

				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0,
						mainlistMarginBottomPercent);

				placeHolderViewBottom.setLayoutParams(layoutParams);

				// Hauptliste anpassen
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0, 100
								- mainlistMarginTopPercent
								- mainlistMarginBottomPercent);

				hauptliste.setLayoutParams(layoutParams);

				// Hintergrund anpassen
				mainLayout.setBackgroundResource(R.drawable.mainbackground);
			}
		}
	}

	/**
	 * Called only for configuration changes the activity handles itself. Otherwise the activity is
	 * recreated and onCreate runs again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setNeededBackground(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();

		// api is null until initializeApp has run, so nothing happens while the splash is shown.
		// Each tree is set to null and then fetched again through its getter.
		if (api != null && !AppProperties.isThemeApp()) {
			api.setCatTreePOIs(null);
			api.setCatTreeTouren(null);

			api.getCatTreeTouren();
			api.getCatTreePOIs();
		}
	}

	@Override
	public void onDestroy() {
		// If the download offer is still open when the activity is destroyed, the "downloadLater"
		// flag is stored.
		if (downloadFilesDialog != null && downloadFilesDialog.isShowing()) {
			SharedPreferences prefs = getSharedPreferences(
					"ApplicationPreferences", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("downloadLater", true);
			prefEditor.commit();
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {
		// A paused download is later restarted through an intent carrying "DownloadPaused" (see
		// onNewIntent).
		if (downloadFileTask != null)
			downloadFileTask.pause();

		super.onStop();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Intents from the first-launch notification carry the media URLs as "DownloadUrls".
		// initializeApp also calls this method with the launch intent.
		String[] links = intent.getStringArrayExtra("DownloadUrls");

		if (links != null) {
			String[] urls = new String[links.length + 1];
			urls[0] = "audio";

			for (int i = 1; i < urls.length; i++)
				urls[i] = URLDecoder.decode(links[i - 1]);

			showDownloadFilesDialog(urls);

			// The extra is removed from getIntent(), so a later initializeApp on that same intent
			// does not offer the download again.
			getIntent().removeExtra("DownloadUrls");
		} else if (intent.hasExtra("DownloadPaused")) {
			String[] additionalMedia = resources.getStringArray(R.array.additionalMedia);
			String[] urls = new String[additionalMedia.length + 1];
			urls[0] = "audio";

			for (int i = 1; i < urls.length; i++)
				urls[i] = URLDecoder.decode(additionalMedia[i - 1]);

			downloadFileTask = new DownloadFileTask(this, true);
			downloadFileTask.execute(urls);
		}
	}

	private void showDownloadFilesDialog(final String[] urls) {
		// A new dialog is built only if none exists or the previous one has been closed.
		if (downloadFilesDialog == null
				|| !downloadFilesDialog.isShowing()) {
			String msg;

			SharedPreferences prefs = getSharedPreferences(
					"ApplicationPreferences",
					MODE_PRIVATE);
			// The existence of the "DownloadPaused" key, not its value, decides which message is
			// shown.
			if (prefs.contains("DownloadPaused")) {
				msg = resources.getString(R.string.download_audio_continue_msg);
			} else {
				msg = resources.getString(R.string.download_audio_start_msg);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, int id) {
									// Yes starts the download and clears "DontAskAgain", so the
									// offer may come back on later launches.
									downloadFileTask = new DownloadFileTask(MainActivity.this, true);
									downloadFileTask.execute(urls);

									dialog.dismiss();

									// Enable asking again
									SharedPreferences prefs = MainActivity.this
											.getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
									SharedPreferences.Editor prefEditor =
											prefs.edit();
									prefEditor.remove("DontAskAgain");
									prefEditor.commit();
								}
							})
					.setNeutralButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// No sets "DontAskAgain", which stops initializeApp from
									// offering the download on later launches.
									dialog.dismiss();

									// Don't ask again
									SharedPreferences prefs = MainActivity.this
											.getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
									SharedPreferences.Editor prefEditor =
											prefs.edit();
									prefEditor.putBoolean("DontAskAgain", true);
									prefEditor.commit();
								}
							})
					.setNegativeButton(R.string.later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Later only clears "DontAskAgain", so the offer comes back
									// the next time initializeApp runs.
									dialog.dismiss();

									Toast.makeText(MainActivity.this, R.string.download_next_chance_hint,
											Toast.LENGTH_LONG).show();

									SharedPreferences prefs = MainActivity.this
											.getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
									SharedPreferences.Editor prefEditor =
											prefs.edit();
									prefEditor.remove("DontAskAgain");
									prefEditor.commit();
								}
							});

			downloadFilesDialog = builder.create();
			downloadFilesDialog.show();
		}
	}

	private void showTelekomPremiumDialog(SimOperatorUtil.SimOperator simOperator) {
		// At most one promo dialog is shown at a time.
		if (telekomPremiumDialog == null || !telekomPremiumDialog.isShowing()) {
			try {
				String msg = null;

				// For any operator value other than the two handled cases, msg stays null.
				switch (simOperator) {
					case TELEKOM:
						msg = resources.getString(R.string.telekom_promo_message);
						break;
					case TELEKOM_AT:
						msg = resources.getString(R.string.telekom_at_promo_message);
						break;
					default:
						break;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

				telekomPremiumDialog = builder.create();
				telekomPremiumDialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does the one-time setup of the screen. It runs on the UI thread, either directly from
	 * onCreate or after the splash delay.
	 */
	private Runnable initializeApp = new Runnable() {

		@Override
		public void run() {
			// Set first, because onResume and UpdateTask use api once it is non-null.
			api = OAApi.instance(MainActivity.this);

			setContentView(R.layout.main);

			// Init this once
			AppProperties.init();

			Log.init(MainActivity.this);

			if (AppProperties.includeRegionFilter()) {
				api.preLoadRegionTree();
			}

			// Grab GUI elements from XML
			hauptliste = (ListView) findViewById(R.id.hauptliste);
			placeHolderViewTop = findViewById(R.id.placeholderTop);
			placeHolderViewBottom = findViewById(R.id.placeholderBottom);

			// Initialize main menu
			vecMainMenu = new Vector<String>();
			// The adapter is backed by vecMainMenu, so entries added later only appear after
			// notifyDataSetChanged below.
			adapterMainMenu = new DefaultListAdapter(
					MainActivity.this, vecMainMenu);
			hauptliste.setAdapter(adapterMainMenu);
			hauptliste.setOnItemClickListener(MainActivity.this);

			menuMoreUris = new HashMap<String, String>();

			// Add menu items from XML
			String[] menuItems = resources.getStringArray(R.array.navigationItems);
			navigationMenu = NavigationItemsHelper
					.getNavigationMenu(menuItems);
			// Decides whether onCreateOptionsMenu adds the offline settings item.
			includeOfflineSettings = navigationMenu.includesOfflineSettings();

			Log.v(getClass(), "TopTippsNeeded: "
					+ navigationMenu.includesTopTipps());

			// Add menu items from XML
			NavigationItem navItem;
			// Titles are added in the order of the navigation menu, which is the order the list
			// shows.
			for (int i = 0; i < navigationMenu.size(); i++) {
				navItem = navigationMenu.getNavigationItem(i);
				vecMainMenu.add(navItem.getTitle());
			}
			adapterMainMenu.notifyDataSetChanged();

			// These two fixed entries are always in the More dialog, whatever the resource array
			// holds.
			menuMoreUris.put(resources
					.getString(R.string.legal_notice),
					"file://impressum.html");
			menuMoreUris.put(resources
					.getString(R.string.acknowledgements),
					"file://Acknowledgements.html");

			String[] menuMoreItems = resources
					.getStringArray(R.array.menuMoreItems);

			// The array is read in pairs: an even index holds the title and the next index its
			// URL-encoded URI. A pair is kept only if its decoded URI can be handled, and a
			// repeated title replaces the earlier pair.
			for (int i = 0; i < menuMoreItems.length; i += 2) {
				try {
					String value = URLDecoder.decode(menuMoreItems[i + 1],
							"utf-8");

					if (NavigationItemsHelper.canHandleUri(value)) {
						menuMoreUris.put(menuMoreItems[i], value);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			// Applies the layout for the orientation current at startup. Later changes go through
			// onConfigurationChanged.
			setNeededBackground(resources.getConfiguration());

			SharedPreferences prefs = getSharedPreferences(
					"ApplicationPreferences", MODE_PRIVATE);

			isVirgin = prefs.getBoolean("virgin", true);

			// Writing false right away means only this first run sees isVirgin as true.
			if (isVirgin) {
				SharedPreferences.Editor prefEditor = prefs.edit();
					prefEditor.putBoolean("virgin", false);
				prefEditor.commit();
			}

			SimOperatorUtil.SimOperator simOperator = AppProperties.isTelekomPremium();

			// A null operator means no promo dialog. It is shown only on the first launch.
			if (isVirgin && simOperator != null) {
				showTelekomPremiumDialog(simOperator);
			}

			// If the list is empty it will throw an NotFoundException and everything continues!
			try {
				String[] additionalMedia = resources.getStringArray(R.array.additionalMedia);

				// On the first launch the offer is a notification, not a dialog.
				if (isVirgin) {
					// Launches download notifications
					if (additionalMedia == null || additionalMedia.length == 0) {
						// An empty array is thrown into the catch below, which skips the rest of
						// the download handling.
						throw new Resources.NotFoundException(
								"Array was found but is broken or empty");
					}

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
					int icon = R.drawable.icon;
					Notification notification = new Notification();
					notification.icon = icon;
					notification.defaults = Notification.DEFAULT_ALL;
					// DEFAULT_ALL uses the default sound, vibration and lights. FLAG_AUTO_CANCEL
					// removes the notification when it is tapped.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					Intent notificationIntent = new Intent(MainActivity.this, MainActivity.class);
					// Tapping delivers these URLs back to MainActivity, through onNewIntent or
					// through the last branch below.
					notificationIntent.putExtra("DownloadUrls", additionalMedia);

					String title;

					if (AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide()) {
						title = resources.getString(R.string.additional_media_title);
					} else if (AppProperties.includeAudioGuide()) {
						title = resources.getString(R.string.additional_audio_title);
					} else {
						title = resources.getString(R.string.additional_video_title);
					}

					notification.setLatestEventInfo(MainActivity.this,
							title,
							resources.getString(R.string.download_now_msg),
							PendingIntent.getActivity(MainActivity.this, 0, notificationIntent, 0));

					// The id is the number of media entries, so with 3 entries the id is 3. A
					// later notification with the same count replaces this one.
					int notificationID = additionalMedia.length;
					notificationManager.notify(notificationID, notification); // This needs some id

				} else if (additionalMedia != null && additionalMedia.length > 0
						&& Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
						&& !prefs.getBoolean("DontAskAgain", false)) {
					String[] urls = new String[additionalMedia.length + 1];
					urls[0] = "audio";

					for (int i = 1; i < urls.length; i++)
						urls[i] = URLDecoder.decode(additionalMedia[i - 1]);

					showDownloadFilesDialog(urls);
				}  else if (getIntent().getStringArrayExtra("DownloadUrls") != null) {
					onNewIntent(getIntent());
				}

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			LocationManagement locManagement = LocationManagement
					.instance();

			// The GPS check is done on every run of initializeApp.
			if (!locManagement.isGpsProviderEnabled()) {
				showGPSDisabledDialog();
			}

			// The tree downloads run off the UI thread after the setup.
			new UpdateTask().execute();
		}

	};

	/**
	 * Refreshes the category trees in the background unless this is a theme app.
	 */
	private class UpdateTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Theme apps skip the top tips, POI and tour trees. After a successful download, a cached
		 * tree is cleared and fetched again only while the window has focus. The region tree
		 * result is only logged, and the task always returns null.
		 */
		@Override
		protected Object doInBackground(Object... data) {
			// Downloads and saves toptipps tree

			if (!AppProperties.isThemeApp() && navigationMenu.includesTopTipps() &&
					api.updateAndSaveTopTippsTree()) {
				if (hasWindowFocus()) {
					api.setCatTreeTopTipps(null);
					api.getCatTreeTopTipps();
				}
			}

			// Downloads and saves POI tree
			if (!AppProperties.isThemeApp() && api.updateAndSavePOITree()) {
				if (hasWindowFocus()) {
					api.setCatTreePOIs(null);
					api.getCatTreePOIs();
				}
			}

			// Downloads and saves tour tree
			if (!AppProperties.isThemeApp() && api.updateAndSaveTourTree()) {
				if (hasWindowFocus()) {
					api.setCatTreeTouren(null);
					api.getCatTreeTouren();
				}
			}

			// Downloads and saves region tree
			if (AppProperties.includeRegionFilter()) {
				Log.d(getClass(), "updateAndSaveRegionTree "
						+ api.updateAndSaveRegionTree());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... data) {
		}

	}

}
