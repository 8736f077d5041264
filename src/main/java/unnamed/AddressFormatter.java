package unnamed;

import org.apache.http.util.Args;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Formats a socket address.
 */
public final class AddressFormatter {

    /**
     * Appends the socket address.
     *
     * @param buf A buffer of characters
     * @param socketAddress A non-null socket address instance
     */
    public static void appendAddress(final StringBuilder buf, final SocketAddress socketAddress) {
        Args.notNull(buf, "Buffer");
        Args.notNull(socketAddress, "Socket address");

        // Inet addresses print as host address, colon, port. An unresolved one has no InetAddress,
        // so "null" is appended before the port. Other kinds use toString.
        if (socketAddress instanceof InetSocketAddress) {
            final InetSocketAddress addr = (InetSocketAddress) socketAddress;
            final InetAddress inetaddr = addr.getAddress();
            buf.append(inetaddr != null ? inetaddr.getHostAddress() : inetaddr);
            buf.append(':');
            buf.append(addr.getPort());
        } else {
            buf.append(socketAddress);
        }
    }

}
