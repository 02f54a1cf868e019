/*
 * Downloads every map tile covering a north/west/east/south box, passed as four Doubles in that
 * order, for zoom levels zoomMin to zoomMax into a folder on external storage. It then packs that
 * folder into a timestamped zip and deletes the folder on a separate thread. doInBackground first
 * counts the tiles to check free space, then fills the queue with the same tile ranges and drains
 * it. While draining, it sends state codes through publishProgress, which onProgressUpdate maps
 * onto the dialog built in onPreExecute. The dialog's cancel button calls cancel(false), so the
 * loop stops at its next isCancelled check instead of being interrupted.
 */
package de.mirorix.saveoffline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.maputils.MapMode;
import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.osmdroid.tileprovider.util.StreamUtils;

public class SaveMapTilesTask extends AsyncTask<Object, Integer, String>    {

        // progress states
        private static final int RESET = 0;
        /**
         * Codes sent as the first publishProgress value; onProgressUpdate switches on them, and
         * LOADING_MAPTILES also carries the count of finished tiles as a second value.
         */
        private static final int LOADING_MAPTILES = 2;
        private static final int COMPRESSING_DATA = 3;

        /**
         * Filled once in doInBackground and drained in order; a tile that fails is put back at the
         * tail, so it is retried only after all others.
         */
        private final Queue<TileInfo> queue = new LinkedBlockingQueue<TileInfo>();
        private MyProgressDialog progressDialog;
        private Context activity;
        private int expectedFileCount;
        /**
         * Reassigned for each tile and closed in the download loop's finally block.
         */
        private BufferedInputStream in;
        private BufferedOutputStream out;
        private File tempFolder;  // speichert alle Maptiles, wird danach in ein zip-File verpackt
        /**
         * Starts as the folder-plus-prefix path and gets the timestamp and ".zip" appended in
         * doInBackground.
         */
        private String destinationZip;

        private double north,east,west,south;   // Koordinaten der Kartenansicht, für die die Kartentiles gespeichert werden
        private final int zoomMax = 16, zoomMin = 10;
        private int counter = 0;            // zum Rotieren zwischen s0..s3
        /**
         * Format arguments are the rotating counter, then zoom, x and y; the part from the last
         * '.' on is also reused as the extension of the local tile files.
         */
        private String baseUrl = "http://s%d.maptiles.example/mobile/map/%d/%d/%d.png";

        public SaveMapTilesTask(Context activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new MyProgressDialog(activity, MyApplication.getAppContext().getString(R.string.Karte_wird_heruntergeladen___), false);
            progressDialog.setButton(MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {

            String result = null;
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                // tempFolder is also the lock object: the deletion threads started in
                // onPostExecute and onCancelled synchronize on this same instance.
                String tempFolderPath = android.os.Environment.getExternalStorageDirectory() + File.separator + MapMode.OUTDOORACTIVE_SUMMER.name();
                destinationZip = android.os.Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator + "offline";
                tempFolder = new File(tempFolderPath);
                synchronized(tempFolder) {
                    north = (Double) params[0];
                    west = (Double) params[1];
                    east = (Double) params[2];
                    south = (Double) params[3];

                    // destination.zip erweitern um Timestamp. Bsp: destination_31-12-2013_08-25-01.zip
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
                    long l = System.currentTimeMillis();
                    Date d = new Date(l);
                    String formattedDate = formatter.format(d);
                    destinationZip = destinationZip.concat("_" + formattedDate + ".zip");

                    // Must follow the four coordinate assignments above, since the count reads
                    // those fields; for example, a zoom whose corner tiles span x 100..102 and y
                    // 50..51 adds 3 × 2 = 6 files.
                    expectedFileCount = getExpectedFileCount();
                    long bytesToLoad = expectedFileCount * MapMode.tileSizeInBytes;
                    // The need is an estimate from the fixed MapMode.tileSizeInBytes per tile, not
                    // real tile sizes.
                    if (Util.bytesAvailableOnSdCard() < bytesToLoad) {
                        result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
                    } else {
                        progressDialog.setBytesToLoad(bytesToLoad);
                        publishProgress(RESET);


                        // get base filename pattern
                        String tempBaseURL = tempFolderPath + File.separator + "%d" + File.separator + "%d" + File.separator + "%d"
                                + baseUrl.substring(baseUrl.lastIndexOf('.')).replace(File.separator + File.separator, File.separator);

                        // get tiles to load
                        TileInfo ti, ti_right_bottom;
                        // Walks the same corner-to-corner tile ranges as getExpectedFileCount, so
                        // progress values line up with the total set above.
                        for (int z = zoomMin; z <= zoomMax; z++) {
                            // The north-west corner gives the smallest x and y and the south-east
                            // corner the largest, since tile x grows eastward and y southward.
                            ti = Util.getMapTileFromCoordinates(north, west, z);
                            ti_right_bottom = Util.getMapTileFromCoordinates(south, east, z);
                            for (int x = ti.x; x <= ti_right_bottom.x; x++) {
                                for (int y = ti.y; y <= ti_right_bottom.y; y++) {
                                    queue.add(new TileInfo(x, y, z, null));
                                }
                            }
                        }

                        // RUN; tiles that failed since the last one was loaded: once every queued
                        // tile has, no more are tried
                        int failedInARow = 0;
                        while (queue.size() > 0 && !isCancelled() && failedInARow < queue.size()) {
                            ti = queue.poll();
                            // The pattern built above yields the temp folder, then zoom, x and y
                            // as nested names plus the URL's extension; for example, zoom 12, x
                            // 2176, y 1420 gives .../12/2176/1420.png.
                            String filename = String.format(tempBaseURL, ti.zoom, ti.x, ti.y);
                            File f = new File(filename);
                            // Creates the zoom and x folders before the exists check so the
                            // FileOutputStream below can create the file.
                            f.getParentFile().mkdirs();
                            if (f.exists()) { // skip if file already downloaded e.g. shared between or interrupted task
                                // Progress counts tiles no longer queued, so a skipped tile
                                // advances it like a downloaded one; a skip does not reset
                                // failedInARow.
                                publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size());
                                continue;
                            }
                            String url = String.format(baseUrl, counter, ti.zoom, ti.x, ti.y);
                            // Cycles the first URL argument 0, 1, 2, 3, 0, … across successive
                            // downloads.
                            counter = (counter == 3 ? 0 : ++counter);

                            try {
                                in = new BufferedInputStream( new URL(url).openStream(), StreamUtils.IO_BUFFER_SIZE);
                                FileOutputStream dataOutputStream = new FileOutputStream(f);
                                out = new BufferedOutputStream(dataOutputStream, StreamUtils.IO_BUFFER_SIZE);
                                StreamUtils.copy(in, out);
                                out.flush();
                                failedInARow = 0;
                            } catch (Exception e) {
                                Log.e("SaveMapTilesTask", "Error downloading: '" + ti + "' from URL: " + url + " : " + e);
                                f.delete(); // a partial tile would count as loaded on the next try
                                failedInARow++;
                                queue.add(ti); // return tile to queue and try again
                            } finally {
                                StreamUtils.closeStream(in);
                                StreamUtils.closeStream(out);
                            }

                            // After a failure the tile is back in the queue, so the value sent
                            // repeats the previous one.
                            publishProgress(LOADING_MAPTILES, expectedFileCount - queue.size());
                        }

                        // Komprimiere Tiles in ein File
                        if (!isCancelled()) {
                            publishProgress(COMPRESSING_DATA);
                            // On cancel nothing is zipped and onCancelled deletes the partial
                            // tiles.
                            FolderZipper.zipFolderToFile(new File(destinationZip), tempFolder);
                        }
                        // Success needs an empty queue; if the loop stopped because every
                        // remaining tile failed in a row, the failure text is returned even though
                        // a zip of the loaded tiles was written. When cancelled, AsyncTask calls
                        // onCancelled instead of onPostExecute, so this text is not shown.
                        result = MyApplication.getAppContext().getString(queue.isEmpty() ? R.string.Download_erfolgreich_ : R.string.Download_fehlgeschlagen_);
                    }
                }
            } else {
                cancel(false);
                result =  MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
            }
            return result;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            switch (progress[0]) {
                case RESET:
                    progressDialog.resetProgressOne();
                    break;
                case LOADING_MAPTILES:
                    int doneFileCount = progress[1];
                    // Finished tiles times the fixed per-tile size, on the same scale as the total
                    // passed to setBytesToLoad.
                    progressDialog.setLoadedBytes(doneFileCount * MapMode.tileSizeInBytes, MyProgressDialog.PROGRESS_ONE);
                    break;
                case COMPRESSING_DATA:
                    // Swaps the byte display for the small indeterminate bar while the zip is
                    // written.
                    progressDialog.getPercentTextView().setText(MyApplication.getAppContext().getString(R.string.Komprimiere_Dateien___));
                    progressDialog.getBytesTextView().setVisibility(View.GONE);
                    progressDialog.getProgressBarSmall().setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // This runs only after the zip step, so deleting the folder below loses no tiles that
            // were meant to be packed.
            Toast.makeText(activity, result, Toast.LENGTH_LONG).show();

            // Delete tiles
            new Thread(new Runnable() {
                public void run() {
                    // Runs off the UI thread so deleting many tile files does not block it.
                    synchronized(tempFolder) {
                        FolderDeleter.deleteFolder(tempFolder);
                    }
                }
            }).start();
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Delete tiles
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Any exception from the deletion is only printed, so it does not escape
                        // the thread.
                        synchronized(tempFolder) {
                            FolderDeleter.deleteFolder(tempFolder);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Sums, over every zoom from zoomMin to zoomMax, the width times height of the tile
         * rectangle between the north-west and south-east corners.
         */
        private int getExpectedFileCount() {
            int fileCnt = 0;
            int deltaX, deltaY;
            TileInfo ti, ti_right_bottom;
            for (int z = zoomMin; z <= zoomMax; z++) {
                ti = Util.getMapTileFromCoordinates(north, west, z);
                ti_right_bottom = Util.getMapTileFromCoordinates(south, east, z);
                deltaX = ti_right_bottom.x - ti.x + 1;
                deltaY = ti_right_bottom.y - ti.y + 1;
                fileCnt += (deltaX) * (deltaY);
            }
            return fileCnt;
        }
}
