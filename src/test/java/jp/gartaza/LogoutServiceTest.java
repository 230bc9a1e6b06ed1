/*
 * Covers LogoutService and HttpAsyncTask. Logout must clear the login flag, the member-site cookie
 * and every brand_pref key except the push token, set the start-of-use flag and notify its
 * listeners. checkAccountAvailable must read the ACCOUNT_AVAILABLE cookie. A member page request
 * must succeed only once the session cookies saved at registration are in the WebView cookie jar.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutServiceTest {

    /**
     * The same URL CommonUtilities.webviewCookieTo reads cookies from.
     */
    private static final String MEMBER_SITE = "https://shop-app.example/myPoint";

    @Test
    public void logoutClearsSessionKeysAndMember() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences brand = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        MyApplication.getInstance().setLoggedIn(true);
        // Seeds seven brand_pref keys: three session values, both app keys, the member ID and the
        // push token.
        brand.edit().putString("JSESSIONID", "s").putString("AWSELBCORS", "e").putString("SESSION_EXPIRES", "x")
                .putString("appKey1", "m1").putString("appKey2", "p1").putString("id", "100001")
                .putString("regId", "token").commit();
        CookieManager.getInstance().setCookie(MEMBER_SITE, "JSESSIONID=s");
        AtomicBoolean told = new AtomicBoolean();
        LogoutService service = new LogoutService(context);
        service.addListener(() -> told.set(true));

        service.logout();

        assertFalse(defaults.getBoolean("loggedIn", true));
        assertNull(CookieManager.getInstance().getCookie(MEMBER_SITE));
        // Of the seven seeded keys only regId may survive, hence a size of 1.
        assertEquals(1, brand.getAll().size());
        assertEquals("token", brand.getString("regId", null));
        // The start-of-use flag is expected in the default preferences, not in brand_pref, with
        // the value "1".
        assertEquals("1", defaults.getString("brandAppStartUsingDateFlg", null));
        assertTrue(told.get());
    }

    @Test
    public void accountIsUnavailableOnlyWhenCookieSaysZero() {
        LogoutService service = new LogoutService(RuntimeEnvironment.getApplication());
        // With no cookie set the account counts as available, and ACCOUNT_AVAILABLE=1 keeps it so.
        // Only the value 0 makes it unavailable.
        assertTrue(service.checkAccountAvailable());
        CookieManager.getInstance().setCookie(MEMBER_SITE, "ACCOUNT_AVAILABLE=1");
        assertTrue(service.checkAccountAvailable());
        CookieManager.getInstance().setCookie(MEMBER_SITE, "ACCOUNT_AVAILABLE=0");
        assertFalse(service.checkAccountAvailable());
    }

    @Test
    public void requestCarriesWebViewSessionCookie() throws Exception {
        Splash splash = Flows.start(new Intent(Intent.ACTION_MAIN));
        Flows.register(splash, "{\"prefName\":\"%E5%8C%97%E6%B5%B7%E9%81%93\",\"push\":\"0\"}");
        SharedPreferences brand = splash.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        String page = "https://shop-app.example/myPoint/staticpage/staticPage?page=uWd5eceVm&app=1";

        // Registration saved the session values only in brand_pref, so without cookies in the
        // WebView jar the request yields null.
        assertNull(new HttpAsyncTask().execute(page).get());

        // Copies the saved JSESSIONID and AWSELBCORS into the WebView jar under the member-site
        // URL. The request then carries them and receives the member page.
        CookieManager.getInstance().setCookie(MEMBER_SITE, "JSESSIONID=" + brand.getString("JSESSIONID", ""));
        CookieManager.getInstance().setCookie(MEMBER_SITE, "AWSELBCORS=" + brand.getString("AWSELBCORS", ""));
        assertTrue(new HttpAsyncTask().execute(page).get().contains("member page"));
    }
}
