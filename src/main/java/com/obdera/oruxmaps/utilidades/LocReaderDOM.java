/*
 * Reads .loc XML files into Geocache objects. The private reader has the same setup as the KML
 * readers: entities off, encoding sniffed from the first line, and a root that must be loc. Each
 * waypoint element then becomes one Geocache, and a waypoint that throws is logged and left out
 * rather than ending the read.
 */
package com.obdera.oruxmaps.utilidades;

import android.util.Log;

import com.obdera.oruxmaps.mapas.Geocache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class LocReaderDOM {
	// lee ficheros .loc: cada waypoint con name (atributo id), type, coord (lat, lon) y link
	public static ArrayList<Geocache> extraeLoc(String f, boolean reduce){
		ArrayList<Geocache> res=null;
		try {
			res = extraeLoc(new File(f), reduce);
		} catch (Throwable e) {
			res=null;
			System.gc();
		}
		return res;
	}
	
	private static ArrayList<Geocache> extraeLoc(File f, boolean reduce) throws Exception{
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    // no se resuelven entidades externas
	    try {
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    }

	    String encode = "utf-8";
		BufferedReader input = null;
	    try {
			input = new BufferedReader(new FileReader(f));
			if (input.readLine().toLowerCase().contains("iso-8859-1")) encode = "iso-8859-1";
	    }finally{
			if (input!=null){
				input.close();
			}
	    }
		
	    FileInputStream fis = new FileInputStream(f);
	    Element root;
	    try {
	    InputSource inputSource = new InputSource(fis);
		inputSource.setEncoding(encode);
		
	    DocumentBuilder parser = factory.newDocumentBuilder();			

	    root = parser.parse(inputSource).getDocumentElement();
	    } finally {
	    	fis.close();
	    }
	    if (root == null) throw new Exception();
	    String rootName = root.getLocalName();
	    if (!rootName.equals("loc")) throw new Exception();
	    
  	    NodeList nl = root.getElementsByTagName("waypoint");

  	    int cont = nl.getLength();
	    // Sized to the waypoint count; skipped waypoints leave the list shorter.
	    ArrayList<Geocache> ruta = new ArrayList<Geocache>(cont);
	    
	    String nombre;
		String descr;

		String id,link,nombreLink;
		Element elemento;
		Element n;
		double x,y;
		int tipo;
// error en codigo xml, me lo salto haciendo un try catch

		Geocache mp;
		// Every field is reset for each waypoint, so values from the previous one never carry over
		// and the log message names the current waypoint.
		for (int i=0; i<cont;i++){
			nombre="";
			descr="";
			id="";
			link="";
			nombreLink="";
			tipo=0;
			try{
				n = (Element)nl.item(i);

				elemento = (Element) n.getElementsByTagName("name").item(0);
				if (elemento!=null){
					if (elemento.hasChildNodes()){
						nombre = ((Text)elemento.getFirstChild()).getNodeValue();
					}
					// DOM getAttribute returns an empty string when id is absent.
					id = elemento.getAttribute("id");
				}
	
				elemento = (Element) n.getElementsByTagName("type").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						String type = ((Text)elemento.getFirstChild()).getNodeValue();
						// A type of Geocache in any letter case gives tipo 2, any other type text
						// gives 1, and a missing or empty type keeps 0.
						if (type.equalsIgnoreCase("Geocache"))
								tipo=2;
						else
							tipo=1;
					}
												
				elemento = (Element) n.getElementsByTagName("coord").item(0);

				// A missing coord element throws and drops the waypoint; an absent lat or lon
				// attribute reads as an empty string, which parseDouble rejects the same way.
				x = Double.parseDouble(elemento.getAttribute("lon"));
				y = Double.parseDouble(elemento.getAttribute("lat"));
				
				elemento = (Element) n.getElementsByTagName("link").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						link = ((Text)elemento.getFirstChild()).getNodeValue();
						nombreLink = elemento.getAttribute("text");
					}

				// The description stays empty and the altitude 0; the link's text attribute goes
				// in as nombreLink next to the link text.
				mp  = new Geocache(null,0,0,x,y, 0, null, tipo, nombre, descr, id, nombreLink, link,null,null);
				ruta.add(mp);
	
			}catch (Exception e){
				Log.w("oruxmaps-->", "error reading geocache: "+nombre);
			}
		}
		
    	return ruta;			
	}
}
