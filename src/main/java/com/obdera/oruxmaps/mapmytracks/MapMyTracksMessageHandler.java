/*
 * Turns an XML reply from the MapMyTracks API into a MapMyTracksResponse. The constructor prepares
 * one namespace-aware DocumentBuilder, and every trataMensaje call reuses it. trataMensaje reads
 * the first type element and uses its text to pick the response class and ET_ code.
 */
package com.obdera.oruxmaps.mapmytracks;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class MapMyTracksMessageHandler {
	
	private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	DocumentBuilder parser;
	
	public MapMyTracksMessageHandler() throws Exception{
		
		factory.setNamespaceAware(true);
		try {
			// Asks the parser to reject any document with a DOCTYPE declaration; a parser that
			// does not know the feature throws, and construction carries on without it.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// feature not supported by this parser
		}
		parser = factory.newDocumentBuilder();
	}

	public MapMyTracksResponse trataMensaje(String mesg) throws Exception {
		ByteArrayInputStream bais = null;
		Document xml ;
        Element elem ;
        Text tv ;
        String sTipo ;
        MapMyTracksResponse response = null ;
      
        //set up a ByteArrayInputStream and the xml document
        
        bais = new ByteArrayInputStream(mesg.getBytes());
        // The string is turned into bytes with the platform default charset before parsing.
        xml = parser.parse(bais);

         elem = (Element) xml.getElementsByTagName("type").item(0);
        // A reply without a type element fails with a bare Exception instead of returning a null
        // response.
        if (elem ==null) throw new Exception();
        
        tv  = (Text) elem.getFirstChild();
        sTipo = tv.getNodeValue();
        
        
        // Each known type text maps to one response; any other text leaves response null, and the
        // caller gets that null back.
        if ( sTipo.equals("activity_started")){
        	MapMyTracksStart mmts = new MapMyTracksStart();
        	elem = (Element) xml.getElementsByTagName("activity_id").item(0);
        	// Only the started reply reads an extra element, whose activity_id text is parsed as a
        	// long.
        	mmts.id = Long.parseLong(((Text) elem.getFirstChild()).getNodeValue());
        	response=mmts;
        }
        else if ( sTipo.equals("activity_updated")){
        	MapMyTracksGeneric mmts = new MapMyTracksGeneric();
        	mmts.setTipo(MapMyTracksResponse.ET_UPDATE);
        	response=mmts;
        }
        else if ( sTipo.equals("activity_stopped")){
        	MapMyTracksGeneric mmts = new MapMyTracksGeneric();
        	mmts.setTipo(MapMyTracksResponse.ET_STOP);
        	response=mmts;
        	
        
        }else if ( sTipo.equals("error")){
        	MapMyTracksGeneric mmts = new MapMyTracksGeneric();
        	mmts.setTipo(MapMyTracksResponse.ET_ERROR);
        	elem = (Element) xml.getElementsByTagName("reason").item(0);
        	// The reason element is optional; when it is missing or empty, msg stays null and
        	// toString yields an empty string.
        	if (elem!=null && elem.hasChildNodes())
        		mmts.msg=((Text) elem.getFirstChild()).getNodeValue();
        	response=mmts;
        	
        }else if ( sTipo.equals("success")){
        	MapMyTracksGeneric mmts = new MapMyTracksGeneric();
        	mmts.setTipo(MapMyTracksResponse.ET_SUCCESS);
        	response=mmts;
        }
      
        return response;
        
		
	}

}
