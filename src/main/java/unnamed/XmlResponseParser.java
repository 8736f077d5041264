/*
 * Parses server XML replies into ServerResponse objects. parseResponse builds a DOM from the
 * string and picks a parser by the root element's local name, upload or sso. Upload replies become
 * an error response when any error element exists, and other root names yield null.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlResponseParser {


	public DocumentBuilder documentBuilder;

	public XmlResponseParser() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The dispatch below depends on this, since a parse that is not namespace-aware leaves
		// getLocalName null on elements.
		dbf.setNamespaceAware(true);
		try {
			// Parsers that lack these features are still used, with external entities left at
			// their defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		documentBuilder = dbf.newDocumentBuilder ();
	}

	/**
	 * Any error element takes precedence. Otherwise the text comes from the first child of the
	 * first id and url-show elements, and position is fixed at 1.
	 */
	public final ServerResponse parseUploadResponse(Document doc) {
		ScreenLabel res = new ScreenLabel();
		res.position = 1;
		if (doc.getElementsByTagName("error").getLength() > 0) {
			return parseErrorResponse(doc);
		} else {
			res.text = ((Element)doc.getElementsByTagName("id").item(0)).getFirstChild().getNodeValue();
			res.label = ((Element)doc.getElementsByTagName("url-show").item(0)).getFirstChild().getNodeValue();
		}

		return res;
	}

	public final ServerResponse parseErrorResponse(Document doc) {
		ErrorResponse res = new ErrorResponse();
		res.code = 6;
		res.message = ((Element)doc.getElementsByTagName("error").item(0)).getFirstChild().getNodeValue();
		return res;
	}
	
	public final ServerResponse parseSessionResponse(Document doc) {
		SessionResponse res = new SessionResponse();
		res.code = 5;
		res.token = ((Element)doc.getElementsByTagName("session").item(0)).getFirstChild().getNodeValue();
		return res;
	}

	public ServerResponse parseResponse(String xml) throws Exception {
		ServerResponse res = null;
		// getBytes uses the platform default charset.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
		Document doc = documentBuilder.parse(inputStream);
		Node      parentNode;

		if ((parentNode = doc.getDocumentElement ()) == null) {
			throw new Exception ();
		}

		String parentName = parentNode.getLocalName ();

		if (parentName.equals("upload")) {
			res = parseUploadResponse(doc);
		} else if (parentName.equals("sso")) {
			res = parseSessionResponse(doc);
		}

		return res;
	}
}
