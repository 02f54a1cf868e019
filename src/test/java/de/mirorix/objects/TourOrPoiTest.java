package de.mirorix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.gson.Gson;
import de.mirorix.alpregio.Churfranken.OAApi;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import java.io.File;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TourOrPoiTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void contentApiObjectGoesToTheBookmarkFileAndComesBackEqual() {
        Application app = RuntimeEnvironment.getApplication();
        OAApi api = OAApi.instance(app);
        TourOrPoi tour = api.getFullDataGsonsFromWeb("10001", 1).get(0);
        assertEquals("Rundweg zur Mildenburg", tour.getTitle());

        api.addToMerkzettel(tour);
        assertTrue(new File(app.getFilesDir(), "oids-merkzettel").exists());
        List<TourOrPoi> read = api.recieveMerkzettelListElements();
        assertEquals(List.of(tour), read);
        assertEquals(new Gson().toJson(tour), new Gson().toJson(read.get(0)));
    }
}
