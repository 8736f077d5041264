/*
 * A single shared instance, created lazily by getInstance, forwards ambient temperature readings
 * to its listeners. The sensor is registered when the listener list goes from empty to one entry
 * and unregistered when it becomes empty again. Each reading is also kept for getTemperature. The
 * listener list is guarded by the instance's monitor.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;

/**
 * Shared ambient temperature source: the device's temperature sensor is registered while at least
 * one listener is added; each reading (°C) goes to the listeners.
 */
public class TemperatureProvider {

    public interface TemperatureListener {
        /** A new ambient temperature in °C. */
        default void onTemperature(float celsius) {
        }
    }

    private static TemperatureProvider instance;

    private final ArrayList<TemperatureListener> listeners = new ArrayList<>();
    private final SensorManager sensorManager;
    /**
     * NaN until the first sensor event arrives.
     */
    private float temperature = Float.NaN;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            temperature = event.values[0];
            // Listeners are called on a copy taken under the lock, so a listener can add or remove
            // listeners during its callback, and callbacks run without holding the lock.
            ArrayList<TemperatureListener> copy;
            synchronized (TemperatureProvider.this) {
                copy = new ArrayList<>(listeners);
            }
            for (TemperatureListener l : copy) {
                l.onTemperature(temperature);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private TemperatureProvider() {
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized TemperatureProvider getInstance() {
        if (instance == null) {
            instance = new TemperatureProvider();
        }
        return instance;
    }

    public synchronized void addListener(TemperatureListener listener) {
        // Duplicates are ignored, so each listener gets each reading once and one removeListener
        // detaches it.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        // Only the first listener registers; with no ambient temperature sensor the listeners are
        // kept but never called.
        if (listeners.size() == 1 && sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public synchronized void removeListener(TemperatureListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /** The last reading in °C, NaN before the first one. */
    public float getTemperature() {
        return temperature;
    }
}
