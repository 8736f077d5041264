/*
 * Sends requests to the trail-sharing web API in the background. Each request-building method puts
 * its parameters as strings into a fresh map, always adds version 3, and passes the map with an
 * endpoint to sendRequest. When a file must be uploaded, it uses sendMultipartRequest instead.
 * Both senders start a new thread per call and post through the one shared RequestHelper, signed
 * with the API key and secret. Calls therefore return at once, and the Handler given to the
 * constructor is wrapped as the helper's response handler. shutdown delegates to the helper's
 * closeAll.
 */
package unnamed;

import android.os.Handler;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class EveryTrailClient
{
    /**
     * Shared by every request thread, so concurrent calls all go through this single helper.
     */
    public final RequestHelper client;
    public final String apiKey = "YOUR_API_KEY";
    public final String apiSecret = "YOUR_API_SECRET";

    public EveryTrailClient(Handler responseHandler)
    {
        client = new RequestHelper(RequestHelper.responseHandler(responseHandler));
    }

    public void listActivities() {
        HashMap<String, String> args = new HashMap<>();
        args.put("version", "3");

        sendRequest("https://www.everytrail.com/api/activities", args);
    }

    public void completeTrip(String username, String password, long tripId) {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        // Numbers become decimal strings through concatenation, so tripId 1234 becomes "1234".
        args.put("trip_id", ""+tripId);
        args.put("version", "3");

        sendRequest("https://www.everytrail.com/api/trip/complete", args);
    }

    public void createTrip(String username, String password, String title, String desc, String tips, Date time, String activity, int activityid,
                           int gpsdeviceid, int visibilityid, String mapType)
    {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        args.put("title", title);
        args.put("version", "3");

        if (desc != null) {
            args.put("description", desc);
        }
        if (tips != null) {
            args.put("tips", tips);
        }

        // Formats the trip time as year-month-day followed by 24-hour clock time.
        args.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString());

        if (activity != null) {
            args.put("activity", activity);
        }

        // Only positive ids are sent, so 0 or a negative value leaves activity_id out entirely,
        // while the device and visibility ids below are always sent.
        if (activityid > 0) {
            args.put("activity_id", ""+activityid);
        }

        args.put("gps_device_id", ""+gpsdeviceid);
        args.put("visibility_id", ""+visibilityid);
        if (mapType != null) {
            args.put("map_type", mapType);
        }

        sendRequest("https://www.everytrail.com/api/trip/create", args);
    }


    public void listUserTrips(String username, String password,  int userId, double lat, double lon, int limit)
    {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        args.put("user_id", ""+userId);
        // Doubles use Java's default text form, so 41.25 is sent as "41.25".
        args.put("lat", ""+lat);
        args.put("lon", ""+lon);
        args.put("limit", ""+limit);
        args.put("version", "3");

        sendRequest("https://www.everytrail.com/api/user/trips", args);
    }

    /**
     * Starts a new thread per call and returns at once. Two quick calls may therefore finish, and
     * report back, in either order.
     */
    public final void sendRequest(final String url, final HashMap<String, String> args) {
        new Thread() {
            @Override
            public void run() {
                // Posts the map as a form body encoded in UTF-8.
                client.postForm(url, apiKey, apiSecret, null, args, "UTF-8");
            }
        }.start();
    }


    /**
     * acharr maps each multipart field name to the file sent under it. The string fields travel in
     * the same request.
     */
    public final void sendMultipartRequest(final String url, final HashMap<String, String> args, final HashMap<String, File> acharr) {
        new Thread() {
            @Override
            public void run() {
                client.postWithFiles(url, apiKey, apiSecret, null, args, acharr);
            }
        }.start();
    }

    public void login(String username, String password) {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        args.put("version", "3");

        sendRequest("https://www.everytrail.com/api/user/login", args);
    }

    public void uploadGpx(String username, String password, long id, File gpx) {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        args.put("trip_id", ""+id);
        args.put("version", "3");
        
        HashMap<String, File> paths = new HashMap<>();
        paths.put("gpx", gpx);

        // The GPX file is sent under the field name "gpx", tied to the trip by trip_id.
        sendMultipartRequest("https://www.everytrail.com/api/trip/addgpx", args, paths);
    }

    public void createMedia(String username, String password, long tripId, double lat, double lon, double ele, String name, String desc, Date time, File data) {
        HashMap<String, String> args = new HashMap<>();
        args.put("version", "3");
        args.put("username", username);
        args.put("password", password);
        args.put("trip_id", ""+tripId);
        args.put("lat", ""+lat);
        args.put("lon", ""+lon);
        args.put("ele", ""+ele);
        
        // A null or empty name is replaced with "noname", so a name field is always present.
        if (name != null && !name.equals("")) {
            args.put("name", name);
        } else {
            args.put("name", "noname");
        }
        
        if (desc != null && !desc.equals("")) {
            args.put("desc", desc);
        }
        
        // Without a time, the moment of this call is used, formatted the same way as createTrip's
        // time.
        if (time != null) {
            args.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", time).toString());
        } else {
            args.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
        }

        HashMap<String, File> paths = new HashMap<>();
        paths.put("data", data);

        sendMultipartRequest("https://www.everytrail.com/api/media/create", args, paths);
    }

    /**
     * No credentials are sent here, unlike the other trip calls.
     */
    public void searchTrips(String query, int[] activities, double lat, double lon, double proximity, double minlength, double maxlength, int minduration,
                            int maxduration, int limit)
    {
        HashMap<String, String> args = new HashMap<>();
        // A null or empty query omits the "q" field.
        if (query != null && !query.equals("")) {
            args.put("q", query);
        }
        
        // Joins the ids with commas, e.g. {3, 7, 12} becomes "3,7,12". A null or empty array omits
        // the field.
        if (activities != null && activities.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(activities[0]);
            for (int i = 1; i < activities.length; i++) {
                sb.append(',').append(activities[i]);
            }
            
            args.put("activities", sb.toString());
        }
        
        args.put("lat", ""+lat);
        args.put("lon", ""+lon);
        args.put("proximity", ""+proximity);
        // Results are always sorted by proximity to lat and lon; no caller choice is offered.
        args.put("sort", "proximity");
        args.put("min_length", ""+minlength);
        args.put("max_length", ""+maxlength);
        args.put("min_duration", ""+minduration);
        args.put("max_duration", ""+maxduration);
        args.put("limit", ""+limit);
        args.put("version", "3");

        sendRequest("https://www.everytrail.com/api/trip/search", args);
    }

    public void getTripData(String username, String password, int tripId) {
        HashMap<String, String> args = new HashMap<>();
        args.put("username", username);
        args.put("password", password);
        args.put("version", "3");
        args.put("trip_id", ""+tripId);
        args.put("enabled_types", "6");

        sendRequest("https://www.everytrail.com/api/trip/data", args);
    }

    public void shutdown() {
        client.closeAll();
    }
}
