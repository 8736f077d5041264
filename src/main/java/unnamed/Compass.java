/*
 * Turns accelerometer and magnetometer readings into smoothed azimuth, pitch and roll, and feeds
 * them to dashboard cells and registered listeners. One shared instance comes from getInstance;
 * the first addListener registers both sensors, and removing the last listener unregisters them.
 * Each accelerometer event runs computeOrientation, which builds a rotation matrix, remaps it for
 * how the device is held and converts to degrees with the declination added. smoothOrientation
 * then averages the new angles into the stored ones, and at most once per 700 ms it refreshes the
 * declination and writes bearing and slope text into visible cells.
 */
package unnamed;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.WindowManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Compass {
    /**
     * Created lazily by getInstance; the constructor dereferences Aplicacion.instance, so the
     * application object must already exist.
     */
    public static Compass instance;
    public final ArrayList<OrientationListener> listeners = new ArrayList<>();
    /**
     * Latest raw sensor vectors, overwritten in place by each event and read together by
     * computeOrientation.
     */
    public final float[] accelValues = new float[3];
    public final float[] magValues = new float[3];
    public final float[] orientationAngles = new float[3];
    public final float[] rotationMatrix = new float[9];
    public final float[] remappedMatrix = new float[9];
    /**
     * getRotationMatrix accepts either a 9 or a 16 element array for its inclination output.
     */
    public final float[] inclinationMatrix = new float[16];
    public final SensorEventListener sensorListener;
    public final SensorManager sensorManager;
    public final DashboardModel displayFields;
    public final DashboardModel.DashboardCell compassBearing = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_BRUJULA);
    public final DashboardModel.DashboardCell trueBearing = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.RUMBO_BRUJULANORTEVERDADERO);
    public final DashboardModel.DashboardCell frontSlope = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.LADEOFRONTAL);
    public final DashboardModel.DashboardCell lateralSlope = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.LADEOLATERAL);
    public final DecimalFormat degreeFormat = new DecimalFormat("000");
    /**
     * Smoothed pitch and roll in degrees; pitch also decides which remapping the next
     * computeOrientation uses.
     */
    public float pitch;
    public float roll;
    /**
     * Subtracted from pitch and roll only when slope text is built; listeners receive the
     * uncompensated values.
     */
    public float pitchOffset;
    public float rollOffset;
    public GeomagneticField geomagneticField;
    /**
     * Time in ms of the last geomagnetic refresh attempt; a refresh happens again after five
     * minutes, or sooner while no field has been obtained.
     */
    public long lastFieldTime;
    /**
     * Degrees from the last GeomagneticField, added to every computed azimuth; stays zero until a
     * location is known.
     */
    public float declination;
    public boolean started;
    /** False while the magnetometer reports low or unreliable accuracy: the user should calibrate it. */
    public boolean calibrated = true;
    /**
     * Time of the last dashboard write, used for the 700 ms throttle.
     */
    public long lastUpdateTime;
    /**
     * Smoothed azimuth in degrees, kept within 0 up to 360 and including the declination.
     */
    public float azimuth;

    public Compass() {
        sensorListener = new SensorEventListener() {
            // Set only by accelerometer events, so orientation is recomputed once per
            // accelerometer reading using whatever magnetometer values arrived last.
            public boolean pendingUpdate = false;

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    // MEDIUM or HIGH counts as calibrated; LOW and UNRELIABLE clear the flag.
                    calibrated = accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
                }
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // An all-zero vector is dropped so it never overwrites the last good reading.
                if (event.values[0] == 0 && event.values[1] == 0 && event.values[2] == 0)
                    return;
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    System.arraycopy(event.values, 0, accelValues, 0, 3);
                    pendingUpdate = true;
                }
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    System.arraycopy(event.values, 0, magValues, 0, 3);
                if (pendingUpdate) {
                    pendingUpdate = false;
                    smoothOrientation(computeOrientation());
                }
            }
        };
        sensorManager = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        final AppSettings settings = Aplicacion.instance.settings;
        trueBearing.unit = settings.unitsBearing;
        compassBearing.unit = settings.unitsBearing;
        frontSlope.unit = settings.unitsSlope;
        lateralSlope.unit = settings.unitsSlope;
        displayFields = Aplicacion.instance.prefsHelper;
    }

    /**
     * The second check inside the lock keeps two racing threads from both constructing an
     * instance.
     */
    public static Compass getInstance() {
        if (instance == null)
            synchronized (Compass.class) {
                if (instance == null)
                    instance = new Compass();
            }
        return instance;
    }

    /**
     * Returns the display rotation constant, 0 to 3 for 0, 90, 180 and 270 degrees, or 0 if the
     * window service cannot be queried.
     */
    public static int getDisplayRotation() {
        try {
            WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getRotation();
        } catch (Exception e) {
            return 0;
        }
    }

    public final float[] computeOrientation() {
        float[] r = rotationMatrix;
        float[] ri = inclinationMatrix;
        SensorManager.getRotationMatrix(r, ri, accelValues, magValues);
        // Remapear coordenadas segun la orientacion del movil.
        // El eje Z apunta hacia afuera de la superficie de la pantalla
        // El eje Y apunta hacia arriba de la pantalla
        // El eje X apunta hacia la derecha
        final int rotation = getDisplayRotation();
        // The previous smoothed pitch picks the branch: at 70 degrees or more the device is
        // treated as upright and the axes are remapped per screen rotation; otherwise one X/Z
        // remap is used and the rotation is added to roll instead.
        if (Math.abs(pitch) >= 70) {
            // Dispositivo casi vertical: el remapeo depende de la rotacion de la pantalla
            if (rotation == 0) {
                SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y, remappedMatrix);
            } else if (rotation == 1) {
                SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_Y, SensorManager.AXIS_X, remappedMatrix);
            } else if (rotation == 2) {
                SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
            } else {
                SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
            }
            // obtain the orientation angles
            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            // 57.29578 is degrees per radian; e.g. -0.5 rad with 2 degrees declination gives about
            // -26.6, wrapped below to about 333.4.
            orientationAngles[0] = orientationAngles[0] * 57.29578f + declination;
            if (orientationAngles[0] < 0) orientationAngles[0] += 360.0;
            orientationAngles[1] = orientationAngles[1] * 57.29578f + 90f;
            orientationAngles[2] = orientationAngles[2] * 57.29578f + 180f;
        } else {
            SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix);
            // obtain the orientation angles
            SensorManager.getOrientation(remappedMatrix, orientationAngles);
            orientationAngles[0] = orientationAngles[0] * 57.29578f + declination;
            // un azimut negativo se pasa al intervalo 0-360
            if (orientationAngles[0] < 0) orientationAngles[0] += 360.0;
            orientationAngles[1] = orientationAngles[1] * 57.29578f;
            // al roll se le suma la rotacion de la pantalla
            orientationAngles[2] = orientationAngles[2] * 57.29578f + rotation * 90;
        }
        return orientationAngles;
    }

    /**
     * Refreshes when more than five minutes have passed or no field exists; lastFieldTime is reset
     * even if no location was found, so retries continue early only while geomagneticField is
     * null.
     */
    public float getDeclination() {
        long now = System.currentTimeMillis();
        if (now - lastFieldTime > 5 * 60000 || geomagneticField == null) {
            updateGeomagneticField();
            lastFieldTime = now;
        }
        return declination;
    }

    /**
     * The listener is added only if the sensors started, so false means it will get no updates,
     * e.g. when a sensor is missing; a listener already present is not added twice.
     */
    public boolean addListener(OrientationListener listener) {
        if (!started)
            registerSensors();
        if (started)
            if (!listeners.contains(listener))
                listeners.add(listener);
        return started;
    }

    public final void updateGeomagneticField() {
        // Without a known location nothing changes, leaving the previous field and declination in
        // place.
        Location location = GpsLocationTracker.getInstance().getLastKnownLocation(true);
        if (location != null) {
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(),
                    System.currentTimeMillis());
            declination = geomagneticField.getDeclination();
            lastFieldTime = System.currentTimeMillis();
        }
    }

    /**
     * Registers both sensors at UI rate only when both exist; if either is missing it shows a
     * message and started keeps its value. Slope units are refreshed from settings either way.
     */
    public final boolean registerSensors() {
        // SENSOR_DELAY_NORMAL         Constant Value: 3 (0x00000003)
        // SENSOR_DELAY_UI             Constant Value: 2 (0x00000002)
        // SENSOR_DELAY_GAME           Constant Value: 1 (0x00000001)
        // SENSOR_DELAY_FASTEST        Constant Value: 0 (0x00000000)
        Sensor sensorMag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensorMag == null)
            Aplicacion.instance.showResourceMessage(R.string.no_mag, Toast.LENGTH_LONG);
        else {
            Sensor sensorAcel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensorAcel == null)
                Aplicacion.instance.showResourceMessage(R.string.no_acel, Toast.LENGTH_LONG);
            else {
                sensorManager.registerListener(sensorListener, sensorAcel, SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(sensorListener, sensorMag, SensorManager.SENSOR_DELAY_UI);
                // Fetched right away so the first azimuths already include declination when a
                // location is known.
                updateGeomagneticField();
                started = true;
            }
        }
        AppSettings settings = Aplicacion.instance.settings;
        frontSlope.unit = settings.unitsSlope;
        lateralSlope.unit = settings.unitsSlope;
        return started;
    }

    public final void unregisterSensors() {
        sensorManager.unregisterListener(sensorListener);
        started = false;
    }

    /**
     * Removing the last listener stops the sensors; a later addListener starts them again.
     */
    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0)
            unregisterSensors();
    }

    /**
     * Each angle becomes the mean of its previous smoothed value and the new reading, taken on the
     * short side of the circle: with azimuth 350 and a new 10, the gap exceeds 180, so azimuth
     * becomes -10 and the mean is 0 rather than 180.
     */
    public final void smoothOrientation(float[] orientation) {
        if (Math.abs(azimuth - orientation[0]) > 180.0f) {
            if (azimuth > orientation[0])
                azimuth -= 360.0f;
            else
                orientation[0] -= 360.0f;
            azimuth = (azimuth + orientation[0]) / 2.0f;
        } else
            azimuth = (azimuth + orientation[0]) / 2.0f;
        if (azimuth < 0)
            azimuth += 360.0;
        else if (azimuth >= 360)
            azimuth -= 360.0;
        // Declination removed again, e.g. azimuth 5 and declination 8 give -3, wrapped to 357.
        float trueNorthAzimuth = azimuth - declination;
        if (trueNorthAzimuth < 0)
            trueNorthAzimuth += 360;
        else if (trueNorthAzimuth >= 360)
            trueNorthAzimuth -= 360;

        if (Math.abs(pitch - orientation[1]) > 180.0f) {
            if (pitch > orientation[1])
                pitch -= 360.0f;
            else
                orientation[1] -= 360.0f;
            pitch = (pitch + orientation[1]) / 2.0f;
        } else
            pitch = (pitch + orientation[1]) / 2.0f;
        if (Math.abs(roll - orientation[2]) > 180.0f) {
            if (roll > orientation[2])
                roll -= 360.0f;
            else
                orientation[2] -= 360.0f;
            roll = (roll + orientation[2]) / 2.0f;
        } else
            roll = (roll + orientation[2]) / 2.0f;
        long now = System.currentTimeMillis();
        // Dashboard text and the declination refresh run at most once per 700 ms; listeners below
        // still receive every reading.
        if (now - lastUpdateTime > 700) {
            lastUpdateTime = now;
            if (now - lastFieldTime > 5 * 60000 || geomagneticField == null) {
                updateGeomagneticField();
                lastFieldTime = now;
            }
            if (displayFields.isVisible(trueBearing.type) || displayFields.isVisible(compassBearing.type)) {
                // trueBearing shows the azimuth with declination and compassBearing the one
                // without it, both scaled by bearingFactor and padded to three digits, e.g. 7.4
                // becomes "007".
                trueBearing.value = degreeFormat.format(azimuth * Aplicacion.instance.settings.bearingFactor);
                trueBearing.unit = Aplicacion.instance.settings.unitsBearing;
                compassBearing.value = degreeFormat.format(trueNorthAzimuth * Aplicacion.instance.settings.bearingFactor);
                compassBearing.unit = trueBearing.unit;
                displayFields.update(trueBearing, compassBearing);
            }
            // slope
            if (displayFields.isVisible(frontSlope.type) || displayFields.isVisible(lateralSlope.type)) {
                double pitchCompensated = pitch - pitchOffset;
                double rollCompensated = roll - rollOffset;
                // slopeMode 0 shows whole degrees, 2 shows angular mils, and any other value shows
                // percent grade.
                switch (Aplicacion.instance.settings.slopeMode) {
                    case 0:
                        frontSlope.value = String.valueOf((int) (pitchCompensated));
                        lateralSlope.value = String.valueOf((int) (rollCompensated));
                        break;
                    case 2:
                        // milesimas angulares (6400 por vuelta)
                        frontSlope.value = String.valueOf((int) (pitchCompensated * 17.777777778));
                        lateralSlope.value = String.valueOf((int) (rollCompensated * 17.777777778));
                        break;
                    default:
                        // Grade is tan times 100, e.g. a compensated pitch of 10 degrees gives 17,
                        // shown as -17 because the front sign is flipped; above 1000 percent,
                        // about 84.3 degrees, "--" is shown instead.
                        int front = (int) (-Math.tan(pitchCompensated * (Math.PI / 180)) * 100);
                        frontSlope.value = Math.abs(front) > 1000 ? "--" : String.valueOf(front);
                        int lateral = (int) (+Math.tan(rollCompensated * (Math.PI / 180)) * 100);
                        lateralSlope.value = Math.abs(lateral) > 1000 ? "--" : String.valueOf(lateral);
                        break;
                }
                displayFields.update(frontSlope, lateralSlope);
            }
        }
        // Listeners get the smoothed values plus the raw array, which may have been shifted by
        // -360 above.
        // over a copy: a listener may remove itself when it hears
        for (Compass.OrientationListener listener : new ArrayList<>(listeners))
            listener.onOrientation(azimuth, pitch, roll, orientation);
    }

    public float getPitch() {
        return pitch;
    }

    public boolean isEnabled() {
        return started;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public float getRoll() {
        return roll;
    }

    public void setPitchOffset(float pitchOffset) {
        this.pitchOffset = pitchOffset;
    }

    public void setRollOffset(float rollOffset) {
        this.rollOffset = rollOffset;
    }

    /**
     * Interface para ser avisado cuando cambian los valores de orientacion.
     */
    public interface OrientationListener {
        /**
         * orientation is the shared array that computeOrientation fills, and the next reading
         * overwrites it, so a listener that keeps it must copy it.
         */
        void onOrientation(float azimuth, float pitch, float roll, float[] orientation);
    }
}
