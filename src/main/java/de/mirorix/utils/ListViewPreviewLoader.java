/*
 * Loads preview bitmaps for list rows on one background thread. showPreview takes a bitmap from
 * the in-memory weak cache, or shows the default tour or POI drawable and queues a request. The
 * worker thread takes requests off a shared linked list, guarded by that list's monitor. It gets
 * each bitmap from a file cache or the web, stores it in the memory cache and posts it to the view
 * on the UI thread. A result is applied only if the view's tag still equals the image id, so
 * callers set that tag before calling showPreview.
 */
package de.mirorix.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.alpregio.Churfranken.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListViewPreviewLoader {

	private static final String TAG = "ListViewPreviewLoader";

	final int defaultIdPOI = R.drawable.poidefault;
	final int defaultIdTour = R.drawable.tourdefault;
	private OAApi api;
	/**
	 * Weak references let bitmaps be collected. A cleared entry is removed and queued again in
	 * showPreview. The loader thread fills it while the UI thread reads it, hence synchronized.
	 */
	private Map<String, WeakReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());
	private Queue queue;
	private PreviewLoaderThread previewLoaderThread;
	private Resources resources;
	private File cacheDir;

	public ListViewPreviewLoader(Activity activity) {
		api = OAApi.instance(activity);
		queue = new Queue();
		previewLoaderThread = new PreviewLoaderThread();
		// Runs one step below normal priority, 4 out of 10.
		previewLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		resources = activity.getResources();

		// Make cache dir in sdcard if sdcard is available
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(),
					"AlpRegio");
		} else {
			cacheDir = activity.getCacheDir();
		}
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	/**
	 * A cleared weak reference counts as a miss: the entry is dropped and the image queued again
	 * while the default drawable shows. On a miss, a null view or id is ignored.
	 */
	public void showPreview(String imageId, ImageView imageView,
			boolean typeTour) {
		if (cache.containsKey(imageId)) {
			WeakReference<Bitmap> reference = cache.get(imageId);
			Bitmap tmp = reference.get();

			if (tmp != null)
				imageView.setImageBitmap(reference.get());
			else {
				cache.remove(imageId);

				queueItem(imageId, imageView, typeTour);

				if (typeTour) {
					imageView.setImageResource(defaultIdTour);
				} else {
					imageView.setImageResource(defaultIdPOI);
				}
			}
		} else if (imageView != null && imageId != null) {
			queueItem(imageId, imageView, typeTour);

			if (typeTour) {
				imageView.setImageResource(defaultIdTour);
			} else {
				imageView.setImageResource(defaultIdPOI);
			}
		}

	}

	private void queueItem(String imageId, ImageView imageView,
			boolean typeTour) {
		// First drops pending requests for this same view, so a recycled row loads only the image
		// it was last given.
		queue.removeTasks(imageView);
		QueueItem queueItem = new QueueItem(imageId, imageView, typeTour);
		synchronized (queue.queueItems) {
			queue.queueItems.offer(queueItem);
			queue.queueItems.notifyAll();
		}

		// The worker starts only once, on the first request; once stopThread has interrupted it,
		// its state is no longer NEW, so it is not started again.
		if (previewLoaderThread.getState() == Thread.State.NEW)
			previewLoaderThread.start();
	}

	private Bitmap getBitmap(String imageId, boolean typeTour) {
		// Tries, in order, the disk file "cached-" plus the id, then a 120x120 web download that
		// is written back as JPEG at quality 100, then the default drawable for the type.
		String filename = "cached-" + imageId;
		File f = new File(cacheDir, filename);

		// Is the bitmap in our cache (SD Card)?
		Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());

		if (bmp == null) {
			bmp = api.receiveBitmapWithIdFromWeb_safe(imageId, 120, 120,
					false);

			if (bmp != null) {
				try {
					FileOutputStream fos = new FileOutputStream(f);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bytes = baos.toByteArray();
					fos.write(bytes);
					fos.close();
				} catch (IOException e) {
					android.util.Log
							.e(TAG, "Error while writing to sdcard");
				}
			}
		}

		if (bmp == null) {
			if (typeTour) {
				bmp = BitmapFactory.decodeResource(resources, defaultIdTour);
			} else {
				bmp = BitmapFactory.decodeResource(resources, defaultIdPOI);
			}
		}

		return bmp;
	}

	private class PreviewLoaderThread extends Thread {

		@Override
		public void run() {

			try {
				while (true) {
					// checked under the lock, so a request queued meanwhile is not missed
					synchronized (queue.queueItems) {
						if (queue.queueItems.size() == 0) {
							queue.queueItems.wait();
						}
					}

					// The size is read again outside the lock; on an empty list poll returns null,
					// which the null check below skips.
					if (queue.queueItems.size() != 0) {
						QueueItem queueItem;
						LinkedList<QueueItem> list = queue.queueItems;

						synchronized (list) {
							try {
								queueItem = queue.queueItems.poll();
							} catch (NoSuchElementException e) {
								continue;
							}
						}

						if (queueItem == null)
							continue;

						String imageId = queueItem.imageId;

						if (imageId == null)
							continue;

						final Bitmap bmp = getBitmap(imageId,
								queueItem.typeTour);
						// The bitmap is cached even if the view now shows another image, so a
						// later showPreview for this id finds it in memory.
						cache.put(queueItem.imageId, new WeakReference<Bitmap>(
								bmp));

						// only update the view if it still shows this image
						if (((String) queueItem.imageView.getTag())
								.equals(imageId)) {

							// The view's context is cast to Activity to post the update on the UI
							// thread, the only thread allowed to change views.
							Activity activity = ((Activity) queueItem.imageView
									.getContext());
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if (bmp != null) {
										queueItem.imageView
												.setImageBitmap(bmp);
									} else {
										if (queueItem.typeTour) {
											queueItem.imageView
													.setImageResource(defaultIdTour);
										} else {
											queueItem.imageView
													.setImageResource(defaultIdPOI);
										}
									}
								}
							});
						}
					}

					// The interrupt flag is checked once per pass; an interrupt while waiting ends
					// the thread through InterruptedException.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private class Queue {
		private LinkedList<QueueItem> queueItems;

		public Queue() {
			queueItems = new LinkedList<QueueItem>();
		}

		/**
		 * Matches views by identity, not equals. Holds the list's lock, as the loader thread polls it.
		 */
		public void removeTasks(ImageView image) {
			synchronized (queueItems) {
				for (int i = 0; i < queueItems.size(); i++) {
					try {
						if (queueItems.get(i).imageView == image) {
							queueItems.remove(i);
							i--;
						}
					} catch (Exception e) {
						break;
					}
				}
			}
		}
	}

	private class QueueItem {
		public String imageId;
		public ImageView imageView;
		public boolean typeTour;

		public QueueItem(String i, ImageView iv, boolean t) {
			imageId = i;
			imageView = iv;
			typeTour = t;
		}
	}

	public void stopThread() {
		previewLoaderThread.interrupt();
	}

	public void deleteSDCache() {
		// Deletes the files in the disk cache folder; listFiles returns null when the folder is
		// not a directory or cannot be read.
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			f.delete();
		}
	}

	public void clearCache() {
		// Drops only the in-memory references; the files on disk stay.
		cache.clear();
	}
}
