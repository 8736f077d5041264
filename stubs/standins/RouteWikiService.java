package standins;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the route wiki www.wikirutas.es: /api/uploadtrack.asp?clave&username&password with
 * a multipart "gpx" file; a stored track answers
 * {@code <uploadtrack><result>ok</result><url>…</url></uploadtrack>}, a refusal gives the reason.
 * Answers are ISO-8859-1.
 */
public final class RouteWikiService implements ServiceHost.Service {
    public final Accounts accounts = new Accounts();
    public final List<byte[]> tracks = new CopyOnWriteArrayList<>();
    private final String key;

    public RouteWikiService(String key) {
        this.key = key;
    }

    public RouteWikiService start() throws Exception {
        ServiceHost.register(this, "www.wikirutas.es");
        return this;
    }

    @Override
    public Reply handle(Request r) throws Exception {
        if (!r.path.equals("/api/uploadtrack.asp")) {
            return Reply.status(404, "not found");
        }
        if (!key.equals(r.param("clave"))) {
            return refuse("Clave de aplicación no válida");
        }
        if (!accounts.check(r.param("username"), r.param("password"))) {
            return refuse("Usuario o contraseña incorrectos");
        }
        Request.Part gpx = r.files.get("gpx");
        try {
            Gpx.parse(gpx.data);
        } catch (Exception e) {
            return refuse("El fichero no es un track GPX");
        }
        tracks.add(gpx.data);
        return answer("<result>ok</result><url>https://www.wikirutas.es/ruta/" + tracks.size() + "</url>");
    }

    private static Reply refuse(String reason) throws Exception {
        return answer("<result>error</result><reason>" + reason + "</reason>");
    }

    private static Reply answer(String inner) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><uploadtrack>" + inner + "</uploadtrack>";
        return new Reply(200, "text/xml; charset=ISO-8859-1", xml.getBytes("ISO-8859-1"));
    }
}
