/*
 * Checks that `DeviceFrameReader` reads bytes from a USB serial port and posts each whole NMEA
 * sentence to a main-looper handler. Noise before the first '$' is dropped, and sentences are
 * rebuilt across and within chunks. A port whose open throws is refused, and the static device is
 * left null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.obdera.oruxmaps.Start;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A USB GPS sends NMEA in arbitrary chunks; the reader hands whole sentences to the tracker's handler. */
@RunWith(RobolectricTestRunner.class)

public class DeviceFrameReaderTest {

    final List<String> sentences = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with `what` 8882 carry a sentence, and their `arg1` must equal the
            // sentence length.
            if (msg.what == 8882) {
                assertEquals(((String) msg.obj).length(), msg.arg1);
                sentences.add((String) msg.obj);
            }
        }
    };

    @Test
    public void chunksAreJoinedIntoSentences() throws Exception {
        UsbSerialDriver port = new UsbSerialDriver() { };
        DeviceFrameReader reader = new DeviceFrameReader();
        // `connect` passes the baud rate on to the port, so the port must then report 4800.
        assertTrue(reader.connect(port, handler, 4800, 8, 1, 0));
        assertEquals(4800, port.getBaudRate());

        String rmc = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
        String dbt = "$SDDBT,36.1,f,11.0,M,6.0,F*3B";
        // noise before the first '$', a sentence split in two, two sentences in one chunk
        port.feed(("xx\r\n" + rmc.substring(0, 20)).getBytes(StandardCharsets.US_ASCII));
        port.feed((rmc.substring(20) + "\r\n" + dbt + "\r\n").getBytes(StandardCharsets.US_ASCII));

        // The reader works on its own thread, so the test sleeps and runs the main looper until
        // both sentences arrive or 5 seconds pass.
        long end = System.currentTimeMillis() + 5000;
        while (sentences.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Disconnects before the assertions so the reader's thread stops even if they fail.
        reader.disconnect();
        assertEquals(rmc, sentences.get(0));
        assertEquals(dbt, sentences.get(1));
    }

    @Test
    public void aPortThatCannotBeSetUpIsRefused() {
        // Opening this port throws, so `connect` must return false and leave
        // `DeviceFrameReader.device` unset.
        UsbSerialDriver port = new UsbSerialDriver() {
            @Override
            public void open() throws IOException {
                throw new IOException("no permission");
            }
        };
        assertFalse(new DeviceFrameReader().connect(port, handler, 4800, 8, 1, 0));
        assertEquals(null, DeviceFrameReader.device);
    }
}
