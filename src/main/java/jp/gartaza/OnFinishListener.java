/*
 * Callback RegistMember fires when the user chooses to quit from its error dialog.
 */
package jp.gartaza;

public interface OnFinishListener {
    public void onFinish();
}
