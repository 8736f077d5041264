/*
 * Links to one GATT sensor, with results reaching the owner only as messages on its Handler,
 * because the Android GATT callbacks run on another thread. connect drops any previous link, then
 * opens a new one. After service discovery, the notification-enabling descriptor writes and the
 * battery read go into a queue. next runs that queue one operation at a time, driven by the write
 * and read callbacks. stop and the disconnect callback both clear gatt under the object's monitor,
 * so only one of them closes and reports a given link.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * Bluetooth LE link to one GATT sensor: connects, discovers the profile's service, turns on the
 * notifications of the profile's characteristics and reads the battery level; the profile turns
 * each value into Handler messages (see ConnectionMode). On connection it reports the device name
 * "BT_LE" followed by the device's own name.
 */
public class BleConnection implements ConnectionMode {

    /**
     * This is the standard Client Characteristic Configuration descriptor, whose value turns
     * notifications or indications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler;
    private final BleProfiles.GattProfile profile;
    /**
     * Volatile because the GATT callback thread writes it while getState is read from other
     * threads.
     */
    private volatile int state = STATE_NONE;
    private BluetoothGatt gatt;
    /** Descriptor writes and reads waiting for the previous GATT operation to finish. */
    private final ArrayDeque<Object> pending = new ArrayDeque<>();

    public BleConnection(Context context, Handler handler, BleProfiles.GattProfile profile) {
        this.context = context;
        this.handler = handler;
        this.profile = profile;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(STATE_CONNECTED);
                String name = g.getDevice().getName();
                handler.obtainMessage(MESSAGE_DEVICE_NAME, "BT_LE" + (name == null ? "" : " " + name)).sendToTarget();
                // Notifications start only after discovery finishes, in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The state is read before setState resets it: a drop after a connection reports
                // LOST, and a link that never connected reports FAILED.
                boolean wasConnected = state == STATE_CONNECTED;
                synchronized (BleConnection.this) {
                    // When stop already detached this gatt, it has also closed it and reported
                    // STATE_NONE, so nothing is sent twice.
                    if (gatt != g) {
                        return; // closed by stop()
                    }
                    gatt = null;
                }
                g.close();
                setState(STATE_NONE);
                handler.obtainMessage(wasConnected ? MESSAGE_CONNECTION_LOST : MESSAGE_CONNECTION_FAILED).sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(profile.getServiceUuid());
            if (service != null) {
                for (UUID uuid : profile.getCharacteristic()) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                    if (c != null) {
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
                        if (d != null) {
                            // A characteristic that only indicates needs the indication value;
                            // others get notification.
                            d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // Writes are queued instead of issued here, because the GATT client
                            // accepts one outstanding operation and a second request would be
                            // refused.
                            pending.add(d);
                        }
                    }
                }
            }
            BluetoothGattService battery = g.getService(BATTERY_SERVICE);
            BluetoothGattCharacteristic level = battery == null ? null : battery.getCharacteristic(BleProfiles.getBatteryLevelUuid());
            if (level != null) {
                // The battery read is queued after every descriptor write. Its value goes through
                // profile.onCharacteristicChanged like a notification.
                pending.add(level);
            }
            // This starts the chain. With an empty queue, poll returns null and nothing is sent.
            next(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The status is ignored, so a failed write still moves the queue on.
            next(g);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                profile.onCharacteristicChanged(characteristic, handler);
            }
            next(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            profile.onCharacteristicChanged(characteristic, handler);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The RSSI goes out as arg1 of MESSAGE_LEVEL.
                handler.obtainMessage(MESSAGE_LEVEL, rssi, 0, null).sendToTarget();
            }
        }
    };

    /** Starts the next queued descriptor write or characteristic read: GATT runs one at a time. */
    private void next(BluetoothGatt g) {
        Object op = pending.poll();
        if (op instanceof BluetoothGattDescriptor) {
            g.writeDescriptor((BluetoothGattDescriptor) op);
        } else if (op instanceof BluetoothGattCharacteristic) {
            g.readCharacteristic((BluetoothGattCharacteristic) op);
        }
    }

    private void setState(int newState) {
        state = newState;
        // arg1 carries the new state, which BaroTempLogger compares with STATE_CONNECTED.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public synchronized void connect(String address) {
        // Calling stop first means a repeated connect closes the old link. Because gatt is nulled
        // first, the old link's disconnect callback is ignored.
        stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No adapter, a null address or a malformed one reports FAILED without touching the state.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        setState(STATE_CONNECTING);
        // This clears operations left over from a previous link before new ones are queued.
        pending.clear();
        gatt = device.connectGatt(context, false, callback);
    }

    @Override
    public synchronized void stop() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        // This avoids sending a STATE_NONE message when the link is already idle.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }
}
