/*
 * Downloads the tiles covering a north/west/east/south box, passed as four Doubles in that order,
 * for zoom 10 to 16 and for each map mode given to the constructor. Each tile becomes a row of the
 * tiles table in an SQLite file on external storage. createQueue builds every tile-and-mode pair
 * up front, and its size sets the expected count and the space check. The loop then skips tiles
 * already in the table, downloads the rest into memory and inserts them. Failed downloads go back
 * to the queue's tail, and the dialog's cancel button stops the loop at its next isCancelled
 * check.
 */
package de.mirorix.saveoffline;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.maputils.MapMode;
import de.mirorix.maputils.MyMapTileProviderArray;
import de.mirorix.utils.MyProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.osmdroid.tileprovider.MapTile;

public class SaveMapTilesTaskDB extends AsyncTask<Object, Integer, String> {

    // progress states
    private static final int PROGRESS_RESET = 0;
    private static final int PROGRESS_LOADING = 1;
    /**
     * Zoom range handed to createQueue; both ends are included.
     */
    private static final int ZOOM_MAX = 16;
    private static final int ZOOM_MIN = 10;
    public static final String TILES_TABLE_NAME = "tiles";
    private MyProgressDialog progressDialog;
    private Context activity;
    /**
     * Each mode supplies its own URL pattern, and its name is stored as the row's provider.
     */
    private ArrayList<MapMode> mapModes;
    private int counter = 0; // zum Rotieren zwischen s0..s3

    /**
     * A tile row is found by key and provider together; the same key appears once for each mode
     * that stored that tile.
     */
    private static final String CREATE_TILES_TABLE = "CREATE TABLE " +
            TILES_TABLE_NAME +
            " (id INTEGER PRIMARY KEY AUTOINCREMENT, key INTEGER, provider TEXT, tile BLOB)";

    public SaveMapTilesTaskDB(Context activity, ArrayList<MapMode> modes) {
        this.activity = activity;
        this.mapModes = modes;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new MyProgressDialog(activity, MyApplication.getAppContext().getString(R.string.Karte_wird_heruntergeladen___), false);
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancel(false);
            }
        });
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Object... params) {
        String result;

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Not cancelled, so onPostExecute shows this message.
            result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
        } else {

            double north = (Double) params[0];
            double west = (Double) params[1];
            double east = (Double) params[2];
            double south = (Double) params[3];

            // Queue order is zoom, then x, then y, with the entries for all modes of one tile next
            // to each other.
            LinkedBlockingQueue<TileInfo> queue = createQueue(mapModes, ZOOM_MIN, ZOOM_MAX, north, west, east, south);

            // Includes any extra entries createQueue adds for the extra mode, so the space check
            // and progress cover them too.
            int expectedFileCount = queue.size();

            long bytesToLoad = expectedFileCount * MapMode.tileSizeInBytes;
            Log.v("SaveMapTiles->ExpectedFilecount", "Count " + expectedFileCount);
            Log.v("SaveMapTiles->bytesToLoad", "Bytes " + bytesToLoad);

            // The need is an estimate: tile count times the fixed MapMode.tileSizeInBytes.
            if (Util.bytesAvailableOnSdCard() < bytesToLoad) {
                result = MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
            } else {
                progressDialog.setBytesToLoad(bytesToLoad);
                publishProgress(PROGRESS_RESET);

                String dbPath = android.os.Environment.getExternalStorageDirectory() + File.separator + "osmdroid" + File.separator + "offline_tiles.sqlite";
                // An existing file is reused, so tiles stored by earlier runs are found by the
                // lookup below and not fetched again.
                SQLiteDatabase db = openOrCreateDatabase(dbPath);

                // tiles that failed since the last one was stored: once every queued tile has, no
                // more are tried
                int failedInARow = 0;
                while (queue.size() > 0 && !isCancelled() && failedInARow < queue.size()) {
                    Log.v("SaveMapTilesTask", "tilesToLoad: queue.size(): " + queue.size());
                    TileInfo ti = queue.poll();
                    // Packs zoom, x and y into one number by shifting by zoom bits twice; for
                    // example, zoom 10, x 545, y 360 gives ((10 << 10) + 545) << 10 = 10785 × 1024
                    // = 11043840, plus 360 = 11044200.
                    long key = ((((long) ti.zoom << ti.zoom) + ti.x) << ti.zoom) + ti.y;
                    String providerName = ti.mapMode.name();

                    // Only the number of matching rows is used; one or more means this tile and
                    // mode were stored already, by this or an earlier run.
                    Cursor cursor = db.query(TILES_TABLE_NAME, new String[]{"key"}, "key = " + key + " AND provider = '" + providerName + "'", null, null, null, null);
                    int existingCount = cursor.getCount();
                    cursor.close();
                    if (existingCount > 0) {
                        Log.v("SaveMapTilesTaskDB", "tile " + ti + " already in database -> no need to download");
                        // A skip shrinks the queue but neither resets failedInARow nor publishes
                        // progress, so the bar catches up at the next download.
                        continue;
                    }

                    InputStream input = null;
                    ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
                    try {
                        // Download
                        String url = String.format(ti.mapMode.getBaseUrl(), counter, ti.zoom, ti.x, ti.y);
                        // Cycles the value for the URL pattern's first placeholder 0, 1, 2, 3, 0,
                        // … across successive downloads.
                        counter = (counter == 3 ? 0 : ++counter);

                        // Clears the default agent string, so the header set on the next lines is
                        // the agent sent.
                        System.setProperty("http.agent", "");
                        URL connection_url = new URL(url);
                        URLConnection urlConnection = connection_url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", OAApi.instance(activity).getUserAgentHeaderValue());
                        input = urlConnection.getInputStream();
                        byte[] byteBuffer = new byte[8192];
                        int len;
                        // The whole body is read into memory until end of stream before anything
                        // is inserted, so a download that throws leaves no row.
                        while ((len = input.read( byteBuffer )) > 0) {
                            baOutputStream.write( byteBuffer, 0, len );
                        }

                        ContentValues values = new ContentValues(3);
                        values.put("key", key);
                        values.put("provider",  providerName);
                        values.put("tile", baOutputStream.toByteArray());
                        db.insert(TILES_TABLE_NAME, null, values);
                        failedInARow = 0;

                    } catch (IOException e) {
                        Log.e("SaveMapTilesTaskDB", "Error downloading: '" + ti );
                        failedInARow++;
                        queue.add(ti); // return tile to queue and try again
                        e.printStackTrace();
                    } finally {
                        try {
                            if (baOutputStream != null) {
                                baOutputStream.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.v("SaveMapTilesTask", "Tile downloaded. remaining tiles: count: " + queue.size());
                    // A requeued tile keeps the queue size, so the count sent grows only when a
                    // tile is stored.
                    publishProgress(PROGRESS_LOADING, expectedFileCount - queue.size());
                }

                // Reached whether the loop ended by finishing, by cancel, or because every
                // remaining tile failed in a row.
                db.close();

                // Success needs the loop to have emptied the queue without a cancel.
                result = !isCancelled() && queue.isEmpty() ? MyApplication.getAppContext().getString(R.string.Download_erfolgreich_) : MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
            }
        }
        return result;
    }


    @Override
    protected void onProgressUpdate(Integer... progress) {
        switch (progress[0]) {
            case PROGRESS_RESET:
                progressDialog.resetProgressOne();
                break;
            case PROGRESS_LOADING:
                int doneFileCount = progress[1];
                // Finished tiles times the fixed per-tile size, on the same scale as the total
                // passed to setBytesToLoad.
                progressDialog.setLoadedBytes(doneFileCount * MapMode.tileSizeInBytes, MyProgressDialog.PROGRESS_ONE);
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
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // No cleanup is done here: tiles already inserted stay in the database and are skipped
            // by the next run.
            progressDialog.dismiss();
        }
    }

    /**
     * Opens read-write first. Only when that throws is the file created (with its folder, which
     * exists only once osmdroid has cached a tile) and the tiles table added, so an existing file
     * is used as it is.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path) {
        SQLiteDatabase db;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            new File(path).getParentFile().mkdirs();
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            db.execSQL(CREATE_TILES_TABLE);
        }
        return db;
    }

    /**
     * Adds one entry per tile and mode; for OUTDOORACTIVE_SUMMER with includeSwissTopoTiles set,
     * it also adds a MapMode.SWISSTOPO entry wherever isCHTile accepts the tile against bounds
     * fetched once before the loops. A mode listed twice is queued twice; the second copy is
     * skipped by the database lookup if the first was stored.
     */
    private LinkedBlockingQueue<TileInfo> createQueue(ArrayList<MapMode> mapModes, int zoomMin, int zoomMax, double north, double west, double east, double south) {

        LinkedBlockingQueue<TileInfo> tileQueue = new LinkedBlockingQueue<TileInfo>();
        TileInfo ti, ti_right_bottom;
        // Both conditions must hold; otherwise chMapBounds stays null and isCHTile is never
        // called.
        boolean includeSwissTopoTiles = AppProperties.includeSwissTopoMap() && mapModes.contains(MapMode.OUTDOORACTIVE_SUMMER);
        JsonObject chMapBounds = null;
        if (includeSwissTopoTiles) {
            chMapBounds = OAApi.instance(activity).getCHMapBounds();
        }
        for (int z = zoomMin; z <= zoomMax; z++) {
            ti = Util.getMapTileFromCoordinates(north, west, z);
            ti_right_bottom = Util.getMapTileFromCoordinates(south, east, z);
            for (int x = ti.x; x <= ti_right_bottom.x; x++) {
                for (int y = ti.y; y <= ti_right_bottom.y; y++)  {
                   for (MapMode mapMode : mapModes) {
                       if (includeSwissTopoTiles && mapMode == MapMode.OUTDOORACTIVE_SUMMER) {
                           tileQueue.add(new TileInfo(x, y, z, mapMode));
                           if (MyMapTileProviderArray.isCHTile(chMapBounds, new MapTile(z, x, y))) {
                               tileQueue.add(new TileInfo(x, y, z, MapMode.SWISSTOPO));
                           }
                       } else {
                           tileQueue.add(new TileInfo(x, y, z, mapMode));
                       }
                   }
                }
            }
        }
        return tileQueue;
    }
}
