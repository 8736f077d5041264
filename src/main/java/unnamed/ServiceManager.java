package unnamed;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts, stops and refreshes the app's loggers by kind (Aplicacion.services). There is one logger
 * per kind; it is made on first use and keeps its own state.
 */
public class ServiceManager {

    private final SparseArray<AbstractLogger> loggers = new SparseArray<>();
    private PowerManager.WakeLock wakeLock;
    private int holds;
    /** The screens that show the loggers and are started. */
    private final Set<Class<?>> startedScreens = new HashSet<>();

    /** The class of each kind's logger. */
    static String loggerClass(LoggerConstants.Kind kind) {
        switch (kind) {
            case AIS: return "unnamed.AisLayer";
            case ANTLOGGER: return "unnamed.AntPlusLogger";
            case APRS: return "unnamed.AprsService";
            case CADENCESPEED: return "unnamed.CadenceSpeedLogger";
            case CYCLE_POWER: return "unnamed.CyclePowerLogger";
            case HEARTLOGGER: return "unnamed.HeartRateLogger";
            case TEMPE_HUME: return "unnamed.TempHumeBluetoothLogger";
            case BARO_TEMP: return "unnamed.BaroTempLogger";
            case TPMS: return "unnamed.TpmsScanner";
            case VARIO: return "unnamed.VarioService";
            case LIVETRACKING: return "unnamed.LiveTrackingController";
            case GPSGATETRACKING: return "unnamed.GpsGateTrackingService";
            case GPSIESTRACKING: return "unnamed.GpsiesTrackingService";
            case OVERLAYLAYERSERVICE: return "unnamed.OverlayLayerService";
            case RUTATRACKER: return "unnamed.RouteTracker";
            case TRACKLOGGER: return "unnamed.TrackLogger";
            case MULTITRACKING: return "com.obdera.oruxmaps.servicios.TrackingService";
            case OKMAPTRACKING: return "com.obdera.oruxmaps.servicios.OkMapLiveTrackingService";
            default: return null;
        }
    }

    /** Keeps the logger; loggers call this when they are made. */
    public synchronized void register(AbstractLogger logger) {
        loggers.put(logger.getKind().ordinal(), logger);
    }

    public synchronized SparseArray<AbstractLogger> getLoggers() {
        return loggers.clone();
    }

    /** The kind's logger, made if there is none yet; null for a kind without logger. */
    public synchronized AbstractLogger get(LoggerConstants.Kind kind) {
        AbstractLogger logger = loggers.get(kind.ordinal());
        if (logger == null) {
            logger = create(kind);
            if (logger != null) {
                loggers.put(kind.ordinal(), logger);
            }
        }
        return logger;
    }

    private static AbstractLogger create(LoggerConstants.Kind kind) {
        String name = loggerClass(kind);
        if (name == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(name);
            try {
                Method getInstance = c.getMethod("getInstance");
                return (AbstractLogger) getInstance.invoke(null);
            } catch (NoSuchMethodException e) {
                return (AbstractLogger) c.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /** Whether the kind is set up in the settings (a device chosen or the feature on); the menus offer only those. */
    public boolean isEnabled(LoggerConstants.Kind kind) {
        AppSettings settings = Aplicacion.instance.settings;
        switch (kind) {
            case AIS: return settings.aisOn;
            case APRS: return settings.aprsOn;
            case VARIO: return settings.varioOn;
            case ANTLOGGER: return settings.antEnabled;
            case HEARTLOGGER: return settings.heartMonitorEnabled || settings.heartMonitorLeEnabled;
            case CADENCESPEED: return settings.cscLeEnabled;
            case CYCLE_POWER: return settings.cycleLeEnabled;
            case TEMPE_HUME: return settings.temperatureLeEnabled;
            case TPMS: return settings.tpmsEnabled;
            default: return isRunning(kind);
        }
    }

    /** Whether the kind's logger is running. */
    public synchronized boolean isRunning(LoggerConstants.Kind kind) {
        AbstractLogger logger = loggers.get(kind.ordinal());
        return logger != null && logger.isRunning();
    }

    /** Starts the kind's logger with the given arguments; true if it runs afterwards. */
    public boolean start(LoggerConstants.Kind kind, Object... args) {
        AbstractLogger logger = get(kind);
        if (logger == null) {
            return false;
        }
        logger.loadPreferences();
        logger.start(args);
        return logger.isRunning();
    }

    /** Stops the kind's logger if it runs. */
    public void stop(LoggerConstants.Kind kind) {
        AbstractLogger logger;
        synchronized (this) {
            logger = loggers.get(kind.ordinal());
        }
        if (logger != null && logger.isRunning()) {
            logger.stop();
        }
    }

    /**
     * At app start: every logger looks for the state it saved and, if it was running, resumes;
     * with discard set (a fresh start) the saved states are dropped instead.
     */
    public void start(boolean discard) {
        for (LoggerConstants.Kind kind : LoggerConstants.Kind.values()) {
            if (loggerClass(kind) == null) {
                continue;
            }
            AbstractLogger logger = get(kind);
            if (logger != null) {
                logger.loadPreferences();
                logger.restoreState(discard);
            }
        }
    }

    /** The settings changed: every logger reads them again. */
    public void refresh() {
        for (AbstractLogger logger : all()) {
            logger.loadPreferences();
        }
    }

    /**
     * A screen that shows the loggers (the map, the trip computer) stopped: once none is started, running
     * loggers save their state and pause. Android starts the screen that comes up before it stops the
     * one it covers.
     */
    public void onActivityPaused(Class<?> screen) {
        synchronized (this) {
            startedScreens.remove(screen);
            if (!startedScreens.isEmpty()) {
                return;
            }
        }
        for (AbstractLogger logger : all()) {
            if (logger.isRunning()) {
                logger.saveState();
                logger.onPause();
            }
        }
    }

    /** Such a screen started: the loggers that are paused resume; isRunning is true while paused too. */
    public void onActivityResumed(Class<?> screen) {
        synchronized (this) {
            startedScreens.add(screen);
        }
        for (AbstractLogger logger : all()) {
            if (logger.getState() == LoggerConstants.State.PAUSED) {
                logger.onResume();
            }
        }
    }

    /** Keeps the CPU awake for the loggers until the matching release. */
    public synchronized void acquire() {
        if (holds++ == 0) {
            PowerManager pm = (PowerManager) Aplicacion.instance.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:loggers");
                wakeLock.acquire();
            }
        }
    }

    public synchronized void release() {
        if (holds > 0 && --holds == 0 && wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    private synchronized AbstractLogger[] all() {
        AbstractLogger[] list = new AbstractLogger[loggers.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = loggers.valueAt(i);
        }
        return list;
    }
}
