package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads a Path from a JSON string; any other token goes to the context's unexpected-token
 * handling.
 */
public class PathDeserializer extends BaseDeserializer<Path> {
    public PathDeserializer() {
        super(Path.class);
    }

    public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (!p.hasToken(JsonToken2.VALUE_STRING)) {
            return (Path)ctxt.handleUnexpectedToken(Path.class, p);
        } else {
            String str = p.getText();
            // without ':' (58), or with a leading drive letter, the value is a plain path, not a URI
            if (str.indexOf(58) < 0 || isDrivePath(str)) {
                return Paths.get(str);
            } else {
                try {
                    // A malformed URI is reported through the context's instantiation-problem
                    // handling rather than thrown.
                    URI uri = new URI(str);
                    // a URI without a scheme is a plain path that contains ':'
                    return uri.getScheme() == null ? Paths.get(str) : Paths.get(uri);
                } catch (URISyntaxException ex) {
                    return (Path)ctxt.handleInstantiationProblem(this.handledType(), str, ex);
                }
            }
        }
    }

    private static boolean isDrivePath(String str) {
        return str.length() > 1 && str.charAt(1) == ':' && Character.isLetter(str.charAt(0));
    }
}
