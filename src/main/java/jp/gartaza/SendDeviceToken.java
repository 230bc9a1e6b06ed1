/*
 * Decides whether the current member id and device token need sending and, if so, runs
 * SendDeviceTokenAsyncTask on the thread pool. The constructor snapshots current and last-sent
 * values from preferences, so execute compares against the state at construction time. execute
 * records the current values as last-sent immediately after starting the task. The task's result
 * arrives later through onSendDeviceTokenListener, which persists the success flag that the next
 * instance reads.
 */
package jp.gartaza;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class SendDeviceToken implements OnSendDeviceTokenListener {

    private String TAG = "SendDeviceToken";
    private SharedPreferences sp;
    /**
     * isSuccess and loopCount change only in the callback; read before it fires, they hold false
     * and 0.
     */
    private int loopCount = 0;
    private boolean isSuccess = false;
    private boolean isLastTokenUpdateSuccess = false;
    private String currentMemberId = "";
    private String currentTokenId = "";
    private String lastMemberId = "";
    private String lastTokenId = "";
    private String sendPattern = "";
    private String lastMultiBrandAppId = "";

    public SendDeviceToken(SharedPreferences preference, String pSendPattern) {
        
        sp = preference;
        currentMemberId = CommonUtilities.getNetShopMemberId(sp);
        currentTokenId = CommonUtilities.getPreferencesTokenId(sp);
        lastMemberId = CommonUtilities.getLastNetShopMemberId(sp);
        lastTokenId = CommonUtilities.getPreferencesLastTokenId(sp);
        sendPattern = pSendPattern;
        isLastTokenUpdateSuccess = CommonUtilities.getPreferencesLastTokenUpdateSuceess(sp);
        lastMultiBrandAppId = CommonUtilities.getPreferencesLastMultiBrandAppId(sp);
    }

    public Void execute() {

        // 実行・実行しないを判断します
        if (!judgeToExecuteOrNote()) {
            Log.d(TAG, "Execute is canceled. check following params.. " + " currentMemberId:" + currentMemberId
                    + ",lastMemberId:" + lastMemberId + "," + "currentTokenId:" + currentTokenId + ",lastTokenId:"
                    + lastTokenId + "," + "isLastTokenUpdateSuccess:" + Boolean.toString(isLastTokenUpdateSuccess)
                    + "," + "sendPattern:" + sendPattern);
            return null;
        }

        // 非同期で実行します
        SendDeviceTokenAsyncTask sendToken = new SendDeviceTokenAsyncTask();
        sendToken.setListener(this);
        // THREAD_POOL_EXECUTOR lets the send run in parallel instead of queuing on AsyncTask's
        // serial default executor.
        sendToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentMemberId, currentTokenId, sendPattern);

        // 通信成否に関わらず前回値を更新します
        CommonUtilities.editPreferencesLastNetShopMemberId(sp, currentMemberId);
        CommonUtilities.editPreferencesLastTokenId(sp, currentTokenId);
        CommonUtilities.editPreferencesLastMultiBrandAppId(sp, CommonUtilities.MULTI_BRAND_APP_ID);

        Log.d(TAG, "sendToken is executed. sendPattern:" + sendPattern);
        return null;
    }

    /**
     * A send is skipped when the id or token is empty, or when the last send succeeded and the id,
     * token and multiBrandAppId all match their last-sent values. For example, id "123" and token
     * "t" that equal the stored values skip the send, until RegistMember.registGCM resets the
     * success flag.
     */
    public boolean judgeToExecuteOrNote() {

        // 前回生成したIDと一致した場合は実行しないようにチェックします
        boolean judge = true;

        // IDかトークンが空の場合は実行しません
        if (TextUtils.isEmpty(currentMemberId) || TextUtils.isEmpty(currentTokenId)) {
            judge = false;
            // 前回送信に成功し、値が変わっていない場合は実行しません
        } else if (isLastTokenUpdateSuccess && CommonUtilities.MULTI_BRAND_APP_ID.equals(lastMultiBrandAppId)
        		&&currentMemberId.equals(lastMemberId) && currentTokenId.equals(lastTokenId)) {
            judge = false;
        }

        return judge;
    }

    @Override
    public Void onSendDeviceTokenListener(boolean isSuccess, int loopCount) {
        this.isSuccess = isSuccess;
        this.loopCount = loopCount;
        // Persisted so that the next instance's constructor picks up this result.
        CommonUtilities.editPreferencesLastTokenUpdateSuccess(sp, this.isSuccess);
        return null;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public int getLoopCount() {
        return loopCount;
    }
}
