/*
 * Hosts the member site in a full-screen WebView with JavaScript on and loads either the "url"
 * extra or the brand top page. A RegistMember object is exposed to the page's scripts under the
 * name RegistMember. Its registration and login callbacks both set the logged-in flag through
 * MyApplication, and its finish callback closes this activity. Any load error swaps the page for
 * the view MakeErrorView builds.
 */
package jp.gartaza;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 起動画面：会員ページをWebViewで表示し、RegistMemberをJavaScriptに渡す
 */
public class Splash extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the whole content view, so after an error the WebView is no longer on
				// screen.
				setContentView(new MakeErrorView(Splash.this).makeView());
			}
		});

		RegistMember registMember = new RegistMember(this, webView);
		registMember.setOnRegistrationListener(new OnRegistrationMemberListener() {
			@Override
			public void onRegistration(String netShopMemberId) {
				MyApplication.getInstance().setLoggedIn(true);
			}
		});
		registMember.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLogin() {
				MyApplication.getInstance().setLoggedIn(true);
			}
		});
		registMember.setOnFinishListener(new OnFinishListener() {
			@Override
			public void onFinish() {
				finish();
			}
		});
		// Added before loadUrl so the first page loaded can already call the bridge.
		webView.addJavascriptInterface(registMember, "RegistMember");

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = CommonUtilities.getTopPageUrl();
		}
		webView.loadUrl(url);
	}
}
