/*
 * Test helpers: start Splash through Robolectric with a given intent, reach its WebView and the
 * RegistMember bridge it registered, and poll until background work is done. register runs a full
 * sign-up through the bridge. Tests call start first; every other helper takes the Splash it
 * returns.
 */
package jp.gartaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Test helper: starts Splash as the launcher does and drives its WebView bridge against the stubs. */
class Flows {

    /**
     * Equals CommonUtilities.getTopPageUrl() for brand ID 5, used to check that the top page was
     * reloaded.
     */
    static final String TOP_PAGE = "https://brand-app.example/t/10004/design/5/ap/template/top.html?app=1&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5";

    static Splash start(Intent intent) {
        return Robolectric.buildActivity(Splash.class, intent).setup().get();
    }

    static WebView webView(Splash splash) {
        // Splash sets the WebView as its only content view, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
    }

    static RegistMember bridge(Splash splash) {
        // Returns the object Splash passed to addJavascriptInterface under the name RegistMember.
        return (RegistMember) shadowOf(webView(splash)).getJavascriptInterface("RegistMember");
    }

    /** Runs the main looper until the condition holds, as the app's AsyncTasks finish in the background. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round idles the main looper so
        // callbacks posted by background tasks run.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** Registers through the page's insMember and returns the member ID the point API issued. */
    static String register(Splash splash, String json) throws Exception {
        WebView webView = webView(splash);
        bridge(splash).insMember(json);
        // Success is detected when the bridge loads a javascript:java2JsRegistSuccess URL into the
        // WebView.
        await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:java2JsRegistSuccess"));
        return splash.getSharedPreferences("brand_pref", 0).getString("id", null);
    }
}
