package standins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the map-sharing service www.ikimap.com: the app authenticates with Basic auth;
 * login (email, password) gives a user token; createmap with that token and at least three tags
 * stores the GPX file and answers its map id. Errors: 8 bad login, 18 bad token or file, 44 too
 * few tags.
 */
public final class MapSharingService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();
    public final List<Request> maps = new CopyOnWriteArrayList<>();
    private final String appUser;
    private final String appSecret;

    public MapSharingService(String appUser, String appSecret) {
        this.appUser = appUser;
        this.appSecret = appSecret;
    }

    public MapSharingService start() throws Exception {
        ServiceHost.register(this, "www.ikimap.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!appUser.equals(r.user) || !appSecret.equals(r.password)) {
            return Reply.challenge("api", Reply.status(401, "unauthorized"));
        }
        if (r.path.equals("/api/login")) {
            if (!accounts.check(r.field("email"), r.field("password"))) {
                return error("login", 8);
            }
            return Reply.xml("<ikiMapLoginResult modo=\"ok\"><userToken>" + accounts.open(r.field("email"))
                    + "</userToken></ikiMapLoginResult>");
        }
        if (r.path.equals("/api/createmap")) {
            if (accounts.userOf(r.field("userToken")) == null) {
                return error("createmap", 18);
            }
            String tags = r.field("tags");
            if (tags == null || tags.split(",").length < 3) {
                return error("createmap", 44);
            }
            Request.Part file = r.files.get("file");
            try {
                Gpx.parse(file.data);
            } catch (Exception e) {
                return error("createmap", 18);
            }
            maps.add(r);
            return Reply.xml("<ikiMapCreateMapResult modo=\"ok\"><mapID>" + maps.size() + "</mapID></ikiMapCreateMapResult>");
        }
        return Reply.status(404, "not found");
    }

    private static Reply error(String service, int code) {
        return Reply.xml("<ikiMapErrorResult><service>" + service + "</service><errorCode>" + code
                + "</errorCode></ikiMapErrorResult>");
    }
}
