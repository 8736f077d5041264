package com.obdera.oruxmaps.actividades;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.GpsLocationTracker;
import unnamed.hh2;
import unnamed.UpdateChecker;

/**
 * Job run for each alarm. It shows a notification while it builds a location query and hands it to
 * UpdateChecker.
 */
public class DriveJobIntent extends JobIntentService {


    public hh2.c notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to run the work again if it is stopped early.
        return true;
    }

    @Override
    public void onHandleWork(Intent intent) {
        updateForeground(false);
        GpsLocationTracker loc = GpsLocationTracker.getInstance();
        final String check = loc.buildQueryString();
        // No check is made when the tracker yields no query string.
        if (check != null) {
            UpdateChecker.checkUpdate(null, check);
        }
        updateForeground(true);
    }


    /**
     * A fixed id makes repeated startForeground calls replace one notification instead of adding
     * more.
     */
    private static final int APP_NOTIFICATION_ID = 29;
    private final static String CHANNEL_ID = "channel_06";

    public final hh2.c createNotification(int icon) {
        hh2.c builder = new hh2.c(this, CHANNEL_ID);
        builder.e(true);
        builder.q(icon);
        builder.l(true);
        builder.m(true);
        // Notification channels exist only from Android O. Creating an existing channel id again
        // is allowed.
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
            // The builder is created once and reused until updateForeground(true) clears it.
            if (notificationBuilder == null) {
                notificationBuilder = createNotification(R.drawable.ic_stat_notificacion);
                notificationBuilder.p(0, 0, true);
            }
            hh2.d style = new hh2.d();
            notificationBuilder.i(getString(R.string.working));
            notificationBuilder.h(getString(R.string.app_name));
            notificationBuilder.r(style);

            startForeground(APP_NOTIFICATION_ID, notificationBuilder.b());
        }
    }

    public static void enqueueWork(Intent work) {
        if (work != null)
            JobIntentService.enqueueWork(Aplicacion.instance, DriveJobIntent.class, 1009, work);
    }
}
