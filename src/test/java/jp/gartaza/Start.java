/*
 * Builds no intent of its own and asserts nothing, so the test fails only if an exception escapes
 * the launch or the print.
 */
package jp.gartaza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=Start): launches the app's launcher activity under
 * Robolectric and prints the URL that its WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        // getLaunchIntentForPackage resolves the activity that the manifest declares with MAIN and
        // LAUNCHER for this package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.gartaza");
        Splash splash = Flows.start(launch);
        System.out.println("Splash loaded: " + shadowOf(Flows.webView(splash)).getLastLoadedUrl());
    }
}
