/*
 * Holds a host, port, path and secure flag in normalised form: the host is lower-cased, a blank
 * path becomes "/", and toString renders "[(secure)host:port/path]".
 */
package unnamed;

import org.apache.http.util.Args;

import java.util.Locale;

public final class HostOrigin {

    public final String host;

    public final String path;

    public final int port;

    public final boolean secure;

    public HostOrigin(final String host, final int port, final String path, final boolean secure) {
        // The Args checks throw IllegalArgumentException for a blank host, a negative port or a
        // null path; port 0 is accepted.
        Args.notBlank(host, "Host");
        Args.notNegative(port, "Port");
        Args.notNull(path, "Path");
        this.host = host.toLowerCase(Locale.ENGLISH);
        this.port = port;
        // A path of only spaces, such as "  ", is replaced by "/", while a non-blank path is kept
        // untrimmed.
        if (path.trim().length() != 0) {
            this.path = path;
        } else {
            this.path = "/";
        }
        this.secure = secure;
    }


    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if (secure) buffer.append("(secure)");
        buffer.append(host);
        buffer.append(':');
        buffer.append(Integer.toString(port));
        buffer.append(path);
        buffer.append(']');
        return buffer.toString();
    }

    public String getHost() {
        return host;
    }
    public String getPath() {
        return path;
    }
    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }
}
