/*
 * Keeps every uploaded track in memory in the tracks list, so a track's fileId is its list
 * position plus one and nothing outlives the process. An upload is accepted only when the hash
 * carries the MD5 set by addUser and the file parses with Gpx; its created date is taken when the
 * upload is handled, not from the file. A search keeps a track only if its first point lies within
 * the perimeter and it matches the title text, user and any one of the track types asked for. It
 * then builds the XML list with length, elevation and climb figures computed from the stored
 * points. Live tracking only records positions sent with the pin set by addLivePin.
 */
package standins;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the track site www.gpsies.com: upload.do takes a multipart GPX ("formFile") with
 * authenticateHash = base64(user|md5(password)) and stores it; api.do searches the stored tracks
 * around lat/lon within perimeter metres (and by searchText, username, trackTypes) and answers the
 * site's XML list; download.do?fileId=N&filetype=gpx gives a stored file back.
 */
public final class TrackSiteService implements ServiceHost.Service {

    /** One stored track. */
    public static final class Stored {
        public String user;
        public String title;
        public String description;
        public String status;
        public List<String> trackTypes;
        public byte[] data;
        public Gpx gpx;
        public Date created = new Date();
    }

    public final List<Stored> tracks = new CopyOnWriteArrayList<>();

    public TrackSiteService start() throws Exception {
        ServiceHost.register(this, "www.gpsies.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        switch (r.path) {
            case "/upload.do":
                return upload(r);
            case "/api.do":
                return search(r);
            case "/liveTracking.do":
                return live(r);
            case "/download.do":
                int id = Integer.parseInt(r.param("fileId"));
                if (id < 1 || id > tracks.size()) return Reply.status(404, "no such file");
                return new Reply(200, "application/gpx+xml", tracks.get(id - 1).data);
            default:
                return Reply.status(404, "not found");
        }
    }

    private Reply upload(Request r) throws Exception {
        String user = userOf(r.field("authenticateHash"));
        if (user == null) {
            return Reply.text("Login failed: wrong user name or password");
        }
        Request.Part file = r.files.get("formFile");
        Stored s = new Stored();
        try {
            s.gpx = Gpx.parse(file.data);
        } catch (Exception e) {
            return Reply.text("Upload failed: the file is no GPX track");
        }
        s.user = user;
        s.data = file.data;
        s.title = r.field("filename");
        s.description = r.field("fileDescription");
        s.status = r.field("status");
        s.trackTypes = r.form.get("trackTypes");
        tracks.add(s);
        return Reply.text("Upload successful: track " + tracks.size() + " saved");
    }

    private String userOf(String hash) throws Exception {
        if (hash == null) return null;
        String pair = new String(Base64.getDecoder().decode(hash), StandardCharsets.UTF_8);
        int bar = pair.lastIndexOf('|');
        if (bar < 0) return null;
        String user = pair.substring(0, bar);
        return pair.substring(bar + 1).equals(md5s.get(user)) ? user : null;
    }

    private final Map<String, String> md5s = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    /** The live positions received: user, latitude, longitude, elevation. */
    public final List<String[]> livePositions = new CopyOnWriteArrayList<>();
    /** The users whose live position was refused (wrong pin). */
    public final List<String> refusedLive = new CopyOnWriteArrayList<>();

    /** Lets the user send live positions with the pin. */
    public void addLivePin(String user, String pin) {
        pins.put(user, pin);
    }

    private Reply live(Request r) {
        String user = r.param("username");
        if (user == null || !String.valueOf(r.param("pin")).equals(pins.get(user))) {
            refusedLive.add(String.valueOf(user));
            return Reply.json("{\"success\":false}");
        }
        livePositions.add(new String[]{user, r.param("latitude"), r.param("longitude"), r.param("ele")});
        return Reply.json("{\"success\":true}");
    }

    /** Adds an account; the site checks the md5 of the password. */
    public void addUser(String user, String password) throws Exception {
        MessageDigest d = MessageDigest.getInstance("MD5");
        md5s.put(user, String.format("%032x", new BigInteger(1, d.digest(password.getBytes(StandardCharsets.UTF_8)))));
    }

    private Reply search(Request r) {
        double lat = Double.parseDouble(r.param("lat"));
        double lon = Double.parseDouble(r.param("lon"));
        double perimeter = Double.parseDouble(r.param("perimeter"));
        int limit = r.param("limit") == null ? 100 : Integer.parseInt(r.param("limit"));
        String text = r.param("searchText");
        String user = r.param("username");
        String types = r.param("trackTypes");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder("<gpsies><meta/><tracks>");
        int found = 0;
        for (int i = 0; i < tracks.size() && found < limit; i++) {
            Stored s = tracks.get(i);
            double[] start = s.gpx.points[0];
            if (Gpx.distance(lat, lon, start[0], start[1]) > perimeter) continue;
            if (text != null && (s.title == null || !s.title.toLowerCase().contains(text.toLowerCase()))) continue;
            if (user != null && !user.equals(s.user)) continue;
            if (types != null && (s.trackTypes == null || !anyOf(types.split(","), s.trackTypes))) continue;
            double[] end = s.gpx.points[s.gpx.points.length - 1];
            found++;
            sb.append("<track><title>").append(escape(s.title)).append("</title>")
                    .append("<fileId>").append(i + 1).append("</fileId>")
                    .append("<createdDate>").append(df.format(s.created)).append("</createdDate>")
                    .append("<trackLengthM>").append(Math.round(s.gpx.length())).append("</trackLengthM>")
                    .append("<altitudeMinHeightM>").append(s.gpx.minEle()).append("</altitudeMinHeightM>")
                    .append("<altitudeMaxHeightM>").append(s.gpx.maxEle()).append("</altitudeMaxHeightM>")
                    .append("<totalAscentM>").append(climb(s.gpx, 1)).append("</totalAscentM>")
                    .append("<totalDescentM>").append(climb(s.gpx, -1)).append("</totalDescentM>")
                    .append("<isClosed>").append(Gpx.distance(start[0], start[1], end[0], end[1]) < 100).append("</isClosed>")
                    .append("<startPointLat>").append(start[0]).append("</startPointLat>")
                    .append("<startPointLon>").append(start[1]).append("</startPointLon>")
                    .append("<downloadLink>http://www.gpsies.com/download.do?fileId=").append(i + 1)
                    .append("&amp;filetype=gpx</downloadLink></track>");
        }
        sb.append("</tracks></gpsies>");
        return Reply.xml(sb.toString());
    }

    private static boolean anyOf(String[] wanted, List<String> have) {
        for (String w : wanted) if (have.contains(w)) return true;
        return false;
    }

    private static double climb(Gpx gpx, int sign) {
        double c = 0;
        for (int i = 1; i < gpx.points.length; i++) {
            double d = (gpx.points[i][2] - gpx.points[i - 1][2]) * sign;
            if (d > 0) c += d;
        }
        return c;
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
