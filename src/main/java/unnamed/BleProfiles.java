/*
 * Adapts Bluetooth LE GATT notifications from several profiles into Android Handler messages. Each
 * nested profile names its service UUID and the characteristics it handles, and it turns a changed
 * characteristic into a message posted to the given handler. Data goes out as MESSAGE_READ and
 * battery readings as MESSAGE_LEVEL. Every profile also checks the shared battery level UUID, so
 * any of them can report battery notifications.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import java.util.UUID;

/*
* This class defines methods and translation for various BLE profiles
*
* Handler messages: MESSAGE_READ carries characteristic data, MESSAGE_LEVEL carries the battery level.
*/
public class BleProfiles {

    /**
     * Public, static and mutable, so a reassignment changes the battery check in every profile at
     * once. No getCharacteristic result includes it.
     */
    public static UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    public static UUID getBatteryLevelUuid() {
        return batteryLevelUuid;
    }

    /**
     * Forwards cycling speed and cadence measurement bytes unchanged, with the array as obj, its
     * length as arg1 and 0 as arg2.
     */
    public static class CscProfile implements GattProfile {
        public final UUID cscServiceUuid = UUID.fromString("00001816-0000-1000-8000-00805f9b34fb");
        public final UUID cscMeasurementUuid = UUID.fromString("00002a5b-0000-1000-8000-00805f9b34fb");

        public UUID getServiceUuid() {
            return cscServiceUuid;
        }
        public UUID[] getCharacteristic() {
            return new UUID[]{cscMeasurementUuid};
        }
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {

            if (cscMeasurementUuid.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                byte[] intBytes =  value;
                // intBytes refers to the same array as value; no copy is made here.
                handler.obtainMessage(ConnectionMode.MESSAGE_READ, intBytes.length, 0, intBytes)
                        .sendToTarget();
            }
            if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                // The first byte is read as unsigned, so a byte 0x64 gives 100 in arg1; the
                // message carries no obj.
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(ConnectionMode.MESSAGE_LEVEL, level, 0, null)
                        .sendToTarget();
            }
        }
    }

    /**
     * Works like CscProfile, but it drops null or zero-length values, so the handler never
     * receives an empty MESSAGE_READ from this profile.
     */
    public static class CyclingPowerProfile implements GattProfile {
        public final UUID cpServiceUuid = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
        public final UUID cpMeasurementUuid =      UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");

        public UUID getServiceUuid() {
            return cpServiceUuid;
        }
        public UUID[] getCharacteristic() {
            return new UUID[]{cpMeasurementUuid};
        }
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {

            if (cpMeasurementUuid.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                if(value != null && value.length > 0) {
                    byte[] intBytes = value;
                    handler.obtainMessage(ConnectionMode.MESSAGE_READ, intBytes.length, 0, intBytes)
                            .sendToTarget();
                }
            }
            if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(ConnectionMode.MESSAGE_LEVEL, level, 0, null)
                        .sendToTarget();
            }

        }
    }

    /**
     * Decodes the heart rate instead of forwarding raw bytes. The value starts after the flags
     * byte and is sent as a 4-byte big-endian array.
     */
    public static class HeartRateProfile implements GattProfile {

        public final UUID hrmServiceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        public final UUID hrmMeasurementUuid =      UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

        public UUID getServiceUuid() {
            return hrmServiceUuid;
        }
        public UUID[] getCharacteristic() {
            return new UUID[]{hrmMeasurementUuid};
        }
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {

            if (hrmMeasurementUuid.equals(characteristic.getUuid())) {
                // Bit 0 of the flags byte gives the value format: 18 = UINT16, 17 = UINT8
                final int hrIndex = ((characteristic.getValue()[0] & 0x01) != 0) ? 18 : 17;
                // Offset 1 skips the flags byte. For flags 0x00 and bytes {0x00, 0x48}, the rate
                // is 72. For flags 0x01 and bytes {0x01, 0x2C, 0x01}, the UINT16 is read
                // little-endian as 0x012C = 300.
                int heartRate = characteristic.getIntValue(hrIndex, 1);
                byte[] intBytes = intToBytes(heartRate);
                handler.obtainMessage(ConnectionMode.MESSAGE_READ, intBytes.length, 0, intBytes)
                        .sendToTarget();
            }
            if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(ConnectionMode.MESSAGE_LEVEL, level, 0, null)
                        .sendToTarget();
            }
        }

        /**
         * The array is big-endian, most significant byte first: 300 becomes {0, 0, 1, 44}, and 72
         * becomes {0, 0, 0, 72}.
         */
        public final byte[] intToBytes(int intValue) {
            return new byte[]{(byte) (intValue >> 24),
                    (byte) (intValue >> 16),
                    (byte) (intValue >> 8),
                    (byte) intValue};
        }
    }

    /**
     * Handles a UART-style service with two data characteristics. Both are sent raw as
     * MESSAGE_READ, and arg2 tells them apart: 1 for tx and 2 for rx.
     */
    public static class NordicUartProfile implements GattProfile {

        public final UUID serviceUuid = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
        public final UUID txUuid = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
        public final UUID rxUuid = UUID.fromString("6E400005-B5A3-F393-E0A9-E50E24DCCA9E");

        public UUID getServiceUuid() {
            return serviceUuid;
        }
        public UUID[] getCharacteristic() {
            return new UUID[]{rxUuid,txUuid };
        }
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler) {

            if (txUuid.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                handler.obtainMessage(ConnectionMode.MESSAGE_READ, value.length, 1, value)
                        .sendToTarget();
            }

            if (rxUuid.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                handler.obtainMessage(ConnectionMode.MESSAGE_READ, value.length, 2, value)
                        .sendToTarget();
            }

            if (getBatteryLevelUuid().equals(characteristic.getUuid())) {
                int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                handler.obtainMessage(ConnectionMode.MESSAGE_LEVEL, level, 0, null)
                        .sendToTarget();
            }
        }

    }

    /* Define the interface to be implemented for each profile
    *     e.g. NordicUartProfile, HeartRateProfile
    */

    public interface GattProfile {
        /**
         * The service under which the profile's characteristics are found.
         */
        public UUID getServiceUuid();
        /**
         * The characteristics of that service that this profile's onCharacteristicChanged
         * recognises.
         */
        public UUID[] getCharacteristic();
        /**
         * Implementations compare the characteristic's UUID with their own and post a message only
         * on a match; any other characteristic is ignored.
         */
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, Handler handler);
    }

}
