package unnamed;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;

/**
 * Reads temperature and humidity from the adverts of BLE thermometers that publish them as
 * Environmental Sensing (0x181A) service data: the 13-byte layout (MAC, temperature int16
 * big-endian in 0.1 °C, humidity %, battery %, battery mV, counter) and the 15-byte layout (MAC,
 * temperature int16 little-endian in 0.01 °C, humidity uint16 in 0.01 %, battery mV, battery %,
 * counter, flags); or a text advert in manufacturer data ("T=21.5 H=40.0").
 */
public class SensorDataParser {

    public static final int ENVIRONMENTAL_SENSING = 0x181A;

    public final BluetoothDevice device;
    public final byte flags;
    private double temperature = Double.NaN;
    private double humidity = Double.NaN;
    private int rssi;

    public SensorDataParser(BluetoothDevice device, byte flags) {
        this.device = device;
        this.flags = flags;
    }

    /** Takes the readings of one advert; values it does not carry keep their last reading. */
    public void parse(int rssi, String name, SparseArray<byte[]> serviceData, SparseArray<byte[]> manufacturerData)
            throws UnsupportedEncodingException {
        this.rssi = rssi;
        byte[] d = serviceData == null ? null : serviceData.get(ENVIRONMENTAL_SENSING);
        if (d != null && d.length == 13) {
            temperature = (short) ((d[6] & 0xFF) << 8 | (d[7] & 0xFF)) / 10.0;
            humidity = d[8] & 0xFF;
            return;
        }
        if (d != null && d.length == 15) {
            temperature = (short) ((d[7] & 0xFF) << 8 | (d[6] & 0xFF)) / 100.0;
            humidity = ((d[9] & 0xFF) << 8 | (d[8] & 0xFF)) / 100.0;
            return;
        }
        for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
            String text = new String(manufacturerData.valueAt(i), "US-ASCII");
            for (String part : text.trim().split("\\s+")) {
                try {
                    if (part.startsWith("T=")) {
                        temperature = Double.parseDouble(part.substring(2));
                    } else if (part.startsWith("H=")) {
                        humidity = Double.parseDouble(part.substring(2));
                    }
                } catch (NumberFormatException e) {
                    // not a reading
                }
            }
        }
    }

    /** Temperature in °C; unit is the label the caller shows (not used for the value). */
    public double getTemperature(String unit) {
        return temperature;
    }

    /** Relative humidity in %. */
    public double getHumidity() {
        return humidity;
    }

    public int getRssi() {
        return rssi;
    }
}
