/*
 * Posts one rate-the-app notification two minutes after the service is created, then stops itself.
 * onCreate starts a Timer with a one-shot rateTask, which runs on the timer's thread. That task
 * builds the notification and tags an analytics event. It then records in preferences that the
 * rate notification was shown, and calls stopService. Tapping the notification sends a broadcast
 * to NotificationClickReceiver, carrying an analytics name and a PendingIntent that opens the
 * app's store page.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelderen.livewallpaper.analytics.Analytics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Rate the app reminder notification
 */
public class RateNotificationService extends Service {
    /**
     * Set in onCreate before the timer starts, so rateTask always sees it filled in.
     */
    private Context context;
    private Timer timer;

    private static final String NOTIFICATION_ANALYTICS_NAME = "Rate";
    /**
     * 2 × 60 × 1000 = 120000 ms.
     */
    public static final long DELAY_MILLIS = 2 * 60 * 1000; // 2 minutes

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed. Recreation runs
        // onCreate again, which schedules a fresh two-minute timer.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        startService();
    }

    private void startService() {
        timer = new Timer();
        // A one-shot schedule: the task runs once after DELAY_MILLIS and does not repeat.
        timer.schedule(new rateTask(), DELAY_MILLIS);
    }

    public void stopService() {
        // Runs on the timer's own thread from rateTask.run. cancel ends the timer once the current
        // task returns, and stopSelf then ends the service.
        timer.purge();
        timer.cancel();
        stopSelf();
    }

    private class rateTask extends TimerTask {
        public void run() {
            showRateNotification();
            stopService();
        }

        private void showRateNotification() {

            Intent click = new Intent(context, NotificationClickReceiver.class);
            click.putExtra(NotificationClickReceiver.EXTRA_NOTIFICATION_NAME, NOTIFICATION_ANALYTICS_NAME);
            click.putExtra(NotificationClickReceiver.EXTRA_PENDING_INTENT, buildMarketIntent());

            // FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with request code
            // 0, so the new extras are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, click, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_rate_message))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            Bitmap wallpaperPreviewBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_rate);
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle().bigPicture(wallpaperPreviewBitmap);

            notificationBuilder.setStyle(notiStyle);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The drawable id is used as the notification id, so posting again replaces the
            // earlier notification instead of adding one.
            notificationManager.notify(R.drawable.notification_rate, notificationBuilder.build());

            Analytics.tagEvent(Analytics.Event.SHOW_NOTIFICATION,
                    new Analytics.ParamValue(Analytics.Param.NAME, NOTIFICATION_ANALYTICS_NAME));

            // The flag is written after the notification is posted, and UiUtils.isRateNotification
            // reads it.
            UiUtils.setShowRateNotification(context);
        }

    }

    private int getNotificationIcon() {
        // On Lollipop and later the ic_thumb_up drawable is used. Older versions use the app's
        // mipmap icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_thumb_up : R.mipmap.icon;
    }

    /**
     * Uses the market: URI when at least one activity can handle it. Otherwise it uses the web
     * details page; both end in this app's package name.
     */
    private PendingIntent buildMarketIntent() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
        List<ResolveInfo> otherApps = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

        if (otherApps == null || otherApps.isEmpty()) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName()));
        }

        // Its request code matches the notification id and differs from the broadcast's 0, so the
        // two PendingIntents do not replace each other.
        return PendingIntent.getActivity(context, R.drawable.notification_rate, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

}
