/*
 * Maps server addresses to Handler2 values in a HashMap and normalises every key through
 * adjustPort. A host with no port and the same host with its resolved port therefore share one
 * entry. put, remove and get reject a null host through Args.notNull before normalising it. When
 * no resolver is given, DefaultResultReader.INSTANCE resolves ports.
 */
package unnamed;

import java.util.HashMap;

public class HostAuthCache implements Repository {
    public final ResultReader portResolver;
    public final HashMap<ServerAddress, Handler2> cache;

    public HostAuthCache() {
        this(null);
    }

    public HostAuthCache(final ResultReader portResolver) {
        cache = new HashMap<>();
        this.portResolver = (portResolver != null) ? portResolver :
                DefaultResultReader.INSTANCE;
    }

    @Override
    public void put(final ServerAddress host, final Handler2 authScheme) {
        Args.notNull(host, "HTTP host");
        cache.put(adjustPort(host), authScheme);
    }

    @Override
    public void remove(final ServerAddress host) {
        Args.notNull(host, "HTTP host");
        cache.remove(adjustPort(host));
    }

    @Override
    public Handler2 get(final ServerAddress host) {
        Args.notNull(host, "HTTP host");
        return this.cache.get(adjustPort(host));
    }

    @Override
    public String toString() {
        return cache.toString();
    }

    // Fills in the resolved port when the host has none; keeps the host as is if resolving fails
    public ServerAddress adjustPort(ServerAddress host) {
        // Zero or a negative port counts as unset. For example, port -1 with a resolver that
        // returns 443 gives a new address with port 443 and the same host and scheme.
        if (host.getPort() <= 0) {
            int port;
            try {
                port = this.portResolver.read(host);
            } catch (ReadException ex) {
                // After a failed lookup the key keeps no port, so it differs from the key of an
                // entry whose port did resolve.
                return host;
            }
            return new ServerAddress(host.getHost(), port, host.getScheme());
        } else {
            return host;
        }
    }
}
