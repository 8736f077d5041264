/*
 * Background job that builds a query string from GpsLocationTracker and, when one is returned,
 * runs an update check with it. During the work the service runs in the foreground:
 * updateForeground(false) shows an ongoing notification with an indeterminate progress bar, and
 * updateForeground(true) removes it. notificationBuilder is kept between those two calls and
 * cleared on stop, so the next run builds a fresh one. enqueueWork is the entry point for callers.
 */
package com.obdera.oruxmaps.actividades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.GpsLocationTracker;
import unnamed.UpdateChecker;

public class DriveJobIntent extends JobIntentService {


    public NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule work that is stopped before it
        // finishes.
        return true;
    }

    @Override
    public void onHandleWork(Intent intent) {
        updateForeground(false);
        GpsLocationTracker loc = GpsLocationTracker.getInstance();
        // A null query string skips the update check, but the notification is still removed.
        final String check = loc.buildQueryString();
        if (check != null) {
            UpdateChecker.checkUpdate(null, check);
        }
        updateForeground(true);
    }


    private static final int APP_NOTIFICATION_ID = 29;
    private final static String CHANNEL_ID = "channel_06";

    /**
     * On Android O and later a notification needs a channel, so the silent default-importance
     * channel is registered before the builder is used.
     */
    public final NotificationCompat.Builder createNotification(int icon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setAutoCancel(true);
        builder.setSmallIcon(icon);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.working));
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return builder;
    }

    public final void updateForeground(boolean stop) {
        if (stop) {
            stopForeground(true);
            notificationBuilder = null;
        } else {
            // The builder is created once per run and reused if this method is called again before
            // stopping.
            if (notificationBuilder == null) {
                notificationBuilder = createNotification(R.drawable.ic_stat_notificacion);
                notificationBuilder.setProgress(0, 0, true);
            }
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            notificationBuilder.setContentText(getString(R.string.working));
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setStyle(style);

            startForeground(APP_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * A null intent is ignored; all work shares the fixed job id 1009 for this service.
     */
    public static void enqueueWork(Intent work) {
        if (work != null)
            JobIntentService.enqueueWork(Aplicacion.instance, DriveJobIntent.class, 1009, work);
    }
}
