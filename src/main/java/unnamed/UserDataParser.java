package unnamed;

import org.json.JSONObject;

/**
 * Reads the account server's answer to my_stats: {@code errorCode} and the user's {@code stats}
 * (user id, number of routes and of sites, distance, duration in seconds).
 */
public class UserDataParser {

    public static class Stats {
        public long id;
        public int routeCount;
        public int siteCount;
        public double distance;
        public long duration;
    }

    public static class UserDataResult {
        public int errorCode;
        public Stats stats;
    }

    public UserDataResult parse(String response) throws Exception {
        JSONObject json = new JSONObject(response.substring(response.indexOf('{')));
        UserDataResult r = new UserDataResult();
        r.errorCode = json.getInt("errorCode");
        JSONObject s = json.optJSONObject("stats");
        if (s != null) {
            r.stats = new Stats();
            r.stats.id = s.getLong("id");
            r.stats.routeCount = s.optInt("routeCount");
            r.stats.siteCount = s.optInt("siteCount");
            r.stats.distance = s.optDouble("distance", 0);
            r.stats.duration = s.optLong("duration");
        }
        return r;
    }
}
