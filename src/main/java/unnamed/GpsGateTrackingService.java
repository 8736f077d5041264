/*
 * Sends live position reports to a remote tracking server over HTTP. loadPreferences builds a
 * request prefix from the profile's URL and id, and sets a send interval. prepareTracking wraps
 * that prefix in a GpsGateMessageSender. Its accept call formats one point as a query command,
 * performs a GET and reports success when a reply line holds "$FRRET". Whether the service was
 * active is kept in StateStore under its name, and restoreState restarts it through startService
 * on the UI thread.
 */
package unnamed;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GpsGateTrackingService extends LiveTrackOverlay {
	/**
	 * Created lazily: getInstance checks it once outside the class lock and again inside, so
	 * concurrent first calls construct only one object.
	 */
	public static LiveTrackOverlay instance = null;

	public GpsGateTrackingService() {
		priority = 900;
		name = "ESTADO_GpsGateLiveTrackingService";
	}

	public static AbstractLogger getInstance() {
		if (instance == null) {
			synchronized (GpsGateTrackingService.class) {
				if (instance == null) {
					instance = new GpsGateTrackingService();
				}
			}
		}
		return instance;
	}

	private void startService() {
		app.services.register(this);
		if (app.settings.workerEnabled) startWorker();
		// Setting PAUSED rather than CREATED makes the following saveState store the active flag,
		// so a later restoreState restarts the service.
		state = LoggerConstants.State.PAUSED;
		saveState();
		publishState();
	}

	@Override
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
		String id = prefs.getString("gpsgate_imei", "");
		label = prefs.getString("gpsgate_url", "https://online.showGpsGateOptions.com:8008/GpsGate/");
		if (label.endsWith("?")) {
			label += "cmd=$FRCMD," + id +",";
		} else {
			label += "?cmd=$FRCMD," + id +",";
		}
		// The delay is read in seconds and stored in milliseconds, and parseLong throws on a
		// non-numeric value. For example "5" gives 5000, which the floor below raises to 15000.
		interval = Long.parseLong(prefs.getString("gpsgate_delay", "60")) * 1000;
		// Never send more often than every 15 seconds
		if (interval < 15000L) {
			interval = 15000L;
		}
	}

	@Override
	public void saveState() {
		if (state != LoggerConstants.State.CREATED) {
			Bundle data = new Bundle();
			// This is always true here, because the branch runs only when the state is not
			// CREATED.
			data.putBoolean("activo", state != LoggerConstants.State.CREATED);
			StateStore.put(data, name);
		} else {
			StateStore.remove(name);
		}
	}

	@Override
	public void restoreState(boolean discard) {
		if (discard) {
			StateStore.remove(name);
		} else {
			// With discard false, a service saved as active is reloaded and restarted on the main
			// thread.
			Bundle bundle = StateStore.get(name, null);
			boolean state = false;
			if (bundle != null) state = bundle.getBoolean("activo", false);
			if (bundle != null && state) {
					loadPreferences();
					app.runOnUiThread(this::startService);
			}
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.GPSGATETRACKING;
	}

	@Override
	public void prepareTracking() {
		// This uses the label built by loadPreferences, so preferences must be loaded before
		// tracking is prepared.
		filter = new GpsGateMessageSender(label);
	}

	@Override
	public void startUpdates() {
		app.settings.gpsGateEnabled = true;
	}

	@Override
	public void stopUpdates() {
		app.settings.gpsGateEnabled = false;
	}

	public class GpsGateMessageSender implements LiveTrackOverlay.PointFilter {
		public final SimpleDateFormat mInputDateFormat = new SimpleDateFormat("ddMMyy,HHmmss.SSS", Locale.US);
		/**
		 * Appended to the request prefix: the NMEA coordinates, altitude, speed, bearing, the date
		 * and time fields, and a trailing 1.
		 */
		public final String messageFormat = "%s_SendMessage,,%s,%.1f,%.2f,%.1f,%s,1";
		public final String deviceId;

		public GpsGateMessageSender(String id) {
			deviceId = id;
		}

		@Override
		public boolean accept(TrackPoint2 point) {
			CloseableHttpClient mHttp = null;
			CloseableHttpResponse urlResponse = null;
			BufferedReader in = null;
			boolean result = false;
			try {

				// Altitude, speed and bearing come from the logger's current fix, while
				// coordinates and time come from the point. With no fix, no request is sent and
				// false is returned.
				Location location = TrackLogger.getInstance().getCurrentLocation();

				if (location != null) {
					// Locale.ENGLISH keeps a dot as the decimal separator so the comma-separated
					// fields stay distinct. Speed is scaled by 1.943844, so 10 prints as 19.44.
					String msg = String.format(Locale.ENGLISH, messageFormat,
							deviceId,
							CoordinateFormatter.formatNmea(point.latitude, point.longitude),
							location.getAltitude(),
							location.getSpeed() * 1.943844f,
							location.getBearing(),
							mInputDateFormat.format(new Date(point.time)));


					mHttp = HttpClientFactory.create(msg, null, 6000);
					urlResponse = mHttp.execute(new HttpGet(msg));
					in = new BufferedReader(new InputStreamReader(urlResponse.getEntity().getContent()));

					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						// Only a reply line containing "$FRRET" makes the point accepted, and any
						// exception thrown on the way yields false.
						if (inputLine.contains("$FRRET")) {
							result = true;
							break;
						}
					}
					in.close();
				}
				return result;
			} catch (Exception e) {
				return result;
			} finally {
				if (mHttp != null) try {mHttp.close();} catch (Exception e) {};
				if (urlResponse != null) try{urlResponse.close();} catch (Exception e) {};
				if (in != null) try {in.close();} catch (Exception e) {};
			}
		}
	}
}
