/*
 * Service with no behaviour of its own; onBind returns null, so it can be started and stopped but
 * not bound.
 */
package jp.gartaza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * ビーコン検知サービス（BeaconControllerが開始・停止する）
 */
public class BeaconMonitoringService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
