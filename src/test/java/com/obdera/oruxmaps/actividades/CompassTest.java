package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import unnamed.Compass;
import unnamed.CompassFragment;

/** The compass page of the trip computer, opened from the map: the heading of the phone's sensors turns its compass. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Test
    public void turningThePhoneTurnsTheCompass() throws Exception {
        Aplicacion app = MapScreens.started();
        Compass.instance = null; // one per app: that of an earlier test's app goes
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // opened by the map's compass (radar) button
        ActivityMap2Test.installed(1);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clickMenuItem(R.id.button_radar);
        ActivityTripComputer2Frags computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        computer.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        CompassFragment page = (CompassFragment) computer.getSupportFragmentManager().findFragmentByTag("TC-4");

        // held upright; north first behind the screen, then to its right: a quarter turn
        float first = heading(sensors, page, 0, 22);
        float second = heading(sensors, page, 22, 0);
        float turn = Math.abs(second - first);
        assertEquals(90, Math.min(turn, 360 - turn), 3);
    }

    @Test
    public void theModeButtonBeforeTheCompassIsDrawnDoesNothing() throws Exception {
        MapScreens.started();
        // the page's menu comes before its compass, which is drawn after the first layout
        assertTrue(new CompassFragment().onOptionsItemSelected(new RoboMenuItem(10100)));
    }

    /** The compass's bearing once the readings settle, with the field's horizontal part along (x, z). */
    private static float heading(SensorManager sensors, CompassFragment page, float x, float z) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {x, -40, z}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
            if (i >= 18) Thread.sleep(110); // the page takes a reading every tenth of a second
        }
        ShadowLooper.idleMainLooper();
        return page.compassView.bearing;
    }
}
