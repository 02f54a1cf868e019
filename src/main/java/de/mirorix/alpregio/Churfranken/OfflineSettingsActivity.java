/*
 * Shows how much storage the app's offline data takes and lets the user delete it. onCreate starts
 * one CalculateFileSizeTask per folder: the osmdroid and AlpRegio folders on external storage,
 * only when it is mounted, plus the internal cache and files folders. Each task walks its folder
 * on a background thread and writes the running and final byte totals into the label picked by its
 * mode number. The delete button runs DeleteFileTask over all four folders. That task clears two
 * preference keys, empties the folders except names containing "oids" or "lastmodified", and then
 * starts fresh size tasks so the labels show the new totals.
 */
package de.mirorix.alpregio.Churfranken;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.mirorix.saveoffline.FolderDeleter;
import de.mirorix.utils.MyProgressDialog;

import java.io.File;

public class OfflineSettingsActivity extends Activity implements
		View.OnClickListener {
	// Menu
	private static final int MENU_HOME = Menu.FIRST;

	/**
	 * Format strings with one %s slot for the size text. They are resolved once through the
	 * application context when the class is first loaded, not once per activity instance.
	 */
	private static final String infoStringMapsSD = MyApplication
			.getAppContext().getString(
					R.string.Offline_Karten_belegen__s_Speicherplatz_);
	private static final String infoStringImagesSD = MyApplication
			.getAppContext().getString(
					R.string.Bilder_und_Medieninhalte_belegen__s_Speicherplatz_);
	private static final String infoStringContentPhone = MyApplication
			.getAppContext().getString(R.string.Inhalte_belegen__s_Speicherplatz_);
	private static final String infoStringImagesPhone = MyApplication
			.getAppContext().getString(R.string.Bilder_belegen__s_Speicherplatz_);
	private TextView mapsSD, imagesSD, contentPhone, imagesPhone;
	private Button deleteButton;
	/**
	 * These are the folders that are measured and deleted. The two external ones stay null when
	 * external storage was not mounted in onCreate.
	 */
	private File mapCacheDirSD, cacheDirSD, cacheDir, internalDir;
	private OAApi api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinesettings);
		api = OAApi.instance(this);
		this.mapsSD = (TextView) findViewById(R.id.offlineSettingsSDMaps);
		this.imagesSD = (TextView) findViewById(R.id.offlineSettingsSDImages);
		this.contentPhone = (TextView) findViewById(R.id.offlineSettingsPhoneContent);
		this.imagesPhone = (TextView) findViewById(R.id.offlineSettingsPhoneImages);
		this.deleteButton = (Button) findViewById(R.id.offlineSettingsButton01);
		deleteButton.setOnClickListener(this);
		String state = Environment.getExternalStorageState();
		// External folders are only measured when storage is mounted. Otherwise the maps label
		// shows a no-card message and the images label is blanked.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			mapCacheDirSD = new File(Environment.getExternalStorageDirectory(),
					"osmdroid");
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			cacheDirSD = new File(Environment.getExternalStorageDirectory(),
					"AlpRegio");
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);

		} else {
			mapsSD.setText(MyApplication.getAppContext().getString(R.string.Keine_SD_Karte_gefunden_));
			imagesSD.setText("");
		}
		// The internal cache and files folders are measured in every case, whatever the external
		// storage state.
		cacheDir = this.getCacheDir();
		new CalculateFileSizeTask().execute(
				CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);
		internalDir = this.getFilesDir();
		new CalculateFileSizeTask().execute(
				CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, MyApplication.getAppContext().getString(R.string.Startseite))
				.setIcon(R.drawable.ic_menu_home);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_HOME:
			// homebutton
			Intent HomeIntent = new Intent(this.getApplicationContext(),
					MainActivity.class);
			// CLEAR_TOP closes the activities above an existing MainActivity instead of stacking a
			// new copy, and this activity also finishes itself.
			HomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(HomeIntent);
			this.finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void onClick(View v) {
		if (v == deleteButton) {
			// The four folders are passed in this order, and null external folders are passed
			// along as they are. deleteSaveOfflineSet runs on the UI thread right after the task
			// starts, without waiting for the deletion to finish.
			new DeleteFileTask().execute(cacheDirSD, mapCacheDirSD, cacheDir,
					internalDir);
			api.deleteSaveOfflineSet();

		}
	}

	private class DeleteFileTask extends AsyncTask<File, Object, Void> {

		ProgressDialog myDialog;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and cancelable. Cancelling only dismisses it, and the
			// background deletion keeps running.
			myDialog = ProgressDialog.show(OfflineSettingsActivity.this, "",MyApplication.getAppContext().getString(R.string._Wird_geloescht___),
					true, true, new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
						}
					});
		}

		protected Void doInBackground(File... folders) {
			
			// The keys are removed rather than set, so later reads fall back to whatever default
			// the reader supplies. commit writes synchronously, which is acceptable here on the
			// background thread.
			SharedPreferences prefs = getSharedPreferences("ApplicationPreferences", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			// Set DontAskAgain to false
			prefEditor.remove("DontAskAgain");
			// Reset Download to false
			prefEditor.remove("DownloadPaused");
			prefEditor.commit();		
			
			// Loop through all folder to delete
			for (int i = 0; i < folders.length; i++) {
				File folder = folders[i];
				// Names containing "oids" or "lastmodified" are passed as exceptions. These are
				// the same two patterns the size task leaves out of its totals.
				FolderDeleter.deleteFolderContentExceptPattern(folder, "oids", "lastmodified");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			if (myDialog != null) {
				if (myDialog.isShowing()) {
					myDialog.dismiss();
				}
			}
			// New task instances are needed because an AsyncTask can be executed only once. These
			// run on the UI thread after the deletion has returned.
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_MAPS_SD, mapCacheDirSD);
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_IMAGES_SD, cacheDirSD);
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_CONTENT_PHONE, internalDir);
			new CalculateFileSizeTask().execute(
					CalculateFileSizeTask.MODE_IMAGES_PHONE, cacheDir);

		}

	}

	/**
	 * aSync Task to check folder size
	 */

	private class CalculateFileSizeTask extends AsyncTask<Object, Long, Long> {

		/**
		 * The mode number is the first execute argument. It selects which label onProgressUpdate
		 * and onPostExecute write to.
		 */
		private static final int MODE_MAPS_SD = 1;
		private static final int MODE_IMAGES_SD = 2;
		private static final int MODE_CONTENT_PHONE = 3;
		private static final int MODE_IMAGES_PHONE = 4;

		/**
		 * Set on the background thread and read back on the UI thread. The value 0 matches no
		 * case, so no label is written if it is never set.
		 */
		private int MODE = 0;
		private File file;
		/**
		 * Running byte total that the recursive walk adds into. Each task instance starts it at 0.
		 */
		private long foldersize = 0;

		protected Long doInBackground(Object... params) {
			// params must be an Integer mode followed by a File. A null or nonexistent folder
			// skips the walk and returns 0, which the label then shows formatted by bytesToString.
			MODE = (Integer) params[0];
			file = (File) params[1];

			if (file != null) {
				if (file.exists()) {
					getSizeExceptPattern(file, "oids", "lastmodified");
				}
			}
			return foldersize;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			// Each published value is the cumulative total so far, not the size of one file, so
			// the label counts upward as the walk proceeds.
			long size = progress[0];
			String sizeString = MyProgressDialog.bytesToString(size);

			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, sizeString));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, sizeString));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, sizeString));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, sizeString));
				break;
			}
		}

		/**
		 * Writes the final total with the same mode switch. This also covers folders that
		 * published nothing, such as empty or missing ones, which show 0.
		 */
		protected void onPostExecute(Long size) {
			String sizeString = MyProgressDialog.bytesToString(size);
			switch (MODE) {
			case MODE_MAPS_SD:
				mapsSD.setText(String.format(infoStringMapsSD, sizeString));
				break;
			case MODE_IMAGES_SD:
				imagesSD.setText(String.format(infoStringImagesSD, sizeString));
				break;
			case MODE_CONTENT_PHONE:
				contentPhone.setText(String.format(infoStringContentPhone, sizeString));
				break;
			case MODE_IMAGES_PHONE:
				imagesPhone.setText(String.format(infoStringImagesPhone, sizeString));
				break;
			}
		}

		// get the folder size except pattern
		public long getSizeExceptPattern(File dir, String... exception) {
			// Depth-first walk that adds into the foldersize field instead of summing return
			// values; the returned value is just the running total. Directories add no bytes of
			// their own. Matching is a substring test on the file name, so a file named
			// tiles.lastmodified is skipped.
			File[] fileArray = dir.listFiles();
			// A folder whose listing fails adds nothing.
			if (fileArray == null) {
				return foldersize;
			}
			for (int i = 0; i < fileArray.length; i++) {
				if (fileArray[i].isDirectory()) {
					getSizeExceptPattern(fileArray[i], exception);
				} else {
					File file = fileArray[i];
					boolean matches = false;
					for (int j = 0; j < exception.length; j++) {
						if (file.getName().contains(exception[j])) {
							// Filter oids, lastmodified
							matches = true;
							break;
						}
					}
					if (!matches) {
						foldersize += file.length();
						// Progress is published after every counted file. For example, files of
						// 100 and 250 bytes publish 100 and then 350.
						publishProgress(foldersize);
					}
				}
			}
			return foldersize;
		}

	}
}
