/*
 * Output buffer over a socket's stream. Its size is the requested value, or the socket's
 * send-buffer size when that value is negative, and is then raised to at least 1024 bytes.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

@Deprecated
public class SocketSessionOutputBuffer extends SessionOutputBufferBase {

    public SocketSessionOutputBuffer(
            final Socket socket,
            int buffersize,
            final ConnectionParams params) throws IOException {
        super();
        ArgumentChecks.notNull(socket, "Socket");
        int n = buffersize;
        if (n < 0) {
            n = socket.getSendBufferSize();
        }
        // Enforces the floor; for example, a request of 512 becomes 1024.
        if (n < 1024) {
            n = 1024;
        }
        init(socket.getOutputStream(), n, params);
    }

}
