/*
 * Compound audio-player control: each constructor inflates the mediaplayer layout into this
 * RelativeLayout and caches its seek bar, play, forward and backward buttons and the two time
 * labels. The view holds no playback logic. Callers fetch the widgets through the getters to
 * attach listeners and push progress, and they call setDuration once the track length is known so
 * that the seek bar range and the total label agree.
 */
package de.mirorix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.mirorix.alpregio.Churfranken.R;

import java.text.DecimalFormat;

public class MediaPlayerView extends RelativeLayout {

	private SeekBar seekBar;
	private Button playButton;
	private Button fwdButton;
	private Button bwdButton;
	private TextView progressTextView;
	private TextView totalTextView;
	
	/**
	 * Pads each time part to at least two digits, and all instances share it through the static
	 * helper.
	 */
	private static DecimalFormat formatter = new DecimalFormat("00");

	
	public MediaPlayerView(Context context) {
		super(context);

		// Passing true as the third argument attaches the inflated layout to this view, so the
		// findViewById lookups below search its children.
		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);

		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}

	public MediaPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);

		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}

	public MediaPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.mediaplayer, this, true);

		seekBar = (SeekBar) findViewById(R.id.audioPlayerSeekBar);
		playButton = (Button) findViewById(R.id.audioPlayerButtonPlay);
		fwdButton = (Button) findViewById(R.id.audioPlayerButtonFwd);
		bwdButton = (Button) findViewById(R.id.audioPlayerButtonBwd);
		progressTextView = (TextView) findViewById(R.id.audioPlayerProgressTextView);
		totalTextView = (TextView) findViewById(R.id.audioPlayerTotalTextView);
	}

	/**
	 * The seek bar's maximum is set in milliseconds, so any progress value given to it must also
	 * be in milliseconds.
	 */
	public void setDuration(int milliseconds) {
		seekBar.setMax(milliseconds);
		totalTextView.setText(millisToMinuteString(milliseconds));
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public Button getPlayButton() {
		return playButton;
	}

	public Button getFwdButton() {
		return fwdButton;
	}

	public Button getBwdButton() {
		return bwdButton;
	}

	public TextView getProgressTextView() {
		return progressTextView;
	}

	public TextView getTotalTextView() {
		return totalTextView;
	}
	
	/**
	 * Integer division drops the fraction of a second, so 125,900 ms becomes 125 s and gives
	 * "02:05". Minutes are not wrapped into hours, so 3,725,000 ms gives "62:05".
	 */
	public static String millisToMinuteString(int milliseconds) {
		return formatter.format((milliseconds / 1000) / 60)
				.concat(":")
				.concat(formatter.format((milliseconds / 1000) % 60));
	}
}
