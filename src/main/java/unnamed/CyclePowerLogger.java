/*
 * Connects to a cycling power sensor through a BLE client, decodes each packet into live values,
 * shows them on dashboard cells at most once a second, and adds fresh cadence and power to track
 * points. The handler from createHandler runs on the main looper: it sends reads to parsePacket
 * and lost or failed connections to onConnectionLost, which retries or stops the logger. start, or
 * restoreState through startSensor, must run before data flows, because they create the handler
 * and client and register for track points. stop unregisters and zeroes the running values. The
 * rollover count and the starting revolution count are saved in a bundle, so a restored session
 * resumes its distance.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;

/**
 * Logs the data coming from a Bluetooth cycling power sensor.
 */
public class CyclePowerLogger extends AbstractLogger implements PacketListener
{
	/**
	 * Shared dashboard model; every cell update below is skipped unless isVisible reports that
	 * cell's type as shown.
	 */
	public final DashboardModel sensorData = Aplicacion.instance.prefsHelper;
	/**
	 * Each cell holds a type, a value string, a decimals string and a unit; updateFields fills
	 * them and passes them to sensorData.
	 */
	public final DashboardCell cyclePowerField = new DashboardCell(DashboardFieldType.CYCLEPOWER);

	public final DashboardCell cycleTorqueField = new DashboardCell(DashboardFieldType.CYCLETORQUE);
	public final DashboardCell cycleMaxForceField = new DashboardCell(DashboardFieldType.CYCLEMAX_FORCE);
	public final DashboardCell cycleMinForceField = new DashboardCell( DashboardFieldType.CYCLEMIN_FORCE);
	public final DashboardCell cycleMaxTorqueField = new DashboardCell( DashboardFieldType.CYCLEMAX_TORQUE);
	public final DashboardCell cycleMinTorqueField = new DashboardCell( DashboardFieldType.CYCLEMIN_TORQUE);
	public final DashboardCell accumEnergyField = new DashboardCell( DashboardFieldType.CYCLEACCUM_ENERGY);
	public final DashboardCell speedField = new DashboardCell(DashboardFieldType.CSCVELO);
	public final DashboardCell distanceField = new DashboardCell(DashboardFieldType.CSCDIST);
	public final DashboardCell cadenceField = new DashboardCell(DashboardFieldType.CSCCADENCE);
	public final DashboardCell batteryField = new DashboardCell(DashboardFieldType.CSCBATTERY);
	public final DashboardCell cadenceT1Field=new DashboardCell(DashboardFieldType.CSCCADENCE_T1);
	public final DashboardCell cadenceT2Field=new DashboardCell(DashboardFieldType.CSCCADENCE_T2);
	/**
	 * Sliding averages of cadenceValue over two time windows, sized in loadPreferences and shown
	 * in the T1 and T2 cells.
	 */
	public SlidingAverage cadenceFilter1 =new SlidingAverage();
	public SlidingAverage cadenceFilter2 =new SlidingAverage();
	/**
	 * Created lazily on the first start or startSensor and reused afterwards; stop closes it but
	 * does not discard it.
	 */
	public ConnectionMode antClient;
	public Handler handler;
	public boolean running;
	/**
	 * Counts reconnect attempts made by retryConnect; only start and stop reset it to zero, so a
	 * successful reconnect does not clear it.
	 */
	public int reconnectCount;

	// Running/live values
	public int cadence;
	/**
	 * Bytes 5-6 divided by 32, read only when flag bit 0x04 is set.
	 */
	public float crankRpm;
	/**
	 * Unsigned 32-bit counter from bytes 7-10 and 16-bit timestamp from bytes 11-12.
	 */
	public long wheelRevs, wheelTime;
	public long lastCrankRevs, lastCrankTime;
	/**
	 * crankRollovers counts wraps of the 32-bit counter, and distance is measured from the count
	 * in lastCrankEvent. Both are saved and restored, and only restoreState or stop assigns
	 * lastCrankEvent.
	 */
	public long crankRollovers, lastCrankEvent;
	public boolean hasCrankData;
	
	/**
	 * 16-bit time from bytes 13-14 and 16-bit event count from bytes 15-16; the last pair is kept
	 * for differencing.
	 */
	public long crankEventTime, crankEventCount;
	public long lastCrankEventTime, lastCrankEventCount;
	public boolean hasCrankEvent;
	
	public int instantPower, maxTorqueRaw;
	public float maxForce, minForce;
	public int speedRaw, speedRollovers;
	public int maxTorque, minTorque;
	public int accumulatedEnergy;
	public float cadenceValue;
	public float power;
	/**
	 * Defaults to 2 and is replaced by the ant_rueda preference in loadPreferences.
	 */
	public float distance, wheelCircumference= 2;
	/**
	 * Time of the last dashboard refresh. parsePacket uses it to throttle refreshes, and onPacket
	 * uses it to decide whether values are fresh.
	 */
	public long lastDataTime;

	public static CyclePowerLogger instance;
	
	public static CyclePowerLogger getInstance() {
		if (instance == null) {
			synchronized (CyclePowerLogger.class) {
				if (instance == null)
					instance = new CyclePowerLogger();
			}
		}
		return instance;
	}

	/**
	 * Reached from restoreState on the UI thread. It connects at once only when running in the
	 * background; otherwise the PAUSED state makes onResume open the connection.
	 */
	private void startSensor() {
		if (handler == null)
			createHandler();
		app.services.register(this);
        running=true;
        app.settings.serviceActive=true;
        if (antClient==null)
            antClient =new BleConnection(app, handler, new BleProfiles.CyclingPowerProfile());
        if (app.settings.runInBackground)
            antClient.connect(app.settings.cycleLeAddress);
        TrackLogger.getInstance().addPointListener(this);
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }


	@Override
	public void loadPreferences() {
	    final SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
		// A stored string that is not a number makes parseFloat throw NumberFormatException.
		wheelCircumference= Float.parseFloat(prefs.getString("ant_rueda", "2"));
		// The preference is in minutes: the default 0.5 gives a window of 30000 ms, and cad_i2's
		// default of 1 gives 60000 ms.
		final long twindow =(long) (Double.parseDouble(prefs.getString("cad_i1", "0.5")) * 60000);
		final long twindow2 =(long) (Double.parseDouble(prefs.getString("cad_i2", "1")) * 60000);
		cadenceFilter1.restart(twindow);
		cadenceFilter2.restart(twindow2);
		speedField.unit = app.settings.speedUnitLabel;
		distanceField.unit= app.settings.distanceUnitLabel;
		batteryField .unit= "%";
		accumEnergyField.unit = "kJ";
		cycleTorqueField.unit = "Nm";
		cycleMaxForceField.unit = "N";
		cycleMinForceField.unit = "N";
		cycleMinTorqueField.unit = "Nm";
		cycleMaxTorqueField.unit = "Nm";
		cyclePowerField.unit = "W";
	}

	@Override
	public void onResume() {
		// Without background mode, the connection is opened here and closed in onPause; with it,
		// the connection stays open and only the state changes.
		if (state== LoggerConstants.State.PAUSED && !app.settings.runInBackground) {
            state= LoggerConstants.State.STARTED;
            if (antClient!=null)
                antClient.connect(app.settings.cycleLeAddress);
		} else
		    state= LoggerConstants.State.STARTED;
	}
	@Override
	public void onPause() {
		if (state== LoggerConstants.State.STARTED && !app.settings.runInBackground) {
            state= LoggerConstants.State.PAUSED;
            if (antClient!=null)
                antClient.stop();
		} else
            state= LoggerConstants.State.PAUSED;
        // The state is saved after every pause, so a restart can resume the session.
        saveState();
	}
    @Override
    public void stop() {
        super.stop();
		if (antClient!=null)
			antClient.stop();
        reconnectCount=0;
        app.settings.serviceActive=false;
        running = false;
        TrackLogger.getInstance().removePointListener(this);
        // Clearing hasCrankData and hasCrankEvent makes the first packet of the next session only
        // set a baseline instead of differencing against old counters.
        cadence = 0;
        crankRpm = 0.0f;
        wheelRevs = 0;
        wheelTime = 0;
        lastCrankRevs = 0;
        lastCrankTime = 0;
        crankRollovers = 0;
        lastCrankEvent = 0;
        hasCrankData = false;
        crankEventTime = 0;
        crankEventCount = 0;
        lastCrankEventTime = 0;
        lastCrankEventCount = 0;
        hasCrankEvent = false;
        instantPower = 0;
        maxTorqueRaw = 0;
        maxForce = 0.0f;
        minForce = 0.0f;
        speedRaw = 0;
        speedRollovers = 0;
        maxTorque = 0;
        minTorque = 0;
        accumulatedEnergy = 0;
        power = 0.0f;
        distance = 0.0f;
        cadenceValue = 0.0f;
        lastDataTime = 0;
        saveState();
    }

	@Override
	public void onDestroy() {}

	@Override
	public void onPacket(Packet packet, PacketMeta m) {
		// Values are added only when positive and refreshed within the last 8 seconds, so a silent
		// sensor stops feeding points. Cadence goes to slot 1 and the cadence list; power goes to
		// slot 3 and the speed list.
		final long now = System.currentTimeMillis();
		if (cadenceValue > 0f && now - lastDataTime < 8000) {
            m.setValue(1,cadenceValue);
            packet.cadence.add(cadenceValue);
        }
		if (power > 0f && now - lastDataTime < 8000) {
            m.setValue(3,power);
            packet.speed.add(power);
        }

	}

	@Override
	public void saveState(){
		// Bundle keys: activo, contador for crankRollovers and vueltas for lastCrankEvent. Outside
		// CREATED, activo is always true.
		if (state != LoggerConstants.State.CREATED) {
			Bundle b = new Bundle();
            b.putBoolean("activo", state != LoggerConstants.State.CREATED);
            b.putLong("contador", crankRollovers);
            b.putLong("vueltas", lastCrankEvent);
			StateStore.put(b,"ESTADO_CyclePowerLogger");
		}
		else
			StateStore.remove("ESTADO_CyclePowerLogger");
	}

	@Override
	public void restoreState(boolean discard) {
		// With discard set, the saved session is dropped instead of resumed.
		if (discard) {
			StateStore.remove("ESTADO_CyclePowerLogger");
		}
		else {
			final Bundle b = StateStore.get("ESTADO_CyclePowerLogger",null);
			// A session is restored only when a bundle exists and it is flagged active.
			if (b != null && b.getBoolean("activo", false)) {
                crankRollovers = b.getLong("contador");
                lastCrankEvent = b.getLong("vueltas");
                loadPreferences();
                app.runOnUiThread(this::startSensor);
			}
		}
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.CYCLE_POWER;
	}

	@Override
	public void start(Object... params) {
		super.start(params);
		if (handler == null)
			createHandler();
        reconnectCount=0;
        running =true;
        app.settings.serviceActive=true;
        if (antClient==null)
            antClient =new BleConnection(app, handler, new BleProfiles.CyclingPowerProfile());
        // The connect call is skipped when the client already reports STATE_CONNECTED.
        if (antClient.getState() != ConnectionMode.STATE_CONNECTED)
            antClient.connect(app.settings.cycleLeAddress);
        TrackLogger.getInstance().addPointListener(this);
        saveState();
	}

    /**
     * Flags sit little-endian in bytes 0-1. Each optional block is read at a fixed offset and only
     * when its flag bit is set and the array is long enough, so a packet with a later bit but a
     * short array skips that block.
     */
    public final void parsePacket(final byte[] rawData) {
		if (rawData.length < 2)
			return;
		final int offset = 0;
		int flags = ((rawData[offset + 1]) << 8) | (rawData[offset] & 0xFF);

		if (rawData.length < 4)
			return;
		// A signed 16-bit value from bytes 2-3, read whenever at least 4 bytes arrive, whatever
		// the flags.
		cadence = (rawData[offset + 3] << 8) | (rawData[offset + 2] & 0xFF);
		if (rawData.length >= 7 && (flags & 0x04) > 0)
			crankRpm = ((rawData[offset + 6] & 0xFF) << 8 | (rawData[offset + 5] & 0xFF)) / 32.0f;

		if (rawData.length >= 13 && (flags & 0x10) > 0) {
			wheelRevs = (rawData[offset + 10] & 0xFF) << 24;
			wheelRevs |= ((rawData[offset + 9] & 0xFF) << 16);
			wheelRevs |= ((rawData[offset + 8] & 0xFF) << 8);
			wheelRevs |= (long) (rawData[offset + 7] & 0xFF);

			wheelTime = (rawData[offset + 12] & 0xFF) << 8;
			wheelTime |= (long) (rawData[offset + 11] & 0xFF);

			// The first wheel block only stores a baseline; power and distance need two samples.
			if (hasCrankData) {
				long revDiff = (wheelRevs - lastCrankRevs);
				// Counter wrap: for example, last 4294967290 and now 5 gives -4294967285, plus
				// 4294967295 gives 10, and crankRollovers becomes 1.
				if (revDiff < 0) {
					revDiff += 4294967295L;
					crankRollovers++;
				}
				long timeDiff = (wheelTime - lastCrankTime);
				// Timestamp wrap: last 65000 and now 500 gives -64500, plus 65536 gives 1036.
				if (timeDiff < 0) {
					timeDiff += 65536L;
				}

				// A zero time difference leaves power and distance unchanged, so nothing divides
				// by zero.
				if (timeDiff > 0) {
					// For example, revDiff 2, circumference 2 and timeDiff 2048 give 2 * 2 * 2048
					// / 2048 = 4.
					power = (revDiff * wheelCircumference * 2048.0f) / timeDiff;
					// For example, wheelRevs 150, lastCrankEvent 100, no rollovers and
					// circumference 2 give distance 100.
					distance= wheelCircumference * (wheelRevs - lastCrankEvent + (crankRollovers * 4294967295L));
				}

				lastCrankRevs = wheelRevs;
				lastCrankTime = wheelTime;
			} else {
				lastCrankRevs = wheelRevs;
				lastCrankTime = wheelTime;
				hasCrankData = true;
			}
		}

		if (rawData.length >= 17 && (flags & 0x20) > 0) {
			crankEventTime = (rawData[offset + 14] & 0xFF) << 8;
			crankEventTime |= (long) (rawData[offset + 13] & 0xFF);
			crankEventCount = (rawData[offset + 16] & 0xFF) << 8;
			crankEventCount |= (long) (rawData[offset + 15] & 0xFF);

			if (hasCrankEvent) {
				long timeDiff = (crankEventTime - lastCrankEventTime);
				if (timeDiff < 0) {
					timeDiff += 65536;
				}
				long eventDiff = (crankEventCount - lastCrankEventCount);
				if (eventDiff < 0) {
					eventDiff += 65536;
				}
				// A zero event difference keeps the old cadenceValue and adds nothing to the
				// filters.
				if (eventDiff > 0) {
					// For example, timeDiff 1 and eventDiff 1024 give 1 * 60 * 1024 / 1024 = 60.
					cadenceValue = (timeDiff * 60 * 1024.0f) / eventDiff;
					final long rightNow = System.currentTimeMillis();
					// Both filters get the same sample, stamped with wall-clock time rather than
					// sensor time.
					cadenceFilter1.add(rightNow, cadenceValue);
					cadenceFilter2.add(rightNow, cadenceValue);
				}
				lastCrankEventCount = crankEventCount;
				lastCrankEventTime = crankEventTime;
			} else {
				lastCrankEventCount = crankEventCount;
				lastCrankEventTime = crankEventTime;
				hasCrankEvent = true;
			}
		}

		if (rawData.length >= 21 && (flags & 0x40) > 0) {
			instantPower = (rawData[offset + 18] & 0xFF) << 8 | (rawData[offset + 17] & 0xFF);
			maxTorqueRaw = (rawData[offset + 20] & 0xFF) << 8 | (rawData[offset + 19] & 0xFF);
		}

		if (rawData.length >= 25 && (flags & 0x80) > 0) {
			maxForce = ((rawData[offset + 22] & 0xFF) << 8 | (rawData[offset + 21] & 0xFF)) / 32.0f;
			minForce = ((rawData[offset + 24] & 0xFF) << 8 | (rawData[offset + 23] & 0xFF)) / 32.0f;
		}

		if (rawData.length >= 28 && (flags & 0x100) > 0) {
			int tmp = ((rawData[offset + 27] & 0xFF) << 16) | ((rawData[offset + 26] & 0xFF) << 8)
					| (rawData[offset + 25] & 0xFF);
			// The 24-bit value is split into its low 12 bits and the rest: 0x012345 gives speedRaw
			// 0x345 (837) and speedRollovers 0x12 (18).
			speedRaw = tmp & 0xFFF;
			speedRollovers = (tmp & 0xFFFFF000) >> 12;
		}

		if (rawData.length >= 30 && (flags & 0x200) > 0) {
			maxTorque = (rawData[offset + 29] & 0xFF) << 8 | (rawData[offset + 28] & 0xFF);
		}

		if (rawData.length >= 32 && (flags & 0x400) > 0) {
			minTorque = (rawData[offset + 31] & 0xFF) << 8 | (rawData[offset + 30] & 0xFF);
		}

		if (rawData.length >= 34 && (flags & 0x800) > 0) {
			accumulatedEnergy = ((rawData[offset + 33] & 0xFF) << 8) | (rawData[offset + 32] & 0xFF);
		}

		// refresh the dashboard at most once per second
		long now = System.currentTimeMillis();
		// Values decoded above stay stored even when this refresh is skipped, so the next refresh
		// shows the latest packet.
		if (now - lastDataTime < 1000L)
			return;

		lastDataTime = now;
		updateFields();
	}
	
	/**
	 * While running, fills each visible cell from the current values; when not running, sets the
	 * cells to -- without pushing them to the model.
	 */
	public final void updateFields() {
		if (running) {
			if (sensorData.isVisible(speedField.type)) {
				double speed;
				// The speed cell takes power through the speed converter. A factor above 10 shows
				// the fraction in sixtieths (5.5 shows as 5:30); otherwise it shows hundredths
				// (5.5 shows as 5.50).
				speed = app.settings.speedConverter.convert(power);
				speedField.value = String.valueOf((int) speed);
				if (app.settings.speedConverter.getFactor() > 10) {
                    speedField.decimals = String.format(":%02d", (int) ((speed - (int) speed) * 60));
                } else {
                    speedField.decimals = String.format(".%02d", (int) ((speed - (int) speed) * 100));
                }

				sensorData.update(speedField);
			}

			if (sensorData.isVisible(distanceField.type)) {
				double dist = distance * app.settings.distanceFactor;
				distanceField.value = String.valueOf((int) dist);
				// Math.abs keeps the two-digit part non-negative when the value is negative.
				distanceField.decimals = String.format(".%02d", Math.abs((int) ((dist - (int) dist) * 100)));
				sensorData.update(distanceField);
			}

			if (sensorData.isVisible(cadenceField.type)) {
				cadenceField.value = String.valueOf((int) cadenceValue);
				cadenceField.decimals = String.format(".%02d", (int) ((cadenceValue - (int) cadenceValue) * 100));
				sensorData.update(cadenceField);
			}

			// The power cell shows the raw value from bytes 2-3.
			if (sensorData.isVisible(cyclePowerField.type)) {
				cyclePowerField.value = String.valueOf(cadence);
				sensorData.update(cyclePowerField);
			}

			if (sensorData.isVisible(accumEnergyField.type)) {
				accumEnergyField.value = String.valueOf(accumulatedEnergy);
				sensorData.update(accumEnergyField);
			}

			if (sensorData.isVisible(cycleTorqueField.type)) {
				cycleTorqueField.value = String.valueOf((int) crankRpm);
				cycleTorqueField.decimals = String.format(".%02d", (int) ((crankRpm - (int) crankRpm) * 100));
				sensorData.update(cycleTorqueField);
			}

			// The four force and torque cells show, in order, instantPower, maxTorqueRaw, maxForce
			// and minForce.
			if (sensorData.isVisible(cycleMaxForceField.type)) {
				cycleMaxForceField.value = String.valueOf(instantPower);

				sensorData.update(cycleMaxForceField);

			}

			if (sensorData.isVisible(cycleMinForceField.type)) {
				cycleMinForceField.value = String.valueOf(maxTorqueRaw);

				sensorData.update(cycleMinForceField);
			}

			if (sensorData.isVisible(cycleMaxTorqueField.type)) {
				cycleMaxTorqueField.value = String.valueOf((int) maxForce);
				cycleMaxTorqueField.decimals = String.format(".%02d", (int) ((maxForce - (int) maxForce) * 100));

				sensorData.update(cycleMaxTorqueField);
			}

			if (sensorData.isVisible(cycleMinTorqueField.type)) {
				cycleMinTorqueField.value = String.valueOf((int) minForce);
				cycleMinTorqueField.decimals = String.format(".%02d", (int) ((minForce - (int) minForce) * 100));

				sensorData.update(cycleMinTorqueField);
			}
			if (sensorData.isVisible(cadenceT1Field.type)) {
				cadenceT1Field.value = String.valueOf((int) cadenceFilter1.getAverage());
				sensorData.update(cadenceT1Field);
			}
			if (sensorData.isVisible(cadenceT2Field.type)) {
				cadenceT2Field.value = String.valueOf((int) cadenceFilter2.getAverage());
				sensorData.update(cadenceT2Field);
			}

		} else {
			// The battery cell is left as it was.
			speedField.value = "--";
			speedField.decimals = "";
			distanceField.value = "--";
			distanceField.decimals = "";
			cadenceField.value = "--";
			cadenceField.decimals = "";
			cyclePowerField.value = "--";
			accumEnergyField.value = "--";
			cycleTorqueField.value = "--";
			cycleTorqueField.decimals = "";
			cycleMaxForceField.value = "--";
			cycleMinForceField.value = "--";
			cycleMaxTorqueField.value = "--";
			cycleMinTorqueField.value = "--";
			cycleMaxTorqueField.decimals = "";
			cycleMinTorqueField.decimals = "";
			cadenceT1Field.value = "--";
			cadenceT2Field.value = "--";
		}
	}


	public final void createHandler() {
		// Bound to the main looper, so parsing and cell updates run on the main thread.
		handler = new Handler(app.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// device connected
					case ConnectionMode.MESSAGE_STATE_CHANGE:
						if (msg.arg1 == ConnectionMode.STATE_CONNECTED) {
                            if (running)
                                app.showResourceMessage(R.string.connected_to_bt, Toast.LENGTH_LONG);
                        }
                        break;
					// data packet
					case ConnectionMode.MESSAGE_READ:
						CyclePowerLogger.this.parsePacket((byte[]) msg.obj);
						break;
					// connection closed or lost
					case ConnectionMode.MESSAGE_CONNECTION_FAILED:
					case ConnectionMode.MESSAGE_CONNECTION_LOST:
						// Only a running logger that is in background mode, or not paused, starts
						// the loss handling; otherwise the user only sees a closed message.
						if (running && (app.settings.runInBackground || state != LoggerConstants.State.PAUSED))
							CyclePowerLogger.this.onConnectionLost();
                        else
                            app.showResourceMessage(R.string.bt_closed, Toast.LENGTH_LONG);
                        break;
					// battery level
					case ConnectionMode.MESSAGE_LEVEL:
						// A negative level is ignored.
						if (msg.arg1>-1 && sensorData.isVisible(batteryField.type)) {
                            batteryField.value = String.valueOf(msg.arg1);
                            sensorData.update(batteryField);
                        }
                        break;
				}
			}
		};
	}

	public final void onConnectionLost() {
		AlarmHelper.play(app.settings.ringtone);
        app.showResourceMessage(R.string.bt_con_lost_plus, Toast.LENGTH_LONG);
		if (handler != null) {
            // A retry is posted 20 seconds later while fewer than two attempts have been counted;
            // after that, the logger stops and posts a service event.
            if (app.settings.autoReconnect && reconnectCount < 2)
                handler.postDelayed(this::retryConnect, 20000);
            else {
                stop();
                app.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
            }
        }
	}

	private void retryConnect() {
		// The retry is dropped if the logger stopped meanwhile or the client already reports
		// STATE_CONNECTED.
		if (running && this.antClient.getState()!=ConnectionMode.STATE_CONNECTED) {
            // Counted only when a connect is actually attempted.
            reconnectCount++;
            this.antClient.connect(app.settings.cycleLeAddress);
        }
	}
}
