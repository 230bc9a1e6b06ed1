/*
 * Checks that GooglePlayApplication reports the version and required OS version of a listed
 * package. For a package that is not listed, the constructor must throw a RuntimeException with
 * the message HTML取得エラー.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayApplicationTest {

    @Test
    public void readsListedVersionAndRefusesUnlisted() {
        // The Splash is used only as a Context.
        Splash splash = Flows.start(new Intent(Intent.ACTION_MAIN));
        GooglePlayApplication app = new GooglePlayApplication(splash, "jp.gartaza");
        assertEquals("1.4.2", app.getVersion());
        assertEquals("4.4", app.getRequiredOSVersion());

        try {
            new GooglePlayApplication(splash, "jp.example.unlisted");
            fail();
        } catch (RuntimeException e) {
            assertEquals("HTML取得エラー", e.getMessage());
        }
    }
}
