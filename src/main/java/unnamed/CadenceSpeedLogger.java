/*
 * Turns Bluetooth LE cycling speed and cadence notifications into live speed, distance and cadence
 * for dashboard cells and recorded track points. start or startSensor creates a main-looper
 * Handler and a BleConnection with the CSC profile, and registers with TrackLogger. The handler
 * decodes each MESSAGE_READ, keeping running wheel and crank counters in the fields at the end of
 * the class, and passes the results to onSensorData. onSensorData throttles to one update per
 * second, feeds the two cadence averages and refreshes the dashboard, while onPacket copies recent
 * values into track packets. A lost connection is retried after 20 seconds or ends in stop, which
 * clears all counters, and saveState/restoreState keep the accumulated distance across restarts.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import unnamed.LoggerConstants.Kind;
import unnamed.LoggerConstants.State;

public class CadenceSpeedLogger extends AbstractLogger implements PacketListener {

    public static CadenceSpeedLogger instance = null;
    public final DashboardModel dashboard = Aplicacion.instance.prefsHelper;
    public final DashboardModel.DashboardCell speedItem = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCVELO);
    public final DashboardModel.DashboardCell distanceItem = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCDIST);
    public final DashboardModel.DashboardCell cadenceItem = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCCADENCE);
    public final DashboardModel.DashboardCell batteryItem = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCBATTERY);
    public final DashboardModel.DashboardCell cadenceTrip1Item = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCCADENCE_T1);
    public final DashboardModel.DashboardCell cadenceTrip2Item = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.CSCCADENCE_T2);
    public ConnectionMode sensorConnection;
    public Handler handler;
    /**
     * Holds the latest values from onSensorData, where speed receives the accumulated wheel
     * distance and distance receives the wheel speed; updateDisplays, saveState and onPacket read
     * them the same way.
     */
    public float speed, distance, cadence;
    /**
     * Time of the last update that passed the one-second throttle; onPacket only uses values while
     * this is less than 8 seconds old.
     */
    public long lastUpdate;
    /**
     * Multiplier from wheel revolutions to distance, replaced by the profile's ant_rueda
     * preference in loadPreferences.
     */
    public float wheelSize = 2f;
    /**
     * Rolling cadence averages over the two windows set in loadPreferences, shown in the trip
     * cadence cells.
     */
    public SlidingAverage cadenceWindow1 = new SlidingAverage();
    public SlidingAverage cadenceWindow2 = new SlidingAverage();

    public boolean running;

    /**
     * Lazily creates the single shared logger; the second null check inside the class lock stops
     * two threads that both saw null from each creating one.
     */
    public static CadenceSpeedLogger getInstance() {
        if (instance == null) {
            synchronized (CadenceSpeedLogger.class) {
                if (instance == null) {
                    instance = new CadenceSpeedLogger();
                }
            }
        }
        return instance;
    }

    @Override
    public Kind getKind() {
        return Kind.CADENCESPEED;
    }

    //-------------Servicio
    @Override
    public void start(Object... params) {
        super.start(params);
        // The handler must exist before the BleConnection is built, because the connection is
        // given this handler to post its messages to.
        if (this.handler == null) createHandler();
        this.running = true;
        app.settings.sensorEnabled = true;
        // A fresh start resets the retry count used by onConnectionLost.
        this.reconnectAttempts = 0;
        if (this.sensorConnection == null)
            this.sensorConnection = new BleConnection(app, this.handler,
                    new BleProfiles.CscProfile());

        // Connects only when not already connected, so a repeated start does not reopen a live
        // link.
        if (this.sensorConnection.getState() != ConnectionMode.STATE_CONNECTED) {
            this.sensorConnection.connect(app.settings.cscLeAddress);
        }
        // Registering as point listener makes TrackLogger call onPacket for recorded points.
        TrackLogger.getInstance().addPointListener(this);
        this.saveState();
    }

    /**
     * Restart path run by restoreState on the UI thread: unlike start it registers with
     * app.services, connects only while logging is active, leaves the state PAUSED and publishes
     * it.
     */
    private void startSensor() {
        if (this.handler == null) createHandler();
        app.services.register(this);
        this.running = true;
        app.settings.sensorEnabled = true;
        if (sensorConnection == null) {
            this.sensorConnection = new BleConnection(app, this.handler,
                    new BleProfiles.CscProfile());
        }
        if (app.settings.loggingActive) {
            this.sensorConnection.connect(app.settings.cscLeAddress);
        }

        TrackLogger.getInstance().addPointListener(this);
        this.state = State.PAUSED;
        this.saveState();
        publishState();
    }

    @Override
    public void stop() {
        super.stop();
        if (this.sensorConnection != null) this.sensorConnection.stop();
        app.settings.sensorEnabled = false;
        this.running = false;
        TrackLogger.getInstance().removePointListener(this);
        // Clearing the seen flags and counters makes the next packet act as a first reading, so no
        // rate is computed across the gap, and accumulated distance starts again from zero.
        crankSeen = false;
        wheelSeen = false;
        wheelScale = 0;
        wheelRate = 0;
        wheelRevOffset = 0;
        wheelRateAcc = 0;
        lastCrankRevs = 0;
        lastCrankTime = 0;
        lastWheelRevs = 0;
        lastWheelTime = 0;
        crankRevOffset = 0;
        wheelRevsBase = 0;
        this.reconnectAttempts = 0;
        this.saveState();
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        this.wheelSize = Float.parseFloat(prefs.getString("ant_rueda", "2"));
        this.speedItem.unit = app.settings.speedUnitLabel;
        this.distanceItem.unit = app.settings.distanceUnitLabel;
        this.batteryItem.unit = "%";
        // Window lengths are minutes in the preferences, turned into milliseconds: 0.5 gives 30000
        // and 1 gives 60000.
        long interval1 = (long) (60000 * Double.parseDouble(prefs.getString("cad_i1", "0.5")));
        long interval2 = (long) (60000 * Double.parseDouble(prefs.getString("cad_i2", "1")));
        this.cadenceWindow1.restart(interval1);
        this.cadenceWindow2.restart(interval2);
    }

    public final void onSensorData(float speed, float distance, float cadence) {
        // Fields are set before the throttle below, so readers always see the latest decoded
        // values even when the update is skipped.
        this.distance = speed;
        this.speed = distance;
        this.cadence = cadence;
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdate;
        // Calls less than one second after the last accepted one stop here, so each average gets
        // at most one sample per second.
        if (elapsed < 1000) return;
        lastUpdate = now;
        this.cadenceWindow1.add(now, cadence);
        this.cadenceWindow2.add(now, cadence);
        this.updateDisplays();

    }

    @Override
    public void onResume() {
        // El state lo controla la ruta, no el sensor
        if (this.state == State.PAUSED && !app.settings.loggingActive) {
            // Returning from a pause with no track logging reopens the connection that onPause
            // closed; otherwise only the state changes.
            this.state = State.STARTED;
            if (this.sensorConnection != null)
                this.sensorConnection.connect(app.settings.cscLeAddress);
        } else this.state = State.STARTED;
    }

    /**
     * Counts delayed reconnects that found the link down; reset by start and stop.
     */
    public int reconnectAttempts = 0;

    public final void onConnectionLost() {
        // Reintenta la conexion o para el servicio
        AlarmHelper.play(app.settings.ringtone);
        app.showResourceMessage(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);
        if (this.handler != null) {
            // While fewer than two reconnects are counted and the setting allows it, a retry runs
            // 20 seconds later; otherwise the logger stops and a service event is posted.
            if (app.settings.reconnectOnLoss && reconnectAttempts < 2) {
                this.handler.postDelayed(this::reconnect, 20000);
            } else {
                this.stop();
                app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));

            }
        }
    }

    private void reconnect() {
        // The delayed retry does nothing if the logger stopped meanwhile or the link came back,
        // and only an actual retry is counted.
        if (this.running) {
            if (this.sensorConnection.getState() != ConnectionMode.STATE_CONNECTED) {
                this.reconnectAttempts++;
                this.sensorConnection.connect(app.settings.cscLeAddress);
            }
        }
    }

    //---------------

    public final void createHandler() {
        this.handler = new Handler(app.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // estado de la conexion
                    case ConnectionMode.MESSAGE_STATE_CHANGE:
                        if (message.arg1 == ConnectionMode.STATE_CONNECTED) {
                            // The connected notice is shown only while the logger is running.
                            if (!CadenceSpeedLogger.this.running) break;
                            app.showResourceMessage(R.string.connected_to_bt, Toast.LENGTH_LONG);
                        }
                        break;
                    // medida de velocidad y cadencia
                    case ConnectionMode.MESSAGE_READ:
                        try {
                            byte[] data = (byte[]) message.obj;
                            // The flag bits in byte 0 tell which blocks are present. Bit 0 is
                            // wheel data at bytes 1-6, bit 1 is crank data after it (bytes 7-10,
                            // or 1-4 without wheel data), all little-endian.
                            boolean wheelRevPresent = (data[0] & 0xff & 0x01) > 0;
                            boolean crankRevPresent = (data[0] & 0xff & 0x02) > 0;
                            long wheelRevs = 0, wheelTime = 0, crankRevs = 0, crankTime = 0;
                            if (wheelRevPresent) {
                                // Wheel revolutions are a 32-bit count and the wheel event time a
                                // 16-bit count in 1/1024 second ticks.
                                wheelRevs = (data[4] & 0xff) << 24 | (data[3] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[1] & 0xff);
                                wheelTime = (data[6] & 0xff) << 8 | (data[5] & 0xff);
                                if (wheelSeen) {
                                    // A smaller count is taken as a 32-bit wrap only when the
                                    // previous count was above 2^28 - 1; otherwise it is treated
                                    // as a counter reset and the base moves so wheelRateAcc
                                    // continues from its current distance.
                                    if (wheelRevs < lastWheelRevs) {
                                        if (lastWheelRevs > ((((long) 1 << 28) - 1)))
                                            wheelRevs += 0xffffffffL + 1L;
                                        else
                                            wheelRevsBase = wheelRevs - (long) (wheelRateAcc / wheelSize);
                                    }
                                    // Event time wraps at 65536 ticks: last 65000 and new 500
                                    // become 66036, a gap of 1036 ticks, about one second.
                                    if (wheelTime < lastWheelTime) wheelTime += (0xffff + 1L);
                                    // An unchanged event time means no new wheel event, so the
                                    // last speed is kept until 4 seconds pass without one, then
                                    // zeroed.
                                    if (wheelTime > lastWheelTime) {
                                        // wheel running
                                        lastWheelEventMillis = System.currentTimeMillis();
                                        // Distance per revolution times revolutions over elapsed
                                        // seconds: wheelSize 2 and 3 revolutions in 1536 ticks
                                        // give 2 * 3 * 1024 / 1536 = 4.
                                        wheelRate = wheelSize * (wheelRevs - lastWheelRevs) * 1024f / (wheelTime - lastWheelTime);
                                        wheelRateAcc = wheelSize * (wheelRevs - wheelRevsBase);
                                    } else {
                                        if (System.currentTimeMillis() - lastWheelEventMillis > 4000) {
                                            wheelRate = 0;
                                        }
                                    }
                                } else {
                                    wheelSeen = true;
                                    // The first wheel reading computes no speed; it only sets the
                                    // base so accumulated distance resumes from the current
                                    // wheelRateAcc.
                                    wheelRevsBase = wheelRevs - (long) (wheelRateAcc / wheelSize);
                                }
                                lastWheelRevs = wheelRevs;
                                lastWheelTime = wheelTime;
                            }
                            if (crankRevPresent) {
                                // Crank data follows the six wheel bytes at byte 7, or starts at
                                // byte 1 when wheel data is absent.
                                int c = wheelRevPresent ? 7 : 1;
                                crankRevs = (data[c + 1] & 0xff) << 8 | (data[c] & 0xff);
                                crankTime = (data[c + 3] & 0xff) << 8 | (data[c + 2] & 0xff);
                                if (crankSeen) {
                                    // Crank revolutions and crank time are both 16-bit, so both
                                    // wrap by adding 65536.
                                    if (crankRevs < lastCrankRevs) crankRevs += (0xffff + 1L);
                                    if (crankTime < lastCrankTime) crankTime += (0xffff + 1L);
                                    if (crankTime > lastCrankTime) {
                                        lastCrankEventMillis = System.currentTimeMillis();
                                        wheelRevOffset = crankRevs - crankRevOffset;
                                        // Cadence in revolutions per minute: 2 revolutions in 2048
                                        // ticks give 2 * 60 * 1024 / 2048 = 60.
                                        wheelScale = (crankRevs - lastCrankRevs) * 60L * 1024f / (crankTime - lastCrankTime);
                                    } else {
                                        if (System.currentTimeMillis() - lastCrankEventMillis > 4000) {
                                            wheelScale = 0;
                                        }
                                    }
                                } else {
                                    // On the first crank reading the offset is set so
                                    // wheelRevOffset continues from its previous value instead of
                                    // jumping to the raw count.
                                    crankRevOffset = crankRevs - wheelRevOffset;
                                    crankSeen = true;
                                }
                                lastCrankRevs = crankRevs;
                                lastCrankTime = crankTime;
                            }
                            // The three derived values are passed on for every packet, including
                            // one that carries neither block.
                            CadenceSpeedLogger.this.onSensorData(wheelRate, wheelRateAcc, wheelScale);

                        } catch (Exception ex) {
                            // A packet shorter than its flags require throws and skips
                            // onSensorData; counters updated before the failure keep their new
                            // values.
                            ex.printStackTrace();
                        }

                        break;
                    // nivel de bateria
                    case ConnectionMode.MESSAGE_LEVEL:
                        // Battery percentage arrives in arg1; negative values are ignored and the
                        // cell is updated only while shown.
                        if (message.arg1 > -1 && dashboard.isVisible(batteryItem.type)) {
                            batteryItem.value = String.valueOf(message.arg1);
                            dashboard.update(batteryItem);
                        }
                        break;
                    // conexion cerrada
                    case ConnectionMode.MESSAGE_CONNECTION_FAILED:
                        // A drop counts as a loss only while running and either logging a track or
                        // not paused; otherwise the link is just reported as closed.
                        if (CadenceSpeedLogger.this.running &&
                                (app.settings.loggingActive || state != State.PAUSED))
                            CadenceSpeedLogger.this.onConnectionLost();
                        else
                            CadenceSpeedLogger.this.app.showResourceMessage(R.string.bt_closed, Toast.LENGTH_LONG);
                        break;
                    // Handled the same way as a failed connection.
                    case ConnectionMode.MESSAGE_CONNECTION_LOST:
                        if (CadenceSpeedLogger.this.running &&
                                (app.settings.loggingActive || state != State.PAUSED))
                            CadenceSpeedLogger.this.onConnectionLost();
                        else
                            CadenceSpeedLogger.this.app.showResourceMessage(R.string.bt_closed, Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Formats the latest values into visible dashboard cells; when not running the cells get
     * placeholders but no dashboard update is issued.
     */
    public final void updateDisplays() {
        if (this.running) {
            if (this.dashboard.isVisible(this.speedItem.type)) {
                double conspeed = app.settings.speedConverter.convert(this.distance);
                this.speedItem.value = String.valueOf((int) conspeed);
                // With a converter factor above 10 the fraction is written in sixtieths, else in
                // hundredths: 5.5 gives "5" with ":30" or ".50".
                if (app.settings.speedConverter.getFactor() > 10)
                    this.speedItem.decimals = String.format(":%02d", (int) ((conspeed - (int) conspeed) * 60));
                else
                    this.speedItem.decimals = String.format(".%02d", (int) ((conspeed - (int) conspeed) * 100));
                this.dashboard.update(this.speedItem);
            }
            if (this.dashboard.isVisible(this.distanceItem.type)) {
                // The accumulated distance held in speed is scaled by distanceFactor; Math.abs
                // keeps the decimals unsigned when the value is negative.
                double conspeed = speed * app.settings.distanceFactor;
                this.distanceItem.value = String.valueOf((int) conspeed);
                this.distanceItem.decimals = String.format(".%02d", Math.abs((int) ((conspeed - (int) conspeed) * 100)));
                this.dashboard.update(this.distanceItem);
            }
            if (this.dashboard.isVisible(this.cadenceItem.type)) {
                this.cadenceItem.value = String.valueOf((int) this.cadence);
                this.cadenceItem.decimals = String.format(".%02d", (int) ((this.cadence - (int) this.cadence) * 100));
                this.dashboard.update(this.cadenceItem);
            }
            if (this.dashboard.isVisible(this.cadenceTrip1Item.type)) {
                this.cadenceTrip1Item.value = String.valueOf((int) this.cadenceWindow1.getAverage());
                this.dashboard.update(cadenceTrip1Item);
            }
            if (this.dashboard.isVisible(this.cadenceTrip2Item.type)) {
                this.cadenceTrip2Item.value = String.valueOf((int) this.cadenceWindow2.getAverage());
                this.dashboard.update(cadenceTrip2Item);
            }
        } else {
            this.speedItem.value = "--";
            this.speedItem.decimals = "";
            this.distanceItem.value = "--";
            this.distanceItem.decimals = "";
            this.cadenceItem.value = "--";
            this.cadenceItem.decimals = "";
            this.cadenceTrip1Item.value = "--";
            this.cadenceTrip2Item.value = "--";
        }
    }

    @Override
    public void saveState() {
        // Only a logger past CREATED is stored, with its accumulated distance, so the activo flag
        // saved here is always true; a CREATED one removes the entry.
        if (this.state != State.CREATED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("activo", this.state != State.CREATED);
            bundle.putFloat("bik_dist", speed);
            StateStore.put(bundle, "ESTADO_CadenceSpeedLogger");
        } else {
            StateStore.remove("ESTADO_CadenceSpeedLogger");
        }
    }

    @Override
    public void onPause() {
        // El state lo controla la ruta, no el sensor
        if (this.state == State.STARTED && !app.settings.loggingActive) {
            this.state = State.PAUSED;
            // Pausing with no track logging closes the connection; with a track running the link
            // stays open and only the state changes.
            if (this.sensorConnection != null) this.sensorConnection.stop();
        } else this.state = State.PAUSED;
        this.saveState();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void restoreState(boolean discard) {
        if (discard) StateStore.remove("ESTADO_CadenceSpeedLogger");
        else {
            Bundle bundle = StateStore.get("ESTADO_CadenceSpeedLogger", null);
            // A saved active entry restores the distance, reloads preferences and restarts the
            // sensor on the UI thread.
            if (bundle != null && bundle.getBoolean("activo", false)) {
                this.speed = bundle.getFloat("bik_dist");
                this.loadPreferences();
                app.runOnUiThread(this::startSensor);
            }
        }
    }

    @Override
    public void onPacket(Packet packet, PacketMeta pointMeta) {
        long now = System.currentTimeMillis();
        // Values are attached only when positive and the last accepted update is under 8 seconds
        // old, so a silent sensor stops adding data to points.
        if ((cadence > 0) && (now - lastUpdate < 8 * 1000)) {
            pointMeta.setValue(1, cadence);
            packet.cadence.add(cadence);
        }
        if ((distance > 0) && (now - lastUpdate < 8 * 1000)) {
            pointMeta.setValue(3, distance);
            packet.speed.add(distance);
        }
    }

    /// For updating speed and cadence values
    public long lastCrankRevs;
    public long lastCrankTime;
    public long lastWheelRevs;
    public long lastWheelTime;
    /**
     * Keeps crank counting continuous when the crank counter restarts; set on the first crank
     * reading.
     */
    public long crankRevOffset;
    /**
     * Revolution count from which the accumulated distance is measured.
     */
    public long wheelRevsBase;
    /**
     * Accumulated distance, wheelSize times revolutions since wheelRevsBase, passed to
     * onSensorData as its second argument.
     */
    public float wheelRateAcc;
    /**
     * Wall-clock times of the last new crank and wheel events, used for the 4-second zeroing.
     */
    public long lastCrankEventMillis;
    /**
     * Crank revolutions counted since crankRevOffset.
     */
    public long wheelRevOffset;
    public long lastWheelEventMillis;
    /**
     * Current cadence, passed to onSensorData as its third argument.
     */
    public float wheelScale;
    /**
     * Current wheel speed, passed to onSensorData as its first argument.
     */
    public float wheelRate;
    public boolean crankSeen;
    public boolean wheelSeen;

}
