package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void startShowsTheNavigationTitlesAfterTheSplash() {
        MainActivity a = TestApp.startMainActivity();
        ListView list = (ListView) a.findViewById(R.id.hauptliste);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(List.of("Touren", "Sehenswertes", "Top-Tipps", "Merkzettel", "Karte", "Tourenplaner",
                "Notruf", "Rundwanderwege", "Service"), titles);
    }
}
