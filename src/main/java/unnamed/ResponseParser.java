/*
 * Turns XML responses from the server into result objects. parse builds a DOM tree with the shared
 * builder, then dispatches on the root element's local name to one method per response kind. Most
 * of these methods check the root's status attribute: on success they copy fields into a new
 * response object, and otherwise the simple responses gather error text through parseErrors.
 * parseTrackData builds a Track from its segments, points and waypoints, and fills each segment's
 * figures from SegmentStats.computeStats.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResponseParser {

    /**
     * Every parse call reuses this builder. A DocumentBuilder is not guaranteed thread-safe, so
     * calls to parse on one instance should not overlap.
     */
    public DocumentBuilder builder;

    public ResponseParser() throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getLocalName return element names, which parse switches on.
        // Without it getLocalName can return null, and switching on a null string throws
        // NullPointerException.
        documentBuilderFactory.setNamespaceAware(true);
        // The two features are set in order, so if the first is rejected the second is never
        // attempted, and the builder is still created.
        try {
            // do not resolve external entities from server responses
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            // parser does not support these features
        }
        builder = documentBuilderFactory.newDocumentBuilder();
    }

    /**
     * The status must equal exactly "success". A missing attribute reads as "" and is treated as
     * failure. On success the first tripID element in document order is read, so a missing element
     * or non-numeric text throws out of parse.
     */
    public final Counter parseTripComplete(Document document) {
        SimpleResponse simpleResponse = new SimpleResponse();
        simpleResponse.type = 2;
        if (document.getDocumentElement().getAttribute("status").equals("success")) {
            Element stringElement = (Element) (document.getElementsByTagName("tripID").item(0));
            simpleResponse.success = true;
            simpleResponse.tripId = Long.parseLong(stringElement.getFirstChild().getNodeValue());
        } else {
            simpleResponse.success = false;
            parseErrors(document, simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * This is the same shape as parseTripComplete; only the type code differs (1 here, 2 there),
     * and that code is what tells the two results apart.
     */
    public final Counter parseTripCreate(Document document) {
        SimpleResponse simpleResponse = new SimpleResponse();
        simpleResponse.type = 1;
        if (document.getDocumentElement().getAttribute("status").equals("success")) {
            Element stringElement = (Element) (document.getElementsByTagName("tripID").item(0));
            simpleResponse.success = true;
            simpleResponse.tripId = Long.parseLong(stringElement.getFirstChild().getNodeValue());
        } else {
            simpleResponse.success = false;
            parseErrors(document, simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * The status attribute is not checked. Every activity element in the document is read, for
     * example <activity id="3">Hiking</activity> gives nameToId Hiking→3 and idToName 3→Hiking.
     * Duplicate names or ids overwrite earlier entries in the matching map.
     */
    public final Counter parseActivities(Document document) {
        NameIdMap map = new NameIdMap();

        NodeList activityList = document.getElementsByTagName("activity");
        int nActivities = activityList.getLength();
        for (int i = 0; i < nActivities; i++) {
            Element activityNode = (Element) (activityList.item(i));
            String activityName;
            if (activityNode.hasChildNodes()) {
                activityName = activityNode.getFirstChild().getNodeValue();
            } else {
                activityName = "";
            }
            // A null value, which comes from a first child that is an element rather than text,
            // and an empty value are both skipped. For a kept entry an absent id attribute reads
            // as "" and makes parseInt throw.
            if (activityName != null && !activityName.equals("")) {
                int activityId = Integer.parseInt(activityNode.getAttribute("id"));
                map.nameToId.put(activityName, activityId);
                map.idToName.put(activityId, activityName);
            }
        }

        return map;
    }

    /**
     * Resets errors to "", then appends each error's first message text plus a newline. For
     * example, messages A and B give "A\nB\n". No error elements leave "", and an error with no
     * message element throws NullPointerException.
     */
    public final void parseErrors(Document document, SimpleResponse simpleResponse) {
        document.getDocumentElement();

        NodeList errors = document.getElementsByTagName("error");
        int nErrors = errors.getLength();
        simpleResponse.errors = "";

        for (int i = 0; i < nErrors; i++) {
            Element errorNode = (Element) (errors.item(i));
            Element message = (Element) (errorNode.getElementsByTagName("message").item(0));
            String messageString = message.getFirstChild().getNodeValue();
            simpleResponse.errors += messageString + "\n";
        }
    }

    /**
     * On success, any failure to read the fullsizeUrl text, such as a missing element or an empty
     * one, leaves url as "" while success stays true.
     */
    public final Counter parseMediaCreate(Document document) {
        SimpleResponse simpleResponse = new SimpleResponse();
        simpleResponse.type = 4;
        if (document.getDocumentElement().getAttribute("status").equals("success")) {
            simpleResponse.success = true;
            try {
                Element fullSizeUrl = (Element) (document.getElementsByTagName("fullsizeUrl").item(0));
                simpleResponse.url = fullSizeUrl.getFirstChild().getNodeValue();
            } catch (Exception ex) {
                simpleResponse.url = "";
            }
        } else {
            simpleResponse.success = false;
            parseErrors(document, simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * This uses the same tripID extraction as trip create, with type code 3.
     */
    public final Counter parseAddGpx(Document document) {
        SimpleResponse simpleResponse = new SimpleResponse();
        simpleResponse.type = 3;
        if (document.getDocumentElement().getAttribute("status").equals("success")) {
            Element stringElement = (Element) (document.getElementsByTagName("tripID").item(0));
            simpleResponse.success = true;
            simpleResponse.tripId = Long.parseLong(stringElement.getFirstChild().getNodeValue());
        } else {
            simpleResponse.success = false;
            parseErrors(document, simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * The formatters are local to each call, so concurrent calls never share one. Locale.US fixes
     * parsing regardless of the default locale, and no time zone is set, so times are read in the
     * JVM default zone. Point times use a 'T' separator and the track time uses a space.
     */
    public final Counter parseTrackData(Document document) {
        Locale loc = Locale.US;
        final DateFormat TRK_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", loc);
        final DateFormat WPT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", loc);

        TrackResponse trackResponse = new TrackResponse();
        trackResponse.type = 7;
        Element documentElement = document.getDocumentElement();
        // On a non-success status, track stays unset and parseErrors is not called.
        if (documentElement.getAttribute("status").equals("success")) {
            Track track = new Track();
            ArrayList<Waypoint3> waypoints = new ArrayList<Waypoint3>();
            trackResponse.track = track;
            // Only the first track element is used. getElementsByTagName searches all descendants
            // of the root, not just its children.
            NodeList trackList = documentElement.getElementsByTagName("track");
            if (trackList.getLength() > 0) {
                Element trackNode = (Element) (trackList.item(0));
                // Only direct children are scanned here. Text nodes such as whitespace have a null
                // local name and fall through the empty branch.
                NodeList childNodes = trackNode.getChildNodes();
                int n = childNodes.getLength();
                for (int i = 0; i < n; i++) {
                    Node node = childNodes.item(i);
                    String localName = node.getLocalName();
                    if (null == localName)
                        ;
                    else if (localName.equals("name") && node.getFirstChild() != null) {
                        track.name = node.getFirstChild().getNodeValue();
                        // getNodeValue returns null when the first child is an element, so the
                        // name falls back to "".
                        if (track.name == null) {
                            track.name = "";
                        }
                    } else if (localName.equals("time")) {
                        // A missing child, unreadable text or a format mismatch all give the
                        // current time instead of failing the parse.
                        try {
                            track.setDate(WPT_DATE_FORMAT.parse(node.getFirstChild().getNodeValue()));
                        } catch (Exception ex) {
                            track.setDate(new Date());
                        }
                    }
                }

                NodeList trkSegList = trackNode.getElementsByTagName("trkseg");
                int nSegs = trkSegList.getLength();
                for (int i = 0; i < nSegs; i++) {
                    // Each trkseg puts its points into the segment returned by ensureOpenSegment,
                    // and that segment's fields are then filled from its statistics.
                    Track.Segment segment = track.ensureOpenSegment();
                    NodeList pointList = ((Element) (trkSegList.item(i))).getElementsByTagName("trkpt");
                    int nPoints = pointList.getLength();
                    for (int j = 0; j < nPoints; j++) {
                        Element pointNode = (Element) (pointList.item(j));
                        // Altitude stays 0 when ele is missing, empty or not a number.
                        double altitude = 0;
                        Element eleElement = (Element) (pointNode.getElementsByTagName("ele").item(0));
                        if (eleElement != null && eleElement.hasChildNodes()) {
                            try {
                                altitude = Double.parseDouble(eleElement.getFirstChild().getNodeValue());
                            } catch (Exception ex) {
                            }
                        }
                        Element timeElement = (Element) (pointNode.getElementsByTagName("time").item(0));
                        Date date;
                        try {
                            String dateString = timeElement.getFirstChild().getNodeValue();
                            date = TRK_DATE_FORMAT.parse(dateString);
                        } catch (Exception ex) {
                            // A point without a readable time gets the current time, so such
                            // points carry near-identical timestamps.
                            date = new Date();
                        }
                        // lat and lon are required. A missing attribute reads as "" and throws
                        // NumberFormatException, which aborts the whole parse.
                        double latitude = Double.parseDouble(pointNode.getAttribute("lat"));
                        double longitude = Double.parseDouble(pointNode.getAttribute("lon"));
                        // The constructor takes longitude before latitude. Altitude is narrowed to
                        // float and the time is passed as epoch milliseconds.
                        TrackPoint2 trackPoint = new TrackPoint2(longitude, latitude, (float) altitude, date.getTime());
                        segment.appendPoint(trackPoint, true);
                    }
                    // Slots as Track.recomputeStats reads them: 0 distance, 1 speed, 4 and 5 max and
                    // min altitude, 6 and 7 ascent and descent, 11 paused time.
                    double[] values = SegmentStats.computeStats(segment, true, false);
                    // Segment names are zero-based, so the first segment is "Segment 0".
                    segment.name = "Segment " + i;
                    segment.description = "";
                    segment.totalDistance = values[0];
                    // Start and duration are set only for two or more points, otherwise they keep
                    // their prior values. For example, a first point at 1000 ms and a last at
                    // 61000 ms give duration 60000.
                    if (segment.size() > 1) {
                        try {
                            segment.startTime = segment.firstPoint().time;
                            segment.duration = segment.lastPoint().time - segment.startTime;
                        } catch (Exception ex) {
                            segment.startTime = System.currentTimeMillis();
                            segment.duration = 0L;
                        }
                    }
                    // Casting to long truncates, for example 12.7 becomes 12.
                    segment.ascent = (long) values[6];
                    segment.descent = (long) values[7];
                    segment.maxAltitude = values[4];
                    segment.minAltitude = values[5];
                    segment.avgSpeed = values[1];
                    segment.elevationGain = values[2];
                    segment.elevationLoss = values[3];
                    segment.pausedTime = (long) values[11];
                }
            }

            // This collects every wpt element under the root, not only those inside the track.
            NodeList wptList = documentElement.getElementsByTagName("wpt");
            if (wptList.getLength() > 0) {
                int n = wptList.getLength();
                for (int i = 0; i < n; i++) {
                    Element wptNode = (Element) (wptList.item(i));
                    String name = "";
                    Element nameNode = (Element) (wptNode.getElementsByTagName("name").item(0));
                    if (nameNode != null && nameNode.hasChildNodes()) {
                        name = nameNode.getFirstChild().getNodeValue();
                    }
                    // Waypoint altitude is truncated to int (for example "123.9" becomes 123) and
                    // is 0 when absent or unparseable. Each waypoint's date is always the current
                    // time.
                    int altitude = 0;
                    Element eleElement = (Element) (wptNode.getElementsByTagName("ele").item(0));
                    if (eleElement != null && eleElement.hasChildNodes()) {
                        try {
                            altitude = (int) (Double.parseDouble(eleElement.getFirstChild().getNodeValue()));
                        } catch (Exception ex) {
                            altitude = 0;
                        }
                    }
                    double latitude = Double.parseDouble(wptNode.getAttribute("lat"));
                    double longitude = Double.parseDouble(wptNode.getAttribute("lon"));
                    Waypoint3 wpt = new Waypoint3(track, 0, 0, longitude, latitude, altitude, new Date(), 1, name, "");
                    waypoints.add(wpt);
                }
            }
            // This is called even when no wpt elements exist, giving the track an empty list.
            track.setWaypoints(waypoints);
        }

        return trackResponse;
    }

    /**
     * Serves both trip search and user trip responses. A non-success status returns an empty trips
     * list. Each trip needs a numeric id attribute; every other child element is optional and is
     * looked up as the first matching descendant in document order.
     */
    public final TripListResponse parseTripList(Document document) {
        DateFormat TRIP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        TripListResponse tripListResponse = new TripListResponse();
        tripListResponse.type = 6;
        Element documentElement = document.getDocumentElement();
        if (documentElement.getAttribute("status").equals("success")) {
            NodeList trips = documentElement.getElementsByTagName("trip");
            int nTrips = trips.getLength();
            for (int i = 0; i < nTrips; i++) {
                // Trip is an inner class, so each instance is created through the enclosing
                // response object.
                TripListResponse.Trip trip = tripListResponse.new Trip();
                Element tripNode = (Element) (trips.item(i));
                trip.id = Integer.parseInt(tripNode.getAttribute("id"));

                Element name = (Element) (tripNode.getElementsByTagName("name").item(0));
                if (name != null && name.getFirstChild() != null) {
                    trip.name = name.getFirstChild().getNodeValue();
                } else {
                    trip.name = "";
                }

                Element user = (Element) (tripNode.getElementsByTagName("user").item(0));
                if (user != null && user.getFirstChild() != null) {
                    trip.user = user.getFirstChild().getNodeValue();
                } else {
                    trip.user = "";
                }

                Element rating = (Element) (tripNode.getElementsByTagName("rating").item(0));
                if (rating != null && rating.getFirstChild() != null) {
                    // Votes and value are joined, for example votes="12" with text 4.5 gives "12;
                    // 4.5". A missing votes attribute gives "; 4.5".
                    trip.rating = rating.getAttribute("votes") + "; " + rating.getFirstChild().getNodeValue();
                } else {
                    trip.rating = "";
                }

                Element tripDateNode = (Element) (tripNode.getElementsByTagName("date").item(0));
                try {
                    // The date must match yyyy-MM-dd. Anything unreadable or missing becomes the
                    // current date.
                    trip.date = TRIP_DATE_FORMAT.parse(tripDateNode.getFirstChild().getNodeValue());
                } catch (Exception ex) {
                    trip.date = new Date();
                }

                Element activityElement = (Element) (tripNode.getElementsByTagName("activity").item(0));
                // activityId is assigned only when the activity element carries an id, and
                // otherwise keeps its default.
                if (activityElement != null && activityElement.hasAttribute("id")) {
                    trip.activityId = Integer.parseInt(activityElement.getAttribute("id"));
                }

                Element description = (Element) (tripNode.getElementsByTagName("description").item(0));
                if (description != null && description.getFirstChild() != null) {
                    trip.description = description.getFirstChild().getNodeValue();
                } else {
                    trip.description = "";
                }

                Element tips = (Element) (tripNode.getElementsByTagName("tips").item(0));
                if (tips != null && tips.getFirstChild() != null) {
                    trip.tips = tips.getFirstChild().getNodeValue();
                } else {
                    trip.tips = "";
                }

                Element location = (Element) (tripNode.getElementsByTagName("location").item(0));
                if (location != null && location.getFirstChild() != null) {
                    trip.location = location.getFirstChild().getNodeValue();
                } else {
                    trip.location = "";
                }
                // Coordinates are parsed whenever a location element exists, even with empty text.
                // Missing lat or lon then throws NumberFormatException.
                if (location != null) {
                    trip.latitude =
                            Double.parseDouble(location.getAttribute("lat"));
                    trip.longitude = Double.parseDouble(location.getAttribute("lon"));
                }

                Element length = (Element) (tripNode.getElementsByTagName("length").item(0));
                // length and duration are parsed only when they have text. Non-numeric text throws
                // rather than defaulting.
                if (length != null && length.getFirstChild() != null) {
                    trip.length = Double.parseDouble(length.getFirstChild().getNodeValue());
                }

                Element duration = (Element) (tripNode.getElementsByTagName("duration").item(0));
                if (duration != null && duration.getFirstChild() != null) {
                    trip.duration = Long.parseLong(duration.getFirstChild().getNodeValue());
                }
                tripListResponse.trips.add(trip);
            }
        }
        return tripListResponse;
    }

    /**
     * The status must equal "success" for userId to be read. Otherwise the response returns with
     * only its type set.
     */
    public final Counter parseUserLogin(Document document) {
        LoginResponse simpleResponse = new LoginResponse();
        simpleResponse.type = 5;
        if (document.getDocumentElement().getAttribute("status").equals("success")) {
            // no check for errors is done!
            Element stringElement = (Element) (document.getElementsByTagName("userID").item(0));
            simpleResponse.userId = Integer.parseInt(stringElement.getFirstChild().getNodeValue());
        }
        return simpleResponse;
    }

    /**
     * The response is encoded with the platform default charset, and the parser then decodes those
     * bytes using the XML declaration or its own default. Malformed XML throws from builder.parse
     * and propagates to the caller.
     */
    public Counter parse(String response) throws Exception {
        Counter result = null;

        Document doc = builder.parse(new ByteArrayInputStream(response.getBytes()));
        Node root = doc.getDocumentElement();
        if (root == null) {
            throw new Exception();
        }
        String rootName = root.getLocalName();
        switch (rootName) {
            case "etTripAddgpxResponse":
                result = parseAddGpx(doc);
                break;

            case "etApiActivitiesResponse":
                result = parseActivities(doc);
                break;

            case "etTripCreateResponse":
                result = parseTripCreate(doc);
                break;

            case "etTripDataResponse":
                result = parseTrackData(doc);
                break;

            case "etTripSearchResponse":
                result = parseTripList(doc);
                break;

            // User trip lists share the trip search layout and parser.
            case "etUserTripsResponse":
                result = parseTripList(doc);
                break;

            case "etUserLoginResponse":
                result = parseUserLogin(doc);
                break;

            case "etMediaCreateResponse":
                result = parseMediaCreate(doc);
                break;

            case "etTripCompleteResponse":
                result = parseTripComplete(doc);
                break;

            // An unrecognised root name returns null, so callers must handle a null result.
            default:
                break;
        }
        return result;
    }
}
