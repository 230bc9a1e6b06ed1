/*
 * Presents region notifications to the user in two ways. statusBar posts a system notification
 * whose tap opens Splash with the content's action URL. dialog starts
 * RegionNotificationDialogActivity directly with message and URL extras. addVisitPointResultDialog
 * starts AddVisitPointDialogActivity with caller-supplied text and no URL.
 */
package jp.gartaza;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Date;

public class RegionNotifier {
    private static final String TAG = RegionNotifier.class.getSimpleName();
    private Context mContext;

    public RegionNotifier(Context context) {
        mContext = context;
    }

    /**
     * 通知を表示(通知部分にアラートを上げてバッジ表示)
     * @param content 通知内容
     */
    public void statusBar(RegionNotificationContent content) {
        Log.d(TAG, "statusBar");
        
        // When both ids are set, only the beacon id is logged.
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        }
        else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }
        
        Intent intent = new Intent(mContext.getApplicationContext(), Splash.class);
        intent.setAction(Intent.ACTION_VIEW);
        // getActionUrl throws for an unknown control id, so such content fails here before any
        // notification is built.
        intent.putExtra("url", content.getActionUrl());
    
        // Using content.hashCode as the request code keeps PendingIntents apart per content;
        // FLAG_UPDATE_CURRENT makes an equal hash replace the stored url extra.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), content.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext.getApplicationContext());
        builder.setContentIntent(contentIntent);
        builder.setTicker(content.getStatusMessage());
        builder.setContentTitle(mContext.getString(R.string.app_name));
        builder.setContentText(content.getStatusMessage());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(largeIcon);
        
        // Tapping the notification both opens Splash and removes the notification.
        builder.setAutoCancel(true);
        
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Reusing the hashCode as the notification id makes a repeat of the same content replace
        // the earlier notification instead of stacking a second one.
        notificationManager.notify(content.hashCode(), builder.build());
    }

    /**
     * 通知を表示（ダイアログ表示）
     * @param content 通知内容
     */
    public void dialog(RegionNotificationContent content) {
        Log.d(TAG, "dialog");
        
        if (content.getBeaconId() != null) {
            Log.d(TAG, "beaconId: " + Integer.toString(content.getBeaconId()) + " " + new Date().toString());
        }
        else if (content.getShopId() != null) {
            Log.d(TAG, "shopId: " + Integer.toString(content.getShopId()) + " " + new Date().toString());
        }

        Intent i = new Intent(mContext.getApplicationContext(), RegionNotificationDialogActivity.class);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("message", content.getDialogMessage());
        i.putExtra("url", content.getActionUrl());
        
        mContext.getApplicationContext().startActivity(i); 
    }
    
    /**
     * Shows a result dialog whose only extra is the given text; unlike dialog, it needs no
     * RegionNotificationContent.
     */
    public void addVisitPointResultDialog(String contentText) {
        Log.d(TAG, "addVisitPointResultDialog");

        Intent i = new Intent(mContext.getApplicationContext(), AddVisitPointDialogActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("message", contentText);
        
        mContext.getApplicationContext().startActivity(i); 
    }
}
