/*
 * Reads a map calibration XML file into a MapaRaiz, or builds a blank one-layer MapaRaiz for a
 * given position. extrae parses the file and checks the root. It sets the map directory and name,
 * then branches on versionCode. Version 2.0 gives one layer from the same document, 2.1 gives one
 * layer or one layer per subdirectory file, and 3.0 gives nested MapCalibration layers. Every
 * branch fills layers through extraeV2, which writes into mc.capasMapa[indice], so a Mapa must
 * already be at that index. Layers are then sorted by nivelCapa.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoMapa;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class MapaReader {


	public static MapaRaiz creaMapaBlanco (double lat, double lon) {
		
		MapaRaiz mc=new MapaRaiz();
		mc.mapName="";
		mc.capasMapa=new Mapa[1];
		mc.capasMapa[0]=Mapa.creaMapaBlanco(lat, lon);
		mc.calVersion="2.0"; 
		mc.datum="WGS84";
		mc.projection="Flat";
		// Runs last, once the layer array, datum and projection have been assigned.
		mc.initTranslator(false);		
		return mc;
	}
	
	
	/**
	 * Throws a plain Exception with no message when the root is missing, is not named OruxTracker,
	 * or has an unknown versionCode; parse and number-format errors propagate unchanged.
	 */
	public static MapaRaiz extrae(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Turns off external general and parameter entities and external DTD loading, so parsing
		// does not fetch outside resources.
		fijaCaracteristica(factory, "http://xml.org/sax/features/external-general-entities", false);
		fijaCaracteristica(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		fijaCaracteristica(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		Document xml = parser.parse(file);
		Element root = xml.getDocumentElement();
		
		if (root==null)
			throw new Exception();

		MapaRaiz mc=new MapaRaiz();
		// getLocalName is filled in only because the factory is namespace-aware, so the check
		// holds whatever namespace the root declares.
		if (! root.getLocalName().equals("OruxTracker"))
			throw new Exception();
		
		mc.calVersion=root.getAttribute("versionCode");
		
		// Runs before the version branch, so dirMap and mapName are set for every version; the 3.0
		// path reads mapName again.
		extraePpal(file,root,mc);
		
		if (mc.calVersion.equals("2.0")) {
			mc.capasMapa=new Mapa[1];
			mc.capasMapa[0]=new Mapa();
			extraeV2(file.getParentFile(),xml.getDocumentElement(), mc,0);
		}
		else if (mc.calVersion.equals("2.1")) {
			extraeV21(file.getParentFile(),xml.getDocumentElement(), mc,parser);			
		}
		else if (mc.calVersion.equals("3.0")) {
			extraeV3(file.getParentFile(),xml, mc,parser);			
		}
		
		else
			throw new Exception();
		
		// Sorts ascending by layer level, so levels 15, 12, 14 in read order end up as 12, 14, 15;
		// this also fixes the unordered directory listing used for 2.1.
		Arrays.sort(mc.capasMapa, new Comparator<Mapa>(){
			public int compare(Mapa o1, Mapa o2) {
				return o1.nivelCapa-o2.nivelCapa;
			}});

		return mc;
		
	}

	/**
	 * A parser that rejects a feature throws ParserConfigurationException; it is ignored here, so
	 * parsing goes on without that setting.
	 */
	private static void fijaCaracteristica(DocumentBuilderFactory factory, String nombre, boolean valor) {
		try {
			factory.setFeature(nombre, valor);
		} catch (ParserConfigurationException e) {
		}
	}

	/**
	 * Element.getElementsByTagName searches descendants in document order at any depth. Three
	 * nested layers therefore give numCapas 3 and an array of three. capaInicio comes from the
	 * outer element, and each layer's nivelCapa comes from its own layerLevel.
	 */
	private static void extraeV3(final File dir,Document xml,MapaRaiz mc,DocumentBuilder parser) throws Exception {
		Element n=(Element) xml.getElementsByTagName("MapName").item(0);
		mc.mapName=((Text)n.getFirstChild()).getNodeValue();		
		Element calibration=(Element) xml.getElementsByTagName("MapCalibration").item(0);
		mc.tieneCapas=true;
		mc.capaInicio=Integer.parseInt(calibration.getAttribute("layerLevel"));
		NodeList nl=calibration.getElementsByTagName("MapCalibration");
		int numCapas=nl.getLength();
		int inicio=0; 
		// If the first match is calibration itself it is skipped, so the array holds only nested layer
		// calibrations; with no matches it is empty.
		if ((numCapas>0) && (nl.item(0)==calibration)) inicio =1;
		mc.capasMapa=new Mapa[numCapas-inicio];
		for (int i=0;i<(numCapas-inicio);i++) {
			mc.capasMapa[i]=new Mapa();
			Element layer=(Element)nl.item(i+inicio);
			extraeV2(dir,layer,mc,i);
			mc.capasMapa[i].nivelCapa=Integer.parseInt(layer.getAttribute("layerLevel"));
		}
	
	}
	
	
	/**
	 * With layers="true", each subdirectory of dir is one layer, described by its own calibration
	 * file. Otherwise the document itself is a single layer whose level comes from its
	 * MapCalibration.
	 */
	private static void extraeV21(final File dir,Element xml,MapaRaiz mc,DocumentBuilder parser) throws Exception {
		Element n=(Element) xml.getElementsByTagName("MapCalibration").item(0);
		if (n.getAttribute("layers").equals("true")) {
			mc.tieneCapas=true;
			mc.capaInicio=Integer.parseInt(n.getAttribute("layerLevel"));
			File [] listaNiveles=dir.listFiles(
					new FileFilter(){
						@Override
						public boolean accept(File pathname) {
							return pathname.isDirectory();
						}							
					});
			mc.capasMapa=new Mapa[listaNiveles.length];
			for (int i=0;i<listaNiveles.length;i++){
				// Takes the first file whose lowercased path ends in otrk2.xml; a subdirectory
				// with no such file makes the [0] index throw, aborting the whole read.
				File otrk=(listaNiveles[i].listFiles(
						new FileFilter(){
							@Override
							public boolean accept(File pathname) {
								return (pathname.toString().toLowerCase().endsWith("otrk2.xml"));
							}							
						}))[0];
				mc.capasMapa[i]=extraeV21interno(otrk,parser,mc,i);
			}
		}
		else {
			mc.capasMapa=new Mapa[1];
			mc.capasMapa[0]=new Mapa();
			extraeV2(dir,xml, mc,0);
			mc.capasMapa[0].nivelCapa=Integer.parseInt(n.getAttribute("layerLevel"));			
		}
	}

	
	/**
	 * Parses one layer file with the shared parser and fills a new Mapa from it, taking images
	 * from that file's own directory.
	 */
	private static Mapa extraeV21interno(File file,DocumentBuilder parser,MapaRaiz mr,int indice) throws Exception {
		Document xml = parser.parse(file);
		Element root = xml.getDocumentElement();
		
		if (root==null)
			throw new Exception();

		Mapa mc=new Mapa();
		if (! root.getLocalName().equals("OruxTracker"))
			throw new Exception();
		
		// Stored in the array before extraeV2 runs, because extraeV2 writes only through
		// mr.capasMapa[indice].
		mr.capasMapa[indice]=mc;
		extraeV2(file.getParentFile(),root, mr,indice);
			
		Element element=(Element) xml.getElementsByTagName("MapCalibration").item(0);
		mc.nivelCapa= Integer.parseInt( ((Element)xml.getElementsByTagName("MapCalibration").item(0)).getAttribute("layerLevel"));
		
		
		return mc;
		
	}
	
	/**
	 * Sets dirMap to the file's parent directory plus a separator. The name is the first child of
	 * the first MapName, which must be a Text node; a CDATA section also passes because
	 * CDATASection extends Text.
	 */
	private static void extraePpal(File file,Element xml,MapaRaiz mc) {
				
		mc.dirMap=file.getParent().toString()+File.separator;
		Element n=(Element) xml.getElementsByTagName("MapName").item(0);
		mc.mapName=((Text)n.getFirstChild()).getNodeValue();
	}
	
	
	/**
	 * Fills layer indice from the first MapDimensions, MapBounds and MapChunks found under xml;
	 * limites holds minLat, maxLat, minLon and maxLon in that order.
	 */
	private static void extraeV2(final File dir, Element xml, MapaRaiz mc, int indice) {
		
		
		Element n=(Element) xml.getElementsByTagName("MapDimensions").item(0);
		mc.capasMapa[indice].altoPuntosCalibracion=Integer.parseInt(n.getAttribute("height"));
		mc.capasMapa[indice].anchoPuntosCalibracion=Integer.parseInt(n.getAttribute("width"));
		
		Element bounds=(Element) xml.getElementsByTagName("MapBounds").item(0);
		mc.capasMapa[indice].limites[0]=Double.parseDouble(bounds.getAttribute("minLat"));
		mc.capasMapa[indice].limites[1]=Double.parseDouble(bounds.getAttribute("maxLat"));
		mc.capasMapa[indice].limites[2]=Double.parseDouble(bounds.getAttribute("minLon"));
		mc.capasMapa[indice].limites[3]=Double.parseDouble(bounds.getAttribute("maxLon"));

		NodeList nl=xml.getElementsByTagName("CalibrationPoint");		
		// Reads exactly the first four CalibrationPoint elements and places them by corner: TL at
		// (0,0), BR at (width,height), TR at (width,0), any other value as bottom-left at
		// (0,height); width 1024 and height 768 put BR at (1024,768).
		for (int i=0;i<4;i++) {
			String st=((Element)nl.item(i)).getAttribute("corner");
			PuntoMapa mcp=new PuntoMapa();
			mcp.lat=Double.parseDouble( ((Element)nl.item(i)).getAttribute("lat"));
			mcp.lon=Double.parseDouble( ((Element)nl.item(i)).getAttribute("lon"));				
			if (st.equals("TL")) {
				mcp.x=0;mcp.y=0;
				mc.capasMapa[indice].puntos[0]=mcp;
			}
			else if (st.equals("BR")) {
				mcp.x=mc.capasMapa[indice].anchoPuntosCalibracion;mcp.y=mc.capasMapa[indice].altoPuntosCalibracion;
				mc.capasMapa[indice].puntos[1]=mcp;
			}
			else if (st.equals("TR")){
				mcp.x=mc.capasMapa[indice].anchoPuntosCalibracion;mcp.y=0;
				mc.capasMapa[indice].puntos[2]=mcp;				
			}	
			else {
				mcp.x=0;mcp.y=mc.capasMapa[indice].altoPuntosCalibracion;
				mc.capasMapa[indice].puntos[3]=mcp;				
			}
		}
				
		Element chunks=(Element) xml.getElementsByTagName("MapChunks").item(0);
		mc.capasMapa[indice].numeroImagenesX=Integer.parseInt(chunks.getAttribute("xMax"));
		mc.capasMapa[indice].numeroImagenesY=Integer.parseInt(chunks.getAttribute("yMax"));
		mc.capasMapa[indice].anchoImagen=Integer.parseInt(chunks.getAttribute("img_width"));
		mc.capasMapa[indice].altoImagen=Integer.parseInt(chunks.getAttribute("img_height"));
		
		// Only layer 0 sets the root-wide datum, projection and image extension: .omc2 when
		// name_0_0.omc2 exists in dir or dir/set, else .jpg.
		if (indice==0){
			mc.datum= chunks.getAttribute("datum");
			mc.projection=chunks.getAttribute("projection");		
			mc.projectionData=""; 
			Element nameElement=(Element) xml.getElementsByTagName("MapName").item(0);
			String nombre=((Text)nameElement.getFirstChild()).getNodeValue();
			if (new File(dir,nombre+"_0_0.omc2").exists() || new File(dir,"set/"+nombre+"_0_0.omc2").exists())			
				mc.extensionFicheroImagen=".omc2";
			else
				mc.extensionFicheroImagen=".jpg";
		}
	
	}

	

}
