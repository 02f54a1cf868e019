package de.mirorix.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import de.mirorix.alpregio.Churfranken.MainActivity;
import de.mirorix.alpregio.Churfranken.R;
import de.mirorix.objects.TourOrPoi;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/** Test helper: goes through the app's lists as a user does, row by row. */
public final class Nav {
    private Nav() {
    }

    /** Starts the app as after a restart (without the splash) and lets its start work run. */
    public static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        Ui.settle(1500);
        return main;
    }

    /** Clicks the list row with the given title and opens the screen the app starts for it. */
    public static Activity open(Activity from, String title) throws Exception {
        return show(click(from, title));
    }

    /** Clicks the list row with the given title; returns the intent the app starts for it. */
    public static Intent click(Activity from, String title) {
        int position = rows(from).indexOf(title);
        assertTrue(title + " not in " + rows(from), position >= 0);
        list(from).performItemClick(null, position, position);
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        return show(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Activity next = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        Ui.settle(2500);
        return next;
    }

    public static ListView list(Activity a) {
        for (int id : new int[] {R.id.hauptliste, R.id.detailList, android.R.id.list}) {
            if (a.findViewById(id) != null) {
                return (ListView) a.findViewById(id);
            }
        }
        return null;
    }

    /** The titles of the list's rows. */
    public static List<String> rows(Activity a) {
        ListView list = list(a);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            titles.add(row instanceof TourOrPoi ? ((TourOrPoi) row).getTitle() : (String) row);
        }
        return titles;
    }
}
