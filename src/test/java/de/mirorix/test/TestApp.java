package de.mirorix.test;

import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.server.ContentServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Test helper: the content server stand-in with the mirorix.server setting, and a fresh start of the
 * app's singletons for each test (Robolectric keeps static fields between the tests of a sandbox).
 */
public final class TestApp {
    private static ContentServer server;
    private static Path sdCard;

    static {
        // On a phone URL.getContent() of an image is its stream; the JVM's default makes an AWT image source.
        try {
            URLConnection.setContentHandlerFactory(mime -> mime.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    private TestApp() {
    }

    /**
     * Starts the server once per JVM, points the app at it, gives the phone an empty SD card and clears
     * the app's singletons. The SD card folder stays the same for the whole JVM, as on a phone:
     * osmdroid keeps its folder there in a constant when its classes are first loaded.
     */
    public static ContentServer start() throws IOException {
        if (server == null) {
            server = ContentServer.start(0);
            sdCard = Files.createTempDirectory("sdcard");
        }
        try (Stream<Path> files = Files.walk(sdCard)) {
            files.sorted(Comparator.reverseOrder()).filter(f -> !f.equals(sdCard)).forEach(f -> f.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageDirectory(sdCard);
        System.setProperty("mirorix.server", server.baseUrl());
        reset();
        return server;
    }

    /**
     * Starts MainActivity as the launcher does (splash first, menu when the splash thread's delay is over)
     * and waits for the menu: a first start unless the test said otherwise.
     */
    public static MainActivity startMainActivity() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        Ui.settleUntil(() -> a.findViewById(R.id.hauptliste) != null, 10000);
        Ui.settle(100);
        return a;
    }

    /** Clears the app's static singletons and caches. */
    public static void reset() {
        for (String name : new String[] {"de.mirorix.alpregio.Churfranken.OAApi",
                "de.mirorix.alpregio.Churfranken.LocationManagement", "de.mirorix.objects.RoutingContainer",
                "de.mirorix.alpregio.Churfranken.AppProperties"}) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                            && !java.util.Collection.class.isAssignableFrom(f.getType())
                            && !java.util.Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        RoutingContainer.clear();
    }
}
