/*
 * Parses an XML reply into a response object chosen by the name of the root element. An upload
 * root gives a trip with its id and url-show, or an error reply when any error element is present.
 * An sso root gives a user holding the session value. The constructor builds one namespace-aware
 * DocumentBuilder that refuses DOCTYPE declarations where the parser supports this, and every
 * message reuses it.
 */
package com.obdera.oruxmaps.trainingstagebuch;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class TrainingstagebuchMessageHandler { 
 
  private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
  DocumentBuilder parser; 
  
  public TrainingstagebuchMessageHandler () throws Exception { 
    // Namespace awareness is needed for getLocalName, which yields null for elements from a parser
    // that is not namespace-aware, so the root-name checks rely on it.
    factory.setNamespaceAware(true); 
    // server responses need no DTDs or external entities
    factory.setExpandEntityReferences(false);
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
    parser = factory.newDocumentBuilder(); 
  } 
  
  public TrainingstagebuchResponse trataMensaje(String mensaje) throws Exception {
    // getBytes encodes the text with the platform default charset before parsing.
    Document xml = parser.parse(new ByteArrayInputStream(mensaje.getBytes()));  
    Element root = xml.getDocumentElement();
    if (root==null) throw new Exception();
    String nombre = root.getLocalName();
    if (nombre.equals("upload")) {
      return gpxCargado(xml);
    } else if (nombre.equals("sso")) {
      return loginUser(xml);
    }
    
    // Any other root name gives null, so callers must handle it.
    return null;
  }
  
  private TrainingstagebuchResponse loginUser(Document xml) {
    TrainstagebuchUser ev = new TrainstagebuchUser();
    ev.tipo = TrainingstagebuchResponse.ET_LOGIN;
    Element root = xml.getDocumentElement();
    
    // session
    Element elementoActual = (Element) xml.getElementsByTagName("session").item(0);
    // Expects a session element whose first child is a text node; otherwise the lookup or the cast
    // throws out of trataMensaje.
    Text elementoHijo = (Text) elementoActual.getFirstChild();        
    ev.sso = elementoHijo.getNodeValue();
    return ev;
  }

  private TrainingstagebuchResponse gpxCargado(Document xml) {
    TrainingstagebuchResponse ev = new TrainingstagebuchTrip();
    ((TrainingstagebuchTrip) ev).tipo = TrainingstagebuchResponse.ET_TRIPCREATION;
    Element root = xml.getDocumentElement();
    
    // An error element anywhere in the document replaces the trip object with an error reply.
    if (xml.getElementsByTagName("error").getLength()>0) {
      ev = gpxError(xml);
    } else {
      // id
      Element elementoActual = (Element) xml.getElementsByTagName("id").item(0);
      Text elementoHijo = (Text) elementoActual.getFirstChild();        
      ((TrainingstagebuchTrip) ev).id = elementoHijo.getNodeValue();
      
      // url-show
      elementoActual = (Element) xml.getElementsByTagName("url-show").item(0);
      elementoHijo = (Text) elementoActual.getFirstChild();        
      ((TrainingstagebuchTrip) ev).url_show = elementoHijo.getNodeValue();
      
    }

    return ev;
  }
  
  private TrainingstagebuchResponse gpxError(Document xml) {
    TrainstagebuchError ev = new TrainstagebuchError();
    ev.tipo = TrainingstagebuchResponse.ET_ERROR;
    Element root = xml.getDocumentElement();
    
    // error
    Element elementoActual = (Element) xml.getElementsByTagName("error").item(0);
    Text elementoHijo = (Text) elementoActual.getFirstChild();        
    ev.msg = elementoHijo.getNodeValue();
    return ev;
  }
   
}
