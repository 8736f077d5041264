package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import unnamed.LoggerConstants.Kind;
import unnamed.LoggerConstants.State;

/**
 * Lazily created singleton for the Bluetooth LE barometer/thermometer of the sensors settings
 * ("barteLE", AppSettings.barometerLeAddress), linked through BleProfiles.NordicUartProfile. Its
 * two characteristics are told apart by arg2 of message 8882; as on a serial (UART) line, each
 * notification is one reading written as a decimal number in text:
 * <ul>
 * <li>arg2 1, txUuid: the air pressure in hPa (mb), handed to AltitudeProvider as its pressure
 * reading, behind the barometric altitude the vario reads;</li>
 * <li>arg2 2, rxUuid: the temperature in °C, shown in the dashboard's Bluetooth temperature field
 * (TEMPERATURA_BT) in the temperature unit of the settings.</li>
 * </ul>
 * AppSettings.preLogConnected is true from the connection until the logger stops.
 */
public class BaroTempLogger extends AbstractLogger {

    public static BaroTempLogger instance = null;
    public final DashboardModel dashboard = Aplicacion.instance.prefsHelper;
    public final DashboardModel.DashboardCell temperatureItem = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TEMPERATURA_BT);
    public ConnectionMode sensorConnection;
    public Handler handler;
    public boolean fahrenheit;
    public boolean running;
    public int reconnectAttempts = 0;

    public static synchronized BaroTempLogger getInstance() {
        if (instance == null) instance = new BaroTempLogger();
        return instance;
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        startSensor(true);
    }

    /** Registers the logger and makes its link; connects at once if asked (start does; restoreState only while recording, else onResume does). */
    private void startSensor(boolean connect) {
        if (this.handler == null) createHandler();
        app.services.register(this);
        this.running = true;
        this.reconnectAttempts = 0;
        if (this.sensorConnection == null)
            this.sensorConnection = new BleConnection(app, this.handler, new BleProfiles.NordicUartProfile());
        if (connect && this.sensorConnection.getState() != ConnectionMode.STATE_CONNECTED) {
            this.sensorConnection.connect(app.settings.barometerLeAddress);
        }
        this.saveState();
    }

    @Override
    public void stop() {
        super.stop();
        if (this.sensorConnection != null) this.sensorConnection.stop();
        this.running = false;
        app.settings.preLogConnected = false;
        this.reconnectAttempts = 0;
        this.saveState();
    }

    @Override
    public void loadPreferences() {
        this.temperatureItem.unit = app.settings.unitsTemperature;
        this.fahrenheit = "\u00b0F".equals(app.settings.unitsTemperature);
    }

    /** The link closed by onPause opens again. */
    @Override
    public void onResume() {
        if (this.state == State.PAUSED && !app.settings.loggingActive && this.sensorConnection != null)
            this.sensorConnection.connect(app.settings.barometerLeAddress);
        this.state = State.STARTED;
    }

    /** Closes the link unless a track is being recorded, which keeps the altitude's source. */
    @Override
    public void onPause() {
        if (this.state == State.STARTED && !app.settings.loggingActive && this.sensorConnection != null)
            this.sensorConnection.stop();
        this.state = State.PAUSED;
        this.saveState();
    }

    /**
     * A link lost (or not made) while in use: with reconnectOnLoss it is tried again twice, 20 s
     * apart; otherwise the logger stops.
     */
    private void onConnectionLost() {
        AlarmHelper.play(app.settings.ringtone);
        app.showResourceMessage(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);
        if (app.settings.reconnectOnLoss && this.reconnectAttempts++ < 2) {
            this.handler.postDelayed(() -> {
                if (this.running) this.sensorConnection.connect(app.settings.barometerLeAddress);
            }, 20000);
        } else {
            this.stop();
            app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
        }
    }

    public final void createHandler() {
        this.handler = new Handler(app.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case ConnectionMode.MESSAGE_STATE_CHANGE:
                        if (message.arg1 == ConnectionMode.STATE_CONNECTED && running) {
                            app.settings.preLogConnected = true;
                            reconnectAttempts = 0;
                            app.showResourceMessage(R.string.connected_to_bt, Toast.LENGTH_LONG);
                            // the buttons and the dashboard's Bluetooth fields follow
                            app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
                        }
                        break;
                    case ConnectionMode.MESSAGE_READ:
                        try {
                            float reading = Float.parseFloat(new String((byte[]) message.obj, 0, message.arg1,
                                    StandardCharsets.US_ASCII).trim());
                            if (message.arg2 == 1) AltitudeProvider.getInstance().onPressure(reading);
                            else if (message.arg2 == 2) showTemperature(reading);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case ConnectionMode.MESSAGE_CONNECTION_FAILED:
                    case ConnectionMode.MESSAGE_CONNECTION_LOST:
                        if (running && (app.settings.loggingActive || state != State.PAUSED))
                            onConnectionLost();
                        else
                            app.showResourceMessage(R.string.bt_closed, Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /** Two truncated decimals, as the other Bluetooth thermometer shows them: 21.5 °C is "21" and ".50". */
    public final void showTemperature(float celsius) {
        double temp = fahrenheit ? celsius * 1.8 + 32.0 : celsius;
        this.temperatureItem.value = (temp < 0 && (int) temp == 0 ? "-" : "") + (int) temp;
        this.temperatureItem.decimals = String.format(Locale.getDefault(), "%c%02d", app.settings.decimalSeparator,
                Math.abs((int) ((temp - (int) temp) * 100)));
        if (dashboard.isVisible(temperatureItem.type)) {
            dashboard.update(temperatureItem);
        }
    }

    @Override
    public void saveState() {
        if (this.state != State.CREATED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("activo", true);
            StateStore.put(bundle, "ESTADO_BaroTempLogger");
        } else {
            StateStore.remove("ESTADO_BaroTempLogger");
        }
    }

    @Override
    public void restoreState(boolean forceQuit) {
        if (forceQuit) StateStore.remove("ESTADO_BaroTempLogger");
        else {
            Bundle bundle = StateStore.get("ESTADO_BaroTempLogger", null);
            if (bundle != null && bundle.getBoolean("activo", false)) {
                this.loadPreferences();
                // As the cadence logger: restored PAUSED, the next onResume connects.
                app.runOnUiThread(() -> {
                    this.state = State.PAUSED;
                    startSensor(app.settings.loggingActive);
                    publishState();
                });
            }
        }
    }

    @Override
    public Kind getKind() {
        return Kind.BARO_TEMP;
    }
}
