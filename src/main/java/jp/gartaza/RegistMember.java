/*
 * Bridge exposed to a WebView's JavaScript through its @JavascriptInterface methods; it registers
 * members, stores ids and session values in the "brand_pref" preferences, and triggers
 * device-token sends. insMember starts a LoginAsyncTask, relays its registration result through a
 * Handler, and receives its errors through onLoginAsyncErrorListener, which shows a retry-or-quit
 * dialog. updateMemberId and getNetShopMemberId validate a net id, strip two characters from each
 * end, save the result as "id" and run SendDeviceToken. setCookie saves JSESSIONID and AWSELBCORS,
 * and createSession later copies them, plus the TENANTCODE entries, into the WebView cookie store.
 */
package jp.gartaza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistMember implements OnLoginAsyncErrorListener {

    private String TAG = "RegistMember";

    private Context context;
    private WebView webView;
    /**
     * Bound to the Looper of the thread that constructs this object; listener calls are posted
     * here instead of running on the WebView's JavaScript bridge thread.
     */
    private Handler handler;
    /**
     * mRegistrationListener and mFinishListener are dereferenced without null checks, so their
     * setters must be called before the login task or the error dialog can call back;
     * mLoginListener is optional.
     */
    private OnRegistrationMemberListener mRegistrationListener;
    private OnLoginListener mLoginListener;
    private OnFinishListener mFinishListener;

    public RegistMember(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.handler = new Handler();
    }

    /**
     * 外部ブラウザ起動
     */
    public void callBrowser(String url) {
        // 外部ブラウザを起動します
        Log.d(TAG + " callBrowser", "url = " + url);
        // ACTION_VIEW with the parsed URL lets the system choose which app opens it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(i);
    }

    /**
     * 会員登録実行
     */
    @JavascriptInterface
    public void insMember(String jsonData) {

        Log.d(TAG + " jsonData", jsonData);
        // These defaults survive a parse failure. Parsing stops at the first missing key, so a
        // missing "push" keeps "1" while prefName is already read.
        String prefName = "";
        String push = "1";

        try {
            JSONObject rootObject = new JSONObject(jsonData);
            prefName = rootObject.getString("prefName");
            push = rootObject.getString("push");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG + " prefName no-dec", prefName);
        // The single-argument URLDecoder.decode uses the platform default charset and turns '+'
        // into a space, so "a+b%21" becomes "a b!".
        Log.d(TAG + " prefName", URLDecoder.decode(prefName));
        // push通知の可否
        Log.d(TAG + " push", push);

        // The task gets the decoded prefName and the same "brand_pref" preferences the other
        // methods use.
        LoginAsyncTask loginAsyncTask = new LoginAsyncTask(context, webView, URLDecoder.decode(prefName),
                context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE));
        loginAsyncTask.setOnRegistrationListener(new OnRegistrationMemberListener() {

            @Override
            public void onRegistration(final String netShopMemberId) {
                // Posting through the Handler moves the caller's listener onto the constructing
                // thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRegistrationListener.onRegistration(netShopMemberId);
                    }
                });
            }
        });
        // Registering this object makes task failures show the retry-or-quit dialog below.
        loginAsyncTask.setListener(this);
        loginAsyncTask.setJsonData(jsonData);
        loginAsyncTask.execute();

        // registGCM runs only when the default preferences hold canReceivePush true.
        boolean canPush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canReceivePush", false);
        // Push通知可能の場合のみ、GCM登録実行
        if (canPush)
            registGCM();
    }

    @Override
    public Void onLoginAsyncErrorListener(String jsonData) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("通信エラーが発生しました。");
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage("お手数ですが、もう一度最初からやり直してください。");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "やり直す", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                webView.loadUrl(CommonUtilities.getTopPageUrl());
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "アプリ終了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // ここでアプリ終了させる
                mFinishListener.onFinish();
            }
        });
        alertDialog.show();
        // Void permits only null as its return value.
        return null;
    }

    /**
     * トークン送信状態をログ出力し、前回更新成否をリセット
     */
    protected void registGCM() {
        // Any exception is printed and swallowed; if it happens before the write below, the
        // last-update flag stays as it was.
        try {

            // preferencesからIDを取得
            SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
            String regId = CommonUtilities.getPreferencesTokenId(membersPreferences);

            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            // An empty token is logged as NO_DATA.
            if (regId.equals(""))
                regId = "NO_DATA";

            Log.d("sendDeviceTokenStatus", "send Time = " + sdf.format(date) + "\ndevice Token = " + regId
                    + "\nsend Pattern = " + "SEND_4" + ", " + "SP");

            // 強制的にfalseとして更新する
            SharedPreferences sp = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
            // Forcing the stored success flag to false makes the next
            // SendDeviceToken.judgeToExecuteOrNote allow a send even when the id, token and
            // multiBrandAppId are unchanged.
            CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 店舗専用IDの更新
     */
    @JavascriptInterface
    public void updateMemberId(String netId) {

        Log.d(TAG + " updateMemberId:", netId);

        // An invalid id is ignored silently: nothing is stored or sent, and no listener fires.
        if (isNetIdRightFormat(netId)) {
            String s = netIdDecodeToMemberID(netId);
            SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
            editor.putString("id", s);
            // Only this path sets "init"; getNetShopMemberId stores the id without it.
            editor.putBoolean("init", true);
            // commit writes synchronously, so the SendDeviceToken constructor below reads the new
            // id from the same preferences.
            editor.commit();

            SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

            Log.d("SendDeviceToken", "execute from RegistMember.updateMemberId");
            // Unlike getNetShopMemberId, this sends without checking canReceivePush;
            // SendDeviceToken still skips the send itself when nothing has changed.
            SendDeviceToken sendToken = new SendDeviceToken(membersPreferences, "SEND_5");
            sendToken.execute();

            if (mLoginListener != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        mLoginListener.onLogin();
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void setCookie(String cookie) {
        // セッション情報はログに出さない
        Log.d(TAG + " setCookie:", "received");
        String sessionId = "";
        String AWSELBCORS = "";
        // Both keys are required. If either is missing, JSONException is thrown before the editor
        // runs, so neither value is stored.
        try {
            JSONObject rootObject = new JSONObject(cookie);

            sessionId = rootObject.getString("JSESSIONID");
            AWSELBCORS = rootObject.getString("AWSELBCORS");
            SharedPreferences.Editor editor = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit();
            editor.putString("JSESSIONID", sessionId);
            editor.putString("AWSELBCORS", AWSELBCORS);
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void createSession() {
        // createInstance must run before the CookieSyncManager.getInstance().sync calls below,
        // which otherwise throw IllegalStateException.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        String cookie = cookieManager.getCookie("https://brand-app.example");

        if (cookie == null) {
            Log.d(TAG + " cookie https://brand-app.example", "No Cookie!!!");
        } else {
            String[] oneCookie = cookie.split(";");
            for (String element : oneCookie) {
                element = element.trim(); // remove space
                // クッキー名のみ出力する
                Log.d(TAG + "::createSession() cookie https://brand-app.example", element.split("=", 2)[0]);
            }
        }

        SharedPreferences preferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
        String AWSELBCORS = preferences.getString("AWSELBCORS", "");
        String sessionId = preferences.getString("JSESSIONID", "");
        String tenantCode = preferences.getString("TENANTCODE", "");
        // The stored tenant code is itself the preference key for its hash; for example,
        // TENANTCODE "abc" reads the preference "abc".
        String hashCode = preferences.getString(tenantCode, "");

        // Each cookie is synced right after it is set; preferences that are absent produce cookies
        // with empty values.
        cookieManager.setCookie("https://brand-app.example", "AWSELBCORS" + "=" + AWSELBCORS);
        CookieSyncManager.getInstance().sync();

        cookieManager.setCookie("https://brand-app.example", "JSESSIONID" + "=" + sessionId);
        CookieSyncManager.getInstance().sync();

        cookieManager.setCookie("https://brand-app.example", "TENANTCODE" + "=" + tenantCode);
        CookieSyncManager.getInstance().sync();

        // This cookie is named by the tenant code and carries the hash read above.
        cookieManager.setCookie("https://brand-app.example", tenantCode + "=" + hashCode);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Accepts an id only if it is non-empty, not "undefined" and at least 5 characters long;
     * "ab1cd" passes, while "abcd" fails.
     */
    public boolean isNetIdRightFormat(String netId) {

        // ""、"undefined"、5桁未満のIDは不正ID扱い
        boolean result = true;

        if (TextUtils.isEmpty(netId) || netId.equals("undefined") || netId.length() < 5) {
            result = false;
        }

        return result;
    }

    /**
     * Needs at least 4 characters or substring throws; callers check isNetIdRightFormat first,
     * which guarantees at least one remaining character. For example, "XY12345ZW" gives "12345".
     */
    public String netIdDecodeToMemberID(String netId) {
        // 先頭2文字と末尾2文字を除いた部分をmemberIdとする
        return netId.substring(2, netId.length() - 2);
    }

    /**
     * ネットショップ識別番号の取得
     */
    @JavascriptInterface
    public void getNetShopMemberId(String netId) {

        // Stores the decoded id without setting "init", and sends the token only when
        // canReceivePush is true.
        if (isNetIdRightFormat(netId)) {

            String s = netIdDecodeToMemberID(netId);
            SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = membersPreferences.edit();
            editor.putString("id", s);
            editor.commit();

            boolean canPush = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("canReceivePush",
                    false);

            if (canPush) {
                Log.d("SendDeviceToken", "execute from RegistMember.getNetShopMemberId");
                SendDeviceToken sendToken = new SendDeviceToken(membersPreferences, "SEND_5");
                sendToken.execute();
            }
        }
    }

    public void setOnRegistrationListener(OnRegistrationMemberListener registrationListener) {
        mRegistrationListener = registrationListener;
    }

    public void setOnLoginListener(OnLoginListener loginListener) {
        mLoginListener = loginListener;
    }

    public void setOnFinishListener(OnFinishListener finishListener) {
        mFinishListener = finishListener;
    }

}
