package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * Shared barometric altitude source. The pressure sensor is registered while at least one listener
 * is added; each reading (hPa) is turned into altitude against the reference pressure and handed to
 * the listeners.
 */
public class AltitudeProvider {

    public interface AltitudeListener {
        /** A new altitude in metres from the latest pressure reading. */
        default void onAltitude(double altitude) {
        }
    }

    private static AltitudeProvider instance;

    private final ArrayList<AltitudeListener> listeners = new ArrayList<>();
    private final SensorManager sensorManager;
    private double pressure;
    private double referencePressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            onPressure(event.values[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private AltitudeProvider() {
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized AltitudeProvider getInstance() {
        if (instance == null) {
            instance = new AltitudeProvider();
        }
        return instance;
    }

    /** True when the device has a pressure sensor. */
    public static boolean isSupported() {
        SensorManager sm = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    /** True when the device has a pressure sensor (as isSupported). */
    public static boolean hasBarometer() {
        return isSupported();
    }

    public synchronized void addListener(AltitudeListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1 && sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public synchronized void removeListener(AltitudeListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private synchronized ArrayList<AltitudeListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /** A pressure reading in hPa, from the phone's sensor or a Bluetooth barometer (BaroTempLogger). */
    public void onPressure(float hPa) {
        // Zero readings are ignored and the last valid pressure is kept.
        if (hPa != 0) {
            pressure = hPa;
            double altitude = getAltitude();
            for (AltitudeListener l : getListeners()) {
                l.onAltitude(altitude);
            }
        }
    }

    /** The last pressure reading in hPa, 0 before the first one. */
    public double getPressure() {
        return pressure;
    }

    /** Altitude in metres of the last reading against the reference pressure; 0 before any reading. */
    public double getAltitude() {
        return pressure != 0 ? SensorManager.getAltitude((float) referencePressure, (float) pressure) : 0;
    }

    /** Sets the reference pressure so that the current reading maps to the given altitude. */
    public void setAltitude(double altitude) {
        if (pressure != 0) {
            referencePressure = pressure / Math.pow(1.0 - altitude / 44330.0, 1 / 0.1902949);
        }
    }
}
