/*
 * Collects readings from ANT+ fitness sensors (heart rate, stride sensor, bike speed, cadence and
 * power, temperature) through AntSensorManager, keeps the latest values and turns them into
 * dashboard cells, spoken messages and per-point track statistics. start, or restoreState through
 * startAnt, sets the sensor flags in app.settings and reaches registerSensors, which starts each
 * enabled sensor and installs antListener. The listener's callbacks filter by those flags and hand
 * data to the on* handlers, which store values with timestamps and refresh the matching
 * update*Field methods. TrackLogger calls onPacket for each recorded point, and only recent values
 * are copied into it. Connection errors retry registration through a main-thread Handler before
 * stop, and saveState/restoreState carry the flags and accumulated totals through StateStore.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * PacketListener is what lets TrackLogger call onPacket for every track point once start or
 * startAnt has passed this object to addPointListener; stop removes it again.
 */
public class AntPlusLogger extends AbstractLogger implements PacketListener {

    /**
     * Shared instance, created on the first getInstance call; every other part of the class works
     * on this one object.
     */
    public static AntPlusLogger instance;
    /**
     * Read once when the object is built, so Aplicacion.instance must already exist before the
     * first getInstance call. Every update method asks it whether a cell is visible and pushes
     * changed cells through it.
     */
    public final DashboardModel fieldManager = Aplicacion.instance.prefsHelper;
    /**
     * Pads a truncated fraction to two digits, so 5 becomes "05" and 37 stays "37".
     */
    public final DecimalFormat df = new DecimalFormat("00");
    /**
     * Placeholder text written into a cell when its sensor group is switched off.
     */
    public final String vacio = "--";
    /**
     * Each cell carries value, decimals and unit strings for one dashboard field type; the update
     * methods fill value and decimals, and loadPreferences fills most units.
     */
    public final DashboardModel.DashboardCell hrm = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO);
    public final DashboardModel.DashboardCell hrmMin = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MIN);
    public final DashboardModel.DashboardCell hrmMax = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MAX);
    public final DashboardModel.DashboardCell hrmMed = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MED);
    public final DashboardModel.DashboardCell calorias = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CALORIAS);
    public final DashboardModel.DashboardCell hrmK = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_KAR);
    public final DashboardModel.DashboardCell hrmMedK = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MED_KAR);
    /**
     * velo and dist are shared by the bike path and the stride-sensor path, so whichever of
     * updateBikeFields or updateSdmFields runs last decides what they show.
     */
    public final DashboardModel.DashboardCell velo = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANTVELO);
    public final DashboardModel.DashboardCell dist = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANTDIST);
    public final DashboardModel.DashboardCell strides = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANTSTRIDES);
    public final DashboardModel.DashboardCell cadence = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANTCADENCE);
    public final DashboardModel.DashboardCell temperature = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TEMPERATURA_ANT);

    public final DashboardModel.DashboardCell bikeCadence = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_BIKE_CADENCE);
    public final DashboardModel.DashboardCell bikeTicks = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_BIKE_TICKS);
    public final DashboardModel.DashboardCell bikePower = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_POWER);
    public final DashboardModel.DashboardCell bikeTorque = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_TORQUE);
    public final DashboardModel.DashboardCell bikeTotalPower = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_POWER_TOT);
    public final DashboardModel.DashboardCell bikeTotalTorque = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_TORQUE_TOT);
    /**
     * The three battery cells are written only by antListener.onPage, with the battery status
     * text, and are never pushed through fieldManager here.
     */
    public final DashboardModel.DashboardCell sdmBat = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_SDM_BATERIA);
    public final DashboardModel.DashboardCell bikeBat = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_BIKE_BATERIA);
    public final DashboardModel.DashboardCell tempBat = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.ANT_TEMP_BATERIA);
    /**
     * cadence1 and cadence2 show the integer part of the sliding averages cadence_a1 and
     * cadence_a2.
     */
    public final DashboardModel.DashboardCell cadence1 = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCCADENCE_T1);
    public final DashboardModel.DashboardCell cadence2 = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCCADENCE_T2);
    /**
     * Index 0 is the range-alert switch (1 on, 0 off), index 1 the lower and index 2 the upper
     * heart-rate bound. The constructor sets 0, 0, 250 and loadPreferences overwrites all three.
     */
    public final int[] hrZones;
    /**
     * Minimum gap between accepted heart-rate readings and between temperature field refreshes.
     */
    public final long minIntervalMs = 1000L;
    /**
     * -1 matches no real zone, so the first reading after a reset always counts as a zone change
     * and gets announced.
     */
    public int zone = -1;
    public Handler handler;
    /**
     * Number of reconnect attempts scheduled by handleConnectionLost; start and stop set it back
     * to 0.
     */
    public int retryCount;
    public AntSensorManager antService;
    /**
     * The last*Time fields are written when a value arrives and read by onPacket to decide whether
     * a value is still fresh enough to record.
     */
    public long lastHrTime;
    public long lastSpeedTime;
    public long lastTempTime;
    public long lastCadTime;
    public long lastHrAlertTime;
    public float heartRate;
    /**
     * Latest sensor values. Despite its name, bikeDist_p holds the stride-sensor distance set in
     * onStepData. wheelDist_p, torqueAccu_p, bikeDist_p and the long totals below are running
     * totals: saveState stores them and registerSensors passes them to startSensor.
     */
    public float temperature_p, bikeSpeed_p, bikeDist_p, bikeCadence_p, bikePower_p, bikeTorque_p, wheelDist_p, torqueAccu_p, sdmSpeed, sdmCadence;
    /**
     * strides_p comes from the stride sensor; bikeTicks_p and bikeAccumPower_p come from the bike
     * sensors.
     */
    public long strides_p, bikeTicks_p, bikeAccumPower_p;
    public int hrPercent;
    /**
     * Both averages receive every cadence reading from all three data handlers. loadPreferences
     * sets their windows.
     */
    public SlidingAverage cadence_a1 = new SlidingAverage(), cadence_a2 = new SlidingAverage();
    /**
     * Read from the "ant_rueda" preference and passed as text to the bike sensors when they are
     * started.
     */
    public float wheelSize = 2;
    /**
     * totales picks total session time over last-segment time for calories; fahrenheit switches
     * the temperature display to °F.
     */
    public boolean totales, fahrenheit;

    public AntPlusLogger() {
        hrZones = new int[]{0, 0, 250}; // activado min max
    }

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads that both saw null from each creating an object.
     */
    public static AntPlusLogger getInstance() {
        if (instance == null) {
            synchronized (AntPlusLogger.class) {
                if (instance == null) instance = new AntPlusLogger();
            }
        }
        return instance;
    }

    /**
     * Reactivates the sensors saved by saveState; restoreState calls it on the UI thread. Sensors
     * are registered here only when antAlwaysOn is set. Otherwise the PAUSED state set below makes
     * the next onResume register them, so either way they are started once.
     */
    private void startAnt(boolean hrm, boolean sdm, boolean bikeCadence, boolean bikeSpeed, boolean bikeCadSpeed, boolean temp, boolean bikePower) {
        // Registers with the app's service list before anything else.
        app.services.register(this);

        // Handler and sensor manager are created lazily because this path can run before start
        // ever has.
        if (handler == null) createHandler();

        if (antService == null) antService = AntSensorManager.getInstance(Aplicacion.instance);

        if (hrm) {
            // Alerts are needed if any of three features uses heart rate: the range check, spoken
            // range alerts or spoken zone changes.
            if (hrZones[0] == 1 || app.settings.ttsHrAlerts || app.settings.hmZone) {
                startAlerts();
            }
        }

        app.settings.antHrm = hrm;
        app.settings.antSdm = sdm;
        app.settings.antBikeCadence = bikeCadence;
        app.settings.antBikeSpeed = bikeSpeed;
        app.settings.antBikeCadSpeed = bikeCadSpeed;
        app.settings.antTemperature = temp;
        app.settings.antBikePower = bikePower;
        // antActive is true while at least one sensor type is enabled.
        app.settings.antActive = hrm || sdm || bikeCadence || bikeSpeed || bikeCadSpeed || temp || bikePower;

        if (app.settings.antAlwaysOn) registerSensors();

        // Without this registration onPacket would never be called and no sensor values would
        // reach the track.
        TrackLogger.getInstance().addPointListener(this);

        // Forces the next heart-rate reading to be treated as a zone change.
        zone = -1;

        // PAUSED is the state onResume checks before it registers sensors.
        state = LoggerConstants.State.PAUSED;

        // Persists the flags just set, so a further restart restores the same selection.
        saveState();

        // Speaks the current heart-rate summaries if spoken notifications are enabled.
        publishState();
    }

    /**
     * Check if hr is out of range and alerts to the user.
     */
    public final void checkHeartRateAlert(float hr_f) {
        // The spoken message uses the truncated integer, while the range test below uses the
        // float, so 160.5 with max 160 is out of range but is spoken as "160".
        int hr = (int) hr_f;
        int min = hrZones[1];
        int max = hrZones[2];
        long ahora = System.currentTimeMillis();
        // at most one alert every 12 s, and only when the range check is enabled
        if (ahora - lastHrAlertTime > 12 * 1000 && hrZones[0] == 1) {
            String msg = "";
            // Example with min 80 and max 160: 165 takes the over-max message, 75 the under-min
            // message, and 120 does nothing and leaves the 12 s timer untouched.
            if (hr_f > max || hr_f < min) {
                // The timer is reset only when an alert actually fires, so the 12 s gap is
                // measured from the previous alert.
                lastHrAlertTime = ahora;
                // Speech is used only when spoken alerts are enabled and a TextToSpeech engine
                // exists; otherwise the heart-rate ringtone plays.
                if (app.settings.ttsHrAlerts && tts != null) {
                    if (hr_f > max) {
                        msg = String.format(app.getString(R.string.tts_hrm_max), String.valueOf(hr));
                    } else {
                        msg = String.format(app.getString(R.string.tts_hrm_min), String.valueOf(hr));
                    }

                    // QUEUE_ADD appends the alert after any speech already queued instead of
                    // cutting it off.
                    tts.speak(msg, TextToSpeech.QUEUE_ADD);
                } else {
                    AlarmHelper.play(app.settings.ringtoneHrm);
                }
            }
        }
    }

    /**
     * For each enabled sensor type that is not already active, starts it with its paired id first,
     * followed by the current stored totals as strings. Because running sensors are skipped, the
     * method can be called again after a retry or on resume and only the missing ones start. Each
     * failed start goes to handleConnectionLost(true).
     */
    public final void registerSensors() {
        if (app.settings.antHrm && !antService.isActive(AntSensorManager.SensorType.PULSOMETRO)) {
            if (!antService.startSensor(AntSensorManager.SensorType.PULSOMETRO, new String[]{String.valueOf(app.settings.antHrmId)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antSdm && !antService.isActive(AntSensorManager.SensorType.PODOMETRO)) {
            // The stride sensor gets its distance and stride count after the id.
            if (!antService.startSensor(AntSensorManager.SensorType.PODOMETRO, new String[]{String.valueOf(app.settings.antSdmId), String.valueOf(bikeDist_p), String.valueOf(strides_p)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antBikePower && !antService.isActive(AntSensorManager.SensorType.BIKE_POWER)) {
            // The power sensor gets ticks, wheel distance, accumulated torque, accumulated power
            // and wheel size after its id.
            if (!antService.startSensor(AntSensorManager.SensorType.BIKE_POWER, new String[]{String.valueOf(app.settings.antBikePowerId), String.valueOf(bikeTicks_p), String.valueOf(wheelDist_p), String.valueOf(torqueAccu_p), String.valueOf(bikeAccumPower_p), String.valueOf(wheelSize)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antTemperature && !antService.isActive(AntSensorManager.SensorType.TEMPERATURA)) {
            if (!antService.startSensor(AntSensorManager.SensorType.TEMPERATURA, new String[]{String.valueOf(app.settings.antTempId)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antBikeCadence && !antService.isActive(AntSensorManager.SensorType.BIKE_CADENCIA)) {
            // The three bike speed and cadence variants take the same argument layout: id, wheel
            // distance, ticks, wheel size.
            if (!antService.startSensor(AntSensorManager.SensorType.BIKE_CADENCIA, new String[]{String.valueOf(app.settings.antBikeId), String.valueOf(wheelDist_p), String.valueOf(bikeTicks_p), String.valueOf(wheelSize)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antBikeCadSpeed && !antService.isActive(AntSensorManager.SensorType.BIKE_CAD_VELO)) {
            if (!antService.startSensor(AntSensorManager.SensorType.BIKE_CAD_VELO, new String[]{String.valueOf(app.settings.antBike3Id), String.valueOf(wheelDist_p), String.valueOf(bikeTicks_p), String.valueOf(wheelSize)})) {
                handleConnectionLost(true);
            }
        }
        if (app.settings.antBikeSpeed && !antService.isActive(AntSensorManager.SensorType.BIKE_VELOCIDAD)) {
            if (!antService.startSensor(AntSensorManager.SensorType.BIKE_VELOCIDAD, new String[]{String.valueOf(app.settings.antBike2Id), String.valueOf(wheelDist_p), String.valueOf(bikeTicks_p), String.valueOf(wheelSize)})) {
                handleConnectionLost(true);
            }
        }
        // The listener is installed on every call, after the start attempts, so callbacks always
        // reach antListener.
        antService.setListener(antListener);
    }

    public final void onHeartRate(int reading) {
        long ahora = System.currentTimeMillis();
        // Readings closer than minIntervalMs to the last accepted one are dropped without touching
        // any state, so lastHrTime always holds the time of an accepted reading.
        if (ahora - lastHrTime < minIntervalMs) return;

        if (reading > 0) heartRate = reading;
        else heartRate = 0;

        lastHrTime = ahora;

        // Zone and percent come from the fitness model for the new value and are kept in zone and
        // hrPercent for the dashboard cell and publishState.
        int zonaHr = app.settings.fitnessModel.zone(heartRate);
        int percent = app.settings.fitnessModel.percentOfRange(heartRate);

        // si ha cambiado de zona -> TTS
        if (app.settings.hmZone && tts != null) {
            if (zonaHr != zone) {
                // Locale.US keeps ASCII digits; percent 72 in zone 3 is spoken as "72% Z3".
                String percentText = String.format(Locale.US, "%d%%", percent);
                String zoneText = String.format(Locale.US, " Z%d", zonaHr);
                tts.speak(percentText + zoneText, TextToSpeech.QUEUE_ADD);
            }
        }

        // Stored after the comparison so that the next reading is compared with this one.
        zone = zonaHr;
        hrPercent = percent;

        // The order matters: the fields are refreshed first, then calories, which read the track's
        // heart-rate stats, and the range alert comes last.
        updateHrFields(heartRate);
        updateCaloriesField();

        checkHeartRateAlert(heartRate);
    }

    /**
     * A negative argument means no new value, and the previous one is kept. Only speed and cadence
     * stamp their times, because onPacket checks freshness only for those.
     */
    public final void onWheelData(float speed, float dist, long revolutions, float cadence) {
        long ahora = System.currentTimeMillis();
        if (speed >= 0) {
            bikeSpeed_p = speed;
            lastSpeedTime = ahora;
        }
        if (dist >= 0)
            wheelDist_p = dist;

        if (cadence >= 0) {
            lastCadTime = ahora;
            bikeCadence_p = cadence;
        }
        if (revolutions >= 0) bikeTicks_p = revolutions;

        // Cadence goes into both averages exactly as received, on every call.
        cadence_a1.add(ahora, cadence);
        cadence_a2.add(ahora, cadence);

        updateBikeFields();
    }

    /**
     * Follows the same negative-means-keep rule for speed, distance, cadence and ticks. Power,
     * torque and the accumulated values are replaced only when greater than zero, so a reading of
     * 0 leaves the previous value in place.
     */
    public final void onBikePowerData(float power, float torque, float cadence, float speed, float distance, float accumulatedTorque, long wheelTicks, long accumulatedPower, int pedalPowerPercentage, float leftTorqueEffectiveness, float rightTorqueEffectiveness, float leftOrCombinedPedalSmoothness, float rightPedalSmoothness) {
        long ahora = System.currentTimeMillis();
        if (speed >= 0) {
            lastSpeedTime = ahora;
            bikeSpeed_p = speed;
        }
        if (distance >= 0) wheelDist_p = distance;
        if (cadence >= 0) {
            lastCadTime = ahora;
            bikeCadence_p = cadence;
        }
        if (wheelTicks >= 0) bikeTicks_p = wheelTicks;
        if (accumulatedPower > 0) bikeAccumPower_p = accumulatedPower;
        if (accumulatedTorque > 0) torqueAccu_p = accumulatedTorque;
        if (power > 0) bikePower_p = power;
        if (torque > 0) bikeTorque_p = torque;

        cadence_a1.add(ahora, cadence);
        cadence_a2.add(ahora, cadence);

        updateBikeFields();
    }

    /**
     * Stride-sensor data shares lastSpeedTime and lastCadTime with the bike handlers, so
     * onPacket's freshness test for either source uses the latest update from any of them.
     */
    public final void onStepData(float speed, float dist, long strides, float cadence) {
        long ahora = System.currentTimeMillis();
        if (speed >= 0) {
            lastSpeedTime = ahora;
            sdmSpeed = speed;
        }

        if (dist >= 0) bikeDist_p = dist;

        if (cadence >= 0) {
            lastCadTime = ahora;
            sdmCadence = cadence;
        }

        if (strides >= 0) strides_p = strides;

        cadence_a1.add(ahora, cadence);
        cadence_a2.add(ahora, cadence);

        updateSdmFields();
    }

    public final void onTemperature(float temp) {
        // The value is stored before the throttle check, so onPacket always sees the newest
        // reading. Only the field refresh and the timestamp are limited to once per minIntervalMs.
        temperature_p = temp;

        long ahora = System.currentTimeMillis();
        if (ahora - lastTempTime < minIntervalMs) return;

        lastTempTime = ahora;

        updateTemperatureField();
    }

    /**
     * Redraws every cell from the current values. When stop calls this after clearing the sensor
     * flags, each update method takes its placeholder branch.
     */
    public final void resetValues() {
        updateHrFields(0);
        updateCaloriesField();
        updateBikeFields();
        updateSdmFields();
        updateTemperatureField();
    }


    public final void handleConnectionLost(boolean changedStatus) {
        // A retry already pending (message 1 queued) absorbs further failures, so several sensors
        // failing together schedule a single retry.
        if (handler != null && !handler.hasMessages(1)) {
            // With reconnect enabled: first failure retryCount 0→1, retry in 10 s; second 1→2,
            // retry again; the third finds 2 and stops the logger.
            if (app.settings.antReconnect && retryCount < 2) {
                if (changedStatus) {
                    AlarmHelper.play(app.settings.ringtoneExcl);
                    Aplicacion.instance.showResourceMessage(R.string.bt_con_lost_antplus, Toast.LENGTH_LONG);
                }
                // The delayed message comes back to createHandler's handler, which calls
                // registerSensors.
                handler.sendEmptyMessageDelayed(1, 10000);
                retryCount++;
            } else {
                // Once retries are exhausted or reconnect is off, everything stops and a service
                // event is posted.
                stop();
                app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
            }
        }
    }

    /**
     * Works in three groups, each gated by the sensor types that supply it: speed and distance,
     * then cadence and ticks, then power and torque. Only visible cells are recomputed and pushed.
     * A disabled group has its strings set to the placeholder without being pushed.
     */
    public final void updateBikeFields() {
        if (app.settings.antBikeSpeed || app.settings.antBikeCadSpeed || app.settings.antBikePower) {
            if (fieldManager.isVisible(velo.type)) {
                double speed = app.settings.speedConverter.convert(bikeSpeed_p);
                velo.value = String.valueOf((int) speed);
                // When the converter's factor exceeds 10, the fraction is shown in sixtieths after
                // ":" (5.5 gives "5" and ":30"); otherwise in hundredths after "." (12.345 gives
                // "12" and ".34"). Both truncate rather than round.
                if (app.settings.speedConverter.getFactor() > 10) {
                    velo.decimals = ":" + df.format((int) ((speed - (int) speed) * 60));
                } else
                    velo.decimals = "." + df.format((int) ((speed - (int) speed) * 100));
                fieldManager.update(velo);
            }
            if (fieldManager.isVisible(dist.type)) {
                // distanceFactor scales the stored wheel distance to display units; 3.257 shows as
                // "3" and ".25". Math.abs keeps the fraction unsigned.
                double distState = app.settings.distanceFactor * wheelDist_p;
                dist.value = String.valueOf((int) distState);
                dist.decimals = "." + df.format(Math.abs((int) ((distState - (int) distState) * 100)));
                fieldManager.update(dist);
            }
        } else {
            velo.value = vacio;
            velo.decimals = "";
            dist.value = vacio;
            dist.decimals = "";
        }

        if (app.settings.antBikeCadence || app.settings.antBikeCadSpeed || app.settings.antBikePower) {
            if (fieldManager.isVisible(bikeTicks.type)) {
                bikeTicks.value = String.valueOf(bikeTicks_p);
                fieldManager.update(bikeTicks);
            }
            if (fieldManager.isVisible(bikeCadence.type)) {
                bikeCadence.value = String.valueOf((int) bikeCadence_p);
                bikeCadence.decimals = "." + df.format((int) ((bikeCadence_p - (int) bikeCadence_p) * 100));
                fieldManager.update(bikeCadence);
            }
            if (fieldManager.isVisible(cadence1.type)) {
                cadence1.value = String.valueOf((int) cadence_a1.getAverage());
                fieldManager.update(cadence1);
            }
            if (fieldManager.isVisible(cadence2.type)) {
                cadence2.value = String.valueOf((int) cadence_a2.getAverage());
                fieldManager.update(cadence2);
            }
        } else {
            bikeCadence.value = vacio;
            bikeCadence.decimals = "";
            bikeTicks.value = vacio;
            cadence1.value = vacio;
            cadence2.value = vacio;
        }
        if (app.settings.antBikePower) {
            // The four power cells are refreshed and pushed together as soon as any one of them is
            // visible.
            if (fieldManager.isVisible(bikePower.type) || fieldManager.isVisible(bikeTotalPower.type) || fieldManager.isVisible(bikeTorque.type) || fieldManager.isVisible(bikeTotalTorque.type)) {
                bikePower.value = String.valueOf((int) bikePower_p);
                bikeTotalPower.value = String.valueOf(bikeAccumPower_p);
                bikeTorque.value = String.valueOf((int) bikeTorque_p);
                bikeTotalTorque.value = String.valueOf(torqueAccu_p);
                fieldManager.update(bikePower, bikeTotalPower, bikeTorque, bikeTotalTorque);
            }
        } else {
            bikePower.value = vacio;
            bikeTotalPower.value = vacio;
            bikeTorque.value = vacio;
            bikeTotalTorque.value = vacio;
        }
    }

    /**
     * The live value comes from the argument, the zone cell from zone and hrPercent set by
     * onHeartRate, and max, min and average from the heart-rate stats of the track's observer
     * packet.
     */
    public final void updateHrFields(float hr_f) {
        if (app.settings.antHrm) {
            if (fieldManager.isVisible(hrm.type)) {
                hrm.value = String.valueOf((int) hr_f);
                fieldManager.update(hrm);
            }
            if (fieldManager.isVisible(hrmK.type)) {
                hrmK.decimals = String.format(Locale.US, " Z%d", zone);
                hrmK.value = String.format(Locale.US, "%d%%", hrPercent);
                fieldManager.update(hrmK);
            }
            Packet p = TrackLogger.getInstance().getTrackSessionInstance().getObserver();
            // The observer packet can be null and its stats can be empty; in either case the stat
            // cells keep their previous strings.
            Packet.Stats st = p != null ? p.heartRate : null;
            if (st != null && st.hasData()) {
                if (fieldManager.isVisible(hrmMax.type) || fieldManager.isVisible(hrmMin.type)) {
                    hrmMax.value = String.valueOf((int) st.max);
                    hrmMin.value = String.valueOf((int) st.min);
                    fieldManager.update(hrmMax, hrmMin);
                }
                if (fieldManager.isVisible(hrmMed.type)) {
                    hrmMed.value = String.valueOf((int) st.avg);
                    fieldManager.update(hrmMed);
                }
                if (fieldManager.isVisible(hrmMedK.type)) {
                    // The average's zone and percent are computed fresh from st.avg, not taken
                    // from the live zone field.
                    int avgZone = app.settings.fitnessModel.zone(st.avg);
                    int avgPercent = app.settings.fitnessModel.percentOfRange(st.avg);
                    hrmMedK.decimals = String.format(Locale.US, " Z%d", avgZone);
                    hrmMedK.value = String.format(Locale.US, "%d%%", avgPercent);
                    fieldManager.update(hrmMedK);
                }
            }
        } else {
            hrm.value = vacio;
            hrmMax.value = vacio;
            hrmMin.value = vacio;
            hrmMed.value = vacio;
            hrmK.decimals = "";
            hrmK.value = "";
            hrmMedK.decimals = "";
            hrmMedK.value = "";
        }
    }

    public final void updateCaloriesField() {
        if (app.settings.antHrm && fieldManager.isVisible(calorias.type)) {
            Packet packet = TrackLogger.getInstance().getTrackSessionInstance().getObserver();
            if (packet != null && packet.heartRate.hasData()) {
                TrackLogger trackLogger = TrackLogger.getInstance();
                // Duration is 0 without an active track; otherwise totales picks total session
                // time or the last segment's time. Calories come from that time, the average heart
                // rate and the session's scale.
                long time = trackLogger.hasActiveTrack() ? (totales ? trackLogger.getTrackSessionInstance().totalDuration : trackLogger.getTrackSessionInstance().getLastSegment().duration) : 0;
                calorias.value = String.valueOf((int) app.settings.fitnessModel.calories(time, packet.heartRate.avg, trackLogger.getTrackSessionInstance().scale));
            } else {
                calorias.value = vacio;
            }
            // The cell is pushed even when it holds the placeholder, so a visible calories cell is
            // cleared once heart-rate data disappears.
            fieldManager.update(calorias);
        } else {
            calorias.value = vacio;
        }
    }

    /**
     * Same formatting as updateBikeFields, but fed from the stride sensor, with strides and
     * cadence cells as well. Because velo and dist are shared, an active bike sensor and an active
     * stride sensor overwrite each other's values.
     */
    public final void updateSdmFields() {
        if (app.settings.antSdm) {
            if (fieldManager.isVisible(velo.type)) {
                double speed = app.settings.speedConverter.convert(sdmSpeed);
                velo.value = String.valueOf((int) speed);
                if (app.settings.speedConverter.getFactor() > 10) {
                    velo.decimals = ":" + df.format((int) ((speed - (int) speed) * 60));
                } else
                    velo.decimals = "." + df.format((int) ((speed - (int) speed) * 100));
                fieldManager.update(velo);
            }
            if (fieldManager.isVisible(dist.type)) {
                double distState = app.settings.distanceFactor * bikeDist_p;
                dist.value = String.valueOf((int) distState);
                dist.decimals = "." + df.format(Math.abs((int) ((distState - (int) distState) * 100)));
                fieldManager.update(dist);
            }
            if (fieldManager.isVisible(strides.type)) {
                strides.value = String.valueOf(strides_p);
                fieldManager.update(strides);
            }
            if (fieldManager.isVisible(cadence.type)) {
                cadence.value = String.valueOf((int) sdmCadence);
                cadence.decimals = "." + df.format((int) ((sdmCadence - (int) sdmCadence) * 100));
                fieldManager.update(cadence);
            }
            if (fieldManager.isVisible(cadence1.type)) {
                cadence1.value = String.valueOf((int) cadence_a1.getAverage());
                fieldManager.update(cadence1);
            }
            if (fieldManager.isVisible(cadence2.type)) {
                cadence2.value = String.valueOf((int) cadence_a2.getAverage());
                fieldManager.update(cadence2);
            }
        } else {
            velo.value = vacio;
            velo.decimals = "";
            dist.value = vacio;
            dist.decimals = "";
            cadence.value = vacio;
            cadence.decimals = "";
            strides.value = vacio;
            cadence1.value = vacio;
            cadence2.value = vacio;
        }
    }

    public final void updateTemperatureField() {
        if (app.settings.antTemperature && fieldManager.isVisible(temperature.type)) {
            // Conversion is °C × 1.8 + 32, so 20 °C shows as 68.
            float val = fahrenheit ? temperature_p * 1.8f + 32 : temperature_p;
            // Truncating -0.5 gives 0 and loses the sign, so "-" is added by hand to show "-0"
            // with ".50"; for -3.25 the integer is already "-3".
            temperature.value = (val < 0 && (int) val == 0 ? "-" : "") + (int) val;
            temperature.decimals = "." + df.format(Math.abs((int) ((val - (int) val) * 100)));
            fieldManager.update(temperature);
        } else {
            temperature.value = vacio;
            temperature.decimals = "";
        }
    }

    /**
     * Each has* method treats an id above 0 as a paired device of that type.
     */
    public boolean hasHeartRate() {
        return app.settings.antHrmId > 0;
    }

    public boolean hasTemperature() {
        return app.settings.antTempId > 0;
    }

    public boolean hasSdm() {
        return app.settings.antSdmId > 0;
    }

    public boolean hasBikeCadence() {
        return app.settings.antBikeId > 0;
    }

    public boolean hasBikePower() {
        return app.settings.antBikePowerId > 0;
    }

    public boolean hasBikeSpeed() {
        return app.settings.antBike2Id > 0;
    }

    public boolean hasBikeCadenceSpeed() {
        return app.settings.antBike3Id > 0;
    }

    /**
     * True if any of the requested sensors has no paired device yet.
     */
    public boolean needsConfiguration(boolean hrm, boolean sdm, boolean bikeCadence, boolean bikeSpeed, boolean bikeCadSpeed, boolean temp, boolean bikePower) {
        // Returns true as soon as one requested type has a stored id of 0.
        return app.settings.antBikePowerId == 0 && bikePower
                || app.settings.antTempId == 0 && temp
                || app.settings.antBike3Id == 0 && bikeCadSpeed
                || app.settings.antBike2Id == 0 && bikeSpeed
                || app.settings.antBikeId == 0 && bikeCadence
                || app.settings.antSdmId == 0 && sdm
                || app.settings.antHrmId == 0 && hrm;
    }

    public final void createHandler() {
        // Bound to the main looper, so retries, and therefore registerSensors, run on the main
        // thread whatever thread scheduled them.
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // retry registering the sensors after a lost connection
                if (msg.what == 1) {
                    registerSensors();
                }
            }
        };
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.ANTLOGGER;
    }

    @Override
    public void loadPreferences() {
        // All values come from the current profile. Float.parseFloat and Integer.parseInt throw
        // NumberFormatException if a stored string is not a number.
        SharedPreferences pr = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        wheelSize = Float.parseFloat(pr.getString("ant_rueda", "2"));
        hrZones[0] = (pr.getBoolean("heartMonitor_minmax", false)) ? 1 : 0;
        hrZones[1] = Integer.parseInt(pr.getString("heartMonitor_min", "80"));
        hrZones[2] = Integer.parseInt(pr.getString("heartMonitor_max", "160"));

        // Alerts follow the same three-feature rule as startAnt and start, but here they are also
        // stopped when none applies.
        if (app.settings.antHrm && (hrZones[0] == 1 || app.settings.ttsHrAlerts || app.settings.hmZone)) {
            startAlerts();
        } else {
            stopAlerts();
        }

        // Window preferences are in minutes and are converted to milliseconds: the defaults 0.5
        // and 1 give 30000 and 60000.
        long i1 = (long) (60000.0 * Double.parseDouble(pr.getString("cad_i1", "0.5")));
        long i2 = (long) (60000.0 * Double.parseDouble(pr.getString("cad_i2", "1")));
        cadence_a1.restart(i1);
        cadence_a2.restart(i2);

        String cal = app.getString(R.string.units_kcal);
        String bpm = app.getString(R.string.units_beatspm);
        String rpm = app.getString(R.string.units_revolutionspm);
        String rev = app.getString(R.string.units_revolutions);
        String spm = app.getString(R.string.units_stepspm);
        String stp = app.getString(R.string.units_steps);

        totales = pr.getBoolean("dashboard_totales", true);

        calorias.unit = cal;
        hrm.unit = bpm;
        hrmMax.unit = bpm;
        hrmMin.unit = bpm;
        hrmMed.unit = bpm;
        velo.unit = app.settings.speedUnitLabel;
        dist.unit = app.settings.distanceUnitLabel;

        // Exact string match; any other unit label leaves the display in Celsius.
        fahrenheit = app.settings.unitsTemperature.equals("°F");
        temperature.unit = app.settings.unitsTemperature;

        bikeTotalPower.unit = " W";
        bikeTotalTorque.unit = " Nm";
        bikeCadence.unit = rpm;
        bikePower.unit = " W";
        bikeTicks.unit = rev;
        bikeTorque.unit = " Nm";
        cadence.unit = spm;
        strides.unit = stp;
    }

    @Override
    public void publishState() {
        if (app.settings.antHrm && tts != null) {
            Packet p = TrackLogger.getInstance().getTrackSessionInstance().getObserver();

            if (app.settings.notificationPrefs.heartRate) {
                String msg = String.format(app.getString(R.string.tts_hrm), String.valueOf((int) heartRate));
                tts.speak(msg, TextToSpeech.QUEUE_ADD);
            }
            if (app.settings.notificationPrefs.heartRateZone) {
                String percentText = String.format(Locale.US, "%d%%", hrPercent);
                String zoneText = String.format(Locale.US, " Z%d", zone);
                String msg = String.format(app.getString(R.string.tts_hrmk), percentText + zoneText);
                tts.speak(msg, TextToSpeech.QUEUE_ADD);
            }
            if (p != null && p.heartRate.hasData()) {
                if (app.settings.notificationPrefs.avgHeartRate) {
                    String msg = String.format(app.getString(R.string.tts_hrm_avg), String.valueOf((int) p.heartRate.avg));
                    tts.speak(msg, TextToSpeech.QUEUE_ADD);
                }
                if (app.settings.notificationPrefs.avgHeartRateZone) {
                    float hr = p.heartRate.avg;
                    int z = app.settings.fitnessModel.zone(hr);
                    int percent = app.settings.fitnessModel.percentOfRange(hr);
                    String percentText = String.format(Locale.US, "%d%%", percent);
                    String zoneText = String.format(Locale.US, " Z%d", z);
                    String msg = String.format(app.getString(R.string.tts_hrm_avgk), percentText + zoneText);
                    tts.speak(msg, TextToSpeech.QUEUE_ADD);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Sensors left running during a pause because of antAlwaysOn are not registered again;
        // otherwise coming out of PAUSED starts them. Any other state just moves to STARTED.
        if (state == LoggerConstants.State.PAUSED && !app.settings.antAlwaysOn) {
            registerSensors();
        }
        state = LoggerConstants.State.STARTED;
    }

    @Override
    public void onPacket(Packet packet, PacketMeta packetMeta) {

        // A value is copied only if it is plausible and was updated recently: 8 s for heart rate,
        // cadence and speed, 10 s for temperature.
        long current = System.currentTimeMillis();

        // meta slots: 0 heart rate, 1 cadence, 2 temperature, 3 speed
        if (heartRate > 0 && current - lastHrTime < 8000) {
            packet.heartRate.add(heartRate);
            packetMeta.setValue(0, heartRate);
        }
        // -273.16 lies just below absolute zero, so any real temperature passes and only the
        // freshness window matters.
        if (temperature_p > -273.16f && current - lastTempTime < 10000) {
            packetMeta.setValue(2, temperature_p);
            packet.temperature.add(temperature_p);
        }
        // Bike cadence wins over stride cadence. Both share lastCadTime, so the stride value is
        // used only when the bike value is 0 or less and some cadence arrived in the last 8 s.
        // Speed below follows the same rule.
        if (bikeCadence_p > 0 && current - lastCadTime < 8000) {
            packetMeta.setValue(1, bikeCadence_p);
            packet.cadence.add(bikeCadence_p);
        } else if (sdmCadence > 0 && current - lastCadTime < 8000) {
            packetMeta.setValue(1, sdmCadence);
            packet.cadence.add(sdmCadence);
        }
        if (bikeSpeed_p > 0 && current - lastSpeedTime < 8000) {
            packetMeta.setValue(3, bikeSpeed_p);
            packet.speed.add(bikeSpeed_p);
        } else if (sdmSpeed > 0 && current - lastSpeedTime < 8000) {
            packetMeta.setValue(3, sdmSpeed);
            packet.speed.add(sdmSpeed);
        }
    }

    @Override
    public void saveState() {
        // A CREATED state clears the stored bundle, so restoreState finds nothing to bring back.
        if (state == LoggerConstants.State.CREATED) {
            StateStore.remove("ESTADO_AntLogger");
        } else {
            Bundle bundle = new Bundle();
            // In this branch the flag is always true, and restoreState needs it true to restart
            // anything.
            boolean estado = state != LoggerConstants.State.CREATED;
            bundle.putBoolean("activo", estado);
            boolean hrm = app.settings.antHrm;
            bundle.putBoolean("hrm", hrm);
            bundle.putBoolean("sdm", app.settings.antSdm);
            bundle.putBoolean("bik", app.settings.antBikeCadence);
            bundle.putBoolean("bik2", app.settings.antBikeSpeed);
            bundle.putBoolean("bik3", app.settings.antBikeCadSpeed);
            bundle.putBoolean("temp", app.settings.antTemperature);
            bundle.putBoolean("bik4", app.settings.antBikePower);
            // restoreState reads these same keys back into the same fields, so any change to a key
            // name or key/field pairing must be made in both methods.
            bundle.putLong("bik_st", strides_p);
            bundle.putFloat("bik_dist", bikeDist_p);
            bundle.putLong("acuPowerId", bikeAccumPower_p);
            bundle.putFloat("distPowerId", wheelDist_p);
            bundle.putLong("stridesPowerId", bikeTicks_p);
            bundle.putFloat("acuTorqueId", torqueAccu_p);
            StateStore.put(bundle, "ESTADO_AntLogger");
        }
    }

    @Override
    public void onPause() {
        // The previous state is kept because sensors are released only when the logger was
        // actually running and antAlwaysOn is off.
        LoggerConstants.State temp = state;
        state = LoggerConstants.State.PAUSED;
        if ((temp == LoggerConstants.State.STARTED) && !app.settings.antAlwaysOn) {
            antService.releaseAll();
        }
        saveState();
    }

    @Override
    public void restoreState(boolean discard) {
        // With discard the saved bundle is dropped and nothing is restarted.
        if (discard) {
            StateStore.remove("ESTADO_AntLogger");
            return;
        }
        Bundle bundle = StateStore.get("ESTADO_AntLogger", null);
        if (bundle == null) return;
        boolean activo = bundle.getBoolean("activo", false);
        if (!activo) return;
        boolean hrm = bundle.getBoolean("hrm");
        boolean sdm = bundle.getBoolean("sdm");
        boolean bikeCadence = bundle.getBoolean("bik");
        boolean bikeSpeed = bundle.getBoolean("bik2");
        boolean bikeCadSpeed = bundle.getBoolean("bik3");
        boolean temp = bundle.getBoolean("temp");
        boolean bikePower = bundle.getBoolean("bik4");
        // The totals are restored before startAnt, so registerSensors passes them to the sensors.
        strides_p = bundle.getLong("bik_st");
        bikeDist_p = bundle.getFloat("bik_dist");
        bikeTicks_p = bundle.getLong("stridesPowerId");
        wheelDist_p = bundle.getFloat("distPowerId");
        torqueAccu_p = bundle.getFloat("acuTorqueId");
        bikeAccumPower_p = bundle.getLong("acuPowerId");

        if (hrm || sdm || temp || bikeCadence || bikeSpeed || bikeCadSpeed || bikePower) {
            // Preferences load first so that hrZones and wheelSize are set before startAnt tests
            // hrZones[0] and starts the sensors.
            loadPreferences();
            app.runOnUiThread(() -> startAnt(hrm, sdm, bikeCadence, bikeSpeed, bikeCadSpeed, temp, bikePower));
        }
    }

    /**
     * Expects seven booleans in this order: heart rate, stride sensor, bike cadence, bike speed,
     * bike cadence-speed, temperature, power. A shorter array throws
     * ArrayIndexOutOfBoundsException and a non-Boolean entry throws ClassCastException.
     */
    @Override
    public void start(Object... hrm) {
        super.start(hrm);

        if (handler == null) createHandler();

        if (antService == null) antService = AntSensorManager.getInstance(Aplicacion.instance);

        if ((boolean) hrm[0]) {
            // Flags are only ever switched on here, so sensors enabled earlier stay enabled;
            // alerts start only when heart rate is newly switched on.
            if (!app.settings.antHrm) {
                app.settings.antHrm = true;
                if (hrZones[0] == 1 || app.settings.ttsHrAlerts || app.settings.hmZone) {
                    startAlerts();
                }
            }
        }
        if ((boolean) hrm[1]) {
            if (!app.settings.antSdm) {
                app.settings.antSdm = true;
            }
        }
        if ((boolean) hrm[2]) {
            if (!app.settings.antBikeCadence) {
                app.settings.antBikeCadence = true;
            }
        }
        if ((boolean) hrm[3]) {
            if (!app.settings.antBikeSpeed) {
                app.settings.antBikeSpeed = true;
            }
        }

        if ((boolean) hrm[4]) {
            if (!app.settings.antBikeCadSpeed) {
                app.settings.antBikeCadSpeed = true;
            }
        }
        if ((boolean) hrm[5]) {
            if (!app.settings.antTemperature) {
                app.settings.antTemperature = true;
            }
        }
        if ((boolean) hrm[6]) {
            if (!app.settings.antBikePower) {
                app.settings.antBikePower = true;
            }
        }
        app.settings.antActive = app.settings.antSdm || app.settings.antBikeCadSpeed || app.settings.antBikePower || app.settings.antHrm || app.settings.antBikeCadence || app.settings.antBikeSpeed || app.settings.antTemperature;

        // A fresh start gets the full retry allowance before the sensors are registered.
        retryCount = 0;
        registerSensors();

        TrackLogger.getInstance().addPointListener(this);

        zone = -1;

        saveState();
    }

    @Override
    public void stop() {
        super.stop();
        retryCount = 0;
        stopAlerts();

        TrackLogger.getInstance().removePointListener(this);

        // Flags are cleared before releaseAll and resetValues, so each update method writes its
        // placeholder instead of stale values.
        app.settings.antActive = false;
        app.settings.antHrm = false;
        app.settings.antSdm = false;
        app.settings.antBikeCadence = false;
        app.settings.antBikeSpeed = false;
        app.settings.antBikeCadSpeed = false;
        app.settings.antBikePower = false;
        app.settings.antTemperature = false;
        if (antService != null) {
            antService.releaseAll();
        }

        resetValues();

        // The totals are zeroed after the cells are reset, so the next start passes zeros to the
        // sensors and the following saveState stores zeros.
        sdmSpeed = 0;
        bikeDist_p = 0;
        sdmCadence = 0;
        strides_p = 0;
        temperature_p = 0;
        wheelDist_p = 0;
        torqueAccu_p = 0;
        bikeAccumPower_p = 0;
        bikeSpeed_p = 0;
        bikeCadence_p = 0;
        bikeTicks_p = 0;
        bikePower_p = 0;
        bikeTorque_p = 0;
        heartRate = 0;
        hrPercent = 0;

        saveState();
    }

    public final AntSensorManager.SensorListener antListener = new AntSensorManager.SensorListener() {
        // Counts errors since the last onDeviceId; onError uses it to decide whether a lost
        // connection is announced.
        int errorCounter;

        @Override
        public void onHeartRate(int hrValue) {
            // Heart rate is forwarded only when enabled and between 1 and 249, so onHeartRate's
            // zero branch is not reached through this path.
            if (app.settings.antHrm) if (hrValue > 0 && hrValue < 250) AntPlusLogger.this.onHeartRate(hrValue);
        }

        @Override
        public void onStepUpdate(float speed, float dist, long strides, float cadence) {
            if (app.settings.antSdm) {
                onStepData(speed, dist, strides, cadence);
            }
        }

        @Override
        public void onTemperature(float t) {
            if (app.settings.antTemperature) {
                AntPlusLogger.this.onTemperature(t);
            }
        }

        @Override
        public void onWheelUpdate(float cadence, float speed, float distance, long revolutions) {
            if (app.settings.antBikeCadence || app.settings.antBikeSpeed || app.settings.antBikeCadSpeed) {
                // Arguments arrive as cadence, speed, distance, revolutions and are reordered to
                // match onWheelData's speed, distance, revolutions, cadence.
                onWheelData(speed, distance, revolutions, cadence);
            }
        }

        @Override
        public void onPage(AntSensorManager.SensorType sensorType, BatteryStatus batteryStatus) {
            // All four bike variants share one battery cell; a sensor type not listed, such as the
            // heart-rate monitor, falls to default and is not shown.
            switch (sensorType) {
                case BIKE_CADENCIA:
                case BIKE_VELOCIDAD:
                case BIKE_POWER:
                case BIKE_CAD_VELO:
                    bikeBat.value = batteryStatus.toString();
                    break;
                case PODOMETRO:
                    sdmBat.value = batteryStatus.toString();
                    break;
                case TEMPERATURA:
                    tempBat.value = batteryStatus.toString();
                    break;
                default:
                    break;
            }
            batteryStatus.getCode();
        }


        @Override
        public void onError(AntSensorManager.SensorError sensorError) {
            // Reacts only while some sensor is enabled and the logger is either always on or not
            // paused. It releases every sensor before deciding how to recover.
            if ((app.settings.antTemperature
                    || app.settings.antHrm
                    || app.settings.antSdm
                    || app.settings.antBikeSpeed
                    || app.settings.antBikeCadSpeed
                    || app.settings.antBikeCadence
                    || app.settings.antBikePower)
                    && (app.settings.antAlwaysOn || state != LoggerConstants.State.PAUSED)) {
                errorCounter++;
                antService.releaseAll();
                // These three errors count as a lost connection and go to the retry logic; the
                // alarm and toast appear only from the third error since the last device id. Any
                // other error stops the logger and posts state and service events.
                if (sensorError == AntSensorManager.SensorError.SEARCH_TIMEOUT || sensorError == AntSensorManager.SensorError.DEAD || sensorError == AntSensorManager.SensorError.USER_CANCELLED) {
                    handleConnectionLost(errorCounter > 2);
                } else {
                    app.showResourceMessage(R.string.cant_use_ant, Toast.LENGTH_LONG);
                    AlarmHelper.play(app.settings.ringtoneExcl);
                    stop();
                    app.initNotifier.post(new StateEvent(AntPlusLogger.this));
                    app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
                }
            }
        }

        @Override
        public void onDeviceId(int id) {
            // A reported device id means a sensor connected, so the error count starts over.
            errorCounter = 0;
        }

        @Override
        public void onDataUpdate(float power, float crankCadence, float torque, float wheelSpeed, float wheelDistance, float crankTorque, long wheelTicks, long accumulatedPower, int pedalPowerPercentage, float leftTorqueEffectiveness, float rightTorqueEffectiveness, float leftOrCombinedPedalSmoothness, float rightPedalSmoothness) {
            // Forwarded only while the power sensor is enabled.
            if (app.settings.antBikePower) {
                onBikePowerData(power, crankCadence, torque, wheelSpeed, wheelDistance, crankTorque, wheelTicks, accumulatedPower, pedalPowerPercentage, leftTorqueEffectiveness, rightTorqueEffectiveness, leftOrCombinedPedalSmoothness, rightPedalSmoothness);
            }
        }
    };
}
