/*
 * Runs an NMEA depth reading end to end over USB. It stores USB as the NMEA source and 38400 baud
 * in the current profile, registers a permitted USB device with Robolectric's UsbManager shadow
 * and attaches a serial driver under the same path through UsbSerialProber. It then starts the AIS
 * service, checks the baud rate the port was given and feeds it one DBT sentence. Finally it pumps
 * the main looper until the dashboard's DBT cell arrives and compares that cell with 11.0 metres
 * scaled by the settings' altitude factor.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.obdera.oruxmaps.Aplicacion;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * An NMEA instrument on a USB serial port (the port stand-in): with USB as the NMEA source, the
 * AIS layer opens the port at the baud rate of the settings and the depth sentence reaches the
 * dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbNmeaTest {

    @Test
    public void depthFromTheUsbPortReachesTheDashboard() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // one of each per app: those of an earlier test's app go
        NmeaTracker.instance = null;
        UsbSerialConnector.instance = null;
        AisLayer.instance = null;
        // commit() writes synchronously, so the values are in place before loadAllPreferences
        // runs.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("nmea_source", "USB").putString("usb_bauds", "38400").commit();
        PreferenceProfiles.loadAllPreferences();
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // The second argument grants permission for the device, so opening it needs no permission
        // request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbSerialDriver port = new UsbSerialDriver() { };
        UsbSerialProber.detachAll();
        UsbSerialProber.attach("/dev/bus/usb/001/002", port);
        List<String> depth = new ArrayList<>();
        app.prefsHelper.register(cell -> depth.add(cell.value + cell.decimals), DashboardModel.DashboardFieldType.DBT.title);

        app.services.start(LoggerConstants.Kind.AIS);
        // Checked straight after start and before any data is fed.
        assertEquals(38400, port.getBaudRate());
        // A DBT sentence carries depth in feet, metres and fathoms (36.1 f, 11.0 M, 6.0 F), and
        // the expected text uses the metre field.
        port.feed("$SDDBT,36.1,f,11.0,M,6.0,F*3B\r\n".getBytes(StandardCharsets.US_ASCII));
        // Polls for up to 5 s, running the main looper's pending work every 20 ms. If no cell
        // arrives in time, depth.get(0) fails with IndexOutOfBoundsException rather than an
        // assertion message.
        long end = System.currentTimeMillis() + 5000;
        while (depth.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The service is stopped before asserting, so a failed comparison does not leave it
        // running.
        app.services.stop(LoggerConstants.Kind.AIS);
        // The fraction is truncated, not rounded. A factor of 1 gives "11.00", and a factor of
        // 3.28084 gives 36.08924, which becomes "36.08".
        assertEquals(String.format("%d.%02d", (int) (11.0 * app.settings.altitudeFactor),
                (int) ((11.0 * app.settings.altitudeFactor) % 1 * 100)), depth.get(0));
    }
}
