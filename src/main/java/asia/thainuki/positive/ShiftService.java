/*
 * Runs a foreground service with an ongoing, low-importance notification while a shift is open, so
 * the app keeps running in the background. Any start intent other than STOP_SHIFT posts the
 * notification through startForeground and returns START_STICKY. That includes the null intent the
 * system passes when it recreates a sticky service. STOP_SHIFT removes the notification, stops the
 * service and returns START_NOT_STICKY. shiftNotification creates the channel on Android 8.0 and
 * later and builds a notification whose tap reopens MainActivity.
 */
package asia.thainuki.positive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;

/**
 * Foreground-сервис на время смены: держит приложение живым в фоне.
 * KeepAlivePlugin.start присылает START_SHIFT, KeepAlivePlugin.stop — STOP_SHIFT.
 */
public class ShiftService extends Service {

    /**
     * Only this action is matched; START_SHIFT is never checked, so every other action starts the
     * shift.
     */
    private static final String STOP_SHIFT = "asia.thainuki.positive.STOP_SHIFT";

    // Свой канал и свой ID: не positive.orders и не 2, как у уведомлений о заказах.
    private static final String SHIFT_CHANNEL = "positive.shift";
    private static final int SHIFT_NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, and that case falls through to
        // startForeground.
        if (intent != null && STOP_SHIFT.equals(intent.getAction())) {
            // STOP_FOREGROUND_REMOVE takes the shift notification off the shade as well as leaving
            // the foreground state.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // START_SHIFT comes through startForegroundService, so startForeground must follow at once.
        startForeground(SHIFT_NOTIFICATION_ID, shiftNotification());
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private Notification shiftNotification() {
        // Notification channels exist only from API 26; below that the plain Builder is used
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                SHIFT_CHANNEL,
                "Смена",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Приложение работает в фоне, пока открыта смена");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT refreshes
        // any earlier intent held under request code 1.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            1,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, SHIFT_CHANNEL)
            : new Notification.Builder(this))
            .setContentTitle("Смена открыта")
            .setContentText("Заказы принимаются, пока смена не закрыта")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pending)
            .setOngoing(true)
            .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
