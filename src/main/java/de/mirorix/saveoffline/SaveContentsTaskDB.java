/*
 * Downloads the tours and POIs that are checked in a list so they can be used offline, and stores
 * their map tiles in an SQLite file on the SD card. doInBackground runs four stages in a fixed
 * order: detailed data of the checked elements, then the linked POIs, then images, then tiles. The
 * first stage fills linkedPois, imagesToLoad and tilesSet through the add* helpers, and the later
 * stages only read those collections. Before each stage the free SD card space is checked against
 * an estimate. Progress goes through publishProgress to onProgressUpdate, which drives the
 * three-part dialog. onPostExecute shows the returned message as a toast.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.maputils.MapMode;
import de.mirorix.maputils.MyMapTileProviderArray;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.MyProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.osmdroid.tileprovider.MapTile;

public class SaveContentsTaskDB extends AsyncTask<ArrayList<TourOrPoi>, Integer, String> {

	/**
	 * Codes sent as progress[0] to onProgressUpdate. With PROGRESS_RESET, an optional second value
	 * names the stage that starts next.
	 */
	private static final int PROGRESS_RESET = 0;
	private static final int PROGRESS_LOADING_DATA = 1;
	private static final int PROGRESS_LOADING_IMAGES = 2;
	private static final int PROGRESS_LOADING_TILES = 3;

	/**
	 * Fixed size guesses per element and per image. They are used both for the free-space checks
	 * and to turn loaded counts into byte progress.
	 */
	private static final long DETAILED_TOURORPOI_SIZE_IN_BYTES = 40 * 1024;
	private static final long AVERAGE_IMAGE_SIZE_IN_BYTES = 100 * 1024;

	private MyProgressDialog progressDialog;

	/**
	 * Zoom range, inclusive at both ends, for which tiles are collected around each point: seven
	 * levels, from 10 to 16.
	 */
	private static final int ZOOM_MIN = 10;
	private static final int ZOOM_MAX = 16;

	private Activity activity;
	private ArrayList<MapMode> mapModes;

	/**
	 * App type, handed unchanged to every web request for detailed data.
	 */
	private int thisCase;
	private OAApi api;

	/**
	 * Work lists built during the first stage. tilesSet is a set, so adding a tile that compares
	 * equal to one already held adds nothing.
	 */
	private ArrayList<TourOrPoi> elementsToLoad;
	private ArrayList<String> linkedPois;
	private ArrayList<ImageToLoad> imagesToLoad;
	private HashSet<TileInfo> tilesSet;

	/**
	 * Image cache folder. doInBackground sets it before any image is downloaded, and downloadImage
	 * relies on it.
	 */
	private File cacheDir;

	/**
	 * Rotates through 0 to 3 and is passed as the first format argument of each tile URL.
	 */
	private int counter = 0;

	public SaveContentsTaskDB(Activity activity, ArrayList<MapMode> mapModes, int apptype) {
		super();
		this.activity = activity;
		this.mapModes = mapModes;
		this.api = OAApi.instance(activity);

		this.thisCase = apptype;

		this.elementsToLoad = new ArrayList<TourOrPoi>();
		this.linkedPois = new ArrayList<String>();
		this.imagesToLoad = new ArrayList<ImageToLoad>();
		this.tilesSet = new HashSet<TileInfo>();
	}

	/**
	 * One pending image: its id, the size to request, and whether it belongs to the gallery, which
	 * selects the cache key prefix.
	 */
	private class ImageToLoad {

		private String id;
		private int width;
		private int height;
		private boolean forGallery;

		private ImageToLoad(String id, int width, int height, boolean forGallery) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.forGallery = forGallery;
		}

	}

	/**
	 * Runs on the UI thread before doInBackground, so the dialog exists when the background code
	 * calls setBytesToLoad.
	 */
	protected void onPreExecute() {
		progressDialog = new MyProgressDialog(activity, "", true);
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(false) does not interrupt the worker thread. It only sets the flag that
				// the background loops check with isCancelled, so the current download still
				// finishes.
				cancel(false);
			}

		});
		progressDialog.getPartOneTextView().setText(MyApplication.getAppContext().getString(R.string.Download_des_Inhalts));
		progressDialog.getPartTwoTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Bilder));
		progressDialog.getPartThreeTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Karte));
		progressDialog.show();
	}

	@Override
	protected String doInBackground(ArrayList<TourOrPoi>... params) {

		// Without mounted external storage there is nowhere to put the tile database or the image
		// cache, so the task cancels itself and returns the error text.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cancel(false);
			return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		} else {

			String tilePath = Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator + "offline_tiles.sqlite";
			SQLiteDatabase mDb = SaveMapTilesTaskDB.openOrCreateDatabase(tilePath);

			// cache directory for the downloaded images
			this.cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");

			// create this directory if not already created
			if (!this.cacheDir.exists())
				this.cacheDir.mkdirs();

			// Only the first argument is read, and only its entries checked in the list view are
			// downloaded.
			for (TourOrPoi p : params[0]) {
				if (p.isCheckedInListView())
					this.elementsToLoad.add(p);
			}

			// Returning here leaves the success-only steps at the end unrun.
			if (this.elementsToLoad.size() == 0) {
				return MyApplication.getAppContext().getString(R.string.Sie_haben_keine_Auswahl_getroffen_);
			} else {

				// Example: three checked elements give 3 × 40960 = 122880 estimated bytes.
				long bytesEstimated = this.elementsToLoad.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
				if (Util.bytesAvailableOnSdCard() < bytesEstimated) {
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
				} else {

					progressDialog.setBytesToLoad(bytesEstimated);

					for (int i = 0; i < this.elementsToLoad.size(); i++) {

						if (isCancelled()) {
							// makes no sense to continue
							break;
						} else {
							TourOrPoi towp = this.elementsToLoad.get(i);
							// Must run first, because its three add* calls fill the tile set,
							// linkedPois and imagesToLoad that the later stages depend on.
							DetailedTourOrPoi dtp = downloadDetailedTourOrPoi(towp);
							// A single missing element aborts the whole run, with no Merkzettel
							// update.
							if (dtp == null) {// show message: internet problems
								return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
							} else {
								addMapTilesOfTourOrPoi(dtp);
								addAdditionalDataOfTour(dtp);
								addImagesOfTour(dtp);
								publishProgress(PROGRESS_LOADING_DATA, i + 1, MyProgressDialog.PROGRESS_TWO);
							}
						}
					}

					// Linked POIs are only known after every tour has been parsed, so their space
					// check has to come after the first loop.
					bytesEstimated = this.linkedPois.size() * DETAILED_TOURORPOI_SIZE_IN_BYTES;
					if (Util.bytesAvailableOnSdCard() < bytesEstimated) {
						return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					} else {

						progressDialog.setBytesToLoad(bytesEstimated);
						publishProgress(PROGRESS_RESET);

						for (int i = 0; i < this.linkedPois.size(); i++) {
							if (isCancelled()) {
								break;
							} else {
								DetailedTourOrPoi linkedPoi = downloadLinkedPoi(this.linkedPois.get(i));
								if (linkedPoi == null) {
									return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
								} else {
									// Linked POIs add their tiles to the shared set but add no
									// images or further links.
									addMapTilesOfTourOrPoi(linkedPoi);
									publishProgress(PROGRESS_LOADING_DATA, i + 1, MyProgressDialog.PROGRESS_ONE);
								}
							}
						}

						bytesEstimated = this.imagesToLoad.size() * AVERAGE_IMAGE_SIZE_IN_BYTES;
						if (Util.bytesAvailableOnSdCard() < bytesEstimated) {
							return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
						} else {

							progressDialog.setBytesToLoad(bytesEstimated);
							publishProgress(PROGRESS_RESET, PROGRESS_LOADING_IMAGES);

							// The result of downloadImage is not checked, so an image that fails
							// does not stop the run or change its result.
							for (int i = 0; i < this.imagesToLoad.size() && (!isCancelled()); i++) {
								downloadImage(this.imagesToLoad.get(i));
								publishProgress(PROGRESS_LOADING_IMAGES, i + 1, MyProgressDialog.PROGRESS_ONE);
							}

							// The tile count is taken before any tiles are removed, so the
							// progress value (numberOfTiles - tilesSet.size()) is the number
							// already handled. Example: 200 tiles with 50 left gives 150.
							int numberOfTiles = this.tilesSet.size();
							bytesEstimated = this.tilesSet.size() * MapMode.tileSizeInBytes;
							if (Util.bytesAvailableOnSdCard() < bytesEstimated) {
								return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
							} else {

								progressDialog.setBytesToLoad(bytesEstimated);
								publishProgress(PROGRESS_RESET, PROGRESS_LOADING_TILES);

								Iterator<TileInfo> it = tilesSet.iterator();
								// Set only when a tile was actually downloaded. Tiles found
								// already stored are removed but do not count as a reason for
								// another pass.
								boolean loadedInPass = false;

								// Tiles that fail to download stay in tilesSet and the iterator is
								// restarted below, so failed tiles are retried on later passes.
								// The loop ends when the set is empty, the task is cancelled or a
								// pass loaded no tile.
								while (tilesSet.size() > 0 && !isCancelled() && it.hasNext()) {

									TileInfo ti = it.next();
									long z = ti.zoom;
									long x = ti.x;
									long y = ti.y;
									// Java applies + before <<, so this computes (((z << z) + x)
									// << z) + y. Example: z=10, x=5, y=7 gives ((10240 + 5) << 10)
									// + 7 = 10490887. The existence check and the insert use the
									// same key together with the provider name.
									long key = ((z << (int) z) + x << (int) z) + y;
									String provider = ti.mapMode.name();
									// A row with this key and provider means an earlier run
									// already stored the tile.
									Cursor c = mDb.query(SaveMapTilesTaskDB.TILES_TABLE_NAME, new String[] { "key" }, "key = " + key + " AND provider = '" + provider + "'", null, null, null,
											null);
									boolean stored = c.getCount() > 0;
									c.close();
									if (stored) {
										Log.v(SaveMapTilesTaskDB.class.getSimpleName(), "tile " + ti + " already in database -> no need to download");
										// needn't download
										it.remove();
										publishProgress(PROGRESS_LOADING_TILES, numberOfTiles - tilesSet.size(), MyProgressDialog.PROGRESS_ONE);
									} else {

										ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
										InputStream in = null;
										try {
											// The base URL of the map mode is a format string that
											// takes counter, zoom, x and y in that order.
											String sUrl = String.format(ti.mapMode.getBaseUrl(), counter, ti.zoom, ti.x, ti.y);
											// Example: counter 3 wraps to 0, so successive tiles
											// cycle through the values 0, 1, 2, 3.
											counter = (counter == 3 ? 0 : counter + 1);
											System.setProperty("http.agent", "");
											URL url = new URL(sUrl);
											URLConnection conn = url.openConnection();
											// After clearing the JVM-wide http.agent property, the
											// API's own user agent is set on each connection.
											conn.setRequestProperty("User-Agent", OAApi.instance(activity).getUserAgentHeaderValue());
											in = conn.getInputStream();

											int len;
											byte[] byteBuffer = new byte[8192];
											// The whole tile is buffered in memory and inserted as
											// a single BLOB only after the stream has been read to
											// its end.
											while ((len = in.read(byteBuffer)) > 0) {
												baOutputStream.write(byteBuffer, 0, len);
											}

											ContentValues cv = new ContentValues(3);
											cv.put("key", key);
											cv.put("provider", provider);
											cv.put("tile", baOutputStream.toByteArray());
											mDb.insert(SaveMapTilesTaskDB.TILES_TABLE_NAME, null, cv);

											Log.v(SaveMapTilesTaskDB.class.getSimpleName(), "tile " + ti + " downloaded and stored in db");
											// successfully downloaded
											it.remove();
											loadedInPass = true;

										} catch (IOException e) {
											// The tile is not removed from the set, so it stays
											// eligible for a retry pass.
											Log.e("SaveContentsTilesTaskDB", "Error downloading: '" + ti);
											e.printStackTrace();
										} finally {
											try {
												if (baOutputStream != null) {
													baOutputStream.close();
												}
												if (in != null) {
													in.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}

										publishProgress(PROGRESS_LOADING_TILES, numberOfTiles - tilesSet.size(), MyProgressDialog.PROGRESS_ONE);
									}

									// Start a new pass over the tiles still in the set, which
									// are the ones that failed in this pass, if it loaded any.
									if (!it.hasNext() && loadedInPass) {
										it = tilesSet.iterator();
										loadedInPass = false;
									}
								}
							}
						}
					}
				}
			}

			// Closed before the Merkzettel step, which needs only the remaining tile set and the
			// cancel flag.
			mDb.close();

			// The Merkzettel is only updated when the run was not cancelled and every tile was
			// stored. The early returns above skip it as well.
			if (!isCancelled() && tilesSet.isEmpty()) {
				// mark the saved elements as saved offline and add them to the Merkzettel
				for (TourOrPoi p : this.elementsToLoad) {
					// Each element is marked as saved and its id is added to the offline set
					// before the whole list is added to the Merkzettel.
					p.setSavedOffline(true);
					api.addToSaveOfflineSet(p.getId());
				}
				api.addToMerkzettel(this.elementsToLoad);
				return MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
			} else {
				return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
			}
		}
	}

	/**
	 * Runs on the UI thread. For the loading codes, progress[1] is a count of finished items and
	 * progress[2] selects the bar. Example: the 3rd image gives 3 × 102400 = 307200 loaded bytes.
	 */
	protected void onProgressUpdate(Integer... progress) {

		switch (progress[0]) {
		case PROGRESS_RESET:
			progressDialog.resetProgressOne();
			if (progress.length > 1) {
				// Moving to the image stage checks the content label, moves the bold highlight to
				// the image label and clears the secondary progress.
				if (progress[1] == PROGRESS_LOADING_IMAGES) {
					progressDialog.getPartOneTextView().setChecked(true);
					progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);
					progressDialog.getProgressBar().setSecondaryProgress(0);
				}
				// Moving to the tile stage checks the image label and highlights the map label.
				if (progress[1] == PROGRESS_LOADING_TILES) {
					progressDialog.getPartTwoTextView().setChecked(true);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
				}
			}
			break;
		case PROGRESS_LOADING_DATA:
			progressDialog.setLoadedBytes(progress[1] * DETAILED_TOURORPOI_SIZE_IN_BYTES, progress[2]);
			break;
		case PROGRESS_LOADING_IMAGES:
			progressDialog.setLoadedBytes(progress[1] * AVERAGE_IMAGE_SIZE_IN_BYTES, progress[2]);
			break;
		case PROGRESS_LOADING_TILES:
			progressDialog.setLoadedBytes(progress[1] * MapMode.tileSizeInBytes, progress[2]);
			break;
		default:
			break;
		}
	}

	protected void onPostExecute(String result) {

		// The neutral button may already have dismissed the dialog, so dismiss is only called when
		// it is still showing.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// leave saving mode after a successful download
		if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_))) {
			if (activity instanceof DetailListTabActivity) {
				((DetailListTabActivity) activity).disableSavingMode();
				((DetailListTabActivity) activity).getDetailList().invalidateViews();
			}
			if (activity instanceof DetailsTabActivity) {
			}
		}

		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns {width, height} of the screen in pixels, minus the tab widget and the header height
	 * in either tab activity. Gallery images are requested at this size.
	 */
	private int[] getImageMetrics() {

		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;

		// subtract the height of the tab widget and the tab header
		if (activity instanceof DetailListTabActivity) {
			height = height - ((DetailListTabActivity) activity).getTabhostDetailList().getTabWidget().getHeight()
					- ((DetailListTabActivity) activity).getTabsHeader().getHeight();
		}
		if (activity instanceof DetailsTabActivity) {
			height = height - ((DetailsTabActivity) activity).getTabhostDetails().getTabWidget().getHeight()
					- ((DetailsTabActivity) activity).getDetailsTabHeader().getHeight();
		}

		return new int[] { width, height };
	}

	/**
	 * Routing tours come from internal storage. All other elements are fetched from the web, and
	 * the first result is cached under the element id with 0. A null return tells doInBackground
	 * to abort with the connection message.
	 */
	private DetailedTourOrPoi downloadDetailedTourOrPoi(TourOrPoi toLoad) {

		DetailedTourOrPoi dtopForCaching = null;
		// routing tours are read from internal storage
		if (toLoad.isRoutingTour()) {
			try {
				dtopForCaching = api.receiveDetailedGsonFromInternalStorage(toLoad.getId());
			} catch (Exception e) {
				dtopForCaching = null;
				e.printStackTrace();
			}
		} else {

			ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(toLoad.getId(), thisCase);
			if (wrapperList.size() > 0) {
				dtopForCaching = wrapperList.get(0);
			}

			if (dtopForCaching != null) {
				api.cacheDetailedGsonToInternalStorage(toLoad.getId(), 0, dtopForCaching);
			}
		}
		return dtopForCaching;
	}

	/**
	 * Same web-fetch-and-cache path as for ordinary elements, but cached under the id of the
	 * returned object. An empty result list gives null.
	 */
	private DetailedTourOrPoi downloadLinkedPoi(String poiId) {

		ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(poiId, thisCase);

		DetailedTourOrPoi dtp = null;
		if (wrapperList.size() > 0) {
			dtp = wrapperList.get(0);
		}

		if (dtp != null) {
			api.cacheDetailedGsonToInternalStorage(dtp.getId(), 0, dtp);
		}

		return dtp;
	}

	/**
	 * The cache key depends on the gallery flag, so the same id can be cached once for the gallery
	 * and once for other views.
	 */
	private void downloadImage(ImageToLoad iTL) {

		String keyForCache;
		if (iTL.forGallery) {
			keyForCache = "cachedForGallery-" + iTL.id;
		} else {
			keyForCache = "cached-" + iTL.id;
		}

		File forCache = new File(cacheDir, keyForCache);

		// check if file exists
		if (!forCache.exists()) {
			// and if not, try to download it
			Bitmap bmp = api.receiveBitmapWithIdFromWeb_safe(iTL.id, iTL.width, iTL.height, false);
			if (bmp != null) {
				api.cacheDrawableOrBitmap(bmp, iTL.id, iTL.forGallery);
			}
		}

	}

	/**
	 * For each zoom from 10 to 16 it adds the 3×3 block of tiles around the element's point, which
	 * is 63 positions for each map mode. When SwissTopo is enabled and the summer outdoor mode is
	 * selected, a SwissTopo tile is added too wherever the bounds test matches.
	 */
	private void addMapTilesOfTourOrPoi(DetailedTourOrPoi toAdd) {

		// Define if additional tiles must be loaded for SwissTopo
		boolean downloadWithTilesOverlay = false;
		// The SwissTopo overlay only comes with the summer outdoor mode, so the extra tiles are
		// only collected when that mode is among the selected ones.
		if (AppProperties.includeSwissTopoMap() && mapModes.contains(MapMode.OUTDOORACTIVE_SUMMER)) {
			downloadWithTilesOverlay = true;
		}

		// fetch the Swiss map bounds once for all tiles
		JsonObject maptilebounds = null;
		if (downloadWithTilesOverlay) {
			maptilebounds = OAApi.instance(activity).getCHMapBounds();
		}

		double north = toAdd.getLatitude();
		double west = toAdd.getLongitude();

		for (int z = ZOOM_MIN; z <= ZOOM_MAX; z++) {
			// upper left tile
			TileInfo ul = Util.getMapTileFromCoordinates(north, west, z);

			// loop all neighbour tiles of current zoom
			for (int x = ul.x - 1; x <= (ul.x + 1); x++) {
				for (int y = ul.y - 1; y <= (ul.y + 1); y++) {

					for (MapMode mapMode : this.mapModes) {
						if (downloadWithTilesOverlay && (mapMode == MapMode.OUTDOORACTIVE_SUMMER)) {

							// original outdoor tile
							tilesSet.add(new TileInfo(x, y, z, mapMode));

							// SwissTopo Tile
							if (MyMapTileProviderArray.isCHTile(maptilebounds, new MapTile(z, x, y))) {
								tilesSet.add(new TileInfo(x, y, z, MapMode.SWISSTOPO));
							}
						} else {
							tilesSet.add(new TileInfo(x, y, z, mapMode));
						}
					}
				}
			}
		}
	}

	/**
	 * Only elements whose type is "tour" add linked POIs, an elevation profile image and tiles
	 * along the geometry. Other types add nothing here.
	 */
	private void addAdditionalDataOfTour(DetailedTourOrPoi toAdd) {

		// get additional data of tour and add to lists
		if (toAdd.getType().equals("tour")) {

			// get maximal width for elevationProfile
			final int MAX_WIDTH = activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);

			// 1. Collect linked pois
			Pois praeparatedPois = toAdd.getPois();
			if (praeparatedPois != null) {
				ArrayList<Pois.Poi> POIs = praeparatedPois.getPoi();
				if (POIs != null) {
					for (Pois.Poi xmlPoi : POIs) {
						// Only POIs marked as link-suggested are queued for the linked-POI stage.
						// IDs are appended as they are found, with no check for duplicates.
						if (xmlPoi.isLinkSuggested()) {
							this.linkedPois.add(xmlPoi.getId());
						}
					}
				}
			}

			// 2. Collect elevationProfile
			ElevationProfile xmlElevationProfile = toAdd.getElevationProfile();
			if (xmlElevationProfile != null) {
				String imageId = xmlElevationProfile.getId();
				if (imageId != null) {
					// The elevation profile is requested as a square of the profile template
					// width, and it is not a gallery image.
					this.imagesToLoad.add(new ImageToLoad(imageId, MAX_WIDTH, MAX_WIDTH, false));
				}
			}

			// 3. Add additional tiles of the geometry of whole tour
			String geometry = toAdd.getGeometry();
			if (geometry != null) {

				// Define if additional tiles must be loaded for SwissTopo
				boolean downloadWithTilesOverlay = false;
				if (AppProperties.includeSwissTopoMap() && mapModes.contains(MapMode.OUTDOORACTIVE_SUMMER)) {
					downloadWithTilesOverlay = true;
				}

				// fetch the Swiss map bounds once for all tiles
				JsonObject maptilebounds = null;
				if (downloadWithTilesOverlay) {
					maptilebounds = OAApi.instance(activity).getCHMapBounds();
				}

				// The geometry is split into space-separated "longitude,latitude" pairs, so geo[0]
				// is the longitude and geo[1] the latitude.
				String coordinates[] = geometry.split(" ");

				// on long geometries only every n-th coordinate is used
				final int MAX_COORDINATES_TO_ADD = 1000;
				int diff = 1;
				if (coordinates.length > MAX_COORDINATES_TO_ADD) {
					// Integer division sets the step. Example: 2500 coordinates give a step of 2,
					// so 1250 points are used. Up to 1999 coordinates give a step of 1, so all
					// points are used.
					diff = coordinates.length / MAX_COORDINATES_TO_ADD;
				}

				// The cancel flag is also checked here, so a long tour geometry can be stopped
				// part way through.
				for (int i = 0; ((i * diff) < coordinates.length) && !isCancelled(); i++) {

					String geo[] = coordinates[i * diff].split(",");

					double north2 = Double.valueOf(geo[1]);
					double west2 = Double.valueOf(geo[0]);

					// Each sampled point adds the same 3×3 blocks as addMapTilesOfTourOrPoi, so
					// neighbouring points mostly produce tiles that compare equal and add nothing
					// new to the set.
					for (int z = ZOOM_MIN; z <= ZOOM_MAX; z++) {
						// upper left tile
						TileInfo ul = Util.getMapTileFromCoordinates(north2, west2, z);

						// loop all neighbour tiles of current zoom
						for (int x = ul.x - 1; x <= (ul.x + 1); x++) {
							for (int y = ul.y - 1; y <= (ul.y + 1); y++) {

								for (MapMode mapMode : this.mapModes) {
									if (downloadWithTilesOverlay && (mapMode == MapMode.OUTDOORACTIVE_SUMMER)) {

										// original outdoor tile
										tilesSet.add(new TileInfo(x, y, z, mapMode));

										// SwissTopo Tile
										if (MyMapTileProviderArray.isCHTile(maptilebounds, new MapTile(z, x, y))) {
											tilesSet.add(new TileInfo(x, y, z, MapMode.SWISSTOPO));
										}
									} else {
										tilesSet.add(new TileInfo(x, y, z, mapMode));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the main image and every gallery image that has an id. Downloading happens later, in
	 * the image stage.
	 */
	private void addImagesOfTour(DetailedTourOrPoi toAdd) {

		int metrics[] = getImageMetrics();

		// 1. Collect main image -> viewtype image
		String imageid = toAdd.getImageid();
		if (imageid != null) {
			// size for the list view: 120px
			this.imagesToLoad.add(new ImageToLoad(imageid, 120, 120, false));
		}

		// 2. Collect gallery images -> viewpager images
		Images images = toAdd.getImages();
		if (images != null) {
			ArrayList<Images.Image> image = images.getImage();
			if (image != null && image.size() > 0) {
				for (Images.Image xmlImage : image) {
					String imageId = xmlImage.getId();
					if (imageId != null) {
						// Gallery images are requested at the screen size minus the tab bars,
						// taken from getImageMetrics.
						this.imagesToLoad.add(new ImageToLoad(imageId, metrics[0], metrics[1], true));
					}
				}
			}
		}
	}
}
