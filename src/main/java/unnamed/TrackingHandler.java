/*
 * Handles multitracking replies on the given looper: each message's RESPONSE string is parsed as
 * JSON, and every user entry with a usable lat, lon and recorded time updates the marker whose key
 * email matches. Each updated marker is projected onto the current map layer of the service. After
 * all entries, one RenderDoneEvent is posted to the app's initNotifier.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.servicios.TrackingService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Takes the server's answer to a multitracking request ({"errorCode":0,"users":[{email, nick, lat,
 * lon, alt, recorded}]}) and moves each followed friend's marker to the position given.
 */
public class TrackingHandler extends Handler {

    private final TrackingService service;

    public TrackingHandler(TrackingService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive after the service stopped are dropped.
        if (!service.isRunning()) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(msg.getData().getString("RESPONSE"));
            JSONArray users = reply.optJSONArray("users");
            // A missing errorCode counts as -1, so only an explicit 0 together with a users array
            // is accepted.
            if (reply.optInt("errorCode", -1) != 0 || users == null) {
                return;
            }
            // Recorded times are read as UTC, with the trailing Z matched literally.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            MapSource map = TrackingService.getCurrentMap(service);
            int[] xy = new int[2];
            for (int i = 0; i < users.length(); i++) {
                JSONObject user;
                double lat, lon;
                Date recorded;
                try {
                    user = users.getJSONObject(i);
                    lat = user.getDouble("lat");
                    lon = user.getDouble("lon");
                    recorded = sdf.parse(user.getString("recorded"));
                } catch (Exception e) {
                    // an entry without a usable position moves nothing
                    continue;
                }
                for (Object o : TrackingService.getMarkers(service).entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    // Emails are compared ignoring case; an entry without an email gives an empty
                    // string, which matches only a marker whose email is empty.
                    if (((MultitrackUserEntry) entry.getKey()).email.equalsIgnoreCase(user.optString("email"))) {
                        PlacedWaypoint marker = (PlacedWaypoint) entry.getValue();
                        marker.latitude = lat;
                        marker.longitude = lon;
                        // A missing alt sets the elevation to 0.
                        marker.elevation = (float) user.optDouble("alt", 0);
                        marker.date = recorded;
                        // Without a current map the position is updated but not projected; xy is a
                        // scratch buffer reused for every marker.
                        if (map != null) {
                            marker.project(map.layers[TrackingService.getMapIndex(service)].getProjection(), xy);
                        }
                    }
                }
            }
            service.app.initNotifier.post(new RenderDoneEvent());
        } catch (Exception e) {
            // an answer that is no position list moves nothing
        }
    }

}
