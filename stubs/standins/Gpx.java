package standins;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** What the stand-ins read from an uploaded GPX file: name, points, start and length. */
public final class Gpx {
    public final String name;
    public final double[][] points;

    private Gpx(String name, double[][] points) {
        this.name = name;
        this.points = points;
    }

    /** Reads the track points (lat, lon, ele); throws when the data is no GPX with points. */
    public static Gpx parse(byte[] data) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
        // The parser is not namespace-aware, so tags match by their literal names; a file written
        // with a gpx: prefix is rejected.
        if (!"gpx".equals(doc.getDocumentElement().getNodeName())) {
            throw new Exception("not GPX");
        }
        NodeList pts = doc.getElementsByTagName("trkpt");
        if (pts.getLength() == 0) {
            throw new Exception("no track points");
        }
        double[][] p = new double[pts.getLength()][3];
        for (int i = 0; i < p.length; i++) {
            Element e = (Element) pts.item(i);
            p[i][0] = Double.parseDouble(e.getAttribute("lat"));
            p[i][1] = Double.parseDouble(e.getAttribute("lon"));
            NodeList ele = e.getElementsByTagName("ele");
            // A point with no ele element counts as 0 m.
            p[i][2] = ele.getLength() > 0 ? Double.parseDouble(ele.item(0).getTextContent().trim()) : 0;
        }
        NodeList names = doc.getElementsByTagName("name");
        String name = names.getLength() > 0 ? names.item(0).getTextContent().trim() : "";
        return new Gpx(name, p);
    }

    /** Length in metres along the points. */
    public double length() {
        double d = 0;
        for (int i = 1; i < points.length; i++) {
            d += distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
        }
        return d;
    }

    public double minEle() {
        double m = Double.MAX_VALUE;
        for (double[] p : points) m = Math.min(m, p[2]);
        return m;
    }

    public double maxEle() {
        double m = -Double.MAX_VALUE;
        for (double[] p : points) m = Math.max(m, p[2]);
        return m;
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
