/*
 * Drives a home-screen widget with recording controls. updateViews builds the whole widget layout
 * from the current logging state and pushes it to every instance of this provider. It runs on each
 * system update and, while at least one widget exists, on location events at most every 10 s,
 * through a listener registered in onEnabled and removed in onDisabled. Each button gets a
 * PendingIntent from createPendingIntent: recording actions go as broadcasts to
 * TaskIntentReceiver, and other codes open the map activity.
 */
package com.obdera.oruxmaps.actividades;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.TrackLogger;

public class Widget extends AppWidgetProvider {
    /**
     * Time in ms of the last refresh triggered by a location event; it starts at 0, so the first
     * event always refreshes.
     */
    public static long lastUpdate;

    // Static: the system makes a new provider for each broadcast, so the listener added in
    // onEnabled must be the same object onDisabled removes.
    public static final LocationListener2 listener = new LocationListener2() {
        @Override
        public void onEvent(final LocationEvent event) {
            long now = System.currentTimeMillis();
            // refresh the widget at most every 10 seconds
            if ((now - lastUpdate) > 10000L) {
                // Uses the application context, since the listener has none of its own. lastUpdate
                // is set only after a refresh, so skipped events do not move the window forward.
                updateViews(Aplicacion.instance);
                lastUpdate = now;
            }
        }
    };


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Called when the last widget instance is removed, so location events stop refreshing it.
        Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, listener);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Called when the first widget instance is added; from then on, location events refresh
        // it.
        Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Codes "1" to "5" map to the start, new segment, continue, stop and new waypoint actions
     * broadcast to TaskIntentReceiver. Any other code, such as the "6" used by updateViews, opens
     * ActivityMap2.
     */
    public static PendingIntent createPendingIntent(Context context, String action) {
        Intent intent;
        if ("1".equals(action)) {
            intent = new Intent(TaskIntentReceiver.ACTION_START_RECORDING);
        } else if ("2".equals(action)) {
            intent = new Intent(TaskIntentReceiver.ACTION_NEW_SEGMENT);
        } else if ("3".equals(action)) {
            intent = new Intent(TaskIntentReceiver.ACTION_CONTINUE_RECORDING);
        } else if ("4".equals(action)) {
            intent = new Intent(TaskIntentReceiver.ACTION_STOP_RECORDING);
        } else if ("5".equals(action)) {
            intent = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
        } else {
            intent = new Intent(Aplicacion.instance,ActivityMap2.class);
            // All these PendingIntents share request code 0. They stay distinct because their
            // intents differ in action or target component, and FLAG_UPDATE_CURRENT updates a
            // matching one in place.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The explicit class sends the broadcast to TaskIntentReceiver alone.
        intent.setClass(Aplicacion.instance,TaskIntentReceiver.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given ids are not used, because pushUpdate updates every instance at once.
        updateViews(context);
    }

    /**
     * When not recording, continue and new segment are live only if a track exists, and only
     * record is clickable otherwise. When recording, stop, waypoint and new segment are live, and
     * distance and elapsed time are shown.
     */
    public static void updateViews(Context context) {
        // Rebuilt from scratch on each call, and updateAppWidget replaces the previous layout, so
        // a view that gets no click intent here has none.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (!Aplicacion.instance.settings.loggingActive) {
            if (TrackLogger.getInstance().hasTrack()) {
                updateViews.setImageViewResource(R.id.imageView6, R.drawable.botonw_continuar_on);
                PendingIntent resume = createPendingIntent(context, "3");
                if (resume != null) {
                    updateViews.setOnClickPendingIntent(R.id.imageView6, resume);
                }
                updateViews.setImageViewResource(R.id.imageView5, R.drawable.botonw_new_seg_on);
                PendingIntent seg = createPendingIntent(context, "2");
                if (seg != null) {
                    updateViews.setOnClickPendingIntent(R.id.imageView5, seg);
                }
            } else {
                updateViews.setImageViewResource(R.id.imageView6, R.drawable.botonw_continuar_off);
                updateViews.setImageViewResource(R.id.imageView5, R.drawable.botonw_new_seg_off);
            }
            // The waypoint button shows its off image and gets no click intent while not
            // recording.
            updateViews.setImageViewResource(R.id.imageView3, R.drawable.botonw_new_wpt_off);
            updateViews.setImageViewResource(R.id.imageView1, R.drawable.botonw_grabar_on);
            PendingIntent rec = createPendingIntent(context, "1");
            if (rec != null) {
                updateViews.setOnClickPendingIntent(R.id.imageView1, rec);
            }
            // Distance and time stay hidden until recording starts.
            updateViews.setViewVisibility(R.id.tv_1, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.tv_2, View.INVISIBLE);
        } else {
            updateViews.setImageViewResource(R.id.imageView1, R.drawable.botonw_grabar_off);
            PendingIntent stop = createPendingIntent(context, "4");
            if (stop != null) {
                updateViews.setOnClickPendingIntent(R.id.imageView1, stop);
            }
            updateViews.setImageViewResource(R.id.imageView3, R.drawable.botonw_new_wpt_on);
            PendingIntent wpt = createPendingIntent(context, "5");
            if (wpt != null) {
                updateViews.setOnClickPendingIntent(R.id.imageView3, wpt);
            }
            updateViews.setImageViewResource(R.id.imageView5, R.drawable.botonw_new_seg_on);
            PendingIntent seg = createPendingIntent(context, "2");
            if (seg != null) {
                updateViews.setOnClickPendingIntent(R.id.imageView5, seg);
            }
            updateViews.setImageViewResource(R.id.imageView6, R.drawable.botonw_continuar_off);
            updateViews.setViewVisibility(R.id.tv_1, View.VISIBLE);
            updateViews.setViewVisibility(R.id.tv_2, View.VISIBLE);
            // Texts are the logger's distance and elapsed cells as they stand now; they change
            // only when a location event or system update triggers another refresh.
            String distance = TrackLogger.getInstance().getDistanceCell().toString();
            String elapsed = TrackLogger.getInstance().getElapsedCell().toString();
            updateViews.setTextViewText(R.id.tv_1, distance);
            updateViews.setTextViewText(R.id.tv_2, elapsed);
        }
        // Code "6" falls through to the map activity, so imageView9, both texts and imageView4 all
        // open ActivityMap2.
        PendingIntent up = createPendingIntent(context, "6");
        if (up != null) {
            updateViews.setOnClickPendingIntent(R.id.imageView9, up);
            updateViews.setOnClickPendingIntent(R.id.tv_1, up);
            updateViews.setOnClickPendingIntent(R.id.tv_2, up);
            updateViews.setOnClickPendingIntent(R.id.imageView4, up);
        }
        pushUpdate(context, updateViews);
    }

    /**
     * Addresses the provider by ComponentName, so all of its widget instances get the same views;
     * a failure is only logged.
     */
    public static void pushUpdate(Context context, RemoteViews updateViews) {
        ComponentName watchWidget = new ComponentName(context, Widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try {
            manager.updateAppWidget(watchWidget, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder peekService(Context context, Intent service) {
        return super.peekService(context, service);
    }
}
