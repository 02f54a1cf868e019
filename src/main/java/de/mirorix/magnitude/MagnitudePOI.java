/*
 * Draws a rounded dark label with an optional icon and two text lines, name and distance, for one
 * TourOrPoi. setCurrentLocation derives distance, bearing and distance text from a fix, which
 * MagnitudeActivity reads to place and filter the label; onMeasure sizes the label from its texts
 * and icon so the activity can centre it.
 */
package de.mirorix.magnitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import de.mirorix.alpregio.Churfranken.GoogleMaps;
import de.mirorix.objects.TourOrPoi;

/**
 * One tour or POI of the augmented reality view: a label with its map icon, name and distance.
 * MagnitudeActivity places it by its bearing and distance from the current position.
 */
public class MagnitudePOI extends View {

	private final TourOrPoi object;
	private final Location location;
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private Drawable icon;
	/** Metres from the current position, -1 while no position is known. */
	private float distance = -1;
	/** Degrees east of true north, seen from the current position. */
	private float bearing;
	private String distanceString;
	private String shownName;

	public MagnitudePOI(Context context, TourOrPoi object) {
		super(context);
		this.object = object;
		location = new Location("POI");
		location.setLatitude(object.getLatitude());
		location.setLongitude(object.getLongitude());
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(14 * density);
		backgroundPaint.setColor(Color.argb(170, 0, 0, 0));
		// Built before any position is known by passing null as the current position;
		// setCurrentLocation replaces it.
		distanceString = GoogleMaps.getRoundedDistanceString(null, location);
		// long names are cut so a label stays at most 180dp wide
		shownName = TextUtils.ellipsize(getName() == null ? "" : getName(), textPaint, 180 * density,
				TextUtils.TruncateAt.END).toString();
	}

	public void setCurrentLocation(Location current) {
		distance = current.distanceTo(location);
		// bearingTo gives -180..180 degrees, which relativeAngle in the activity folds together
		// with the heading.
		bearing = current.bearingTo(location);
		distanceString = GoogleMaps.getRoundedDistanceString(current, location);
		// The distance text can change length and so the label width, hence a new measure and not
		// just a redraw.
		requestLayout();
		invalidate();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		requestLayout();
		invalidate();
	}

	public float getDistance() {
		return distance;
	}

	public float getBearing() {
		return bearing;
	}

	public boolean isTour() {
		return "tour".equals(object.getType());
	}

	public String getName() {
		return object.getTitle();
	}

	public String getImageId() {
		return object.getImageid();
	}

	public String getDistanceString() {
		return distanceString;
	}

	private int iconSize() {
		// The icon takes 32 dp only once LoadIconsTask has set one; before that it takes no room.
		return icon == null ? 0 : (int) (32 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padding = (int) (6 * density);
		int textWidth = (int) Math.max(textPaint.measureText(shownName), textPaint.measureText(distanceString));
		int textHeight = (int) (2 * textPaint.getFontSpacing());
		// e.g. density 2, text 200 px and an icon: 24 + 200 + 64 + 12 = 300 px wide, and as high
		// as the larger of two text lines and the icon plus 24.
		int width = padding * 2 + textWidth + (icon == null ? 0 : iconSize() + padding);
		int height = padding * 2 + Math.max(textHeight, iconSize());
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int padding = (int) (6 * density);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), padding, padding, backgroundPaint);
		int textLeft = padding;
		if (icon != null) {
			int top = (getHeight() - iconSize()) / 2;
			icon.setBounds(padding, top, padding + iconSize(), top + iconSize());
			icon.draw(canvas);
			textLeft += iconSize() + padding;
		}
		float lineHeight = textPaint.getFontSpacing();
		// ascent is negative, so the top of the first line sits at the padding; the second line is
		// one font spacing lower.
		float baseline = padding - textPaint.ascent();
		canvas.drawText(shownName, textLeft, baseline, textPaint);
		canvas.drawText(distanceString, textLeft, baseline + lineHeight, textPaint);
	}
}
