/*
 * Turns an XML reply from the multitracking service into a MultitrackResponse. The constructor
 * builds one namespace-aware DocumentBuilder, and trataMensaje reuses it for every message. The
 * text of the status element picks the ok, error or fatal branch. Inside an ok reply, any result
 * section is turned into lists of users, and extraeUser reads each user element's child fields.
 * Both date formats are shared by all calls; the length of each timestamp decides which one is
 * used.
 */
package com.obdera.oruxmaps.integracion.multitrack;

import android.util.Log;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.actividades.ActivityMultitrack.User;
import com.obdera.oruxmaps.integracion.multitrack.MultitrackResponse.TIPOS;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MultitrackMessageHandler 
{
	/**
	 * Used for timestamp text that is not exactly 19 characters long; the zone offset comes from
	 * the text itself.
	 */
	private final SimpleDateFormat sdfZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Used for 19-character timestamps, which carry no offset; the constructor makes it read them
	 * as UTC.
	 */
	private final SimpleDateFormat sdfPlain = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder parser;
	
	public MultitrackMessageHandler() throws Exception
	{
		factory.setNamespaceAware(true);
		// reject DOCTYPE declarations so no external entities get resolved, where the parser supports it
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}catch(ParserConfigurationException e){
			// feature not supported by this parser
		}
		parser = factory.newDocumentBuilder();
		sdfPlain.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	
	/**
	 * Throws when the root is missing, the root's local name is not multitracking, or the status
	 * is absent or empty. Returns null when the status is not ok, error or fatal, or when an error
	 * or fatal reply has no message or details text. The message is turned into bytes with the
	 * platform default charset.
	 */
	public MultitrackResponse trataMensaje(String mensaje) throws Exception
	{
		MultitrackResponse res = null;
		Document xml = parser.parse(new ByteArrayInputStream(mensaje.getBytes()));
		Element root = xml.getDocumentElement();
		if (root == null)
			throw new Exception();
		// getLocalName depends on the namespace-aware setting made in the constructor.
		if (!root.getLocalName().equals("multitracking"))
			throw new Exception();
		// getElementsByTagName searches all descendants, so the first status element anywhere in
		// the tree is used, not just a direct child.
		Element statusElement = (Element) root.getElementsByTagName("status").item(0);
		if (statusElement == null || statusElement.getFirstChild() == null)
			throw new Exception();
		String ok = ((Text)statusElement.getFirstChild()).getNodeValue();
		
		if ("ok".equals(ok))
		{
			Element messageElement = (Element) root.getElementsByTagName("message").item(0);
			res = new MultitrackResponse();
			if (messageElement != null && messageElement.getFirstChild() != null)
			{
				res.msg = ((Text)messageElement.getFirstChild()).getNodeValue();
			}else{
				res.msg = "";
			}			
			//Parseo datos extra en result
			NodeList list = root.getElementsByTagName("result");
			// A single result element is enough to make the reply USERS, even when no user entries
			// follow; a reply without one becomes OK.
			if (list != null &&  list.getLength() > 0)
			{
				if ("multitracking_ok_login".equals(res.msg))
				{
					// For a login reply, data holds two lists: index 0 has the allow users and
					// index 1 the request users. Both lists exist even when they are empty.
					res.data = new ArrayList<ArrayList<User>>(2);
					((ArrayList<ArrayList<User>>) res.data).add(new ArrayList<User>());
					((ArrayList<ArrayList<User>>) res.data).add(new ArrayList<User>());
					
					//Los compartidos
					list = root.getElementsByTagName("allow");
					if (list != null &&  list.getLength() > 0)
					{
						// Only the users inside the first allow element are read.
						list = ((Element)list.item(0)).getElementsByTagName("user");
						if (list != null && list.getLength() > 0)
						{
							int cont  = list.getLength();
							ArrayList<User> resp = ((ArrayList<ArrayList<User>>) res.data).get(0);
							for (int i = 0; i < cont; i++)
							{
								Node node = list.item(i);
								ActivityMultitrack.User user = extraeUser(node);
								user.tipo = ActivityMultitrack.TIPO.COMPARTIDOS;
								resp.add(user);							
							}
						}						
					}
					
					//Los deseados
					list = root.getElementsByTagName("request");
					if (list != null &&  list.getLength() > 0)
					{
						list = ((Element)list.item(0)).getElementsByTagName("user");
						if (list != null && list.getLength() > 0)
						{
							int cont  = list.getLength();
							ArrayList<User> resp = ((ArrayList<ArrayList<User>>) res.data).get(1);
							for (int i = 0; i < cont; i++)
							{
								Node node = list.item(i);
								ActivityMultitrack.User user = extraeUser(node);
								user.tipo = ActivityMultitrack.TIPO.DESEADOS;
								resp.add(user);							
							}
						}						
					}
				}else{
					//Los usuarios
					list = root.getElementsByTagName("user");
					// Every user element in the whole document goes into one flat list; data stays
					// null when there are none.
					if (list != null && list.getLength() > 0)
					{
						int cont  = list.getLength();
						ArrayList<User> resp = new ArrayList<User>();
						res.data = resp;
						for (int i = 0; i < cont; i++)
						{
							Node node = list.item(i);
							ActivityMultitrack.User user = extraeUser(node);
							resp.add(user);
						}
					}										
				}					
				res.tipo = TIPOS.USERS;
			}else{
				res.tipo = TIPOS.OK;
			}
		}else if ("error".equals(ok)){
			// An error reply with no message text leaves res null.
			Element messageElement = (Element) root.getElementsByTagName("message").item(0);
			if (messageElement != null && messageElement.getFirstChild() != null)
			{
				String det = ((Text)messageElement.getFirstChild()).getNodeValue();
				res = new MultitrackResponse();
				res.tipo = TIPOS.ERROR;
				res.msg = det;
			}
		}else if ("fatal".equals(ok)){
			// The details text is only logged; the caller always gets the fixed message
			// error_fatal.
			Element detailsElement = (Element) root.getElementsByTagName("details").item(0);
			if (detailsElement != null && detailsElement.getFirstChild() != null)
			{
				String det = ((Text)detailsElement.getFirstChild()).getNodeValue();
				Log.e("oruxmaps -->","error fatal: "+det); 
				res = new MultitrackResponse();
				res.tipo = TIPOS.ERROR;
				res.msg = "error_fatal";
			}			
		}		
		return res;
	}
	

	/**
	 * An email is required; without it an Exception escapes trataMensaje and the whole message
	 * fails. Each field comes from the first matching descendant. Missing lat, lon, alt or active
	 * fields leave User's defaults unchanged. Non-numeric coordinates throw NumberFormatException.
	 */
	private ActivityMultitrack.User extraeUser(Node node) throws Exception 
	{
		ActivityMultitrack.User user = new ActivityMultitrack.User();
		Element emailElement = (Element) ((Element)node).getElementsByTagName("email").item(0);
		if (emailElement == null || emailElement.getFirstChild() == null)
			throw new Exception();
		String det = ((Text)emailElement.getFirstChild()).getNodeValue();
		user.id = det;
		
		emailElement = (Element) ((Element)node).getElementsByTagName("recorded").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{
			det = ((Text)emailElement.getFirstChild()).getNodeValue();
			// The plain pattern yyyy-MM-dd HH:mm:ss is exactly 19 characters long, so text of that
			// length has no offset and is read by sdfPlain.
			if (det.length() == 19)
				user.time = sdfPlain.parse(det).getTime();
			else
				user.time = sdfZone.parse(det).getTime();
		}else{
			// A user with no recorded time is stamped with the current time.
			user.time = System.currentTimeMillis();
		}
		
		emailElement = (Element) ((Element)node).getElementsByTagName("nick").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{
			det = ((Text)emailElement.getFirstChild()).getNodeValue();
			user.nick = det;
		}else{
			user.nick = "";
		}
		
		emailElement = (Element) ((Element)node).getElementsByTagName("lat").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{	
			user.lat = Double.parseDouble(((Text)emailElement.getFirstChild()).getNodeValue());			
		}		
		emailElement = (Element) ((Element)node).getElementsByTagName("lon").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{	
			user.lon = Double.parseDouble(((Text)emailElement.getFirstChild()).getNodeValue());		
		}
		emailElement = (Element) ((Element)node).getElementsByTagName("alt").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{	
			user.alt = Double.parseDouble(((Text)emailElement.getFirstChild()).getNodeValue());		
		}
		emailElement = (Element) ((Element)node).getElementsByTagName("active").item(0);
		if (emailElement != null && emailElement.getFirstChild() != null)
		{	
			det = ((Text)emailElement.getFirstChild()).getNodeValue();
			// Only the exact text 1 enables the user; any other text disables it.
			user.enable = "1".equals(det);
		}
		
		return user;		
	}
}
