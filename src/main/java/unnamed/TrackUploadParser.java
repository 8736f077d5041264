/*
 * Parses an upload reply string into a TrackUploadResult: the root element must be uploadtrack,
 * and the text of its result element picks a TrackResultBuilder with the url or an ErrorResponse2
 * with the reason. Malformed XML makes parse throw instead of returning null.
 */
package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the route site's upload answer: {@code <uploadtrack><result>ok</result><url>…</url>} or
 * {@code <uploadtrack><result>error</result><reason>…</reason>}. Anything else is null.
 */
public class TrackUploadParser {

    public final DocumentBuilder builder;

    public TrackUploadParser() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature on, a reply holding a DOCTYPE declaration makes parse throw.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder = dbf.newDocumentBuilder();
    }

    public TrackUploadResult parse(String response) throws Exception {
        // Trimming removes whitespace before the XML declaration, which the parser would otherwise
        // reject.
        Document doc = builder.parse(new InputSource(new StringReader(response.trim())));
        Element root = doc.getDocumentElement();
        if (!"uploadtrack".equals(root.getNodeName())) {
            return null;
        }
        String result = text(root, "result");
        if ("ok".equals(result)) {
            TrackResultBuilder ok = new TrackResultBuilder();
            ok.url = text(root, "url");
            return ok;
        }
        if ("error".equals(result)) {
            ErrorResponse2 error = new ErrorResponse2();
            error.reason = text(root, "reason");
            return error;
        }
        return null;
    }

    private static String text(Element root, String tag) {
        NodeList nodes = root.getElementsByTagName(tag);
        // Takes the first element of that name anywhere under the root, trimmed; when there is
        // none it returns null, so a missing url or reason leaves that field null.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
