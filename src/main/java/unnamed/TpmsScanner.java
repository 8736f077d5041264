/*
 * Collects tire pressure and temperature readings from Bluetooth LE advertisements, matches them
 * against up to four configured sensor addresses and pushes formatted values into dashboard cells.
 * Below API 21 the adapter callback hands the raw record to an executor for parsing. On API 21 and
 * later the scanner callback reads the first manufacturer-specific block directly. Both paths end
 * in processManufacturerData and then updateSensorRow. Scanning is started by start or by restored
 * state, stopped by stop or onPause, and restarted every hour through a main-looper Handler token
 * while monitoring is on; the lifecycle state is persisted under TAG so restoreState can resume
 * monitoring.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * Tire Pressure Monitoring System (TPMS) sensors are listed with Bluetooth addresses that correspond to
 * BT LE MAC addresses.  Reads the pressure and temperature of up to four sensors from their advertisements.
 */
@TargetApi(21)
public class TpmsScanner
    extends AbstractLogger
{

    /**
     * Lazily creates the shared scanner with double-checked locking; the constructor stays public,
     * and instance is assigned only here.
     */
    public static AbstractLogger getInstance()
    {
        if (instance == null) {
            synchronized (TpmsScanner.class) {
                if (instance == null) {
                    instance = new TpmsScanner();
                }
            }
        }
        return instance;
    }

    /**
     * Builds one dashboard cell per sensor field; only on API 21 or later are scanCallback and
     * scanSettings created, so on older platforms they stay null and only leScanCallback is used.
     */
    public TpmsScanner()
    {
        dataStore = Aplicacion.instance.prefsHelper;
        sensor1PressureRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_P1);
        sensor2PressureRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_P2);
        sensor3PressureRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_P3);
        sensor4PressureRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_P4);
        sensor1TempRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_T1);
        sensor2TempRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_T2);
        sensor3TempRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_T3);
        sensor4TempRow = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TPMS_T4);
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // Results without a scan record are dropped, and only the first
                    // manufacturer-specific entry (valueAt(0)) is decoded, so a device advertising
                    // several company blocks is read from whichever key sorts first.
                    if ( result.getScanRecord() != null) {
                        if (result.getScanRecord().getManufacturerSpecificData().size() > 0) {
                            processManufacturerData(device.getAddress(), result.getScanRecord().getManufacturerSpecificData().valueAt(0));
                        }
                    }
                }

                // Batched results and scan failures are ignored, so readings only flow through
                // onScanResult.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
        }
    }

    /**
     * Call back for the Bluetooth adapter when a scan match is found.
     * Hands the scan record off to another thread and returns immediately.
     */
    private void onLeDeviceFound(final BluetoothDevice device, int rssi, final byte[] scanRecord)
    {
        // Parsing runs off the callback thread; device and record are captured as finals for the
        // task.
        app.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                handleScanRecord(scanRecord, device);
            }
        });
    }

    /**
     * A null parser or a record with no manufacturer data is skipped silently.
     */
    private void handleScanRecord(byte[] scanRecord, BluetoothDevice device)
    {
        //	parse the advertisement
        ManufacturerDataParser parser = ManufacturerDataParser.parse(scanRecord);

        if (parser != null && parser.getManufacturerData().size() > 0){
            processManufacturerData(device.getAddress(), parser.getManufacturerData().valueAt(0));
        }
    }

    /**
     * Scanning starts here only when running in background; otherwise state is left PAUSED so
     * onResume() starts it.
     */
    private void startMonitoring() {

        // The handler must exist before initBluetooth, because setScanning posts the hourly
        // restart on it.
        if (handler == null) {
            createHandler();
        }
        monitoring = true;
        app.settings.tpmsLoggerActive = true;
        app.services.register(this);
        if(app.settings.runInBackground) {
            initBluetooth();
        }
        // PAUSED is recorded even when scanning already runs in background mode; onResume then
        // only flips to STARTED without a second initBluetooth.
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }

    private void onScanTimeout() {
        // Only the API 21 scanner is stopped here; the posted token has already fired, and
        // initBluetooth posts the next one-hour restart, so while monitoring stays true scanning
        // is cycled hourly.
        setLeScanEnabled(false);
        if (monitoring)
            initBluetooth();
    }

    public final void processManufacturerData(String address, byte[] data) {
        // Records of 15 bytes or fewer are ignored. Both values are unsigned 24-bit little-endian
        // integers: bytes 6..8 = 0x10,0x27,0x00 give 0x002710 = 10000 as pressure, and bytes
        // 10..12 = 0xC4,0x09,0x00 give 2500, which becomes 25.00 after the division.
        if (data != null && data.length > 15) {
            // pressure in bytes 6-8, temperature (hundredths) in bytes 10-12, little-endian
            double pressure = ((data[8] & 0xFF) << 16)
                    + ((data[7] & 0xFF) <<  8)
                    +  (data[6] & 0xFF);

            double temp = ((data[12] & 0xFF) << 16)
                    + ((data[11] & 0xFF) << 8)
                    + (data[10] & 0xFF);
            temp /= 100.0;

            // This check runs before updateSensorRow, so it matches the address against the
            // configured sensor slots itself.
            if ((address.equals(app.settings.tpms1Address) || address.equals(app.settings.tpms2Address)
                    || address.equals(app.settings.tpms3Address) || address.equals(app.settings.tpms4Address))
                    && pressure < app.settings.pressureAlarm) {
                // The alarm sounds at most once per 8000 ms across all sensors; since
                // lastAlertTime starts at 0 the first low reading sounds, a second at +5000 ms is
                // silent, one at +9000 ms sounds again.
                long now = System.currentTimeMillis();
                if (now - lastAlertTime > 8000) {
                    lastAlertTime = now;
                    AlarmHelper.playAlarm(null);
                }
            }

            // Runs for every decoded record; addresses matching no slot are dropped inside
            // updateSensorRow.
            updateSensorRow(address, pressure, temp);
        }
    }



    /**
     * Initialize the device's bluetooth interface and start scanning by calling setScanning.
     */
    public final void initBluetooth()
    {
        // Get the device's bluetooth LE adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the system service is unavailable the previously stored adapter is kept; with
        // neither, monitoring fails with a RuntimeException instead of running without Bluetooth.
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null){
            throw new RuntimeException("no BT interface!!");
        }

        // Start scanning.
        setScanning(true);
    }



    /** Enable or disable scanning. */
    public final void setScanning(boolean scanning)
    {
        if (scanning) {
            // Restart scanning after an hour
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    onScanTimeout();
                }
            }, TAG, SystemClock.uptimeMillis() + 3600000L);

            // Below Lollipop the older adapter scan with leScanCallback is used; newer platforms
            // go through the BluetoothLeScanner.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            } else {
                setLeScanEnabled(true);
            }
        } else {
            handler.removeCallbacksAndMessages(TAG);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } else {
                setLeScanEnabled(false);
            }
        }
    }

    public final void setLeScanEnabled(boolean enable) {
        // The scanner is fetched once and cached; when the adapter is off nothing is started or
        // stopped. The empty filter list reports every advertisement, leaving the address match to
        // updateSensorRow.
        if (leScanner == null && bluetoothAdapter != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (leScanner != null && bluetoothAdapter.isEnabled()) {
            if (enable) {
                leScanner.startScan(new ArrayList<ScanFilter>(), scanSettings, scanCallback);
            } else {
                leScanner.stopScan(scanCallback);
            }
        }


    }


    /**
     * Used only below API 21; forwards each advertisement to onLeDeviceFound.
     */
    public final BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    onLeDeviceFound(device, rssi, scanRecord);
                }
            };




    @Override
    public void loadPreferences()
	{
		// Units are copied into all eight cells so later renders carry the current unit labels.
		sensor1TempRow.unit = app.settings.unitsTemperature;
		sensor1PressureRow.unit = app.settings.unitsTire;
		sensor2TempRow.unit = app.settings.unitsTemperature;
		sensor2PressureRow.unit = app.settings.unitsTire;
		sensor3TempRow.unit = app.settings.unitsTemperature;
		sensor3PressureRow.unit = app.settings.unitsTire;
		sensor4TempRow.unit = app.settings.unitsTemperature;
		sensor4PressureRow.unit = app.settings.unitsTire;

        // Only the exact string "°F" selects Fahrenheit; any other unit string shows Celsius
        // values.
        useFahrenheit = app.settings.unitsTemperature.equals("\u00B0F");

		// A sensor counts as registered only when its address has 17 characters, the length of a
		// colon-separated MAC such as AA:BB:CC:DD:EE:FF; null or other lengths stay unregistered.
		sensor1Registered = app.settings.tpms1Address != null && app.settings.tpms1Address.length() == 17;
        sensor2Registered = app.settings.tpms2Address != null && app.settings.tpms2Address.length() == 17;
		sensor3Registered = app.settings.tpms3Address != null && app.settings.tpms3Address.length() == 17;
		sensor4Registered = app.settings.tpms4Address != null && app.settings.tpms4Address.length() == 17;

		// Redraws the cached raw readings so a unit or factor change shows without waiting for a
		// new advertisement.
		if (sensor1Registered) {
			updateSensorRow(app.settings.tpms1Address, sensor1Pressure, sensor1Temperature);
		}
		if (sensor2Registered)
			updateSensorRow(app.settings.tpms2Address, sensor2Pressure, sensor2Temperature);
		if (sensor3Registered)
			updateSensorRow(app.settings.tpms3Address, sensor3Pressure, sensor3Temperature);
		if (sensor4Registered)
			updateSensorRow(app.settings.tpms4Address, sensor4Pressure, sensor4Temperature);
	}


    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume ()
    {
        // Starts scanning on resume only when it was paused in foreground mode; in background mode
        // scanning never stopped, so only the state changes.
        if (state == LoggerConstants.State.PAUSED && !app.settings.runInBackground) {
            state = LoggerConstants.State.STARTED;
            initBluetooth();
        } else {
            state = LoggerConstants.State.STARTED;
        }
    }

    @Override
    public void saveState()
	{
		// The "activo" flag is stored only when state is not CREATED, so it is always true when
		// present; CREATED removes the entry so restoreState does nothing.
		if (state!=LoggerConstants.State.CREATED){
			Bundle b = new Bundle();
			b.putBoolean("activo", state != LoggerConstants.State.CREATED);
			StateStore.put(b, TAG);
		} else{
			StateStore.remove(TAG);
		}
	}

    @Override
	public void onPause()
	{
        // Mirrors onResume: foreground scanning stops on pause, background scanning keeps running.
        if (state == LoggerConstants.State.STARTED && !app.settings.runInBackground) {
            state = LoggerConstants.State.PAUSED;
            setScanning(false);
        } else {
            state = LoggerConstants.State.PAUSED;
        }
        saveState();
	}

    @Override
	public void restoreState (boolean inThread)
	{
		// With inThread the saved entry is discarded; otherwise a saved active flag reloads
		// preferences, which sets the registered flags and units, and restarts monitoring on the
		// UI thread.
		if (inThread) {
			StateStore.remove(TAG);
		} else{
			Bundle b = StateStore.get(TAG,null);
			if (b!=null && b.getBoolean("activo",false)) {
				loadPreferences();
                app.runOnUiThread(() -> startMonitoring());
			}
		}
	}

    @Override
	public void start(Object... params)
	{
		super.start(params);
		if (handler == null) {
            createHandler();
		}
		monitoring = true;
		app.settings.tpmsLoggerActive = true;
        // Scanning starts only if loadPreferences has already marked a sensor registered; calling
        // start before loadPreferences leaves all flags false and no scan runs.
        if (sensor1Registered || sensor2Registered || sensor3Registered || sensor4Registered)
		initBluetooth();
		saveState();
    }

    public final void createHandler() {
        // Bound to the main looper, so the hourly restart and the scan calls it makes run on the
        // UI thread.
        handler = new Handler(Aplicacion.instance.getMainLooper());
    }


    @Override
    public LoggerConstants.Kind getKind()
	{
		return LoggerConstants.Kind.TPMS;
	}


    @Override
	public void stop()
	{
        // Cached readings are zeroed so a later loadPreferences redraws zeros instead of stale
        // values.
        sensor1Pressure = sensor1Temperature =
                sensor2Pressure = sensor2Temperature =
                        sensor3Pressure = sensor3Temperature =
                                sensor4Pressure = sensor4Temperature = 0;

        super.stop();
		// setScanning(false) cancels the pending hourly restart and stops the scan; monitoring is
		// then cleared so onScanTimeout cannot restart it.
		setScanning(false);
		app.settings.tpmsLoggerActive = false;
        monitoring = false;
		saveState();
	}


    public final void updateSensorRow(String address, double pressureKpa, double temp) {
		DashboardModel.DashboardCell pressureRow;
		DashboardModel.DashboardCell temperatureRow;
        // tireFactor scales pressure for display only, and Fahrenheit conversion turns 25 into
        // 77.0; the unscaled pressureKpa and unconverted temp are what get cached.
        final double pressure = app.settings.tireFactor * pressureKpa;
        double displayTemp = temp;
        if (useFahrenheit)
            displayTemp = (temp * 1.8) + 32.0;

		// Slots are matched in order, so an address configured in two slots only ever updates the
		// first.
		if (address.equals(app.settings.tpms1Address)) {
			pressureRow = sensor1PressureRow;
			temperatureRow = sensor1TempRow;
			sensor1Pressure = pressureKpa;
            sensor1Temperature = temp;
		} else if (address.equals(app.settings.tpms2Address)) {
			pressureRow = sensor2PressureRow;
			temperatureRow = sensor2TempRow;
			sensor2Pressure = pressureKpa;
			sensor2Temperature = temp;
		} else if (address.equals(app.settings.tpms3Address)) {
			pressureRow = sensor3PressureRow;
			temperatureRow = sensor3TempRow;
			sensor3Pressure = pressureKpa;
			sensor3Temperature = temp;
		} else if (address.equals(app.settings.tpms4Address)) {
			pressureRow = sensor4PressureRow;
			temperatureRow = sensor4TempRow;
			sensor4Pressure = pressureKpa;
			sensor4Temperature = temp;
		} else {
            // Not a registered sensor
			return;
		}
		// The alarm threshold is compared with the unscaled pressure. Color flips to red once when
		// below and back to 0 when at or above, and colorChanged is set only on those transitions.
		if (pressureKpa < app.settings.pressureAlarm) {
			if (pressureRow.color == 0) {
				pressureRow.color = Color.RED;
				pressureRow.colorChanged = true;
			}
		} else if (pressureRow.color != 0) {
			pressureRow.color = 0;
			pressureRow.colorChanged = true;
		}
		// Whole and fractional parts are split by truncation: pressure 32.5 gives value "32" and
		// decimals separator plus "50"; 77.0 °F gives "77" and "00".
		temperatureRow.value = String.valueOf((int)displayTemp);
		pressureRow.value = String.valueOf((int)pressure);
        pressureRow.decimals = String.format("%c%02d",
                app.settings.decimalSeparator,
                (int)(100 * (pressure - ((int) pressure))));
        temperatureRow.decimals = String.format("%c%02d",
                app.settings.decimalSeparator,
                (int)(100 * (displayTemp - ((int) displayTemp))));

        //	show on the dashboard if it's there
		if (dataStore.isVisible(temperatureRow.type)) {
			// Cells are pushed only for fields visible on the dashboard; hidden cells still hold
			// the latest values.
			dataStore.update(temperatureRow);
		}
        if (dataStore.isVisible(pressureRow.type)) {
            dataStore.update(pressureRow);
        }
    }


	/**
	 * Set by initBluetooth; needed by both scan paths.
	 */
	public BluetoothAdapter bluetoothAdapter;


	public boolean useFahrenheit;

	//	currently we only support 4 sensors
    public boolean sensor1Registered, sensor2Registered,
    sensor3Registered, sensor4Registered;

    /**
     * Last reading per slot before tireFactor scaling; temperatures are kept unconverted.
     */
    public double sensor1Pressure, sensor2Pressure;
    public double sensor3Pressure, sensor4Pressure;

    public double sensor1Temperature, sensor2Temperature;
    public double sensor3Temperature, sensor4Temperature;


    /** the data source */
    public final DashboardModel dataStore;
    /** Dashboard data structures for displaying TPMS sensor data */
    public final DashboardModel.DashboardCell
        sensor1PressureRow, sensor2PressureRow,
        sensor3PressureRow, sensor4PressureRow,
        sensor1TempRow, sensor2TempRow,
        sensor3TempRow, sensor4TempRow;

    /**
     * Serves both as the StateStore key and as the Handler token for the hourly restart.
     */
    private static final String TAG = "ESTADO_TPMSLogger";

	public static TpmsScanner instance;

    /**
     * Time of the last played alarm, shared by all four sensors.
     */
    public long lastAlertTime;
    /**
     * While true, onScanTimeout restarts scanning; stop clears it.
     */
    public boolean monitoring;

    public BluetoothLeScanner leScanner;
    public ScanSettings scanSettings;
    public ScanCallback scanCallback;

    /**
     * Null until start or startMonitoring creates it.
     */
    public Handler handler;
}
