package standins;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One request to a stand-in service, decoded: the query, the form fields (url-encoded or
 * multipart, a repeated name keeps every value), the uploaded files, Basic credentials and
 * cookies.
 */
public final class Request {

    /** An uploaded file part. */
    public static final class Part {
        public final String fileName;
        public final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        /** The content, unpacked when it is gzipped. */
        public byte[] unzipped() throws Exception {
            if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
                return data;
            }
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    public final String method;
    public final String host;
    public final String path;
    public final Headers headers;
    public final Map<String, List<String>> query = new LinkedHashMap<>();
    public final Map<String, List<String>> form = new LinkedHashMap<>();
    public final Map<String, Part> files = new LinkedHashMap<>();
    public String user;
    public String password;

    Request(String method, String host, URI uri, Headers headers, byte[] body) throws Exception {
        this.method = method;
        this.host = host;
        this.path = uri.getPath();
        this.headers = headers;
        decodeForm(uri.getRawQuery(), query);
        String auth = headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            user = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? null : pair.substring(colon + 1);
        }
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            // The boundary is everything after "boundary=" with its quotes removed, so in this
            // stub a parameter that follows it in the Content-Type header stays part of the
            // boundary, although the multipart format allows parameters in any order.
            decodeMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            String charset = type.toLowerCase().contains("utf-8") ? "UTF-8" : "ISO-8859-1";
            decodeForm(new String(body, charset), form, charset);
        }
    }

    /** The first value of a form field, or null. */
    public String field(String name) {
        List<String> v = form.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The first value of a query parameter, or null. */
    public String param(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The value of a cookie sent with the request, or null. */
    public String cookie(String name) {
        List<String> all = headers.get("Cookie");
        if (all == null) return null;
        for (String line : all) {
            for (String c : line.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return null;
    }

    private static void decodeForm(String text, Map<String, List<String>> into) throws Exception {
        decodeForm(text, into, "UTF-8");
    }

    private static void decodeForm(String text, Map<String, List<String>> into, String charset) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], charset);
            String v = kv.length > 1 ? URLDecoder.decode(kv[1], charset) : "";
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private void decodeMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) break;
            int end = next - 2; // CRLF before the delimiter
            byte[] data = new byte[Math.max(0, end - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerValue(partHeaders, "name");
            String fileName = headerValue(partHeaders, "filename");
            if (fileName != null) {
                files.put(name, new Part(fileName, data));
            } else if (name != null) {
                form.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String lower = headers.toLowerCase();
        // Only a quoted value is found here: a name or filename written as a bare token, which
        // Content-Disposition also allows, gives null in this stub; the key is matched in the
        // lowercased copy, so its case does not matter, while the value is cut from the header as
        // sent.
        int i = lower.indexOf("; " + key + "=\"");
        if (i < 0) i = lower.indexOf(" " + key + "=\"");
        if (i < 0) return null;
        int s = headers.indexOf('"', i) + 1;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
