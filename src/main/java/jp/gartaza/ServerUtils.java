/*
 * Builds signed request URLs for the point server's API, plus the helpers those URLs rely on: an
 * MD5 hex signer and a reader that returns a tag's text from XML replies. Each builder first
 * writes the parameters followed by a signing key and hashes that text. It then writes the real
 * query, with some values percent-encoded in Windows-31J, and ends it with the hash as signing.
 * The signature covers the unencoded values while the URL carries encoded ones, so the parameter
 * set and order must stay the same in both passes. The builders return strings only; callers make
 * the requests.
 */
package jp.gartaza;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerUtils {

	/**
	 * 指定されたRegIDをサーバに送信する.
	 * 
	 * @param url 送信ページ url
	 * @param regId 送信するRegID
	 * @throws IOException
	 */
	private static void post(String url, String regId) throws IOException {

		// MalformedURLExceptionはIllegalArgumentExceptionに変換する
		URL u;
		// Sends regId as a form POST body and treats any status other than 200 as failure, putting
		// the status code into the IOException. A malformed URL surfaces as an unchecked
		// IllegalArgumentException.
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + url);
		}

		// 送信用データ
		StringBuilder bodyBuilder = new StringBuilder();
		bodyBuilder.append("regId").append("=")
				.append(regId);
		String body = bodyBuilder.toString();
		Log.v("TEST", "Posting '" + body + "' to " + u);
		byte[] bytes = body.getBytes();

		// 接続
		HttpURLConnection conn = null;
		try {
			// 接続情報を作成
			conn = (HttpURLConnection) u.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count, which is why the body is turned
			// into bytes before the connection opens.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// データを書き込む
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			// 正常に飛ばなければ例外
			int status = conn.getResponseCode();
			if (status != 200) {

				// 例外の中にエラーコードを詰めておく.
				throw new IOException("Post failed with error code " + status);
			}
		} finally {

			// コネクションクローズ
			if (conn != null) {
				// Runs even when writing the body or reading the status throws, so the connection
				// is always released.
				conn.disconnect();
			}
		}
	}

	/*
	 * CrossPointサーバーからユーザー識別IDを取得
	 */
	public static String getAppId(String prefName) {
		// Signs tenantCd, shopCd and the raw prefName, then puts the Windows-31j encoded prefName
		// into the URL.
		String cpApiURL = "https://api.point-service.jp/cpapi/getAppID?";

		String tmp = "";
		String param = "";
		StringBuilder requestQuery = new StringBuilder();
		tmp += "tenantCd=10004";
		tmp += "&shopCd=9999";
		tmp += "&customAttribute100=" + prefName;
		tmp += "YOUR_SIGNING_KEY";
		String MD5Hash = md5(tmp);

		//URL生成
		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&customAttribute100=");
		try {
			param = URLEncoder.encode(prefName,"Windows-31j");
			// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so this swap only
			// rewrites spaces. For example, "a b+" becomes "a+b%2B" and then "a%20b%2B".
			param = param.replace("+", "%20");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		requestQuery.append(param);

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("GetAppID query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/*
	 * 会員新規登録
	 */
	public static String insMember(String netShopMemberId, String password, String prefName) {
		// Signs in the order tenantCd, password, customAttribute100, shopCd, netShopMemberId, the
		// same order the query uses. netShopMemberId goes into both unencoded.
		String cpApiURL = "https://api.point-service.jp/cpapi/insMember?";

		String tmp = "";
		StringBuilder requestQuery = new StringBuilder();

		// 署名用文字列
		tmp += "tenantCd=10004";
		tmp += "&password=" + password;
		tmp += "&customAttribute100=" + prefName;
		tmp += "&shopCd=9999";
		tmp += "&netShopMemberId=" + netShopMemberId;
		tmp += "YOUR_SIGNING_KEY";
		String MD5Hash = md5(tmp);

		// パラメータセット
		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&password=");
		// Starts as the raw password, so if encoding fails the raw value is sent and the log
		// masking below still matches it.
		String encodedPassword = password;
		try {
			encodedPassword = URLEncoder.encode(password, "Windows-31j").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		requestQuery.append(encodedPassword);

		requestQuery.append("&customAttribute100=");
		try {
			requestQuery.append(URLEncoder.encode(prefName,"Windows-31j").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&netShopMemberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		// パスワードはログに出さない
		Log.d("insMember query", requestQuery.toString().replace("&password=" + encodedPassword, "&password=***"));

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/*
	 * デバイストークン上書き
	 */
	public static String updMember(String netShopMemberId, String regId) {
		// Unlike the other builders, signs the query text itself, so the signed string equals the
		// URL's query up to &signing. regId is unencoded in both.
		String cpApiURL = "https://api.point-service.jp/cpapi/updMember?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&netShopMemberId=");
		requestQuery.append(netShopMemberId);

		/*
		 * ブランドIDが空なら customAttribute98 にデバイストークンを紐づける
		 * それ以外はサーバーから取得したカスタム属性番号に紐づける
		 */
		String brandId = CommonUtilities.MULTI_BRAND_APP_ID;
		if (brandId.isEmpty()) {
			requestQuery.append("&customAttribute98=");
			requestQuery.append(regId);
		} else {
			// May make a blocking HTTP call and throws a RuntimeException on any failure, so this
			// builder must run off the main thread.
			String attributeNo = getBrandAppDeviceTokenCustomAttributeNo();
			if (attributeNo == null || attributeNo.isEmpty()) {
				// Returns null instead of a URL when no attribute number is known, so callers must
				// handle a null result.
				return null;
			} else {
				requestQuery.append("&customAttribute" + attributeNo + "=");
				requestQuery.append(regId);
			}
		}

		String MD5Hash = md5(requestQuery.toString() + "YOUR_SIGNING_KEY");

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("updMember query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}


	/**
	 * ブランドアプリデバイストークンカスタムアトリビュート番号取得
	 */
	private static String getBrandAppDeviceTokenCustomAttributeNo() {
		// Returns attributeNo from a JSON reply as a string. Returns null when the status is 400
		// or above, or when the field is absent or JSON null.
		final String param = "t=%s&brandId=%s&deviceTokenId=%s";

		String responseString = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// カスタムアトリビュート番号 をサーバーから取得
			String urls = String.format("https://brand-app.example" + "/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo?" + param, "YOUR_APP_TOKEN", CommonUtilities.MULTI_BRAND_APP_ID, "1");
			HttpGet request = new HttpGet();
			request.setURI(new URI(urls));
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() < 400) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				response.getEntity().writeTo(os);

				// os.toString() decodes the body with the platform's default charset.
				JSONObject json = new JSONObject(os.toString());
				if (!json.isNull("attributeNo")) {
					responseString = json.getString("attributeNo");
				}
			}
		} catch (Exception e) {
			// Network errors and malformed JSON all surface as this unchecked exception, with no
			// cause attached.
			throw new RuntimeException("attributeNo download error");
		} finally {
			// Runs on both the success and failure paths, so each call shuts down its own client.
			httpClient.getConnectionManager().shutdown();
		}
		return responseString;
	}


	/**
	 * 退会
	 */
	public static String withdrawMembership(String netShopMemberId, int leaveReasonId, String leaveRemarks) {
		// delMember is fixed at 1. The signed text holds leaveRemarks raw, while the URL carries
		// it Windows-31J encoded.
		String cpApiURL = "https://api.point-service.jp/cpapi/delMember?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&netShopMemberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&delMember=");
		requestQuery.append("1"); // 削除

		requestQuery.append("&leaveReasonId=");
		requestQuery.append(Uri.encode(String.valueOf(leaveReasonId)));

		requestQuery.append("&leaveRemarks=");
		// A null leaveRemarks is appended as the text "null", which matches String.valueOf below,
		// so the signature and the URL still agree.
		requestQuery.append(leaveRemarks);

		requestQuery.append("YOUR_SIGNING_KEY");
		String MD5Hash = md5(requestQuery.toString());

		//URL表示のクリア
		requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&netShopMemberId=");
		requestQuery.append(netShopMemberId);

		// param 再出力
		requestQuery.append("&delMember=");
		requestQuery.append("1"); // 削除

		requestQuery.append("&leaveReasonId=");
		requestQuery.append(Uri.encode(String.valueOf(leaveReasonId)));

		try {
			requestQuery.append("&leaveRemarks=");
			// There is no "+" to "%20" swap here, so spaces in the remarks travel as "+".
			requestQuery.append(URLEncoder.encode(String.valueOf(leaveRemarks),"Windows-31J"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("updMember query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}


	/*
	 * 商品別・来店ポイント（購入ポイント付与） 用URL取得
	 */
	public static String getGrantPointByDetailUrl (String netShopMemberId, String purchaseItemCd) {
		// Describes a single line item with every price and tax at 0 and quantity 1, so only
		// memberId and purchaseItemCd vary. purchaseItemCd goes into both passes unencoded.
		String cpApiURL = "https://api.point-service.jp/cpapi/getGrantPointByDetail?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&amountTotalInTax=");
		requestQuery.append(0);

		requestQuery.append("&amountTotalNoTax=");
		requestQuery.append(0);

		requestQuery.append("&detailNum=");
		requestQuery.append(1);

		// 商品は一つのみ設定する
		requestQuery.append("&ItemCd1=");
		requestQuery.append(purchaseItemCd);

		requestQuery.append("&unitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesUnitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesNum1=");
		requestQuery.append(1);

		requestQuery.append("&tax1=");
		requestQuery.append(0);


		requestQuery.append("YOUR_SIGNING_KEY");
		String MD5Hash = md5(requestQuery.toString());

		//URL表示のクリア
		requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&amountTotalInTax=");
		requestQuery.append(0);

		requestQuery.append("&amountTotalNoTax=");
		requestQuery.append(0);

		requestQuery.append("&detailNum=");
		requestQuery.append(1);

		requestQuery.append("&ItemCd1=");
		requestQuery.append(purchaseItemCd);

		requestQuery.append("&unitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesUnitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesNum1=");
		requestQuery.append(1);

		requestQuery.append("&tax1=");
		requestQuery.append(0);

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("来店ポイント（購入ポイント付与） updMember query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/*
	 * 伝票番号取得用URL
	 */
	public static String getSlipNoUrl () {
		// Signs and sends only tenantCd and shopCd.
		String cpApiURL = "https://api.point-service.jp/cpapi/getSlipNo?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("YOUR_SIGNING_KEY");
		String MD5Hash = md5(requestQuery.toString());

		//URL表示のクリア
		requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("伝票番号取得 getSlipNo query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/*
	 * 来店ポイント（購入ポイント付与）
	 * 商品別ポイント付与 購入ポイント付与 購入ポイント付与API
	 */
	public static String updPurchasePointByDetailUrl (String netShopMemberId, String slipDate, String posNo, String pointId, String baseGrantPoint, String specialGrantPoint, String purchaseItemCd, String itemName, String slipNo) {
		// Every value except itemName goes into both passes unencoded. Only itemName is
		// Windows-31J encoded in the URL, again without the "+" to "%20" swap.
		String cpApiURL = "https://api.point-service.jp/cpapi/updPurchasePointByDetail?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&slipDate=");
		requestQuery.append(slipDate);

		requestQuery.append("&posNo=");
		requestQuery.append(posNo);

		requestQuery.append("&slipNo=" );
		requestQuery.append(slipNo);

		requestQuery.append("&pointId=");
		requestQuery.append(pointId);

		requestQuery.append("&baseGrantPoint=");
		requestQuery.append(baseGrantPoint);

		requestQuery.append("&specialGrantPoint=");
		requestQuery.append(specialGrantPoint);

		requestQuery.append("&detailNum=");
		requestQuery.append(1);

		// 商品は一つのみ設定する
		requestQuery.append("&ItemCd1=");
		requestQuery.append(purchaseItemCd);

		requestQuery.append("&JanCd1=");
		requestQuery.append(purchaseItemCd); // jan は ItemCd と同じ値

		requestQuery.append("&ItemName1=");
		requestQuery.append(itemName);

		requestQuery.append("&unitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesUnitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesNum1=");
		requestQuery.append(1);

		requestQuery.append("&tax1=");
		requestQuery.append(0);

		requestQuery.append("YOUR_SIGNING_KEY");
		String MD5Hash = md5(requestQuery.toString());

		//URL表示のクリア
		requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&slipDate=");
		requestQuery.append(slipDate);

		requestQuery.append("&posNo=");
		requestQuery.append(posNo);

		requestQuery.append("&slipNo=" );
		requestQuery.append(slipNo);

		requestQuery.append("&pointId=");
		requestQuery.append(pointId);

		requestQuery.append("&baseGrantPoint=");
		requestQuery.append(baseGrantPoint);

		requestQuery.append("&specialGrantPoint=");
		requestQuery.append(specialGrantPoint);

		requestQuery.append("&detailNum=");
		requestQuery.append(1);

		requestQuery.append("&ItemCd1=");
		requestQuery.append(purchaseItemCd);

		requestQuery.append("&JanCd1=");
		requestQuery.append(purchaseItemCd);

		try {
			requestQuery.append("&ItemName1=");
			// String.valueOf turns a null itemName into "null", the same text StringBuilder
			// appended in the signed pass.
			requestQuery.append(URLEncoder.encode(String.valueOf(itemName),"Windows-31J"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		requestQuery.append("&unitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesUnitPrice1=");
		requestQuery.append(0);

		requestQuery.append("&salesNum1=");
		requestQuery.append(1);

		requestQuery.append("&tax1=");
		requestQuery.append(0);

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("来店ポイント（購入ポイント付与） updMember query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/*
	 * 付与ポイント確定
	 */
	public static String fixGrantPointUrl (String netShopMemberId, String slipNo) {
		// userCd is always sent with no value. Keep it in both passes, because its field name is
		// part of the signed text.
		String cpApiURL = "https://api.point-service.jp/cpapi/fixGrantPoint?";

		StringBuilder requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&slipNo=");
		requestQuery.append(slipNo);

		requestQuery.append("&userCd=");
		requestQuery.append("");

		requestQuery.append("YOUR_SIGNING_KEY");
		String MD5Hash = md5(requestQuery.toString());

		//URL表示のクリア
		requestQuery = new StringBuilder();

		requestQuery.append("tenantCd=");
		requestQuery.append("10004");

		requestQuery.append("&shopCd=");
		requestQuery.append("9999");

		requestQuery.append("&memberId=");
		requestQuery.append(netShopMemberId);

		requestQuery.append("&slipNo=");
		requestQuery.append(slipNo);

		requestQuery.append("&userCd=");
		requestQuery.append("");

		requestQuery.append("&signing=");
		requestQuery.append(MD5Hash);

		Log.d("付与ポイント確定 fixGrantPoint query", requestQuery.toString());

		cpApiURL += requestQuery.toString();

		return cpApiURL;
	}

	/**
	 * Hashes the MS932 bytes of value and returns 32 lowercase hex digits, two per byte. Returns
	 * "" only when MD5 is unavailable.
	 */
	public static String md5(String value) {
		String result = "";

		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			try {
				md.update(value.getBytes("MS932"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] bytes = md.digest();
			StringBuilder sb = new StringBuilder();

			for(byte b: bytes) {
				// Masking maps negative bytes into 0 to 255. For example, byte -1 becomes 255 and
				// gives "ff", not "ffffffff".
				String cell = Integer.toHexString(b & 0xff);
				// Pads so every byte takes two characters: 0x0a gives "a", which is padded to
				// "0a".
				while (cell.length() < 2) {
					cell = "0" + cell;
				}
				sb.append(cell);
			}
			result = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return result;
	}

	/*
	 * CrossPointサーバーからのXMLレスポンスから文字列を取得
	 */
	public static String searchXmlTag(String xmlData, String searchTag) {
		// Returns the text of the first element named searchTag at any depth. Returns an empty
		// string when the tag is absent or parsing fails, including when that element holds child
		// elements and nextText throws.
		Log.d("parseXml", "Start");

		String tagContents = "";
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new StringReader ( xmlData ));
		} catch (XmlPullParserException e) {
			Log.d("parseXml", "Error");
		}
		try {
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xmlPullParser.getName();
					if (searchTag.equals(tag)) {
						tagContents = xmlPullParser.nextText();
						Log.d("parseXml", tagContents);
						// Stops at the first match, so later elements with the same name are
						// ignored.
						break;
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (Exception e) {
			Log.d("parseXml", "Error");
		}

		return tagContents;
	}
}
