/*
 * Holds the pair of login values that CommonUtilities.setAppKey stores as appKey1 and appKey2;
 * both are fixed at construction.
 */
package jp.gartaza;

/**
 * ログイン用IDとパスワード
 */
public class AppKey {

	private String appKey1;
	private String appKey2;

	public AppKey(String appKey1, String appKey2) {
		this.appKey1 = appKey1;
		this.appKey2 = appKey2;
	}

	public String getAppKey1() {
		return appKey1;
	}

	public String getAppKey2() {
		return appKey2;
	}
}
