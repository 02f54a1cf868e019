/*
 * Moves a seek bar along with a playing MediaPlayer, reading the position about once a second.
 * pauseMe, resumeMe and stopMe steer the loop through the thread's own monitor. stopMe clears
 * paused and wakes the thread, so a paused loop sees that running is false and exits.
 */
package de.mirorix.utils;

import android.media.MediaPlayer;

public class MediaPlayerThread extends Thread {

	private boolean paused = false;
	private boolean running = false;

	private MediaPlayer mediaPlayer;
	private MediaPlayerView mediaPlayerView;

	public MediaPlayerThread(MediaPlayer mp, MediaPlayerView view) {
		mediaPlayer = mp;
		mediaPlayerView = view;
	}

	@Override
	public void start() {
		// running is set before the thread starts so the loop condition holds on its first check.
		running = true;
		super.start();
	}

	public synchronized void stopMe() {
		running = false;
		paused = false;
		notifyAll();
	}

	public void pauseMe() {
		paused = true;
	}

	public synchronized void resumeMe() {
		paused = false;
		notifyAll();
	}

	@Override
	public void run() {
		int currentPosition = 0;
		while (running) {
			try {
				synchronized (this) {
					while (paused)
						wait();
					if (!running)
						break;
				}

				// refresh the seekbar once per second while playing
				if (mediaPlayer != null
						&& currentPosition <= mediaPlayer.getDuration() && mediaPlayer.isPlaying()) {
					currentPosition = mediaPlayer.getCurrentPosition();
					mediaPlayerView.getSeekBar().setProgress(currentPosition);
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				// Any other exception from the player or the view also ends the thread.
				break;
			}
		}
	}

}
