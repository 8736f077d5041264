/*
 * Records heart-rate samples from a Bluetooth or Bluetooth LE sensor into an HRMData, refreshes
 * six dashboard items after each accepted sample and raises a sound or speech alert when the pulse
 * leaves a configured zone. A single shared instance is created through getInstance.
 * loadPreferences should run before samples arrive, because it builds the calorie calculator, the
 * alert limits and the sampling interval. start creates the handler and the sensor connection and
 * connects. stop disconnects, saves the data when it is tied to a track, and resets it. Static
 * accessors take an instance explicitly and expose its private fields and methods.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.BluetoothSensorConnection;
import unnamed.SensorConnection;
import unnamed.DataMode;
import unnamed.BleSensorConnection;
import unnamed.HeartRateUuids;
import unnamed.HRMData;
import unnamed.ServiceType;
import unnamed.ReconnectTask;
import unnamed.HeartLoggerHandler;
import unnamed.CalorieCalculator;
import unnamed.Vo2MaxCalorieCalculator;
import unnamed.HeartLoggerListener;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.Dashboard;
import unnamed.DashboardField;
import unnamed.DashboardItem;
import unnamed.DashboardGroup;
import unnamed.PreferenceUtils;
import unnamed.SoundPlayer;
import unnamed.TtsManager;
import unnamed.TtsClient;

public class HeartLogger extends AbstractLogger implements TtsClient {

	/**
	 * Lazily created by getInstance and then shared by every caller.
	 */
	private static HeartLogger instance;

	private String sensorAddress;
	private HeartLoggerListener sensorListener;
	private long lastSampleTime;
	/**
	 * Minimum gap between accepted samples, in ms, set by loadPreferences from the
	 * heartMonitor_mintime seconds value; it stays 0 until then, so every sample is accepted.
	 */
	private long sampleIntervalMs;

	private boolean running;
	private boolean showTotals;

	private DashboardItem pulseItem;
	private DashboardItem minPulseItem;
	private DashboardItem maxPulseItem;
	private DashboardItem avgPulseItem;
	private DashboardItem batteryItem;
	private DashboardItem caloriesItem;

	private long lastAlertTime;
	private TtsManager ttsOutput;
	private String alertRingtone;
	/**
	 * Index 0 is the alert on/off flag (1 means on), index 1 the lower pulse limit and index 2 the
	 * upper one; the constructor's values keep alerts off until loadPreferences fills them.
	 */
	private int[] zoneLimits;

	private Handler handler;
	private Dashboard dashboard;
	private HRMData hrmData;
	private CalorieCalculator calorieCalculator;
	private SensorConnection heartSensor;

	private String zeroText;
	private final String calUnit;
	private final String bpmUnit;
	private String caloriesText;
	private String pulseText;
	private String maxText;
	private String minText;
	private String avgText;
	private String batteryText;

	private HeartLogger() {
		this.dashboard = Dashboard.getInstance();
		this.alertRingtone = PreferenceUtils.getString("app_ringtone_hrm");
		this.hrmData = new HRMData();

		this.zoneLimits = new int[] { 0, 0, 250 };
		this.pulseItem = new DashboardItem(DashboardField.PULSO);
		this.minPulseItem = new DashboardItem(DashboardField.PULSO_MIN);
		this.maxPulseItem = new DashboardItem(DashboardField.PULSO_MAX);
		this.avgPulseItem = new DashboardItem(DashboardField.PULSO_MED);
		this.batteryItem = new DashboardItem(DashboardField.PULSO_BATERIA);
		this.caloriesItem = new DashboardItem(DashboardField.CALORIAS);

		this.zeroText = "0";
		this.calUnit = " cal";
		this.bpmUnit = " bpm";

		this.caloriesText = this.zeroText;
		this.pulseText = "";
		this.maxText = "";
		this.minText = "";
		this.avgText = "";
		this.batteryText = "";
	}

	public static HRMData getHrmData(HeartLogger paramHeartLogger) {
		return paramHeartLogger.hrmData;
	}

	public static boolean isRunning(HeartLogger paramHeartLogger) {
		return paramHeartLogger.running;
	}

	public static SensorConnection getHeartSensor(HeartLogger paramHeartLogger) {
		return paramHeartLogger.heartSensor;
	}

	public static void setSensorAddress(HeartLogger paramHeartLogger,
			String paramString) {
		paramHeartLogger.sensorAddress = paramString;
	}

	public static String getSensorAddress(HeartLogger paramHeartLogger) {
		return paramHeartLogger.sensorAddress;
	}

	public static void setSensorListener(HeartLogger paramHeartLogger,
			HeartLoggerListener paramHeartLoggerListener) {
		paramHeartLogger.sensorListener = paramHeartLoggerListener;
	}

	public static HeartLoggerListener getSensorListener(HeartLogger paramHeartLogger) {
		return paramHeartLogger.sensorListener;
	}

	/**
	 * Checks the address for whichever mode is selected, LE or classic, and accepts it only if it
	 * is non-null and exactly 17 characters long.
	 */
	public static boolean isSensorAddressValid() {
		Aplicacion localAppData = Aplicacion.instance;
		boolean bool = true;
		if (localAppData.settings.heartMonitorLeEnabled) {
			if ((localAppData.settings.heartMonitorLeAddress == null)
					|| (localAppData.settings.heartMonitorLeAddress.length() != 17))
				bool = false;
		} else
			if ((localAppData.settings.heartMonitorAddress == null)
					|| (localAppData.settings.heartMonitorAddress.length() != 17))
				bool = false;
		return bool;
	}

	public HRMData getHrmData() {
		return this.hrmData;
	}

	public void setHrmData(HRMData paramHRMData) {
		this.hrmData = paramHRMData;
		refreshDashboard();
	}

	public void resetHrmData() {
		this.hrmData = new HRMData();
		refreshDashboard();
	}

	/**
	 * Builds the calculator on first use by running the whole loadPreferences, which also reloads
	 * the zones, the speech output and the units.
	 */
	public CalorieCalculator getCalorieCalculator() {
		if (this.calorieCalculator == null)
			loadPreferences();
		return this.calorieCalculator;
	}

	public static AbstractLogger getInstance() {
		if (instance == null)
			instance = new HeartLogger();
		return instance;
	}

	public static void handleConnectionLost(HeartLogger paramHeartLogger) {
		paramHeartLogger.showConnectionLost();
	}

	/**
	 * Plays the general ringtone, shows the lost-connection message and, if start has already
	 * created the handler, posts a ReconnectTask to run 20 seconds later.
	 */
	private void showConnectionLost() {
		SoundPlayer.play(PreferenceUtils.getString("app_ringtone"));
		Aplicacion.instance.showMessage(R.string.bt_con_lost_plus, 1);
		if (this.handler != null) {
			Handler localHandler = this.handler;
			ReconnectTask localTask = new ReconnectTask(this);
			localHandler.postDelayed(localTask, 20000L);
		}
	}

	private void createHandler() {
		this.handler = new HeartLoggerHandler(this, Aplicacion.instance.looper);
	}

	public static void recordSample(HeartLogger paramHeartLogger,
			int paramInt1, int paramInt2) {
		paramHeartLogger.recordSample(paramInt1, paramInt2);
	}

	/**
	 * Drops any sample that arrives sooner than sampleIntervalMs after the last accepted one. With
	 * the default 2000 ms, a sample 1500 ms after the previous one is ignored entirely, so neither
	 * the pulse nor the battery is updated.
	 */
	private void recordSample(int paramInt1, int paramInt2) {
		long l = System.currentTimeMillis();
		if (l - this.lastSampleTime < this.sampleIntervalMs)
			return;

		this.lastSampleTime = l;
		if (paramInt1 > this.hrmData.maxPulse)
			this.hrmData.maxPulse = paramInt1;
		if (paramInt1 < this.hrmData.minPulse)
			this.hrmData.minPulse = paramInt1;
		int i = this.hrmData.pulses.size();
		// Running mean that uses the count before the new sample is added. For example, with 2
		// stored pulses averaging 100 and a new pulse of 130, the result is (100*2+130)/3 = 110.
		this.hrmData.avgPulse = ((this.hrmData.avgPulse * i + paramInt1) / (i + 1));
		this.hrmData.pulses.add(Integer.valueOf(paramInt1));
		this.hrmData.times.add(Long.valueOf(l));
		this.hrmData.battery = paramInt2;
		refreshDashboard();
		checkAlert(paramInt1);
	}

	/**
	 * Alerts at most once every 12 seconds. Only pulses strictly outside [min, max] trigger, and
	 * only while the zone flag is 1. For example, with limits 80–160, a pulse of 170 speaks
	 * tts_hrm_max when speech is on and plays alertRingtone otherwise.
	 */
	private void checkAlert(int paramInt) {
		long l = System.currentTimeMillis();
		if (l - this.lastAlertTime <= 12000L)
			return;
		if ((this.zoneLimits[0] != 1)
				|| ((paramInt <= this.zoneLimits[2]) && (paramInt >= this.zoneLimits[1])))
			return;

		// The timestamp is taken before output so that a failed or silent alert still counts
		// toward the 12 s gap.
		this.lastAlertTime = l;
		if ((this.app.settings.ttsEnabled) && (this.ttsOutput != null)) {
			String str;
			Aplicacion localAppData;
			if (paramInt > this.zoneLimits[2]) {
				localAppData = this.app;
				str = localAppData.getString(R.string.tts_hrm_max);
			} else {
				localAppData = this.app;
				str = localAppData.getString(R.string.tts_hrm_min);
			}
			String text = String.format(str, new Object[] { Integer
					.valueOf(paramInt) });
			this.ttsOutput.speak(text, 1);
		} else {
			SoundPlayer.play(this.alertRingtone);
		}

	}

	public static boolean parsePacket(HeartLogger paramHeartLogger,
			byte[] paramArrayOfByte) {
		return paramHeartLogger.isValidPacket(paramArrayOfByte);
	}

	// CRC-8 (reflected polynomial 0x8C) over the payload, compared with the byte following it
	private boolean isValidPacket(byte[] paramArrayOfByte) {
		boolean bool = false;
		// Byte 2 gives the payload length n. The payload occupies indices 3 to 3+n-1, and the
		// checksum sits at 3+n, which must lie inside the array. For example, if byte 2 is 2, the
		// array needs at least 6 bytes.
		if (paramArrayOfByte.length < 5)
			return bool;
		int i = 3 + (0xFF & paramArrayOfByte[2]);
		if (i >= paramArrayOfByte.length)
			return bool;
		byte b = paramArrayOfByte[i];
		int j = 0;
		int k = 3;
		while (k < i) {
			// Each step is narrowed to a signed byte, so j compares correctly with the signed
			// checksum byte b.
			j = (byte) (j ^ paramArrayOfByte[k]);
			for (int m = 0; m < 8; m++)
				if ((j & 0x1) == 0)
					j = (byte) ((j & 0xFF) >> 1);
				else
					j = (byte) (0x8C ^ (j & 0xFF) >> 1);
			k++;
		}
		if (j == b)
			bool = true; 
		return bool;
	}

	/**
	 * Recomputes every text from hrmData first, then pushes all six items in one update in the
	 * order pulse, battery, calories, max, avg, min.
	 */
	private void refreshDashboard() {
		refreshLastPulse();
		refreshMax();
		refreshMin();
		refreshAvg();
		refreshBattery();
		refreshCalories();
		this.dashboard.update(DashboardGroup.PULSOMETRO, new DashboardItem[] { this.pulseItem,
				this.batteryItem, this.caloriesItem, this.maxPulseItem,
				this.avgPulseItem, this.minPulseItem });
	}

	private void refreshCalories() {
		if (this.hrmData.pulses.size() > 0) {
			TrackLogger localTrackLogger = (TrackLogger) TrackLogger.getInstance();
			long l1;
			// Elapsed time is counted from the first pulse sample while the track has no points.
			// Once it has points, the time is the track's total or the current segment's, chosen
			// by the dashboard_totales preference.
			if (!localTrackLogger.hasPoints())
				l1 = System.currentTimeMillis()
						- ((Long) this.hrmData.times.get(0)).longValue();
			else
				l1 = this.showTotals ? localTrackLogger.getTrack().totalTime
						: localTrackLogger.getTrack().segment.time;
			this.caloriesText = String.valueOf((int) this.calorieCalculator
					.calculate(l1, this.hrmData.avgPulse));
		} else {
			this.caloriesText = this.zeroText;
		}
		this.caloriesItem.value = this.caloriesText;
	}

	private void refreshLastPulse() {
		int i = this.hrmData.pulses.size();
		if (i > 0)
			this.pulseText = String.valueOf(this.hrmData.pulses.get(i - 1));
		else
			this.pulseText = this.zeroText;
		this.pulseItem.value = this.pulseText;
	}

	private void refreshMax() {
		this.maxText = String.valueOf(this.hrmData.maxPulse);
		this.maxPulseItem.value = this.maxText;
	}

	private void refreshMin() {
		// Values of 1000 or more are shown as the zero text instead of the raw minimum.
		if (this.hrmData.minPulse < 1000)
			this.minText = String.valueOf(this.hrmData.minPulse);
		else
			this.minText = this.zeroText;
		this.minPulseItem.value = this.minText;
	}

	private void refreshAvg() {
		this.avgText = String.valueOf((int) this.hrmData.avgPulse);
		this.avgPulseItem.value = this.avgText;
	}

	private void refreshBattery() {
		this.batteryText = String.valueOf(this.hrmData.battery);
		this.batteryItem.value = this.batteryText;
	}

	@Override
	public void announceTts() {
		// Speaks the cached texts from the last dashboard refresh, so it reflects the latest
		// accepted sample, not a fresh reading.
		if ((!this.running) || (this.ttsOutput == null))
			return;
		String str = String.format(app.getString(R.string.tts_hrm),
				new Object[] { this.pulseText });
		this.ttsOutput.speak(str, 1);
		str = String.format(app.getString(R.string.tts_hrm_avg),
				new Object[] { this.avgText });
		this.ttsOutput.speak(str, 1);
	}

	@Override
	public void onPause() {
		// The sensor is disconnected only when pausing from STARTED and background recording is
		// off. The state becomes PAUSED in every case and is saved.
		if ((this.state == LoggerConstants.State.STARTED) && (!this.app.settings.hrmBackground)
				&& (this.heartSensor != null))
			this.heartSensor.disconnect();
		this.state = LoggerConstants.State.PAUSED;
		saveState();
	}

	@Override
	public void onResume() {
		// Reconnects to the address for the selected mode only when resuming from PAUSED with
		// background recording off.
		if ((this.state == LoggerConstants.State.PAUSED) && (!this.app.settings.hrmBackground)
				&& (this.heartSensor != null))
			this.heartSensor.connect(this.app.settings.heartMonitorLeEnabled ? this.app.settings.heartMonitorLeAddress
					: this.app.settings.heartMonitorAddress);
		this.state = LoggerConstants.State.STARTED;
	}

	@Override
	public void loadPreferences() {
		SharedPreferences localSharedPreferences = PreferenceUtils
				.getPreferences(Aplicacion.instance.settings.currentProfile);
		// A non-numeric stored string makes the Integer or Double parsing below throw
		// NumberFormatException.
		this.zoneLimits[0] = (localSharedPreferences
				.getBoolean("heartMonitor_minmax", false) ? 1 : 0);
		this.zoneLimits[1] = Integer.parseInt(localSharedPreferences.getString(
				"heartMonitor_min", "80"));
		this.zoneLimits[2] = Integer.parseInt(localSharedPreferences.getString(
				"heartMonitor_max", "160"));
		double d1 = Double.parseDouble(localSharedPreferences.getString(
				"heartMonitor_edad", "0"));
		int i = "kg".equals(
				localSharedPreferences.getString("peso_units", "kg")) ? 1 : 0;
		double d2 = Double.parseDouble(localSharedPreferences.getString(
				"heartMonitor_peso", "0"));
		// Weight stored in any unit other than kg is treated as pounds and converted to kilograms.
		if (i == 0)
			d2 *= 0.45359237D;
		double d3 = Double.parseDouble(localSharedPreferences.getString(
				"heartMonitor_max_pulso", "0"));
		boolean k = "0".equals(
				localSharedPreferences.getString("heartMonitor_sexo", "0"));
		double d4 = Double.parseDouble(localSharedPreferences.getString(
				"heartMonitor_vo2max", "0"));
		// A positive VO2max selects the VO2max-based calculator; otherwise the basic one uses age,
		// weight, maximum pulse and sex.
		if (d4 > 0.0D)
			this.calorieCalculator = new Vo2MaxCalorieCalculator(d1, d2, d3, k, d4);
		else
			this.calorieCalculator = new CalorieCalculator(d1, d2, d3, k);
		// Registers with the shared speech manager when speech is enabled and unregisters when it
		// has been turned off, so announceTts callbacks follow the setting.
		if (this.app.settings.ttsEnabled) {
			this.ttsOutput = TtsManager.getInstance();
			this.ttsOutput.register(this);
		} else if (this.ttsOutput != null) {
			this.ttsOutput.unregister(this);
			this.ttsOutput = null;
		}
		this.sampleIntervalMs = (1000L * Long.parseLong(localSharedPreferences
				.getString("heartMonitor_mintime", "2")));
		this.showTotals = localSharedPreferences.getBoolean("dashboard_totales",
				true);
		this.caloriesItem.unit = " cal";
		this.pulseItem.unit = " bpm";
		this.maxPulseItem.unit = " bpm";
		this.minPulseItem.unit = " bpm";
		this.avgPulseItem.unit = " bpm";
		this.batteryItem.unit = "%";
	}

	@Override
	public void start(Object... paramArrayOfObject) {
		super.start(paramArrayOfObject);
		// The handler and the sensor connection are created only once and reused. A later change
		// of the LE setting does not replace an existing sensor.
		if (this.handler == null)
			createHandler();
		this.running = true;
		this.app.settings.hrmActive = true;
		if (this.heartSensor == null)
			if (this.app.settings.heartMonitorLeEnabled)
				this.heartSensor = new BleSensorConnection(this.app,
						this.handler, HeartRateUuids.SERVICE,
						HeartRateUuids.MEASUREMENT);
			else
				this.heartSensor = new BluetoothSensorConnection(this.app,
						this.handler, DataMode.ARRAYBYTE);
		// Skips connect when the sensor already reports state 9993.
		if (this.heartSensor.getState() != 9993)
			this.heartSensor.connect(this.app.settings.heartMonitorLeEnabled ? this.app.settings.heartMonitorLeAddress
					: this.app.settings.heartMonitorAddress);
		this.notifier.setStatus(ServiceType.HEARTLOGGER, 1);
		saveState();
	}

	@Override
	public void stop() {
		super.stop();
		if (this.heartSensor != null)
			this.heartSensor.disconnect();
		this.app.settings.hrmActive = false;
		this.running = false;
		// Saves before resetHrmData, because the reset replaces the data object and refreshes the
		// dashboard to empty values.
		if ((this.hrmData != null) && (this.hrmData.trackId > -1L))
			this.hrmData.save();
		resetHrmData();
		this.notifier.setStatus(ServiceType.HEARTLOGGER, 0);
		saveState();
	}

	@Override
	public void restoreState(boolean paramBoolean) {
		// true discards the saved state. Otherwise, an active saved session with a track id is
		// reloaded, or replaced by empty data if loading fails. It is then started and immediately
		// paused, so onPause may disconnect the sensor again.
		if (paramBoolean) {
			this.stateStore.clear("ESTADO_HeartLogger");
		} else {
			Bundle localBundle = this.stateStore.load("ESTADO_HeartLogger");
			if (localBundle == null)
				return;
			if (!localBundle.getBoolean("activo", false))
				return;
			long trackId = localBundle.getLong("trackId", -1L);
			if (trackId <= -1L)
				return;
			HRMData localHRMData = HRMData.load(trackId);
			if (localHRMData == null)
				localHRMData = new HRMData();
			this.hrmData = localHRMData;
			start(new Object[0]);
			onPause();
		}
	}

	@Override
	public void saveState() {
		// Inside this branch "activo" is always true. The state is kept only while the data is
		// tied to a track, so a session without a track id is cleared and will not be restored.
		if (this.state != LoggerConstants.State.CREATED) {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("activo", state != LoggerConstants.State.CREATED);
			long trackId = this.hrmData.trackId;
			if (trackId > -1L) {
				localBundle.putLong("trackId", trackId);
				stateStore.save(localBundle, "ESTADO_HeartLogger");
			} else {
				stateStore.clear("ESTADO_HeartLogger");
			}
		} else {
			this.stateStore.clear("ESTADO_HeartLogger");
		}
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.HEARTLOGGER;
	}
}
