/*
 * Static helpers for building HTTP requests: filling in a default User-Agent header, joining a
 * query onto a URL, encoding one parameter, and converting between a delimited key=value string
 * and a list of entries. joinParams writes ';' separators, which parseParams accepts, so a list
 * whose keys and values hold no '=', ',', ';' or '&' survives a round trip.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

public class HttpRequestUtil {
    /**
     * Mutates the list in place; the key match is case-sensitive, so an existing "user-agent"
     * entry does not stop a second header being added.
     */
    public static void addUserAgentHeader(ArrayList<Map.Entry<String, String>> headers) {
        boolean hasUserAgent = false;
        for (Map.Entry<String, String> header : headers) {
            if ("User-Agent".equals(header.getKey())) {
                hasUserAgent = true;
                break;
            }
        }
        if (!hasUserAgent) {
            headers.add(new java.util.AbstractMap.SimpleEntry<>("User-Agent", Aplicacion.instance.settings.userAgent));
        }
    }

    public static String appendQuery(String urlTemplate, String query) {
        if (!urlTemplate.contains("?")) {
            return urlTemplate + '?' + query;
        }
        if (!urlTemplate.endsWith("?") && !urlTemplate.endsWith("&")) {
            return urlTemplate + '&' + query;
        }
        return urlTemplate + query;
    }

    public static String encodeParam(String key, String value) {
        try {
            // The leading '&' means the result is meant to follow an existing parameter; if UTF-8
            // were unsupported the value would go out unencoded.
            return "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "&" + key + "=" + value;
        }
    }

    public static ArrayList<Map.Entry<String, String>> parseParams(String raw) {
        ArrayList<Map.Entry<String, String>> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        // Pieces that do not split into exactly two parts are dropped: "a=1; b=2,c" yields a/1 and
        // b/2, while "c", "d=" and "e=f=g" vanish.
        String[] parts = raw.split("[,;&]");
        for (String part : parts) {
            String[] kv = part.trim().split("=");
            if (kv.length == 2) {
                out.add(new MapSourceRegistry.KeyValuePair(kv[0].trim(), kv[1].trim()));
            }
        }
        return out;
    }

    public static String joinParams(java.util.List<Map.Entry<String, String>> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append(";");
            }
            // Drops the trailing ';', so an empty or null list gives "".
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }
}
