package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where an address redirects to (its Location header), for the connections that follow
 * one redirect by hand, such as from http to https, which HttpURLConnection does not follow.
 */
public class RedirectResolver {

    /** The absolute target of the redirect, or null when there is none or the request fails. */
    public static String resolve(String url) {
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(12000);
            con.setReadTimeout(12000);
            String location = con.getHeaderField("Location");
            return location == null ? null : new URL(u, location).toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }
}
