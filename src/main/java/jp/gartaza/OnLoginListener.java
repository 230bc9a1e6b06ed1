/*
 * Callback RegistMember posts through its Handler after saving a valid member id.
 */
package jp.gartaza;

public interface OnLoginListener {
	public void onLogin();
}
