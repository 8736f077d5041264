/*
 * Builds BLE advertising payloads by hand and splits them with ManufacturerDataParser into service
 * data and manufacturer data. For thermometers, those maps go to SensorDataParser, which reads
 * temperature and humidity. The second test checks the manufacturer-data path, a record whose
 * length runs past the end of the array, and a null input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdera.oruxmaps.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BLE adverts of thermometers and tyre sensors, made by the test, read back into readings. */
@RunWith(RobolectricTestRunner.class)

public class SensorAdvertTest {

    @Test
    public void thermometerServiceDataGivesTemperatureAndHumidity() throws Exception {
        // flags, then 0x181A service data in the 15-byte layout: MAC, -3.25 °C (0xFEBB), 45.67 % (0x11D7)
        byte[] advert = {0x02, 0x01, 0x06,
                0x12, 0x16, 0x1A, 0x18, 1, 2, 3, 4, 5, 6, (byte) 0xBB, (byte) 0xFE, (byte) 0xD7, 0x11, 0x0B, 0x0C, 90, 7, 0};
        // The second record's length 0x12 = 18 covers type 0x16, the UUID bytes 1A 18 read low
        // byte first, and 15 data bytes. 0xFEBB as a signed 16-bit value is -325 hundredths.
        ManufacturerDataParser record = ManufacturerDataParser.parse(advert);
        // One reader serves both adverts; each parse replaces the values read before.
        SensorDataParser reading = new SensorDataParser(null, (byte) 0);
        reading.parse(-70, "ATC", record.getServiceData(), record.getManufacturerData());
        assertEquals(-3.25, reading.getTemperature(""), 1e-9);
        assertEquals(45.67, reading.getHumidity(), 1e-9);

        // the 13-byte layout: 21.5 °C (0x00D7 big-endian), 40 %
        byte[] older = {0x10, 0x16, 0x1A, 0x18, 1, 2, 3, 4, 5, 6, 0x00, (byte) 0xD7, 40, 80, 0x0B, (byte) 0xB8, 9};
        // Length 0x10 = 16 covers the type, the UUID and 13 data bytes. 0x00D7 = 215, read high
        // byte first, gives 21.5 in tenths, and the single byte 40 is the humidity.
        ManufacturerDataParser r2 = ManufacturerDataParser.parse(older);
        reading.parse(-70, "ATC", r2.getServiceData(), r2.getManufacturerData());
        assertEquals(21.5, reading.getTemperature(""), 1e-9);
        assertEquals(40, reading.getHumidity(), 1e-9);
    }

    @Test
    public void tyreSensorManufacturerDataIsFoundAndATruncatedRecordStopsTheParse() {
        // The manufacturer data is 16 zero bytes with one marker at index 6.
        byte[] data = new byte[16];
        data[6] = 0x10;
        byte[] advert = new byte[2 + 2 + 2 + data.length];
        // The length 3 + 16 = 19 counts the type byte 0xFF, two id bytes and the data. The array's
        // last two bytes stay zero and give no record.
        advert[0] = (byte) (3 + data.length);
        advert[1] = (byte) 0xFF;
        advert[2] = 0x00;
        advert[3] = 0x01;
        System.arraycopy(data, 0, advert, 4, data.length);
        ManufacturerDataParser record = ManufacturerDataParser.parse(advert);
        assertEquals(1, record.getManufacturerData().size());
        // The id bytes 00 01 are read low byte first, giving 0x0100.
        assertEquals(0x0100, record.getManufacturerData().keyAt(0));
        assertEquals(16, record.getManufacturerData().valueAt(0).length);
        assertEquals(0x10, record.getManufacturerData().valueAt(0)[6]);

        byte[] truncated = {0x05, (byte) 0xFF, 0x01};
        // Length 5 claims more bytes than the two that follow, so the record is dropped and none
        // is kept.
        assertEquals(0, ManufacturerDataParser.parse(truncated).getManufacturerData().size());
        // A null input gives null, not an empty record.
        assertNull(ManufacturerDataParser.parse(null));
    }
}
