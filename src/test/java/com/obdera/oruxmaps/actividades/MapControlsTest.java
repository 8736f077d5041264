package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import unnamed.Compass;
import unnamed.DashboardSettings;
import unnamed.PreferenceProfiles;

/** The main map's own controls: heading-up by the compass, its button bar, a sensor started from its drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlsTest {

    @Before
    public void installedYesterdayByARegisteredUser() throws Exception {
        ActivityMap2Test.installed(1);
    }

    @Test
    public void headingUpTurnsTheMapWithThePhone() throws Exception {
        SensorManager sensors = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        map.compassToggleCallback.onToggle(true);

        // held upright; north first behind the screen, then to its right: a quarter turn of the map
        float first = mapAngle(sensors, map, 0, 22);
        float second = mapAngle(sensors, map, 22, 0);
        float turn = Math.abs(second - first);
        assertEquals(90, Math.min(turn, 360 - turn), 5);

        map.compassToggleCallback.onToggle(false);
        assertEquals(0, map.getMapController().getRelativeAngle(), 0);
        assertFalse(Compass.getInstance().started);
    }

    /** The map's angle once the readings settle, with the field's horizontal part along (x, z). */
    private static float mapAngle(SensorManager sensors, ActivityMap2 map, float x, float z) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {x, -40, z}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
        }
        Thread.sleep(110); // the map turns at most every tenth of a second
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
        return map.getMapController().getRelativeAngle();
    }

    @Test
    public void aConfiguredButtonIsOnTheMapAndDoesItsAction() throws Exception {
        Aplicacion app = Aplicacion.instance;
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("botonesIzquierda", String.valueOf(DashboardSettings.indexOf(R.id.nav_traks))).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clearNextStartedActivities();
        map.findViewById(R.id.nav_traks).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ActivityTracks.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Bluetooth LE on and the sensor's address stored under the setting; the map's menu item starts
     * the scan dialog for it, which finds the sensor. Returns the sensor.
     */
    private static BluetoothDevice scanFinds(String setting, String address, int item) throws Exception {
        Aplicacion app = Aplicacion.instance;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice sensor = adapter.getRemoteDevice(address);
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString(setting, address).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clearNextStartedActivities();

        shadowOf(map).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivityDialog.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(address, scan.intent.getStringExtra("mac"));
        shadowOf(map).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS, address));
        ShadowLooper.idleMainLooper();
        return sensor;
    }

    @Test
    public void heartRateFromTheDrawerScansThenStartsTheLogger() throws Exception {
        BluetoothDevice monitor = scanFinds("heartMonitorLE", "00:11:22:33:AA:BB", R.id.nav_hrm);
        assertTrue(Aplicacion.instance.settings.hrmActive);
        assertFalse(shadowOf(monitor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void cadenceSensorFoundByTheScanIsConnected() throws Exception {
        unnamed.CadenceSpeedLogger.instance = null; // the logger of an earlier test's application
        BluetoothDevice sensor = scanFinds("cscLE", "00:11:22:33:CC:DD", R.id.nav_csc);
        assertTrue(Aplicacion.instance.settings.sensorEnabled);
        assertFalse(shadowOf(sensor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void antSensorsPairedInTheSettingsConnectFromTheMapMenu() throws Exception {
        Aplicacion app = Aplicacion.instance;
        unnamed.AntPlusLogger.instance = null; // the logger of an earlier test's application
        com.dsi.ant.plugins.antplus.pccbase.AntRadio.add(com.dsi.ant.plugins.antplus.pcc.defines.DeviceType.HEARTRATE, 4711, "HRM");
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("ant_hrmid", "4711").commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clickMenuItem(R.id.ant);
        ShadowLooper.idleMainLooper();
        assertTrue(app.services.isRunning(unnamed.LoggerConstants.Kind.ANTLOGGER));
    }

    @Test
    public void aSensorSwitchedOnInTheSettingsIsOfferedByTheMapMenu() throws Exception {
        Aplicacion app = Aplicacion.instance;
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("aprs_on", true).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        android.view.Menu menu = shadowOf(map).getOptionsMenu();
        map.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.nav_sensors).isVisible());
        assertTrue(menu.findItem(R.id.nav_aprs).isVisible());
        assertFalse(menu.findItem(R.id.nav_vario).isVisible());
    }
}
