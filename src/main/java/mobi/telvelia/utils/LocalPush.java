/*
 * Both sets and answers its own alarm. schedule registers a broadcast PendingIntent that targets
 * this class with AlarmManager. onReceive then posts a single notification whose tap opens the
 * splash screen.
 */
package mobi.telvelia.utils;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import mobi.telvelia.R;
import mobi.telvelia.ui.view.TelveLiaSplash;
import unnamed.TelveLiaLog;

/**
 * Local reminders: schedule(context, seconds) sets an alarm that comes back here, and the alarm posts a
 * notification that opens the app.
 */
public class LocalPush extends BroadcastReceiver {
    private static final String TAG = "LocalPush";
    private static final String CHANNEL_ID = "local_push";

    /**
     * Schedules the reminder in delaySeconds. Each delay has its own alarm, so calling again with
     * the same delay moves that reminder later instead of adding one.
     */
    public static void schedule(Context context, int delaySeconds) {
        Intent intent = new Intent(context, LocalPush.class);
        // The delay doubles as the request code, and that is what keeps one pending alarm per
        // delay. FLAG_UPDATE_CURRENT reuses the matching PendingIntent instead of making a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, delaySeconds, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC counts in wall-clock time and does not wake the device, so an alarm that falls due
        // during sleep goes off at the next wake. The 1000L keeps the milliseconds in long
        // arithmetic.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelveLiaLog.info(TAG, "Show local push.");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so every alarm can do it;
            // from Android O a notification does not show without its channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent open = new Intent(context, TelveLiaSplash.class);
        // A receiver has no activity task of its own, so the activity needs a new task to start
        // from here.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.telvelia_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Có nhiều tin mới, mở ứng dụng để đọc ngay.")
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // The notification id is always 0, so a later reminder replaces the earlier notification
        // instead of adding a second one.
        notificationManager.notify(0, builder.build());
    }
}
