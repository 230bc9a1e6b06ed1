/*
 * Registers the device for use and logs the member in, in three blocking steps inside
 * doInBackground. It fetches an app ID from the URL given by ServerUtils.getAppId, fetches the
 * login key pair for that ID from a signed API URL, then POSTs those keys to the login form. The
 * ID and key pair are saved to the SharedPreferences passed in. Cookies set by the login are
 * written there by name, so stored session cookies are sent with the next login. onPostExecute
 * runs on the UI thread: on success it may send the push token, calls a JavaScript function in the
 * WebView with the member page URL and notifies the optional listeners; on failure it passes
 * jsonData to the error listener.
 */
package jp.gartaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 利用開始登録 非同期タスク（ログイン処理→会員ページ表示）
 * 
 */
public class LoginAsyncTask extends AsyncTask<String, Integer, Boolean> {
	
	/** ログ用TAG */
	private static final String TAG = "LoginAsyncTask";
	
	/** コンテキスト */
	private Context context;
	/** WebView */
	private WebView webView;
	/** プリファレンス名 */
	private String prefName = "";
	/** SharedPreferences */
	private SharedPreferences preferences;
	/** 利用開始登録時のJSのJsonデータ */
	private String jsonData;
	/** 会員登録通知リスナー **/
	private OnRegistrationMemberListener mRegistrationListener;
	/** ログイン通知リスナー */
	private OnLoginListener mListener;
	
	/** ログイン失敗通知リスナー */
	public OnLoginAsyncErrorListener listener;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param webView
	 * @param prefName
	 * @param preferences
	 */
	public LoginAsyncTask(Context context, WebView webView,
			String prefName, SharedPreferences preferences) {
		// The context is used only in onPostExecute, to read the push setting and open the
		// brand_pref preferences.
		this.context = context;
		this.webView = webView;
		this.prefName = prefName;
		this.preferences = preferences;
	}
	
	/**
	 * 利用開始登録時のJSのJsonデータをセット
	 * 
	 * @param jsonData JSONデータ
	 */
	public void setJsonData(String jsonData) {
		// Kept only so that it can be passed back to the error listener when login fails.
		this.jsonData = jsonData;
	}
	
	/**
	 * ログイン失敗時にjs関数を呼び出すためのリスナーをセット
	 * 
	 * @param listener ログイン通知リスナー
	 */
	public void setListener(OnLoginAsyncErrorListener listener) {
		// Must be set before execute, because the failure path calls this listener without a null
		// check.
		this.listener = listener;
	}
	
	/**
	 * [非同期処理] doInBackground
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String url = "";
		
		// Cookieポリシーとタイムアウト
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		// These timeouts, 5 seconds to connect and 60 seconds to read, apply only to the app ID
		// client. The login client created later has no timeouts set here.
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		
		// [CPAPI]IDコード（AppId）取得
		String GetAppIdURL = ServerUtils.getAppId(prefName);
		
		Log.i("LoginAsyncTaskCPAPI-getAppID", GetAppIdURL);
		
		HttpGet getMethod = new HttpGet(GetAppIdURL);
		String id;
		
		try {
			// 取得
			HttpResponse response = httpClient.execute(getMethod);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			// The app ID response is decoded as Windows-31J, not UTF-8, before its XML tags are
			// searched.
			String responseBody = new String(outputStream.toByteArray(),
					"Windows-31J");
			Log.d(TAG, "response=" + responseBody);
			//Errorチェック
			if (ServerUtils.searchXmlTag(responseBody, "InsStatus").equals(
					"error")) {
				Log.e(TAG, "code:"+ServerUtils.searchXmlTag(responseBody, "Code")+""+
						"Message:"+ServerUtils.searchXmlTag(responseBody, "Message"));
				// An InsStatus of error ends the task as a failure after the Code and Message
				// values are logged.
				return false;
			}
			// id is the text of the AppID element. It is both saved as the AppID and sent as
			// netShopMemberId by getAppkey.
			id = ServerUtils.searchXmlTag(responseBody, "AppID");
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Any exception, including a failed request, fails the whole task. The finally block
			// below still shuts the client down.
			return false;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		// AppIDを保存
		CommonUtilities.registPreferences(preferences,
				id, prefName, true);
		
		// ログイン用IDとパスワードの取得
		AppKey appKey = getAppkey(id);
		// getAppkey returns null for a non-200 status, a network error, unparsable XML or a
		// response without the success marker.
		if (appKey == null) {
			Log.e(TAG, "error has been occurred in GetAppKey.");
			return false;
		}
		
		// 取得出来た時は一旦保存しておく。
		CommonUtilities.setAppKey(preferences, appKey);
		
		Log.i(TAG, "getAppKey id:" + appKey.getAppKey1());
		
		// ログイン処理
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The multi-brand parameter from CommonUtilities is appended to the login URL, as it is to
		// the member page URL in onPostExecute.
		url = "https://shop-app.example/myPoint/login/login?t=7e6f3d7f849a7ee3"
				+ CommonUtilities.getMultiBrandAppIdRequestParameter();
		
		HttpPost httppost = new HttpPost(url);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		// The form posts the key pair as id and pw, plus chk=on and app=1.
		nameValuePair.add(new BasicNameValuePair("id", appKey.getAppKey1()));
		nameValuePair.add(new BasicNameValuePair("pw", appKey.getAppKey2()));
		nameValuePair.add(new BasicNameValuePair("chk", "on"));
		nameValuePair.add(new BasicNameValuePair("app", "1"));
		
		try {
			String sessionId = preferences.getString("JSESSIONID", "");
			
			// With no stored JSESSIONID, the login is sent without seeded cookies. Otherwise
			// JSESSIONID and AWSELBCORS from the preferences are both sent, even when AWSELBCORS
			// is empty.
			if(sessionId == null || sessionId.equals("")) {
				// 空欄
			} else {
				
				Log.d(TAG, "すでに設定されているJSESSIONIDをセットします。");
				
				// すでに設定されたセッションがあったらセットします。
				BasicClientCookie bCookie = new BasicClientCookie("JSESSIONID", preferences.getString("JSESSIONID", ""));
				bCookie.setDomain("shop-app.example");
				// The domain and path are set so that the cookie store sends these cookies with
				// the login POST, whose path lies under /myPoint.
				bCookie.setPath("/myPoint");
				
				// ELB用のクッキーをセット
				BasicClientCookie bCookie2 = new BasicClientCookie("AWSELBCORS", preferences.getString("AWSELBCORS", ""));
				bCookie2.setDomain("shop-app.example");
				bCookie2.setPath("/myPoint");
				
				Log.d(TAG, "bCookie2=" + bCookie2);
				
				CookieStore cookieStore = httpclient.getCookieStore();
				// The cookies go into the client's own store, which execute uses, so they reach
				// the server.
				cookieStore.addCookie(bCookie);
				cookieStore.addCookie(bCookie2);
				
				HttpContext httpContext = new BasicHttpContext();
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			}
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			// Only an exception fails this step. The status and body are logged, not checked.
			HttpResponse response = httpclient.execute(httppost);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			response.getEntity().writeTo(outputStream);
			String responseBody = new String(outputStream.toByteArray(), "Windows-31j");
			Log.d(TAG, "response=" + responseBody);
			outputStream.close();
		} catch (Exception e) {
			
			Log.e(TAG, e.getMessage(), e);
			// On failure this client is shut down here, because the normal shutdown further below
			// is not reached.
			httpclient.getConnectionManager().shutdown();
			return false;
			
		}
		
		// ログイン後のクッキーをSharedPreferencesに保存
		CookieStore cookieStore = httpclient.getCookieStore();
		// Expired cookies are dropped first, so only live ones are saved.
		cookieStore.clearExpired(new Date()); // 期限切れの消去
		
		List<Cookie> cookies = cookieStore.getCookies();
		SharedPreferences.Editor e = this.preferences.edit();
		for (Cookie cookie : cookies) {
			Log.d("LoginAsyncTask cookie domain", cookie.getDomain());
			// A cookie is kept when its domain string is a substring of the site's base URL. The
			// bare host name passes, but the same host with a leading dot does not.
			if("https://shop-app.example".contains(cookie.getDomain())) {
				Log.d(TAG, "cookieString=" + cookie.getName());
				Log.d(TAG, "cookieString=" + cookie.getName() + " path=" + cookie.getPath());
				Log.d(TAG, "cookieString=" + cookie.getName() + " exp=" + cookie.getExpiryDate());
				Log.d(TAG, "cookieString=" + cookie.getName() + " domain=" + cookie.getDomain());
				Log.d(TAG, "cookieString=" + cookie.getName() + " ports=" + cookie.getPorts());
				Log.d(TAG, "cookieString=" + cookie.getName() + " version=" + cookie.getVersion());
				
				// Each cookie is stored under its own name. A JSESSIONID or AWSELBCORS set by the
				// server therefore replaces the value that is seeded before the next login.
				e.putString(cookie.getName(), cookie.getValue());
				Log.d(TAG, "putString");
			}
		}
		
		// commit writes synchronously, so the cookies are stored before the task reports success.
		e.commit();
		Log.d(TAG, "commit");
		
		// クライアント側の接続を切断
		httpclient.getConnectionManager().shutdown();
		Log.d(TAG, "connection shutdown");
		
		return true;
	}
	
	// ログイン用IDとパスワードを取得する
	private AppKey getAppkey(String id) {
		
		Log.d(TAG, "synced getAppkey is started in LoginAsyncTask");
		
		ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
			
			@Override
			public String handleResponse(HttpResponse response) throws IOException {
				String retValue = null;
				// Only a 200 response yields a body. Any other status gives null, which getAppkey
				// returns without parsing.
				if (response.getStatusLine().getStatusCode() == 200) {
					retValue = EntityUtils.toString(response.getEntity(),
							"UTF-8");
				}
				return retValue;
			}
		};
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
		try {
			// buildUrl adds a signature to the query for this member ID.
			HttpGet httpGet = new HttpGet(buildUrl(id));
			
			String responseBody = httpClient.execute(httpGet,
					responseHandler);
			return responseBody == null ? null : parse(responseBody);
			
		} catch (ClientProtocolException e) {
			// Protocol and I/O errors are logged as warnings and treated like a missing key.
			Log.w(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.w(TAG, e.toString());
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * URLを組み立てます
	 * 
	 * @param id
	 *            会員ID.
	 * @return URL
	 */
	private String buildUrl(String id) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("api.points.example");
		builder.path("/cpapi/getAppKey");
		// The signature covers only the query built up to this point: tenantCd, shopCd and
		// netShopMemberId, in this order. Adding or reordering a parameter before the signing step
		// changes the signing value.
		builder.appendQueryParameter("tenantCd", "10004");
		builder.appendQueryParameter("shopCd", "9999");
		builder.appendQueryParameter("netShopMemberId", id);
		
		// The query string plus the fixed salt string is passed to ServerUtils.md5, and the result
		// is appended last as signing.
		String signing = ServerUtils.md5(builder.build().getQuery()
				+ "YOUR_API_SALT");
		builder.appendQueryParameter("signing", signing);
		// The finished URL is percent-decoded, so the string given to HttpGet carries the
		// parameter values unescaped.
		return Uri.decode(builder.build().toString());
	}
	
	/**
	 * 取得連携データの取得.
	 * 
	 * @param xml xmlデータ
	 * @return アプリキー
	 */
	private AppKey parse(String xml) {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		boolean isSuccess = false;
		
		String appId = null;
		String secret = null;
		
		AppKey retAppKey = null;
		
		try {
			xmlPullParser.setInput(new StringReader(xml));
			
			int eventType = xmlPullParser.getEventType();
			// The parser walks every event in the document once. Values are collected in the
			// locals and turned into an AppKey only at the end.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.TEXT) {
					// Any text node equal to success, wherever it appears, marks the response as
					// successful.
					if (xmlPullParser.getText().equals("success")) {
						isSuccess = true;
					}
				}
				
				if (eventType == XmlPullParser.START_TAG) {
					// 会員ID
					if (xmlPullParser.getName().equals("AppLoginKey1")) {
						// next moves from the start tag onto its text, whose value is taken. The
						// loop's own next then moves past that text.
						xmlPullParser.next();
						appId = xmlPullParser.getText();
					} else if (xmlPullParser.getName().equals("AppLoginKey2")) {
						// パスワード
						xmlPullParser.next();
						secret = xmlPullParser.getText();
					}
				}
				eventType = xmlPullParser.next();
			}
			
			// Without the success text the result is null, even when both keys were found. With
			// it, an AppKey is built even if a key element was missing, and that key is left null.
			// For example, a response with the text success, AppLoginKey1 abc and AppLoginKey2 xyz
			// gives AppKey(abc, xyz).
			if (isSuccess) {
				retAppKey = new AppKey(appId, secret);
			}
			
		} catch (XmlPullParserException e) {
			// Malformed XML gives null, which doInBackground treats as a failure.
			Log.e(TAG, e.toString());
			return null;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
			return null;
		}
		
		return retAppKey;
	}
	
	/**
	 * [非同期処理] onPostExecute
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		
		Log.d(TAG, "onPostExecute - " + result);
		
		// The failure branch passes the stored jsonData to the error listener set by setListener.
		if(result) {
			// ログイン成功した場合は会員ページURLを生成してJavaScriptに渡す
			String url = "https://shop-app.example/myPoint/staticpage/staticPage?page=uWd5eceVm&app=1&t=7e6f3d7f849a7ee3"
					+ CommonUtilities.getMultiBrandAppIdRequestParameter();
			
			Log.d(TAG, url);
			
			// Push通知に許可をしている場合は、ログイン時にトークンを送信する
			boolean canReceivePush = PreferenceManager
					.getDefaultSharedPreferences(context)
					.getBoolean("canReceivePush", false);
			
			// The token is sent only when the canReceivePush flag in the default preferences is
			// true. SendDeviceToken is given the brand_pref preferences instead.
			if(canReceivePush) {
				SharedPreferences membersPreferences = context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE);
				Log.d("SendDeviceToken", "execute from LoginAsyncTask.onPostExecute");
				
				SendDeviceToken sendToken = new SendDeviceToken(membersPreferences, "SEND_4");
				sendToken.execute();
			}
			
			// The URL is placed inside single quotes in the JavaScript call, so it must not
			// contain a single quote.
			webView.loadUrl("javascript:java2JsRegistSuccess('" + url + "');");
			
			if(mRegistrationListener != null) {
				// The member ID is read from the same preferences that this task writes to.
				mRegistrationListener.onRegistration(CommonUtilities.getNetShopMemberId(preferences));
			}
			
			// Both listeners are optional, and each runs only when it has been set.
			if(mListener != null) {
				mListener.onLogin();
			}
			
		} else {
			// ログイン失敗時
			listener.onLoginAsyncErrorListener(jsonData);
		}
	}
	
	/**
	 * 会員登録通知リスナーのセット
	 * 
	 * @param listener OnRegistrationMemberListener
	 */
	public void setOnRegistrationListener(OnRegistrationMemberListener listener) {
		this.mRegistrationListener = listener;
	}
	
	/**
	 * ログイン通知リスナーのセット
	 * 
	 * @param listener OnLoginListener
	 */
	public void setOnLoginListener(OnLoginListener listener) {
		this.mListener = listener;
	}
}
