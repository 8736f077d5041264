package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the track site's search reply: {@code <gpsies><tracks><track>} elements with title,
 * createdDate, trackLengthM, altitude and climb values in metres, isClosed, the start point and the
 * download link.
 */
public class GpsiesTrackParser {

    public final DocumentBuilder builder;

    public GpsiesTrackParser() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder = dbf.newDocumentBuilder();
    }

    public GpsiesTrackList parse(String xml) throws Exception {
        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        if (!"gpsies".equals(doc.getDocumentElement().getNodeName())) {
            throw new Exception("not a track list");
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        GpsiesTrackList list = new GpsiesTrackList();
        NodeList tracks = doc.getElementsByTagName("track");
        for (int i = 0; i < tracks.getLength(); i++) {
            Element e = (Element) tracks.item(i);
            GpsiesTrackList.Track t = new GpsiesTrackList.Track();
            t.name = text(e, "title");
            t.minAltitude = number(e, "altitudeMinHeightM");
            t.maxAltitude = number(e, "altitudeMaxHeightM");
            t.totalAscent = number(e, "totalAscentM");
            t.totalDescent = number(e, "totalDescentM");
            t.length = number(e, "trackLengthM") / 1000d;
            t.oneWay = !"true".equals(text(e, "isClosed"));
            t.latitude = number(e, "startPointLat");
            t.longitude = number(e, "startPointLon");
            t.url = text(e, "downloadLink");
            String date = text(e, "createdDate");
            if (date != null) {
                try {
                    t.date = dateFormat.parse(date);
                } catch (Exception ignore) {
                    // no date shown
                }
            }
            list.items.add(t);
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        if (nodes.getLength() == 0) return null;
        Node n = nodes.item(0);
        return n.getTextContent().trim();
    }

    private static double number(Element parent, String tag) {
        String s = text(parent, tag);
        if (s == null || s.length() == 0) return 0;
        return Double.parseDouble(s);
    }
}
