/*
 * Creates unconnected plain sockets and connects them, binding a local address first when one is
 * given; the factory holds no state, so one shared INSTANCE serves every caller.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Factory for creating plain sockets.
 */
public class DirectSocketFactory implements ConnectionSocketFactory {

    public final static DirectSocketFactory INSTANCE = new DirectSocketFactory();

    public static DirectSocketFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Socket createSocket(final HttpContext context) throws IOException {
        return new Socket();
    }

    @Override
    public Socket connect(
            final int connectTimeout,
            final Socket socket,
            final ServerAddress host, // unused
            final InetSocketAddress remoteAddress,
            final InetSocketAddress localAddress,
            final HttpContext context) throws IOException {

        // A socket passed in by the caller is reused; a new one is made only when it is null.
        final Socket sock = socket != null ? socket : createSocket(context);
        if (localAddress != null) {
            sock.bind(localAddress);
        }
        // The timeout follows Socket.connect, where 0 waits without limit. On failure the socket
        // is closed, even one the caller supplied, and an error while closing is swallowed so the
        // original connect exception is what gets rethrown.
        try {
            sock.connect(remoteAddress, connectTimeout);
        } catch (final IOException ex) {
            try {
                sock.close();
            } catch (final IOException ignore) {
            }
            throw ex;
        }
        return sock;
    }
}
