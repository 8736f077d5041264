/*
 * Host, port and scheme held in final fields, rendered as an authority or base URL and compared
 * case-insensitively on host. The constructor keeps the host as given for output and a lowercase
 * copy for equals and hashCode, and lowercases the scheme or defaults it to "http". A port of -1
 * is left out of both rendered forms.
 */
package unnamed;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Locale;

public final class ServerAddress implements Cloneable, Serializable {
    public final String host;
    public final String lowerHost;
    public final InetAddress address;
    public final  int port;
    public final String scheme;

    public ServerAddress(String host, int port, String scheme) {
        this.host = b60.c(host, "Host name");
        // Locale.ENGLISH makes lowercasing independent of the default locale, so equal hosts
        // compare equal on any device.
        this.lowerHost = host.toLowerCase(Locale.ENGLISH);
        if (scheme != null) {
            this.scheme = scheme.toLowerCase(Locale.ENGLISH);
        } else {
            this.scheme = "http";
        }
        this.port = port;
        // No address is resolved here; both constructors leave it null.
        this.address = null;
    }

    public ServerAddress(String host, int port) {
        this(host,port,null);
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getScheme()
    {
        return scheme;
    }

    public String getAuthority() {
        // Example: host "Srv" with port 8080 gives "Srv:8080"; with port -1 it gives "Srv".
        return port != -1 ?
                new StringBuilder(host.length() + 6).append(host).append(":").append(Integer.toString(port)).toString()
                : host;
    }

    public String toBaseUrl() {
        final StringBuilder buf = new StringBuilder();
        buf.append(scheme);
        buf.append("://");
        buf.append(host);
        if (port != -1) {
            buf.append(':');
            buf.append(Integer.toString(port));
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return toBaseUrl();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ServerAddress) {
            final ServerAddress that = (ServerAddress) obj;
            // Hosts "Srv" and "srv" with equal port and scheme are equal, and hashCode reads the
            // same three fields, keeping the two consistent.
            return this.lowerHost.equals(that.lowerHost)
                    && this.port == that.port
                    && this.scheme.equals(that.scheme);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = kw1.d(hash, this.lowerHost);
        hash = kw1.c(hash, this.port);
        hash = kw1.d(hash, this.scheme);
        return hash;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy; every field is a final reference.
        return super.clone();
    }

}
