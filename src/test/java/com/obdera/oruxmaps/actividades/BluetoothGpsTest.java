/*
 * Checks a Bluetooth GPS chosen in the profile settings, driven through the map screen. The
 * @Before step readies the Bluetooth adapter, pairs the device at ADDRESS and selects it in the
 * profile. The main test turns the GPS on from the map's menu and starts recording. It then writes
 * NMEA sentences into the device's socket stream and checks that they arrive as track points and
 * as the map's position. The second test turns the adapter off instead and expects the map to ask
 * for Bluetooth to be enabled.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.PowerManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BluetoothConnection;
import unnamed.FreshRecorder;
import unnamed.NmeaTracker;
import unnamed.PreferenceProfiles;
import unnamed.TrackLogger;
import unnamed.TrackPoint2;

/** A Bluetooth GPS chosen in the sensor settings, started from the map's menu: its NMEA fixes move the map and are recorded. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsTest {

    /**
     * The address under which the device is paired and stored in the profile.
     */
    static final String ADDRESS = "00:11:22:33:44:66";

    private final Aplicacion app = Aplicacion.instance;
    private BluetoothDevice gps;

    /**
     * Runs before each test to pair the device and select it in the profile.
     */
    @Before
    public void aPairedGpsChosenInTheSettings() throws Exception {
        ActivityMap2Test.installed(1);
        FreshRecorder.reset();
        NmeaTracker.instance = null; // the reader of an earlier test's application
        // The adapter is enabled here; withBluetoothOffTheMapAsksToTurnItOn turns it off again.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        gps = adapter.getRemoteDevice(ADDRESS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(gps));
        // the address as the sensor settings store it
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("externalGps", ADDRESS).putString("gps_dist", "0").commit();
        // The profile is reloaded so that the GPS address and "gps_dist" reach the settings before
        // the map starts.
        PreferenceProfiles.loadAllPreferences();
    }

    /** A $GPRMC sentence with its checksum, latitude and longitude in NMEA's ddmm.mmm. */
    private static String rmc(String lat, String lon) {
        // Latitude "4024.000" is 40°24.000', which is 40.4°; the W after the longitude makes it
        // negative.
        return nmea("GPRMC,123519,A," + lat + ",N," + lon + ",W,4.0,90.0,230394,,,A");
    }

    /** An NMEA sentence with its checksum. */
    public static String nmea(String body) {
        // The NMEA checksum is the XOR of every character between "$" and "*". It is written as
        // two uppercase hex digits, and CRLF ends the sentence.
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X\r\n", body, sum);
    }

    @Test
    public void nmeaFixesOfTheChosenGpsMoveTheMapAndAreRecorded() throws Exception {
        // TrackLogger is registered and battery optimisation is marked as ignored before the map
        // opens.
        app.services.register(TrackLogger.getInstance());
        shadowOf((PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        // The btgps menu item connects to the chosen device and turns the GPS on.
        shadowOf(map).clickMenuItem(R.id.btgps);
        ShadowLooper.idleMainLooper();
        assertTrue(app.settings.gpsOn);
        shadowOf(map).clickMenuItem(R.id.nav_start_rec);
        MapScreens.await(() -> app.settings.loggingActive);

        // the GPS's serial link (the socket the app opened to it) sends two fixes, the second once the first is saved
        OutputStream gpsLink = shadowOf(gps.createRfcommSocketToServiceRecord(BluetoothConnection.SPP_UUID)).getInputStreamFeeder();
        // The two fixes are 40.4, −3.7 and then 40.5, −3.8.
        for (String fix : new String[]{rmc("4024.000", "00342.000"), rmc("4030.000", "00348.000")}) {
            // Each write must add exactly one point to the last segment, and saving must finish
            // before the next fix is sent.
            int recorded = TrackLogger.getInstance().getTrack().getLastSegment().points.size();
            gpsLink.write(fix.getBytes(StandardCharsets.US_ASCII));
            gpsLink.flush();
            MapScreens.await(() -> TrackLogger.getInstance().getTrack().getLastSegment().points.size() == recorded + 1);
            MapScreens.awaitSaves();
        }
        List<TrackPoint2> points = TrackLogger.getInstance().getTrack().getLastSegment().points;
        // Index 1 holds the second fix, 40°30' N 3°48' W.
        assertEquals(40.5, points.get(1).latitude, 1e-6);
        assertEquals(-3.8, points.get(1).longitude, 1e-6);
        // The map controller's location follows the latest fix.
        Location shown = map.getMapController().getLocation();
        assertEquals(40.5, shown.getLatitude(), 1e-3);
        assertEquals(-3.8, shown.getLongitude(), 1e-3);
    }

    @Test
    public void withBluetoothOffTheMapAsksToTurnItOn() throws Exception {
        // With the adapter off, the menu item does not turn the GPS on. It asks for Bluetooth
        // through ACTION_REQUEST_ENABLE instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        shadowOf(map).clickMenuItem(R.id.btgps);
        ShadowLooper.idleMainLooper();
        assertFalse(app.settings.gpsOn);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(map).getNextStartedActivityForResult().intent.getAction());
    }
}
