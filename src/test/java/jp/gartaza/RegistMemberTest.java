/*
 * Drives RegistMember through the WebView bridge of a fresh Splash for each test. A successful
 * registration must log in, store the member ID, keys and session values, and send the push token
 * only when push is allowed. A refused registration must show a retry dialog. The ID setters must
 * keep only valid IDs. Saved session values must reach the WebView as cookies, and callBrowser
 * must hand a URL to an external browser.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistMemberTest {

    private Splash splash;
    private SharedPreferences brand;
    private SharedPreferences defaults;

    @Before
    public void setUp() {
        splash = Flows.start(new Intent(Intent.ACTION_MAIN));
        brand = splash.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        defaults = PreferenceManager.getDefaultSharedPreferences(splash);
    }

    @Test
    public void registrationLogsInStoresKeysAndSendsToken() throws Exception {
        defaults.edit().putBoolean("canReceivePush", true).commit();
        brand.edit().putString("regId", "token-reg").commit();

        // The percent-encoded prefecture is expected back decoded, as 東京都, in prefName.
        String id = Flows.register(splash, "{\"prefName\":\"%E6%9D%B1%E4%BA%AC%E9%83%BD\",\"push\":\"1\"}");

        // The success script receives the static page URL with t and multiBrandAppId appended.
        assertEquals("javascript:java2JsRegistSuccess('https://shop-app.example/myPoint/staticpage/staticPage"
                + "?page=uWd5eceVm&app=1&t=7e6f3d7f849a7ee3&multiBrandAppId=5');",
                shadowOf(Flows.webView(splash)).getLastLoadedUrl());
        // The member ID is always six digits.
        assertTrue(id.matches("\\d{6}"));
        assertEquals("東京都", brand.getString("prefName", null));
        assertTrue(brand.getBoolean("init", false));
        // appKey1 is the member ID prefixed with "m", e.g. m100001 for ID 100001.
        assertEquals("m" + id, brand.getString("appKey1", null));
        assertFalse(brand.getString("appKey2", "").isEmpty());
        assertFalse(brand.getString("JSESSIONID", "").isEmpty());
        assertFalse(brand.getString("AWSELBCORS", "").isEmpty());
        // Idling first lets work posted to the main thread run, such as the listener that sets
        // loggedIn.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(defaults.getBoolean("loggedIn", false));
        // push allowed: the token reaches the point API (SEND_4)
        Flows.await(() -> brand.getBoolean("lastTokenUpdateSuccess", false));
        assertEquals(id, brand.getString("lastNetShopMemberId", null));
        assertEquals("token-reg", brand.getString("lastRegId", null));
    }

    @Test
    public void refusedRegistrationShowsRetryDialog() throws Exception {
        // An empty prefName makes the point API refuse the registration, which then shows the
        // retry dialog.
        Flows.bridge(splash).insMember("{\"prefName\":\"\",\"push\":\"0\"}");
        Flows.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("お手数ですが、もう一度最初からやり直してください。", shadowOf(dialog).getMessage());
        // Loading about:blank first means the check below proves the retry button reloaded the top
        // page, not that the old URL remained.
        Flows.webView(splash).loadUrl("about:blank");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Flows.TOP_PAGE, shadowOf(Flows.webView(splash)).getLastLoadedUrl());
        assertFalse(splash.isFinishing());
        // Clicking the other button of the same dialog finishes the Splash.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(brand.getString("id", null));
    }

    @Test
    public void updateMemberIdKeepsOnlyValidIds() {
        RegistMember bridge = Flows.bridge(splash);
        // Empty, "undefined" and "AB12" are rejected by both calls, leaving brand_pref empty and
        // loggedIn false.
        for (String invalid : new String[] {"", "undefined", "AB12"}) {
            bridge.updateMemberId(invalid);
            bridge.getNetShopMemberId(invalid);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(brand.getAll().isEmpty());
        assertFalse(defaults.getBoolean("loggedIn", false));

        // From "AB12345CD" only the digits 12345 are kept as the member ID, and init becomes true.
        bridge.updateMemberId("AB12345CD");
        assertEquals("12345", brand.getString("id", null));
        assertTrue(brand.getBoolean("init", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(defaults.getBoolean("loggedIn", false));
    }

    @Test
    public void getNetShopMemberIdSendsTokenOnlyWhenPushAllowed() throws Exception {
        String id = Flows.register(splash, "{\"prefName\":\"%E5%A4%A7%E9%98%AA%E5%BA%9C\",\"push\":\"0\"}");
        brand.edit().putString("regId", "token-net").commit();

        // Letters around the ID are dropped, so "XY"+id+"ZZ" stores id. Push is not allowed yet,
        // so no send is recorded.
        Flows.bridge(splash).getNetShopMemberId("XY" + id + "ZZ");
        assertEquals(id, brand.getString("id", null));
        assertEquals("", brand.getString("lastNetShopMemberId", ""));

        // Once canReceivePush is true, the same call records the member ID at once and then
        // completes the send in the background.
        defaults.edit().putBoolean("canReceivePush", true).commit();
        Flows.bridge(splash).getNetShopMemberId("XY" + id + "ZZ");
        assertEquals(id, brand.getString("lastNetShopMemberId", ""));
        Flows.await(() -> brand.getBoolean("lastTokenUpdateSuccess", false));
    }

    @Test
    public void sessionCookiesRoundTripIntoWebView() {
        RegistMember bridge = Flows.bridge(splash);
        // JSESSIONID alone is ignored; nothing is stored unless the JSON also holds AWSELBCORS.
        bridge.setCookie("{\"JSESSIONID\":\"only\"}");
        assertFalse(brand.contains("JSESSIONID"));

        bridge.setCookie("{\"JSESSIONID\":\"s-1\",\"AWSELBCORS\":\"e-1\"}");
        // TENANTCODE names another brand_pref key, here 10004, whose value h-1 also becomes a
        // cookie. createSession therefore writes four cookies for brand-app.example.
        brand.edit().putString("TENANTCODE", "10004").putString("10004", "h-1").commit();
        bridge.createSession();

        String cookies = CookieManager.getInstance().getCookie("https://brand-app.example");
        for (String expected : new String[] {"JSESSIONID=s-1", "AWSELBCORS=e-1", "TENANTCODE=10004", "10004=h-1"}) {
            assertTrue(cookies, cookies.contains(expected));
        }
    }

    @Test
    public void callBrowserOpensExternalBrowser() {
        // Expects an ACTION_VIEW intent carrying the given URL as its data.
        Flows.bridge(splash).callBrowser("https://brand-app.example/info");
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://brand-app.example/info"), intent.getData());
    }
}
