package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ActionBarHelper;
import unnamed.AlarmHelper;
import unnamed.Compass;
import unnamed.PreferenceProfiles;
import unnamed.ServiceEvent;
import unnamed.TimeFormat;
import unnamed.Toast2;
import unnamed.TrackLogger;

// SOS and intruder alarm
public class ActivitySOS extends MiSherlockFragmentActivity implements Compass.OrientationListener {
	public boolean useSensors;

	// Compass reference values (sensors)
	public boolean baselineSet; // true when reference set
	public float referencePitch, referenceAzimuth, referenceRoll; // reference values
	public long stillSinceMillis; // time since the device is still
	public boolean onlyCoordinates; // send a map link instead of the descriptive text
	public boolean countdownActive;

	public final HashMap<String, Boolean> sentByPhone = new HashMap<>();
	public String smsMessage;

	public int attempts; // SMS attempts so far
	public long successTime; // time of the confirmed SMS send
	public TextView statusText; // status message
	public long chronoBase; // reference time
	public int gpsMode; // GPS mode before alarm
	public long timeoutMillis; // countdown length

	// Attach sensors if enabled
	public final void resumeSensors() {
		if (useSensors && successTime == 0 && !pausedOnOldApi) {
			baselineSet = false;
			stillSinceMillis = 0;
			Compass.getInstance().addListener(this);
		}
	}

	// Release sensors
	public final void pauseSensors() {
		baselineSet = false;
		stillSinceMillis = 0;
		Compass.getInstance().removeListener(this);
	}

	// Clears the lock screen and keep-awake flags
	public final void clearWindowFlags() {
		Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public final void enterAlarmMode() {
		// Enable SOS activity
		Aplicacion.instance.settings.sosOn = true;

		// Show over the keyguard and keep the screen on
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Prepare for countdown if no success yet
		if (successTime > 0) {
			statusText.setText(getString(R.string.sos_warning_alarm3) + "\n"
					+ getString(R.string.sos_warning_trk_off));
			findViewById(R.id.bt_cancel).setVisibility(View.GONE);
			findViewById(R.id.bt_disable).setVisibility(View.GONE);
		} else
			startCountdown();

		saveState();
	}

	public final boolean hasPendingPhones() {
		for (boolean sent: sentByPhone.values())
			if (!sent)
				return true;
		return false;
	}

	// Dispose the broadcast receiver
	@Override
	public void onDestroy() {
		Chronometer cron = (Chronometer) findViewById(R.id.chronometer1);
		cron.stop();
		unregisterReceiver(smsSentReceiver);
		super.onDestroy();
	}

	// Load state and default settings
	public final void loadState() {
		baselineSet = false;
		stillSinceMillis = 0;
		chronoBase = 0; // timestamp for counting period
		timeoutMillis = 20000; // initial countdown

		// Retrieves phone numbers from preferences
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		String phones = prefs.getString("sos_phones", "");
		String savedPhones = prefs.getString("saved_sos_phones", null);
		String savedPending = prefs.getString("saved_pending_sos_phones", null);

		// Phones being retrieved
		HashMap<String, Boolean> saved = new HashMap<>();
		if (savedPhones != null && savedPending != null) { // Retrieves sent/unsent by phone
			String[] tel = savedPhones.split(",");
			String[] sta = savedPending.split(",");
			for (int i = 0; i < tel.length && i < sta.length; i++)
				saved.put(tel[i].trim(), "1".equals(sta[i]));
		}

		// Generate list of phones to send
		String[] phoneNums = phones.split(",");
		for (String number: phoneNums) {
			number = number.trim();
			if (number.isEmpty())
				continue;
			Boolean sent = saved.get(number);
			if (sent == null)
				sent = false;
			sentByPhone.put(number, sent);
		}

		// Associate broadcast listeners to SMS confirmation
		IntentFilter smsrt = new IntentFilter();
		for (String number : sentByPhone.keySet())
			smsrt.addAction("SMS_SENT"+ number);
		registerReceiver(smsSentReceiver, smsrt);

		// Alarm settings, for new alarm activation
		smsMessage = prefs.getString("sos_msgs", getString(R.string.sos_msg2));
		useSensors = prefs.getBoolean("sos_sensors", false);
		onlyCoordinates = prefs.getBoolean("sos_only_coords", true);

		// State if activity resume
		if (Aplicacion.instance.settings.sosOn) {
			// Restore counting period according to attempts
			attempts = prefs.getInt("sos_intentos", 0);
			successTime = prefs.getLong("sos_success", 0);

			// Multiply by 2 each attempt
			for (int i = 0; i < attempts; i++)
				timeoutMillis *= 2;

			// Restore previous gpsMode to leave menu in proper state
			gpsMode = prefs.getInt("sos_gps_stat", Aplicacion.instance.settings.gpsState);
		}
	}

	// Stores state in preferences
	public final void saveState() {
		StringBuilder savePhones = new StringBuilder();
		StringBuilder savePending = new StringBuilder();
		for (Map.Entry<String, Boolean> phone: sentByPhone.entrySet()) {
			savePhones.append(phone.getKey()).append(",");
			savePending.append(phone.getValue() ? "1" : "0").append(",");
		}
		// trim last commas if present
		if (savePhones.length() > 0)
			savePhones.deleteCharAt(savePhones.length()-1);
		if (savePending.length() > 0)
			savePending.deleteCharAt(savePending.length()-1);
		PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString("saved_sos_phones", savePhones.toString())
				.putString("saved_pending_sos_phones", savePending.toString())
				.putLong("sos_success", successTime)
				.putInt("sos_intentos", attempts)
				.putBoolean("isSOSon", Aplicacion.instance.settings.sosOn)
				.putInt("sos_gps_stat", gpsMode)
				.commit();
	}

	@Override
	@SuppressLint("MissingSuperCall")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithStoredTheme(savedInstanceState, R.style.ThemeAndroidDevelopers);

		setContentView(R.layout.main_sos);
		resetActionBar();
		ActionBarHelper.lockOrientation(this);

		((Button) findViewById(R.id.bt_cancel)).setOnClickListener(v -> onCancelClick(v));
		((Button) findViewById(R.id.bt_disable)).setOnClickListener(v -> onDisableClick(v));
		statusText = (TextView) findViewById(R.id.tv_msg);
		statusText.setText(getString(R.string.sos_warning_alarm00, "45"));

		gpsMode = Aplicacion.instance.settings.gpsState; // Initialize to proper value even if countdown not yet active
		loadState();
		enterAlarmMode();
	}

	// Disables the SOS alarm
	private void onDisableClick(View v) {
		TrackLogger.getInstance().stopSosAlarm();
		stopSos();
	}

	// Back is blocked while counting down, and ends the alarm otherwise; other keys leave it on
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && countdownActive) {
			Toast2.makeText(getApplicationContext(), R.string.disable_counter, Toast.LENGTH_LONG).show();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			stopSos();
		return super.onKeyDown(keyCode, event);
	}

	private void onCancelClick(View v) {
		stopSos();
	}

	// End SOS activation
	public final void stopSos() {
		Chronometer cron = (Chronometer) findViewById(R.id.chronometer1);
		cron.stop();

		// Mark all phones as pending again
		for (Map.Entry<String, Boolean> entry : sentByPhone.entrySet())
			entry.setValue(false);
		countdownActive = false;
		Aplicacion.instance.settings.sosOn = false;

		attempts = 0;
		successTime = 0; // Next activation of the activity is fresh, not a resume
		pauseSensors(); // Release sensors

		saveState(); // Stores state in preferences

		clearWindowFlags(); // Let screen sleep
		TrackLogger.getInstance().setGpsMode(gpsMode); // Restore previous value
		finish();
	}

	@Override
	public void onPause() {
		pauseSensors(); // Release sensors
		super.onPause();
	}

	@Override
	public void onResume() {
		resumeSensors();
		super.onResume();
	}

	@Override
	public void onOrientation(float azimuth, float pitch, float roll, float[] i) {
		if (baselineSet) { // Baseline already set
			float deltaAz = Math.abs(i[0] - referenceAzimuth);
			if (deltaAz > 180)
				deltaAz = (i[0] > referenceAzimuth) ? referenceAzimuth+360-i[0] : i[0]+360-referenceAzimuth; // Crossing boundary
			float deltaPi = Math.abs(i[1] - referencePitch);
			if (deltaPi > 180)
				deltaPi = (i[1] > referencePitch) ? referencePitch+360-i[1] : i[1]+360-referencePitch; // Crossing boundary
			float deltaRo = Math.abs(i[2] - referenceRoll);
			if (deltaRo > 180)
				deltaRo = (i[2] > referenceRoll) ? referenceRoll+360-i[2] : i[2]+360-referenceRoll; // Crossing boundary

			// Stop the alarm if the device is moved too much
			final int MOV = 40;
			if (deltaAz > MOV || deltaPi > MOV || deltaRo > MOV)
				stopSos();

		} else if (stillSinceMillis > 0) { // Verifies device stillness during 4 seconds
			if (System.currentTimeMillis() - stillSinceMillis > 4000) { // No movements during 4 seconds, set baseline
				stillSinceMillis = 0;
				baselineSet = true;
				referencePitch = i[1];
				referenceAzimuth = i[0];
				referenceRoll = i[2];
			}
		} else // Start still timer
			stillSinceMillis = System.currentTimeMillis();
	}

	// Sends the alarm SMS with the last known position
	public final void sendSms() {
		attempts++;
		pauseSensors(); // Detach if enabled

		if (!useSensors)
			AlarmHelper.playAlarm();
		AlarmHelper.alert(null, true);

		// Sends SMS, last known position
		final Location thisLocation = TrackLogger.getInstance().getCurrentLocation();
		if (thisLocation != null) {
			SmsManager smsman = SmsManager.getDefault();
			String textExtra;
			if (onlyCoordinates) // map link
				textExtra = " https://maps.google.com/maps?q="+String.format(Locale.US, "%.6f", thisLocation.getLatitude())+","+String.format(Locale.US, "%.6f", thisLocation.getLongitude());
			else // text with coordinates
				textExtra = " "+this.getString(R.string.coord_sos,String.format(Locale.US, "%.6f", thisLocation.getLatitude()), String.format(Locale.US, "%.6f", thisLocation.getLongitude()));

			String msg = smsMessage + textExtra;
			ArrayList<String> parts = smsman.divideMessage(msg);

			// Any phone not notified?
			if (sentByPhone.size() > 0) {
				for (Map.Entry<String, Boolean> entry : sentByPhone.entrySet()) {
					String phone = entry.getKey();
					if (!entry.getValue()) { // No confirmation received
						Intent sentIntent = new Intent("SMS_SENT" + phone);
						sentIntent.putExtra("smsNumber", phone);
						PendingIntent sentPIr = PendingIntent.getBroadcast(this, 0, sentIntent, 0); // One receiver per phone
						ArrayList<PendingIntent> sentPI = new ArrayList<>(parts.size());
						for (String part : parts)
							sentPI.add(sentPIr);
						smsman.sendMultipartTextMessage(phone, null, parts, sentPI, null); // for each phone
					}
				}
			}
		}
		saveState(); // Stores state in preferences
	}

	// Start countdown, with automatic resendings
	public final void startCountdown() {
		if (attempts < 3) {
			if (!useSensors)
				AlarmHelper.playAlarm();
			AlarmHelper.alert(null, true);
		} else
			if (Aplicacion.instance.settings.gpsState != 3) {
				TrackLogger.getInstance().setGpsMode(3);
				clearWindowFlags(); // Allow sleep
			}
		timeoutMillis *= 2; // Maxima espera duplicada
		resumeSensors();

		Chronometer cron = (Chronometer) findViewById(R.id.chronometer1);
		cron.stop();

		findViewById(R.id.bt_cancel).setEnabled(true);
		findViewById(R.id.bt_disable).setEnabled(true);
		cron.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			public long nextBeep = 5000;

			@Override
			public void onChronometerTick(Chronometer c) {
				long waitMillis = SystemClock.elapsedRealtime() - chronoBase;
				if (waitMillis >= timeoutMillis) { // Countdown over: send the SMS
					countdownActive = false;
					c.stop(); // evita parpadeos posteriores
					c.setVisibility(View.GONE); // No hay tiempo
					statusText.setText(R.string.sos_warning_alarm2);
					findViewById(R.id.bt_cancel).setEnabled(false);
					findViewById(R.id.bt_disable).setEnabled(false);
					sendSms();
				} else {
					View v = findViewById(R.id.main);
					long parpadeo = waitMillis / 1000 % 2; // parpadeo simple de la pantalla = Int Division
					v.setBackgroundColor(getResources().getColor(parpadeo == 1 ? R.color.gray_d : R.color.gray_r));
					if (waitMillis > nextBeep) {
						if (attempts < 3) {
							if (!useSensors)
								AlarmHelper.playTick();
							AlarmHelper.alert(null, true);
						}
						nextBeep += 5000;
					}

					long s = (timeoutMillis - waitMillis) / 1000;
					long m = s / 60;
					s -= m * 60;
					String stimeout;
					if (m / 60 > 0)
						stimeout = TimeFormat.formatLong(m * 60 + s);
					else
						stimeout = TimeFormat.formatShort(m * 60 + s);
					statusText.setText(getString(R.string.sos_warning_alarm00, stimeout));
				}
			}
		});
		// Inicia la cuenta atras
		countdownActive = true;
		chronoBase = SystemClock.elapsedRealtime();
		cron.setBase(chronoBase);
		cron.start();
	}

	// Receives the SMS sent confirmations
	public final BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK: // SMS sent
					Toast2.makeText(getBaseContext(), "SMS sent", Toast.LENGTH_SHORT).show();

					// Mark the phone as sent so it is not sent again
					if (!isFinishing()) {
						if (intent != null) {
							String phoneNumber = intent.getExtras().getString("smsNumber");
							if (phoneNumber != null) {
								String prefixedNumber = "+" + phoneNumber;
								if (sentByPhone.containsKey(phoneNumber))
									sentByPhone.put(phoneNumber, true);
								else if (sentByPhone.containsKey(prefixedNumber))
									sentByPhone.put(prefixedNumber, true);
							}
						}
						// All phones confirmed
						if (!hasPendingPhones()) {
							findViewById(R.id.bt_cancel).setVisibility(View.GONE);
							findViewById(R.id.bt_disable).setVisibility(View.GONE);
							statusText.setText(getString(R.string.sos_warning_alarm3)+"\n"+getString(R.string.sos_warning_trk_off));
							successTime = System.currentTimeMillis(); // timestamp of last success
							clearWindowFlags(); // Let screen sleep
							TrackLogger.getInstance().stopLogging(0, null, true); // stop tracklogger
							Aplicacion.instance.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.SERVICIO));
						} else
							statusText.setText(R.string.sos_warning_alarm3);
					}
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					if (!ActivitySOS.this.isFinishing()) {
						String phoneNumber = null;
						if (intent != null)
							phoneNumber = intent.getExtras().getString("smsNumber");
						Toast2.makeText(getBaseContext(), "SMS error: "+getResultCode()+" -> "+(phoneNumber==null?"":phoneNumber), Toast.LENGTH_LONG).show();
						startCountdown();
					}
					break;
			}
			saveState(); // Stores state in preferences in all cases
		}
	};
}
