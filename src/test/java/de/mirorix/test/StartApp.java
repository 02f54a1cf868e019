package de.mirorix.test;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import de.mirorix.alpregio.Churfranken.MainActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
            Ui.settle(Long.getLong("start.wait", 2500));

            File png = new File("target/start/" + activityClass.getSimpleName() + ".png");
            Screens.screenshot(a, png);
            System.out.println("== started " + cls + " (title: " + a.getTitle() + ")");
            for (String t : Screens.visibleTexts(a)) {
                System.out.println("  | " + t);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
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
