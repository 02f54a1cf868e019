package de.mirorix.alpregio.Churfranken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import de.mirorix.test.AppTestRunner;
import de.mirorix.test.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FeedbackTest {

    @Before
    public void setUp() throws Exception {
        TestApp.start();
    }

    @Test
    public void feedbackOfTheServiceSubmenuOpensTheMailApp() {
        Intent mail = WebViewActivityTest.click(WebViewActivityTest.serviceMenu(), android.R.id.list, "Feedback");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@churfranken.de"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback für Churfranken", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
