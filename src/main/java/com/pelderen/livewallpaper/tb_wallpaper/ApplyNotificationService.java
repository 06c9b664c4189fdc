/*
 * Work starts in onCreate, not in onStartCommand: creating the service schedules one Timer task a
 * minute later, and a start that reaches a service already running schedules nothing new. On the
 * timer's thread the task reads a shared-preference flag and the wallpaper state, posts the
 * notification only when both allow it, and then stops the service in every case. The
 * notification's tap goes to NotificationClickReceiver, which is given the analytics name and a
 * pending intent that opens MainActivity.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.pelderen.livewallpaper.analytics.Analytics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Apply the wallpaper reminder notification, started when the app pauses while the wallpaper is
 * not applied
 */
public class ApplyNotificationService extends Service {
    /**
     * Set in onCreate before the task is scheduled, then read on the timer thread.
     */
    private Context context;
    private Timer timer;

    private static final String NOTIFICATION_ANALYTICS_NAME = "Apply";
    /**
     * Used as the notification id and as the request code of both pending intents, so a newer
     * reminder replaces the one already shown.
     */
    private static final int NOTIFICATION_ID = 0xA9917;
    /**
     * Counted from the service's creation, not from the latest start.
     */
    public static final long DELAY_MILLIS = 60 * 1000; // 1 minute

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does no work of its own; repeated starts while the service lives just return here.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        startService();
    }

    private void startService() {
        // The task runs on this Timer's own background thread, not on the main thread.
        timer = new Timer();
        timer.schedule(new applyTask(), DELAY_MILLIS);
    }

    public void stopService() {
        // Called from inside the task: cancelling the Timer there lets the running task finish and
        // drops nothing that is still due.
        timer.purge();
        timer.cancel();
        stopSelf();
    }

    private class applyTask extends TimerTask {
        public void run() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Nothing to remind of when the user came back meanwhile or has applied it.
            if (!sp.getBoolean("com.timmy.IS_BACK_IN_APP", false) && !UiUtils.isWallpaperApplied(context)) {
                showApplyNotification();
            }
            // Runs whether or not the reminder was shown, so each creation gives at most one
            // reminder.
            stopService();
        }

        private void showApplyNotification() {
            Intent open = new Intent(context, MainActivity.class);
            // NEW_TASK because the start comes from outside an activity; CLEAR_TOP reuses a
            // MainActivity already on the stack.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this code, so its
            // extras are always the fresh ones.
            PendingIntent openApp = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent click = new Intent(context, NotificationClickReceiver.class);
            click.putExtra(NotificationClickReceiver.EXTRA_NOTIFICATION_NAME, NOTIFICATION_ANALYTICS_NAME);
            // The pending intent that opens the app travels as an extra, for the receiver to use
            // once it handles the tap.
            click.putExtra(NotificationClickReceiver.EXTRA_PENDING_INTENT, openApp);

            // Its own request code, so the rate reminder's broadcast is not replaced.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, click,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_apply_message))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // setAutoCancel above removes the notification when it is tapped.
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

            Analytics.tagEvent(Analytics.Event.SHOW_NOTIFICATION,
                    new Analytics.ParamValue(Analytics.Param.NAME, NOTIFICATION_ANALYTICS_NAME));

            UiUtils.setShowApplyWallpaperNotification(context);
        }
    }
}
