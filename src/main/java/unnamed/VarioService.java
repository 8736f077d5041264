/*
 * Singleton variometer logger that turns barometric altitude into vertical speed, thermal
 * detection and audio beeps. A Timer task reads AltitudeProvider every samplePeriod milliseconds.
 * Each group of filterWindow samples is averaged, and the mean feeds an exponentially smoothed
 * vertical speed, processSample's thermal state and, once per averageWindow, an average climb
 * rate. Dashboard cells are formatted and pushed to the shared model at most once a second on the
 * UI thread. start and stop drive the sensor; onPause and onResume stop and restart it unless
 * sensors run in the background; saveState and restoreState keep an "activo" flag in StateStore.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class VarioService extends AbstractLogger implements AltitudeProvider.AltitudeListener {

    /**
     * Shared dashboard model that receives the three cells below through refreshViews.
     */
    public final DashboardModel dataSource = Aplicacion.instance.prefsHelper;
    /**
     * The update*Display methods fill these cells' value and decimals strings.
     */
    public final DashboardModel.DashboardCell verticalSpeedView =
            new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VELOCIDAD_VERTICAL);
    public final DashboardModel.DashboardCell averageSpeedView =
            new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.VELOCIDAD_MEDIA_VERTICAL);
    public final DashboardModel.DashboardCell thermalView =
            new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ALTURA_TERMICA);

    /**
     * Smoothed vertical speed, in sensor altitude units per second, before verticalSpeedFactor is
     * applied for display.
     */
    public double verticalSpeed;
    /**
     * Average climb rate over the last averageWindow, as computed in the timer task.
     */
    public double thermalStrength;

    /**
     * Centre of the ±0.2 band that processSample uses to enter and leave a thermal.
     */
    public double sinkThreshold;
    public boolean inThermal;
    /**
     * Altitude gained since entering the current thermal, reset to 0 on entry.
     */
    public double thermalGain;

    public long lastRefreshTime;
    public long lastSwitchTime;
    public long lastThermalEndTime;
    public long thermalStartTime;
    public long lastUpdateTime;
    /**
     * Timer period in milliseconds, set to 1000 / update rate by loadPreferences.
     */
    public long samplePeriod = 250;
    public long averageWindow = 5000;
    public long lastTickTime;

    public Timer sampleTimer;
    public long lastSampleTime;
    /**
     * Seconds elapsed since the last beep, compared with the beep interval.
     */
    public double beepAccumulator;
    public AltitudeProvider sensorListener;
    public boolean soundEnabled;
    public boolean thermalSoundEnabled;

    /**
     * Despite its name, this holds the mean altitude of the most recent filter window.
     */
    public double speedSum;
    /**
     * Mean altitude at the last averageWindow boundary, the baseline for thermalStrength.
     */
    public double previousAltitude;
    /**
     * Mean altitude of the previous filter window, the baseline for the next speed step.
     */
    public double altitudeBase;
    /**
     * Running sum of raw altitude samples in the current window; it is divided by filterWindow.
     */
    public double smoothedAltitude;
    public int sampleCount;

    public int filterWindow = 4;
    public double maxSpeed = 6;
    /**
     * Weight of the previous vertical speed in the smoothing step; higher values respond more
     * slowly.
     */
    public double speedFilter = 2;

    public static VarioService instance;
    /**
     * Players stay here until they complete or are released; every access locks the set itself.
     */
    public static final HashSet<MediaPlayer> activePlayers = new HashSet<>();

    /**
     * Creates the single instance lazily, under the class lock, on the first call.
     */
    public static AbstractLogger getInstance() {
        if (instance == null) {
            synchronized (VarioService.class) {
                if (instance == null) {
                    instance = new VarioService();
                }
            }
        }
        return instance;
    }

    public void refresh() {
    }

    public double getVerticalSpeedValue() {
        return verticalSpeed;
    }

    /**
     * Registered as each player's completion listener. The player is removed under the lock and
     * then stopped and released outside it.
     */
    public static void releasePlayer(MediaPlayer player) {
        synchronized (activePlayers) {
            activePlayers.remove(player);
        }
        player.stop();
        player.release();
    }

    /**
     * Registers with app services and marks the vario active. The sensor starts here only when
     * sensors run in the background; otherwise it waits for onResume.
     */
    private void startVario() {
        app.services.register(this);
        app.settings.varioActive = true;
        if (app.settings.sensorsOnBackground) startSensor();
        // Left PAUSED so that onResume() later moves to STARTED and starts the sensor when it is not
        // running in the background.
        state = LoggerConstants.State.PAUSED;
        saveState();
        Aplicacion.instance.initNotifier.post(new StateEvent(this));
    }

    /**
     * Each player is tracked until it completes, so releaseAllPlayers can stop any that are still
     * playing.
     */
    public static void playSound(Context context, int resId) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        player.setOnCompletionListener(VarioService::releasePlayer);
        synchronized (activePlayers) {
            activePlayers.add(player);
        }
        player.start();
    }

    /**
     * Stops and releases every tracked player and empties the set, all under the lock, so
     * completion callbacks cannot change it mid-loop.
     */
    public static void releaseAllPlayers() {
        synchronized (activePlayers) {
            for (MediaPlayer player : activePlayers) {
                if (player != null) {
                    player.stop();
                    player.release();
                }
            }
            activePlayers.clear();
        }
    }

    /**
     * Numeric settings are stored as strings and parsed here; a non-numeric value throws
     * NumberFormatException.
     */
    @Override
    public void loadPreferences() {
        SharedPreferences prefs =
                PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

        sinkThreshold = Double.parseDouble(prefs.getString("vario_tasacaida", "-1.0"));
        filterWindow = Integer.parseInt(prefs.getString("vario_filtroalt", "4"));
        speedFilter = Double.parseDouble(prefs.getString("vario_filtrovel", "2"));
        maxSpeed = Double.parseDouble(prefs.getString("vario_maxvel", "6.0"));
        soundEnabled = prefs.getBoolean("vario_sonido", false);
        thermalSoundEnabled = prefs.getBoolean("vario_thermal", true);

        int hz = Integer.parseInt(prefs.getString("vario_uptime", "4"));
        // Integer division: 4 Hz gives 250 ms, and 3 Hz gives 333 ms.
        samplePeriod = 1000 / hz;

        long avgSeconds = Long.parseLong(prefs.getString("vario_velmedval", "5"));
        averageWindow = avgSeconds * 1000;

        verticalSpeedView.unit = app.settings.unitsVerticalSpeed;
        averageSpeedView.unit = app.settings.unitsVerticalSpeed;
        thermalView.unit = app.settings.altitudeUnitLabel;
    }

    @Override
    public void onResume() {
        // Only a PAUSED vario resumes, so a stopped or already started one is left as it is.
        if (state == LoggerConstants.State.PAUSED) {
            if (!app.settings.sensorsOnBackground) startSensor();
            state = LoggerConstants.State.STARTED;
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so startTimer always builds a new one after
     * calling this.
     */
    public final void stopTimer() {
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer.purge();
        }
    }

    @Override
    public void saveState() {
        // Any state other than CREATED stores "activo" as true; CREATED removes the entry, so
        // restoreState does not restart a stopped vario.
        if (this.state != LoggerConstants.State.CREATED) {
            Bundle state = new Bundle();
            state.putBoolean("activo", this.state != LoggerConstants.State.CREATED);
            StateStore.put(state, "ESTADO_VarioService");
        } else {
            StateStore.remove("ESTADO_VarioService");
        }
    }

    @Override
    public void onPause() {
        // State is saved before the sensor stops, while the vario still counts as active.
        if (state == LoggerConstants.State.STARTED) {
            saveState();
            if (!app.settings.sensorsOnBackground) stopSensor();
            state = LoggerConstants.State.PAUSED;
        }
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.VARIO;
    }

    @Override
    public void restoreState(boolean destroying) {
        // When destroying, the saved entry is dropped; otherwise a saved active vario reloads its
        // settings and restarts on the UI thread.
        if (destroying) {
            StateStore.remove("ESTADO_VarioService");
        } else {
            Bundle saved = StateStore.get("ESTADO_VarioService", null);
            if (saved != null && saved.getBoolean("activo", false)) {
                loadPreferences();
                app.runOnUiThread(() -> this.startVario());
            }
        }
    }

    public final void updateThermalDisplay() {
        // The gain is scaled to display units and truncated to a whole number; " T" in the
        // decimals slot marks an active thermal.
        String value = "" + (int) (thermalGain * app.settings.altitudeFactor);
        String txt = "";
        if (inThermal) {
            txt = " T";
        }
        thermalView.value = value;
        thermalView.decimals = txt;
    }

    @Override
    public void start(Object... extra) {
        super.start(extra);
        // Unlike startVario, this starts the sensor whatever the background-sensors setting is.
        startSensor();
        app.settings.varioActive = true;
        saveState();
    }

    public final void updateAverageDisplay() {
        double speedMPS = thermalStrength * app.settings.verticalSpeedFactor;
        String main = "" + (int) speedMPS;
        // (int) drops the sign for values above -1, so the minus is added by hand.
        if (speedMPS >= 0 || speedMPS <= -1) {
        } else {
            main = "-" + main;
        }
        // Example: -0.45 gives main "0", then "-0", and the fraction (-0.45 - 0) * 100 = -45 gives
        // abs 45, shown as separator plus "45". 1.234 gives "1" and "23".
        String decimal = String.format("%c%02d", app.settings.decimalSeparator,
                Math.abs((int) ((speedMPS - (int) speedMPS) * 100)));
        averageSpeedView.value = main;
        averageSpeedView.decimals = decimal;
    }

    /**
     * Applies the same sign and two-decimal formatting as updateAverageDisplay to the instant
     * vertical speed.
     */
    public final void updateVerticalDisplay() {
        double speedMPS = verticalSpeed * app.settings.verticalSpeedFactor;
        String main = "" + (int) speedMPS;
        if (speedMPS >= 0 || speedMPS <= -1) {
        } else {
            main = "-" + main;
        }
        String decimal = String.format("%c%02d", app.settings.decimalSeparator,
                Math.abs((int) ((speedMPS - (int) speedMPS) * 100)));
        verticalSpeedView.value = main;
        verticalSpeedView.decimals = decimal;
    }

    @Override
    public void stop() {
        super.stop();
        // With lastUpdateTime and lastSwitchTime back at 0, the first window after a restart only
        // sets baselines and computes no speed.
        smoothedAltitude = 0;
        sampleCount = 0;
        lastSwitchTime = 0;
        lastUpdateTime = 0;
        thermalStrength = 0;
        verticalSpeed = 0;
        thermalGain = 0;
        thermalStartTime = 0;
        lastThermalEndTime = 0;
        inThermal = false;
        stopSensor();
        app.settings.varioActive = false;
        saveState();
    }


    /**
     * Fixed-delay schedule: the first run comes 2000 ms after start, then one every samplePeriod
     * ms.
     */
    public final void startTimer() {
        stopTimer();
        sampleTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A local copy is taken because stopSensor can set the field to null from another
                // thread while the task runs.
                AltitudeProvider sensor = sensorListener;
                if (state == LoggerConstants.State.CREATED || sensor == null) {
                    stopTimer();
                    return;
                }

                // lastSampleTime advances by the nominal period rather than wall-clock time, and
                // it measures progress through averageWindow.
                smoothedAltitude += sensor.getAltitude();
                lastSampleTime += samplePeriod;
                sampleCount++;

                // Every filterWindow samples the averaged altitude feeds the smoothed vertical speed
                if (sampleCount >= filterWindow) {
                    speedSum = smoothedAltitude / filterWindow;

                    lastTickTime = System.currentTimeMillis();
                    long deltaMs = lastTickTime - lastUpdateTime;

                    // The first window after a start or a stop only records a baseline, because
                    // lastUpdateTime is still 0.
                    if (deltaMs > 0 && lastUpdateTime > 0) {
                        double prevVertical = verticalSpeed;
                        double filtered = verticalSpeed * speedFilter;
                        double altitudeDelta = speedSum - altitudeBase;
                        // Example with speedFilter 2: previous speed 1.0 and a rise of 0.5 over
                        // 1000 ms gives a raw 0.5 per second, so (2*1.0 + 0.5) / 3 = 0.833.
                        verticalSpeed = (filtered + altitudeDelta / deltaMs * 1000) / (speedFilter + 1);

                        // altitudeBase is still the previous window's mean here, so the thermal
                        // gain grows by the change between windows.
                        processSample(prevVertical, altitudeBase);

                        long switchDeltaMs = lastTickTime - lastSwitchTime;

                        // Average vertical speed over the configured window
                        if (lastSampleTime >= averageWindow) {
                            if (switchDeltaMs > 0 && lastSwitchTime > 0) {
                                // Example: a mean-altitude rise of 6 over 5000 ms gives 6 * 1000 /
                                // 5000 = 1.2 per second. The first boundary only sets
                                // lastSwitchTime.
                                thermalStrength = (speedSum - previousAltitude) * 1000 / switchDeltaMs;
                            }
                            lastSampleTime = 0;
                            lastSwitchTime = lastTickTime;
                            previousAltitude = speedSum;
                        }
                    }

                    // The next window starts empty, using this window's mean as its baseline.
                    smoothedAltitude = 0;
                    sampleCount = 0;
                    altitudeBase = speedSum;
                    lastUpdateTime = lastTickTime;
                }

                // The stronger the climb or sink, the shorter the interval between beeps
                if (soundEnabled) {
                    int tone;
                    // A speed of exactly 0 counts as sinking and plays the sink tone.
                    boolean ascending = verticalSpeed > 0;
                    if (ascending) {
                        tone = R.raw.beep8;
                    } else {
                        tone = R.raw.beep3;
                    }

                    // With maxSpeed 6: a speed of 0 gives a 5.5 s interval, 3 gives 3.0 s, and
                    // anything at or above 6 is clamped to 0.5 s.
                    double speedPct = (maxSpeed - Math.abs(verticalSpeed)) * 5 / maxSpeed;
                    if (speedPct < 0) speedPct = 0;
                    double interval = 0.5 + speedPct;

                    // At 250 ms per tick, the accumulator grows by 0.25 s per run.
                    beepAccumulator += samplePeriod / 1000d;
                    if (beepAccumulator >= interval) {
                        playSound(Aplicacion.instance, tone);
                        beepAccumulator = 0;
                    }
                }
            }
        };

        sampleTimer.schedule(task, 2000, samplePeriod);
    }

    /**
     * The timer starts before the listener is registered; its first run comes 2 s later, and it
     * stops itself if the sensor is still null.
     */
    public final void startSensor() {
        startTimer();
        sensorListener = AltitudeProvider.getInstance();
        sensorListener.addListener(this);
    }

    /**
     * The listener is removed and cleared before the timer stops, so a pending run sees null and
     * exits.
     */
    public final void stopSensor() {
        if (sensorListener != null) {
            sensorListener.removeListener(this);
            sensorListener = null;
        }
        stopTimer();
        releaseAllPlayers();
    }

    // Enters or leaves a thermal when the vertical speed crosses the sink threshold
    public final void processSample(double vs, double prevAlt) {
        long now = System.currentTimeMillis();

        // With sinkThreshold -1.0, a thermal starts above -0.8 and ends below -1.2; between those
        // values the current state holds. The same sweep sound plays on entry and on exit.
        if (verticalSpeed > sinkThreshold + 0.2) {
            if (inThermal) {
                thermalGain += speedSum - prevAlt;
            } else {
                inThermal = true;
                thermalGain = 0;
                thermalStartTime = now;
                lastThermalEndTime = 0;
                if (thermalSoundEnabled) playSound(Aplicacion.instance, R.raw.sweep1);
            }
        } else if (verticalSpeed < sinkThreshold - 0.2) {
            if (inThermal) {
                inThermal = false;
                lastThermalEndTime = now;
                if (thermalSoundEnabled) playSound(Aplicacion.instance, R.raw.sweep1);
            }
        } else {
            if (inThermal) {
                thermalGain += speedSum - prevAlt;
            }
        }

        // Displays are formatted at most once a second, and the views are updated on the UI
        // thread.
        if (now - lastRefreshTime > 1000) {
            lastRefreshTime = now;
            updateThermalDisplay();
            updateAverageDisplay();
            updateVerticalDisplay();
            Aplicacion.instance.runOnUiThread(this::refreshViews);
        }
    }

    private void refreshViews() {
        dataSource.update(thermalView, verticalSpeedView, averageSpeedView);
    }
}
