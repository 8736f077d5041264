/*
 * Holds trips and accounts in memory and answers each call under one lock, since handle is
 * synchronized and the lists are plain ArrayLists. Every call must carry the app key and secret as
 * Basic credentials. The activities and trip/search calls need nothing more, while the others also
 * check the username and password sent in the form. A trip gets its id from the list size at
 * trip/create and its track from trip/addgpx, and it appears in searches and user lists only after
 * trip/complete, which refuses a trip that has no track. The search radius is read in miles and
 * converted at 1609.344 metres per mile, and trip/data stamps every point with the trip's creation
 * time.
 */
package standins;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the trip site www.everytrail.com/api/ (Basic auth with the app's key and secret):
 * activities, user/login, trip/create, trip/addgpx, media/create, trip/complete, user/trips,
 * trip/search (around lat/lon within proximity miles, by q and activities) and trip/data, answering
 * the site's XML {@code <et…Response status="success|error">}.
 */
public final class TripSiteService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();
    private final String key;
    private final String secret;
    private final List<String> users = new ArrayList<>();
    public static final String[] ACTIVITIES = {"Hiking", "Mountain Biking", "Running", "Skiing"};

    /** One trip. */
    public static final class Trip {
        public int id;
        public String owner;
        public String title;
        public String description = "";
        public String tips = "";
        public int activityId;
        public Date created = new Date();
        public boolean complete;
        public Gpx gpx;
        public final List<String> media = new ArrayList<>();
    }

    public final List<Trip> trips = new ArrayList<>();

    public TripSiteService(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public TripSiteService start() throws Exception {
        ServiceHost.register(this, "www.everytrail.com");
        return this;
    }

    public void addUser(String user, String password) {
        accounts.add(user, password);
        users.add(user);
    }

    @Override
    public synchronized Reply handle(Request r) throws Exception {
        if (!key.equals(r.user) || !secret.equals(r.password)) {
            return Reply.challenge("api", Reply.status(401, "unauthorized"));
        }
        String op = r.path.replace("/api/", "");
        String root = "et" + name(op) + "Response";
        if (op.equals("activities")) {
            StringBuilder sb = new StringBuilder("<activities>");
            for (int i = 0; i < ACTIVITIES.length; i++) {
                sb.append("<activity id=\"").append(i + 1).append("\">").append(ACTIVITIES[i]).append("</activity>");
            }
            return ok(root, sb.append("</activities>").toString());
        }
        if (op.equals("trip/search")) {
            return ok(root, tripList(r, null));
        }
        String user = r.field("username");
        if (!accounts.check(user, r.field("password"))) {
            return error(root, "Invalid username or password");
        }
        switch (op) {
            case "user/login":
                return ok(root, "<userID>" + (users.indexOf(user) + 1) + "</userID>");
            case "trip/create": {
                Trip t = new Trip();
                t.id = trips.size() + 1;
                t.owner = user;
                t.title = r.field("title");
                if (r.field("description") != null) t.description = r.field("description");
                if (r.field("tips") != null) t.tips = r.field("tips");
                t.activityId = r.field("activity_id") == null ? 0 : Integer.parseInt(r.field("activity_id"));
                trips.add(t);
                return ok(root, "<tripID>" + t.id + "</tripID>");
            }
            case "trip/addgpx":
            case "media/create":
            case "trip/complete": {
                Trip t = own(user, r.field("trip_id"));
                if (t == null) return error(root, "Trip not found");
                if (op.equals("trip/complete")) {
                    if (t.gpx == null) return error(root, "The trip has no track");
                    t.complete = true;
                    return ok(root, "<tripID>" + t.id + "</tripID>");
                }
                if (op.equals("trip/addgpx")) {
                    try {
                        t.gpx = Gpx.parse(r.files.get("gpx").data);
                    } catch (Exception e) {
                        return error(root, "Invalid GPX file");
                    }
                    return ok(root, "<tripID>" + t.id + "</tripID>");
                }
                if (r.files.get("data") == null) return error(root, "No media file");
                t.media.add(r.field("name"));
                return ok(root, "<fullsizeUrl>http://www.everytrail.com/media/" + t.id + "_" + t.media.size()
                        + ".jpg</fullsizeUrl>");
            }
            case "user/trips":
                return ok(root, tripList(r, users.get(Integer.parseInt(r.field("user_id")) - 1)));
            case "trip/data": {
                Trip t = find(r.field("trip_id"));
                if (t == null || t.gpx == null) return error(root, "Trip not found");
                SimpleDateFormat pt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                StringBuilder sb = new StringBuilder("<track><name>").append(TrackSiteService.escape(t.title))
                        .append("</name><time>").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t.created))
                        .append("</time><trkseg>");
                for (double[] p : t.gpx.points) {
                    sb.append("<trkpt lat=\"").append(p[0]).append("\" lon=\"").append(p[1]).append("\"><ele>").append(p[2])
                            .append("</ele><time>").append(pt.format(t.created)).append("</time></trkpt>");
                }
                return ok(root, sb.append("</trkseg></track>").toString());
            }
            default:
                return error(root, "Unknown method");
        }
    }

    private String tripList(Request r, String owner) {
        double lat = Double.parseDouble(r.field("lat"));
        double lon = Double.parseDouble(r.field("lon"));
        double proximityMiles = r.field("proximity") == null ? Double.MAX_VALUE : Double.parseDouble(r.field("proximity"));
        String q = r.field("q");
        String activities = r.field("activities");
        int limit = r.field("limit") == null ? 20 : Integer.parseInt(r.field("limit"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        StringBuilder sb = new StringBuilder("<trips>");
        int n = 0;
        for (Trip t : trips) {
            if (!t.complete || n >= limit) continue;
            if (owner != null && !owner.equals(t.owner)) continue;
            double[] start = t.gpx.points[0];
            if (owner == null && Gpx.distance(lat, lon, start[0], start[1]) > proximityMiles * 1609.344) continue;
            if (q != null && !t.title.toLowerCase().contains(q.toLowerCase())) continue;
            if (activities != null && !("," + activities + ",").contains("," + t.activityId + ",")) continue;
            n++;
            sb.append("<trip id=\"").append(t.id).append("\"><name>").append(TrackSiteService.escape(t.title))
                    .append("</name><user>").append(t.owner).append("</user><rating votes=\"0\">0</rating><date>")
                    .append(df.format(t.created)).append("</date><activity id=\"").append(t.activityId).append("\">")
                    .append(t.activityId > 0 ? ACTIVITIES[t.activityId - 1] : "").append("</activity><description>")
                    .append(TrackSiteService.escape(t.description)).append("</description><tips>")
                    .append(TrackSiteService.escape(t.tips)).append("</tips><location lat=\"").append(start[0])
                    .append("\" lon=\"").append(start[1]).append("\">Near</location><length>")
                    .append(Math.round(t.gpx.length())).append("</length><duration>0</duration></trip>");
        }
        return sb.append("</trips>").toString();
    }

    private Trip find(String id) {
        for (Trip t : trips) if (String.valueOf(t.id).equals(id)) return t;
        return null;
    }

    private Trip own(String user, String id) {
        Trip t = find(id);
        return t != null && t.owner.equals(user) ? t : null;
    }

    /** "trip/addgpx" → "TripAddgpx", "activities" → "ApiActivities". */
    private static String name(String op) {
        if (op.equals("activities")) return "ApiActivities";
        StringBuilder sb = new StringBuilder();
        for (String part : op.split("/")) {
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    private static Reply ok(String root, String body) {
        return Reply.xml("<" + root + " status=\"success\">" + body + "</" + root + ">");
    }

    private static Reply error(String root, String message) {
        return Reply.xml("<" + root + " status=\"error\"><errors><error><message>" + message
                + "</message></error></errors></" + root + ">");
    }
}
