/*
 * Lets the user drag a rectangle over the map to choose an area to save offline, and shows the
 * estimated download size. Touches fill touchValues with an anchor corner and a moving corner.
 * onDraw darkens the map outside that rectangle, marks its corners and counts the tiles zoom
 * levels 10 to 16 need, either for the rectangle or, when none is shown, for the visible map. The
 * count times MapMode.tileSizeInBytes goes into a TextView taken from the hosting OpenStreetMap
 * activity, which must be the context. clearView resets the selection and sets maxHeight; until it
 * runs, maxHeight is zero and every touch y is clamped to 1.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.OpenStreetMap;
import de.mirorix.saveoffline.TileInfo;
import de.mirorix.saveoffline.Util;
import de.mirorix.utils.MyProgressDialog;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class OSMSavingView extends View {

    private Paint paint;
    private TextView fileSizeTextView;

    private OpenStreetMap osmMapActivity;
    private MyOSMMapView osmMapView;

    private int strokeWidth;
    private int displayHeight;
    /**
     * maxHeight stays 0 until clearView sets it, and onTouchEvent clamps y against it before
     * raising y to minHeight.
     */
    private int maxHeight;
    private int maxWidth;
    private int minHeight;
    private int minWidth;

    private int expectedFileCount;

    /**
     * Status bar heights in pixels per density, subtracted from the display height in clearView.
     */
    private static final int DENSITY_LOW_STATUSBAR_HEIGHT = 19;
    private static final int DENSITY_MEDIUM_STATUSBAR_HEIGHT = 25;
    private static final int DENSITY_HIGH_STATUSBAR_HEIGHT = 38;
    private int statusBarHeight;

    // zoom-level for saving
    private int zoomMin = 10;
    /**
     * Both zoom bounds are inclusive, so each estimate sums seven zoom levels.
     */
    private int zoomMax = 16;

    private Rect savingRect;
    /**
     * True while a rectangle is shown and follows the finger; it stays true after a release that
     * is large enough.
     */
    private boolean shouldDrawRect = false;

    /**
     * user has dragged Rectangle
     */
    private boolean isRectDrawn = false;

    /**
     * Holds x1, y1, x2, y2 in view pixels: the anchor corner, then the corner that follows the
     * finger. The order is not sorted, so a drag up and to the left gives x2 < x1.
     */
    private int[] touchValues;

    // nord, west, ost, sued
    private double north;
    /**
     * The last computed selection edges in degrees, overwritten by each tile count.
     */
    private double west;
    private double east;
    private double south;

    public OSMSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any context other than the OpenStreetMap activity throws ClassCastException here.
        osmMapActivity = (OpenStreetMap) context;
        DisplayMetrics metrics = osmMapActivity.getResources().getDisplayMetrics();

        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW) {
            strokeWidth = 2;
            statusBarHeight = DENSITY_LOW_STATUSBAR_HEIGHT;
        } else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            strokeWidth = 4;
            statusBarHeight = DENSITY_MEDIUM_STATUSBAR_HEIGHT;
        } else {
            strokeWidth = 6;
            statusBarHeight = DENSITY_HIGH_STATUSBAR_HEIGHT;
        }

        displayHeight = metrics.heightPixels;
        minHeight = 1;
        // Touches are clamped to x in 0..widthPixels and y in 1..maxHeight.
        minWidth = 0;
        maxWidth = metrics.widthPixels;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);

        savingRect = new Rect();

        touchValues = new int[4];

    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (shouldDrawRect) {
            // savingRect is set unsorted, so its width or height is negative after a drag to the
            // left or upward.
            savingRect.set(touchValues[0], touchValues[1], touchValues[2], touchValues[3]);

            // adaptive Hintergrundabdunkelung, je nach dem wo der Rahmen
            // gezeichnet wird . . .
            canvas.clipRect(savingRect, Region.Op.DIFFERENCE);
            // With the clip excluding the rectangle, the translucent black fill darkens only the
            // area outside the selection; a zero-size rectangle darkens everything.
            canvas.drawARGB(70, 0, 0, 0);
            // The clip is reset to the full canvas so the corner circles are not limited to the
            // darkened area.
            canvas.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), Region.Op.REPLACE);

            // Corner dots of radius 10 appear once the rectangle has size in both directions;
            // negative sizes also pass this test.
            if (savingRect.width() != 0 && savingRect.height() != 0) {
                // TODO Linienbreite konsistent zum Background-Tile halten
                canvas.drawCircle(touchValues[0], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[0], touchValues[3], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[1], 10, paint);
                canvas.drawCircle(touchValues[2], touchValues[3], 10, paint);
            }
            // The estimate is recomputed on every redraw, so each move event projects the corners
            // again.
            expectedFileCount = this.getExpectedFileCountForSavingRect();

        } else {
            // A finished rectangle that is not being shown keeps the previous text.
            if (isRectDrawn) {
                return;
            }
            expectedFileCount = getExpectedFileCountForMap();
        }
        // The text view is fetched from the activity on the first draw and then reused.
        if (fileSizeTextView == null) {
            fileSizeTextView = osmMapActivity.getLocationDegrees();
        }
        // estimated bytes per tile
        long fileSize = MapMode.tileSizeInBytes * expectedFileCount;
        fileSizeTextView.setText("~ " + MyProgressDialog.bytesToString(fileSize));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if (x > maxWidth) {
            x = maxWidth;
        }
        if (x < minWidth) {
            x = minWidth;
        }
        if (y > maxHeight) {
            y = maxHeight;
        }
        if (y < minHeight) {
            y = minHeight;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // start drawing rectangle
                // With a finished rectangle, a touch within 25 px of a corner resumes resizing
                // from that corner instead of starting a new rectangle.
                if (isRectDrawn) {
                    int tmpX;
                    int tmpY;

                    // The swaps make the touched corner the moving one at indices 2 and 3, with
                    // its opposite as the anchor; for example, [100, 100, 300, 250] touched near
                    // (100, 100) becomes [300, 250, 100, 100].
                    if (isOnLeftTopCorner(x, y)) {
                        tmpX = touchValues[0];
                        tmpY = touchValues[1];
                        touchValues[0] = touchValues[2];
                        touchValues[1] = touchValues[3];
                        touchValues[2] = tmpX;
                        touchValues[3] = tmpY;

                        shouldDrawRect = true;
                    } else if (isOnLeftBottomCorner(x, y)) {
                        tmpX = touchValues[0];
                        touchValues[0] = touchValues[2];
                        touchValues[2] = tmpX;

                        shouldDrawRect = true;
                    } else if (isOnRightTopCorner(x, y)) {
                        tmpY = touchValues[1];
                        touchValues[1] = touchValues[3];
                        touchValues[3] = tmpY;

                        shouldDrawRect = true;
                    } else if (isOnRightBottomCorner(x, y)) {
                        // nothing to do
                        shouldDrawRect = true;
                    } else {
                        // A touch away from every corner discards the finished rectangle and
                        // starts a new zero-size one at the touch point.
                        touchValues[0] = x;
                        touchValues[1] = y;
                        touchValues[2] = x;
                        touchValues[3] = y;

                        shouldDrawRect = true;
                        isRectDrawn = false;
                    }
                } else {
                    touchValues[0] = x;
                    touchValues[1] = y;
                    touchValues[2] = x;
                    touchValues[3] = y;

                    shouldDrawRect = true;
                }
                break;
            case MotionEvent.ACTION_UP: // finger is up, Rectangle drawn
                // ignore event if rectangle too small; the rect is taken from the touch, not the last draw
                savingRect.set(touchValues[0], touchValues[1], touchValues[2], touchValues[3]);
                // Both sides must span at least 15 px, whichever way they were dragged; a smaller
                // rectangle is dropped and the view returns to the whole-map estimate.
                if (Math.abs(savingRect.width()) >= 15 && Math.abs(savingRect.height()) >= 15) {
                    // shouldDrawRect stays true, so the finished rectangle stays visible and its
                    // estimate stays in the text view.
                    isRectDrawn = true;
                } else {
                    isRectDrawn = false;
                    shouldDrawRect = false;
                    this.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE: // rectangle is drawing
                // Move events are ignored when no rectangle is being drawn.
                if (shouldDrawRect) {
                    touchValues[2] = x;
                    touchValues[3] = y;
                    this.invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * The corner tests use savingRect as last set from touchValues, so left and top mean x1 and y1
     * even after a drag upward or to the left. Each test accepts a 51 px square around its corner,
     * edges included.
     */
    private boolean isOnLeftTopCorner(int x, int y) {
        if (x >= savingRect.left - 25 && x <= savingRect.left + 25 && y >= savingRect.top - 25 && y <= savingRect.top + 25) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOnLeftBottomCorner(int x, int y) {
        if (x >= savingRect.left - 25 && x <= savingRect.left + 25 && y >= savingRect.bottom - 25 && y <= savingRect.bottom + 25) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOnRightTopCorner(int x, int y) {
        if (x >= savingRect.right - 25 && x <= savingRect.right + 25 && y >= savingRect.top - 25 && y <= savingRect.top + 25) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOnRightBottomCorner(int x, int y) {
        if (x >= savingRect.right - 25 && x <= savingRect.right + 25 && y >= savingRect.bottom - 25 && y <= savingRect.bottom + 25) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return returns the saving rectangles Pixel-coordinates or null, if no Rectangle was drawn
     */
    public int[] getSavingRectPixels() {
        // Stays null when no rectangle is shown or finished.
        int[] tmpValues = null;

        // user draws rectangle or ready to download
        if (shouldDrawRect || isRectDrawn) {
            tmpValues = new int[touchValues.length];

            // Sorting the corners gives left <= right and top <= bottom; for example, [300, 250,
            // 100, 100] becomes [100, 100, 300, 250].
            if (touchValues[0] > touchValues[2]) {
                tmpValues[0] = touchValues[2];
                tmpValues[2] = touchValues[0];
            } else {
                tmpValues[0] = touchValues[0];
                tmpValues[2] = touchValues[2];
            }
            if (touchValues[1] > touchValues[3]) {
                tmpValues[1] = touchValues[3];
                tmpValues[3] = touchValues[1];
            } else {
                tmpValues[1] = touchValues[1];
                tmpValues[3] = touchValues[3];
            }
        }

        return tmpValues;
    }

    /**
     * calculates how many tiles will be downloaded for the savingRectangle
     * 
     * @return number of tiles to download
     */
    private int getExpectedFileCountForSavingRect() {
        // The map view is fetched from the activity on first use and then reused.
        if (osmMapView == null) {
            osmMapView = osmMapActivity.getOSMMapView();
        }

        int leftX;
        int rightX;
        int topY;
        int bottomY;

        // Sorting the corners makes the top-left pixel map to the north-west point and the
        // bottom-right pixel to the south-east point.
        if (savingRect.width() < 0) {
            leftX = savingRect.right;
            rightX = savingRect.left;
        } else {
            leftX = savingRect.left;
            rightX = savingRect.right;
        }
        if (savingRect.height() < 0) {
            topY = savingRect.bottom;
            bottomY = savingRect.top;
        } else {
            topY = savingRect.top;
            bottomY = savingRect.bottom;
        }

        GeoPoint tlGeoPoint = (GeoPoint) osmMapView.getProjection().fromPixels(leftX, topY);
        GeoPoint brGeoPoint = (GeoPoint) osmMapView.getProjection().fromPixels(rightX, bottomY);

        // E6 values are divided by 1E6 to give degrees; for example, 47123456 becomes 47.123456.
        north = (tlGeoPoint.getLatitudeE6() / 1E6);
        west = (tlGeoPoint.getLongitudeE6() / 1E6);
        east = (brGeoPoint.getLongitudeE6() / 1E6);
        south = (brGeoPoint.getLatitudeE6() / 1E6);

        int fileCnt = 0;
        TileInfo leftUpTile;
        TileInfo rightDownTile;
        int dX;
        int dY;
        // At each zoom, the tiles holding the north-west and south-east corners bound a block
        // counted inclusively; for example, x 5 to 6 and y 7 to 9 give 2 x 3 = 6 tiles.
        for (int z = this.zoomMin; z <= this.zoomMax; z++) {
            leftUpTile = Util.getMapTileFromCoordinates(north, west, z);
            rightDownTile = Util.getMapTileFromCoordinates(south, east, z);
            dX = rightDownTile.x - leftUpTile.x + 1;
            dY = rightDownTile.y - leftUpTile.y + 1;
            fileCnt += dX * dY;
        }

        return fileCnt;
    }

    /**
     * calculates how many tiles will be downloaded for the entire map
     * 
     * @return number of tiles to download
     */
    private int getExpectedFileCountForMap() {
        if (osmMapView == null) {
            osmMapView = osmMapActivity.getOSMMapView();
        }

        // The visible map's bounding box takes the place of the selection, with the same per-zoom
        // count.
        BoundingBoxE6 bboxE6 = osmMapView.getBoundingBox();

        north = (bboxE6.getLatNorthE6() / 1E6);
        west = (bboxE6.getLonWestE6() / 1E6);
        east = (bboxE6.getLonEastE6() / 1E6);
        south = (bboxE6.getLatSouthE6() / 1E6);

        int fileCnt = 0;
        TileInfo leftUpTile;
        TileInfo rightDownTile;
        int dX;
        int dY;
        for (int z = this.zoomMin; z <= this.zoomMax; z++) {
            leftUpTile = Util.getMapTileFromCoordinates(north, west, z);
            rightDownTile = Util.getMapTileFromCoordinates(south, east, z);
            dX = rightDownTile.x - leftUpTile.x + 1;
            dY = rightDownTile.y - leftUpTile.y + 1;
            fileCnt += dX * dY;
        }

        return fileCnt;
    }

    public void clearView() {
        isRectDrawn = false;
        shouldDrawRect = false;

        // The redraw with both flags cleared removes the rectangle and shows the whole-map
        // estimate.
        this.invalidate();

        RelativeLayout mapAddOns = osmMapActivity.getLocationLayer();
        // Without the location layer, maxHeight keeps its previous value.
        if (mapAddOns != null) {
            // view height without mapAddOns-Layer and without statusbar
            maxHeight = displayHeight - mapAddOns.getHeight() - statusBarHeight;
        }
    }
}
