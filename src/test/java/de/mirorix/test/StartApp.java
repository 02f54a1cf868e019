package de.mirorix.test;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Not a test: starts the content server stand-in and the app's launcher activity under Robolectric,
 * prints what a user sees and writes a screenshot. Left out of the normal test run (see pom.xml).
 *   mvn -q test -Dtest=StartApp
 *   mvn -q test -Dtest=StartApp -Dstart.activity=de.mirorix.alpregio.Churfranken.MapsGroup
 *   mvn -q test -Dtest=StartApp -Dstart.qualifiers=w320dp-h480dp   (other screen)
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestApp.start();
        try {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w400dp-h900dp"));
            Application app = RuntimeEnvironment.getApplication();
            // a phone with an SD card that has room (osmdroid's tile cache, media, offline data)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
            // the first native decode from a file runs on the main thread (on a tile thread the JVM aborts)
            File warm = new File(app.getCacheDir(), "warm.png");
            try (FileOutputStream out = new FileOutputStream(warm)) {
                BitmapFactory.decodeResource(app.getResources(), R.drawable.icon).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(warm.getPath());
            String wanted = System.getProperty("start.activity", "");
            Intent intent;
            if (wanted.isEmpty()) {
                intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            } else {
                intent = new Intent().setComponent(new ComponentName(app.getPackageName(), wanted));
            }
            String cls = intent.getComponent().getClassName();
            Class<? extends Activity> activityClass = Class.forName(cls).asSubclass(Activity.class);
            Activity a = activityClass == MainActivity.class ? TestApp.startMainActivity()
                    : Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true).get();
            // the screen is drawn again and again as on a phone, so that late tiles and images show
            File png = new File("target/start/" + activityClass.getSimpleName() + ".png");
            for (long waited = 0; waited < Long.getLong("start.wait", 3000); waited += 500) {
                Screens.screenshot(a, png);
                Ui.settle(500);
            }
            Screens.screenshot(a, png);
            System.out.println("== started " + cls + " (title: " + a.getTitle() + ")");
            for (String t : Screens.visibleTexts(a)) {
                System.out.println("  | " + t);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
                System.out.println("== notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("== dialog:");
                for (String t : Screens.visibleTexts(d.getWindow().getDecorView())) {
                    System.out.println("  | " + t);
                }
            }
        } finally {
            System.clearProperty("mirorix.server");
        }
    }
}
