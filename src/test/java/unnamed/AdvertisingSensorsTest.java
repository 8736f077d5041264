/*
 * Plays BLE adverts of a thermometer and a tyre sensor to every running scan. It resets the two
 * logger singletons, enables BLE, stores both sensor addresses in the current profile, registers a
 * listener on four dashboard fields and starts both loggers. After the main looper runs, each
 * field must show the value decoded from the advert, formatted with the app's decimal separator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DashboardModel.DashboardFieldType;

/**
 * Sensors that only advertise, played by the test: a thermometer's service data and a tyre
 * sensor's manufacturer data, scanned by their loggers, reach the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingSensorsTest {

    /**
     * The loggers pick adverts by these addresses, which the test also stores in the tempeLE and
     * tpms2LE preferences.
     */
    static final String THERMOMETER = "A4:C1:38:00:00:01";
    static final String TYRE = "80:EA:CA:00:00:02";

    @Test
    public void thermometerAndTyreAdvertsReachTheDashboard() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // Both loggers keep a static instance. Clearing it makes this test's app build new ones,
        // not reuse those tied to an earlier test's app.
        TempHumeBluetoothLogger.instance = null; // one logger per app: those of an earlier test's app go
        TpmsScanner.instance = null;
        // With the BLE feature and the adapter on, the loggers can start scans on the shadow
        // scanner.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                .putString("tempeLE", THERMOMETER).putString("tpms2LE", TYRE).commit();
        // Loading the preferences makes the saved addresses take effect before the loggers start.
        PreferenceProfiles.loadAllPreferences();
        Map<DashboardFieldType, String> shown = new HashMap<>();
        for (DashboardFieldType type : new DashboardFieldType[] {DashboardFieldType.TEMPERATURA_BT,
                DashboardFieldType.HUMEDAD_RELATIVA_BT, DashboardFieldType.TPMS_P2, DashboardFieldType.TPMS_T2}) {
            // Each listener records the shown text as value plus decimals under the cell's type,
            // keyed by the field's title.
            app.prefsHelper.register(cell -> shown.put(cell.type, cell.value + cell.decimals), type.title);
        }
        app.services.start(LoggerConstants.Kind.TEMPE_HUME);
        app.services.start(LoggerConstants.Kind.TPMS);

        // flags, then 0x181A service data: MAC, -3.25 °C (0xFEBB), 45.67 % (0x11D7), battery
        advertise(THERMOMETER, 0x02, 0x01, 0x06, 0x12, 0x16, 0x1A, 0x18, 1, 2, 3, 4, 5, 6, 0xBB, 0xFE, 0xD7, 0x11,
                0x0B, 0x0C, 90, 7, 0);
        // manufacturer data: pressure 230000 in bytes 6-8, 21.50 °C (2150) in bytes 10-12
        advertise(TYRE, 19, 0xFF, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0x70, 0x82, 0x03, 0, 0x66, 0x08, 0, 0, 0, 0);
        // Runs whatever the scan callbacks posted to the main thread, so the dashboard listeners
        // have fired before the checks.
        ShadowLooper.idleMainLooper();

        // Using the app's separator keeps the expected strings right under any locale.
        char sep = app.settings.decimalSeparator;
        assertEquals("-3" + sep + "25", shown.get(DashboardFieldType.TEMPERATURA_BT));
        assertEquals("45" + sep + "67", shown.get(DashboardFieldType.HUMEDAD_RELATIVA_BT));
        double pressure = app.settings.tireFactor * 230000;
        // Only the integer part is compared. The split escapes the separator with a backslash
        // because split takes a regular expression.
        assertEquals(String.valueOf((int) pressure), shown.get(DashboardFieldType.TPMS_P2).split("\\" + sep)[0]);
        assertEquals("21" + sep + "50", shown.get(DashboardFieldType.TPMS_T2));
    }

    /** Every running scan hears the advert of the device at the address. */
    private static void advertise(String address, int... bytes) {
        // Each int is narrowed to a byte, so values above 0x7F such as 0xFE become negative bytes
        // with the same bit pattern.
        byte[] record = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) record[i] = (byte) bytes[i];
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The result has a signal strength of -70 and a timestamp of 0.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -70, 0);
        // The loop walks a copy of the registered callbacks, so a callback that starts or stops a
        // scan does not change the list during the loop.
        List<ScanCallback> scans = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback scan : scans) {
            scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
