/*
 * Downloads the checked tours and points of interest for offline use as an AsyncTask, and reports
 * progress in a MyProgressDialog that onPreExecute creates. doInBackground runs four phases in
 * order, and each phase starts only after an estimated free-space check on external storage. The
 * phases fetch detail data for each selected element, then detail data for the points linked from
 * tours, then images, then map tiles, which are written into a temporary folder. The detail phases
 * fill the tile queue and the image list that the later phases use, so the phases cannot be
 * reordered. When the tile run finishes uncancelled with no failed tile, the folder is zipped and
 * each element is marked saved offline; onPostExecute and onCancelled delete the temporary folder
 * on a separate thread.
 */
package de.mirorix.saveoffline;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.mirorix.alpregio.Churfranken.DetailListTabActivity;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.maputils.MapMode;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.ElevationProfile;
import de.mirorix.objects.Images;
import de.mirorix.objects.Pois;
import de.mirorix.objects.TourOrPoi;
import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import org.osmdroid.tileprovider.util.StreamUtils;

public class SaveContentsTask extends AsyncTask<ArrayList<TourOrPoi>, Integer, String> {

	private Activity activity;
	private int expectedFileCount;
	private MyProgressDialog progressDialog;
	private OAApi api;
	private int thisCase;
	/**
	 * Step codes sent as the first publishProgress value and switched on in onProgressUpdate;
	 * RESET may carry the next step as a second value.
	 */
	private final static int RESET = 0, LOADING_DETAILDATA = 1, LOADING_IMAGES = 2, LOADING_MAPTILES = 3, COMPRESSING_DATA = 4;

	/** amount of bytes for one detailed tour or poi */
	private static final long detailedTourOrPoiSizeInBytes = 1024 * 40;
	/** amount of bytes needed on average for every image */	
	private static final long averageImageSizeInBytes = 1024 * 100;
	
	/**
	 * Tiles to fetch, filled during the detail phases and drained by the tile phase; repeated
	 * tiles from overlapping blocks collapse as far as TileInfo's equals and hashCode allow.
	 */
	private final HashSet<TileInfo> queue = new HashSet<TileInfo>();
	/**
	 * The zoom range is inclusive, so each sampled point adds eight levels times a 3x3 block, up
	 * to 72 tiles.
	 */
	private final int zoomMax = 17, zoomMin = 10; 
	/**
	 * Fills the first placeholder of baseUrl and cycles 0, 1, 2, 3, 0 across tile requests.
	 */
	private int counter = 0;
	/**
	 * Shared by every tile download and closed in that attempt's finally block.
	 */
	private BufferedInputStream in;
    private BufferedOutputStream out;	
	/**
	 * Placeholders are filled in the order counter, zoom, x, y; the text after its last dot also
	 * gives the file extension of the temporary tile files.
	 */
	private String baseUrl = "http://s%d.tiles.example/mobile/map/%d/%d/%d.png";

	/**
	 * download tiles into this directory temporarily
	 */
	private File tempFolder;
	
	/**
	 * Holds only the elements checked in the list view; it is read again after the tile phase to
	 * mark them saved.
	 */
	private ArrayList<TourOrPoi> elementsToLoad;
	
	/** 
	 * Constructor for SaveContentsTask
	 * @param activity the calling activity
	 * @param apptype see OAApi
	 */
	public SaveContentsTask(Activity activity, int apptype) {
		this.activity = activity;
		api = OAApi.instance(activity);
		// Stored so it can be passed to every web request for detail data.
		thisCase = apptype;
	}

	@Override
	protected void onPreExecute() {

		// The dialog is built here on the UI thread before doInBackground runs, and doInBackground
		// later calls its setBytesToLoad.
		progressDialog = new MyProgressDialog(activity, "", true);
		progressDialog.setButton(MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(false) does not interrupt a running request; doInBackground notices it
				// only at the isCancelled checks between items, and onCancelled then runs instead
				// of onPostExecute.
				cancel(false);
			}
		});

		progressDialog.getPartOneTextView().setText(MyApplication.getAppContext().getString(R.string.Download_des_Inhalts));
		progressDialog.getPartTwoTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Bilder));
		progressDialog.getPartThreeTextView().setText(MyApplication.getAppContext().getString(R.string.Download_der_Karte));
		progressDialog.show();

	}

	@SuppressWarnings("unchecked")
	@Override
	protected String doInBackground(ArrayList<TourOrPoi>... params) {
		String retValue;
		// Without mounted external storage nothing is downloaded and tempFolder stays null, which
		// onPostExecute checks for.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			// temp folder for downloaded map tiles
			String tempFolderPath = Environment.getExternalStorageDirectory() + File.separator + MapMode.OUTDOORACTIVE_SUMMER.name();
			tempFolder = new File(tempFolderPath);
			
			// the temp folder is deleted afterwards in a block synchronized on the same folder
			synchronized (tempFolder) {
				elementsToLoad = new ArrayList<TourOrPoi>();
				for (TourOrPoi p : params[0])
					if (p.isCheckedInListView()) elementsToLoad.add(p);
				// With no checked element no phase runs, and this resource string becomes the
				// result.
				if (elementsToLoad.size() == 0) retValue = MyApplication.getAppContext().getString(R.string.Sie_haben_keine_Auswahl_getroffen_);
				else {

					// download part
					ArrayList<String> linkedPois = new ArrayList<String>();
					ArrayList<ImageToLoad> imagesToLoad = new ArrayList<ImageToLoad>();
					File cacheDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
					if (!cacheDir.exists()) cacheDir.mkdirs();		

					// resources that are used to create an image
					int elevationProfileWidth = activity.getResources().getDimensionPixelSize(R.dimen.profile_template_default_width);
					
					// for items of the gallery	
					int imageWidth = activity.getResources().getDisplayMetrics().widthPixels;
					// Gallery images are requested at screen size, with the tab bar and header
					// heights subtracted inside the two tab activities; for example, 1920 minus
					// 120 minus 200 gives 1600 pixels.
					int imageHeight = activity.getResources().getDisplayMetrics().heightPixels;
					if (activity instanceof DetailListTabActivity) {
						DetailListTabActivity dActivity = (DetailListTabActivity) activity;
						imageHeight = imageHeight - dActivity.getTabhostDetailList().getTabWidget().getHeight() - dActivity.getTabsHeader().getHeight();
					}
					if (activity instanceof DetailsTabActivity) {
						DetailsTabActivity dActivity = (DetailsTabActivity) activity;
						imageHeight = imageHeight - dActivity.getTabhostDetails().getTabWidget().getHeight() - dActivity.getDetailsTabHeader().getHeight();
					}
						
					// Download journeys first
					expectedFileCount = elementsToLoad.size();
					// The long constant keeps the product in long arithmetic, so three elements
					// need 3 * 40960 = 122880 bytes; if free space is below that, this phase and
					// all later ones are skipped.
					long bytes = expectedFileCount * detailedTourOrPoiSizeInBytes;
					if (Util.bytesAvailableOnSdCard() < bytes) retValue = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					else {
						progressDialog.setBytesToLoad(bytes);
						for (int i = 0; i < elementsToLoad.size() && !isCancelled(); i++) {

							TourOrPoi toSave = elementsToLoad.get(i);
							DetailedTourOrPoi detailed = null;							
							if (toSave.isRoutingTour()) { // routing tours are read from internal storage
								try {
									// An exception leaves detailed null, which ends the whole task
									// with the connection failure string below.
									detailed = api.receiveDetailedGsonFromInternalStorage(toSave.getId());
								} catch (Exception e) {
									detailed = null;
									e.printStackTrace();
								}
							} else {
								ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(toSave.getId(), thisCase);
								if (wrapperList.size() > 0) detailed = wrapperList.get(0);							
								// Web results are also written to internal storage under the
								// element's id.
								if (detailed != null) api.cacheDetailedGsonToInternalStorage(toSave.getId(), 0, detailed);
							}
	
							// A missing detail result for any element returns the failure string
							// at once and skips every later phase; onPostExecute still runs.
							if (detailed != null) {

								double north, west;
								TileInfo upperLeft;
								north = detailed.getLatitude();
								west = detailed.getLongitude();
								for (int z = zoomMin; z <= zoomMax; z++) {
									upperLeft = Util.getMapTileFromCoordinates(north, west, z);
									// Queues the 3x3 block of tiles centred on the element's own
									// tile at each zoom level.
									for (int x = upperLeft.x - 1; x <= upperLeft.x + 1; x++)
										for (int y = upperLeft.y - 1; y <= upperLeft.y + 1; y++) queue.add(new TileInfo(x, y, z, null));
								}

								// Only tours add linked points, an elevation profile and route
								// tiles; other types add only their own tiles and images.
								if (detailed.getType().equals("tour")) {
									
									Pois pois = detailed.getPois();
									if (pois != null) {
										ArrayList<Pois.Poi> poi = pois.getPoi();
										if (poi != null)  {
											for (Pois.Poi p : poi) {
												// Ids are only collected here; they are fetched in
												// the next phase, after every selected element has
												// been read.
												if (p.isLinkSuggested()) linkedPois.add(p.getId());
											}
										}
									}
									
									ElevationProfile elevationProfile = detailed.getElevationProfile();
									if (elevationProfile != null) {
										String id = elevationProfile.getId();
										// The elevation profile is requested as a square with the
										// template width on both sides.
										if (id != null) imagesToLoad.add(new ImageToLoad(id, elevationProfileWidth, elevationProfileWidth, false));
									}
									
									String geometry = detailed.getGeometry();
									if (geometry != null) {
										// Geometry is parsed as space-separated
										// "longitude,latitude" pairs, so index 1 is the latitude
										// and index 0 the longitude.
										String[] coordinates = geometry.split(" ");
										int dismissFactor = 1;
										// Integer division thins long routes to about a thousand
										// points: 2500 coordinates give a factor of 2 and visit
										// indices 0, 2 up to 2498, which is 1250 points, while
										// 1999 coordinates give a factor of 1 and keep them all.
										if (coordinates.length > 1000) dismissFactor = coordinates.length/1000;
										for (int j = 0; j*dismissFactor < coordinates.length && !isCancelled(); j++) {
											String[] values = coordinates[j*dismissFactor].split(",");
											double mNorth = Double.valueOf(values[1]);
											double mWest = Double.valueOf(values[0]);
											for (int z = zoomMin; z <= zoomMax; z++) {
												upperLeft = Util.getMapTileFromCoordinates(mNorth, mWest, z);
												for (int x = upperLeft.x - 1; x <= upperLeft.x + 1; x++)
													for (int y = upperLeft.y - 1; y <= upperLeft.y + 1; y++) queue.add(new TileInfo(x, y, z, null));
											}
										}
									}
									
								}

								String primaryImageId = detailed.getImageid();
								// The primary image is fetched as a 120 by 120 non-gallery image.
								if (primaryImageId != null) imagesToLoad.add(new ImageToLoad(primaryImageId, 120, 120, false));

								Images images = detailed.getImages();
								if (images != null) {
									ArrayList<Images.Image> image = images.getImage();
									if (image != null && image.size() > 0) {
										for (Images.Image img : image) {
											String id = img.getId();
											// Gallery images use the screen-sized dimensions
											// worked out above and are cached under the gallery
											// file prefix.
											if (id != null) imagesToLoad.add(new ImageToLoad(id, imageWidth, imageHeight, true));
										}
									}
								}

							} else return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);							
							// The third value selects which bar of the dialog receives the
							// estimated bytes.
							publishProgress(LOADING_DETAILDATA, i + 1, MyProgressDialog.PROGRESS_TWO);
						}

						// Now download poi's
						expectedFileCount = linkedPois.size();
						bytes = expectedFileCount * detailedTourOrPoiSizeInBytes;
						if (Util.bytesAvailableOnSdCard() < bytes) retValue = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
						else {

							progressDialog.setBytesToLoad(bytes);
							// RESET with no next step only clears the first progress bar before
							// the linked points are counted.
							publishProgress(RESET);
							for (int i = 0; i < linkedPois.size() && !isCancelled(); i++) {

								ArrayList<DetailedTourOrPoi> wrapperList = api.receiveDetailedTourOrPoisFromWeb(linkedPois.get(i), thisCase);
								DetailedTourOrPoi poi = null;
								if (wrapperList.size() > 0) poi = wrapperList.get(0);
	
								if (poi != null) {

									api.cacheDetailedGsonToInternalStorage(poi.getId(), 0, poi);
									double north, east, south, west;
									TileInfo upperLeft, lowerRight;
									north = poi.getLatitude();
									west = poi.getLongitude();
									east = poi.getLongitude();
									south = poi.getLatitude();
									for (int z = zoomMin; z <= zoomMax; z++) {
										upperLeft = Util.getMapTileFromCoordinates(north, west, z);
										// A linked point uses one coordinate for both corners, so
										// upperLeft and lowerRight match and the range is again a
										// 3x3 block per zoom level.
										lowerRight = Util.getMapTileFromCoordinates(south, east, z);
										for (int x = upperLeft.x - 1; x <= lowerRight.x + 1; x++)
											for (int y = upperLeft.y - 1; y <= lowerRight.y + 1; y++) queue.add(new TileInfo(x, y, z, null));
									}
								} else return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Bitte_ueberpruefen_Sie_Ihre_Internetverbindung);
								publishProgress(LOADING_DETAILDATA, i + 1, MyProgressDialog.PROGRESS_ONE);
							}

							// Download images
							expectedFileCount = imagesToLoad.size();
							bytes = expectedFileCount * averageImageSizeInBytes;
							if (Util.bytesAvailableOnSdCard() < bytes) retValue = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
							else {

								progressDialog.setBytesToLoad(bytes);
								// The second value lets onProgressUpdate tick off the detail step
								// and bold the image step.
								publishProgress(RESET, LOADING_IMAGES);
								for (int i = 0; i < imagesToLoad.size() && !isCancelled(); i++) {

									ImageToLoad imageToLoad = imagesToLoad.get(i);
									String filename;
									if (imageToLoad.forGallery) filename = "cachedForGallery-" + imageToLoad.id;
									else filename = "cached-" + imageToLoad.id;
									// An image already in cacheDir under the same prefix and id is
									// not fetched again, and a null bitmap is skipped without
									// failing the task.
									if (!new File(cacheDir, filename).exists()) {
										Bitmap bmp = api.receiveBitmapWithIdFromWeb_safe(imageToLoad.id, imageToLoad.width, imageToLoad.height, false);
										if (bmp != null) api.cacheDrawableOrBitmap(bmp, imageToLoad.id, imageToLoad.forGallery); 
									}
									publishProgress(LOADING_IMAGES, i + 1, MyProgressDialog.PROGRESS_ONE);
								}
								
								// Download map tiles
								expectedFileCount = queue.size();
								bytes = expectedFileCount * MapMode.tileSizeInBytes; // 35kb
								if (Util.bytesAvailableOnSdCard() < bytes) retValue = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
								else {

									progressDialog.setBytesToLoad(bytes);
									publishProgress(RESET, LOADING_MAPTILES);
									// Builds a format pattern of tempFolder/zoom/x/y plus the
									// extension from baseUrl, for example .../12/2150/1420.png for
									// zoom 12, x 2150, y 1420.
									String tempBaseURL = tempFolderPath + File.separator + "%d" + File.separator + "%d" + File.separator + "%d" + baseUrl.substring(baseUrl.lastIndexOf('.')).replace(File.separator + File.separator, File.separator);
									String destinationZip = Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator + "offline";
									SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
									long currentTime = System.currentTimeMillis();
									Date date = new Date(currentTime);
									String formattedDate = formatter.format(date);
									// The zip goes into the osmdroid folder and is named offline_
									// plus day, month, year and time, then .zip.
									destinationZip = destinationZip.concat("_" + formattedDate + ".zip");
	
									Iterator<TileInfo> iterator = queue.iterator();
									// a pass that loads no tile ends the retries
									boolean loadedInPass = false, failedInPass = false;
									// Successful downloads are removed through the iterator, so
									// each later pass walks only the tiles still in the queue.
									while (queue.size() > 0 && !isCancelled() && iterator.hasNext()) {

										TileInfo toLoad = iterator.next();
										String filename = String.format(tempBaseURL, toLoad.zoom, toLoad.x, toLoad.y);							
										File destinationFile = new File(filename);
										destinationFile.getParentFile().mkdirs();
										// A tile already on disk counts toward progress but stays
										// in the queue.
										if (destinationFile.exists()) publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size(), MyProgressDialog.PROGRESS_ONE);
										else {
											String finalURL = String.format(baseUrl, counter, toLoad.zoom, toLoad.x, toLoad.y);
											counter = counter == 3 ? 0 : counter + 1;
											try {
												in = new BufferedInputStream(new URL(finalURL).openStream(), StreamUtils.IO_BUFFER_SIZE);
												FileOutputStream fileOut = new FileOutputStream(destinationFile);
												out = new BufferedOutputStream(fileOut, StreamUtils.IO_BUFFER_SIZE);
												StreamUtils.copy(in, out);
												out.flush();
												// Removing through the iterator is the only way to
												// drop an element from the HashSet during iteration
												// without a ConcurrentModificationException.
												iterator.remove();
												loadedInPass = true;
											} catch (Exception e) {
												Log.e("SaveMapTilesTask", "Error downloading: '" + toLoad + "' from URL: " + finalURL + " : " + e);
												destinationFile.delete(); // a partial tile would count as loaded
												failedInPass = true;
											} finally {
												StreamUtils.closeStream(in);
												StreamUtils.closeStream(out);
											}
											// Progress is the expected count minus the tiles left:
											// with 500 expected and 120 left, 380 tiles times the
											// tile size are reported.
											publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size(), MyProgressDialog.PROGRESS_ONE);
											// The restart happens only after a download attempt
											// and only when the pass loaded a tile. If the last tile
											// visited was already on disk, the loop ends here
											// instead of restarting.
											if (!iterator.hasNext() && loadedInPass) { // start over with the tiles that failed
												iterator = queue.iterator();
												loadedInPass = failedInPass = false;
											}
										}
									}

									// The zip is written and elements are marked saved offline
									// only when the run was not cancelled and no tile failed.
									if (!isCancelled() && !failedInPass) {

										File resultZipFile = new File(destinationZip);
										resultZipFile.getParentFile().mkdirs();
										publishProgress(COMPRESSING_DATA);
										// Zips the whole temporary folder, so the tiles written in
										// the tile phase make up the archive.
										FolderZipper.zipFolderToFile(resultZipFile, tempFolder);

										// mark the saved tours/pois as saved offline and add them to the Merkzettel
										for (TourOrPoi p : elementsToLoad) {
											p.setSavedOffline(true);
											api.addToSaveOfflineSet(p.getId());
											// Elements already in the Merkzettel are not added a
											// second time.
											if (!api.isInMerkzettel(p)) api.addToMerkzettel(p);
										}
										retValue = MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
									} else retValue = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
		
								}
							}
						}
					}
				}
			}
		} else return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		return retValue;
	}

	@Override
	protected void onProgressUpdate(Integer... update) {

		// update[0] is the step code; counting steps also carry a done count in update[1] and a
		// bar selector in update[2].
		switch (update[0]) {
		case RESET:
			
			progressDialog.resetProgressOne();
			if (update.length > 1) {
				int nextStep = update[1];
				if (nextStep == LOADING_IMAGES) {
					progressDialog.getPartOneTextView().setChecked(true);
					progressDialog.getPartOneTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.BOLD);
					progressDialog.getProgressBar().setSecondaryProgress(0);
				}
				if (nextStep == LOADING_MAPTILES) {
					progressDialog.getPartTwoTextView().setChecked(true);
					progressDialog.getPartTwoTextView().setTypeface(null, Typeface.NORMAL);
					progressDialog.getPartThreeTextView().setTypeface(null, Typeface.BOLD);
				}
			}
			break;
		case LOADING_DETAILDATA:
			int doneFileCount = update[1];
			// Turns the done count back into the same estimate used for setBytesToLoad, so two
			// elements report 81920 bytes.
			progressDialog.setLoadedBytes(doneFileCount * detailedTourOrPoiSizeInBytes, update[2]);
			break;
		case LOADING_IMAGES:
			doneFileCount = update[1];
			// Five images, for example, report 5 * 102400 = 512000 bytes.
			progressDialog.setLoadedBytes(doneFileCount * averageImageSizeInBytes, update[2]);
			break;
		case LOADING_MAPTILES:
			doneFileCount = update[1];
			progressDialog.setLoadedBytes(doneFileCount * MapMode.tileSizeInBytes, update[2]); // 35kb for map tiles
			break;
		case COMPRESSING_DATA:
			progressDialog.getPartThreeTextView().setChecked(true); // Last step
			progressDialog.getPartThreeTextView().setTypeface(null, Typeface.NORMAL);
			progressDialog.getPercentTextView().setText(MyApplication.getAppContext().getString(R.string.Komprimiere_Dateien___));
			// Compression reports no count, so the byte text is hidden and the small progress bar
			// is shown instead.
			progressDialog.getBytesTextView().setVisibility(View.GONE);
			progressDialog.getProgressBarSmall().setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressDialog.isShowing()) progressDialog.dismiss();
		// The result is compared with the string set only on the successful path, so only a
		// complete run leaves saving mode and refreshes the list.
		if (result.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_))) {
			if (activity instanceof DetailListTabActivity) {
				DetailListTabActivity dActivity = (DetailListTabActivity) activity;
				dActivity.disableSavingMode();
				dActivity.getDetailList().invalidateViews();
			}
			if (activity instanceof DetailsTabActivity) {
			}				
		}
		// Every result, success or failure, is shown as a long toast.
		Toast.makeText(this.activity, result, Toast.LENGTH_LONG).show();

		// Deletion runs off the UI thread and holds the same folder lock as the download block.
		new Thread(new Runnable() {
			public void run() {
				// no temp folder was set up when no SD card was found
				if (tempFolder == null) return;
				synchronized (tempFolder) {
					FolderDeleter.deleteFolder(tempFolder);
				}
			};
		}).start();
	}
	
	@Override
	protected void onCancelled() {

		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();

		// Cleanup runs on its own thread, and any exception thrown there is only printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (tempFolder) {
						FolderDeleter.deleteFolder(tempFolder);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * One image request: its id, the pixel size to request, and whether it is cached under the
	 * gallery file prefix.
	 */
	private class ImageToLoad {
		
		private ImageToLoad(String id, int width, int height, boolean forGallery) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.forGallery = forGallery;
		}
		
		private String id;
		private int width;
		private int height;
		private boolean forGallery;
		
	}
	
}
