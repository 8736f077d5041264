package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The APRS-IS connection: a TCP link to the server ("host:port", port 14580 when none is given),
 * the login line first, then the server's lines in TNC2 text ("SOURCE>DEST,PATH:body"). Each
 * packet is parsed and posted on the app's bus, on the main thread, as an AprsPacketEvent; a
 * failed or lost connection as one with error set. Lines starting with '#' are the server's
 * comments; a packet the parser cannot read is left out.
 */
public class AprsClient {
    private static AprsClient instance;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;

    public static synchronized AprsClient getInstance() {
        if (instance == null) {
            instance = new AprsClient();
        }
        return instance;
    }

    /** Opens the connection (closing the one before) and reads it on a thread of its own. */
    public synchronized void connect(String loginLine, String serverAddress) {
        disconnect();
        Socket s = new Socket();
        socket = s;
        new Thread(() -> read(s, loginLine, serverAddress), "aprs-is").start();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            close(socket);
            socket = null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Sends the login line again, e.g. with a new filter. */
    public void login(String loginLine) {
        send(loginLine);
    }

    /** Sends one line to the server; nothing when the line is null or there is no connection. */
    public void send(String line) {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (line != null && isConnected()) {
            writer.execute(() -> write(s, line));
        }
    }

    private void read(Socket s, String loginLine, String serverAddress) {
        try {
            int colon = serverAddress.lastIndexOf(':');
            String host = colon > 0 ? serverAddress.substring(0, colon) : serverAddress;
            int port = colon > 0 ? Integer.parseInt(serverAddress.substring(colon + 1).trim()) : 14580;
            s.connect(new InetSocketAddress(host.trim(), port), 20000);
            write(s, loginLine);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                ConnectionInfo packet;
                try {
                    packet = AprsParser.parse(line);
                } catch (Exception e) {
                    continue;
                }
                if (packet != null) post(new AprsPacketEvent(packet, false));
            }
            throw new IOException("closed by the server");
        } catch (Exception e) {
            synchronized (this) {
                // a connection that disconnect() closed is no fault
                if (socket != s) return;
                socket = null;
            }
            close(s);
            post(new AprsPacketEvent(null, true));
        }
    }

    private static void write(Socket s, String line) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the reader sees the broken connection
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void post(AprsPacketEvent event) {
        Aplicacion app = Aplicacion.instance;
        app.runOnUiThread(() -> app.initNotifier.post(event));
    }
}
