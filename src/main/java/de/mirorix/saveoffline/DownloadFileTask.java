package de.mirorix.saveoffline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import de.mirorix.alpregio.Churfranken.AppProperties;
import de.mirorix.alpregio.Churfranken.DetailsTabActivity;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.api.WebUtils;
import de.mirorix.utils.MyProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * paths[0] is the download type and the remaining entries are URLs. The returned string is the
 * toast text, and onPostExecute recognises success by comparing it to the success string.
 */
public class DownloadFileTask extends AsyncTask<String, Object, String>
{
	private Context activity;
	private MyProgressDialog progressDialog;
	public static final String TYPE_ADDITIONAL_MEDIA_DOWNLOAD = "audio";
	private String thisType;
	/**
	 * The first value of each publishProgress call selects how onProgressUpdate reads the rest.
	 */
	private final static int RESET_PROGRESSBAR = 0, PUBLISH_TO_USER = 1;
	private boolean additionalMediaDownload;
	private File destinationFile;
	private int currentFilePosition = 1;
	/**
	 * This is set only by the pause button or pause(). It lets onCancelled tell a pause from a
	 * plain cancel.
	 */
	private boolean paused = false;

	public DownloadFileTask(Context pActivity, boolean pAdditionalMediaDownload)
	{
		// local reference of GUI context!
		activity = pActivity;
		additionalMediaDownload = pAdditionalMediaDownload;
	}

	// create progressDialog
	@Override
	protected void onPreExecute()
	{
		progressDialog = new MyProgressDialog(activity, MyApplication.getAppContext().getString(R.string.Datei_wird_heruntergeladen___), false);
		if(additionalMediaDownload)
		{
			// create pause button
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, MyApplication.getAppContext().getString(R.string.Pause), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				// method is called upon button click
				{
					dialog.dismiss();
					// The flag is set before cancel so that onCancelled already sees the pause.
					paused = true;
					cancel(false);
				}
			});
		}
		// cancel button
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, MyApplication.getAppContext().getString(R.string.Abbrechen), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			// method is called upon button click
			{
				dialog.dismiss();
				cancel(false);
			}
		});

		progressDialog.show();
	}

	// download files.
	// runs in background thread
	@Override
	protected String doInBackground(String... paths)
	{
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File cache = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
			cache.mkdirs();
			
			// resume at the file where a previous download was paused
			if(additionalMediaDownload)
			{
				final SharedPreferences sp = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				// Resumes at the index stored by onCancelled on pause. The default is 1 because
				// index 0 holds the type.
				currentFilePosition = sp.getInt("DownloadPaused", 1);	
			}
			else
				currentFilePosition = 1;
			
			thisType = paths[0];
			// go through files to download
			for(; currentFilePosition < paths.length; currentFilePosition++) // first path is type
			{
				// Abbruch des Downloads durch Benutzer
				if(isCancelled())
					break;

				// These ints are boxed to Integer, matching the casts in onProgressUpdate.
				publishProgress(RESET_PROGRESSBAR, currentFilePosition, paths.length); // reset progress bar

				String urlToFile = paths[currentFilePosition];

				HttpURLConnection urlConnection = null;
				try
				{
					// create destination file
					String encodedFile = URLEncoder.encode(urlToFile, "utf-8");
					destinationFile = new File(cache + File.separator + encodedFile.replace("+", "%20"));
					destinationFile.createNewFile();

					// replace blanks with %20 for an appropriate url string
					URL serverUrl = new URL(WebUtils.rewriteUrl(urlToFile.replace(" ", "%20")));
					urlConnection = (HttpURLConnection) serverUrl.openConnection();

					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					urlConnection.setUseCaches(false);

					urlConnection.connect();

					// getContentLength returns -1 when the length is unknown, so the space check
					// below then never aborts.
					long bytesToLoad = urlConnection.getContentLength();

					progressDialog.setBytesToLoad(urlConnection.getContentLength());

					// check, if enough space, else abort
					if(Util.bytesAvailableOnSdCard() < bytesToLoad)
					{
						// The file was already created empty. onPostExecute deletes it because
						// this message is not the success string.
						return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Nicht_genuegend_Speicherplatz_auf_der_SD_Karte_);
					}

					BufferedInputStream bin = new BufferedInputStream(urlConnection.getInputStream());
					FileOutputStream fos = new FileOutputStream(destinationFile);
					BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);

					long totalBytesRead = 0;
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					// read returns -1 at end of stream, which ends the loop.
					while((bufferLength = bin.read(buffer, 0, buffer.length)) >= 0)
					{
						// Abbruch des Downloads durch Benutzer
						if(isCancelled())
							break;

						bout.write(buffer, 0, bufferLength);
						// totalBytesRead is a long, so it is boxed to Long, matching the cast in
						// PUBLISH_TO_USER.
						publishProgress(PUBLISH_TO_USER, totalBytesRead += bufferLength);
					}

					bout.close();
					bin.close();

					urlConnection.disconnect();

				}
				catch (Exception e)
				{
					if(urlConnection != null)
						urlConnection.disconnect();

					e.printStackTrace();

					// Any exception ends the whole batch, and the remaining URLs are not tried.
					return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen_);
				}

				// sicherstellen, dass nicht Download der nächsten Datei
				// gestartet wird während erster abgebrochen wurde!
				if(isCancelled())
					break;
			}

			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this text is
			// then not shown.
			return MyApplication.getAppContext().getString(R.string.Download_erfolgreich_);
		}
		else
		// externalStorage not available
		{
			return MyApplication.getAppContext().getString(R.string.Download_fehlgeschlagen__Es_konnte_keine_SD_Karte_gefunden_werden_);
		}
	}

	// Thread is updating UI direct by itself
	@Override
	protected void onProgressUpdate(Object... progress)
	{
		Integer type = (Integer) progress[0];

		switch (type)
		{
			case RESET_PROGRESSBAR:

				progressDialog.resetProgressOne();

				Integer currentFileNumber = (Integer) progress[1];
				// The type entry is excluded from the count. The "file x of y" text only appears
				// when there is more than one file.
				Integer allFilesCount = (Integer) progress[2] - 1; // ignore
																	// first
																	// entry in
																	// String[]
																	// paths

				if(allFilesCount > 1)
					progressDialog.getDialogMessage().setText(MyApplication.getAppContext().getString(R.string.Datei_) + currentFileNumber.toString() + MyApplication.getAppContext().getString(R.string._von_) + allFilesCount.toString() + MyApplication.getAppContext().getString(R.string._wird_heruntergeladen___));

				break;

			case PUBLISH_TO_USER:

				long bytesRead = (Long) progress[1];

				progressDialog.setLoadedBytes(bytesRead, MyProgressDialog.PROGRESS_ONE);

				break;
		}
	}

	@Override
	protected void onPostExecute(String message)
	{
		// remove progress bar
		if((progressDialog != null) && progressDialog.isShowing())
		{
			progressDialog.dismiss();             
		}
		
		if(message.equals(MyApplication.getAppContext().getString(R.string.Download_erfolgreich_)))
		{
			//in case additional media download, remove paused state
			if(additionalMediaDownload)
			{
				final SharedPreferences sp = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
				final SharedPreferences.Editor spe = sp.edit();
				// A completed additional media download records that the user need not be asked
				// again.
				spe.putBoolean("DontAskAgain", true);
				if (sp.contains("DownloadPaused"))
					  spe.remove("DownloadPaused");
				spe.commit();
			}
			
			// in case of downloaded audio, prepare it for playback
			if(thisType.equals(TYPE_ADDITIONAL_MEDIA_DOWNLOAD) && activity instanceof DetailsTabActivity)
			{
				// destinationFile is the last file downloaded, so only its name is passed.
				try
				{
					((DetailsTabActivity) activity).prepareMediaPlayer(destinationFile.getName());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		// remove failed download file
		else if(destinationFile != null) 
			destinationFile.delete();

		// show toast
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onCancelled()
	{
		// Only the file in progress is deleted. Files finished earlier in the batch stay.
		if((progressDialog != null) && progressDialog.isShowing())
			progressDialog.dismiss();

		// remove incomplete download file
		if(destinationFile != null)
			destinationFile.delete();

		String message = "";
		if(additionalMediaDownload && paused) // download was paused, offer to resume it
		{
			message = MyApplication.getAppContext().getString(R.string.Download_pausiert_);

			// remember file that was paused via shared preferences
			final SharedPreferences sp = activity.getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
			final SharedPreferences.Editor spe = sp.edit();
			// The stored position is the interrupted file, which was just deleted, so resuming
			// downloads that file again from the start.
			spe.putInt("DownloadPaused", currentFilePosition);
			spe.commit();

			// create method of continuation of download
			NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

			// create empty notification
			Notification notification = new Notification();
			notification.icon = R.drawable.icon; // notification icon
			notification.defaults = Notification.DEFAULT_ALL; // use default
																// vibration
																// sound and
																// light
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL; // dismissed when clicked

			Intent notificationIntent = new Intent(activity, MainActivity.class);

			// position to resume the download from
			notificationIntent.putExtra("DownloadPaused", currentFilePosition);

			String title = "";
			if(AppProperties.includeAudioGuide() && AppProperties.includeVideoGuide())
				title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Medieninhalte);
			else if(AppProperties.includeAudioGuide())
				title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Audioinhalte);
			else
				title = MyApplication.getAppContext().getString(R.string.Zusaetzliche_Videoinhalte);

			notification.setLatestEventInfo(activity, title, MyApplication.getAppContext().getString(R.string.Download_unterbrochen___Jetzt_fortsetzen___), PendingIntent.getActivity(activity, 0, notificationIntent, 0));

			// send notification to show to user
			int notificationID = currentFilePosition;
			// The ID is the position, so pauses at the same position replace each other's
			// notification.
			notificationManager.notify(notificationID, notification);
		}
		else
			message = MyApplication.getAppContext().getString(R.string.Download_abgebrochen_);

		// show toast
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Does the same as the pause button, for callers outside the dialog.
	 */
	public void pause()
	{
		paused = true;
		cancel(false);
	}
}
