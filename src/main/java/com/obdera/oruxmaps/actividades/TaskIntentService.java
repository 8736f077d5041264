/*
 * Receives action intents on the IntentService worker thread, waits for the application to finish
 * starting, then runs the matching command on the main thread. The commands start, continue, split
 * or stop track recording through the TrackLogger singleton, drop a waypoint at the last fix, and
 * start or stop the ANT and Bluetooth heart-rate logger services. All state lives in
 * Aplicacion.instance (settings, services, toasts) and in TrackLogger; the service itself holds
 * only constant action strings. Recording goes through startRecording, which needs the GPS either
 * already on or readied by ensureGpsReady. Every dispatched action ends with the logger publishing
 * its state.
 */
package com.obdera.oruxmaps.actividades;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Date;

import unnamed.Waypoint3;
import unnamed.LoggerConstants;
import unnamed.TrackLogger;

public class TaskIntentService extends IntentService {

    // Intent actions
    public static final String startNewTrackIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_NEWTRACK";
    /**
     * Each action string is the package name with ".orux." replaced by "." plus a suffix, so a
     * package x.orux.y gives x.y.INTENT_START_RECORD_NEWSEGMENT here. These fields are evaluated
     * at class load, so Aplicacion.instance must already be set by then.
     */
    public static final String startNewSegmentIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_NEWSEGMENT";
    public static final String stopRecordIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_RECORD";
    public static final String newWaypointIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_NEW_WAYPOINT";
    public static final String continueRecordIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_RECORD_CONTINUE";
    /**
     * The sensor actions are private, yet executeAction still matches them against the action of
     * any incoming intent.
     */
    private static final String startBtHrMonitorIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_BT_HR_MONITOR";
    private static final String stopBtHrMonitorIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_BT_HR_MONITOR";
    private static final String startAntHrMonitorIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_HR_MONITOR";
    private static final String startAntBikeCadenceIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_CADENCE";
    private static final String startAntBikeCadenceSpeedIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_CADENCE_SPEED";
    private static final String startAntBikeSpeedIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKE_SPEED";
    private static final String startAntTempIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_TEMP";
    private static final String startAntBikePowerIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_BIKPOWER";
    private static final String startAntPedometerIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_START_ANT_PEDOMETER";
    private static final String stopAntIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_STOP_ANT";
    // Maps
    public static final String mapFolderIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_MAP_FOLDER"; // cargar carpeta con mapas
    public static final String mapDownloadIntent = Aplicacion.instance.getPackageName().replace(".orux.", ".") + ".INTENT_MAP_DOWNLOAD";

    /**
     * Lets a subclass name the worker thread; the platform instantiates the service through the
     * no-argument constructor below.
     */
    public TaskIntentService(String name) {
        super(name);
    }

    public TaskIntentService() {
        super("TaskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one without an action, is ignored, so publishState is not called for
        // it.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                dispatchAction(action);
            }
        }
    }

    /**
     * Blocks this worker thread in 100 ms steps while the app is still INICIANDO, and ignores
     * interrupts. The action itself runs on the main thread (it shows toasts and starts the GPS
     * listener, which need a looper).
     */
    private void dispatchAction(final String action) {
        // necesitamos que la aplicación esté preparada
        // y lo aseguramos aquí
        while (Aplicacion.instance.getState() == Aplicacion.InitState.INICIANDO){
            // Polls rather than waits on a signal. IntentService handles intents one at a time, so
            // later intents queue behind this wait.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
        }
        // The action is posted, not awaited, so onHandleIntent returns before it runs and the next
        // queued intent can begin.
        Aplicacion.instance.runOnUiThread(new Runnable(){
            public void run() {
                if (action != null) executeAction(action);
            }
        });
    }

    /**
     * Compares the action with each known string in turn, so at most one branch runs; publishState
     * runs afterwards even when nothing matches.
     */
    private void executeAction(String action) {
        Aplicacion app = Aplicacion.instance;
        if (stopRecordIntent.equals(action)) {
            // When nothing is recording, stopping does nothing beyond the final publishState.
            if (app.settings.loggingActive) stopRecording();
        } else if (startNewTrackIntent.equals(action)) {
            // nueva traza
            if (app.settings.loggingActive) stopRecording();
            // Any running recording is stopped first; mode 0 then creates a new track inside
            // startRecording.
            startRecording(0);
        } else if (continueRecordIntent.equals(action)) {
            // continuar traza
            final TrackLogger logger = TrackLogger.getInstance();
            // Continuing is skipped while already recording. Otherwise mode 1 reuses an existing
            // track, and with no track mode 0 creates one.
            if (!app.settings.loggingActive){
                // preparados para continuar
                if (logger.hasTrack()){
                    startRecording(1);
                }else {
                    startRecording(0);
                }
            }
        } else if (startNewSegmentIntent.equals(action)) {
            // nuevo segmento
            if (TrackLogger.getInstance().hasTrack()){
                // Unlike continue, this branch does not check loggingActive. Mode 2 is used only
                // when a track exists, and it falls back to mode 0 without one.
                startRecording(2);
            }else{
                startRecording(0);
            }
        } else if (newWaypointIntent.equals(action)) {
            // create waypoint
            createWaypoint();
        } else if (startAntBikeCadenceIntent.equals(action)) {
            // Each ANT action sets exactly one flag, in the order hrm, podometer, bikecad,
            // bikespeed, bikeCspeed, antTemp, antBikePower; bike cadence, for example, is the
            // third.
            startAntLogger(false, false, true, false, false, false, false);

        }else if (startAntBikeCadenceSpeedIntent.equals(action)) {
            startAntLogger(false, false, false, false, true, false, false);

        }else if (startAntBikeSpeedIntent.equals(action)) {
            startAntLogger(false, false, false, true, false, false, false);

        }else if (startAntHrMonitorIntent.equals(action)) {
            startAntLogger(true, false, false, false, false, false, false);

        }else if (startAntPedometerIntent.equals(action)) {
            startAntLogger(false, true, false, false, false, false, false);

        }else if (startAntTempIntent.equals(action)) {
            startAntLogger(false, false, false, false, false, true, false);

        }else if (startAntBikePowerIntent.equals(action)) {
            startAntLogger(false, false, false, false, false, false, true);

        } else if (stopAntIntent.equals(action)) {
            stopAntLogger();
        } else if (stopBtHrMonitorIntent.equals(action)) {
            // The Bluetooth stop action calls startHeartLogger, whose body stops the HEARTLOGGER
            // service.
            startHeartLogger();
        } else if (startBtHrMonitorIntent.equals(action)) {
            startBtHrMonitor();
        }

        // Runs after every branch, including no match, so the logger state is published once per
        // dispatched action.
        TrackLogger.getInstance().publishState();
    }

    /**
     * Crea un waypoint.
     */
    private void createWaypoint(){
        // Works from the logger's last known location; without one, a toast asks for a fix and
        // nothing is added.
        Aplicacion app = Aplicacion.instance;
        final TrackLogger logger = TrackLogger.getInstance();
        Location loc = logger.getLastLocation();
        if (loc == null) {
            Aplicacion.instance.showResourceMessage(R.string.toast_need_fix, Toast.LENGTH_LONG);
        } else {
            double lat = loc.getAltitude();
            // The fix's altitude, narrowed to float, goes into the waypoint along with the current
            // time as its date.
            Waypoint3 wpt = new Waypoint3(logger.getTrack(), 0, 0,
                    loc.getLongitude(), loc.getLatitude(), (float) lat, new Date(), 1, null,
                    "");
            wpt.loadBitmap(false);
            logger.addWaypoint(wpt, false);
            // The confirmation toast is shown only after addWaypoint has returned.
            Aplicacion.instance.showResourceMessage(R.string.toast_wpt_created, Toast.LENGTH_LONG);
        }
    }

    /**
     * Mode 0 creates a new track and checks that it may start; modes 1 and 2 reuse the current
     * track. The mode is then passed on to startLogging. Returns true only when logging was
     * started, and false when the GPS could not be readied or the start check refused.
     */
    private boolean startRecording(int iniciarTrkseg) {
        boolean finalResult = false;
        Aplicacion app = Aplicacion.instance;
        final TrackLogger logger = TrackLogger.getInstance();
        // The short-circuit means ensureGpsReady is only called when settings report the GPS as
        // off.
        if (app.settings.gpsOn || ensureGpsReady(false)) {
            if (iniciarTrkseg == 0) {
                logger.createTrack();
                // If the new track may not start, a toast explains why and stopRecording runs
                // before false is returned, so no half-started recording is left.
                if (!logger.getTrack().canStartRecording(false)) {
                    Aplicacion.instance.showResourceMessage(R.string.toast_motiondetect_dontrecord, Toast.LENGTH_SHORT);
                    stopRecording();
                    return false;
                }
            }
            logger.startLogging(app.settings.loggingOptions, iniciarTrkseg);
            finalResult = true;
        }
        return finalResult;
    }

    /**
     * Starts the logger with mode 3 and maps the returned status. Status 0 gives true; 1 shows a
     * wait-for-fix toast and gives false; 2 and 3 show a toast and call this method again; any
     * other value gives false. The repeat always passes spinner false and ends only when a call
     * returns a status other than 2 or 3.
     */
    private boolean ensureGpsReady(boolean spinner) {
        boolean ready = false;
        Aplicacion app = Aplicacion.instance;
        final TrackLogger logger = TrackLogger.getInstance();
        int status = logger.startLogging(spinner, 3);
        switch (status) {
            case 0:
                ready = true;
                break;
            case 1:
                Aplicacion.instance.showResourceMessage(R.string.toast_wait_fix, Toast.LENGTH_LONG);
                break;
            case 2:
            case 3:
                Aplicacion.instance.showResourceMessage(R.string.toast_startlogginggps, Toast.LENGTH_SHORT);
                // reintentar hasta que el GPS esté listo
                ready = ensureGpsReady(false);
                break;
            default:
                break;
        }
        return ready;
    }

    private void stopRecording() {
        Aplicacion app = Aplicacion.instance;
        final TrackLogger logger = TrackLogger.getInstance();
        // When multitracking is on, its service is stopped first, ahead of the main logger.
        if (app.settings.multiTracking) {
            // stop multitracking
            app.services.stop(LoggerConstants.Kind.MULTITRACKING);
        }
        logger.stopLogging(0, null);
    }

    private void startBtHrMonitor() {
        // Does nothing while the heart logger service is already running. Otherwise, when
        // searchBtDevice is set, it opens the scan dialog with the saved address, then starts the
        // service with no arguments.
        if (!Aplicacion.instance.services.isRunning(LoggerConstants.Kind.HEARTLOGGER)) {
            Aplicacion.instance.showResourceMessage(R.string.msg_notracking, Toast.LENGTH_SHORT);
            if (Aplicacion.instance.settings.searchBtDevice) {
                Intent dlgIntent2 = new Intent(this,
                        DeviceScanActivityDialog.class);
                dlgIntent2.putExtra("mac", Aplicacion.instance.settings.heartMonitorAddress);
                // NEW_TASK is needed because a service, not an activity, starts this activity.
                dlgIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dlgIntent2.putExtra("close", true);
                startActivity(dlgIntent2);
            }

            Aplicacion.instance.services.start(LoggerConstants.Kind.HEARTLOGGER, new Object[0]);
        }
    }

    private void startHeartLogger() {
        Aplicacion.instance.services.stop(LoggerConstants.Kind.HEARTLOGGER);
    }

    private void startAntLogger(boolean hrm, boolean podometer, boolean bikecad, boolean bikespeed, boolean bikeCspeed, boolean antTemp, boolean antBikePower) {
        // The service starts only when at least one flag is set; each call in executeAction passes
        // exactly one.
        if (hrm || podometer || bikecad || bikespeed || bikeCspeed || antTemp || antBikePower) {
            Aplicacion.instance.showResourceMessage(R.string.msg_notracking, Toast.LENGTH_SHORT);
            Aplicacion.instance.services.start(LoggerConstants.Kind.ANTLOGGER, hrm, podometer, bikecad, bikespeed, bikeCspeed, antTemp, antBikePower);
        }
    }

    private void stopAntLogger() {
        // Stops the whole ANT logger, whichever sensors were started.
        Aplicacion.instance.services.stop(LoggerConstants.Kind.ANTLOGGER);
    }
}
