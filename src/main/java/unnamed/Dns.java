/*
 * Defines a hostname-to-addresses lookup. The SYSTEM instance resolves through
 * InetAddress.getAllByName and returns the addresses as a list. It rejects a null hostname with
 * UnknownHostException, and it converts a NullPointerException thrown during resolution into an
 * UnknownHostException carrying it as cause.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

public interface Dns {
    static Dns SYSTEM = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            if (hostname != null) {
                try {
                    return Arrays.asList(InetAddress.getAllByName(hostname));
                } catch (NullPointerException e) {
                    UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                    unknownHostException.initCause(e);
                    throw unknownHostException;
                }
            }
            throw new UnknownHostException("hostname == null");
        }
    };

    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
