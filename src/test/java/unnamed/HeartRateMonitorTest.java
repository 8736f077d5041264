package unnamed;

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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityMap2Test;
import com.obdera.oruxmaps.actividades.ActivityTripComputer2Frags;
import com.obdera.oruxmaps.actividades.DeviceScanActivityDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A BLE heart-rate monitor, played by the test, as the map screen uses it: the scan dialog finds
 * the configured monitor, the logger connects, the monitor's beats reach the dashboard and the
 * recorded track, and a lost link is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateMonitorTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    @Test
    public void beatsReachTheDashboardAndTheTrack() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        HeartRateLogger.instance = null; // one per app: a logger of an earlier test's app goes
        FreshRecorder.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("HRM-Pro");

        // the monitor's address as the sensor settings store it
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("heartMonitorLE", ADDRESS).commit();
        PreferenceProfiles.loadAllPreferences();
        assertTrue(app.settings.heartMonitorLeEnabled);

        // the map screen's scan dialog waits for that monitor
        Intent scan = new Intent(app, DeviceScanActivityDialog.class).putExtra("mac", ADDRESS).putExtra("close", true);
        ActivityController<DeviceScanActivityDialog> dialog = Robolectric.buildActivity(DeviceScanActivityDialog.class, scan).setup();
        BluetoothAdapter.LeScanCallback found = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        found.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.get().isFinishing());
        found.onLeScan(device, -60, new byte[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog.get()).getResultCode());
        assertEquals(ADDRESS, shadowOf(dialog.get()).getResultIntent().getStringExtra(DeviceScanActivityDialog.EXTRA_DEVICE_ADDRESS));

        List<String> pulse = new ArrayList<>();
        app.prefsHelper.register(cell -> pulse.add(cell.value), DashboardModel.DashboardFieldType.PULSO.title);
        TrackLogger recorder = TrackLogger.getInstance();
        recorder.startLogging(false, 0);
        assertTrue(app.services.start(LoggerConstants.Kind.HEARTLOGGER));

        beat(device, 0, 72);
        assertTrue(pulse.toString(), pulse.contains("72"));

        // a fix while recording takes the heart rate into the track
        Location fix = new Location("gps");
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setTime(System.currentTimeMillis());
        recorder.onGpsLocation(fix);
        List<TrackPoint2> points = recorder.getTrackSessionInstance().getLastSegment().points;
        PacketMeta last = (PacketMeta) points.get(points.size() - 1);
        assertEquals(72f, last.getSensorValues()[0], 0f);

        // the link drops; the app spaces its toasts by the wall clock, so the last one is let go
        app.lastToastTime = 0;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        List<String> toasts = new ArrayList<>();
        for (android.widget.Toast toast : shadowOf(app).getShownToasts()) {
            toasts.add(((TextView) toast.getView()).getText().toString());
        }
        assertTrue(toasts.toString(), toasts.contains(app.getString(R.string.bt_con_lost_plus)));
    }

    /** The monitor answers on the app's given link to it: its heart-rate service, then a beat of the given rate. */
    static void beat(BluetoothDevice device, int link, int bpm) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(link);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(HR_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        measurement.setValue(new byte[] {0x00, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement);
        ShadowLooper.idleMainLooper();
    }

    /** The map's settings screen opened and closed: the map closes the monitor's link while away and opens it again on its return. */
    @Test
    public void beatsComeBackWhenTheMapReturnsFromTheSettings() throws Exception {
        Aplicacion app = Aplicacion.instance;
        HeartRateLogger.instance = null; // one per app: a logger of an earlier test's app goes
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("heartMonitorLE", ADDRESS)
                .putBoolean(DashboardModel.DashboardFieldType.PULSO.key, true).commit();
        PreferenceProfiles.loadAllPreferences();
        ActivityMap2Test.installed(1);
        ActivityController<ActivityMap2> screen = ActivityMap2Test.started(ActivityMap2Test.launcher());
        ActivityMap2 map = screen.get();
        List<String> pulse = new ArrayList<>();
        app.prefsHelper.register(cell -> pulse.add(cell.value), DashboardModel.DashboardFieldType.PULSO.title);
        // the map's scan dialog found the monitor: the map starts its logger
        map.onActivityResult(13, Activity.RESULT_OK, null);
        beat(device, 0, 72);
        assertTrue(pulse.toString(), pulse.contains("72"));

        shadowOf(map).clickMenuItem(R.id.nav_conf);
        screen.pause().stop().restart().resume();
        // the logger takes one sample a second by the wall clock: the next is let in at once
        HeartRateLogger.instance.lastSampleTime = 0;
        beat(device, 1, 80);
        assertTrue(pulse.toString(), pulse.contains("80"));

        // the chart from the menu, in Android's order: the trip computer starts before the map stops, and
        // back, the map starts before the trip computer stops; the link stays open throughout
        shadowOf(map).clickMenuItem(R.id.button_chart);
        screen.pause();
        ActivityController<ActivityTripComputer2Frags> computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                shadowOf(map).getNextStartedActivity()).setup();
        screen.stop();
        computer.get().getSupportActionBar().selectTab(computer.get().getSupportActionBar().getTabAt(0)); // its dashboard page
        computer.get().getSupportFragmentManager().executePendingTransactions();
        assertFalse(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
        HeartRateLogger.instance.lastSampleTime = 0;
        beat(device, 1, 150);
        assertEquals("150", shown(((BaseFragment2) computer.get().getSupportFragmentManager().findFragmentByTag("TC-1")).dashItems));
        computer.pause();
        screen.restart().resume();
        computer.stop();
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertFalse(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());
        HeartRateLogger.instance.lastSampleTime = 0;
        beat(device, 1, 101);
        assertEquals("101", shown(map.dashboardItems));
        app.services.stop(LoggerConstants.Kind.HEARTLOGGER);
    }

    /** The heart rate a dashboard shows, without its unit. */
    static String shown(List<DashboardViews.DashItem> items) {
        for (DashboardViews.DashItem item : items) {
            if (item.item == DashboardModel.DashboardFieldType.PULSO) return item.label.getText().toString().split(" ")[0];
        }
        return null;
    }
}
