/*
 * Reads temperature and humidity from one Bluetooth LE sensor's advertisements and shows them in
 * two dashboard cells. Scan results reach processAdvertisement through the callback that
 * initScanCallbacks built for the SDK level. That method stores the reading, stops the scan and
 * schedules a restart 30 seconds later, and a 5-minute timer cycles any scan still running.
 * Restarts need running to be true and the inherited state to be STARTED. onPacket adds the latest
 * temperature to track points, and a saved flag lets restoreState resume logging.
 */
package unnamed;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TempHumeBluetoothLogger extends AbstractLogger implements PacketListener {

    public final DashboardModel store;
    public final DashboardModel.DashboardCell temperatureEntry;
    public final DashboardModel.DashboardCell humidityEntry;
    public static TempHumeBluetoothLogger instance;
    public BluetoothAdapter adapter;

    public BluetoothLeScanner leScanner;
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public ScanCallback scanCallback;
    public ScanSettings scanSettings;

    public SensorDataParser parser;
    public Handler handler;
    public boolean fahrenheit;
    /**
     * Newest offset-corrected temperature before any Fahrenheit conversion; updated even when the
     * display update is throttled.
     */
    public float lastTemperature;
    /**
     * Time of the last displayed reading; it drives both the 1-second display throttle and the
     * 40-second freshness check in onPacket.
     */
    public long lastReadTime;
    /**
     * Added to every raw temperature; a Fahrenheit profile value is divided by 1.8 in
     * loadPreferences so it applies before conversion.
     */
    public double tempOffset;
    public boolean running;

    /**
     * Double-checked lazy creation. The constructor throws when there is no Bluetooth adapter, and
     * that exception reaches the caller.
     */
    public static AbstractLogger getInstance() {
        if (instance == null) {
            synchronized (TempHumeBluetoothLogger.class) {
                if (instance == null) {
                    instance = new TempHumeBluetoothLogger();
                }
            }
        }
        return instance;
    }

    public TempHumeBluetoothLogger() {
        store = Aplicacion.instance.prefsHelper;
        temperatureEntry = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TEMPERATURA_BT);
        humidityEntry = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.HUMEDAD_RELATIVA_BT);
        BluetoothManager btManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager != null) {
            adapter = btManager.getAdapter();
        }
        if (adapter == null) {
            throw new RuntimeException("no BT interface!!");
        }
        initScanCallbacks();
    }

    /**
     * Runs 30 seconds after each processed advertisement. It stops scanning and clears pending
     * timers, then scans again only while running and STARTED.
     */
    private void restartScan() {
        setScanning(false);
        if (running && state == LoggerConstants.State.STARTED) {
            setScanning(true);
        }
    }

    /**
     * Used when restoring saved state. It marks logging as running but leaves state PAUSED instead
     * of scanning, so scanning begins when onResume moves PAUSED to STARTED. The handler is
     * created first because setScanning posts to it.
     */
    private void startLogging() {
        if (handler == null) {
            createHandler();
        }

        app.services.register(this);
        running = true;
        app.settings.tempHumeActive = true;
        TrackLogger.getInstance().addPointListener(this);
        super.state = LoggerConstants.State.PAUSED;
        saveState();

        publishState();
    }

    private final Runnable scanOffRunnable = new Runnable() {
        @Override
        public void run() {
            onScanTimeout();
        }
    };

    /**
     * Fires 300000 ms (5 minutes) after a scan starts if no advertisement has cancelled it, and
     * cycles the scan under the same conditions as restartScan.
     */
    private void onScanTimeout() {
        setScanning(false);
        if (running && state == LoggerConstants.State.STARTED) {
            setScanning(true);
        }
    }

    /**
     * handler must already exist. Enabling posts the timeout before scanning starts. Disabling
     * removes every pending callback on the handler, including a queued scanOnRunnable, so pausing
     * or stopping also cancels a scheduled restart.
     */
    public final void setScanning(boolean enable) {
        if (enable) {
            handler.postDelayed(scanOffRunnable, 300000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setLegacyScanning(true);
            } else {
                setBleScanning(true);
            }
        } else {
            handler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setLegacyScanning(false);
            } else {
                setBleScanning(false);
            }
        }
    }

    /**
     * Legacy path: ignores other devices and advertisements that have no record.
     */
    private void handleLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String address = device.getAddress();
        if (address.equals(app.settings.temperatureLeAddress) && scanRecord != null) {
            processAdvertisement(device, scanRecord, rssi);
        }
    }

    private final Runnable scanOnRunnable = new Runnable() {
        @Override
        public void run() {
            restartScan();
        }
    };

    /**
     * The parser is created on the first advertisement, bound to that device, and then reused. An
     * UnsupportedEncodingException skips only the storing of this reading. In every case the scan
     * stops and restarts 30 seconds later, so scanning pauses between samples.
     */
    public final void processAdvertisement(BluetoothDevice device, byte[] scanRecord, int rssi) {
        if (parser == null) {
            parser = new SensorDataParser(device, (byte) 0);
        }
        try {
            ManufacturerDataParser decoder = ManufacturerDataParser.parse(scanRecord);
            parser.parse(rssi, device.getName(), decoder.getServiceData(), decoder.getManufacturerData());
            storeReading(parser.getTemperature(""), parser.getHumidity());
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }

        setScanning(false);
        handler.postDelayed(scanOnRunnable, 30000);
    }

    /**
     * Splits each value into an integer part and two truncated decimal digits. For example, 21.456
     * shows as "21" and the decimal separator followed by "45".
     */
    public final void storeReading(double temp, double humidity) {
        temp += tempOffset;
        lastTemperature = (float) temp;
        long now = System.currentTimeMillis();
        // The throttle comes after lastTemperature is set, so onPacket sees every reading while
        // the cells refresh at most once per second.
        if (now - lastReadTime < 1000) {
            return;
        }
        lastReadTime = now;
        if (fahrenheit) {
            // For example, 20.0 becomes 68.0.
            temp = temp * 1.8 + 32.0D;
        }
        int tempInt = (int) temp;
        int humInt = (int) humidity;
        int tempFrac = (int) ((temp - tempInt) * 100.0D);
        int humFrac = (int) ((humidity - humInt) * 100.0D);
        tempFrac = Math.abs(tempFrac);
        humFrac = Math.abs(humFrac);
        humidityEntry.value = String.valueOf(humInt);
        // -0.5 truncates to 0, so "-0" keeps the sign; its fraction -50 was already made 50 by
        // Math.abs above.
        temperatureEntry.value = (temp < 0 && tempInt == 0) ? "-0" : String.valueOf(tempInt);
        Locale l = Locale.getDefault();
        humidityEntry.decimals = String.format(l, "%c%02d", app.settings.decimalSeparator, humFrac);
        temperatureEntry.decimals = String.format(l, "%c%02d", app.settings.decimalSeparator, tempFrac);
        if (store.isVisible(humidityEntry.type)) {
            store.update(humidityEntry);
        }
        if (store.isVisible(temperatureEntry.type)) {
            store.update(temperatureEntry);
        }
    }

    /**
     * Builds only the callback that setScanning will use for this SDK level: a ScanCallback with
     * low-power settings from Lollipop on, otherwise a LeScanCallback lambda.
     */
    public final void initScanCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BluetoothDevice device = result.getDevice();
                    // Filtering by address happens here because the scan starts with an empty
                    // filter list.
                    if (device.getAddress().equals(app.settings.temperatureLeAddress)) {
                        if (result.getScanRecord() != null) {
                            byte[] scanRecord = result.getScanRecord().getBytes();
                            TempHumeBluetoothLogger.this.processAdvertisement(device, scanRecord, result.getRssi());
                        }
                    }
                }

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
        } else {
            leScanCallback = (device, rssi, scanRecord) -> TempHumeBluetoothLogger.this.handleLeScan(device, rssi, scanRecord);
        }
    }

    /**
     * The LE scanner is fetched lazily. Nothing happens while Bluetooth is disabled or no scanner
     * is available.
     */
    public final void setBleScanning(boolean enable) {
        if (leScanner == null) {
            if (adapter != null) {
                leScanner = adapter.getBluetoothLeScanner();
            }
        }
        if (leScanner != null && adapter.isEnabled()) {
            if (enable) {
                leScanner.startScan(new ArrayList<>(), scanSettings, scanCallback);
            } else {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    public final void setLegacyScanning(boolean enable) {
        if (enable) {
            if (adapter != null) {
                adapter.startLeScan(leScanCallback);
            }
        } else {
            if (adapter != null) {
                adapter.stopLeScan(leScanCallback);
            }
        }
    }

    /**
     * A temp_corr value that is not numeric resets the offset to 0. For example, 1.8 in a
     * Fahrenheit profile becomes 1.0, and the ×1.8 conversion in storeReading turns that into a
     * 1.8 degrees F shift.
     */
    @Override
    public void loadPreferences() {
        String temp_units = temperatureEntry.unit = app.settings.unitsTemperature;
        humidityEntry.unit = "%";
        fahrenheit = temp_units.equals("\u00b0F");
        SharedPreferences profilePrefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);

        try {
            tempOffset = Double.parseDouble(profilePrefs.getString("temp_corr", "0"));
            if (fahrenheit) {
                tempOffset = tempOffset / 1.8D;
            }
        } catch (NumberFormatException e) {
            tempOffset = 0.0D;
        }
    }

    /**
     * Resuming from PAUSED scans again only when logging is running; any other prior state just
     * becomes STARTED.
     */
    @Override
    public void onResume() {
        if (state == LoggerConstants.State.PAUSED) {
            super.state = LoggerConstants.State.STARTED;
            if (running) {
                setScanning(true);
            }
        } else {
            super.state = LoggerConstants.State.STARTED;
        }
    }

    /**
     * Scanning is stopped only when leaving STARTED, and the state is saved in both cases.
     */
    @Override
    public void onPause() {
        if (state == LoggerConstants.State.STARTED) {
            super.state = LoggerConstants.State.PAUSED;
            setScanning(false);
        } else {
            super.state = LoggerConstants.State.PAUSED;
        }
        saveState();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.TEMPE_HUME;
    }

    public final void createHandler() {
        handler = new Handler(Aplicacion.instance.getMainLooper());
    }

    /**
     * Adds the last temperature to the track point and sets logState value 2. This happens only
     * when the temperature is above -273.16 and the last displayed reading is less than 40 seconds
     * old.
     */
    @Override
    public void onPacket(Packet trackPoint, PacketMeta logState) {
        long now = System.currentTimeMillis();
        if (lastTemperature > -273.16F && now - lastReadTime < 40000) {
            logState.setValue(2, lastTemperature);
            trackPoint.temperature.add(lastTemperature);
        }
    }

    /**
     * Any state past CREATED stores a bundle whose activo flag is always true there; CREATED
     * removes the entry.
     */
    @Override
    public void saveState() {
        if (super.state != LoggerConstants.State.CREATED) {
            Bundle b = new Bundle();
            b.putBoolean("activo", super.state != LoggerConstants.State.CREATED);
            StateStore.put(b, "ESTADO_TEMPE_HUMELogger");
        } else {
            StateStore.remove("ESTADO_TEMPE_HUMELogger");
        }
    }

    /**
     * A user-initiated restore discards the saved entry. Otherwise a saved true activo flag
     * reloads preferences and runs startLogging on the UI thread.
     */
    @Override
    public void restoreState(boolean isbyUser) {
        if (isbyUser) {
            StateStore.remove("ESTADO_TEMPE_HUMELogger");
        } else {
            Bundle b = StateStore.get("ESTADO_TEMPE_HUMELogger", null);
            if (b != null) {
                if (b.getBoolean("activo", false)) {
                    loadPreferences();
                    app.runOnUiThread(() -> TempHumeBluetoothLogger.this.startLogging());
                }
            }
        }
    }

    /**
     * Unlike startLogging, this starts scanning at once, so the handler is created first.
     */
    @Override
    public void start(Object... objs) {
        super.start(objs);
        if (handler == null) {
            createHandler();
        }
        running = true;
        app.settings.tempHumeActive = true;
        setScanning(true);
        TrackLogger.getInstance().addPointListener(this);
        saveState();
    }

    /**
     * Detaches from track points and, through setScanning(false), cancels pending scan timers
     * before saving state.
     */
    @Override
    public void stop() {
        super.stop();
        app.settings.tempHumeActive = false;
        running = false;
        TrackLogger.getInstance().removePointListener(this);
        setScanning(false);
        saveState();
    }
}
