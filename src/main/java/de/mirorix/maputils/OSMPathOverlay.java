/*
 * Draws a route as a red polyline on an osmdroid map and records the route's extreme coordinates
 * in E6 units. The constructor picks a stroke width from the screen density, sets up a
 * round-jointed stroke paint and scans the points once for the minimum and maximum latitude and
 * longitude. draw projects the current points to pixels on every non-shadow pass. setGeoPoints
 * swaps the drawn points but leaves in place the extremes taken from the constructor's array.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class OSMPathOverlay extends Overlay {

    private GeoPoint[] geopoints;

    private Paint paint;

    private int strokeWidth;
    /**
     * With an empty point array these start values stay as they are, so each minimum stays above
     * its maximum.
     */
    private int minLatitude = 81000000;
    private int maxLatitude = -81000000;
    private int minLongitude = 181000000;
    private int maxLongitude = -181000000;

    public OSMPathOverlay(GeoPoint[] pts, int densityDpi, Context context) {

        super(context);
        geopoints = pts;

        // Low density gets 2 px, medium 4 px, and every other density 6 px.
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            strokeWidth = 2;
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            strokeWidth = 4;
        } else {
            strokeWidth = 6;
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setDither(true);

        // extremwerte des circuits suchen
        for (int i = 0; i < pts.length; i++) {
            // Each point can lower a minimum or raise a maximum; for example, latitudes 47100000
            // and 46900000 give a minimum of 46900000 and a maximum of 47100000.
            minLatitude = minLatitude > pts[i].getLatitudeE6() ? pts[i].getLatitudeE6() : minLatitude;
            maxLatitude = maxLatitude < pts[i].getLatitudeE6() ? pts[i].getLatitudeE6() : maxLatitude;
            minLongitude = minLongitude > pts[i].getLongitudeE6() ? pts[i].getLongitudeE6() : minLongitude;
            maxLongitude = maxLongitude < pts[i].getLongitudeE6() ? pts[i].getLongitudeE6() : maxLongitude;
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass draws, so the line is painted once per frame.
        if (!shadow) {
            if (geopoints.length > 0) {
                MapView.Projection projection = mapView.getProjection();

                Point start = new Point();
                projection.toPixels(geopoints[0], start);
                Path path = new Path();
                // The path starts at the first projected point and joins each later point in
                // order; an empty array draws nothing.
                path.moveTo(start.x, start.y);

                for (int i = 1; i < geopoints.length; i++) {
                    Point to = new Point();
                    projection.toPixels(geopoints[i], to);
                    path.lineTo(to.x, to.y);
                }
                canvas.drawPath(path, paint);
            }
        }
    }

    public int getMinLatitude() {
        return this.minLatitude;
    }

    public int getMaxLatitude() {
        return this.maxLatitude;
    }

    public int getMinLongitude() {
        return this.minLongitude;
    }

    public int getMaxLongitude() {
        return this.maxLongitude;
    }

    /**
     * Only the drawn points change, and the getters keep returning the extremes from the
     * constructor's array.
     */
    public void setGeoPoints(GeoPoint[] newGeoPoints) {
        geopoints = newGeoPoints;
    }

}
