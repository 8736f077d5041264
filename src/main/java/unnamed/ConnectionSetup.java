package unnamed;

/**
 * Prepares HttpURLConnection before a connection is opened: pooled keep-alive connections are
 * turned off, so every upload starts on a fresh connection.
 */
public class ConnectionSetup {

    public static void prepare() {
        System.setProperty("http.keepAlive", "false");
    }
}
