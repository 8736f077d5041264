/*
 * Checks the path and the account, then keeps each accepted request in public lists for tests;
 * only uploads are parsed as GPX, and a start answers as its id the count of stored activities,
 * uploads included.
 */
package standins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the activity-log API www.mapmytracks.com/api/: Basic auth with the user's
 * credentials, the action in the "request" field. upload_activity stores the GPX text (sent with
 * its newlines turned into spaces); start/update/stop_activity keep a live activity. Answers are
 * {@code <message><type>…</type></message>}.
 */
public final class ActivityLogService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();
    public final List<Request> activities = new CopyOnWriteArrayList<>();
    public final List<String> livePoints = new CopyOnWriteArrayList<>();
    public final List<String> stopped = new CopyOnWriteArrayList<>();

    public ActivityLogService start() throws Exception {
        ServiceHost.register(this, "www.mapmytracks.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/api/")) {
            return Reply.status(404, "not found");
        }
        if (!accounts.check(r.user, r.password)) {
            return Reply.challenge("api", type("error", "<reason>unauthorised</reason>"));
        }
        String request = r.field("request");
        if ("upload_activity".equals(request)) {
            try {
                Gpx.parse(r.field("gpx_file").getBytes("UTF-8"));
            } catch (Exception e) {
                return type("error", "<reason>invalid gpx</reason>");
            }
            activities.add(r);
            return type("success", "");
        }
        if ("start_activity".equals(request)) {
            activities.add(r);
            livePoints.add(r.field("points"));
            return type("activity_started", "<activity_id>" + activities.size() + "</activity_id>");
        }
        if ("update_activity".equals(request)) {
            livePoints.add(r.field("points"));
            return type("activity_updated", "");
        }
        if ("stop_activity".equals(request)) {
            stopped.add(r.field("activity_id"));
            return type("activity_stopped", "");
        }
        return type("error", "<reason>unknown request</reason>");
    }

    private static Reply type(String type, String more) {
        return Reply.xml("<message><type>" + type + "</type>" + more + "</message>");
    }
}
