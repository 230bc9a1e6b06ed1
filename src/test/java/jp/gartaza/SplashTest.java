/*
 * Launches Splash through the Flows helper and reads the shadow WebView's last loaded URL. A plain
 * MAIN intent must load the top page with JavaScript enabled and a bridge present, while an intent
 * carrying a url extra must load that URL instead.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void loadsTopPageOrUrlExtraWithRegistMemberAttached() {
        Splash splash = Flows.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Flows.TOP_PAGE, shadowOf(Flows.webView(splash)).getLastLoadedUrl());
        assertTrue(Flows.webView(splash).getSettings().getJavaScriptEnabled());
        assertNotNull(Flows.bridge(splash));

        // A second Splash, started with a VIEW intent, must load the extra's URL exactly as given.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("url", "https://brand-app.example/myPoint/news/viewNewsList");
        assertEquals("https://brand-app.example/myPoint/news/viewNewsList",
                shadowOf(Flows.webView(Flows.start(intent))).getLastLoadedUrl());
    }
}
