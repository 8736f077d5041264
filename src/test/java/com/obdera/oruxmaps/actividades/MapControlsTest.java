/*
 * Starts the main map with ActivityMap2Test.start and drives its own controls under Robolectric.
 * These are heading-up from simulated accelerometer and magnetometer events, buttons placed on the
 * bar through the "botonesIzquierda" setting, Bluetooth LE and ANT sensors picked from the menu or
 * the bar, the GPS mode list, the go-to list, and the scale bar. Settings are written to the
 * current profile and reloaded with PreferenceProfiles.loadAllPreferences() before the map starts,
 * so the map reads them. Several tests first null a logger's static instance, since it outlives
 * the application of an earlier test. The helpers give the prepared menu, the latest list dialog
 * and notifying GATT characteristics.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntRadio;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import unnamed.AntPlusLogger;
import unnamed.AntSensorManager;
import unnamed.Compass;
import unnamed.CyclePowerLogger;
import unnamed.DashboardModel.DashboardFieldType;
import unnamed.DashboardSettings;
import unnamed.LoggerConstants;
import unnamed.PreferenceProfiles;

/** The main map's own controls: heading-up by the compass, its button bar, sensors offered and started from its drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapControlsTest {

    @Before
    public void installedYesterdayByARegisteredUser() throws Exception {
        // Runs before each test, so that ActivityMap2Test.start can launch the map.
        ActivityMap2Test.installed(1);
    }

    @Test
    public void headingUpTurnsTheMapWithThePhone() throws Exception {
        SensorManager sensors = (SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the map starts, so getDefaultSensor in mapAngle returns
        // them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // Turns heading-up on through the toggle's callback directly, without a click.
        map.compassToggleCallback.onToggle(true);

        // held upright; north first behind the screen, then to its right: a quarter turn of the map
        float first = mapAngle(sensors, map, 0, 22);
        // Gravity stays on y while the field's horizontal part moves from z to x, a 90 degree
        // turn.
        float second = mapAngle(sensors, map, 22, 0);
        float turn = Math.abs(second - first);
        // The angles can wrap past 360, so the shorter way round is compared; for example 350 then
        // 80 gives a turn of 270, and min(270, 90) = 90, which is within 5.
        assertEquals(90, Math.min(turn, 360 - turn), 5);

        map.compassToggleCallback.onToggle(false);
        // With the toggle off, the map's angle is exactly 0 again and the compass singleton is no
        // longer started.
        assertEquals(0, map.getMapController().getRelativeAngle(), 0);
        assertFalse(Compass.getInstance().started);
    }

    /** The map's angle once the readings settle, with the field's horizontal part along (x, z). */
    private static float mapAngle(SensorManager sensors, ActivityMap2 map, float x, float z) throws InterruptedException {
        // Thirty pairs of identical readings, so the angle has settled on them; the field keeps
        // -40 on y and the phone stays upright with 9.8 along y.
        for (int i = 0; i < 30; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {x, -40, z}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
        }
        Thread.sleep(110); // the map turns at most every tenth of a second
        // One more accelerometer event after the pause falls outside the tenth-of-a-second limit,
        // so the map turns to the settled heading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 9.8f, 0}).build());
        return map.getMapController().getRelativeAngle();
    }

    @Test
    public void aConfiguredButtonIsOnTheMapAndDoesItsAction() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // Puts the nav_traks button on the bar; the setting holds its DashboardSettings index as a
        // string.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("botonesIzquierda", String.valueOf(DashboardSettings.indexOf(R.id.nav_traks))).commit();
        // The reload is needed so that the map started next reads the edited profile.
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // Drops the activities started during launch, so the next one found is the click's.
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
        // LE support and an enabled adapter are set before the map starts, and the device object
        // comes from that same default adapter.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice sensor = adapter.getRemoteDevice(address);
        // The address is stored under the setting the caller names, and the scan intent's "mac"
        // extra must carry it.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString(setting, address).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clearNextStartedActivities();

        shadowOf(map).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult scan = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(DeviceScanActivityDialog.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(address, scan.intent.getStringExtra("mac"));
        // Answers the scan as though it had found the sensor at that address, without running the
        // dialog.
        shadowOf(map).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS, address));
        ShadowLooper.idleMainLooper();
        return sensor;
    }

    @Test
    public void heartRateFromTheDrawerScansThenStartsTheLogger() throws Exception {
        BluetoothDevice monitor = scanFinds("heartMonitorLE", "00:11:22:33:AA:BB", R.id.nav_hrm);
        // The setting's flag is on, and a GATT connection to that exact device was opened.
        assertTrue(Aplicacion.instance.settings.hrmActive);
        assertFalse(shadowOf(monitor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void antFromTheMenu_unpairedListsTheSensorsAndOpensTheirSettings_pairedConnect() throws Exception {
        Aplicacion app = Aplicacion.instance;
        AntRadio.clear(); // the radio, logger and manager of an earlier test's application
        AntPlusLogger.instance = null;
        AntSensorManager.instance = null;
        // A simulated ANT heart-rate device numbered 4711, the id later stored under "ant_hrmid".
        AntRadio.Device monitor = AntRadio.add(DeviceType.HEARTRATE, 4711, "HRM");
        PreferenceProfiles.getProfilePrefs(null).edit().putBoolean("tutorial_done", true).commit(); // no tutorial over the menu's dialog
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clearNextStartedActivities();

        shadowOf(map).clickMenuItem(R.id.ant);
        ShadowLooper.idleMainLooper();
        AlertDialog choice = listDialog();
        ListView sensors = choice.getListView();
        // Seven sensor kinds are listed, and heart rate is row 0.
        assertEquals(7, sensors.getAdapter().getCount());
        assertEquals(map.getString(R.string.dash_t_pulso), sensors.getAdapter().getItem(0));
        // Selecting row 0 and then pressing the positive button submits that choice.
        sensors.performItemClick(sensors.getAdapter().getView(0, null, sensors), 0, 0);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // no heart-rate monitor paired yet: its settings page opens
        assertEquals("com.oruxmaps.prefs.PREFS_8", shadowOf(map).getNextStartedActivity().getAction());
        // No ANT logger is running yet.
        assertFalse(app.services.isRunning(LoggerConstants.Kind.ANTLOGGER));

        // paired there: the menu connects it
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("ant_hrmid", "4711").commit();
        // After the reload the same menu item finds the paired id and connects.
        PreferenceProfiles.loadAllPreferences();
        shadowOf(map).clickMenuItem(R.id.ant);
        ShadowLooper.idleMainLooper();
        assertTrue(app.services.isRunning(LoggerConstants.Kind.ANTLOGGER));
        // The device now has exactly one client.
        assertEquals(1, monitor.clients().size());
    }

    @Test
    public void theGpsButtonOnTheBarOffersTheGpsModes_theChosenOneSetsTheLogger() throws Exception {
        Aplicacion app = Aplicacion.instance;
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("botonesIzquierda", String.valueOf(DashboardSettings.indexOf(R.id.save_button))).commit();
        PreferenceProfiles.loadAllPreferences();
        PreferenceProfiles.getProfilePrefs(null).edit().putBoolean("tutorial_done", true).commit(); // no tutorial over the menu
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        map.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog modes = listDialog();
        ListView list = modes.getListView();
        // Three modes are offered; position and id 2 pick the third.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        ShadowLooper.idleMainLooper();
        // the battery-saving mode: a fix each 30 s
        assertEquals(30000, unnamed.TrackLogger.minDelayOf(unnamed.TrackLogger.getInstance()));
    }

    @Test
    public void goToListsItsPlaces_coordinatesOpenTheCoordinatesDialog() throws Exception {
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clickMenuItem(R.id.nav_move_map);
        ShadowLooper.idleMainLooper();
        // Five entries in the go-to list, and row 0 opens the coordinates dialog.
        assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        Screens.pickInLatestDialog(0);
        // with the UTM hemisphere's two choices
        assertEquals(2, ((android.widget.Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.Sp_ns)).getAdapter().getCount());
    }

    @Test
    public void cadenceSensorFoundByTheScanIsConnected() throws Exception {
        unnamed.CadenceSpeedLogger.instance = null; // the logger of an earlier test's application
        BluetoothDevice sensor = scanFinds("cscLE", "00:11:22:33:CC:DD", R.id.nav_csc);
        // The cadence setting is on, and a GATT connection to the scanned device was opened.
        assertTrue(Aplicacion.instance.settings.sensorEnabled);
        assertFalse(shadowOf(sensor).getBluetoothGatts().isEmpty());
    }

    @Test
    public void aSensorSwitchedOnInTheSettingsIsOfferedByTheMapMenu() throws Exception {
        Aplicacion app = Aplicacion.instance;
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The pressure sensor is added before the map starts, so the menu sees it when it is
        // prepared.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // Only "aprs_on" is switched on in the profile.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putBoolean("aprs_on", true).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // Item visibility is decided in onPrepareOptionsMenu, so the menu is read only after it
        // runs.
        android.view.Menu menu = preparedMenu(map);
        assertTrue(menu.findItem(R.id.nav_sensors).isVisible());
        assertTrue(menu.findItem(R.id.nav_aprs).isVisible());
        assertFalse(menu.findItem(R.id.nav_vario).isVisible()); // not switched on
        assertTrue(menu.findItem(R.id.baro_cal).isVisible()); // the phone has a barometer
    }

    @Test
    public void aPowerMeterAloneIsStartedFromTheSensorsMenu() throws Exception {
        Aplicacion app = Aplicacion.instance;
        CyclePowerLogger.instance = null; // one per app: that of an earlier test's app goes
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the power meter's address is stored; no other sensor setting is written.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("cycleLE", "00:11:22:33:AA:CC").commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        android.view.Menu menu = preparedMenu(map);
        assertTrue(menu.findItem(R.id.nav_sensors).isVisible());
        assertTrue(menu.findItem(R.id.nav_cycle).isVisible());

        shadowOf(map).clearNextStartedActivities();
        // nav_cycle starts the scan for a result, and answering with the same address starts the
        // CYCLE_POWER logger.
        shadowOf(map).clickMenuItem(R.id.nav_cycle);
        ShadowActivity.IntentForResult scan = shadowOf(map).getNextStartedActivityForResult();
        shadowOf(map).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS, "00:11:22:33:AA:CC"));
        ShadowLooper.idleMainLooper();
        assertTrue(app.services.isRunning(LoggerConstants.Kind.CYCLE_POWER));
    }

    @Test
    public void bluetoothBarometerOnTheBarConnects_itsReadingsShow_thenTheButtonDisconnectsIt() throws Exception {
        Aplicacion app = Aplicacion.instance;
        unnamed.BaroTempLogger.instance = null; // one per app: that of an earlier test's app goes
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice cadence = adapter.getRemoteDevice("00:11:22:33:CC:DD");
        BluetoothDevice barometer = adapter.getRemoteDevice("00:11:22:33:BA:20");
        // Stores both addresses, puts nav_baro_temp on the bar, and switches on the TEMPERATURA_BT
        // dashboard field that is read at the end.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("cscLE", cadence.getAddress()).putString("barteLE", barometer.getAddress())
                .putString("botonesIzquierda", String.valueOf(DashboardSettings.indexOf(R.id.nav_baro_temp)))
                .putBoolean(DashboardFieldType.TEMPERATURA_BT.key, true).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clearNextStartedActivities();
        map.findViewById(R.id.nav_baro_temp).performClick();
        ShadowLooper.idleMainLooper();

        // the scan hears the cadence sensor first, then the barometer, and answers with the barometer
        ShadowActivity.IntentForResult scan = shadowOf(map).getNextStartedActivityForResult();
        // This time the real scan dialog runs on the intent the map started, so its own callback
        // decides the result.
        DeviceScanActivityDialog dialog = Robolectric.buildActivity(DeviceScanActivityDialog.class, scan.intent).setup().get();
        // The LE scan callback that the dialog registered with the shadow adapter when it started.
        BluetoothAdapter.LeScanCallback found = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        found.onLeScan(cadence, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        // Hearing the cadence sensor does not end the dialog.
        assertFalse(dialog.isFinishing());
        found.onLeScan(barometer, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        // The dialog's own result code and intent are passed back to the map.
        shadowOf(map).receiveResult(scan.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        ShadowLooper.idleMainLooper();

        // the barometer's UART service: pressure and temperature, each a number in text
        BluetoothGatt gatt = shadowOf(barometer).getBluetoothGatts().get(0);
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pressure = notifying(uart, "6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        BluetoothGattCharacteristic temperature = notifying(uart, "6E400005-B5A3-F393-E0A9-E50E24DCCA9E");
        // The service is added before the connection change, so service discovery finds it.
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(barometer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(app.settings.preLogConnected);
        // Only the barometer was connected; no GATT was opened to the cadence sensor.
        assertTrue(shadowOf(cadence).getBluetoothGatts().isEmpty());
        // Values are set as text and delivered through the GATT callback, the way a notification
        // arrives.
        pressure.setValue("1001.5");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pressure);
        temperature.setValue("21.5");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, temperature);
        ShadowLooper.idleMainLooper();
        assertEquals(1001.5, unnamed.AltitudeProvider.getInstance().getPressure(), 0.01);
        String shown = null;
        for (unnamed.DashboardViews.DashItem item : map.dashboardItems)
            if (item.item == DashboardFieldType.TEMPERATURA_BT) shown = item.label.getText().toString();
        // Shown with two decimals, the app's decimal separator and its temperature unit; for
        // example, 21.5 reads "21,50" plus the unit when the separator is a comma.
        assertEquals("21" + app.settings.decimalSeparator + "50 " + app.settings.unitsTemperature, shown);

        // pressed again: disconnected
        shadowOf(map).clearNextStartedActivities();
        map.findViewById(R.id.nav_baro_temp).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(app.settings.preLogConnected);
        assertFalse(app.services.isRunning(LoggerConstants.Kind.BARO_TEMP));
        // Disconnecting does not start a new scan.
        assertEquals(null, shadowOf(map).getNextStartedActivityForResult());
    }

    /**
     * The blue map (zoom 12) at (40.4, -3.7) on a density-2 screen: 100 dp are 200 px of 29.1 m (Web Mercator,
     * 2 pi R cos(lat) / (256 * 2^12)), 5.8 km, so the bar reads 6 km and is drawn as long as 6 km there.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void theScaleBarReadsTheGroundItSpans() throws Exception {
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        ActivityMap2Test.pickBlueMap(map);
        double lat = Math.toRadians(map.getMapController().getLocation().getLatitude());
        // Metres per pixel at zoom 12, divided by the view's image zoom: 2 pi times 6378137 times
        // cos(lat), over 256 << 12 = 1048576.
        double perPixel = 2 * Math.PI * 6378137 * Math.cos(lat) / (256 << 12) / map.mosaicView.getImageZoom();
        assertEquals("6 km", map.distanceText.getText().toString());
        // The bar's pixel width times metres per pixel must come to 6000 m within 60 m, which is 1
        // percent.
        assertEquals(6000, map.scaleBarImage.getLayoutParams().width * perPixel, 60);
        // the bar drawn over that width (its placeholder colour)
        assertEquals(Aplicacion.instance.getColor(R.color.scale_bar), Screens.pixelAtEndOf(map, map.scaleBarImage));
    }

    /** A characteristic of the service that notifies. */
    private static BluetoothGattCharacteristic notifying(BluetoothGattService service, String uuid) {
        // Has the notify property and the client config descriptor; in BLE, notifications are
        // switched on by writing that descriptor.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(unnamed.BleConnection.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** The map's options menu as the map prepares it for showing. */
    private static android.view.Menu preparedMenu(ActivityMap2 map) {
        android.view.Menu menu = shadowOf(map).getOptionsMenu();
        // Runs the map's own preparation, which sets each item's visibility.
        map.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The latest list dialog shown (the licence notice may show over it). */
    private static AlertDialog listDialog() {
        // Keeps the last AlertDialog in getShownDialogs that has a list, so a dialog shown later
        // without a list does not hide it; returns null if none has a list.
        AlertDialog list = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) list = (AlertDialog) d;
        return list;
    }
}
