/*
 * Reports send success and loop count; SendDeviceToken persists the success flag.
 */
package jp.gartaza;

public interface OnSendDeviceTokenListener {
    public Void onSendDeviceTokenListener(boolean isSuccess, int loopCount);                           
}
