/*
 * Reads waypoints from a LOC XML document into a list of Waypoint3 objects. loadWaypoints opens
 * the file when no stream is given, hands it to parseWaypoints, and always closes the stream.
 * parseWaypoints builds a namespace-aware DOM tree; if the first parse fails and a path is known,
 * it reparses the file with the charset that detectEncoding reads from the XML header. Waypoint
 * elements that fail to read are logged and skipped, so the list can be shorter than the number of
 * elements.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads waypoints from LOC XML files
 */
public class LocWaypointReader {

    /**
     * Looks only at the first line, lowercased, and takes the text between the first double quote
     * after "encoding" and the next quote; for example, encoding="ISO-8859-1" gives "iso-8859-1".
     * An empty file, an unreadable file or a missing closing quote throws, the error is swallowed,
     * and the result stays "utf-8".
     */
    public static String detectEncoding(String file) {
        String encode = "utf-8";

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String l = br.readLine().toLowerCase();

            int i = l.indexOf("encoding");
            if (i > -1) {
                // When no quote follows, indexOf returns -1, so i becomes 0 and the substring step
                // is skipped.
                i = l.indexOf("\"", i) + 1;
                if (i > 0) encode = l.substring(i, l.indexOf("\"", i));
            }

        } catch (Exception e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
        return encode;
    }

    public static ArrayList<Waypoint3> parseWaypoints(InputStream xml, String file, boolean loadHidden) throws Exception {
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        fac.setNamespaceAware(true);

        DocumentBuilder df = fac.newDocumentBuilder();
        // never resolve external entities
        df.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // An empty source makes every external DTD or entity read as empty text, so
                // nothing is fetched.
                return new InputSource(new StringReader(""));
            }
        });

        Document d = null;

        try {
            d = df.parse(new InputSource(xml));
        } catch (Exception e2) {
            // Without a path the stream cannot be reopened, so the first parse error is wrapped
            // and rethrown.
            if (file == null)
                throw new Exception(e2);
            // retry reading the file with the encoding declared in its header
            FileInputStream fis = new FileInputStream(file);
            try {
                InputStreamReader isr = new InputStreamReader(fis, detectEncoding(file));
                d = df.parse(new InputSource(isr));
            } finally {
                fis.close();
            }
        }

        org.w3c.dom.Element e = d.getDocumentElement();

        if (e == null)
            throw new Exception();
        // Namespace awareness is what makes getLocalName return the bare "loc" even when the root
        // has a prefix.
        if (!e.getLocalName().equals("loc"))
            throw new Exception();
        NodeList wpl = e.getElementsByTagName("waypoint");

        int n = wpl.getLength();
        ArrayList<Waypoint3> wptList = new ArrayList<Waypoint3>(n);
        String name = "";

        for (int i = 0; i < n; i++) {
            // Reset so that the warning below names only the waypoint being read.
            name = "";
            try {
                Element el = (Element) wpl.item(i);

                String id = "";
                String link1Href = "";
                String link1Text = "";

                // getElementsByTagName searches all descendants and only the first match is used.
                Element nameTag = (Element) el.getElementsByTagName("name").item(0);
                if (nameTag != null) {
                    name = nameTag.hasChildNodes() ? nameTag.getFirstChild().getNodeValue() : "";
                    id = nameTag.getAttribute("id");
                }
                // 0: no type, 1: other type, 2: geocache
                int t = 0;
                Element typeTag = (Element) el.getElementsByTagName("type").item(0);
                if (typeTag != null && typeTag.hasChildNodes()) {
                    String typeStr = typeTag.getFirstChild().getNodeValue();
                    // A type other than "Geocache" (case ignored) gives 1, and a missing or empty
                    // type tag gives 0.
                    t = typeStr.equalsIgnoreCase("Geocache") ? 2 : 1;
                }

                // Coordinates are required: a missing coord element or a lon/lat that does not
                // parse throws, and that waypoint is skipped.
                Element ll = (Element) el.getElementsByTagName("coord").item(0);
                double lon = Double.parseDouble(ll.getAttribute("lon"));
                double lat = Double.parseDouble(ll.getAttribute("lat"));
                Element linkTag = (Element) el.getElementsByTagName("link").item(0);
                if (linkTag != null && linkTag.hasChildNodes()) {
                    link1Href = linkTag.getFirstChild().getNodeValue();
                    link1Text = linkTag.getAttribute("text");
                }

                wptList.add(new Waypoint3(null, 0, 0, lon, lat, 0.0F, null, t,
                        name, "", id, link1Text, link1Href, null, null));

            } catch (Exception e2) {
                Log.w("geoapp-->", "error reading geocache: " + name);
            }
        }
        return wptList;
    }

    /**
     * Any Throwable yields an empty list, and a stream passed in by the caller is closed here as
     * well.
     */
    public static ArrayList<Waypoint3> loadWaypoints(String file, InputStream xml, boolean loadHidden) {
        ArrayList<Waypoint3> wpList = new ArrayList<Waypoint3>();

        try {

            if (xml == null) {
                xml = new FileInputStream(file);
            }

            wpList = parseWaypoints(xml, file, loadHidden);

        } catch (Throwable t) {
        } finally {
            try {
                if (xml != null) {
                    xml.close();
                }
            } catch (IOException e) {
            }
        }
        return wpList;
    }
}
