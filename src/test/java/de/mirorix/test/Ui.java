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

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition) {
        return settleUntil(condition, 10000);
    }

    /** Runs the main looper until the condition holds, at most for the given time. */
    public static boolean settleUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(50);
        }
        return true;
    }
}
