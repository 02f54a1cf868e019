/* Stand-in for the Google Maps Android API v1 add-on (not available from any registry): a map view
 * without tiles. It keeps centre, zoom level and overlays, projects with Web-Mercator pixel math
 * (at zoom level 1 the equator is 256 px long, each level doubles it), draws a plain background and
 * the overlays, hands touches and taps to the overlays, pans on drags and places children whose
 * LayoutParams are in MODE_MAP at their map point. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int MAP_BACKGROUND = 0xFFF2EFE9;
    private static final int SATELLITE_BACKGROUND = 0xFF3F4F36;

    // overlays are added from background tasks while the UI thread draws them
    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final int touchSlop;
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = MIN_ZOOM;
    private boolean satellite;
    private boolean spanPending;
    private int pendingLatSpanE6;
    private int pendingLonSpanE6;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    private final Projection projection = new Projection() {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            GeoPoint c = center;
            double size = worldSize(zoomLevel);
            out.x = (int) Math.round(lonToX(in.getLongitudeE6(), size) - lonToX(c.getLongitudeE6(), size) + getWidth() / 2.0);
            out.y = (int) Math.round(latToY(in.getLatitudeE6(), size) - latToY(c.getLatitudeE6(), size) + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            GeoPoint c = center;
            double size = worldSize(zoomLevel);
            return new GeoPoint(yToLatE6(latToY(c.getLatitudeE6(), size) + y - getHeight() / 2.0, size),
                    xToLonE6(lonToX(c.getLongitudeE6(), size) + x - getWidth() / 2.0, size));
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        // The add-on's MapView throws unless it is created inside a MapActivity and given an API
        // key attribute, whereas this stub accepts any Context and any attributes.
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
        invalidate();
    }

    int setZoom(int zoom) {
        spanPending = false;
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        requestLayout();
        invalidate();
        return zoomLevel;
    }

    boolean zoomInFixing(int x, int y) {
        if (zoomLevel >= MAX_ZOOM) {
            return false;
        }
        GeoPoint fixed = projection.fromPixels(x, y);
        setZoom(zoomLevel + 1);
        double size = worldSize(zoomLevel);
        setCenter(lonToX(fixed.getLongitudeE6(), size) - (x - getWidth() / 2.0),
                latToY(fixed.getLatitudeE6(), size) - (y - getHeight() / 2.0), size);
        return true;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            spanPending = true;
            pendingLatSpanE6 = latSpanE6;
            pendingLonSpanE6 = lonSpanE6;
            return;
        }
        int zoom = MAX_ZOOM;
        while (zoom > MIN_ZOOM && !spanFits(zoom, latSpanE6, lonSpanE6)) {
            zoom--;
        }
        setZoom(zoom);
    }

    private boolean spanFits(int zoom, int latSpanE6, int lonSpanE6) {
        double size = worldSize(zoom);
        double centerY = latToY(center.getLatitudeE6(), size);
        double lonSpan = getWidth() / size * 360E6;
        double latSpan = (double) yToLatE6(centerY - getHeight() / 2.0, size) - yToLatE6(centerY + getHeight() / 2.0, size);
        return lonSpan >= lonSpanE6 && latSpan >= latSpanE6;
    }

    private void setCenter(double worldX, double worldY, double size) {
        setCenter(new GeoPoint(yToLatE6(worldY, size), xToLonE6(worldX, size)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (spanPending && w > 0 && h > 0) {
            zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_BACKGROUND : MAP_BACKGROUND);
        long when = getDrawingTime();
        boolean again = false;
        for (Overlay overlay : overlays) {
            again |= overlay.draw(canvas, this, false, when);
        }
        if (again) {
            postInvalidate();
        }
    }

    /**
     * Overlays get the event first, the topmost (last added) first. Otherwise a drag pans the map and
     * a touch released without moving is a tap, offered to the overlays' onTap the same way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Overlay[] current = overlays.toArray(new Overlay[0]);
        for (int i = current.length - 1; i >= 0; i--) {
            if (current[i].onTouchEvent(ev, this)) {
                return true;
            }
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            panning = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!panning && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                panning = true;
            }
            if (panning) {
                double size = worldSize(zoomLevel);
                setCenter(lonToX(center.getLongitudeE6(), size) - (x - lastX),
                        latToY(center.getLatitudeE6(), size) - (y - lastY), size);
                lastX = x;
                lastY = y;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!panning) {
                GeoPoint tapped = projection.fromPixels((int) x, (int) y);
                for (int i = current.length - 1; i >= 0; i--) {
                    if (current[i].onTap(tapped, this)) {
                        break;
                    }
                }
            }
            panning = false;
            break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point point = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            projection.toPixels(lp.point, point);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                point.x -= w / 2;
            } else if (horizontal == Gravity.RIGHT) {
                point.x -= w;
            }
            if (vertical == Gravity.CENTER_VERTICAL) {
                point.y -= h / 2;
            } else if (vertical == Gravity.BOTTOM) {
                point.y -= h;
            }
            child.layout(point.x, point.y, point.x + w, point.y + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Width of the whole world in pixels at the given zoom level. */
    static double worldSize(int zoom) {
        return 256.0 * (1 << (zoom - 1));
    }

    static double lonToX(int lonE6, double size) {
        return (lonE6 / 1E6 + 180.0) / 360.0 * size;
    }

    static double latToY(int latE6, double size) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1E6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }

    static int xToLonE6(double x, double size) {
        double lon = x / size * 360.0 - 180.0;
        lon -= 360.0 * Math.floor((lon + 180.0) / 360.0);
        return (int) Math.round(lon * 1E6);
    }

    static int yToLatE6(double y, double size) {
        double n = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
        return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1E6);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** The child sits at point (moves with the map). */
        public static final int MODE_MAP = 0;
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public int mode;
        public GeoPoint point;
        /** Which point of the child lies on point, as Gravity flags. */
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.mode = MODE_MAP;
            this.point = point;
            this.alignment = alignment;
        }
    }
}
