package standins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the two training-log services (trainingstagebuch.org and app.velohero.com): SSO
 * login with user and pass gives a session; a file upload with that session is stored and gets an
 * id; the answers are the services' XML (view=xml).
 */
public final class TrainingLogService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();
    /** The uploaded files, in order; an upload's id is its index + 1. */
    public final List<Request.Part> uploads = new CopyOnWriteArrayList<>();

    public TrainingLogService start() throws Exception {
        ServiceHost.register(this, "trainingstagebuch.org", "app.velohero.com");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (r.path.equals("/login/sso") || r.path.equals("/sso")) {
            if (!accounts.check(r.field("user"), r.field("pass"))) {
                return Reply.xml("<sso><error>Login failed</error></sso>");
            }
            return Reply.xml("<sso><session>" + accounts.open(r.field("user")) + "</session></sso>");
        }
        if (r.path.equals("/file/upload") || r.path.equals("/upload/file")) {
            if (accounts.userOf(r.field("sso")) == null) {
                return Reply.xml("<upload><error>Not logged in</error></upload>");
            }
            Request.Part file = r.files.get("file");
            try {
                Gpx.parse(file.data);
            } catch (Exception e) {
                return Reply.xml("<upload><error>File not recognised</error></upload>");
            }
            uploads.add(file);
            int id = uploads.size();
            return Reply.xml("<upload><id>" + id + "</id><url-show>https://" + r.host + "/workouts/show/" + id
                    + "</url-show></upload>");
        }
        return Reply.status(404, "not found");
    }
}
