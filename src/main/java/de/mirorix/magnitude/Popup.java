package de.mirorix.magnitude;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Popup implements PopupWindow.OnDismissListener, View.OnClickListener {

	/**
	 * The PopUp Layout
	 */
	private View layout;

	/**
	 * The Pop which overlays
	 */
	private PopupWindow pop;

	/**
	 * The associated Magnitude POI
	 */
	private MagnitudePOI baseView;

	/**
	 * x position of popup
	 */
	private int x;

	/**
	 * y position of popup
	 */
	private int y;

	/**
	 * The associated context
	 */
	private Context ctx;

	private TextView title;

	private ImageView image;

	private TextView distance;

	private String imageId;

	private boolean tour;

	private Drawable preview;

	private OAApi api;

	final int defaultIdPOI = R.drawable.poidefault;

	final int defaultIdTour = R.drawable.tourdefault;

	private File cacheDir;

	/**
	 * PopUp for default Views
	 * 
	 * @param activity
	 *            activity
	 * @param baseView
	 *            current View
	 * @param height
	 *            height of popup
	 * @param width
	 *            width of popup
	 */
	public Popup(Activity activity, MagnitudePOI baseView, int height, int width) {
		ctx = activity;
		pop = new PopupWindow(ctx);
		pop.setOnDismissListener(this);

		this.baseView = baseView;
		this.layout = LayoutInflater.from(ctx)
				.inflate(R.layout.popup, null);
		ViewGroup popupElement = (ViewGroup) layout;
		// Clicks are bound to the second child of the inflated root, so reordering the children in
		// the popup layout changes which view reacts.
		View clickableElement = popupElement.getChildAt(1);

		clickableElement.setOnClickListener(this);

		tour = baseView.isTour();

		api = OAApi.instance(activity);

		title = (TextView) layout.findViewById(R.id.title);
		image = (ImageView) layout.findViewById(R.id.image);
		distance = (TextView) layout.findViewById(R.id.distance);

		title.setText(baseView.getName());

		imageId = baseView.getImageId();

		// A placeholder for the tour or POI type is shown first.
		if (tour) {
			image.setImageResource(defaultIdTour);
		} else {
			image.setImageResource(defaultIdPOI);
		}

		distance.setText(baseView.getDistanceString());

		pop.setWidth(width);
		pop.setHeight(height);
		pop.setFocusable(true);
		// With clipping off, the popup may be placed partly outside the screen.
		pop.setClippingEnabled(false);

		// A zero alpha makes the window's default background invisible, leaving only the inflated
		// layout visible.
		pop.getBackground().setAlpha(0);
		pop.update();

		pop.setContentView(layout);

		// External storage is used only while mounted; otherwise images go to the app's private
		// cache directory.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"AlpRegio");
		} else {
			cacheDir = ctx.getCacheDir();
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * Show popup with (0,0)
	 */
	public void show() {
		this.show(0, 0);
	}

	/**
	 * Shows the popup and loads the preview image in the background
	 * 
	 * @param x
	 *            x coordinate of popup
	 * @param y
	 *            y coordinate of popup
	 */
	public void show(int x, int y) {
		this.x = x;
		this.y = y;

		pop.showAtLocation(baseView, Gravity.TOP | Gravity.LEFT, this.x, this.y);

		// The preview is loaded on a separate thread because it may read from disk or the network.
		new Thread(new Runnable() {
			@Override
			public void run() {
				preview = getDrawable(imageId, tour);
			}
		}).start();

		if (preview != null && pop.isShowing()) {
		}
	}

	/**
	 * dismiss popup
	 */
	public void dismiss() {
		pop.dismiss();
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * @return the pop
	 */
	public PopupWindow getPop() {
		return pop;
	}

	/**
	 * @param pop
	 *            the pop to set
	 */
	public void setPop(PopupWindow pop) {
		this.pop = pop;
	}

	/**
	 * @return the layout
	 */
	public View getLayout() {
		return layout;
	}

	/**
	 * @param layout
	 *            the layout to set
	 */
	public void setLayout(View layout) {
		this.layout = layout;
	}

	/**
	 * @return the baseView
	 */
	public View getBaseView() {
		return baseView;
	}

	/**
	 * @param baseView
	 *            the baseView to set
	 */
	public void setBaseView(MagnitudePOI baseView) {
		this.baseView = baseView;
	}

	/**
	 * @return the ctx
	 */
	public Context getCtx() {
		return ctx;
	}

	/**
	 * @param ctx
	 *            the ctx to set
	 */
	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * @return the x
	 */
	public int getX() {
		return x;
	}

	/**
	 * @param x
	 *            the x to set
	 */
	public void setX(int x) {
		this.x = x;
	}

	/**
	 * @return the y
	 */
	public int getY() {
		return y;
	}

	/**
	 * @param y
	 *            the y to set
	 */
	public void setY(int y) {
		this.y = y;
	}

	@Override
	public void onClick(View v) {
		Log.e("CLICKED", "POPUPCLICKED");
		Toast.makeText(ctx, "PopupGelklickt!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Load stored image if possible, otherwise fetch it from the web and
	 * store it in the cache directory
	 * 
	 * @param id
	 *            image id
	 * @param tour
	 *            whether the image belongs to a tour (unused)
	 * @return the loaded drawable, or null if none could be loaded
	 */
	private Drawable getDrawable(final String id, boolean tour) {

		// The cache file name depends only on the id, so id "42" always maps to "cached-42" inside
		// cacheDir and later calls reuse it.
		String filename = "cached-" + id;

		File f = new File(cacheDir, filename);
		Drawable draw;
		try {
			// A missing cache file makes FileInputStream throw FileNotFoundException, an
			// IOException, so an uncached id falls through to the web download below.
			FileInputStream in = new FileInputStream(f);
			draw = Drawable.createFromStream(in, f.getName());
			in.close();
		} catch (IOException e) {
			// The image is requested at 120 by 120.
			draw = api.receiveDrawableWithIdFromWeb(id, 120, 120, false);

			// store drawable
			if (draw != null) {
				try {
					FileOutputStream fos = new FileOutputStream(f);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Writing to the cache requires the downloaded drawable to be a
					// BitmapDrawable.
					Bitmap bitmap = ((BitmapDrawable) draw).getBitmap();

					// The bitmap is encoded as JPEG at quality 100 into memory first, then written
					// to the file in one call.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bytes = baos.toByteArray();

					fos.write(bytes);
					fos.close();
				} catch (IOException e1) {
					Log.e("MAGNITUDEPOIPOPUP", "Error while writing to sdcard");
				}
			}
		}

		return draw;
	}

}
