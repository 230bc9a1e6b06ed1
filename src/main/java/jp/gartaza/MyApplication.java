/*
 * Keeps a static reference to the running Application, set in onCreate, so code without a Context
 * can reach it. It also saves the login flag as loggedIn in the default preferences.
 */
package jp.gartaza;

import android.app.Application;
import android.preference.PreferenceManager;

public class MyApplication extends Application {

	private static MyApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	/**
	 * ログイン状態を保存
	 */
	public void setLoggedIn(boolean loggedIn) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("loggedIn", loggedIn).commit();
	}
}
