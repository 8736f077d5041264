/*
 * Reads waypoints from a KML document by parsing it into a DOM and turning each Placemark that has
 * a Point into a Waypoint3. It keeps the name, the description and the first longitude, latitude
 * and elevation. If the first parse fails and a file path is known, the file is reopened and
 * decoded with the encoding read from its XML declaration. loadKml wraps this step, swallows every
 * error and always returns a list.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KmlParser {

    /**
     * Both formats are pinned to UTC in the static block below, so the literal 'Z' in the pattern
     * matches the zone they use.
     */
    static public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static public final SimpleDateFormat isoDateMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    
    static {
    	isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
    	isoDateMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

	/**
	 * Finds the document encoding in a xml file
	 * @param path
	 * @return encoding, using 'utf-8' as default encoding when fails
	 */
	static public String readXmlEncoding(String path) {
		String encoding = "utf-8";
        BufferedReader reader = null;

        try {
        	reader = new BufferedReader(new FileReader(path));
        	// An empty file makes readLine return null; the resulting exception is caught and
        	// utf-8 stays.
        	final String firstLine = reader.readLine().toLowerCase();
        	int pos = firstLine.indexOf("encoding");
        	if (pos > -1) {
	        	// Takes the text between the first double quote after "encoding" and the next one,
	        	// so encoding="iso-8859-1" gives iso-8859-1. With no double quote pos becomes 0
	        	// and the default is kept.
	        	pos = firstLine.indexOf("\"",pos) + 1;
	        	if (pos > 0) encoding = firstLine.substring(pos, firstLine.indexOf("\"",pos));
        	}
        } catch (Exception e) {
        	// falls back to the default encoding
        } finally {
        	if (reader!=null) {
        		try {
					reader.close();
				} catch (IOException e) {}
        	}
        }
        return encoding;
	}

    static public ArrayList<Waypoint3> parseKml(InputStream is, String path, boolean load_points) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // external entities are never resolved
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc;
        try {
        	doc = builder.parse(new InputSource(is));
        } catch (Exception e) {
        	// Without a path there is nothing to reopen, so the parse error is rethrown, wrapped.
        	if (path==null) throw new Exception(e);
        	// if parse fails, try find encoding
        	try (InputStream fis = new FileInputStream(path)) {
        		// The second attempt reads the file itself through a reader using the declared
        		// encoding, in place of the already consumed stream.
        		doc = builder.parse(new InputSource(new InputStreamReader(fis,readXmlEncoding(path))));
        	}
        }
        Element root = doc.getDocumentElement();
        if (root==null) throw new Exception();
        ArrayList<Waypoint3> list = new ArrayList<Waypoint3>();
        // Any root other than kml is rejected with a bare Exception.
        if (!root.getNodeName().equals("kml")) {
            throw new Exception();
        }
        Element node;
        // Parse points
        NodeList wpts = root.getElementsByTagName("Placemark");
        for (int i=0, size=wpts.getLength(); i<size; i++) {
            final Element pl = (Element)wpts.item(i);
            NodeList nl_Point = pl.getElementsByTagName("Point");
            final int count = nl_Point.getLength();
            if (count == 0) continue;		// skip placemarks without a point

        	String name = null;
        	String desc = null;
        	// Only the first name element is used, and only its first child's text.
        	node = (Element) pl.getElementsByTagName("name").item(0);
            if (node!=null && node.hasChildNodes())
            	name = node.getFirstChild().getNodeValue();

            node = (Element) pl.getElementsByTagName("description").item(0);
            if (node!=null && node.hasChildNodes())
            	desc = node.getFirstChild().getNodeValue();

            node = (Element) pl.getElementsByTagName("coordinates").item(0);
            if (node==null || !node.hasChildNodes()) continue;
            final String sor = node.getFirstChild().getNodeValue();
            // The whole coordinates text is split on commas, so "2.5,41.3,120" gives lon 2.5, lat
            // 41.3 and elevation 120, and fewer than two parts skips the placemark.
            final String[] ss = sor.split(",");
            if (ss.length >= 2) {
                double lat = 0;
                double lon = 0;
                double ele = 0;
                // A part that does not parse as a number drops this placemark silently and parsing
                // goes on with the next.
                try {
                	lon =  Double.parseDouble(ss[0].trim());
                	lat =  Double.parseDouble(ss[1].trim());
                	if (ss.length >= 3){
                		ele =  Double.parseDouble(ss[2].trim());
                	}
                    list.add(new Waypoint3(null, 0, 0, lon, lat, (float) ele, null, 2, name, desc, null, null, null, null, null));
                } catch (Exception err) {}
            }
        }
        return list;
    }

    /**
     * Opens path only when is is null. The finally block closes the stream in both cases,
     * including a caller-supplied one. Any failure returns an empty list.
     */
    static public ArrayList<Waypoint3> loadKml(String path, InputStream is, boolean load_points) {
        InputStream iss = null;
        ArrayList<Waypoint3>  list = new ArrayList<Waypoint3>();
        try {
        	iss = is==null?new FileInputStream(path):is;
        	list = parseKml(iss, path, load_points);
        } catch (Throwable e) {
        } finally {
        	if (iss!=null) try {iss.close();}catch (IOException e) {}
        }
        return list;
    }

}
