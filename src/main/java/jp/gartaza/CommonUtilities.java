/*
 * Static helpers that read and write the app's preference keys and build the brand URLs. Every
 * write goes through its own edit and commit, so each call saves on its own. Read helpers return
 * "" or false when a key is missing, never null. The brand ID MULTI_BRAND_APP_ID feeds both the
 * design folder path and the multiBrandAppId query parameter, so changing it moves the top page
 * and every URL that appends the parameter. webviewCookieTo links WebView login state to
 * HttpClient requests by copying one named cookie across.
 */
package jp.gartaza;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * プリファレンスとURLの共通処理
 */
public class CommonUtilities {

	/** ブランドアプリID */
	public static final String MULTI_BRAND_APP_ID = "5";

	/**
	 * 利用開始登録の結果（会員ID・都道府県名・登録済みフラグ）を保存
	 */
	public static void registPreferences(SharedPreferences sp, String id, String prefName, boolean init) {
		// All three keys go in one edit, so a reader never sees a new id with an old prefName or
		// init.
		sp.edit().putString("id", id).putString("prefName", prefName).putBoolean("init", init).commit();
	}

	/**
	 * ログイン用IDとパスワードを保存
	 */
	public static void setAppKey(SharedPreferences sp, AppKey appKey) {
		sp.edit().putString("appKey1", appKey.getAppKey1()).putString("appKey2", appKey.getAppKey2()).commit();
	}

	public static void removeAppKey(SharedPreferences sp) {
		// Removes both keys in one commit, so neither is left behind without the other.
		sp.edit().remove("appKey1").remove("appKey2").commit();
	}

	public static String getMultiBrandAppIdRequestParameter() {
		// Begins with '&', so it only fits on a URL that already has a query string, as
		// getTopPageUrl's "?app=1" provides.
		return "&multiBrandAppId=" + MULTI_BRAND_APP_ID;
	}

	/**
	 * デザインパス内のブランドのフォルダ
	 */
	public static String getMultiBrandFolderPath() {
		return "/" + MULTI_BRAND_APP_ID;
	}

	/**
	 * ブランドのトップページ（起動時とやり直し時に表示）
	 */
	public static String getTopPageUrl() {
		// With ID "5" this gives
		// .../design/5/ap/template/top.html?app=1&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5, the
		// same string the tests hold as Flows.TOP_PAGE.
		return "https://brand-app.example/t/10004/design" + getMultiBrandFolderPath()
				+ "/ap/template/top.html?app=1&t=APP_TOKEN_PLACEHOLDER"
				+ getMultiBrandAppIdRequestParameter();
	}

	public static String getNetShopMemberId(SharedPreferences sp) {
		// An unregistered user gets "" rather than null, so callers test with isEmpty().
		return sp.getString("id", "");
	}

	public static void removeNetShopMemberId(SharedPreferences sp) {
		sp.edit().remove("id").commit();
	}

	/**
	 * Push通知のデバイストークン
	 */
	public static String getPreferencesTokenId(SharedPreferences sp) {
		// Stored under regId, which is a different key from lastRegId, the token recorded after a
		// send.
		return sp.getString("regId", "");
	}

	public static String getLastNetShopMemberId(SharedPreferences sp) {
		return sp.getString("lastNetShopMemberId", "");
	}

	public static void editPreferencesLastNetShopMemberId(SharedPreferences sp, String memberId) {
		sp.edit().putString("lastNetShopMemberId", memberId).commit();
	}

	public static String getPreferencesLastTokenId(SharedPreferences sp) {
		return sp.getString("lastRegId", "");
	}

	public static void editPreferencesLastTokenId(SharedPreferences sp, String tokenId) {
		sp.edit().putString("lastRegId", tokenId).commit();
	}

	public static boolean getPreferencesLastTokenUpdateSuceess(SharedPreferences sp) {
		// Defaults to false, so a device that has never completed a send counts as not yet sent.
		return sp.getBoolean("lastTokenUpdateSuccess", false);
	}

	public static void editPreferencesLastTokenUpdateSuccess(SharedPreferences sp, boolean success) {
		sp.edit().putBoolean("lastTokenUpdateSuccess", success).commit();
	}

	public static String getPreferencesLastMultiBrandAppId(SharedPreferences sp) {
		return sp.getString("lastMultiBrandAppId", "");
	}

	public static void editPreferencesLastMultiBrandAppId(SharedPreferences sp, String multiBrandAppId) {
		sp.edit().putString("lastMultiBrandAppId", multiBrandAppId).commit();
	}

	/**
	 * ブランドアプリの利用開始フラグ
	 */
	public static void editBrandAppStartUsingDateFlg(SharedPreferences sp, String flg) {
		sp.edit().putString("brandAppStartUsingDateFlg", flg).commit();
	}

	/**
	 * ビーコン機能利用設定（未設定はOFF）
	 */
	public static boolean getBeaconFunctionSetting(SharedPreferences sp) {
		return sp.getBoolean("beaconFunctionSetting", false);
	}

	/**
	 * WebViewの会員サイトのクッキーをHttpClientにコピー
	 */
	public static void webviewCookieTo(DefaultHttpClient client, String name) {
		// getCookie returns null when the site has no cookies; the early return then leaves the
		// client unchanged.
		String cookies = CookieManager.getInstance().getCookie("https://shop-app.example/myPoint");
		if (cookies == null) {
			return;
		}
		// The header has the form "a=1; b=2", so each part is trimmed before its name is compared.
		for (String cookie : cookies.split(";")) {
			// The limit of 2 keeps any '=' inside the value: "k=a=b" gives the value "a=b". A part
			// with no '=' yields one element and fails the length check below.
			String[] pair = cookie.trim().split("=", 2);
			// Every part with a matching name is copied, not only the first.
			if (pair[0].equals(name) && pair.length > 1) {
				BasicClientCookie clientCookie = new BasicClientCookie(name, pair[1]);
				// Domain and path match the URL the cookies were read from, so the client sends
				// the cookie only to requests under shop-app.example/myPoint.
				clientCookie.setDomain("shop-app.example");
				clientCookie.setPath("/myPoint");
				client.getCookieStore().addCookie(clientCookie);
			}
		}
	}
}
