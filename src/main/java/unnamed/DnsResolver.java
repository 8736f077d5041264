package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Used for doing hostname resolution.
 *
 */
public interface DnsResolver {

    /**
     * Resolves an hostname to its IP addresses.
     * @param host the hostname to resolve.
     * @return the resolved IP addresses.
     */
    InetAddress[] resolve(final String host) throws UnknownHostException;
}
