package standins;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an APRS-IS server (text lines over TCP) in tests: listens on a free port of the
 * address its host name resolves to (aprs.example in the test hosts file), greets each client with
 * a '#' banner, reads its login line ("user CALL pass CODE vers NAME VERSION filter ..."), answers
 * "# logresp CALL verified|unverified, server STANDIN" (the passcode is checked with the APRS-IS
 * hash of the call), then sends it every packet the test has fed and feeds later. The lines a
 * verified client sends after its login are kept in received; those of an unverified one are
 * dropped, as APRS-IS does.
 */
public final class AprsIsServer implements Closeable {
    public final List<String> logins = new CopyOnWriteArrayList<>();
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> feed = new ArrayList<>();
    private final List<OutputStream> clients = new ArrayList<>();
    private final ServerSocket server;
    private final String host;

    public AprsIsServer(String host) throws IOException {
        this.host = host;
        server = new ServerSocket(0, 5, InetAddress.getByName(host));
        Thread t = new Thread(this::accept, "aprs-is stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** The "host:port" the app's aprs_ip setting takes. */
    public String address() {
        return host + ":" + server.getLocalPort();
    }

    /** Sends a packet ("SOURCE>DEST,PATH:body") to the clients logged in and to those to come. */
    public synchronized void feed(String packet) {
        feed.add(packet);
        for (OutputStream out : clients) {
            write(out, packet);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "aprs-is client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            OutputStream out = socket.getOutputStream();
            write(out, "# aprs-is stand-in");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String login = in.readLine();
            if (login == null) return;
            logins.add(login);
            String[] f = login.trim().split("\\s+");
            String call = f.length > 1 ? f[1] : "";
            boolean verified = f.length > 3 && f[3].equals(String.valueOf(passcode(call)));
            synchronized (this) {
                write(out, "# logresp " + call + (verified ? " verified" : " unverified") + ", server STANDIN");
                for (String packet : feed) {
                    write(out, packet);
                }
                clients.add(out);
            }
            String line;
            while ((line = in.readLine()) != null) {
                if (verified && !line.startsWith("#")) received.add(line);
            }
            synchronized (this) {
                clients.remove(out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** The APRS-IS passcode of a call sign (its SSID left out). */
    static int passcode(String call) {
        String base = call.toUpperCase(Locale.US).split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < base.length(); i += 2) {
            hash ^= base.charAt(i) << 8;
            if (i + 1 < base.length()) hash ^= base.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    private static void write(OutputStream out, String line) {
        try {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (OutputStream out : clients) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
