/*
 * Starts or stops the beacon monitoring service using the application-wide context. Starting
 * requires four checks in order: API level 18 or higher with the BLE feature, the beacon function
 * setting read from default shared preferences, the user's switch, and Bluetooth being enabled. If
 * any check fails, it only logs and returns. Stopping runs no checks.
 */
package jp.gartaza;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

public class BeaconController {

    private static final String TAG = BeaconController.class.getSimpleName();

    public static void startMonitoring(){
        Context context = MyApplication.getInstance().getApplicationContext();

        // API Level 18 以上、かつ BLE対応の端末のみに対応
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "BLE非対応です");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // ビーコン機能利用設定がONか確認する
        final boolean on = CommonUtilities.getBeaconFunctionSetting(sp);
        if (!on) {
            Log.d(TAG, "ビーコン機能利用設定がOFFです");
            return;
        }

        // ユーザ設定がONか確認する
        final boolean userSettingOn = sp.getBoolean("pref_beacon_switch", true);
        if (!userSettingOn) {
            Log.d(TAG, "ユーザ設定がOFFです");
            return;
        }

        // Bluetoothが有効か確認する
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba.isEnabled()) {
            Log.d(TAG, "Beacon検知を開始する");
            Intent i = new Intent(context, BeaconMonitoringService.class);
            // The service starts only here, and nothing retries if Bluetooth was off.
            context.startService(i);
        } else {
            Log.d(TAG, "BluetoothがOFFです");
        }
    }

    public static void stopMonitoring(){
        Context context = MyApplication.getInstance().getApplicationContext();
        Intent intent = new Intent(context, BeaconMonitoringService.class);
        // The stop request is sent even when startMonitoring returned early and no service was
        // started.
        context.stopService(intent);
    }
}
