/*
 * Non-cancellable dialog showing the "message" extra. The confirm button opens Splash with this
 * intent's "url" extra, which Splash loads instead of the top page. Either button finishes the
 * activity.
 */
package jp.gartaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * 領域通知ダイアログ：確認するとSplashで通知先URLを開く
 */
public class RegionNotificationDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getIntent().getStringExtra("message"))
				.setCancelable(false)
				.setPositiveButton("確認する", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(RegionNotificationDialogActivity.this, Splash.class);
						// A missing url extra passes on as null, and Splash then falls back to
						// CommonUtilities.getTopPageUrl().
						intent.putExtra("url", getIntent().getStringExtra("url"));
						startActivity(intent);
						finish();
					}
				})
				.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
