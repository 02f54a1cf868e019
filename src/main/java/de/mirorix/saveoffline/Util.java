/*
 * Helpers for tile numbering and free space on external storage.
 */
package de.mirorix.saveoffline;

import android.os.Environment;
import android.os.StatFs;

public class Util {


    public static TileInfo getMapTileFromCoordinates(final double aLat, final double aLon, final int aZoom){

        // Web Mercator tile numbering with 2^zoom tiles per axis; for example, lat 0, lon 0, zoom
        // 10 gives x = floor(180 / 360 × 1024) = 512 and y = floor((1 − 0) / 2 × 1024) = 512.
        int yTile = (int)Math.floor(
                (1 - Math.log(Math.tan(Math.PI * aLat / 180.0) + 1 / Math.cos(Math.PI * aLat / 180.0)) / Math.PI) /2 * (1<<aZoom) );
        int xTile = (int)Math.floor(
                (180.0 + aLon ) / 360.0 * (1<<aZoom) );

        return new TileInfo(xTile, yTile, aZoom, null);
    }


    /**
     * Check how much bytes are available on the SD-Card
     *
     * @return Available bytes on SD-Card
     */
    public static float bytesAvailableOnSdCard() {
        // Stays 0 when storage is not mounted, so any positive need then fails the callers' space
        // checks.
        float availableBytesOnSdCard = 0;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
            double sdAvailSize = (double) stat.getAvailableBlocks()
                    * (double) stat.getBlockSize();
            availableBytesOnSdCard = (float)sdAvailSize;
        }
        return availableBytesOnSdCard;
    }
}
