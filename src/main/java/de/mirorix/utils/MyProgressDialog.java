/*
 * Shows download progress in a dialog the user cannot cancel, built from the custom_dialog layout:
 * a message, a percentage, a count of loaded bytes out of the total and, when split, three part
 * labels. Callers set the total with setBytesToLoad first and then report loaded bytes with
 * setLoadedBytes, which updates the byte text and derives the percent. The given constant decides
 * whether the main or the secondary progress of the bar advances. The getters expose the widgets,
 * so callers can drive the small bar or mark parts directly.
 */
package de.mirorix.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.MyApplication;
import de.mirorix.alpregio.Churfranken.R;

import java.text.DecimalFormat;

public class MyProgressDialog extends AlertDialog {

	private TextView dialogMessage;
	private TextView percentTextView;
	private TextView bytesTextView;
	private ProgressBar progressBar;
	private ProgressBar progressBarSmall;
	private CheckedTextView partOneTextView;
	private CheckedTextView partTwoTextView;
	private CheckedTextView partThreeTextView;

	/**
	 * Keeps the last computed percent, which is shown again while no total is set.
	 */
	private int percentInt = 0;
	private long bytesToLoad = 0;
	private long loadedBytes = 0;
	
	private static DecimalFormat formatter = new DecimalFormat("0.0");
	
	/**
	 * Any value other than PROGRESS_ONE drives the secondary progress.
	 */
	public static final int PROGRESS_ONE = 1;
	public static final int PROGRESS_TWO = 2;
	
	public MyProgressDialog(Context context, String message, boolean splitted) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.custom_dialog,
				null);

		dialogMessage = (TextView) layout.findViewById(R.id.dialogMessage);
		dialogMessage.setText(message);

		progressBar = (ProgressBar) layout.findViewById(R.id.dialogProgressBar);
		progressBarSmall = (ProgressBar) layout.findViewById(R.id.dialogProgressBarSmall);
		
		percentTextView = (TextView) layout.findViewById(R.id.dialogPercent);
		percentTextView.setText("0 %");

		bytesTextView = (TextView) layout.findViewById(R.id.dialogBytes);
		bytesTextView.setText(MyApplication.getAppContext().getString(R.string.Initialisiere___));

		partOneTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart01);
		partTwoTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart02);
		partThreeTextView = (CheckedTextView) layout.findViewById(R.id.dialogPart03);

		if (splitted) {
			// shows all three parts, the first one in bold
			partOneTextView.setVisibility(View.VISIBLE);
			partOneTextView.setTextColor(bytesTextView.getTextColors());
			partOneTextView.setTypeface(null, Typeface.BOLD);
			
			partTwoTextView.setVisibility(View.VISIBLE);
			partTwoTextView.setTextColor(bytesTextView.getTextColors());
			
			partThreeTextView.setVisibility(View.VISIBLE);
			partThreeTextView.setTextColor(bytesTextView.getTextColors());
			
			
		}
		
		setView(layout);
		// The dialog cannot be dismissed with the back key, so the caller has to dismiss it.
		setCancelable(false);
	}

	public TextView getDialogMessage() {
		return dialogMessage;
	}

	public void setDialogMessage(TextView dialogMessage) {
		this.dialogMessage = dialogMessage;
	}

	public TextView getPercentTextView() {
		return percentTextView;
	}

	public TextView getBytesTextView() {
		return bytesTextView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}
	
	public ProgressBar getProgressBarSmall() {
		return progressBarSmall;
	}

	public void setLoadedBytes(long loadedBytes, int whichProgress) {
		this.loadedBytes = loadedBytes;
		this.bytesTextView.setText(bytesToString(loadedBytes) + " / "
				+ bytesToString(bytesToLoad));

		calculateAndSetPercent(whichProgress);
	}

	/**
	 * For example, 512 of 2048 bytes gives 25.0, shown as "25 %". With a total of 0 the division
	 * is skipped and the previous percent stays.
	 */
	private void calculateAndSetPercent(int whichProgress) {
		double percentDouble;

		if (bytesToLoad != 0) {
			percentDouble = (loadedBytes * 100.0) / bytesToLoad;
			percentInt = (int) Math.round(percentDouble);
			percentTextView.setText(Integer.toString(percentInt) + " %");
		} else {
			percentTextView.setText(Integer.toString(percentInt) + " %");
		}
		
		if (whichProgress == PROGRESS_ONE) {
			progressBar.setProgress(percentInt);
		} else {
			progressBar.setSecondaryProgress(percentInt);
		}
	}

	/**
	 * Each step up a unit needs strictly more than 1024 of the smaller unit, so 1024 gives "1024
	 * Byte" and 1536 gives 1.5 KB, with one decimal digit. Units stop at GB.
	 */
	public static String bytesToString(long bytes) {
		String toReturn;
		double doubleBytes;

		if (bytes > 1024) {
			doubleBytes = bytes / 1024.0;
			if (doubleBytes > 1024) {
				doubleBytes = doubleBytes / 1024;
				if (doubleBytes > 1024) {
					doubleBytes = doubleBytes / 1024;
					toReturn = formatter.format(doubleBytes) + " GB";
				} else {
					toReturn = formatter.format(doubleBytes) + " MB";
				}
			} else {
				toReturn = formatter.format(doubleBytes) + " KB";
			}
		} else {
			toReturn = bytes + " Byte";
		}
		return toReturn;
	}

	/**
	 * Only stores the total, and the text and bar change on the next setLoadedBytes call.
	 */
	public void setBytesToLoad(long bytesToLoad) {
		this.bytesToLoad = bytesToLoad;
	}

	public CheckedTextView getPartOneTextView() {
		return partOneTextView;
	}
	
	public CheckedTextView getPartTwoTextView() {
		return partTwoTextView;
	}
	
	public CheckedTextView getPartThreeTextView() {
		return partThreeTextView;
	}

	/**
	 * Setzt Progress Bar, % Anzeige sowie bytes auf 0.
	 */
	public void resetProgressOne() {
		setLoadedBytes(0, PROGRESS_ONE);
	}

}
