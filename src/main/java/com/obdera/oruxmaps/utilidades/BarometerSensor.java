/*
 * Wraps the device pressure sensor in a lazily created shared instance that keeps the latest
 * non-zero reading in mb. It converts that reading to an altitude against a reference pressure
 * pstb, which starts from AppStatus. Listener registration is reference-counted: each register
 * call adds one, and the listener is removed only when unregister brings the count to zero.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.actividades.AppStatus;

public class BarometerSensor {

	private static BarometerSensor yo;
	private int registrados;
	private static SensorManager sensorManager;
	private double mb;
	private double pstb=AppStatus.getInstance().pstb;

	static {
		if (sensorManager == null)
			sensorManager = (SensorManager) AppStatus.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}

	public void setPstb(double pstb) {
		this.pstb = pstb;
	}
	
	public double getPstb(){
		return pstb;
	}

	public double getMb() {
		return mb;
	}

	/**
	 * Inverse of getAlt: sets the reference pressure so that the current reading maps to the given
	 * altitude, which shifts every later altitude accordingly.
	 */
	public void setCurrLat(double alt) {
		pstb = mb / Math.pow((1.0 - alt / 44307.69396), 5.255302600323726);
	}

	public double getAlt() {
		// Returns 0 while no reference pressure is set; when mb equals pstb, the result is also 0.
		return pstb != 0 ? (1 - Math.pow((mb / pstb), 0.190284)) * 44307.69396 : 0;

	}

	public static BarometerSensor getMySensorManager() {
		if (yo == null)
			yo = new BarometerSensor();
		return yo;
	}

	public static boolean hasSupport() {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (accelerometer != null) {
			return true;
		} else {
			return false;
		}
	}

	public void register() {
		registrados++;
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		sensorManager.registerListener(sensorEventListener, // listener
				accelerometer, // sensor type
				SensorManager.SENSOR_DELAY_NORMAL
		);
	}

	public void unregister() {
		registrados--;
		if (registrados <= 0) {
			sensorManager.unregisterListener(sensorEventListener);
			registrados = 0;
		}
	}

	private final SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (event.values[0] != 0) {
				mb = event.values[0];
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

}
