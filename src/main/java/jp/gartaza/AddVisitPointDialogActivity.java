/*
 * Shows the grant result passed in the "message" extra as a dialog that cannot be cancelled, and
 * ends the activity only when OK is tapped.
 */
package jp.gartaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 来店ポイント付与結果ダイアログ
 */
public class AddVisitPointDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setMessage(getIntent().getStringExtra("message"))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
	}
}
