package standins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the OSM GPS-trace upload (api.openstreetmap.org/api/0.6/gpx/create): Basic auth,
 * a multipart "file" (gzipped *.gz accepted), description/tags/visibility in the query; a stored
 * trace answers its numeric id as text.
 */
public final class OsmTraceService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();

    /** One stored trace. */
    public static final class Trace {
        public String user;
        public String fileName;
        public byte[] gpx;
        public String description;
        public String tags;
        public String visibility;
    }

    public final List<Trace> traces = new CopyOnWriteArrayList<>();

    public OsmTraceService start() throws Exception {
        ServiceHost.register(this, "api.openstreetmap.org");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/api/0.6/gpx/create") || !"POST".equals(r.method)) {
            return Reply.status(404, "Not Found");
        }
        if (!accounts.check(r.user, r.password)) {
            return Reply.status(401, "Unauthorized");
        }
        Request.Part file = r.files.get("file");
        // The OSM API takes description, tags and visibility as multipart form fields beside the
        // file; this stub reads them only from the URL query.
        String visibility = r.param("visibility");
        if (file == null || visibility == null) {
            return Reply.status(400, "Bad Request");
        }
        Trace t = new Trace();
        t.gpx = file.unzipped();
        try {
            Gpx.parse(t.gpx);
        } catch (Exception e) {
            return Reply.status(400, "Bad Request");
        }
        t.user = r.user;
        t.fileName = file.fileName;
        t.description = r.param("description");
        t.tags = r.param("tags");
        t.visibility = visibility;
        traces.add(t);
        return Reply.text(String.valueOf(1000 + traces.size()));
    }
}
