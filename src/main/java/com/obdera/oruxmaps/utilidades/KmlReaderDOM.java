/*
 * Reads KML files with the DOM parser into the app's model. extraeKml builds a Track whose way
 * points come from Placemarks holding a Point and whose segments come from Placemarks holding a
 * LineString, optionally thinned by reduce. extraeGeos turns Point Placemarks into a list of
 * Geocache objects. Both private readers share the same preparation: they switch off external
 * entities, sniff the first text line for an ISO-8859-1 declaration to pick the encoding, parse
 * the file, and require a root element with the local name kml. The public String overloads catch
 * every Throwable and return null instead.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class KmlReaderDOM {
	public static Track extraeKml(String f, boolean reduce){
		Track res = null;
		try {
			res = extraeKml(new File(f),reduce);			
		} catch (Throwable e) {
		}
		return res;
	}

	private static ArrayList<Geocache> extraeGeos(File f,boolean reduce) throws Exception{
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	    // no se resuelven entidades externas
	    try {
	    	// Refusing external general and parameter entities stops the parser from pulling in
	    	// outside resources; a parser without these features is used as is.
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    }

	    String encode = "utf-8";
		BufferedReader input = null;
	    try {
			input = new BufferedReader(new FileReader(f));
			// Only the first line, where the XML declaration sits, is checked; an empty file gives
			// a null line and the read fails.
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
	    ArrayList<Geocache> ruta = new ArrayList<Geocache>();
	    String rootName = root.getLocalName();
	    // Namespace awareness makes getLocalName return kml even for a prefixed root, which this
	    // check depends on.
	    if (!rootName.equals("kml")) throw new Exception();
	    
		double x,y,alf;
		x=y=alf=0;
		int tipo;
		tipo =2;
		String nombre;
		String descr;
  	    // getElementsByTagName searches all descendants, so Placemarks nested in folders are found
  	    // too, and the name and description lookups below take the first match anywhere inside the
  	    // Placemark.
  	    NodeList nl = root.getElementsByTagName("Placemark");
  	    int cont = nl.getLength();
  	    Geocache mp;
  	    for (int i=0; i<cont;i++){

			Element placemark = (Element)nl.item(i);
			NodeList puntos = placemark.getElementsByTagName("Point");
			if (puntos.getLength()>0){
				nombre=descr=null;
				Element elemento = (Element) placemark.getElementsByTagName("name").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						nombre = ((Text)elemento.getFirstChild()).getNodeValue();
					}	
		
				elemento = (Element) placemark.getElementsByTagName("description").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						descr = ((Text)elemento.getFirstChild()).getNodeValue();
					}
												
				elemento = (Element) placemark.getElementsByTagName("coordinates").item(0);

				// KML writes a point as lon,lat,alt, so x is the longitude and y the latitude.
				// Only entries with exactly three values become Geocache objects of tipo 2, so a
				// point without altitude is left out.
				String[] coord = ((Text)elemento.getFirstChild()).getNodeValue().split(",");		
				if (coord.length==3){
					x = Double.parseDouble(coord[0]);
					y = Double.parseDouble(coord[1]);
					alf = Double.parseDouble(coord[2]);
					
					mp = new Geocache(null, 0, 0, x, y, alf,null,tipo,nombre,descr,null,null,null,null,null);
					ruta.add(mp);
				}
			}
		}
    	return ruta;			
	}
	
	public static ArrayList<Geocache> extraeGeos(String f, boolean reduce){
		ArrayList<Geocache> res = null;
		try {
			res = extraeGeos(new File(f), reduce);
		} catch (Throwable e) {
		}
		return res;
		
	}
	
	private static Track extraeKml(File f, boolean reduce) throws Exception{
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
	    Document xml;
	    try {
	    InputSource inputSource = new InputSource(fis);
		inputSource.setEncoding(encode);
		
	    DocumentBuilder parser = factory.newDocumentBuilder();			

	    xml = parser.parse(inputSource);
	    } finally {
	    	fis.close();
	    }
	    Element root = xml.getDocumentElement();
	    if (root == null) throw new Exception();
	    Track ruta = new Track();
	    String rootName = root.getLocalName();
	    if (!rootName.equals("kml")) throw new Exception();
	    
	    // Nombre
		String nombre;
		String descr;
		// The track name and description come from the first Document element, and only when the
		// first name or description found under it is its direct child. This way a Placemark's
		// name is never taken as the track's; otherwise they become empty strings.
		Element nDocument = (Element)xml.getElementsByTagName("Document").item(0);
		if (nDocument!=null){
			Element n = (Element) nDocument.getElementsByTagName("name").item(0);
			if (n!=null && n.getParentNode().equals(nDocument)){
				ruta.nombre=((Text)n.getFirstChild()).getNodeValue();
			}
			else ruta.nombre="";
            //Descripcion
			n = (Element) nDocument.getElementsByTagName("description").item(0);
			if (n!=null && n.getParentNode().equals(nDocument)){
		 		ruta.descripcion = ((Text)n.getFirstChild()).getNodeValue();
			}else ruta.descripcion="";
		}else{
			ruta.nombre="";
			ruta.descripcion="";
		}
	
  	    NodeList nl = root.getElementsByTagName("Placemark");
  	    int cont = nl.getLength();

	    ArrayList<PuntoTrack> tramo=null;
		
	    Element n,elemento,placemark;
		
	    String[] coord;
		double x,y,alf;
		
		for (int i=0; i<cont;i++){

			placemark = (Element)nl.item(i);
			NodeList puntos = placemark.getElementsByTagName("Point");
			// A Placemark can yield both a way point and a track segment, since the Point and
			// LineString checks are independent.
			if (puntos.getLength()>0){
				nombre=descr=null;
				elemento = (Element) placemark.getElementsByTagName("name").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						nombre = ((Text)elemento.getFirstChild()).getNodeValue();
					}	
		
				elemento = (Element) placemark.getElementsByTagName("description").item(0);
				if (elemento!=null)
					if (elemento.hasChildNodes()){
						descr = ((Text)elemento.getFirstChild()).getNodeValue();
					}
												
				elemento = (Element) placemark.getElementsByTagName("coordinates").item(0);

				coord = ((Text)elemento.getFirstChild()).getNodeValue().split(",");
		
				if (coord.length==3){
					// Each point is parsed in its own try, so one bad number drops only that way
					// point; way points are created with type 1.
					try {
						x = Double.parseDouble(coord[0]);
						y = Double.parseDouble(coord[1]);
						alf = Double.parseDouble(coord[2]);
						PuntoInteresMapa mp = new PuntoInteresMapa(ruta, 0,0,x,y,alf,null, 1, nombre, descr);
						ruta.wayPoints.add(mp);
					} catch (Exception e) {
						// punto erróneo, se ignora
					}
				}
			}
			n = (Element) placemark.getElementsByTagName("LineString").item(0);
			if (n!=null){
				tramo = new ArrayList<PuntoTrack>();
				// Tuples are separated by single spaces, tabs or newlines. Runs of separators
				// leave empty tokens, which fail the three-part check and are skipped, as are
				// tuples without altitude. Only the first LineString of each Placemark is read.
				coord = ((Text)((Element) n.getElementsByTagName("coordinates").item(0)).getFirstChild()).getNodeValue().trim().split("[\n\t ]");
                // leo cada punto del segmento
				int num = coord.length;
				
				for (int j=0; j<num;j++){
			    	String[] pointParts = coord[j].split(",");

					if (pointParts.length==3){
						try {
				    		x=Double.parseDouble(pointParts[0].trim());
				    		y=Double.parseDouble(pointParts[1].trim());
				    		alf=Double.parseDouble(pointParts[2].trim());
				    		// creo un punto simple
							PuntoTrack mp = new PuntoTrack(x, y, alf, 0);
							// añado el punto a un arrayList de puntos (tramo)
							tramo.add(mp);
						} catch (Exception e) {
							// punto erróneo, se ignora
						}
					}
				}
			
				// Each LineString calls anyadeSegmento and then hands its point list to trkActual.
				ruta.anyadeSegmento();
				ruta.trkActual.trackPoints = tramo;
			
			}
		}
		
		// Without a Document name the file name is used minus its extension, so route.kml gives
		// route; only the .kml and .KML spellings are removed.
		if (ruta.nombre == null || ruta.nombre.length()==0) ruta.nombre=f.getName().replace(".kml", "").replace(".KML", "");
		

    	return (reduce)?reduce(ruta):ruta;			
	}
	
	/**
	 * Caps each segment at 4000 points by calling reducePor2TrackLog with that limit while the
	 * list still holds more; a null track is returned unchanged.
	 */
	public static Track reduce(Track ruta){
		if (ruta!=null){
		int l = ruta.segmentos.size();
		ArrayList<PuntoTrack> arr;
		for (int k=0;k<l;k++){							
			arr=ruta.segmentos.get(k).trackPoints;
			while(arr.size()>4000) ruta.reducePor2TrackLog(ruta.segmentos.get(k),4000);
		}
		}
		return ruta;
	}
}
