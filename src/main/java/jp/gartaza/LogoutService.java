/*
 * Clears the local login state and reports whether the site has marked the account as unavailable.
 * logout resets the app-wide logged-in flag and wipes the WebView cookies. It removes the session
 * cookies, session expiry, app key and member ID stored in the brand_pref preferences and resets
 * the brand start flag when a brand app ID is configured. Only then does it notify the registered
 * listeners. checkAccountAvailable reads the WebView cookies and does not depend on logout.
 */
package jp.gartaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * ログアウトサービス
 *
 */
public class LogoutService {

    private final String TAG = LogoutService.class.getSimpleName();

    /** コンテキスト */
    private Context context;

    /** LogoutService.Listenerのリスト */
    private Set<Listener> listenerSet = new CopyOnWriteArraySet<Listener>();

    /**
     * コンストラクタ
     *
     * @param context
     */
    public LogoutService(Context context) {
        this.context = context;
    }

    /**
     * ログアウト処理
     */
    public void logout() {

        Log.d(TAG, "logout");

        MyApplication.getInstance().setLoggedIn(false);

        //WebViewのクッキーをクリア
        CookieManager.getInstance().removeAllCookie();

        //SharedPreferencesのクッキーをクリア
        clearCookiePreferences();

        //SESSION_EXPIRESを消去
        clearSessionExpires();

        //appKeyをクリア
        SharedPreferences sharedPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        CommonUtilities.removeAppKey(sharedPreferences);

        //NetShopMemberIdをクリア
        CommonUtilities.removeNetShopMemberId(sharedPreferences);

        //ブランドアプリIDがある場合、利用開始フラグを1に
        String brandAppId = CommonUtilities.MULTI_BRAND_APP_ID;
        // The start flag is kept in the default preferences, not in brand_pref. It is set to 1
        // only when MULTI_BRAND_APP_ID is non-empty.
        if(!brandAppId.isEmpty()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            CommonUtilities.editBrandAppStartUsingDateFlg(pref, "1");
        }

        // Listeners run after all the clearing is done, so they see the logged-out state. The
        // copy-on-write set ignores duplicate registrations and iterates over a snapshot, so a
        // listener can register another during the loop without error.
        for (Listener listener : listenerSet) {
            listener.didLogout();
        }
    }

    /**
     * SharedPreferencesのクッキーをクリア
     */
    private void clearCookiePreferences() {
        SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("JSESSIONID");
        editor.remove("AWSELBCORS");
        // commit writes synchronously, so these keys are gone before logout continues.
        editor.commit();
    }

    /**
     * アカウントが有効であるかの判定
     *
     */
    public boolean checkAccountAvailable() {

        //指定のドメインのCookieを取得
        String cookiesString = CookieManager.getInstance().getCookie("https://shop-app.example/myPoint");
        // No cookies for the site counts as available.
        if (cookiesString == null) {
            return true;
        }

        //各Cookieについての処理
        String[] cookies = cookiesString.split(";");
        for (String eachCookie : cookies) {

            //Cookieの名前と値を取得
            Log.d(TAG, "Cookie: " + eachCookie.trim());
            // Each entry is trimmed before it is split on =. For example, "A=1;
            // ACCOUNT_AVAILABLE=0" gives the entries A=1 and ACCOUNT_AVAILABLE=0, and the second
            // makes the method return false.
            String eachCookieName = eachCookie.trim().split("=")[0];
            String eachCookieValue = "";
            // A cookie without = gets an empty value. A cookie with several = keeps only the part
            // before the second one.
            if(eachCookie.trim().split("=").length > 1) {
                eachCookieValue = eachCookie.trim().split("=")[1];
            }

            //ACCOUNT_AVAILABLEの値が0の場合のみfalseを返す
            if ("ACCOUNT_AVAILABLE".equals(eachCookieName)
                    && "0".equals(eachCookieValue)) {
                return false;
            }
        }

        // Only an ACCOUNT_AVAILABLE cookie whose value is exactly 0 reports the account as
        // unavailable. Any other value, or no such cookie, returns true.
        return true;
    }

    /**
     * SharedPreferencesのSESSION_EXPIRESを消去
     */
    private void clearSessionExpires() {
        SharedPreferences prefs = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("SESSION_EXPIRES");
        editor.commit();
    }

    /**
     * Listenerの登録
     *
     * @param listener
     */
    public void addListener(Listener listener) {
        this.listenerSet.add(listener);
    }

    //Listenerインターフェース
    public interface Listener {
        public void didLogout();
    }
}
