/*
 * Draws a compass bitmap centred in the view and turned by the negative of the first sensor value,
 * so the image rotates against the reported heading. The bitmap is decoded on the first draw and
 * its size is kept for later draws. Callers push new readings through setSensorValues. That setter
 * only stores the array, so the next redraw picks the readings up.
 */
package de.mirorix.maputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import de.mirorix.alpregio.Churfranken.R;

public class CompassView extends View {
	private Paint mPaint = new Paint();
	private Bitmap compassBmp;
	private int compassWidth;
	private int compassHeight;
	/**
	 * Only element 0 is read, as a rotation in degrees; a null array draws the compass unrotated.
	 */
	private float[] sensorValues;

	private Context context;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);

		this.context = context;

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Decoding happens once, on the first draw, because the context is needed and the size is
		// cached with it.
		if (this.compassBmp == null) {
			this.compassBmp = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.kompass);

			this.compassWidth = this.compassBmp.getWidth();
			this.compassHeight = this.compassBmp.getHeight();
		}
		final int w = canvas.getWidth();
		final int h = canvas.getHeight();
		// For a 200 by 300 canvas the origin moves to (100, 150), and a 64 pixel wide bitmap is
		// then drawn from x = -32 so its middle sits there.
		final int cx = w / 2;
		final int cy = h / 2;

		// Set origin to center of View
		canvas.translate(cx, cy);

		if (this.sensorValues != null) {
			// Rotate
			canvas.rotate(-this.sensorValues[0]);
		}
		// Draw bitmap around origin now centered around center of screen
		canvas.drawBitmap(this.compassBmp, -compassWidth / 2, -compassHeight / 2, this.mPaint);
	}

	public float[] getSensorValues() {
		return this.sensorValues;
	}

	public void setSensorValues(float[] sensorValues) {
		this.sensorValues = sensorValues;
	}

}
