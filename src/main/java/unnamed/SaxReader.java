/*
 * Elements are matched by local name, so namespace prefixes do not matter. Text is collected into
 * one buffer that is cleared at every start and end tag, so an end tag sees only the text since
 * the previous tag. The flags inPoint and inHeartRate decide which callback an element turns into.
 * Parser warnings and errors go to the optional ErrorHandler.
 */
package unnamed;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a TCX file (activities or courses) and tells a SaxContentHandler about it: each Activity,
 * Lap, Track and Course starts a collecting span, the activity Id or course Name names the track,
 * each Trackpoint is an item whose leaf elements come as setName then setTextValue, and the
 * heart rate (HeartRateBpm/Value) as numeric text.
 */
public class SaxReader extends DefaultHandler {

    private final SaxContentHandler handler;
    private final ErrorHandler errors;
    /**
     * Because of the clearing, a wrapper's end tag sees only the whitespace after its last child,
     * which trims to empty.
     */
    private final StringBuilder text = new StringBuilder();
    private boolean inPoint;
    private boolean inHeartRate;

    /** errors gets the parser's warnings and errors; null: a malformed file ends the parse. */
    public SaxReader(SaxContentHandler handler, ErrorHandler errors) {
        this.handler = handler;
        this.errors = errors;
    }

    public void parse(InputSource source) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness a SAX parser may pass an empty localName, and then no case
        // in the switches would ever match.
        factory.setNamespaceAware(true);
        // Parsing is synchronous: every callback runs on the calling thread before parse returns.
        factory.newSAXParser().parse(source, this);
    }

    @Override
    public void startDocument() throws SAXException {
        handler.onStartDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        // Drops the indentation text that came before this tag.
        text.setLength(0);
        switch (localName) {
            case "Activity":
            case "Course":
            case "Lap":
            case "Track":
                handler.startCollecting(attrs);
                break;
            case "Trackpoint":
                inPoint = true;
                handler.createItem(attrs);
                break;
            case "HeartRateBpm":
                inHeartRate = true;
                handler.startNumeric(attrs);
                break;
            default:
                // For example, Position containing LatitudeDegrees 47.1 gives setName("Position"),
                // then setName("LatitudeDegrees"), then setTextValue("47.1") at the inner end tag.
                if (inPoint && !inHeartRate) handler.setName(localName, attrs);
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String value = text.toString().trim();
        text.setLength(0);
        switch (localName) {
            case "Trackpoint":
                inPoint = false;
                handler.endItem();
                break;
            case "HeartRateBpm":
                inHeartRate = false;
                handler.endNumeric();
                break;
            case "Activity":
            case "Course":
            case "Lap":
            case "Track":
                handler.stopCollecting(null);
                break;
            case "Id":
            case "Name":
                // An Id or Name inside a Trackpoint reaches neither callback here, though its
                // start tag already called setName.
                if (!inPoint && value.length() > 0) handler.onTagName(value, null);
                break;
            default:
                // This test comes before the inPoint test, so a heart-rate Value inside a
                // Trackpoint goes to onNumericText, never to setTextValue, and is passed even when
                // empty.
                if (inHeartRate && "Value".equals(localName)) {
                    handler.onNumericText(value, null);
                } else if (inPoint && value.length() > 0) {
                    handler.setTextValue(value, null);
                }
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // One text node may come in several chunks; appending joins them.
        text.append(ch, start, length);
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        // Without errors set, warnings are dropped and parsing goes on.
        if (errors != null) errors.warning(e);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // Without errors set, recoverable errors are dropped and parsing goes on.
        if (errors != null) errors.error(e);
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        if (errors != null) errors.fatalError(e);
        // Rethrown whether or not errors was told, so a fatal error always ends the parse.
        throw e;
    }
}
