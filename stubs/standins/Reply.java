package standins;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The reply a stand-in service gives to one request. */
public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply xml(String text) {
        return new Reply(200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply json(String text) {
        return new Reply(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String text) {
        return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply status(int status, String text) {
        return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** 401 asking for Basic credentials (HttpClient sends them only when asked). */
    public static Reply challenge(String realm, Reply body) {
        return new Reply(401, body.contentType, body.body).header("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
