/*
 * Keeps accounts, tracks and comments in memory and answers each form request only after checking
 * the path and the key field. new2 creates an account; every other action needs an existing
 * account, and all but forgotten and resend also need a matching password. New ids are the list or
 * map size plus one. Failures come back as JSON with a numeric errorCode, while a wrong path or an
 * unknown track on download gives an HTTP 404. handle is synchronized, so requests through it
 * change the lists one at a time.
 */
package standins;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the app's own account and track server: https://tracking.example/multitracking4/api__/
 * takes forms with the app's key and an action in "do" (new2, login, change_profile,
 * change_password, delete, forgotten, resend, share, request, my_stats, search_track, rate_track,
 * comment_track, feedback_track, delete_comment_track, delete_track, upload_kmz) and answers JSON with {@code errorCode}
 * (request: the reported position is kept, the answer lists the wanted friends' last positions) (0 done; 1 bad key, 2 unknown user, 3 wrong
 * password, 4 user exists, 5 bad request, 6 no such track); https://multitrack.example/
 * multitracking4/service__/ (do=download_track) gives a stored KMZ back.
 */
public final class AccountServerService implements ServiceHost.Service {

    /** One account. */
    public static final class Account {
        public long id;
        public String email;
        public String password;
        public String nick;
        public String birthday;
        public String sex;
        public String weight;
        public String height;
        public String avatar;
        public long registered = System.currentTimeMillis();
        public String shared = "";
        public String wanted = "";
        /** The last position the account reported with a request (recorded null: none yet). */
        public double lat, lon, alt;
        public String recorded;
    }

    /** One uploaded track. */
    public static final class StoredTrack {
        public long id;
        public long ownerId;
        public String name;
        public String city = "";
        public int difficulty;
        public int type;
        public double distance;
        public double rating;
        public int votes;
        public long created = System.currentTimeMillis() / 1000;
        public byte[] kmz;
    }

    /** One comment on a track. */
    public static final class StoredComment {
        public long id;
        public long trackId;
        public long userId;
        public String text;
        public long date = System.currentTimeMillis() / 1000;
    }

    public final List<StoredComment> comments = new ArrayList<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<StoredTrack> tracks = new ArrayList<>();
    private final String key;

    public AccountServerService(String key) {
        this.key = key;
    }

    public AccountServerService start() throws Exception {
        ServiceHost.register(this, "tracking.example", "multitrack.example");
        return this;
    }

    @Override
    public synchronized Reply handle(Request r) throws Exception {
        if (!r.path.equals("/multitracking4/api__/") && !r.path.equals("/multitracking4/service__/")) {
            return Reply.status(404, "not found");
        }
        if (!key.equals(r.field("key"))) return error(1);
        String action = r.field("do");
        String email = r.field("email");
        if ("new2".equals(action)) {
            if (email == null || r.field("password") == null) return error(5);
            if (accounts.containsKey(email)) return error(4);
            Account a = new Account();
            a.id = accounts.size() + 1;
            a.email = email;
            a.password = r.field("password");
            a.nick = r.field("name");
            a.birthday = r.field("birthday");
            a.sex = r.field("sex");
            a.weight = r.field("weight");
            a.height = r.field("height");
            accounts.put(email, a);
            return profileReply(a);
        }
        Account a = accounts.get(email);
        if (a == null) return error(2);
        if ("forgotten".equals(action) || "resend".equals(action)) return ok();
        if (!a.password.equals(r.field("password"))) return error(3);
        switch (action == null ? "" : action) {
            case "login":
                return profileReply(a);
            case "change_profile":
                a.nick = r.field("name");
                a.birthday = r.field("birthday");
                a.sex = r.field("sex");
                a.weight = r.field("weight");
                a.height = r.field("height");
                if (r.field("avatar") != null) a.avatar = r.field("avatar");
                return profileReply(a);
            case "change_password":
                if (r.field("new_password") == null || r.field("new_password").isEmpty()) return error(5);
                a.password = r.field("new_password");
                return ok();
            case "delete":
                accounts.remove(email);
                return ok();
            case "share":
                a.shared = r.field("allow") == null ? "" : r.field("allow");
                a.wanted = r.field("request") == null ? "" : r.field("request");
                return profileReply(a);
            case "request":
                return positions(a, r);
            case "my_stats":
                return stats(a);
            case "search_track":
                return search(r);
            case "rate_track": {
                StoredTrack t = track(r.field("id"));
                if (t == null) return error(6);
                t.rating = (t.rating * t.votes + Double.parseDouble(r.field("rate"))) / ++t.votes;
                return ok();
            }
            case "comment_track": {
                if (track(r.field("id")) == null || r.field("comment") == null) return error(6);
                StoredComment c = new StoredComment();
                c.id = comments.size() + 1;
                c.trackId = Long.parseLong(r.field("id"));
                c.userId = a.id;
                c.text = r.field("comment");
                comments.add(c);
                return ok();
            }
            case "delete_comment_track": {
                for (StoredComment c : comments) {
                    if (String.valueOf(c.id).equals(r.field("id")) && (c.userId == a.id || ownerOf(c.trackId) == a.id)) {
                        comments.remove(c);
                        return ok();
                    }
                }
                return error(6);
            }
            case "delete_track": {
                StoredTrack t = track(r.field("id"));
                if (t == null || t.ownerId != a.id) return error(6);
                tracks.remove(t);
                return ok();
            }
            case "feedback_track": {
                StoredTrack t = track(r.field("id"));
                if (t == null) return error(6);
                JSONArray list = new JSONArray();
                for (StoredComment c : comments) {
                    if (c.trackId != t.id) continue;
                    String nick = "";
                    for (Account x : accounts.values()) if (x.id == c.userId) nick = x.nick;
                    list.put(new JSONObject().put("id", c.id).put("userId", c.userId).put("user", nick)
                            .put("text", c.text).put("date", c.date));
                }
                return Reply.json(new JSONObject().put("errorCode", 0).put("rating", t.rating).put("count", t.votes)
                        .put("comments", list).toString());
            }
            case "upload_kmz":
                return upload(a, r);
            case "download_track":
                StoredTrack d = track(r.field("id"));
                if (d == null) return Reply.status(404, "no such track");
                return new Reply(200, "application/vnd.google-earth.kmz", d.kmz);
            default:
                return error(5);
        }
    }

    private long ownerOf(long trackId) {
        StoredTrack t = track(String.valueOf(trackId));
        return t == null ? -1 : t.ownerId;
    }

    private StoredTrack track(String id) {
        for (StoredTrack t : tracks) if (String.valueOf(t.id).equals(id)) return t;
        return null;
    }

    private Reply upload(Account a, Request r) throws Exception {
        Request.Part kmz = r.files.get("kmz");
        if (kmz == null) return error(5);
        String kml = kmlOf(kmz.data);
        if (kml == null) return error(5);
        StoredTrack t = new StoredTrack();
        t.id = tracks.size() + 1;
        t.ownerId = a.id;
        t.kmz = kmz.data;
        t.name = between(kml, "<name>", "</name>");
        t.difficulty = parseInt(r.field("difficulty"));
        t.type = parseInt(r.field("type"));
        String coords = between(kml, "<coordinates>", "</coordinates>");
        if (coords != null) {
            String[] pts = coords.trim().split("\\s+");
            for (int i = 1; i < pts.length; i++) {
                String[] p0 = pts[i - 1].split(","), p1 = pts[i].split(",");
                t.distance += Gpx.distance(Double.parseDouble(p0[1]), Double.parseDouble(p0[0]),
                        Double.parseDouble(p1[1]), Double.parseDouble(p1[0]));
            }
        }
        tracks.add(t);
        return Reply.json(new JSONObject().put("errorCode", 0).put("id", t.id).toString());
    }

    private Reply search(Request r) throws Exception {
        String ids = r.field("ids"), users = r.field("users"), emails = r.field("emails"), text = r.field("text"),
                city = r.field("city"), difficulty = r.field("difficulty");
        int position = parseInt(r.field("position"));
        int limit = r.field("limit") == null || r.field("limit").isEmpty() ? 20 : parseInt(r.field("limit"));
        JSONArray found = new JSONArray();
        int skipped = 0;
        for (StoredTrack t : tracks) {
            Account owner = null;
            for (Account x : accounts.values()) if (x.id == t.ownerId) owner = x;
            if (!empty(ids) && !listHas(ids, String.valueOf(t.id))) continue;
            if (!empty(users) && !listHas(users, String.valueOf(t.ownerId))) continue;
            if (!empty(emails) && (owner == null || !listHas(emails, owner.email))) continue;
            if (!empty(text) && (t.name == null || !t.name.toLowerCase().contains(text.toLowerCase()))) continue;
            if (!empty(city) && !t.city.toLowerCase().contains(city.toLowerCase())) continue;
            if (!empty(difficulty) && parseInt(difficulty) != t.difficulty) continue;
            if (skipped++ < position) continue;
            if (found.length() >= limit) break;
            found.put(new JSONObject().put("id", t.id).put("ownerId", t.ownerId)
                    .put("user", owner == null ? "" : owner.nick).put("name", t.name).put("city", t.city)
                    .put("difficulty", t.difficulty).put("activity", t.type).put("distance", t.distance)
                    .put("rating", t.rating).put("comments", 0).put("created", t.created));
        }
        return Reply.json(new JSONObject().put("errorCode", 0).put("tracks", found).toString());
    }

    /** Keeps the position the request reports; answers those of the wanted friends who share with the account. */
    private Reply positions(Account a, Request r) throws Exception {
        if (r.field("lat") != null) {
            a.lat = Double.parseDouble(r.field("lat"));
            a.lon = Double.parseDouble(r.field("lon"));
            a.alt = Double.parseDouble(r.field("alt"));
            a.recorded = r.field("recorded");
        }
        JSONArray users = new JSONArray();
        for (Account x : accounts.values()) {
            if (x != a && x.recorded != null && a.wanted.contains(x.email) && x.shared.contains(a.email)) {
                users.put(new JSONObject().put("email", x.email).put("nick", x.nick).put("lat", x.lat)
                        .put("lon", x.lon).put("alt", x.alt).put("recorded", x.recorded));
            }
        }
        return Reply.json(new JSONObject().put("errorCode", 0).put("users", users).toString());
    }

    private Reply stats(Account a) throws Exception {
        int count = 0;
        double distance = 0;
        for (StoredTrack t : tracks) {
            if (t.ownerId == a.id) {
                count++;
                distance += t.distance;
            }
        }
        return Reply.json(new JSONObject().put("errorCode", 0).put("stats", new JSONObject().put("id", a.id)
                .put("routeCount", count).put("siteCount", 0).put("distance", distance).put("duration", 0)).toString());
    }

    private Reply profileReply(Account a) throws Exception {
        JSONObject p = new JSONObject().put("id", a.id).put("email", a.email).put("nick", a.nick)
                .put("male", !"1".equals(a.sex)).put("registered", a.registered)
                .put("weight", parseDouble(a.weight)).put("height", parseDouble(a.height));
        if (a.avatar != null) p.put("photo", "https://tracking.example/multitracking4/avatar/" + a.id + ".jpg");
        return Reply.json(new JSONObject().put("errorCode", 0).put("profile", p)
                .put("shared", entries(a.shared)).put("wanted", entries(a.wanted)).toString());
    }

    /** A friend list as the app sends it: "userId|email|enabled|…". */
    private JSONArray entries(String list) throws Exception {
        JSONArray array = new JSONArray();
        String[] parts = list.isEmpty() ? new String[0] : list.split("\\|");
        for (int i = 0; i + 2 < parts.length; i += 3) {
            Account friend = accounts.get(parts[i + 1]);
            long id = friend != null ? friend.id : Long.parseLong(parts[i]);
            array.put(new JSONObject().put("id", id).put("userId", id).put("email", parts[i + 1])
                    .put("nick", friend != null ? friend.nick : "").put("enabled", "1".equals(parts[i + 2])));
        }
        return array;
    }

    private static String kmlOf(byte[] kmz) {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(kmz))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                if (e.getName().endsWith(".kml")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                    return out.toString("UTF-8");
                }
            }
        } catch (Exception ignore) {
            // not a zip
        }
        return null;
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) return null;
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j).trim();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean listHas(String list, String value) {
        for (String v : list.split(",")) if (v.trim().equals(value)) return true;
        return false;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Reply ok() throws Exception {
        return Reply.json(new JSONObject().put("errorCode", 0).toString());
    }

    private static Reply error(int code) throws Exception {
        return Reply.json(new JSONObject().put("errorCode", code).toString());
    }
}
