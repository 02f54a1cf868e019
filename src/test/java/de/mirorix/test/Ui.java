package de.mirorix.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Test helper: lets background threads and AsyncTasks finish and runs what they posted. */
public final class Ui {
    private Ui() {
    }

    /** Runs the main looper for about the given time, so that sleeping threads and tasks get done. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
