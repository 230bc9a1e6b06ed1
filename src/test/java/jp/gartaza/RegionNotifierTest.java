/*
 * Exercises the beacon and region notification flow. BeaconController must start
 * BeaconMonitoringService only when every condition holds. RegionNotifier must post a status-bar
 * notification whose tap opens Splash at the content's URL, and must start the news and
 * visit-point dialog activities. RegionNotificationContent must pick the screen, URL, messages and
 * hash code from its constructor values. The dialog tests build activities from the intents
 * RegionNotifier started and press their buttons through showDialog.
 */
package jp.gartaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegionNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test below shows this content maps to NewsList, so NEWS_URL has memberId=3 and no news
     * ID, shop or coordinates.
     */
    private final RegionNotificationContent news = new RegionNotificationContent(7, null, 3, 0, 1, null, null);
    private static final String NEWS_URL = "https://brand-app.example/myPoint/news/viewNewsList?memberId=3&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5";

    @Test
    public void beaconServiceStartsOnlyWhenEveryCheckHolds() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // beaconFunctionSetting is still unset, so nothing starts even though Bluetooth LE is
        // present and on.
        BeaconController.startMonitoring();
        assertNull(shadowOf(app).getNextStartedService());

        sp.edit().putBoolean("beaconFunctionSetting", true).commit();
        BeaconController.startMonitoring();
        // pref_beacon_switch has not been set yet, so a missing switch does not block the start.
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The next three calls each break exactly one condition: switch off, then Bluetooth off,
        // then no LE feature. The null check after them proves none of the three started the
        // service.
        sp.edit().putBoolean("pref_beacon_switch", false).commit();
        BeaconController.startMonitoring();
        sp.edit().putBoolean("pref_beacon_switch", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BeaconController.startMonitoring();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BeaconController.startMonitoring();
        assertNull(shadowOf(app).getNextStartedService());

        // The service started earlier is the one stopped.
        BeaconController.stopMonitoring();
        assertEquals(BeaconMonitoringService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void statusBarNotificationOpensSplashAtActionUrl() {
        // The notification ID is the content's hashCode, so the lookup below uses the same value.
        new RegionNotifier(app).statusBar(news);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(news.hashCode());
        assertEquals("Gartaza", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("お知らせがあります。", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());

        // The tap intent targets Splash. Starting Splash with it loads NEWS_URL, so the URL
        // arrives as the url extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        assertEquals(NEWS_URL, shadowOf(Flows.webView(Flows.start(tap))).getLastLoadedUrl());
    }

    @Test
    public void dialogOpensSplashOrCloses() {
        new RegionNotifier(app).dialog(news);
        // This one intent is reused below to build two separate dialog activities, one for each
        // button.
        Intent started = shadowOf(app).getNextStartedActivity();

        // The dialog message is the status message plus a line asking whether to check the news.
        Activity accepted = showDialog(RegionNotificationDialogActivity.class, started, "お知らせがあります。\nお知らせを確認しますか？", DialogInterface.BUTTON_POSITIVE);
        Intent splash = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(NEWS_URL, splash.getStringExtra("url"));
        assertTrue(accepted.isFinishing());

        // Passing null skips the message check. The close button must finish the activity without
        // starting Splash.
        Activity declined = showDialog(RegionNotificationDialogActivity.class, started, null, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertTrue(declined.isFinishing());
    }

    @Test
    public void visitPointDialogShowsResultAndCloses() {
        // The text passed in must appear unchanged as the dialog message.
        new RegionNotifier(app).addVisitPointResultDialog("来店ポイントを付与しました。");
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity activity = showDialog(AddVisitPointDialogActivity.class, started, "来店ポイントを付与しました。", DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds the activity from the captured intent and takes the dialog it showed. It then checks
     * the message when one is given, clicks the button and idles the main looper so the click's
     * work runs before the caller inspects the activity.
     */
    private Activity showDialog(Class<? extends Activity> type, Intent intent, String message, int button) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null) {
            assertEquals(message, shadowOf(dialog).getMessage());
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void contentPicksScreenAndUrlFromIds() {
        // Shop 7, member 3, ID 11 and kind 2 with coordinates give the coupon detail screen, whose
        // URL has eventId=11 followed by latitude and longitude.
        RegionNotificationContent couponDetail = new RegionNotificationContent(7, 2, 3, 11, 2, 35.5, 139.25);
        assertEquals(RegionNotificationContent.ActionType.CouponDetail, couponDetail.getActionType());
        assertEquals("https://brand-app.example/myPoint/couponDetail/viewCouponDetail?shopId=7&memberId=3&eventId=11"
                + "&latitude=35.5&longitude=139.25&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5", couponDetail.getActionUrl());
        assertEquals("クーポンがあります。", couponDetail.getStatusMessage());

        // With the fourth value 0 the coupon list is chosen, and its URL has no eventId.
        RegionNotificationContent couponList = new RegionNotificationContent(7, null, 3, 0, 2, 35.5, 139.25);
        assertEquals("https://brand-app.example/myPoint/couponList/viewCouponList?shopId=7&memberId=3"
                + "&latitude=35.5&longitude=139.25&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5", couponList.getActionUrl());
        // Like the news case, the dialog message is the status message plus a confirmation
        // question.
        assertEquals("クーポンがあります。\nクーポンを確認しますか？", couponList.getDialogMessage());

        // With no shop and no coordinates, those parameters are left out of the URL entirely.
        RegionNotificationContent newsDetail = new RegionNotificationContent(null, null, 3, 9, 1, null, null);
        assertEquals("https://brand-app.example/myPoint/news/viewNewsDetail?newsId=9&memberId=3"
                + "&t=APP_TOKEN_PLACEHOLDER&multiBrandAppId=5", newsDetail.getActionUrl());
        assertEquals(RegionNotificationContent.ActionType.NewsList, news.getActionType());
        // Member 3, ID 3 and kind 1 give 3 ^ 3 ^ 1 = 1, so the null shop and coordinates add
        // nothing to the hash.
        assertEquals(3 ^ 3 ^ 1, new RegionNotificationContent(null, null, 3, 3, 1, null, null).hashCode());

        try {
            // Kind 3 matches no screen, so getActionUrl throws a RuntimeException with the message
            // checked below.
            new RegionNotificationContent(7, null, 3, 0, 3, null, null).getActionUrl();
            fail();
        } catch (RuntimeException e) {
            assertEquals("can not determined type", e.getMessage());
        }
    }
}
