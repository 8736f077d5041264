package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the online services' hosts in tests: one HTTP (80) and one HTTPS (443) listener on
 * a loopback address that hand each request to the stand-in service registered for its Host
 * header. The test JVM resolves names through the hosts file of -Djdk.net.hosts.file (a copy of
 * src/test/resources/hosts in target/); on start the service names there are pointed at this
 * worktree's own loopback address 127.x.y.z (from the file's path), so test runs of several
 * worktrees on one machine do not share ports. The JVM trusts the certificate of
 * src/test/resources/standins.p12 (see README, Online services).
 */
public final class ServiceHost {

    /** A stand-in service: computes the reply of one request. */
    public interface Service {
        Reply handle(Request request) throws Exception;
    }

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    private ServiceHost() {
    }

    /** Registers the service for the host names and starts the listeners if they are not running. */
    public static synchronized void register(Service service, String... hosts) throws Exception {
        for (String h : hosts) {
            SERVICES.put(h, service);
        }
        if (http == null) {
            String address = loopbackAddress();
            http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            http.createContext("/", ServiceHost::serve);
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
            https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", ServiceHost::serve);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
        }
    }

    /** Stops the listeners and forgets every service. */
    public static synchronized void stop() {
        SERVICES.clear();
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
    }

    /**
     * The loopback address of this worktree's tests, written into the hosts file for every name
     * but localhost.
     */
    private static String loopbackAddress() throws Exception {
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) {
            return "127.0.0.1";
        }
        int h = new File(hosts).getAbsolutePath().hashCode() & 0x7fffffff;
        String address = "127." + (1 + h % 250) + "." + (1 + (h / 250) % 250) + "." + (1 + (h / 62500) % 250);
        Path path = Paths.get(hosts);
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            out.append(f.length == 2 && !f[1].equals("localhost") ? address + " " + f[1] : line).append('\n');
        }
        Files.write(path, out.toString().getBytes(StandardCharsets.UTF_8));
        return address;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = ServiceHost.class.getResourceAsStream("/standins.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) {
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            Service service = host == null ? null : SERVICES.get(host);
            if (service == null) {
                reply = Reply.status(404, "no such host");
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                Request request = new Request(ex.getRequestMethod(), host, ex.getRequestURI(),
                        ex.getRequestHeaders(), body.toByteArray());
                reply = service.handle(request);
            }
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                ex.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            ex.getResponseHeaders().add("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } catch (Exception ignore) {
            // the client went away
        } finally {
            ex.close();
        }
    }
}
