package standins;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the route site www.openxplora.com (cookie session): /action/loginProcess
 * (j_username, j_password) sets the session cookie, or answers a page with class="error";
 * /action/rest/guardarDatosBasicosTrack saves a track's data and answers
 * {"success":"ok","idTrack":"N"}; /action/rest/uploadTrack.single stores the file of that track.
 */
public final class RouteSiteService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();

    /** One saved track: its data fields and, once uploaded, its file. */
    public static final class Saved {
        public String user;
        public Map<String, List<String>> data;
        public byte[] file;
    }

    public final Map<Integer, Saved> tracks = new ConcurrentHashMap<>();
    public final List<Integer> order = new CopyOnWriteArrayList<>();

    public RouteSiteService start() throws Exception {
        ServiceHost.register(this, "www.openxplora.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (r.path.equals("/action/loginProcess")) {
            if (!accounts.check(r.field("j_username"), r.field("j_password"))) {
                return new Reply(200, "text/html", "<html><p class=\"error\">Wrong user or password</p></html>".getBytes("UTF-8"));
            }
            return new Reply(200, "text/html", "<html><p>Welcome</p></html>".getBytes("UTF-8"))
                    .header("Set-Cookie", "JSESSIONID=" + accounts.open(r.field("j_username")) + "; Path=/");
        }
        String user = accounts.userOf(r.cookie("JSESSIONID"));
        if (user == null) {
            return Reply.status(403, "no session");
        }
        if (r.path.equals("/action/rest/guardarDatosBasicosTrack")) {
            if (r.field("titulo") == null) {
                return Reply.json("{\"success\":\"error\"}");
            }
            Saved s = new Saved();
            s.user = user;
            s.data = r.form;
            synchronized (this) {
                order.add(order.size() + 1);
                tracks.put(order.size(), s);
                return Reply.json("{\"success\":\"ok\",\"idTrack\":\"" + order.size() + "\"}");
            }
        }
        if (r.path.equals("/action/rest/uploadTrack.single")) {
            Saved s = tracks.get(Integer.parseInt(r.field("idTrack")));
            Request.Part file = r.files.get("file");
            if (s == null || !user.equals(s.user) || file == null) {
                return Reply.status(400, "El fichero enviado no se reconoce");
            }
            s.file = file.data;
            return new Reply(200, "text/html", "<html>ok</html>".getBytes("UTF-8"));
        }
        return Reply.status(404, "not found");
    }
}
