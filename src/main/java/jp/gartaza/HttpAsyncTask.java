/*
 * Performs a single GET with 20-second connect and read timeouts and returns the body as the task
 * result, or null on any failure. Before the request is sent, the client and each session cookie
 * name, JSESSIONID and AWSELBCORS, are passed to CommonUtilities.webviewCookieTo.
 */
package jp.gartaza;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 非同期送信クラス
 * 
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {
	
	private static final String TAG = HttpAsyncTask.class.getSimpleName();
    
    @Override
    protected String doInBackground(String... url) {
        
        //レスポンスハンドラを作成
        ResponseHandler<String> responseHandler = new ResponseHandler<String> () {
            @Override
            public String handleResponse (HttpResponse response)
                throws ClientProtocolException, IOException {
    
                //HTTPステータス取得
                //レスポンス取得
                String retValue = null;
                // Only status 200 produces a body. Every other status is logged and gives null,
                // the same result as an exception, so callers cannot tell the two apart.
                if (response.getStatusLine().getStatusCode() == 200) {
                    retValue = EntityUtils.toString(response.getEntity(), "UTF-8");
    
                } else {
                    Log.e(TAG, "StatusCode: " + response.getStatusLine().getStatusCode());
                }
                return retValue;
            }
        };
        
        HttpParams params = new BasicHttpParams();
        // Both timeouts are in milliseconds, so 20 * 1000 is 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        
        // HttpClientオブジェクトをインスタンス化
        DefaultHttpClient httpClient = new DefaultHttpClient(params);
        // CookieをWebViewからReceive
        CommonUtilities.webviewCookieTo(httpClient, "JSESSIONID");
        CommonUtilities.webviewCookieTo(httpClient, "AWSELBCORS");
        // クエリ送信
        try {
            HttpGet httpGet = new HttpGet(url[0]);
            
            // The handler reads the entity inside execute, which is why the finally block can shut
            // the connection manager down straight afterwards.
            return httpClient.execute(httpGet, responseHandler);
            
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
