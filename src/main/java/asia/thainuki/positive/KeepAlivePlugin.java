/*
 * Lets the web layer control ShiftService, a service kept alive for a shift, and post or clear a
 * notification about a new order, through a Capacitor plugin named KeepAlive. start sends
 * ShiftService an intent with the START_SHIFT action, and stop sends one with STOP_SHIFT.
 * notifyOrder and clearOrder share one fixed notification id, so a new order notification replaces
 * the previous one and clearOrder removes whichever is showing. Every method resolves its call,
 * including notifyOrder when no NotificationManager is available.
 */
package asia.thainuki.positive;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Удержание приложения в фоне: запускает и останавливает foreground-сервис
 * ShiftService на время смены, показывает уведомления о новых заказах.
 */
@CapacitorPlugin(
    name = "KeepAlive",
    permissions = { @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }) }
)
public class KeepAlivePlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();

        // На Android 13+ запрашиваем разрешение на уведомления, если его ещё нет.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
            // The request is not awaited: the service start below runs straight away, whatever the
            // user answers, and the request code 101 is not read anywhere in this class.
            ActivityCompat.requestPermissions(
                getActivity(),
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                101
            );
        }

        Intent intent = new Intent(context, ShiftService.class);
        intent.setAction("asia.thainuki.positive.START_SHIFT");
        // On API 26 and later a service started this way must call startForeground soon after
        // starting, and older versions only support the plain startService path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        Intent intent = new Intent(context, ShiftService.class);
        intent.setAction("asia.thainuki.positive.STOP_SHIFT");
        // Stopping goes through startService rather than stopService, so STOP_SHIFT reaches the
        // service as a command like START_SHIFT did.
        context.startService(intent);
        call.resolve();
    }

    // Отдельный канал для уведомлений о заказах, не тот, что у foreground-сервиса.
    private static final String ORDER_CHANNEL = "positive.orders";
    // Posting again with the same id replaces the shown order notification instead of stacking a
    // second one, and clearOrder cancels by this id.
    private static final int ORDER_NOTIFICATION_ID = 2;

    /**
     * Уведомление о новом заказе; по нажатию открывает приложение.
     */
    @PluginMethod
    public void notifyOrder(PluginCall call) {
        String title = call.getString("title", "Новый заказ");
        String body = call.getString("body", "Откройте панель заказов");
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the call still resolves, so JavaScript sees success even
        // though nothing was shown.
        if (manager == null) {
            call.resolve();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                ORDER_CHANNEL,
                "Новые заказы",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Заказ с сайта, который ещё никто не принял");
            // The channel is created on every call, and creating it again leaves an existing
            // channel's importance as the user set it.
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(getContext(), MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings back a running MainActivity instead of
        // starting a second copy on top of it.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // notifications, and FLAG_IMMUTABLE is required on API 31 and later.
        PendingIntent pending = PendingIntent.getActivity(
            getContext(),
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // On API 26 and later, importance comes from the channel; older versions take
        // PRIORITY_HIGH from the builder instead. setAutoCancel removes the notification once it
        // is tapped.
        Notification note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(getContext(), ORDER_CHANNEL)
            : new Notification.Builder(getContext()).setPriority(Notification.PRIORITY_HIGH))
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build();
        manager.notify(ORDER_NOTIFICATION_ID, note);
        call.resolve();
    }

    @PluginMethod
    public void clearOrder(PluginCall call) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing does nothing, so this call can be repeated.
        if (manager != null) manager.cancel(ORDER_NOTIFICATION_ID);
        call.resolve();
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject result = new JSObject();
        // The value is constant, so a successful response only shows that the native method
        // answered.
        result.put("available", true);
        call.resolve(result);
    }
}
