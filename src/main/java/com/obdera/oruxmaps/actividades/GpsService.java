/*
 * Keeps location tracking alive in the background as a foreground service with an ongoing
 * notification. When fuseGps is set and Play services exist, it requests fused location updates
 * and passes each latest fix to GpsLocationTracker, and it re-issues that request whenever the
 * app's notifier reports a new minimum time. timerListener renews a partial wake lock once more
 * than alarmInterval has passed since the last renewal. It is called on location events, fused
 * results, alarm broadcasts and forceTimerUpdate. onStartCommand starts the updates, the wake lock
 * and the alarm, and onDestroy undoes them and saves a track that is being recorded. When
 * Aplicacion.instance is null, the service only holds a legacy track logger handed to it.
 */
package com.obdera.oruxmaps.actividades;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.GpsLocationTracker;
import unnamed.MinTimeEvent;
import android.support.v4.app.NotificationCompat;
import unnamed.Track;
import unnamed.TrackLogger;
import unnamed.LocationEvent;
import unnamed.LocationListener2;
import unnamed.MinTimeListener;

/**
 * Servicio encargado de administrar el gps
 */
public class GpsService extends Service {

    /**
     * onCreate, onStartCommand and onDestroy return early when this is null, so the rest of the
     * service is only reached with a live application object.
     */
    private Aplicacion app;

    /**
     * Created only when Play services are present; requestLocationUpdates and
     * removeLocationUpdates repeat the hasPlayServices check before using it.
     */
    private FusedLocationProviderClient fusedClient;

    private final IBinder binder = new LocalBinder();
    private PowerManager.WakeLock wakeLock;
    /**
     * Guards wakeLock so that acquireWakeLock and releaseWakeLock never swap and release it at the
     * same time.
     */
    private final Object lock = new Object();

    /**
     * Wall-clock time of the last acquireWakeLock; timerListener compares the time since then with
     * alarmInterval to decide when to renew.
     */
    private long lastWakeTime;
    private LocationCallback locationCallback;
    private TrackLogger trackerManager;

    /**
     * 1 * 60 * 1000 * 4 = 240000 ms. It is the alarm period and the renewal threshold, and times
     * four (960000 ms) it is the timeout of a fused-mode wake lock.
     */
    static private long alarmInterval = 1 * 60 * 1000 * 4;
    /**
     * Non-null only between the alarm branch of scheduleAlarm and cancelAlarm; while set,
     * timerReceiver is also registered.
     */
    private PendingIntent alarmIntent;

    /**
     * Creates a fresh lock and acquires it before releasing the old one, so no moment passes with
     * no lock held. The new lock is not reference counted, so one release frees it however often
     * acquire ran.
     */
    private void acquireWakeLock() {
        // delete old wakelock
        lastWakeTime = System.currentTimeMillis(); // wake up!!!!!
        PowerManager.WakeLock oldwl;
        synchronized (lock) {
            oldwl = wakeLock;
            wakeLock = null;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                if (app.settings.serviceWakeLock || app.settings.fuseGps) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                } else {
                    // The tag uses the last three digits of the millisecond time, e.g. a time
                    // ending in 123456 gives wakeLockCPU_456.
                    String wakeLockTag = "wakeLockCPU_" + (int) (lastWakeTime % 1000);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                }
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null) {
                if (app.settings.fuseGps) {
                    // With fuseGps the lock expires after 960000 ms unless it is renewed;
                    // otherwise it stays held until releaseWakeLock in onDestroy.
                    wakeLock.acquire(alarmInterval * 4);
                } else {
                    wakeLock.acquire();
                }
            }
            if (oldwl != null) {
                if (oldwl.isHeld()) {
                    oldwl.release();
                }
            }
        }
    }

    /**
     * Intervals below one second are raised to 1000 ms, and the fastest interval is half the
     * interval: 5000 gives 5000 and 2500, and 300 gives 1000 and 500.
     */
    private LocationRequest createLocationRequest(long minTime) {
        // Para espaciar en el tiempo
        final long timeout = (minTime < 1000) ? 1000 : minTime;
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(timeout);
        mLocationRequest.setFastestInterval(timeout / 2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }


    @SuppressWarnings("JavaDoc")
    private boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    if (service.foreground) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * While logging is active, the notification carries three broadcast actions to
     * TaskIntentReceiver: stop recording, add a waypoint and start a new segment.
     */
    private Notification buildNotification() {
        final String channelId = "channel_02";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notificacion);
        if (app.settings.loggingActive) {
            builder.setContentTitle(getText(R.string.msg_logging));
            builder.setTicker(getText(R.string.msg_logging));
            PendingIntent pi;
            Intent stopIntent = new Intent(TaskIntentReceiver.ACTION_STOP_RECORDING);
            stopIntent.setClass(this, TaskIntentReceiver.class);
            // All three actions use request code 0 but differ in intent action, so each gets its
            // own PendingIntent, and FLAG_UPDATE_CURRENT refreshes an existing one instead of
            // making another.
            pi = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, getString(R.string.qa_trk_stp0), pi);
            Intent waypointIntent = new Intent(TaskIntentReceiver.ACTION_NEW_WAYPOINT);
            waypointIntent.setClass(this, TaskIntentReceiver.class);
            pi = PendingIntent.getBroadcast(this, 0, waypointIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, getString(R.string.qa_wpt_create0), pi);
            Intent segmentIntent = new Intent(TaskIntentReceiver.ACTION_NEW_SEGMENT);
            segmentIntent.setClass(this, TaskIntentReceiver.class);
            pi = PendingIntent.getBroadcast(this, 0, segmentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, getString(R.string.qa_new_lap0), pi);

        } else {
            builder.setContentTitle(getText(R.string.msg_tracking));
            builder.setTicker(getText(R.string.msg_tracking));
        }
        builder.setContentText(getText(R.string.msg_tracking2));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setShowWhen(true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setWhen(System.currentTimeMillis());
        if (app.settings.led) {
            builder.setLights(-1722690, 300, 5000);
        }

        Intent notifIntent = new Intent(this, ActivityMap2.class);
        Notification n = builder.setContentIntent(PendingIntent.getActivity(this, 0, notifIntent, 0)).build();

        // Channel new from API26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs its channel, which is created here after
            // building. The sound is set to null so the channel stays silent, and creating an
            // existing id again only updates its name and description.
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.msg_tracking2));
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        return n;
    }


    /**
     * Releases the lock if it is held but keeps the reference, so a later acquireWakeLock still
     * finds it as the old lock.
     */
    private void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Creamos una recepcion para el identificador de barrido para activar GPS
     */
    private final LocationListener2 timerListener = new LocationListener2() {
        @Override
        public void onEvent(LocationEvent t) {
            // Only in fuseGps mode and while the tracker runs, the lock is renewed once more than
            // 240000 ms have passed. For example, a renewal at t and an event at t+250000 trigger
            // it, and acquireWakeLock then resets lastWakeTime. The event argument is ignored, so
            // callers pass null.
            long actual = System.currentTimeMillis();
            if (app.settings.fuseGps) {
                if (actual - lastWakeTime > alarmInterval && GpsLocationTracker.getInstance().isRunning()) {
                    acquireWakeLock();
                }
            }
        }
    };

    /**
     * Runs the renewal check at once and schedules the next TestJobService job, but only while the
     * tracker runs.
     */
    public void forceTimerUpdate() {
        if(GpsLocationTracker.getInstance().isRunning()) {
            timerListener.onEvent(null);
            TestJobService.scheduleJob(this);
        }
    }

    /**
     * In fuseGps mode, a minimum-time change re-issues the fused request with the new interval;
     * requestLocationUpdates removes the previous request first.
     */
    private final MinTimeListener locationListener = new MinTimeListener() {
        @Override
        public void onMinTimeChanged(MinTimeEvent t) {
            // Reset when de service is on
            if(app.settings.fuseGps){
                LocationRequest mLocationRequest = createLocationRequest(t.minTime);
                requestLocationUpdates(mLocationRequest);
            }
        }
    };

    // Alarma para GPS apagados cuando el servicio imita a la app para activar y desactivar ciclicamente
    // Si es android 7 o posterior se utiliza jobs
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Once the tracker has stopped, the alarm cancels itself and unregisters this
            // receiver.
            if (GpsLocationTracker.getInstance().isRunning()) {
                timerListener.onEvent(null);
            } else {
                cancelAlarm();
            }
        }
    };


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (app == null) return START_STICKY; // the older program: see onCreate
        // onCreate has already entered the foreground, so a later start only re-posts notification
        // 444 and its title and actions follow the current loggingActive setting.
        if (!isServiceRunningInForeground(this, GpsService.class)) startForeground(444, buildNotification());
        else NotificationManagerCompat.from(this).notify(444, buildNotification());
        if (app.settings.fuseGps) {
            long minTime2 = 1000;
            // A null intent, as on a sticky restart, keeps the 1000 ms default, and a missing
            // extra also yields 1000.
            if (intent != null) {
                minTime2 = intent.getLongExtra("minTime", 1000);
            }
            LocationRequest mLocationRequest = createLocationRequest(minTime2);
            requestLocationUpdates(mLocationRequest);
        }
        // Both run on every start; each replaces any earlier lock, alarm or job instead of
        // stacking another.
        acquireWakeLock();
        scheduleAlarm();
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (app == null) return; // the older program: see onCreate

        app.initNotifier.unregister(LocationEvent.TYPE, timerListener);
        app.initNotifier.unregister(MinTimeEvent.TYPE, locationListener);
        // Teardown order: foreground, fused updates, a save of the track when logging is active,
        // the wake lock, then the alarm or job.
        stopForeground(true);
        removeLocationUpdates();
        Track trk = trackerManager.getTrackSessionInstance();// Track
        if (app.settings.loggingActive) {
            trk.updateAsync(null, false);
        }
        releaseWakeLock();
        cancelAlarm();
    }

    @Override
    public void onCreate() {
        app = Aplicacion.instance;
        // Under the older program (AppStatus, no Aplicacion) the service only keeps the old map's
        // track logger (activaLogging below); that logger reads the GPS itself.
        if (app == null) {
            super.onCreate();
            return;
        }
        trackerManager = TrackLogger.getInstance();
        // Without Play services, fusedClient and locationCallback stay null, and the request and
        // remove helpers skip them by the same check.
        if (app.hasPlayServices()) {
            fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult mLocationResult) {
                    super.onLocationResult(mLocationResult);

                    // Results are ignored until the application reaches INICIADA. If fuseGps was
                    // turned off meanwhile, the callback unregisters itself instead of forwarding.
                    if (app.getState() == Aplicacion.InitState.INICIADA) {
                        if (app.settings.fuseGps) {
                            // Each fused result counts as a renewal tick, before the null check,
                            // so the wake lock is kept up even when a result carries no location.
                            timerListener.onEvent(null);
                            if (mLocationResult == null) {
                                return;
                            }
                            Location mCurrentLocation = mLocationResult.getLastLocation();
                            if (mCurrentLocation != null) {
                                GpsLocationTracker.getInstance().handleLocation(mCurrentLocation);
                            }
                        } else {
                            removeLocationUpdates();
                        }
                    }
                }
            };
        }
        // The foreground is entered at creation, before onStartCommand. The two listeners
        // registered next are unregistered in onDestroy.
        startForeground(444, buildNotification());
        app.initNotifier.register(MinTimeEvent.TYPE, locationListener);
        app.initNotifier.register(LocationEvent.TYPE, timerListener);

        super.onCreate();
    }


    /**
     * Lets clients bound in the same process reach this instance, e.g. to call forceTimerUpdate or
     * the legacy logger methods.
     */
    public class LocalBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

//------------- MANEJO DE GPS ----------------------------

    private void requestLocationUpdates(LocationRequest mLocationRequestHighAccuracy) {
        // Removing first keeps the callback registered with only the newest request. A
        // SecurityException, as when location permission is missing, is swallowed and leaves no
        // updates running.
        removeLocationUpdates();
        if (app.hasPlayServices()) {
            try {
                // Results arrive on the looper of the thread that makes this call.
                fusedClient.requestLocationUpdates(mLocationRequestHighAccuracy,
                        locationCallback, Looper.myLooper());
            } catch (SecurityException unlikely) {
            }
        }
    }

    private void removeLocationUpdates() {
        if (app.hasPlayServices()) {
            try {
                fusedClient.removeLocationUpdates(locationCallback);
            } catch (SecurityException unlikely) {
            }
        }
    }

//------------- MANEJO DE WAKELOCK Y ALARMA ----------------------------

    private void scheduleAlarm() {
        // Schedule alarm
        if (app.settings.fuseGps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On Android 7 and later in fuseGps mode, a TestJobService job takes the place of the
            // alarm, and any earlier job is cancelled before the new one is scheduled.
            TestJobService.cancelJob(this);
            TestJobService.scheduleJob(this);
        } else {
            // cancelAlarm unregisters the receiver when an alarm was set, so the registration
            // below never doubles it.
            cancelAlarm();
            IntentFilter timerFilter = new IntentFilter("com.obdera.oruxmaps.TIMER");
            registerReceiver(timerReceiver, timerFilter);
            Log.d("om-->", "register Intent");
            // FLAG_CANCEL_CURRENT drops any pending intent with request code 1001 before this one
            // is created.
            alarmIntent = PendingIntent.getBroadcast(this, 1001, new Intent("com.obdera.oruxmaps.TIMER"), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Wakes the device every 240000 ms of elapsed time, even from sleep; the first
                // alarm fires 240000 ms from now.
                am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + alarmInterval, alarmInterval, alarmIntent);
            }
        }
    }

    private void cancelAlarm() {
        if (app.settings.fuseGps && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TestJobService.cancelJob(this);
        }
        // Only an alarm set by scheduleAlarm is cancelled here, and the receiver is unregistered
        // only in that case, which matches where it was registered.
        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(alarmIntent);
            }
            unregisterReceiver(timerReceiver);
            Log.d("om-->", "unregister Intent");
            alarmIntent = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied only when the application object exists; under the older program
        // the base context is used as it is.
        super.attachBaseContext(Aplicacion.instance != null ? Aplicacion.applyLocale(newBase) : newBase);
    }

//------------- THE OLDER MAP ----------------------------

    /**
     * The older map (ActivityMap) records with its own track logger, already started when it is
     * handed here; the service keeps it while the map is closed and gives it back on return.
     */
    private com.obdera.oruxmaps.mapas.TrackLogger legacyLogger;

    /**
     * Stores the logger so that getGpsCoord can hand it back; it is null until this is called and
     * again after desactivaLogging.
     */
    public void activaLogging(com.obdera.oruxmaps.mapas.TrackLogger logger, boolean gpsExterno, long autoTime,
            float autoDist) {
        legacyLogger = logger;
    }

    public com.obdera.oruxmaps.mapas.TrackLogger getGpsCoord() {
        return legacyLogger;
    }

    public void desactivaLogging() {
        legacyLogger = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder.
        return binder;
    }

}
