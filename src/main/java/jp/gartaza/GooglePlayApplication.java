/*
 * Fetches an app's Play Store details page and pulls the app version and the minimum Android
 * version out of the HTML with regular expressions. All the work happens in the constructor.
 * scrape starts an AsyncHttpRequest, blocks until it finishes, reads the page from the task's
 * resultStr field and runs both parse methods, which fill the version and requiredOSVersion
 * fields. The getters only check and return those fields. A missing or malformed value therefore
 * surfaces as a RuntimeException from a getter, while a failed download surfaces from the
 * constructor itself.
 */
package jp.gartaza;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * GooglePlay上のアプリ情報を取り扱うクラス.
 *
 * <ul>
 *   <li>アプリバージョン取得</li>
 *   <li>Android最低OS要件</li>
 * </ul>
 */
public class GooglePlayApplication {
	private String packageName;
	private String version;
	private String requiredOSVersion;
	private Activity activity;

	public GooglePlayApplication(Activity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
		// scrape runs here, so constructing the object performs the network request and can throw.
		scrape();
	}

	/**
	 * GooglePlayからHTMLを取得.
	 */
	private void scrape() {
		String url = "https://play.google.com/store/apps/details?id=" + this.packageName;
		Log.d(this.getClass().toString(), url);
		AsyncHttpRequest task = new AsyncHttpRequest(this.activity);
		task.execute(url);

		String html = "";
		try {
			// 非同期処理終了を待って結果を取得
			task.get();
			// The page is read from resultStr rather than from get(), because doInBackground
			// always returns an empty string.
			html = task.resultStr;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// An interruption, a failed request and a non-200 status all leave html empty, so they all
		// end here as the same error.
		if (html.isEmpty()) {
			throw new RuntimeException("HTML取得エラー");
		}
		
		parseVersion(html);
		parseRequiredOSVersion(html);
	}

	/**
	 * アプリのバージョンを取得.
	 *
	 * @param html
	 */
	private void parseVersion(String html) {
		String regex = "<[^<]+?itemprop=['\"]softwareVersion['\"].*?>\\s+([0-9.]+)\\s+<.+?>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		// Only the first match is kept, because the break ends the loop after one pass. For
		// example, an element carrying itemprop softwareVersion whose text is whitespace, then
		// 1.2.3, then whitespace sets version to 1.2.3.
		while (m.find()) {
			Log.d(this.getClass().toString(), m.group(1));
			this.version = m.group(1);
			break;
		}
	}

	/**
	 * AndroidのOS要件を取得.
	 *
	 * @param html
	 */
	private void parseRequiredOSVersion(String html) {
		// The group is the leading run of digits and dots, and at least one more character must
		// follow before the next tag. For example, text such as " 4.0.3 and up " gives 4.0.3.
		String regex = "<[^<]+?itemprop=['\"]operatingSystems['\"].*?>\\s+([0-9.]+)[^<]+<.+?>";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(html);
		while (m.find()) {
			Log.d(this.getClass().toString(), m.group(1));
			this.requiredOSVersion = m.group(1);
			break;
		}
	}
	
	/**
	 * アプリバージョンを取得.
	 *
	 * @return the version
	 */
	public String getVersion() {
		// 取得失敗
		if (this.version == null) {
			throw new RuntimeException("アプリバージョンの取得エラー");
		}
		
		// 正しい形式でない
		String regex = "^[0-9.]+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(this.version);
		// This loop acts as an if, because the first failed find throws. Only digits and dots
		// pass, so 1.2.3 is returned and 1.2.3-beta throws.
		while (!m.find()) {
			throw new RuntimeException("バージョン情報が不正");
		}
		
		return this.version;
	}

	/**
	 * Android最低OS要件を取得.
	 *
	 * @return the requiredOSVersion
	 */
	public String getRequiredOSVersion() {
		if (this.requiredOSVersion == null) {
			throw new RuntimeException("Android要件の取得エラー");
		}
		
		// 正しい形式でない
		String regex = "^[0-9.]+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(this.requiredOSVersion);
		while (!m.find()) {
			throw new RuntimeException("Android要件情報が不正");
		}
		
		return this.requiredOSVersion;
	}

	/**
	 * A plain GET task that leaves the downloaded page in resultStr for the outer class to read
	 * after get(). It is an inner class, so each instance holds a reference to its
	 * GooglePlayApplication.
	 */
	public class AsyncHttpRequest extends AsyncTask<String, Void, String> {
		// アクティビティ
		private Activity activity;
		// 結果
		private String resultStr = "";

		/**
		 * コンストラクタ.<br />
		 * AsyncHTTPRequestのインスタンスを生成する際に使用するコンストラクタ.
		 * 
		 * @param activity
		 */
		public AsyncHttpRequest(Activity activity) {
			this.activity = activity;
		}

		/**
		 * バックグラウンド処理.
		 * 
		 * @param url
		 *            接続先URL
		 */
		@Override
		protected String doInBackground(String... url) {

			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpGet = new HttpGet(url[0]);
				// 接続維持モードにしてヘッダ付与
				httpGet.setHeader("Connection", "Keep-Alive");

				// 送信とレスポンス取得
				HttpResponse response = httpClient.execute(httpGet);
				// ステータスコードのチェック
				if (response.getStatusLine().getStatusCode() != 200) {
					// Any status other than 200 is sent to the catch below, which leaves resultStr
					// empty.
					throw new Exception("");
				}

				this.resultStr = EntityUtils.toString(response.getEntity(),
						"UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure alike and releases the client's connections.
				httpClient.getConnectionManager().shutdown();
			}

			return "";
		}

		/**
		 * コールバック.<Br />
		 * doInBackgroundの処理が終了した後に呼び出される処理.
		 * 
		 * @param result
		 *            処理結果
		 */
		@Override
		protected void onPostExecute(String result) {
		}

	}

}
