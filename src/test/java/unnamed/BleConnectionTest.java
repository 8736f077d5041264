/*
 * Plays a BLE heart-rate monitor against `BleConnection` through Robolectric's Bluetooth shadows.
 * The link connects, discovers the service, enables notifications and posts messages to a
 * main-looper handler. A `connect` helper sets up the service before reporting the link as
 * connected. `notifyValue` drives the GATT callback directly, and `last` finds the newest message
 * of a kind, so each test can check the device name, each measurement decoded as four big-endian
 * bytes, a reported loss and a quiet local stop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * A heart-rate monitor over BLE: the test plays the monitor (its GATT service, its notifications);
 * the link turns on the notifications and hands the heart rate to the logger's handler.
 */
@RunWith(RobolectricTestRunner.class)

public class BleConnectionTest {

    static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * The standard Bluetooth Heart Rate service, 0x180D.
     */
    static final UUID HR_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    /**
     * The Heart Rate Measurement characteristic, 0x2A37, which the monitor notifies.
     */
    static final UUID HR_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    final List<Message> messages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message after dispatch, so a copy is kept for the assertions.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };
    BluetoothDevice device;
    BluetoothGattCharacteristic measurement;

    @Before
    public void monitorInRange() {
        // The adapter must be on before the link can reach the device by its address.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("HRM-Pro");
        // Gives the measurement a notify property and the client configuration descriptor, which
        // the link must write to turn notifications on.
        measurement = new BluetoothGattCharacteristic(HR_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        measurement.addDescriptor(new BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /**
     * `link.connect` creates the GATT object. The service is made discoverable on it before the
     * connected state is simulated, so discovery after connection finds the measurement.
     */
    private BluetoothGatt connect(BleConnection link) {
        link.connect(ADDRESS);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(measurement);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Delivers the messages the link posted for the connection and the discovery.
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    private void notifyValue(BluetoothGatt gatt, byte... value) {
        measurement.setValue(value);
        // Calls the GATT callback as a notification from the device would, then runs the looper so
        // the resulting handler messages arrive.
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onCharacteristicChanged(gatt, measurement);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans every collected message and keeps the newest with the given `what`, so the result is
     * null if none arrived.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : messages) {
            if (m.what == what) found = m;
        }
        return found;
    }

    @Test
    public void heartRateNotificationsReachTheHandlerAndALostLinkIsReported() {
        BleConnection link = new BleConnection(RuntimeEnvironment.getApplication(), handler, new BleProfiles.HeartRateProfile());
        BluetoothGatt gatt = connect(link);

        assertEquals(ConnectionMode.STATE_CONNECTED, link.getState());
        // The device-name message prefixes the name with "BT_LE ".
        assertEquals("BT_LE HRM-Pro", last(ConnectionMode.MESSAGE_DEVICE_NAME).obj);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                measurement.getDescriptor(BleConnection.CLIENT_CONFIG).getValue());

        // flags 0: 8-bit heart rate of 72 bpm
        notifyValue(gatt, (byte) 0x00, (byte) 72);
        Message data = last(ConnectionMode.MESSAGE_READ);
        // `arg1` is the length of the posted buffer, and the 72 bpm reading arrives as the four
        // big-endian bytes 0, 0, 0, 72.
        assertEquals(4, data.arg1);
        assertArrayEquals(new byte[] {0, 0, 0, 72}, (byte[]) data.obj);

        // A disconnect from the device's side, unlike a local stop, must be reported as a lost
        // connection.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        assertTrue(last(ConnectionMode.MESSAGE_CONNECTION_LOST) != null);
        assertEquals(ConnectionMode.STATE_NONE, link.getState());
    }

    @Test
    public void sixteenBitHeartRateIsReadWhenTheFlagsSaySo() {
        BleConnection link = new BleConnection(RuntimeEnvironment.getApplication(), handler, new BleProfiles.HeartRateProfile());
        BluetoothGatt gatt = connect(link);

        // flags bit 0 set: 16-bit little-endian heart rate, 300 = 0x012C
        notifyValue(gatt, (byte) 0x01, (byte) 0x2C, (byte) 0x01);
        // 0x2C, 0x01 read little-endian is 300, which is posted big-endian as 1 × 256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, (byte[]) last(ConnectionMode.MESSAGE_READ).obj);
    }

    @Test
    public void stoppingTheLinkReportsNoLoss() {
        BleConnection link = new BleConnection(RuntimeEnvironment.getApplication(), handler, new BleProfiles.HeartRateProfile());
        connect(link);
        // A stop requested on this side leaves the state as none without a connection-lost
        // message.
        link.stop();
        ShadowLooper.idleMainLooper();
        assertEquals(null, last(ConnectionMode.MESSAGE_CONNECTION_LOST));
        assertEquals(ConnectionMode.STATE_NONE, link.getState());
    }
}
