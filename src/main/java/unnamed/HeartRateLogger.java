/*
 * Connects to a heart rate monitor over classic Bluetooth or Bluetooth LE, decodes its byte stream
 * and sends the readings to dashboard cells, spoken announcements, alarms and the track being
 * recorded. Bytes arrive as messages on a main-looper Handler: the device-name message picks one
 * DataListener, and each later read message hands its bytes to that parser. A parser that finds a
 * plausible reading calls onMeasurement, which throttles it, stores the rate, zone and battery,
 * refreshes the panel and checks the alarm. The logger registers as a point listener on
 * TrackLogger so onPacket can add the latest rate to each recorded packet, while start, stop,
 * onPause, onResume and saveState/restoreState move it between the created, started and paused
 * states.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Locale;

/**
 * Uses heart rate sensor to log your heart rate.
 */
public class HeartRateLogger extends AbstractLogger implements PacketListener {
	public ConnectionMode connection;
	/**
	 * onMeasurement sets lastSampleTime, and onPacket reads it to judge whether the rate is
	 * recent; lastAlarmTime keeps alarms at least 12 seconds apart in checkAlarm.
	 */
	public long lastSampleTime, lastAlarmTime;
	public float heartRate;
	/**
	 * zone starts at -1, so the first measurement after start always counts as a zone change.
	 * hrPercent is the reading's position within the fitness model's range. signalStrength is fed
	 * by level messages and is passed as the second argument of onMeasurement by BtLeParser.
	 */
	public int zone = -1, hrPercent, batteryPercent, signalStrength;
	/**
	 * Index 0 is the alarm switch (1 on, 0 off), index 1 the lower bpm limit and index 2 the upper
	 * one; loadPreferences overwrites all three from the current profile.
	 */
	public final int[] alarmLimits = new int[] {0, 0, 250 };
	/**
	 * True from start, or from a restored startConnection, until stop; sendRequest, announceTts
	 * and the handler's connection messages act only while it is set.
	 */
	public boolean running;
	public boolean showTotals;
	/**
	 * Counts reconnect attempts made by sendRequest; onConnectionLost schedules a retry only while
	 * the count is below 2, and both start and stop reset it.
	 */
	public int reconnectCount;
	public Handler handler;
	/**
	 * Chosen by the device-name message and null until then, so reads that arrive earlier are
	 * dropped.
	 */
	public DataListener parser;
	public String deviceType;

	public static HeartRateLogger instance = null;
	public final DashboardModel.DashboardCell pulseView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO);
	public final DashboardModel.DashboardCell pulseZoneView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_KAR);
	public final DashboardModel.DashboardCell pulseMinView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MIN);
	public final DashboardModel.DashboardCell pulseMaxView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MAX);
	public final DashboardModel.DashboardCell pulseAvgView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MED);
	public final DashboardModel.DashboardCell pulseAvgZoneView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_MED_KAR);
	public final 	DashboardModel.DashboardCell batteryView = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PULSO_BATERIA);
	public final DashboardModel.DashboardCell caloriesView = new DashboardModel.DashboardCell(
			DashboardModel.DashboardFieldType.CALORIAS);

	/**
	 * Shared dashboard model; each update method writes only to the cells it reports as visible.
	 */
	public final DashboardModel panel = Aplicacion.instance.prefsHelper;

	/**
	 * len is the number of valid bytes in data, which can be fewer than the array holds.
	 */
	public interface DataListener {
		void onData(byte[] data, int len);
	}

	// recibe datos y dispara medicion
	public class HxmParser implements DataListener {
		/**
		 * Bytes accumulate here across calls until a whole packet is present.
		 */
		public final byte[] buffer = new byte[0x100];
		public int len = 0;

		@Override
		public void onData(byte[] data, int nBytes) {
			// If the new chunk would fill or overflow the buffer, the buffered bytes are discarded
			// along with the chunk, and reassembly starts again with the next call.
			if ((len + nBytes) >= buffer.length) {
				len = 0;
				return;
			}

			System.arraycopy(data, 0, buffer, len, nBytes);
			len += nBytes;

			// -- Parse packet once the length byte plus framing bytes have arrived
			if (len > 3
					&& (buffer[2] & 0xFF) + 5 <= len) {
				
				// Byte 2 holds a length, and the packet counts as complete at that value plus 5,
				// so a length of 55 waits for 60 bytes; bytes 12 and 11 then give the rate and the
				// battery level.
				if(NmeaValidator.isValid(buffer)) {
					final int hr = buffer[0x0c] & 0x00ff;
					// Readings outside 25 to 225 bpm are dropped silently; this parser and
					// PolarParser use the same bounds, and GenericParser applies them to its
					// computed rate.
					if (hr >= 25 && hr <= 225) {
						final int battery = buffer[0x0b] & 0x00ff;
						onMeasurement(hr, battery);
					}
				}

				// The buffer is emptied after each complete packet, valid or not, so any bytes
				// beyond that packet are lost.
				len = 0;
			}
		}
	};

	public class PolarParser implements DataListener {
		public final byte[] buffer = new byte[0x040];
		public int len = 0;

		@Override
		public void onData(byte[] data, int nBytes) {
			if ((len + nBytes) >= buffer.length) {
				len = 0;
				return;
			}

			System.arraycopy(data, 0, buffer, len, nBytes);
			len += nBytes;

			// -- Parse packet
			if (len > 3) {
				// A packet must start with 0xFE; any other first byte discards the whole buffer.
				if ((buffer[0] & 0xFF) == 0xFE) {
					// Byte 1 is the packet size: if fewer bytes have arrived, the method waits for
					// more; if more have arrived, the packet is parsed and the rest is kept.
					int psize = (buffer[1] & 0xFF);
					if (psize > len)
						return;
					boolean skip = (psize < len);
					if (len > 5 && (buffer[0] & 0xFF) == 0xFE) {
						int hr = buffer[5] & 0x00ff;
						if (hr >= 25 && hr <= 225) {
							// Bits 5 and 6 of byte 4 give a level from 0 to 3, which is scaled to
							// percent: 3 gives 100, 2 gives 66 and 1 gives 33.
							int battery = (buffer[4] & 0x7F) >> 5;
							battery = (battery * 100) / 3; // mapping 0 -
                                                                        // 3(battery
                                                                        // level)
							onMeasurement(hr, battery);
						}
					}
					// Example: with 10 bytes buffered and a size of 8, the last 2 bytes move to
					// the front and len becomes 2, so the start of the next packet is kept.
					if (skip) {
						System.arraycopy(buffer, psize, buffer, 0, (len - psize));
						len -= psize;
					} else {
						len = 0;
					}
				} else {
					len = 0;
				}
			}
		}
	}; // PolarParser

	public class BtLeParser implements DataListener {

		@Override
		public void onData(byte[] data, int sz) {
			// Expects exactly four bytes holding the rate as a big-endian int; other sizes are
			// ignored, and no 25 to 225 range check is applied here.
			if (sz == 4) {
				int hr = ((data[0] << 24) | ((data[1] & 0xff) << 16)
						| ((data[2] & 0xff) << 8) | (data[3] & 0xff));
				onMeasurement(hr, signalStrength);
			}
		}
	};

	public class GenericParser implements DataListener {
		public final byte[] buffer = new byte[0x040];
		public int len = 0;

		@Override
		public void onData(byte[] data, int nBytes) {

			if (len + nBytes >= buffer.length) {
				len = 0;
				return;
			}

			// offs marks where the useful bytes begin in the incoming chunk.
			int offs = 0;
			// -- Drop message header
			if (len == 0) {
				// Only at the start of a packet are the leading bytes before the first 0xFA
				// skipped; if no 0xFA is found, offs equals nBytes and nothing is copied.
				for (offs = 0; offs < nBytes; ++offs)
					if ((data[offs] & 0xFF) == 0xFA)
						break;
			}

			// -- Parse packet
			System.arraycopy(data, offs, buffer, len, nBytes - offs);
			len += nBytes - offs;
			// Once 17 bytes are buffered, a packet is evaluated and the buffer is emptied,
			// whatever the outcome.
			if (len >= 17) {
				final int FIRST_BYTE = 0, CHECK_BYTE = 1, LENGTH_BYTE = 2, ID_BYTE = 3, STATUS_BYTE = 4, INTERVAL_BYTE1 = 6, INTERVAL_BYTE2 = 7, INTERVAL_BYTE3 = 8;
				final int FIRST_BYTE_ID = 0xFA, ID_BYTE_ID = 0x81;

				// Bytes 6 to 8 form a 24-bit big-endian interval; for example 0x01, 0x02, 0x03
				// gives 65536 + 512 + 3 = 66051.
				final int interval = (buffer[INTERVAL_BYTE1] & 0x00ff) * 65536
						+ (buffer[INTERVAL_BYTE2] & 0x00ff) * 256
						+ (buffer[INTERVAL_BYTE3] & 0x00ff);
				// The division is done in floating point, so an interval of 0 gives infinity; the
				// cast turns that into Integer.MAX_VALUE, which the range check then rejects.
				final int heart_rate_bpm = (int) (60.0 / (interval * .00000024506));

				// -- Header Byte Check
				if (((buffer[FIRST_BYTE] & 0x00FF) == FIRST_BYTE_ID)
						&& ((buffer[ID_BYTE] & 0x00FF) == ID_BYTE_ID)
						&& ((buffer[CHECK_BYTE] & 0x00FF)
								+ (buffer[LENGTH_BYTE] & 0x00FF) == 0x00FF))

					// -- Valid Heart Rate Check
					if ((heart_rate_bpm >= 25) && (heart_rate_bpm <= 225)) {
						// Reached only when byte 0 is 0xFA, byte 3 is 0x81 and the check byte plus
						// the length byte sum to 0xFF (for example a length of 0x10 with a check
						// byte of 0xEF); the status byte is scaled by 100/56, so 28 gives 50.
						int batteryLevel = (buffer[STATUS_BYTE] & 0x00ff) * 100
								/ 56; // 0x38
						onMeasurement(heart_rate_bpm, batteryLevel);
					}
				len = 0;
			}
		}
	}; // GenericParser

	/**
	 * The null test is repeated inside the class lock so that two callers racing past the first
	 * test cannot both construct a logger.
	 */
	public static AbstractLogger getInstance() {
		if (instance == null)
			synchronized (HeartRateLogger.class) {
				instance = (instance == null) ? new HeartRateLogger() : instance;
			}
		return instance;
	}

	/**
	 * Brings back a logger that was active before; restoreState schedules it on the UI thread. It
	 * mirrors start but leaves the logger paused, and the handler must exist before a connection
	 * object is built with it.
	 */
	private void startConnection() {
		if (handler == null)
			createHandler();
		app.services.register(this);
		running = true;
		if (alarmLimits[0] == 1 || app.settings.ttsHrmAlarm
				|| app.settings.hmZone)
			startAlerts();
		app.settings.hrmActive = true;
		if (app.settings.heartMonitorLeEnabled)
			connection = new BleConnection(app, handler, new BleProfiles.HeartRateProfile());
		else
			connection = new BluetoothConnection(handler, ConnectionMode.Mode.ARRAYBYTE);
		// Without always-connected, the link is opened later by onResume().
		if (app.settings.hrmAlwaysConnected)
			connection.connect(app.settings.heartMonitorLeEnabled ? app.settings.heartMonitorLeAddress
					: app.settings.heartMonitorAddress);
		TrackLogger.getInstance().addPointListener(this);

		// Left paused so that a later onResume moves the logger to started and, when needed, opens
		// the link.
		state = LoggerConstants.State.PAUSED;
		saveState();
		publishState();
	}

	/**
	 * Send request depending on profile
	 */
	private void sendRequest() {
		// Skipped after stop and when already connected; each real attempt counts toward the retry
		// limit checked in onConnectionLost.
		if (!running || connection.getState() == ConnectionMode.STATE_CONNECTED)
			return;
		reconnectCount++;
		connection.connect(app.settings.heartMonitorLeEnabled ? app.settings.heartMonitorLeAddress
				: app.settings.heartMonitorAddress);
	}

	/**
	 * Heart rate has been obtained
	 */
	public final void onMeasurement(int p_heartRate, int p_batteryLevel) {
		// Readings less than a second after the last accepted one are dropped, which also limits
		// panel refreshes, zone speech and alarm checks to once per second.
		long now = System.currentTimeMillis();
		if (now - lastSampleTime < 1000)
			return;
		lastSampleTime = now;

		// Negative values are clamped to 0.
		heartRate = p_heartRate > 0 ? p_heartRate : 0;
		batteryPercent = p_batteryLevel;
		int newZone = app.settings.fitnessModel.zone(heartRate);
		int percent = app.settings.fitnessModel.percentOfRange(heartRate);
		// The zone is spoken only when it changes; for example, moving into zone 3 at 72 percent
		// speaks "72% Z3".
		if (app.settings.hmZone && tts != null && newZone != zone) {
			String txt = String.format(Locale.US, "%d%%", percent)
					+ String.format(Locale.US, " Z%d", newZone);
			tts.speak(txt, TextToSpeech.QUEUE_ADD);
		}
		zone = newZone;
		hrPercent = percent;
		updateDisplays(heartRate);
		checkAlarm(heartRate);
	}

	public final void updateDisplays(float currentRate) {
		updateHeartRateViews(currentRate);
		updateBattery();
		updateCalories();
	}

	/**
	 * Plays the loss ringtone and shows a message, then either schedules sendRequest 20 seconds
	 * later (auto-reconnect on and reconnectCount below 2) or stops the logger and posts a service
	 * event. Without a handler, only the sound and the message happen.
	 */
	public final void onConnectionLost() {
		AlarmHelper.play(app.settings.ringtoneExcl);
		app.showResourceMessage(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);
		if (handler != null) {
			if (app.settings.hrmAutoReconnect && reconnectCount < 2) {
				handler.postDelayed(this::sendRequest, 20000L);
			} else {
				// cerrar logger
				stop();
				
				// cerrar ficha
				app.initNotifier.post(new ServiceEvent(
						ServiceEvent.ServiceType.SERVICIO));
			}
		}
	}

	public final void updateBattery() {
		if (panel.isVisible(batteryView.type)) {
			batteryView.value = String.valueOf(batteryPercent);
			panel.update(batteryView);
		}
	}

	public final void updateHeartRateViews(float heart_beat_rate) {
		// When the monitor is inactive, the cell values are reset to zero or empty but not pushed
		// to the panel.
		if (app.settings.hrmActive) {
			if (panel.isVisible(pulseView.type)) {
				pulseView.value = String.valueOf((int) heart_beat_rate);
				panel.update(pulseView);
			}
			if (panel.isVisible(pulseZoneView.type)) {
				pulseZoneView.decimals = String.format(Locale.US, " Z%d", this.zone);
				pulseZoneView.value = String.format(Locale.US, "%d%%", this.hrPercent);
				panel.update(pulseZoneView);
			}
			// Min, max and average come from the track session's current observer packet, so they
			// appear only while that packet holds heart rate data.
			final TrackLogger trackLogger = TrackLogger.getInstance();
			Packet instantPacket = trackLogger.getTrackSessionInstance().getObserver();
			Packet.Stats stats = instantPacket == null ? null : instantPacket.heartRate;
			if (stats != null && stats.hasData()) {
				// Max and min are written and pushed together if either cell is visible.
				if (panel.isVisible(pulseMaxView.type) || panel.isVisible(pulseMinView.type)) {
					pulseMaxView.value = String.valueOf((int) stats.max);
					pulseMinView.value = String.valueOf((int) stats.min);
					panel.update(pulseMaxView, pulseMinView);
				}
				if (panel.isVisible(pulseAvgView.type)) {
					pulseAvgView.value = String.valueOf((int) stats.avg);
					panel.update(pulseAvgView);
				}
				if (panel.isVisible(pulseAvgZoneView.type)) {
					int avgZone = app.settings.fitnessModel.zone(stats.avg);
					int avgPercent = app.settings.fitnessModel.percentOfRange(stats.avg);
					pulseAvgZoneView.decimals = String.format(Locale.US, " Z%d", avgZone);
					pulseAvgZoneView.value = String.format(Locale.US, "%d%%", avgPercent);
					panel.update(pulseAvgZoneView);
				}
			}
		} else {
			pulseView.value = pulseMaxView.value = pulseMinView.value = pulseAvgView.value = "0";
			pulseZoneView.decimals = pulseZoneView.value = "";
			pulseAvgZoneView.decimals = pulseAvgZoneView.value = "";
		}
	}

	public final void updateCalories() {
		// -- Update calories
		Packet pocketStats = TrackLogger.getInstance().getTrackSessionInstance().getObserver();
		// Calories show 0 until the observer packet has heart rate data. The duration is the whole
		// track or only its last segment, depending on showTotals, and 0 when no track is active.
		if (pocketStats != null && panel.isVisible(caloriesView.type)) {
			String caloriesText = "0";
			if (pocketStats.heartRate.hasData()) {
				Packet.Stats stats = pocketStats.heartRate;
				TrackLogger trackLogger = TrackLogger.getInstance();
				long duration = trackLogger.hasActiveTrack()
						? (showTotals ? trackLogger.getTrackSessionInstance().totalDuration : trackLogger.getTrackSessionInstance().getLastSegment().duration)
						: 0L;
				int cal = (int) app.settings.fitnessModel.calories(duration, stats.avg, 
						trackLogger.getTrackSessionInstance().scale);
				caloriesText = String.valueOf(cal);
			}
			caloriesView.value = caloriesText;
			panel.update(caloriesView);
		}
	}

	@Override
	public void loadPreferences() {
		// A limit string that is not a number makes Integer.parseInt throw NumberFormatException
		// before the remaining settings are read.
		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(app.settings.currentProfile);
		alarmLimits[0] = prefs.getBoolean("heartMonitor_minmax", false) ? 1
				: 0;
		alarmLimits[1] = Integer
				.parseInt(prefs.getString("heartMonitor_min", "80"));
		alarmLimits[2] = Integer.parseInt(prefs.getString("heartMonitor_max",
				"160"));
		// Alerts run only while logging, and only if the min/max alarm, spoken alarms or zone
		// speech need them.
		if (running) {
			if (alarmLimits[0] == 1 || app.settings.ttsHrmAlarm
					|| app.settings.hmZone)
				startAlerts();
			else
				stopAlerts();
		} else
			stopAlerts();
		showTotals = prefs.getBoolean("dashboard_totales", true);

		caloriesView.unit = " cal";
		pulseView.unit = " bpm";
		pulseMaxView.unit = " bpm";
		pulseMinView.unit = " bpm";
		pulseAvgView.unit = " bpm";
		batteryView.unit = "%";
		
	}

	@Override
	public void announceTts() {
		// Each enabled announcement is queued in turn; the ones based on the average also need the
		// observer packet to hold heart rate data.
		if (running && tts != null) {
			Packet packet = TrackLogger.getInstance().getTrackSessionInstance().getObserver();
			String info;
			if (app.settings.notificationPrefs.heartRate) {
				info = String.format(app
						.getString(R.string.tts_hrm), String.valueOf((int) (heartRate)));
				tts.speak(info, TextToSpeech.QUEUE_ADD);
			}
			if (app.settings.notificationPrefs.avgHeartRate && packet != null && packet.heartRate.hasData()) {
				info = String.format(app.getString(
						R.string.tts_hrm_avg),
						String.valueOf((int) (packet.heartRate.avg)));
				tts.speak(info, TextToSpeech.QUEUE_ADD);
			}
			if (app.settings.notificationPrefs.heartRateZone) {
				info = String.format(
						Locale.US,
						"%d%%",
						hrPercent)
						+ String.format(Locale.US, " Z%d", zone);
				info = String.format(app
						.getString(R.string.tts_hrmk), info);
				tts.speak(info, TextToSpeech.QUEUE_ADD);
			}
			if (app.settings.notificationPrefs.avgHeartRateZone && packet != null && packet.heartRate.hasData()) {
				float hr_auten = packet.heartRate.avg;
				int avgZone = app.settings.fitnessModel.zone(hr_auten);
				int avgPercent = app.settings.fitnessModel.percentOfRange(hr_auten);
				info = String.format(
						Locale.US,
						"%d%%",
						avgPercent) + String.format(Locale.US, " Z%d", avgZone);
				info = String.format(app
						.getString(R.string.tts_hrm_avgk), info);
				tts.speak(info, TextToSpeech.QUEUE_ADD);
			}
		}
	}

	@Override
	public void onResume() {
		// Without always-connected, the link is opened only on the move from paused to started;
		// otherwise only the state changes, because the link stays open.
		if (state == LoggerConstants.State.PAUSED && !app.settings.hrmAlwaysConnected) {
			state = LoggerConstants.State.STARTED;
			// inicia captura de datos externos
			if (connection != null)
				connection.connect(app.settings.heartMonitorLeEnabled ? app.settings.heartMonitorLeAddress
						: app.settings.heartMonitorAddress);
		} else {
			state = LoggerConstants.State.STARTED;
		}

	}

	@Override
	public void onPacket(Packet packet, PacketMeta extra) {

		long currentTime = System.currentTimeMillis();

		// Check last sign of the life from HRM.
		if ((heartRate > 0) && ((currentTime - lastSampleTime) < 8000)) {
			// The rate is attached only if it is positive and the last accepted measurement is
			// under 8 seconds old, so a silent monitor leaves no stale values in the track; it
			// goes into slot 0 of extra.
			extra.setValue(0, heartRate); // add heart rate
			packet.heartRate.add(heartRate);
	        }
        }

	@Override
	public void saveState() {
		// A created logger keeps no saved entry; any other state stores a bundle whose flag is
		// then always true, and restoreState uses that flag to decide whether to reconnect.
		if (state == LoggerConstants.State.CREATED)
			StateStore.remove("ESTADO_HeartLogger");
		else {
			Bundle extras = new Bundle();
			extras.putBoolean("activo", !(state == LoggerConstants.State.CREATED));
			StateStore.put(extras, "ESTADO_HeartLogger");
		}
	}

	@Override
	public void onPause() {
		// Mirror of onResume: the link is closed on pause only when it is not meant to stay
		// connected, and the state is saved in both cases.
		if (state == LoggerConstants.State.STARTED && !app.settings.hrmAlwaysConnected) {
			state = LoggerConstants.State.PAUSED;
			if (connection != null)
				connection.stop();
		} else {
			state = LoggerConstants.State.PAUSED;
		}
		saveState();
	}

	@Override
	public void restoreState(boolean discard) {
		Bundle prefs;
		if (discard)
			StateStore.remove("ESTADO_HeartLogger");
		else {
			prefs = StateStore.get("ESTADO_HeartLogger", null);
		    if (prefs != null && prefs.getBoolean("activo", false)) {
		    	loadPreferences();
		    	app.runOnUiThread(this::startConnection);
		    }
		}
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.HEARTLOGGER;
	}

	@Override
	public void start(Object... args) {
		// Unlike startConnection, this resets the retry count and reuses an existing connection
		// object, connecting only when it is not already connected.
		super.start(args);
		if (handler == null)
			createHandler();
		reconnectCount = 0;
		running = true;
		app.settings.hrmActive = true;
		TrackLogger.getInstance().addPointListener(this);
		if (alarmLimits[0] == 1 || app.settings.ttsHrmAlarm
				|| app.settings.hmZone)
			startAlerts();
		if (connection == null)
			if (app.settings.heartMonitorLeEnabled)
				connection = new BleConnection(app, handler, new BleProfiles.HeartRateProfile());
			else
				connection = new BluetoothConnection(handler, ConnectionMode.Mode.ARRAYBYTE);
		// solicitar datos si no conectado
		if (connection.getState() != ConnectionMode.STATE_CONNECTED)
			connection.connect(app.settings.heartMonitorLeEnabled ? app.settings.heartMonitorLeAddress
					: app.settings.heartMonitorAddress);
		// Reset so that the next measurement counts as a zone change.
		zone = -1;
		saveState();
	}

	@Override
	public void stop() {
		// The link is closed before hrmActive is cleared and the point listener removed; the state
		// is saved last.
		super.stop();
		reconnectCount = 0;
		if (connection != null)
			connection.stop();
		app.settings.hrmActive = false;
		running = false;
		TrackLogger.getInstance().removePointListener(this);
		stopAlerts();
		saveState();
	}

	public final void checkAlarm(float heart_beat_rate) {
		long now = System.currentTimeMillis();
		// Limits alarms to one every 12 seconds; readings inside that window are not checked at
		// all.
		if (now - lastAlarmTime < 12000)
			return;

		// Example: with limits of 80 and 160, a rate of 170 speaks the over-limit text if spoken
		// alarms are on and tts exists, and otherwise plays the alarm ringtone; lastAlarmTime is
		// set only when a limit is crossed.
		if (alarmLimits[0] == 1)
			if (heart_beat_rate > alarmLimits[2]
					|| heart_beat_rate < alarmLimits[1]) {
				lastAlarmTime = now;
				if (app.settings.ttsHrmAlarm && tts != null) {
					String bpm = (heart_beat_rate > alarmLimits[2]) ? String
							.format(app
									.getString(R.string.tts_hrm_max),
									String.valueOf((int) (heart_beat_rate)))
							: String
									.format(app
											.getString(R.string.tts_hrm_min),
											String
													.valueOf((int) (heart_beat_rate)));
					tts.speak(bpm, TextToSpeech.QUEUE_ADD);
				} else {
					AlarmHelper.play(app.settings.ringtoneHrm);
				}
			}
	}

	public final void createHandler() {
		// Runs on the main looper, so parsing, measurement handling and panel updates all happen
		// on the UI thread, one message at a time.
		handler = new Handler(app.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				// encapsula el mensaje y el resultado
				switch (msg.what) {
				case ConnectionMode.MESSAGE_STATE_CHANGE: // connection state changed
					if (msg.arg1 == ConnectionMode.STATE_CONNECTED)
						if (running) {
							app.showResourceMessage(R.string.connected_to_bt,
									Toast.LENGTH_LONG);
						}
					break;

				case ConnectionMode.MESSAGE_READ: // data read
					byte[] buffer = (byte[]) msg.obj;
					// Data arriving before device info (MESSAGE_DEVICE_NAME) is ignored because no parser is
					// chosen yet.
					if (parser != null && msg.arg1 > 0) {
						parser.onData(buffer, msg.arg1);
					}
					break;

				case ConnectionMode.MESSAGE_DEVICE_NAME: // device info
					deviceType = (String) msg.obj;
					if (deviceType != null) {
						// The prefix of the reported device name picks the parser, and any
						// unrecognised name falls back to GenericParser; a null name keeps the
						// current parser.
						if (deviceType.startsWith("HXM")) {
							parser = new HxmParser();
						} else if (deviceType.startsWith("Polar")) {
							parser = new PolarParser();
						} else if (deviceType.startsWith("BT_LE")) {
							parser = new BtLeParser();
						} else {
							parser = new GenericParser();
						}
					}
					break;

				case ConnectionMode.MESSAGE_CONNECTION_FAILED: // link lost
					// A failed or lost link triggers the retry logic only while running and either
					// always connected or not paused; a close during a pause just shows a message.
					if (running
							&& (app.settings.hrmAlwaysConnected || state != LoggerConstants.State.PAUSED))
						onConnectionLost();
					else {
						app.showResourceMessage(R.string.bt_closed,
								Toast.LENGTH_LONG);
					}
					break;

				case ConnectionMode.MESSAGE_CONNECTION_LOST: // connection cancelled
					if (running
							&& (app.settings.hrmAlwaysConnected || state != LoggerConstants.State.PAUSED))
						onConnectionLost();
					else					
						app.showResourceMessage(R.string.bt_closed,
								Toast.LENGTH_LONG);
					break;

				case ConnectionMode.MESSAGE_LEVEL: // signal strength
					int signal = msg.arg1;
					// Negative levels are ignored, so the last known value is kept.
					if ((signal > -1)) {
						signalStrength = signal;
					}
					break;

				default:
					break;
				}
			}
		};
	}

}
