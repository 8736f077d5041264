package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DashboardModel.DashboardFieldType;

/**
 * Bike sensors over BLE, played by the test: the speed/cadence sensor's wheel and crank counters
 * and the power meter's watts, wheel and crank counters reach the dashboard as speed, cadence
 * and power.
 */
@RunWith(RobolectricTestRunner.class)
public class CyclingSensorsTest {

    static final String CSC = "00:11:22:33:44:01";
    static final String POWER = "00:11:22:33:44:02";

    Aplicacion app;
    final Map<DashboardFieldType, String> shown = new HashMap<>();

    @Before
    public void sensorsConfigured() {
        app = (Aplicacion) RuntimeEnvironment.getApplication();
        // one logger per app: those of an earlier test's app go
        CadenceSpeedLogger.instance = null;
        CyclePowerLogger.instance = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("cscLE", CSC).putString("cycleLE", POWER).putString("units_dist", "m").commit();
        PreferenceProfiles.loadAllPreferences();
        for (DashboardFieldType type : new DashboardFieldType[] {DashboardFieldType.CSCVELO,
                DashboardFieldType.CSCCADENCE, DashboardFieldType.CYCLEPOWER, DashboardFieldType.CSCDIST}) {
            app.prefsHelper.register(cell -> shown.put(cell.type, cell.value), type.title);
        }
    }

    /** Plays the sensor at the address: its service with one notifying characteristic, connected. */
    private BluetoothGattCharacteristic sensor(String address, String service, String measurement) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(measurement),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return c;
    }

    private void send(String address, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        c.setValue(value);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts().get(0);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wheelAndCrankCountersGiveSpeedAndCadence() {
        app.services.start(LoggerConstants.Kind.CADENCESPEED);
        BluetoothGattCharacteristic c = sensor(CSC, "00001816-0000-1000-8000-00805f9b34fb",
                "00002a5b-0000-1000-8000-00805f9b34fb");
        // wheel and crank data: 100 wheel revolutions at 1024/1024 s, 50 crank revolutions at 1 s
        send(CSC, c, 0x03, 100, 0, 0, 0, 0x00, 0x04, 50, 0, 0x00, 0x04);
        CadenceSpeedLogger.getInstance().lastUpdate = 0; // the logger shows one reading a second
        // 3 revolutions of the 2 m wheel in 1.5 s: 4 m/s; 2 crank revolutions in 2 s: 60 rpm
        send(CSC, c, 0x03, 103, 0, 0, 0, 0x00, 0x0A, 52, 0, 0x00, 0x0C);
        assertEquals(String.valueOf((int) app.settings.speedConverter.convert(4.0)), shown.get(DashboardFieldType.CSCVELO));
        assertEquals("60", shown.get(DashboardFieldType.CSCCADENCE));
        // 3 revolutions of the 2 m wheel ridden: 6 m
        assertEquals("6", shown.get(DashboardFieldType.CSCDIST));
    }

    @Test
    public void powerMeterGivesWattsSpeedAndCadence() {
        app.services.start(LoggerConstants.Kind.CYCLE_POWER);
        BluetoothGattCharacteristic c = sensor(POWER, "00001818-0000-1000-8000-00805f9b34fb",
                "00002a63-0000-1000-8000-00805f9b34fb");
        // flags: wheel and crank data; 250 W; 10 wheel revolutions at 1 s (1/2048 s); 20 crank revolutions at 1 s
        send(POWER, c, 0x30, 0, 250, 0, 0, 0, 0, 10, 0, 0, 0, 0x00, 0x08, 20, 0, 0x00, 0x04);
        CyclePowerLogger.getInstance().lastDataTime = 0;
        // 260 W; 2 revolutions of the 2 m wheel in 1 s: 4 m/s; 1 crank revolution in 1 s: 60 rpm
        send(POWER, c, 0x30, 0, 4, 1, 0, 0, 0, 12, 0, 0, 0, 0x00, 0x10, 21, 0, 0x00, 0x08);
        assertEquals("260", shown.get(DashboardFieldType.CYCLEPOWER));
        assertEquals(String.valueOf((int) app.settings.speedConverter.convert(4.0)), shown.get(DashboardFieldType.CSCVELO));
        assertEquals("60", shown.get(DashboardFieldType.CSCCADENCE));
    }
}
