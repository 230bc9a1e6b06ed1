/*
 * Registers a member's device token with the point server and reports the outcome to a listener.
 * It builds a signed update URL with ServerUtils.updMember, sends a GET, and checks the XML reply
 * with isResponseBodyTrue. On failure the task sleeps and calls doInBackground again on the same
 * background thread, up to five extra attempts. loopCount and isSuccess are fields shared by these
 * nested calls, and only the call that does not retry notifies the listener.
 */
package jp.gartaza;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * デバイストークンをCrossPointに送信
 */
public class SendDeviceTokenAsyncTask extends AsyncTask<String, Void, Void> {

	/**
	 * Gets one callback with the final success flag and the number of retries used.
	 */
	public OnSendDeviceTokenListener listener;

	String TAG = "SendDeviceTokenAsyncTask";
	// ループ回数
	int loopCount = 0;
	// 送信結果
	boolean isSuccess = false;
	// ループ用のparams
	String[] params;

	public void setListener(OnSendDeviceTokenListener listener) {
		this.listener = listener;
	}

	/**
	 * params[0] is the member ID and params[1] the token. Any exception counts as a failed send,
	 * including the RuntimeException thrown when the custom attribute number cannot be fetched.
	 */
	@Override
	protected Void doInBackground(String... params) {

		// 会員ID
		String costomerId = params[0];
		// デバイストークン
		String regId = params[1];

		DefaultHttpClient http = new DefaultHttpClient();

		try {
			String url = ServerUtils.updMember(costomerId, regId);
			if (url != null) {
				Log.i(TAG + " CPAPI-updMember", url);
			} else {
				Log.i(TAG + " CPAPI-updMember", "null");
			}

			http.getParams().setParameter(ClientPNames.COOKIE_POLICY,
					CookiePolicy.BROWSER_COMPATIBILITY);
			http.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					5000);
			http.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpGet httpGet = new HttpGet(url);

			// 設定を元にデータを送る
			HttpResponse response = http.execute(httpGet);

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			response.getEntity().writeTo(output);

			String resString = new String(output.toByteArray(), "UTF-8");
			Log.d(TAG, "response=" + resString);

			isSuccess = isResponseBodyTrue(resString);

		} catch (Exception e) {
			// エラー
			Log.e(TAG, e.getMessage(), e);
			isSuccess = false;
		}
		http.getConnectionManager().shutdown();

		// エラーがあった場合、リトライ（結果はリトライ側で通知）
		boolean retried = !isSuccess && loopCount < 5;
		// retried was taken before retry() raises loopCount, so a failing call with fewer than
		// five retries leaves notification to the nested call. For example, the sixth failing
		// attempt sees loopCount 5, does not retry, and reports (false, 5).
		if (!isSuccess) {
			this.params = params;
			retry();
		} else {
		    // An optional third parameter is only logged, and only after a successful send.
		    if (params.length > 2) {
			long time = System.currentTimeMillis(); // 送信した時刻
			Date date = new Date(time);
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
			Log.d("sendDeviceTokenStatus", "netShopID = " + costomerId + "\nsend Time = " + sdf.format(date) + "\ndevice Token = " + regId + "\nsend Pattern = " + params[2] + ", CP");
		    }
		}

		if (listener != null && !retried) {
			listener.onSendDeviceTokenListener(isSuccess, loopCount);
		}

		return null;

	}

	/**
	 * Fails only if InsStatus, UpdStatus or Dummy holds exactly "error". searchXmlTag yields an
	 * empty string for a missing tag or an unreadable body, so such a reply counts as success.
	 */
	private boolean isResponseBodyTrue(String body) {

		// InsStatusタグの値を取得する
		String insStatus = ServerUtils.searchXmlTag(body, "InsStatus");
		if (insStatus.equals("error")) {
			Log.i(TAG, "Cross Point error.");
			return false;
		}
		String updStatus = ServerUtils.searchXmlTag(body, "UpdStatus");
		if (updStatus.equals("error")) {
			return false;
		}
		String dummy = ServerUtils.searchXmlTag(body, "Dummy");
		if (dummy.equals("error")) {
			return false;
		}

		return true;
	}

	private void retry() {

		// 5回までループさせる
		if (loopCount < 5) {
			loopCount++;
			// 時間を置いてリトライ
			try {
				// Waits five minutes between attempts, so five retries can hold the thread for
				// about 25 minutes.
				Thread.sleep(300000L);
			} catch (InterruptedException e) {
				// スリープさせなくても問題なし
			}
			doInBackground(params);
		}
	}

}
