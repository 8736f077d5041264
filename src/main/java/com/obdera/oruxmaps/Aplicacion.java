/*
 * Holds process-wide state for the app: settings, shared singletons, a thread pool, a main-thread
 * handler and the signed-in profile. Startup runs in order: attachBaseContext applies the chosen
 * locale, onCreate loads app info and the profile and optionally checks the license and connects
 * billing, then startInitialization runs staged setup on the executor. Each stage posts a
 * ProgressEvent on initNotifier, and state moves to INICIADA only at the end. Toasts are routed to
 * the main thread and spaced at least 3 seconds apart, and widget refreshes at least 10 seconds
 * apart unless forced.
 */
package com.obdera.oruxmaps;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivitySOS;
import com.obdera.oruxmaps.actividades.Widget;
import com.obdera.oruxmaps.servicios.GestorServicios;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.free.garminimg.GarminContext;

import unnamed.AlarmEvent;
import unnamed.AlarmListener;
import unnamed.AppContextHolder;
import unnamed.AppSettings;
import unnamed.BuildFlags;
import unnamed.ContextBootstrap;
import unnamed.DashboardModel;
import unnamed.EventBus;
import unnamed.FileUtils;
import unnamed.ImageCache;
import unnamed.InitNotifier;
import unnamed.InstallationId;
import unnamed.LicenseChecker;
import unnamed.LoginController;
import unnamed.MapDataManager;
import unnamed.MapRepository;
import unnamed.MapSourceRegistry;
import unnamed.MultitrackUser;
import unnamed.PreferenceProfiles;
import unnamed.ProgressEvent;
import unnamed.PurchaseHistory;
import unnamed.ReportManager;
import unnamed.ServiceManager;
import unnamed.BackgroundTask;
import unnamed.TextHelper;
import unnamed.Toast2;
import unnamed.Waypoint3;

public class Aplicacion extends Application {

    /**
     * Shared mutable settings: loadAppInfo fills version, density and first-run fields,
     * startInitialization reads firstTime, and applyLocale reads localeOverride.
     */
    public final AppSettings settings = new AppSettings();

    /**
     * Assigned in the constructor and again in attachBaseContext; applyLocale dereferences it, so
     * it must be set before the locale is applied.
     */
    public static Aplicacion instance;

    public final MapRepository mapManager = MapRepository.getInstance();
    public final MapSourceRegistry storageManager = MapSourceRegistry.getInstance();

    public AppContextHolder contextHolder;
    public MultitrackUser profile;
    public String deviceId;
    /**
     * Created lazily by getGarminContext, which onCreate calls early so the field is filled before
     * later setup.
     */
    public GarminContext garminContext;
    /**
     * Filled on an executor thread by startInitialization; stays null until that stage runs, and
     * also if MapDataManager.getInstance throws.
     */
    public MapDataManager elevationData;

    // Campos para facturación
    public PurchaseHistory billingClient;
    /**
     * Set true by the billing listener on the first purchase update; startInitialization polls it
     * for up to 8 seconds before finishing.
     */
    public boolean billingReady;

    //multihilo
    final public ExecutorService executor;

    public final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Carries ProgressEvents during startup, ending with one whose text is empty; onCreate also
     * registers eventListener on it for alarm events.
     */
    public final EventBus initNotifier = new InitNotifier();

    public final ServiceManager services = new ServiceManager();
    private final GestorServicios gestorServicios = new GestorServicios();
    public final DashboardModel prefsHelper = new DashboardModel();
    public final ReportManager reportManager = ReportManager.getInstance();

    public TextHelper cache;

    public boolean playServicesAvailable;

    /**
     * Returns at once; advertisingId keeps its empty value until the background lookup finishes.
     */
    public void loadDeviceIdAsync() {
        executor.submit(this::loadAdvertisingId);
    }

    /**
     * The lookup blocks, so it runs on the executor; the result is prefixed "A" for an advertising
     * id or "S" for the installation id fallback, and any exception leaves advertisingId
     * unchanged.
     */
    private void loadAdvertisingId() {
        try {
            // Try GAID via GMS
            String gaid = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
            if (gaid != null && !gaid.isEmpty())
                advertisingId = "A" + gaid;
            else
                advertisingId = "S" + getInstallId();
        } catch (Exception ex) {
        }
    }

    /**
     * Built by the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the application; runOnUiThread, runDelayed and showToast post through it.
     */
    public final Handler mainHandler;

    public enum InitState {
        INICIANDO, INICIADA
    }

    /**
     * INICIANDO until the startInitialization task reaches its last step.
     */
    public InitState state = InitState.INICIANDO;

    /**
     * Time of the last toast shown, used by showToast for its 3-second spacing.
     */
    public long lastToastTime = 0L;
    /**
     * Time of the last widget refresh attempt, used by updateWidgets for its 10-second spacing.
     */
    public long lastWidgetUpdate;
    /**
     * General key-value store; removeExtra both returns and removes an entry, giving null for an
     * absent key.
     */
    public final HashMap<String, Object> extras = new HashMap<>();
    public String advertisingId = "";

    @Override
    public void attachBaseContext(Context base) {
        instance = this;
        super.attachBaseContext(applyLocale(base));
        ContextBootstrap.init(this);
    }

    public Aplicacion() {

        instance = this;
        // The pool gets at least four threads: 2 cores gives 4, 8 cores gives 8.
        final int coreCount = Runtime.getRuntime().availableProcessors();
        final int poolSize = coreCount >= 4 ? coreCount : 4;
        executor = Executors.newFixedThreadPool(poolSize);
        mainHandler = new Handler();
    }

    public GarminContext getGarminContext() {
        if (garminContext == null)
            garminContext = GarminContext.setContext(Aplicacion.instance);
        return garminContext;
    }

    public TextHelper getCache() {
        if (cache == null)
            cache = new TextHelper();
        return cache;
    }

    public GestorServicios getGestorServicios() {
        return gestorServicios;
    }

    /**
     * The locale comes from settings.localeOverride when set, else from the "LOCALE" preferences
     * key "locale" with "--" as default, and "--" means the device default. A value with exactly
     * two underscore-separated parts is language and country, so "es_ES" becomes
     * Locale("es","ES"). Any other value is used whole, so "fr" becomes Locale("fr") and "a_b_c"
     * becomes Locale("a_b_c").
     */
    public static Context applyLocale(Context context) {
        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();

        // Preferir la preferencia en memoria; solo si es null hace I/O
        String locale = instance.settings.localeOverride;
        if (locale == null) {
            locale = context.getSharedPreferences("LOCALE", Context.MODE_PRIVATE)
                    .getString("locale", "--");
        }

        final Locale myLocale = "--".equals(locale)
                ? Locale.getDefault()
                : (locale.split("_").length == 2
                ? new Locale(locale.split("_")[0], locale.split("_")[1])
                : new Locale(locale));

        // On API 24 and up the process default LocaleList is replaced too; on API 17 and up a new
        // configuration context is returned, while older versions only mutate the resources and
        // return the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(myLocale);
            LocaleList localeList = new LocaleList(myLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            context = context.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(myLocale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = myLocale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return context;

    }

    public String getDeviceInfo() {
        return InstallationId.getShortInstallationId(this);
    }

    /**
     * Used memory is Java heap in use plus allocated native heap, divided by the Java heap limit.
     * With total 100 MB, free 20 MB, native 30 MB and max 200 MB, (80 + 30) * 100 / 200 gives 55.
     * Native memory isn't bounded by maxMemory, so the result can pass 100; a zero limit gives 0.
     */
    public long getMemoryUsagePercent() {
        final Runtime runtime = Runtime.getRuntime();
        final long freeMem = runtime.freeMemory();
        final long totalMem = runtime.totalMemory();
        final long nativeMem = Debug.getNativeHeapAllocatedSize();
        final long maxMem = runtime.maxMemory();
        final long usedMem = totalMem - freeMem + nativeMem;
        return maxMem > 0 ? (usedMem * 100 / maxMem) : 0;
    }

    public final void showException(Exception exception) {
        // Exceptions with a null or empty message show nothing.
        String errorMsg = exception.getMessage();
        if (errorMsg != null && errorMsg.length() > 0)
            showMessage(errorMsg, Toast.LENGTH_LONG);
    }

    public String getMemoryInfo() {
        final Runtime runtime = Runtime.getRuntime();
        // 1048576 bytes is one mebibyte; the string lists max heap, used Java heap and native heap
        // in that order.
        final long usedHeapMb = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        final long nativeHeapMb = Debug.getNativeHeapAllocatedSize() / 1048576L;
        return String.format("max: %d jheap: %d nheap: %d \n", runtime.maxMemory() / 1048576L, usedHeapMb, nativeHeapMb);
    }

    public long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Reloads the profile and preferences and then refreshes services; the first-run path calls
     * this with false, so the waypoint cache isn't reloaded there.
     */
    public void reloadConfig(boolean flushCache) {
        if (flushCache)
            Waypoint3.getCache().reload();
        profile = MultitrackUser.loadUser();
        PreferenceProfiles.loadAllPreferences();
        services.refresh();
    }

    @Override
    public void onCreate() {
        // loadAppInfo must run before startInitialization because it sets settings.firstTime and
        // versionCode, which the background task reads.
        super.onCreate();
        playServicesAvailable = checkPlayServices();
        getGarminContext();
        contextHolder = new AppContextHolder(this);
        loadAppInfo();
        profile = MultitrackUser.loadUser();
        PreferenceProfiles.loadAllPreferences();
        // A login starts only when the loaded profile has no user id (below zero) but stored
        // non-empty user name and password.
        if (profile.userId < 0 && hasValidProfile())
            new LoginController().startLogin();

        // firstLaunch is true only when the license check runs and returns true; a thrown
        // exception counts as false.
        boolean firstLaunch = false;
        if (settings.checkLicense) {
            try {
                firstLaunch = LicenseChecker.check(this);
            } catch (Exception e) {
                // Manejar excepción de licencia
                firstLaunch = false;
            }
        }
        if (BuildFlags.billingEnabled) {
            try {
                billingClient = new PurchaseHistory(this, new PurchaseHistory.BillingListener() {
                    @Override
                    public void onPurchasesUpdated(List<Purchase> purchases) {
                        setBillingReady(Aplicacion.this, true);
                        if (isMainThread()) {
                            getExecutorOf(Aplicacion.this).submit(storageManager::reload);
                        } else {
                            storageManager.reload();
                        }
                    }

                    @Override
                    public void onPurchaseError(String message, int code) {
                    }

                    @Override
                    public void onServiceDisconnected() {
                    }
                });
            } catch (Exception exception) {
                // If the billing client can't be built, billingClient stays null and the message
                // is shown.
                showException(exception);
            }
        }

        final boolean shouldCheckLicense = firstLaunch;
        startInitialization(shouldCheckLicense);
        // Alarm events delivered through initNotifier open the map and wake the screen.
        initNotifier.register(AlarmEvent.DEFAULT, eventListener);
        if (BuildFlags.deviceIdAsync)
            loadDeviceIdAsync();

    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Computed once and cached in deviceId; the first-run stage calls this early so the id exists
     * before preferences are set up.
     */
    public String getInstallId() {
        if (deviceId == null) {
            deviceId = InstallationId.getInstallationId(this);
        }
        return deviceId;
    }

    /**
     * Each stage has its own try block, so a failing stage shows its exception message and the
     * following stages still run.
     */
    public final void startInitialization(boolean firstLaunch) {
        executor.submit(new BackgroundTask() {
            public void run() {
                final long t0 = System.currentTimeMillis();

                initNotifier.post(new ProgressEvent(getString(R.string.ini_dem)));
                try {
                    elevationData = MapDataManager.getInstance();
                } catch (Exception exception) {
                    reportError(Aplicacion.this, exception);
                }

                // The preference setup below runs only on first run, as decided by loadAppInfo.
                if (settings.firstTime) {
                    try {
                        initNotifier.post(new ProgressEvent(getString(R.string.ini_prefs)));
                        instance.getInstallId();
                        PreferenceProfiles.setDefaultPreferenceValues();
                        PreferenceProfiles.initDirectoryPrefs(instance.settings.preferencesDir);
                        PreferenceProfiles.restoreProfiles(false);
                        FileUtils.ensureFolders();
                        reloadConfig(false);
                        getSharedPreferences("Ft", Context.MODE_PRIVATE).edit().putBoolean("first_time7.4.25", false).apply();
                    } catch (Exception exception) {
                        reportError(Aplicacion.this, exception);
                    }
                }
                try {
                    initNotifier.post(new ProgressEvent(getString(R.string.ini_files)));
                    FileUtils.migrateFiles();
                    FileUtils.cleanTempFiles();
                    initNotifier.post(new ProgressEvent(getString(R.string.ini_backups)));
                    FileUtils.createBackups();
                } catch (Exception exception) {
                    reportError(Aplicacion.this, exception);
                }
                try {
                    initNotifier.post(new ProgressEvent(getString(R.string.ini_services)));
                    services.start(firstLaunch);
                } catch (Exception exception) {
                    reportError(Aplicacion.this, exception);
                }
                try {
                    initNotifier.post(new ProgressEvent(getString(R.string.ini_maps, "")));
                    final MapRepository.ScanResult2 mapWarnings = new MapRepository.ScanResult2();
                    // On first run the image cache entries are removed via removeByPrefix(null)
                    // and maps are initialized with true; otherwise with false.
                    if (settings.firstTime) {
                        ImageCache.getInstance().removeByPrefix(null);
                        mapManager.initialize(true, mapWarnings);
                    } else {
                        mapManager.initialize(false, mapWarnings);
                    }
                    // Any missing datum or failed path shows two toasts; because of the toast
                    // spacing, the second appears about 3 seconds after the first.
                    if (mapWarnings.missingDatums.size() > 0 || mapWarnings.failedPaths.size() > 0) {
                        showResourceMessage(R.string.error_maps, Toast.LENGTH_LONG);
                        showResourceMessage(R.string.error_maps2, Toast.LENGTH_LONG);
                    }
                } catch (Exception exception) {
                    reportError(Aplicacion.this, exception);
                }
                initNotifier.post(new ProgressEvent(""));
                final long t1 = System.currentTimeMillis();
                final long elapsed = t1 - t0;
                // The startup phase lasts at least 3 seconds: 1200 ms of work means 1800 ms of
                // sleep.
                if (elapsed < 3000L) {
                    try {
                        Thread.sleep(3000L - elapsed);
                    } catch (Exception ignored) {
                    }
                }
                if (BuildFlags.billingEnabled) {
                    // The 8-second window counts from t1, before the padding sleep; after 1800 ms
                    // of padding, billing is polled every 300 ms for at most about 6200 ms more.
                    while (!isBillingReady(Aplicacion.this) && System.currentTimeMillis() - t1 < 8000L) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception ignored) {
                        }
                    }
                }
                try {
                    storageManager.getSources();
                } catch (Exception exception) {
                    reportError(Aplicacion.this, exception);
                }
                // Set last, so a caller seeing INICIADA knows every stage, including the billing
                // wait and source listing, has finished.
                assignState(Aplicacion.this, InitState.INICIADA);
            }
        });
    }


    /**
     * Only SUCCESS counts as available; any other result code gives false.
     */
    public final boolean checkPlayServices() {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }

    public final void loadAppInfo() {
        try {
            // When the package lookup fails, versionCode keeps its previous value.
            settings.versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        settings.aboutText = getString(R.string.msg_acercade0);
        settings.screenDensity = getResources().getDisplayMetrics().density;
        // The scale multiplier starts equal to the screen density.
        settings.scaleMultiplier = settings.screenDensity;
        settings.firstTime = PreferenceProfiles.isFirstTime();
        // the changelog shows once after the version changed; nothing stored yet counts as this version
        SharedPreferences stored = getSharedPreferences("Ft", Context.MODE_PRIVATE);
        // Stored 100 with current 101 gives true, then 101 is written so the next start gives
        // false.
        settings.showChangelog = stored.getInt("version_code", settings.versionCode) != settings.versionCode;
        stored.edit().putInt("version_code", settings.versionCode).apply();
        settings.sessionState = 0;
    }

    public boolean isMainThread() {
        return Thread.currentThread() == getMainLooper().getThread();
    }

    /**
     * Replaces the in-memory profile and persists it, unlike reloadConfig, which only loads.
     */
    public void setProfile(MultitrackUser prof) {
        profile = prof;
        MultitrackUser.saveUser(prof);
    }

    public boolean hasPlayServices() {
        return playServicesAvailable;
    }

    public final void openMapAndWakeUp() {
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock expires by itself after 5 seconds; ACQUIRE_CAUSES_WAKEUP turns the screen
        // on and ON_AFTER_RELEASE keeps it lit a little after release.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myApp:wakeLockAlarms");
        wakeLock.acquire(5000L);
        final Intent mapIntent = new Intent(this, ActivityMap2.class);
        mapIntent.setAction(Intent.ACTION_VIEW);
        mapIntent.putExtra("weakup", true);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from an application
        // context.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mapIntent);
    }

    /**
     * True only when both user name and password are non-null and non-empty.
     */
    public boolean hasValidProfile() {
        MultitrackUser user = profile;
        if (user != null && user.user != null && user.password != null)
            return user.user.length() > 0 && user.password.length() > 0;
        else
            return false;
    }

    /**
     * Runs inline when already on the main looper, so the task may finish before this returns;
     * otherwise it is posted and runs later. Null tasks are ignored.
     */
    public void runOnUiThread(Runnable task) {
        if (task != null) {
            if (Looper.myLooper() == Looper.getMainLooper())
                task.run();
            else
                mainHandler.post(task);
        }
    }

    /**
     * Always posts, even from the main thread; null tasks are ignored.
     */
    public void runDelayed(Runnable task, long delayMillis) {
        if (task != null)
            mainHandler.postDelayed(task, delayMillis);
    }

    /**
     * Resolves the string on the main thread at show time.
     */
    public void showResourceMessage(int resId, int duration) {
        runOnUiThread(() -> showToastResource(resId, duration));
    }

    public void showMessage(String msg, int duration) {
        runOnUiThread(() -> showToastText(msg, duration));
    }

    /**
     * Same as showMessage but with the text centered in the toast and the toast centered on
     * screen.
     */
    public void showLongMessage(String msg, int duration) {
        runOnUiThread(() -> showLongToast(msg, duration));
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }


    public Object removeExtra(String key) {
        return extras.remove(key);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Must run on the main thread, as the show* wrappers ensure. Within 3 seconds of the last
     * toast, the call is rescheduled for the remaining time: 1000 ms elapsed gives a 2000 ms
     * delay. The rescheduled call checks the spacing again, so several queued toasts may each be
     * deferred more than once.
     */
    public final void showToast(String msg, int duration, boolean centerText, boolean centerWindow) {
        final long elapsed = System.currentTimeMillis() - lastToastTime;
        if (elapsed > 3000L) {
            final Toast2 toast2 = Toast2.makeText(this, msg, duration);
            if (centerText) {
                // Centers the text only when the toast view has a standard message TextView.
                final TextView messageView = (TextView) toast2.getView().findViewById(android.R.id.message);
                if (messageView != null)
                    messageView.setGravity(Gravity.CENTER);
            }
            if (centerWindow)
                toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
            // Taken after show so the spacing counts from when this toast appeared.
            lastToastTime = System.currentTimeMillis();
        } else {
            mainHandler.postDelayed(() ->
                            showToastSafe(msg, duration, centerText, centerWindow),
                    3000 - elapsed);
        }
    }

    private void showToastResource(int resId, int duration) {
        showToast(getString(resId), duration, false, false);
    }

    private void showToastText(String msg, int duration) {
        showToast(msg, duration, false, false);
    }

    private void showLongToast(String msg, int duration) {
        showToast(msg, duration, true, true);
    }

    /**
     * Used for deferred toasts so an exception thrown from the handler callback is swallowed.
     */
    private void showToastSafe(String msg, int duration, boolean centerText, boolean centerWindow) {
        try {
            showToast(msg, duration, centerText, centerWindow);
        } catch (Exception ignored) {
        }
    }

    public void updateWidgets(boolean force) {
        final long now = System.currentTimeMillis();
        // Runs when forced or when more than 10 seconds have passed: an unforced call 4 seconds
        // after the last one does nothing.
        final boolean throttle = force || (now - lastWidgetUpdate > 10000L);
        if (throttle) {
            // The timestamp is updated before the lookup, so a failed lookup still starts a new
            // 10-second window.
            lastWidgetUpdate = now;
            int[] widgetIds = null;
            try {
                final ComponentName component = new ComponentName(this, Widget.class);
                widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(component);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Widget views are updated only when at least one widget is placed; update failures
            // are ignored.
            if (widgetIds != null && widgetIds.length > 0) {
                try {
                    Widget.updateViews(this);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void openSosActivity() {
        final Intent sosIntent = new Intent(this, ActivitySOS.class);
        sosIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The "activada" extra is set to true for the SOS screen.
        sosIntent.putExtra("activada", true);
        startActivity(sosIntent);
    }

    private void onMapEvent(AlarmEvent event) {
        openMapAndWakeUp();
    }

    /**
     * Initialized before the constructor body, so it already exists when onCreate registers it on
     * initNotifier.
     */
    public final AlarmListener eventListener = event -> onMapEvent(event);

    public PurchaseHistory getBillingClient() {
        return billingClient;
    }

    /**
     * Static setters and getters here write or read the given instance's fields and return the
     * value passed or stored.
     */
    public static InitState assignState(Aplicacion aplicacion, InitState state) {
        aplicacion.state = state;
        return state;
    }

    public static void reportError(Aplicacion aplicacion, Exception exception) {
        aplicacion.showException(exception);
    }

    public static boolean isBillingReady(Aplicacion aplicacion) {
        return aplicacion.billingReady;
    }

    /**
     * Called from the billing listener, which may run on a thread other than the one polling
     * isBillingReady.
     */
    public static boolean setBillingReady(Aplicacion aplicacion, boolean state) {
        aplicacion.billingReady = state;
        return state;
    }

    public InitState getState() {
        return state;
    }

    public static ExecutorService getExecutorOf(Aplicacion aplicacion) {
        return aplicacion.executor;
    }

    public MultitrackUser getProfile() {
        return profile;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public static MapDataManager setElevationData(Aplicacion aplicacion, MapDataManager manager) {
        aplicacion.elevationData = manager;
        return manager;
    }
}
