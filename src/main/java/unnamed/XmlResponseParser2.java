/*
 * Parses XML replies from a remote service into ServerResponse objects. The constructor builds a
 * namespace-aware DocumentBuilder that refuses DOCTYPE declarations where the parser supports that
 * feature; parse dispatches on the root element's local name to the login, map-creation or error
 * parser and returns null for any other root. Error replies become a failed login or failed
 * map-creation result carrying a localized message chosen by errorMessage from the service and
 * code. Type 5 marks login results and type 3 map-creation results.
 */
package unnamed;

import android.content.Context;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlResponseParser2 {

	public DocumentBuilder db;

	/**
	 * prepara el DocumentBuilder que se usara
	 * 
	 * @throws Exception
	 */
	public XmlResponseParser2() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Parsers that do not know this feature throw ParserConfigurationException; the catch lets
		// construction go on with the default settings.
		try {
			// sin DOCTYPE no se resuelven entidades externas
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		db = dbf.newDocumentBuilder();
	}

	/**
	 * parsear el xml entrante
	 * 
	 * @throws Exception 
	 */
	public ServerResponse parse(String xmlResponse) throws Exception {
		ServerResponse result = null;
		// getBytes uses the platform default charset, which on Android is UTF-8.
		org.w3c.dom.Document doc = db.parse(new ByteArrayInputStream(xmlResponse.getBytes()));
		Node ra = doc.getDocumentElement();
		if (ra == null)
			throw (new Exception());

		// getLocalName depends on the namespace-aware factory; without it the name would be null
		// and switching on it would throw.
		String name = ra.getLocalName();

		switch (name) {
			case "ikiMapLoginResult":
				result = parseLogin(doc);
				break;
			case "ikiMapCreateMapResult":
				result = parseCreateMap(doc);
				break;
			case "ikiMapErrorResult":
				result = parseError(doc);
				break;
			default:
				result = null;
				break;
		}
		return result;
	}

	public final ServerResponse parseLogin(org.w3c.dom.Document doc) {
		LoginResult res = new LoginResult();
		res.type = 5;
		Element  raiz=doc.getDocumentElement();
		// A missing or different modo value leaves success false and skips reading the token.
		String statusOk=raiz.getAttribute("modo");
		if(statusOk.equals("ok")){
			res.success=true;
			// The token is the text of the first userToken element anywhere in the document.
			Element userT= (Element) doc.getElementsByTagName("userToken").item(0);
			res.userToken=userT.getFirstChild().getNodeValue();
		}
	
		return res;
	}

	public final ServerResponse parseError( org.w3c.dom.Document doc) {
		ServerResponse res = null;
		Element raiz = doc.getDocumentElement();

		String serv = null;
		int errorCode = -1;
		// The error code is looked up only when a service element exists; otherwise serv stays
		// null and the code stays -1.
		NodeList nodos = raiz.getElementsByTagName("service");
		if (nodos != null && nodos.getLength() > 0) {
			serv = nodos.item(0).getFirstChild().getNodeValue();
			nodos = raiz.getElementsByTagName("errorCode");
			if (nodos != null && nodos.getLength() > 0) {
				errorCode = Integer.parseInt(nodos.item(0).getFirstChild().getNodeValue());
			}
		}
		// Any service other than login, including none at all, is reported as a failed map
		// creation.
		if ("login".equals(serv)) {
			LoginResult login = new LoginResult();
			res = login;
			login.type = 5;
			login.success = false;
			login.message = errorMessage(serv, errorCode);
		} else {
			MapCreateResult create = new MapCreateResult();
			res = create;
			create.type = 3;
			create.success = false;
			create.message = errorMessage(serv, errorCode);
		}

		return res;
	}

	/**
	 * Login code 8 and map-creation codes 18 and 44 get their own strings; every other code,
	 * including -1 for a missing code, gets the general one.
	 */
	public final String errorMessage(String serv, int errorCode) {
		Context c = Aplicacion.instance;
		String msg = null;
		if ("login".equals(serv)) {
			switch (errorCode) {
				case 8:
					msg = c.getString(R.string.err_iki_1);
					break;
				default:
					msg = c.getString(R.string.err_iki_4);
					break;
			}
		} else {

			switch (errorCode) {
				case 18:
					msg = c.getString(R.string.err_iki_2);
					break;
				case 44:
					msg = c.getString(R.string.err_iki_3);
					break;
				default:
					msg = c.getString(R.string.err_iki_4);
					break;

			}

		}
		return msg;
	}

	public final ServerResponse parseCreateMap(org.w3c.dom.Document doc) {
		MapCreateResult res = new MapCreateResult();
		res.type = 3;
		Element raiz = doc.getDocumentElement();
		String statusOk = raiz.getAttribute("modo");
		if (statusOk.equals("ok")) {
			res.success = true;
			// The map id is the text of the first mapID element under the root.
			res.mapId = raiz.getElementsByTagName("mapID").item(0).getFirstChild().getNodeValue();
		}

		return res;
	}

}
