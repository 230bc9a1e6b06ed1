/*
 * Tests SendDeviceToken and ServerUtils. A successful send records the member ID, token and brand
 * ID it sent, so judgeToExecuteOrNote can skip a repeat send when nothing has changed. A send that
 * fails and waits to retry must not hold up a later registration. ServerUtils must sign request
 * URLs with an MD5 over the query plus the signing key, escape query values and read single XML
 * tags.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendDeviceTokenTest {

    private Splash splash;
    private SharedPreferences brand;

    @Before
    public void setUp() {
        splash = Flows.start(new Intent(Intent.ACTION_MAIN));
        brand = splash.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void sendStoresTokenAtPointApiAndRemembersIt() throws Exception {
        String id = Flows.register(splash, "{\"prefName\":\"%E4%BA%AC%E9%83%BD%E5%BA%9C\",\"push\":\"0\"}");
        // A token containing ':' is recorded unchanged.
        brand.edit().putString("regId", "token:send-1").commit();

        new SendDeviceToken(brand, "SEND_5").execute();

        Flows.await(() -> brand.getBoolean("lastTokenUpdateSuccess", false));
        assertEquals(id, brand.getString("lastNetShopMemberId", null));
        assertEquals("token:send-1", brand.getString("lastRegId", null));
        // The recorded brand ID equals MULTI_BRAND_APP_ID.
        assertEquals("5", brand.getString("lastMultiBrandAppId", null));
        // After a success with nothing changed, no new send is needed.
        assertFalse(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());
    }

    @Test
    public void sendIsSkippedOnlyWhenNothingChangedSinceSuccess() {
        // Current values equal the last successful send, which is the only state that returns
        // false while both a token and a member ID exist.
        brand.edit().putString("id", "100100").putString("regId", "token-a")
                .putString("lastNetShopMemberId", "100100").putString("lastRegId", "token-a")
                .putString("lastMultiBrandAppId", "5").putBoolean("lastTokenUpdateSuccess", true).commit();
        assertFalse(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());

        brand.edit().putString("regId", "token-b").commit();
        // A changed token alone makes a send needed.
        assertTrue(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());

        brand.edit().putString("regId", "token-a").putBoolean("lastTokenUpdateSuccess", false).commit();
        // The same values with a failed last send make a send needed again.
        assertTrue(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());

        brand.edit().remove("regId").commit();
        // With no token, or below with no member ID, there is nothing to send, so the result is
        // false.
        assertFalse(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());
        brand.edit().putString("regId", "token-a").remove("id").commit();
        assertFalse(new SendDeviceToken(brand, "SEND_5").judgeToExecuteOrNote());
        // Sending with no member ID must leave the earlier lastNetShopMemberId of 100100
        // unchanged.
        new SendDeviceToken(brand, "SEND_5").execute();
        assertEquals("100100", brand.getString("lastNetShopMemberId", null));
    }

    @Test
    public void refusedSendWaitingToRetryDoesNotHoldUpRegistration() throws Exception {
        // the stand-in knows no member 999999, so the send fails and waits five minutes to retry
        brand.edit().putString("id", "999999").putString("regId", "token-refused").commit();
        new SendDeviceToken(brand, "SEND_5").execute();

        // The failed send is waiting to retry, yet registration still returns a six-digit ID.
        String id = Flows.register(splash, "{\"prefName\":\"%E4%BA%AC%E9%83%BD%E5%BA%9C\",\"push\":\"0\"}");
        assertTrue(id.matches("\\d{6}"));
    }

    @Test
    public void serverUtilsSignsWithKeyAndReadsXml() throws Exception {
        // The signature is computed over this unescaped query followed by the signing key.
        String unsigned = "tenantCd=10004&shopCd=9999&customAttribute100=東京都";
        // customAttribute100 is percent-encoded from the Windows-31J bytes of the prefecture name.
        assertEquals("https://api.point-service.jp/cpapi/getAppID?tenantCd=10004&shopCd=9999"
                + "&customAttribute100=%93%8C%8B%9E%93%73&signing=" + md5(unsigned + "YOUR_SIGNING_KEY"),
                ServerUtils.getAppId("東京都"));
        // MD5 of "abc" must be the standard digest, written as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ServerUtils.md5("abc"));
        // An empty userCd still takes part in the signed string, written as "userCd=" with no
        // value.
        assertTrue(ServerUtils.fixGrantPointUrl("100001", "77").endsWith(
                "memberId=100001&slipNo=77&userCd=&signing="
                        + md5("tenantCd=10004&shopCd=9999&memberId=100001&slipNo=77&userCd=YOUR_SIGNING_KEY")));
        // A password containing &, =, space, + and % must come back unchanged after URL parsing,
        // so each of those characters is escaped.
        assertEquals("p&w=1 +%", Uri.parse(ServerUtils.insMember("100001", "p&w=1 +%", "東京都")).getQueryParameter("password"));

        String xml = "<?xml version=\"1.0\"?><Result><InsStatus>error</InsStatus><Code>E1</Code></Result>";
        assertEquals("E1", ServerUtils.searchXmlTag(xml, "Code"));
        // A missing tag and unparsable XML both give "" rather than null.
        assertEquals("", ServerUtils.searchXmlTag(xml, "AppID"));
        assertEquals("", ServerUtils.searchXmlTag("not xml <", "Code"));
    }

    private static String md5(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Mirrors the signing: MD5 over Windows-31J bytes, with two lowercase hex digits per byte.
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("Windows-31J"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
