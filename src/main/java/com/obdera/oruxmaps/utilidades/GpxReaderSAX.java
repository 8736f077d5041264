/*
 * Parses GPX files with SAX into the app's map objects: doReadGeos collects each waypoint as a
 * Geocache, and doRead builds one Track from routes, tracks and waypoints. Each method installs an
 * anonymous handler whose boolean flags record which elements are open. startElement creates
 * objects and fresh text buffers, characters fills the buffer, and endElement converts the text
 * and stores it on the open object. The object being built is held in static fields shared by both
 * methods, which is why both are synchronized and clear these fields after parsing. The encoding
 * helper reads the file's XML declaration so the character stream matches it.
 */
package com.obdera.oruxmaps.utilidades;

import android.util.Log;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only one parse can run at a time, because the handlers keep their objects under construction in
 * the static fields below rather than in locals.
 */
public class GpxReaderSAX {
	/**
	 * Segment that receives route and track points; it is replaced when a rte, trk or trkseg
	 * element opens.
	 */
	private static Track.TrackSeg curTramo;
	private static PuntoTrack mp;
	private static PuntoInteresMapa pim;
	private static Geocache geo;
	private static WaypointExtension wptExt;
	
	/**
	 * Returns the waypoints of a GPX file as geocaches in document order, or null if opening or
	 * parsing fails; the reduce flag is not read here.
	 */
	public static synchronized ArrayList<Geocache> doReadGeos(String filename, final boolean reduce){
		
        final ArrayList<Geocache> r = new ArrayList<Geocache> (); 
        // Three parsers cover the time forms in leeDateTime: a numeric zone offset, a literal Z
        // read as UTC, and no zone at all, read in the device's default zone.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat sdfZ= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdLocal= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Reader reader= null;
    	SAXParserFactory spf= SAXParserFactory.newInstance();
    	try {
    		final 	SAXParser sp= spf.newSAXParser();
			XMLReader xr= sp.getXMLReader();
			
			// Every external entity or DTD reference resolves to empty input, so no file or
			// network resource is fetched during parsing.
			xr.setEntityResolver(new EntityResolver(){
				@Override public InputSource resolveEntity(String publicId, String systemId) {
					// no se cargan entidades externas
					return new InputSource(new StringReader(""));
				}
			});
			
			// Each flag is set when its element opens and cleared when it closes, and characters
			// uses them to decide whether text belongs in sb.
			xr.setContentHandler(new DefaultHandler(){
				private StringBuilder sb;
 	        	boolean inwpt = false;
 	            boolean inname = false;
 	            boolean indesc = false;
 	            boolean inele = false;
 	            boolean inurl = false;
 	            boolean inurlname = false;
 	            boolean inlink = false;
 	            boolean intext = false;
 	            boolean incache = false;
 	            boolean intime = false;
 	            boolean inextensions = false;
 	            
 			    @Override public void startDocument() throws SAXException {
 			    	super.startDocument();
 			    }
 				
 			    @Override public void startElement(String uri, String localName, String name,
 			        Attributes atts) throws SAXException {
 			       // The waypoint is created as soon as its start tag is seen, using the lat and
 			       // lon attributes; a missing coordinate makes parseDouble throw, and the whole
 			       // read then returns null.
 			       if (localName.compareTo("wpt") == 0){
 			    	   inwpt = true;
 						String lat = atts.getValue("lat");
 						String lon = atts.getValue("lon");
						geo = new Geocache(null,0, 0, Double.parseDouble(lon), Double.parseDouble(lat), 0, null, 2, null, null, null, null, null, null, null);
						
 			       } else if (localName.compareTo("name") == 0){ inname = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("desc") == 0){ indesc = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("ele") == 0){ inele = true; sb= new StringBuilder();
 			       } else if (localName.compareTo("time") == 0){ intime = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("url") == 0){ inurl = true; sb= new StringBuilder();
 			       } else if (localName.compareTo("urlname") == 0){ inurlname = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("link") == 0){ inlink = true;
 			       		// The href attribute is stored as the link, and the text buffer then
 			       		// collects the link's text child for the link name.
 			       		if (inwpt) {
 		       		   		geo.linkGeocache= atts.getValue("href");
 		       		   	}
 			       		sb= new StringBuilder();
 			       } else if (localName.compareTo("text") == 0) {	intext = true;
 			       														sb= new StringBuilder();
 			       } else if (localName.compareTo("cache") == 0) { incache = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("ext") == 0) {
 			    	  // Only ext elements inside a waypoint and in the app's own extension
 			    	  // namespace are read; ext elements in any other namespace are skipped.
 			    	  if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
 		    			inextensions = true;
 		    			String tipo= atts.getValue("type");
 		    			// The type attribute is mapped to the TIPO enum by name, and subtype is
 		    			// parsed as an int; if either is missing or invalid, for example subtype
 		    			// "abc", the extension becomes plain text with subtype 0.
 		    			try {
 		    				int subtipo= Integer.parseInt(atts.getValue("subtype"));
 		    			 wptExt= new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
 		    			} catch (Exception e){
 		    				 wptExt= new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);	
 		    			}
 		    			 sb= new StringBuilder();
 			    		} 
 			    	}
 			    }
 				
 			    @Override public void endElement(String uri, String localName, String name)
 			        throws SAXException {
 			        // The finished geocache is appended only when its closing tag is reached,
 			        // after all of its child elements have filled it in.
 			        if (localName.compareTo("wpt") == 0){ inwpt = false; r.add(geo);
 			        } else if (localName.compareTo("time") == 0){ intime = false;
 			        	if (inwpt){
 			        		try{
 			        			// A time string that none of the formats accepts is ignored, and
 			        			// the geocache keeps its previous time.
 			        			if (inwpt) geo.time = leeDateTime(sb.toString());
 			        		} catch (Exception e2){}
 			        	}
 			        } else if (localName.compareTo("ele") == 0){ inele = false;
 			        	// A non-numeric elevation throws out of the handler, which aborts the
 			        	// parse so the method returns null.
 			        	if (inwpt) geo.alt = (float)Double.parseDouble(sb.toString());
 			        } else if (localName.compareTo("name") == 0){ inname = false;
	 			        if (incache) geo.idGeocache= geo.nombre;
	 			        if (inwpt) geo.nombre= sb.toString();
	 			    } else if (localName.compareTo("desc") == 0){ indesc = false;
	 			    	if (inwpt) geo.descripcion= sb.toString();
	 			    } else if (localName.compareTo("url") == 0){	inurl = false;
	 			    	if (inwpt) geo.linkGeocache = sb.toString();
	 			    } else if (localName.compareTo("urlname") == 0){ inurlname = false;
	 			    	if (inwpt) geo.linkNombreGeocache= sb.toString();
	 			    } else if (localName.compareTo("link") == 0){ inlink = false;
			        } else if (localName.compareTo("text") == 0){	intext = false;
			        	// Text is used as the link name only when it appears inside a link within
			        	// a waypoint.
			        	if (inwpt)
			        		if (inlink) geo.linkNombreGeocache= sb.toString();
	 			    } else if (localName.compareTo("cache") == 0){ incache = false;
	 			    }  else if (localName.compareTo("ext") == 0){   // caso especial
			    		  if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
			    			  inextensions = false;
			    			  // The buffered text becomes the extension's data, and wptExt is
			    			  // cleared so a later ext element cannot attach the same object a
			    			  // second time.
			    			  if (wptExt!=null) {
				    			   wptExt.setData(sb.toString());
				    			   geo.extensiones.add(wptExt);
				    			   wptExt= null;
			    			  }
				    	   }
		    		}
 			    }
 			   
			   // A fractional part before a trailing Z, such as ".250Z", is cut down to "Z" to fit
			   // the UTC pattern; a 19-character string has no zone and is parsed as local time;
			   // anything else must carry a numeric offset.
			   private Date leeDateTime(String fuente) throws Exception{ 
				   if (fuente.endsWith("Z")) return sdfZ.parse(fuente.replaceFirst("\\.\\d+Z$", "Z"));
		   			else if (fuente.length()==19) return sdLocal.parse(fuente);
		   			else return sdf.parse(fuente);
  			   }
 			    
 			    // SAX may deliver one element's text in several chunks, so text is appended to the
 			    // buffer that startElement created, and only while a waypoint is open.
 			    @Override public void characters(char ch[], int start, int length) throws SAXException {
 			    	String text = new String(ch, start, length);
 			    	if (inname){ if (inwpt) sb.append(text);
 			    	}else if (indesc){ if (inwpt)sb.append(text);
 			    	}else if (inele){ if (inwpt) sb.append(text);
	 			    }else if (intime){ if (inwpt) sb.append(text);
	 			    }else if (inextensions){ if (wptExt!=null) sb.append(text);
	 			    }else if (inurl){ if (inwpt) sb.append(text);
	 			    }else if (inurlname){ if (inwpt) sb.append(text);

	 			    }else if (intext) { if (inwpt && inlink) sb.append(text);
	 			    }
	 			}
       	
			});
			
			// The reader is opened with the charset named in the file's XML declaration, or utf-8
			// if none is found.
			reader= new InputStreamReader(new FileInputStream(filename), encoding(filename));
			InputSource inputSource = new InputSource(reader);
			xr.parse(inputSource);	
			
		} catch (Exception e) {
			// Any failure while opening or parsing is logged, and null is returned instead of a
			// partial list; the finally block still closes the reader.
			Log.e("oruxmaps-->", "error leyendo ruta:"+filename);
			if (e.getMessage()!=null) Log.e("oruxmaps-->", e.getMessage());
			return null;
		} finally {
	        if (reader!=null)
	        	try {
					reader.close();
				} catch (IOException e) {}
		}
   		// The shared fields are cleared so the next call starts without objects left over from
   		// this file.
   		curTramo= null;
   		mp= null;
   		pim= null;
   		geo= null;
		return r;
	}
	
	/**
	 * Builds a Track either from the file at filename or, when filename is null, from the stream
	 * is. It returns null on any parse error and optionally reduces the result.
	 */
	public static synchronized Track doRead(String filename, InputStream is, final boolean reduce){
		
        final Track r = new Track (); 
        r.nombre= null;
		final Track track= r;
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        SimpleDateFormat sdfZ= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdfZ.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdLocal= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Maps a track's type text to its numeric type; unknown names give type 0 in endElement.
        final HashMap<String, Integer> tiposTrack= Track.tiposTrack();

		Reader reader= null;
    	SAXParserFactory spf= SAXParserFactory.newInstance();
    	try {
    		final 	SAXParser sp= spf.newSAXParser();
			XMLReader xr= sp.getXMLReader();
  		    
			xr.setEntityResolver(new EntityResolver(){
				@Override public InputSource resolveEntity(String publicId, String systemId) {
					// no se cargan entidades externas
					return new InputSource(new StringReader(""));
				}
			});
			
			xr.setContentHandler(new DefaultHandler(){
				private StringBuilder sb;
				
	        	boolean inmetadata = false;
	            boolean inwpt = false;
	            boolean intrk= false;
	            boolean inname = false;
	            boolean indesc = false;
	            boolean inrtept = false;
	            boolean intrkpt = false;
	            boolean inele = false;
	            boolean intype = false;
	            boolean intime = false;
	            boolean inextensions = false;
	            boolean inauthor = false;
	            boolean incmt= false;
	           
			    @Override public void startDocument() throws SAXException {
			    	super.startDocument();
			    }
				
			    @Override public void startElement(String uri, String localName, String name,
			        Attributes atts) throws SAXException {
			       // A route point becomes both a track point and a waypoint with the same
			       // coordinates, so a route appears both as a line and as a list of points.
			       if (localName.compareTo("rtept") == 0){
			    	   inrtept = true;		    	
						String lat = atts.getValue("lat");
						String lon = atts.getValue("lon");
						mp= new PuntoTrack(Double.parseDouble(lon), Double.parseDouble(lat), 0, 0L);
						pim= new PuntoInteresMapa(track, 0, 0, Double.parseDouble(lon), Double.parseDouble(lat), 0, null, 1, null,  null);
			       } else if (localName.compareTo("wpt") == 0){
			    	   inwpt = true;
						String lat = atts.getValue("lat");
						String lon = atts.getValue("lon");
						pim= new PuntoInteresMapa(track, 0, 0, Double.parseDouble(lon), Double.parseDouble(lat), 0, null, 1, null,  null);
			       } else if (localName.compareTo("trkpt") == 0){
			    	   intrkpt = true;
						String lat = atts.getValue("lat");
						String lon = atts.getValue("lon");
						mp= new PuntoTrack(Double.parseDouble(lon), Double.parseDouble(lat), 0, 0L);
			       } else if (localName.compareTo("rte") == 0){
						// Each route starts a new segment, and its rtept elements are added to
						// that segment.
						curTramo= track.anyadeSegmento();
 			       } else if (localName.compareTo("trk") == 0){ 
 			    	   intrk= true;
 			    	   curTramo= track.anyadeSegmento();
 			       } else if (localName.compareTo("trkseg") == 0) {
 			    	   // A trkseg reuses the empty segment that its trk just created. For example,
 			    	   // a trk holding two trksegs yields segment A from the trk, reuses A for the
 			    	   // first trkseg, and adds segment B for the second trkseg because A already
 			    	   // holds points.
 			    	   if (curTramo== null || curTramo.trackPoints.size()>0)
 			    		   curTramo= track.anyadeSegmento();
 			       } else if (localName.compareTo("metadata") == 0){ inmetadata = true;
 			       } else if (localName.compareTo("name") == 0){ inname = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("desc") == 0){ indesc = true;sb= new StringBuilder();
 			       } else if (localName.compareTo("bounds") == 0){		
 			    	// los limites se ignoran

			       } else if (localName.compareTo("ele") == 0){ inele = true; sb= new StringBuilder();
			       } else if (localName.compareTo("time") == 0){ intime = true; sb= new StringBuilder();
			       } else if (localName.compareTo("type") == 0){ intype = true; sb= new StringBuilder();
			       } else if (localName.compareTo("ext") == 0) {
			    	  // The type and subtype are read in the same way as in doReadGeos; an invalid
			    	  // value falls back to a text extension with subtype 0.
			    	  if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
			    			inextensions = true;
			    			sb= new StringBuilder();
			    			String tipo= atts.getValue("type");
			    			try {
			    				int subtipo= Integer.parseInt(atts.getValue("subtype"));
			    			 wptExt= new WaypointExtension(WaypointExtension.TIPO.valueOf(tipo), null, subtipo);
			    			} catch (Exception e){
			    				 wptExt= new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);	
			    			}
			    		} 
			    	}
			       else if (localName.compareTo("author") == 0){ inauthor = true;
			       } else if (localName.compareTo("cmt") == 0){ 
			    	   // A waypoint's cmt element is kept as a text extension rather than in a
			    	   // field of its own; cmt elements outside a waypoint are ignored.
			    	   if (inwpt) {
			    		   incmt= true;
			    		   sb= new StringBuilder();
   			    			wptExt= new WaypointExtension(WaypointExtension.TIPO.TEXTO, null, 0);	
			    	   }
			       } 
			    }
				
			    @Override public void endElement(String uri, String localName, String name)
			        throws SAXException {
			        // A route point's track point is added to curTramo, and its waypoint is added
			        // to the track's list; this requires an open rte or trk so that curTramo is
			        // not null.
			        if (localName.compareTo("wpt") == 0){ inwpt = false; track.wayPoints.add(pim);
			        } else if (localName.compareTo("rtept") == 0){ inrtept = false; curTramo.trackPoints.add(mp); track.wayPoints.add(pim);
			        } else if (localName.compareTo("trkpt") == 0){ intrkpt = false; curTramo.trackPoints.add(mp);
			        } else if (localName.compareTo("time") == 0){ intime = false;
			        	try{			        		
			        		String text= sb.toString();
							// The time goes to the innermost open owner; for a route point it is
							// stored as milliseconds and copied to the waypoint as a Date. A parse
							// failure leaves the previous time unchanged.
							if (inrtept) {
								mp.time= leeDateTime(text).getTime();
								pim.time= new Date(mp.time);
							} else if (intrkpt) {
								mp.time= leeDateTime(text).getTime();
							} else if (inwpt) pim.time= leeDateTime(text);
							else if (inmetadata) track.fechaInicio= leeDateTime(text);
						} catch (Exception e2){}
			        } else if (localName.compareTo("rte") == 0){
			        } else if (localName.compareTo("trkseg") == 0){  
			        } else if (localName.compareTo("ele") == 0){ inele = false;
			        	// The elevation is stored as a float for waypoints and truncated to an int
			        	// for track points, so 12.9 becomes 12 on a PuntoTrack.
			        	double alt= Double.parseDouble(sb.toString());
			        	if (inwpt) pim.alt= (float) alt;
						else if (intrkpt) mp.alt= (int)alt;
						else if (inrtept) {
				        		pim.alt= (float) alt;
				        		mp.alt= (int)alt;
						}
				    }  else if (localName.compareTo("metadata") == 0){ inmetadata = false;

				    }  else if (localName.compareTo("name") == 0){ inname = false;
				        	// A name inside metadata's author element is skipped so that the
				        	// author's name does not replace the track name.
				        	if (inwpt || inrtept) pim.nombre= sb.toString();
				        	else if (inmetadata && !inauthor)	track.nombre= sb.toString();

				    }  else if (localName.compareTo("desc") == 0){ indesc = false;
				        	if (inwpt || inrtept) {
				        		// Repeated desc elements on one point are joined with newlines
				        		// instead of replacing each other.
				        		if (pim.descripcion==null) pim.descripcion= sb.toString();
				        		else pim.descripcion+= "\n"+sb.toString();
				        	}
				        	else if (inmetadata) track.descripcion= sb.toString();
				        	
				        	
				    }  else if (localName.compareTo("type") == 0){ intype = false;
				        		if (inwpt || inrtept) {
					    			// Unknown waypoint type names fall back to type 1 and unknown
					    			// track types to 0, so a type is always set.
					    			Integer tw= PuntoInteresMapa.tiposWpt(AppStatus.getInstance()).get(sb.toString());
					    			if (tw==null) pim.tipo= 1;
					    			else pim.tipo= tw;
				        		} else if (intrk) {
				        			Integer t= tiposTrack.get(sb.toString());
							    	if (t==null) track.tipo= 0;
							    	else track.tipo= t;
				        		}
				        		
				    }  else if (localName.compareTo("cmt") == 0){
				    	   incmt= false;
				    	   // The comment text is stored in the extension that startElement created
				    	   // for cmt, and the extension is added to the current waypoint.
				    	   if (wptExt!=null) {
				    		   wptExt.setData(sb.toString());
				    		   pim.extensiones.add(wptExt);
				    		   wptExt= null;
				    	   }
				    } else if (localName.compareTo("trk") == 0){
				        	intrk= false;
				    }  else if (localName.compareTo("ext") == 0){   // caso especial
			    		  if (inwpt && uri.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
			    			  inextensions = false;
			    			  if (wptExt!=null) {
				    			   wptExt.setData(sb.toString());
				    			   pim.extensiones.add(wptExt);
				    			   wptExt= null;
			    			  }
				    	   }
			    	}
				    else if (localName.compareTo("author") == 0){ inauthor = false;
				    	   
				    }
			    }
			    	

			   private Date leeDateTime(String fuente) throws Exception{ 
				   if (fuente.endsWith("Z")) return sdfZ.parse(fuente.replaceFirst("\\.\\d+Z$", "Z"));
		   			else if (fuente.length()==19) return sdLocal.parse(fuente);
		   			else return sdf.parse(fuente);
  			   }
			    
 			    @Override public void characters(char ch[], int start, int length) throws SAXException {
			    	   String text = new String(ch, start, length);
			    	   // Name, desc and cmt text is kept only inside a point or metadata, but
			    	   // elevation and type text is always appended because their buffers are
			    	   // created when those elements open.
			    	   if (inname || indesc || incmt){if (inrtept || inwpt || inmetadata) sb.append(text);
			    	   }else if (inele){ sb.append(text);
			    	   }else if(intime){if (inwpt || inrtept || intrkpt  || inmetadata) sb.append(text);
			    	   }else if (inextensions){ if (wptExt!=null) sb.append(text);
			    	   }else if(intype){ sb.append(text);
			    	   }
			    }
       	
			});
			
			InputSource inputSource;
			// Only the file path opens a reader here, so the finally block closes that reader and
			// leaves the caller's stream open.
			if  (filename!=null) inputSource= new InputSource(reader= new InputStreamReader(new FileInputStream(filename), encoding(filename)));
			else inputSource= new InputSource(is);
			xr.parse(inputSource);	
						
			
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error leyendo ruta:"+filename);
			if (e.getMessage()!=null) Log.e("oruxmaps-->", e.getMessage());
			return null;
		} finally {
	        if (reader!=null)
	        	try {
					reader.close();
				} catch (IOException e) {}
		}
   		curTramo= null;
   		mp= null;
   		pim= null;
		
		// A track without a name takes the file name without a .gpx or .GPX suffix, or a generated
		// name with the current milliseconds when it was read from a stream.
		if (r.nombre==null || r.nombre.length()==0) 
			if (filename==null) r.nombre= "Track_OruxMaps_"+System.currentTimeMillis();
			else {
				File f= new File(filename);
				r.nombre= f.getName().replace(".gpx", "").replace(".GPX", "");
			}
			// When the first point has a time, it replaces any start date read from metadata; this
			// happens whether or not the name was defaulted.
			PuntoTrack pt= r.primerPunto();
			if (pt!=null && pt.time>0) r.fechaInicio= new Date(pt.time);
			// Reduction is delegated to KmlReaderDOM.reduce, and its result is returned instead of
			// r.
			if (reduce) return KmlReaderDOM.reduce(r); else return r;
	}
	
  /**
   * Reads only the first line of the file and returns the quoted value after "encoding",
   * lowercased; for example, encoding="ISO-8859-1" gives "iso-8859-1". Otherwise it returns utf-8.
   */
  private static String encoding(String file){
  	String res= "utf-8";
  	BufferedReader input = null;
  	try {
  		input= new BufferedReader(new FileReader(file));
  		// An empty file makes readLine return null, and the resulting exception is swallowed, so
  		// utf-8 is returned.
  		String line= input.readLine().toLowerCase();
  		int index= line.indexOf("encoding");
  		if (index>-1) {
  			// The search for the first quote starts at "encoding", so quotes in earlier attributes
  			// such as version are skipped; if the closing quote is missing, substring throws and
  			// res stays utf-8.
  			int primer= line.indexOf("\"", index);
  			int second= line.indexOf("\"", primer+1);
  			if (primer>-1) res= line.substring(primer+1, second);
  		}
  	} catch (Exception e1) {
  		
  	} finally { if (input!=null) try {input.close();} catch (IOException e) {}}
  	return res;
  }
	
	
	
}
