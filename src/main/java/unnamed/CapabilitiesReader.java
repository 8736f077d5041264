/*
 * Downloads an XML document over HTTP and parses it namespace-aware, then offers lookups by local
 * name so elements match whatever prefix or namespace the server uses. children and child look one
 * level down, all searches the whole subtree, and text reads one child's trimmed text.
 */
package unnamed;

import android.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Fetches an OGC GetCapabilities document and reads its elements by local name (WMS and WMTS parsers). */
final class CapabilitiesReader {

    private CapabilitiesReader() {
    }

    static Document fetch(String url, String user, String password, List<Map.Entry<String, String>> headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts in milliseconds: 20 s to connect, 30 s for each read.
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        if (user != null && user.length() > 0) {
            // Basic auth sends "user:password" as UTF-8 in Base64 without line breaks; a null
            // password becomes empty.
            String auth = user + ":" + (password == null ? "" : password);
            c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // Extra headers are set after auth, so one named Authorization replaces the Basic
        // credentials.
        if (headers != null) for (Map.Entry<String, String> h : headers) c.setRequestProperty(h.getKey(), h.getValue());
        // Any status but 200 fails, including other 2xx codes.
        if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode());
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Needed so getLocalName yields names without prefix; otherwise local() would fall back to
        // prefixed node names.
        f.setNamespaceAware(true);
        try (InputStream in = c.getInputStream()) {
            return f.newDocumentBuilder().parse(in);
        } finally {
            // Runs after try-with-resources has already closed the stream.
            c.disconnect();
        }
    }

    /** The child elements of e with the local name. */
    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(local(n))) out.add((Element) n);
        }
        return out;
    }

    static Element child(Element e, String name) {
        List<Element> l = children(e, name);
        return l.isEmpty() ? null : l.get(0);
    }

    static String text(Element e, String name) {
        Element c = e == null ? null : child(e, name);
        // Null when e is null or has no such child; getTextContent joins the text of all
        // descendants.
        return c == null ? null : c.getTextContent().trim();
    }

    /** Every element below e with the local name, in document order. */
    static List<Element> all(Element e, String name) {
        List<Element> out = new ArrayList<>();
        // The "*" namespace matches elements in any namespace, and in none.
        NodeList nl = e.getElementsByTagNameNS("*", name);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    static String local(Node n) {
        // Nodes without a local name fall back to the full node name, prefix included.
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}
