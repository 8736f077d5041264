package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.ArrayList;

/**
 * Singleton that delivers smoothed heading, pitch and roll in degrees to listeners. Sensors stay
 * registered only while at least one listener is attached.
 */
public class MySensorManager
{
    private static MySensorManager sensorManagerInstance;
    private float[] aValues = new float[3];
    private float[] mValues = new float[3];
    private float rumbo;
    private float pitch;
    private float roll;
    private float decl;
    private boolean started;
    private ArrayList<MySensorListener> listeners = new ArrayList<MySensorListener>();
    private float anguloRotacionPantalla;

    //listener
    private final SensorEventListener sensorEventListener = new SensorEventListener()
    {
        private boolean isReady = false;

        public void onSensorChanged(SensorEvent event)
        {
            // All-zero readings are dropped so they never overwrite the stored vectors.
            if (event.values[0] == 0 && event.values[1] == 0 && event.values[2] == 0)
                return;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                System.arraycopy(event.values, 0, aValues, 0, 3);
                isReady = true;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                System.arraycopy(event.values, 0, mValues, 0, 3);
            }
            // Orientation is recomputed only after a fresh accelerometer sample; magnetometer
            // events just refresh mValues.
            if (isReady)
            {
                isReady = false;
                updateOrientation(calculateOrientation());
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    public interface MySensorListener
    {
        void notifica(float heading, float pitch, float roll);
    }

    /**
     * These buffers are reused on every event, so the array returned by calculateOrientation is
     * overwritten by the next one.
     */
    private float[] values = new float[3];
    private float[] R = new float[9];
    private float[] outR = new float[9];
    private float[] InclinationMatrix = new float[16];
    private SensorManager sensorManager = (SensorManager) AppStatus.getInstance().getSystemService(Context.SENSOR_SERVICE);

    private MySensorManager()
    {

    }

    public static MySensorManager getMySensorManager()
    {
        if (sensorManagerInstance == null)
            sensorManagerInstance = new MySensorManager();
        return sensorManagerInstance;
    }

    /**
     * Adding a duplicate listener is ignored, and the first add registers the sensors.
     */
    public void addListener(MySensorListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
        if (!started)
            register();
    }

    /**
     * Sensors are unregistered once the list is empty, even if the listener removed was never
     * added.
     */
    public void removeListener(MySensorListener listener)
    {
        listeners.remove(listener);
        if (listeners.size() == 0)
            unregister();
    }

    /**
     * Declination comes from the last GPS fix, or else the last network fix. If neither exists,
     * decl keeps its previous value, which starts at 0. Exceptions from the location service are
     * swallowed.
     */
    private void register()
    {
        Sensor sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor sensorMagField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(sensorEventListener, sensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorEventListener, sensorMagField, SensorManager.SENSOR_DELAY_NORMAL);
        LocationManager service = (LocationManager) AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        GeomagneticField gm;
        try
        {
            location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ee)
        {
        }
        if (location != null)
        {
            gm = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
            decl = gm.getDeclination();
        } else
        {
            try
            {
                location = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ee)
            {
            }
            if (location != null)
            {
                gm = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
                decl = gm.getDeclination();
            }
        }
        started = true;
    }

    private void unregister()
    {
        sensorManager.unregisterListener(sensorEventListener);
        started = false;
    }

    /**
     * Each angle is smoothed as (5 * old + new) / 6, with a wrap across 0/360 handled first. For
     * old 350 and new 10, old becomes -10, the result is -6.67, and this is stored as 353.33.
     */
    private void updateOrientation(float[] values)
    {
        //heading
        if (Math.abs(rumbo - values[0]) > 180)
        {
            if (rumbo > values[0])
                rumbo -= 360;
            else
                values[0] -= 360;
            rumbo = (rumbo * 5 + values[0]) / 6;
        } else
            rumbo = (rumbo * 5 + values[0]) / 6;
        // Only the heading is brought back into 0..360; pitch and roll may stay negative.
        if (rumbo < 0)
            rumbo += 360;
        //pitch
        if (Math.abs(pitch - values[1]) > 180)
        {
            if (pitch > values[1])
                pitch -= 360;
            else
                values[1] -= 360;
            pitch = (pitch * 5 + values[1]) / 6;
        } else
            pitch = (pitch * 5 + values[1]) / 6;
        //roll
        if (Math.abs(roll - values[2]) > 180)
        {
            if (roll > values[2])
                roll -= 360;
            else
                values[2] -= 360;
            roll = (roll * 5 + values[2]) / 6;
        } else
            roll = (roll * 5 + values[2]) / 6;
        // A listener must not add or remove listeners inside notifica, or this for-each may throw
        // ConcurrentModificationException.
        for (MySensorListener msl : listeners)
            msl.notifica(rumbo, pitch, roll);
    }

    public float getAnguloRotacionPantalla()
    {
        return anguloRotacionPantalla;
    }

    public void setAnguloRotacionPantalla(float anguloRotacionPantalla)
    {
        this.anguloRotacionPantalla = anguloRotacionPantalla;
    }

    /**
     * The remap is chosen by the previous smoothed pitch. Below 25 degrees the device is treated
     * as flat. Otherwise the screen rotation picks the remap, and any value other than 0, 90 or
     * 180 is handled as 270.
     */
    private float[] calculateOrientation()
    {
        // Compute the rotation matrix: merges and translates the data
        // from the accelerometer and magnetometer, in the device coordinate
        // system, into a matrix in the world's coordinate system.
        //
        // The second argument is an inclination matrix, which isn't
        // used here.
        SensorManager.getRotationMatrix(R, InclinationMatrix, aValues, mValues);
        // Change the device relative coordinate system to the map coordinate system.
        //
        // X axis is defined as the vector product Y.Z (It is tangential to
        // the ground at the device's current location and points East).
        // Y axis is defined as tangential to the ground at the device's current location
        // and points towards the magnetic North Pole.
        // Z axis points towards the sky and is perpendicular to the ground.
        if (Math.abs(pitch) < 25)
        {
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
            // Obtain the current azimuth (rotation around the Z axis), pitch (X axis), roll (Y axis)
            // Angles are in radians.
            SensorManager.getOrientation(outR, values);
            // Change the rotation in radians to degrees.
            values[0] = (float) Math.toDegrees(values[0]) + decl;
            if (values[0] < 0)
            {
                values[0] += 360.0f;
            }
            values[1] = (float) Math.toDegrees(values[1]);
            values[2] = (float) Math.toDegrees(values[2]) + anguloRotacionPantalla;
        } else
        {
            //cuando la brujula se conserva en vertical ...
            if (anguloRotacionPantalla == 0)
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y, outR);
            else if (anguloRotacionPantalla == 90)
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_X, outR);
            else if (anguloRotacionPantalla == 180)
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, outR);
            else
                SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, outR);
            // Obtain the current azimuth (rotation around the Z axis), pitch (X axis), roll (Y axis)
            // Angles are in radians.
            SensorManager.getOrientation(outR, values);
            // Change the rotation in radians to degrees.
            values[0] = (float) Math.toDegrees(values[0]) + decl;
            if (values[0] < 0)
            {
                values[0] += 360.0f;
            }
            // In the upright branch, pitch and roll are shifted by 90 and 180 degrees.
            values[1] = (float) Math.toDegrees(values[1]) + 90;
            values[2] = (float) Math.toDegrees(values[2]) + 180;
        }
        return values;
    }

}
