package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for Strava (www.strava.com): /oauth/authorize takes the athlete's e-mail and password
 * and redirects to the app's redirect URI with a code; /oauth/token exchanges the code for a token
 * (client id and secret checked); /api/v3 gives the athlete, the totals, the activity list (before,
 * after, page, per_page) and one activity, and /api/v3/uploads makes an activity from a GPX file.
 * A missing or unknown token is answered 401.
 */
public final class StravaService implements ServiceHost.Service {

    /** One stored activity. */
    public static final class StoredActivity {
        public long id;
        public long athleteId;
        public String name;
        public String description;
        public String type;
        public String externalId;
        public Date start;
        public double distance;
        public long seconds;
        public double climb;
        public double lat;
        public double lon;
    }

    private final int clientId;
    private final String clientSecret;
    private final Map<String, String[]> athletes = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    public final List<StoredActivity> activities = new ArrayList<>();

    public StravaService(int clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public StravaService start() throws Exception {
        ServiceHost.register(this, "www.strava.com");
        return this;
    }

    public synchronized void addAthlete(String email, String password, String firstName, String lastName) {
        athletes.put(email, new String[]{password, firstName, lastName, String.valueOf(athletes.size() + 1)});
    }

    /** Stores an activity of the athlete, as if recorded elsewhere. */
    public synchronized StoredActivity addActivity(String email, String name, Date start, double lat, double lon, double distance) {
        StoredActivity a = new StoredActivity();
        a.id = 5000 + activities.size() + 1;
        a.athleteId = Long.parseLong(athletes.get(email)[3]);
        a.name = name;
        a.type = "Hike";
        a.start = start;
        a.lat = lat;
        a.lon = lon;
        a.distance = distance;
        activities.add(a);
        return a;
    }

    @Override
    public synchronized Reply handle(Request r) throws Exception {
        if (r.path.equals("/oauth/authorize")) {
            String[] athlete = athletes.get(r.field("email"));
            if (!String.valueOf(clientId).equals(r.param("client_id")) || athlete == null || !athlete[0].equals(r.field("password"))) {
                return Reply.status(200, "Login failed");
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, r.field("email"));
            // Strava's redirect echoes the state given to authorize and adds the granted scope;
            // this stub always sends an empty state and no scope.
            return Reply.status(302, "").header("Location", r.param("redirect_uri") + "?state=&code=" + code);
        }
        if (r.path.equals("/oauth/token")) {
            String email = codes.remove(r.field("code"));
            if (!String.valueOf(clientId).equals(r.field("client_id")) || !clientSecret.equals(r.field("client_secret")) || email == null) {
                return new Reply(400, "application/json", "{\"message\":\"Bad Request\"}".getBytes("UTF-8"));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, email);
            // Strava's token answer also has refresh_token, expires_at and expires_in, and its
            // tokens expire after six hours; here those fields are absent and tokens never expire.
            return Reply.json(new JSONObject().put("access_token", token).put("token_type", "Bearer")
                    .put("athlete", athleteJson(email)).toString());
        }
        String auth = r.headers.getFirst("Authorization");
        String email = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
        if (email == null) {
            return new Reply(401, "application/json", "{\"message\":\"Authorization Error\"}".getBytes("UTF-8"));
        }
        long me = Long.parseLong(athletes.get(email)[3]);
        if (r.path.equals("/api/v3/athlete")) {
            return Reply.json(athleteJson(email).toString());
        }
        if (r.path.matches("/api/v3/athletes/\\d+/stats")) {
            JSONObject totals = new JSONObject().put("count", 0).put("distance", 0).put("moving_time", 0)
                    .put("elapsed_time", 0).put("elevation_gain", 0);
            int count = 0;
            double distance = 0, climb = 0;
            long seconds = 0;
            for (StoredActivity a : activities) {
                if (a.athleteId != me) continue;
                count++;
                distance += a.distance;
                climb += a.climb;
                seconds += a.seconds;
            }
            JSONObject mine = new JSONObject().put("count", count).put("distance", distance).put("moving_time", seconds)
                    .put("elapsed_time", seconds).put("elevation_gain", climb);
            // Strava splits totals by sport and also gives recent and year-to-date totals; this
            // stub counts every activity of the token's athlete as a run, whatever its type, and
            // ignores the athlete id in the path.
            return Reply.json(new JSONObject().put("all_ride_totals", totals).put("all_run_totals", mine)
                    .put("all_swim_totals", totals).toString());
        }
        if (r.path.equals("/api/v3/athlete/activities")) {
            long before = r.param("before") == null ? Long.MAX_VALUE : Long.parseLong(r.param("before"));
            long after = r.param("after") == null ? 0 : Long.parseLong(r.param("after"));
            // pages count from 1; a page below 1 is the first, as the service answers it
            int page = r.param("page") == null ? 1 : Math.max(1, Integer.parseInt(r.param("page")));
            int perPage = r.param("per_page") == null ? 30 : Integer.parseInt(r.param("per_page"));
            List<StoredActivity> mine = new ArrayList<>();
            for (StoredActivity a : activities) {
                long t = a.start.getTime() / 1000;
                if (a.athleteId == me && t < before && t > after) mine.add(a);
            }
            mine.sort((x, y) -> y.start.compareTo(x.start));
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(mine.size(), page * perPage); i++) {
                list.put(activityJson(mine.get(i)));
            }
            return Reply.json(list.toString());
        }
        if (r.path.matches("/api/v3/activities/\\d+")) {
            long id = Long.parseLong(r.path.substring(r.path.lastIndexOf('/') + 1));
            for (StoredActivity a : activities) {
                if (a.id == id && a.athleteId == me) return Reply.json(activityJson(a).toString());
            }
            return new Reply(404, "application/json", "{\"message\":\"Record Not Found\"}".getBytes("UTF-8"));
        }
        if (r.path.equals("/api/v3/uploads") && "POST".equals(r.method)) {
            Request.Part file = r.files.get("file");
            JSONObject answer = new JSONObject().put("id", 900 + activities.size()).put("external_id", r.field("external_id"));
            Gpx gpx;
            try {
                if (!"gpx".equals(r.field("data_type"))) throw new Exception("data type");
                gpx = Gpx.parse(file.data);
            } catch (Exception e) {
                return Reply.json(answer.put("error", "Improperly formatted data.").put("status", "There was an error processing your activity.").toString());
            }
            String head = new String(file.data, "UTF-8");
            StoredActivity a = new StoredActivity();
            a.id = 5000 + activities.size() + 1;
            a.athleteId = me;
            a.name = r.field("name");
            a.description = r.field("description");
            a.type = r.field("activity_type");
            a.externalId = r.field("external_id");
            a.start = firstTime(head);
            a.distance = gpx.length();
            a.lat = gpx.points[0][0];
            a.lon = gpx.points[0][1];
            for (int i = 1; i < gpx.points.length; i++) a.climb += Math.max(0, gpx.points[i][2] - gpx.points[i - 1][2]);
            activities.add(a);
            // Strava processes an upload in the background and first answers that the activity is
            // still being processed, with no activity id yet; this stub makes the activity at
            // once, takes only GPX and refuses no duplicate.
            return Reply.json(answer.put("status", "Your activity is ready.").put("activity_id", a.id).toString());
        }
        return Reply.status(404, "not found");
    }

    private static Date firstTime(String gpx) throws Exception {
        int i = gpx.indexOf("<time>");
        if (i < 0) return new Date();
        return iso().parse(gpx.substring(i + 6, gpx.indexOf("</time>", i)));
    }

    private JSONObject athleteJson(String email) throws Exception {
        String[] a = athletes.get(email);
        return new JSONObject().put("id", Long.parseLong(a[3])).put("firstname", a[1]).put("lastname", a[2])
                .put("email", email).put("profile", "https://www.strava.com/athletes/" + a[3] + "/avatar.jpg");
    }

    private static JSONObject activityJson(StoredActivity a) throws Exception {
        String type = a.type == null ? "Workout" : Character.toUpperCase(a.type.charAt(0)) + a.type.substring(1);
        // Unlike Strava, start_date_local here repeats the UTC time of start_date, and
        // summary_polyline is always empty.
        return new JSONObject().put("id", a.id).put("name", a.name).put("description", a.description)
                .put("type", type).put("external_id", a.externalId)
                .put("start_date", iso().format(a.start)).put("start_date_local", iso().format(a.start))
                .put("distance", a.distance).put("moving_time", a.seconds).put("elapsed_time", a.seconds)
                .put("total_elevation_gain", a.climb)
                .put("start_latlng", new JSONArray().put(a.lat).put(a.lon))
                .put("map", new JSONObject().put("id", "a" + a.id).put("summary_polyline", ""));
    }

    private static SimpleDateFormat iso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
