/*
 * Drives the KeepAlive plugin through the bridge and checks what it leaves on the Android side.
 * Robolectric records started services without running them. openShift therefore calls start,
 * takes the recorded intent and runs ShiftService with it by hand. The shift tests check the
 * foreground notification, its channel and its tap target, and the notification permission
 * request. They also check that the shift is kept apart from the order notification, which uses
 * channel positive.orders and ID 2. The order tests check notifyOrder and clearOrder on ID 2.
 */
package asia.thainuki.positive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowService;

/** Jobs 2 to 5; job 6 (available) is the start test's call. */
public class KeepAlivePluginTest extends BridgeTest {

    /**
     * Superclass fields are set first, so app is ready here. The tests read the notifications that
     * the service and the plugin post from this manager.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** KeepAlive.start through the bridge, then the host creating ShiftService from its intent. */
    private ServiceController<ShiftService> openShift() throws Exception {
        resolved("KeepAlive", "start", new JSONObject());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShiftService.class.getName(), started.getComponent().getClassName());
        assertEquals("asia.thainuki.positive.START_SHIFT", started.getAction());
        // create runs onCreate, then startCommand(0, 1) runs onStartCommand with no flags and
        // startId 1, which puts the service in the foreground.
        return Robolectric.buildService(ShiftService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startRunsTheShiftInTheForegroundAndAsksForNotifications() throws Exception {
        ShadowService shift = shadowOf(openShift().get());

        // POST_NOTIFICATIONS is not granted by default, so start asks for it with request code
        // 101.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        Notification note = shift.getLastForegroundNotification();
        assertFalse(shift.isForegroundStopped());
        // The foreground notification is actually posted under the ID passed to startForeground.
        assertNotNull(shadowOf(notifications).getNotification(shift.getLastForegroundNotificationId()));
        // If the shift shared ID 2 or the order channel, an order notification posted under ID 2
        // would replace it.
        assertNotEquals(2, shift.getLastForegroundNotificationId());
        assertNotEquals("positive.orders", note.getChannelId());
        assertNotNull(notifications.getNotificationChannel(note.getChannelId()));
        assertEquals(MainActivity.class.getName(),
            shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void startDoesNotAskForAGrantedPermission() throws Exception {
        // Once the permission is granted before start, the plugin makes no request at all.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        openShift();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void stopLeavesTheForegroundAndStopsTheService() throws Exception {
        ServiceController<ShiftService> controller = openShift();
        ShadowService shift = shadowOf(controller.get());

        // stop only sends STOP_SHIFT to the service. The test delivers that intent to the same
        // service instance with startId 2.
        resolved("KeepAlive", "stop", new JSONObject());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("asia.thainuki.positive.STOP_SHIFT", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shift.isForegroundStopped());
        assertTrue(shift.getNotificationShouldRemoved());
        assertTrue(shift.isStoppedBySelf());
        // Removing the foreground state with STOP_FOREGROUND_REMOVE cancels the shift
        // notification.
        assertNull(shadowOf(notifications).getNotification(shift.getLastForegroundNotificationId()));
    }

    @Test
    public void notifyOrderShowsTheOrderWithItsTextOrTheDefaults() throws Exception {
        resolved("KeepAlive", "notifyOrder", new JSONObject().put("title", "Заказ 17").put("body", "Пицца"));
        Notification note = shadowOf(notifications).getNotification(2);
        assertEquals("positive.orders", note.getChannelId());
        assertEquals("Заказ 17", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Пицца", note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        // Empty options fall back to the default title and text. The second call reuses ID 2 and
        // replaces the first notification.
        resolved("KeepAlive", "notifyOrder", new JSONObject());
        note = shadowOf(notifications).getNotification(2);
        assertEquals("Новый заказ", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Откройте панель заказов", note.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void clearOrderRemovesTheOrderNotification() throws Exception {
        resolved("KeepAlive", "notifyOrder", new JSONObject());
        // clearOrder cancels ID 2 and leaves nothing behind under that ID.
        resolved("KeepAlive", "clearOrder", new JSONObject());
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
