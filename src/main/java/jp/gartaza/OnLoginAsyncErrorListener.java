/*
 * Error callback taking JSON data; RegistMember implements it with a retry dialog.
 */
package jp.gartaza;

public interface OnLoginAsyncErrorListener {
	public Void onLoginAsyncErrorListener(String jsonData);                           
}
