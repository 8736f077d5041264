/*
 * Lazily created singleton logger that sends live positions to GPSies. loadPreferences reads the
 * user, pin and send interval from the current profile, and prepareTracking installs a
 * GpsiesSender. That sender performs an HTTP GET for each point and reports success only on a 200
 * reply whose JSON has success true. Whether tracking is active is kept in StateStore under name,
 * and restoreState restarts tracking on the UI thread when the saved flag is set.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

/**
 * Servicio para enviar la posicion a GPSies live tracking.
 */
public class GpsiesTrackingService extends LiveTrackOverlay {
    public static LiveTrackOverlay instance = null;
    public String pin, user;
    public String urlTemplate = "https://www.gpsies.com/liveTracking.do?username={use}&pin={pin}&latitude={lat}&longitude={lon}&requestTimestamp={rtm}&ele={ele}&locationTimestamp={ltm}";

    public GpsiesTrackingService() {
        priority = 950;
        name = "ESTADO_GpsiesLiveTrackingService";
    }

    /**
     * Double-checked creation: the class lock is taken only while instance is still null.
     */
    public static AbstractLogger getInstance() {
        if (instance == null) {
            synchronized (GpsiesTrackingService.class) {
                if (instance == null) {
                    instance = new GpsiesTrackingService();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadPreferences() {
        SharedPreferences prefsApp = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        pin = prefsApp.getString("gpsies_pin", "");
        user = prefsApp.getString("gpsies_user", "");
        // Converts a delay in seconds, stored as a string, to milliseconds with a floor of 15 s:
        // "5" becomes 15000 and "60" becomes 60000. A non-numeric string makes parseLong throw.
        interval = Long.parseLong(prefsApp.getString("gpsies_delay", "60")) * 1000L;
        if (interval < 15000L) interval = 15000L;
    }

    @Override
    public void saveState() {
        // Stores a bundle only when the state is not CREATED, so the flag written is true in this
        // branch. Otherwise the entry is removed so that a restart does not resume tracking.
        if (state != LoggerConstants.State.CREATED) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("activo", state != LoggerConstants.State.CREATED);
            StateStore.put(bundle, name);
        } else StateStore.remove(name);
    }

    @Override
    public void restoreState(boolean discard) {
        if (discard) {
            StateStore.remove(name);
        } else {
            Bundle bundle = StateStore.get(name, null);
            // Resumes only if a bundle exists with activo set, and loads pin, user and interval
            // before tracking starts again.
            if (bundle != null && bundle.getBoolean("activo", false)) {
                loadPreferences();
                app.runOnUiThread(this::startTracking);
            }
        }
    }

    private void startTracking() {
        // Registers with the service list first; the worker starts only when the setting allows
        // it.
        app.services.register(this);
        if (app.settings.workerEnabled) {
            startWorker();
        }
        // Set before saveState() so the saved bundle records tracking as active.
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }


    @Override
    public void onDestroy() {} // Al parar no hago nada

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.GPSIESTRACKING;
    }

    // Factoria para crear filtro que envia cada punto
    @Override
    public void prepareTracking() {
        // The sender keeps its own copies of template, pin and user, so a later loadPreferences
        // does not change a sender that is already installed.
        filter = new GpsiesSender(urlTemplate, pin, user);
    }

    @Override
    public void startUpdates() {
        app.settings.gpsiesEnabled = true;
    }

    @Override
    public void stopUpdates() {
        app.settings.gpsiesEnabled = false;
    }

    public class GpsiesSender implements LiveTrackOverlay.PointFilter {
        public final String urlTemplate, pin, user;

        public GpsiesSender(String urlTemplate, String pin, String user) {
            this.urlTemplate = urlTemplate;
            this.pin = pin;
            this.user = user;
        }

        @Override
        public boolean accept(TrackPoint2 pos) {
            boolean ret = false;
            CloseableHttpClient httpClient = null;
            CloseableHttpResponse resp = null;
            try {
                // Uses the tracker's current location, not the pos argument; with no location yet
                // the point is rejected.
                Location location = TrackLogger.getInstance().getCurrentLocation();
                if (location == null) return ret;
                // User and pin are URI-encoded. Coordinates use Locale.US so the decimal mark is
                // always a dot (latitude 40.123456 becomes "40.12346"), and both timestamps are in
                // seconds.
                String url = urlTemplate.replace("{use}", Uri.encode(user))
                        .replace("{pin}", Uri.encode(pin))
                        .replace("{lat}", String.format(Locale.US, "%.5f", location.getLatitude()))
                        .replace("{lon}", String.format(Locale.US, "%.5f", location.getLongitude()))
                        .replace("{ele}", String.format(Locale.US, "%.1f", location.getAltitude()))
                        .replace("{rtm}", String.valueOf(System.currentTimeMillis() / 1000))
                        .replace("{ltm}", String.valueOf(location.getTime() / 1000));
                int timeout = 6000;
                // A new client is created for every point, with 6000 passed as its timeout.
                httpClient = HttpClientFactory.create(url, null, timeout);
                HttpGet request = new HttpGet(url);
                resp = httpClient.execute(request);
                StatusLine status = resp.getStatusLine();
                // Any status other than 200 leaves the result false; a body that fails to read or
                // parse is printed and also gives false.
                if (status.getStatusCode() == 200) {
                    try {
                        String result = org.apache.http.util.EntityUtils.toString(resp.getEntity());
                        JSONObject jObject = new JSONObject(result);
                        if (jObject.has("success") && jObject.getBoolean("success")) ret = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ignore) {
            } finally {
                // Client and response are each closed in their own try, so a failure closing one
                // still lets the other close.
                if (httpClient != null) try {
                    httpClient.close();
                } catch (Exception e) {
                }
                if (resp != null) try {
                    resp.close();
                } catch (Exception e) {
                }
            }
            return ret;
        }
    }
}
