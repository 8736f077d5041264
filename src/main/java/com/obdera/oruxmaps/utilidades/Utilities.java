/*
 * Exports a recorded Track as a GPX file, an in-memory GPX stream or a KML file, and builds HTML
 * statistics summaries for a track or one of its segments. Track point coordinates are ints scaled
 * by 10,000,000 and are divided back to degrees on output, while waypoint coordinates are written
 * as stored. Every reader takes the track's segment or waypoint read lock only around its loop
 * over that list, so recording threads are blocked for short spans. It also computes a bounding
 * box, a planar polygon area with the shoelace formula, and a grid of white placeholder bitmaps.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Translator;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapas.Track.TrackSeg;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stateless helpers; every method is static and takes all its input as parameters or from the
 * AppStatus singleton.
 */
public class Utilities {

	public static final int LONGITUD = 0;
	public static final int LATITUD = 1;
	
	/**
	 * Strips the characters < > " ' : ? / | * \ and newlines so a track name can be used as a file
	 * name. The patterns are regular expressions, which is why ?, | and * are escaped. A null name
	 * throws, so callers replace null with "" first.
	 */
	public static String reemplazaCharNoValidos(String nombre){
		
		// Example: "a/b:c?" becomes "abc"; removed characters are not replaced by anything, so two
		// different names can map to the same file name.
		return nombre	.replaceAll("<","").
						replaceAll(">","").
						replaceAll("\"","").
						replaceAll("'","").
						replaceAll(":","").
						replaceAll("\\?","").
						replaceAll("/","").
						replaceAll("\\|","").
						replaceAll("\\*","").
						replaceAll("\\\\","").
						replaceAll("\\n",""); 
	}
	
	/**
	 * Writes the track, its waypoints and any heart-rate log to a new GPX 1.1 file in nombreDir
	 * and returns false if anything fails. The name is built by plain concatenation, so nombreDir
	 * must already end with a path separator.
	 */
	public static boolean guardarTrackGPX(String nombreDir, Track track){
		
		String nombre = null;
		String nombreFichero="";
		boolean estado = true;
		String pubDate;
		// GPX times must be UTC ISO-8601, hence the fixed US locale and the UTC zone; this
		// formatter is reused for the metadata, waypoint, track point and heart-beat times.
		SimpleDateFormat dformat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Uses the default locale and time zone, so the file name shows local time while the times
		// inside the file are UTC.
		SimpleDateFormat dformatsimple= new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String pubdateSimple;
		AppStatus app = AppStatus.getInstance();
			
			// Without a start date the export time stands in for both the metadata time and the
			// file name.
			if (track.fechaInicio==null){ 
				pubDate = dformat.format(new Date());	
				pubdateSimple = dformatsimple.format(new Date());
			}
			else {
				pubDate = dformat.format(track.fechaInicio);
				pubdateSimple = dformatsimple.format(track.fechaInicio);
			}

			// Quitar del nombre los caracteres no validos para el nombre de fichero
			if (track.nombre == null) track.nombre = "";
			// This overwrites a null track name with "" on the track itself, which also affects
			// later readers of track.nombre.
			nombre = Utilities.reemplazaCharNoValidos(track.nombre);
			// Example: directory "dir/" and name "Ruta" give "dir/Ruta__yyyyMMdd_HHmm.gpx";
			// exporting twice in the same minute overwrites the earlier file.
			nombreFichero = nombreDir + nombre + "__" + pubdateSimple + ".gpx";
		   
		
			
	        // Escribe tracklog a partir de puntos recibidos
				FileOutputStream fos = null;
				try { 
					BufferedWriter out = null;
					// FileOutputStream truncates any existing file with the same name.
					fos = new FileOutputStream(nombreFichero);
					out =
						new BufferedWriter(new OutputStreamWriter(fos,"UTF8"));
					out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");	
					out.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"OruxMaps\"\tversion=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
					
					out.write("<metadata>\n" +
							"<name><![CDATA["+ (track.nombre!=null?track.nombre:"") +"]]></name>\n" +
							"<desc><![CDATA["+ (track.descripcion!=null?track.descripcion:"") +"]]></desc>\n" +
							"<link href=\"http://www.oruxmaps.com\">\n" +
								"<text>OruxMaps</text>\n"+
							"</link>\n" +
							"<time>"+pubDate+"</time>");
					
					// Se necesita recoger los maximos y minimos
					int[] bounds;
					// getMaxMinCoord walks every segment's point list, so the segment read lock is
					// held for the whole scan and released in finally even if the scan throws.
					try{
						track.cierreSegementos.readLock().lock();
						bounds	= getMaxMinCoord(track.segmentos);
					}
					finally {
						track.cierreSegementos.readLock().unlock();
					}
					
					// Bounds are stored as degrees times 10,000,000; dividing by 10000000.0 gives
					// decimal degrees, e.g. 403456789 becomes 40.3456789. An empty track writes
					// all four as 0.0.
					out.write("<bounds maxlat=\""+bounds[MAXLAT]/10000000.0+"\" maxlon=\""+bounds[MAXLON]/10000000.0+"\" minlat=\""+bounds[MINLAT]/10000000.0+"\" minlon=\""+bounds[MINLON]/10000000.0+"\"/>\n");
					
					out.write("</metadata>\n");
					
					
					// Exportar Waypoints
					try{
						// Waypoints use their own lock, separate from the segments, so only
						// waypoint writers are held off here.
						track.cierreWpts.readLock().lock();
						PuntoInteresMapa pWpt;
						
						for (Iterator<PuntoInteresMapa> it = track.wayPoints.iterator(); it.hasNext();){
							pWpt = it.next();						
							// Waypoint lat and lon are written as stored, with no 1e7 scaling,
							// unlike track points below.
							out.write("<wpt lat=\""+pWpt.lat+"\" lon=\""+pWpt.lon+"\">\n");
							out.write("<ele>"+(int)pWpt.alt+"</ele>\n");
							if (pWpt.time!=null) out.write("<time>"+dformat.format(pWpt.time)+"</time>\n");			
							out.write("<name><![CDATA["+	(pWpt.nombre!=null?pWpt.nombre:"")+"]]></name>\n");
							out.write("<desc><![CDATA["+	(pWpt.descripcion!=null?pWpt.descripcion:"")+"]]></desc>\n");
							out.write("<sym>Waypoint</sym>\n");					
							out.write("<type>"+ pWpt.getTipo(app)+"</type>\n");
							
							//Insertar extensiones del waypoint
							WaypointExtension wptExt;
							// The extensions block is only emitted when the waypoint has at least
							// one extension, so empty wrappers never appear.
							if (pWpt.extensiones.size()>0) {								
								out.write("<extensions>\n");
								out.write("<om:oruxmapsextensions xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
								for (Iterator<WaypointExtension> itExt = pWpt.extensiones.iterator(); itExt.hasNext();){
									wptExt=itExt.next();
									out.write("<om:ext type=\""+wptExt.tipo.toString()+"\" subtype=\"0\">"+wptExt.getData()+"</om:ext>\n");
								}
								out.write("</om:oruxmapsextensions>\n");
								out.write("</extensions>\n");
							}
							
							out.write("</wpt>\n");
	
							}
					} finally {
						track.cierreWpts.readLock().unlock();
					}
					
					// A track without segments gets no trk element at all, only metadata and
					// waypoints.
					if(track.segmentos!=null && track.segmentos.size()>0){
						out.write("<trk>\n<name><![CDATA["+(track.nombre!=null?track.nombre:"")+"]]></name>\n");
						// The track description is the HTML summary from generaStats, wrapped in
						// CDATA so its tags are kept as text.
						out.write("<desc><![CDATA["+ generaStats(track) + "]]></desc>\n");
						out.write("<type>"+ track.getTipo()+"</type>\n");
						// Exportar puntos de track
						try{
							track.cierreSegementos.readLock().lock();
							for (Iterator<TrackSeg> itSeg = track.segmentos.iterator(); itSeg.hasNext();){
															
							out.write("<trkseg>\n");
							TrackSeg seg = itSeg.next();
							for (Iterator<PuntoTrack> itp = seg.trackPoints.iterator(); itp .hasNext();){
								
								PuntoTrack pTrack = itp .next();
								
								// Casting to double before dividing keeps the fractional degrees;
								// integer division would drop them.
								out.write("<trkpt lat=\""+(double)pTrack.lat/10000000+"\" lon=\""+(double)pTrack.lon/10000000+"\">\n");
								out.write("<ele>"+pTrack.alt+"</ele>\n");					
								// Points with a time of 0 or less are written without a time
								// element.
								if (pTrack.time>0) out.write("<time>"+dformat.format(pTrack.time)+"</time>\n");
								out.write("</trkpt>\n");						
									}
							out.write("</trkseg>\n");
							
							}
						}
						finally{
							track.cierreSegementos.readLock().unlock();
						}
						
						out.write("</trk>\n");
					}
					// The heart-rate log goes into an extensions block after trk, one "bpm time"
					// line per beat for every logged session. Each log's bpmTime list must have at
					// least as many entries as bpm, or get(i) throws.
					if (track.getCurrentHeartLog()!=null){
					 	out.write("<extensions>\n");
						out.write("<om:bpm  xmlns:om=\"http://www.oruxmaps.com/oruxmapsextensions/1/0\">\n");
						for (HeartLogger.HeartBeatLog hb:track.getAllHeartBeatLog()){
							int cont = hb.bpm.size();
							for (int i=0; i<cont; i++){
								out.write(String.valueOf(hb.bpm.get(i)));
								out.write(' ');
								out.write(dformat.format(hb.bpmTime.get(i)));
								out.write('\n');
							}
						}
						out.write("</om:bpm>\n");
						out.write("</extensions>\n");
					}
					out.write("</gpx>\n");
					// Closing the BufferedWriter flushes the buffered text and closes the file;
					// without it the tail of the document is lost.
					out.close();
				} catch (Exception e) {
					Log.e("oruxmaps-->","error creando tracklog:"+nombreFichero);
					estado = false;
					if (fos!=null) {
						try { fos.close(); } catch (Exception e2) { }
						new File(nombreFichero).delete();
					}
				}
		return estado;
	}

	/**
	 * Renders the track to GPX in memory and returns the bytes, or null if writing throws.
	 */
	public static ByteArrayOutputStream trackToGPX(Track track){
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try { 
			BufferedWriter out =
						new BufferedWriter(new OutputStreamWriter(file, "UTF8"));
					// writeGPX closes the writer, which flushes the BufferedWriter into the byte
					// stream; the bytes are only complete after that call returns.
					writeGPX(track, out);
		} catch (Exception e) {
			Log.e("oruxmaps-->","error creando tracklog:");
			file=null;
		}
		return file;
	}
	
	/**
	 * Builds a simpler GPX than guardarTrackGPX: waypoints carry no type or extensions, trk has no
	 * description or type, and no heart-rate data is written. The writer is closed at the end, so
	 * it cannot be reused.
	 */
	private static void writeGPX(Track track, Writer out)
			throws Exception {

	
		String pubDate;
		SimpleDateFormat dformat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dformat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// As in the file export, the current time stands in when the track has no start date.
			if (track.fechaInicio==null){ 
				pubDate = dformat.format(new Date());	
			}
			else {
				pubDate = dformat.format(track.fechaInicio);
			}		
					
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");	
			out.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"OruxMaps\"\tversion=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
		
			out.write("<metadata>\n" +
					"<name><![CDATA["+ (track.nombre!=null?track.nombre:"") +"]]></name>\n" +
					"<desc><![CDATA["+ (track.descripcion!=null?track.descripcion:"") +"]]></desc>\n" +
					"<link href=\"http://www.oruxmaps.com\">\n" +
						"<text>OruxMaps</text>\n"+
					"</link>\n" +
					"<time>"+pubDate+"</time>");
			
			// Se necesita recoger los maximos y minimos
			int[] bounds;
			try{
				track.cierreSegementos.readLock().lock();
				bounds	= getMaxMinCoord(track.segmentos);
			}
			finally {
				track.cierreSegementos.readLock().unlock();
			}
			
			out.write("<bounds maxlat=\""+bounds[MAXLAT]/10000000.0+"\" maxlon=\""+bounds[MAXLON]/10000000.0+"\" minlat=\""+bounds[MINLAT]/10000000.0+"\" minlon=\""+bounds[MINLON]/10000000.0+"\"/>\n");
			out.write("</metadata>\n");

			// Exportar Waypoints
			try{
				track.cierreWpts.readLock().lock();
				PuntoInteresMapa pWpt;
				// Holding the waypoint read lock keeps the iterator from failing if another thread
				// changes the list during export.
				for (Iterator<PuntoInteresMapa> it = track.wayPoints.iterator(); it.hasNext();){
					pWpt = it.next();						
					out.write("<wpt lat=\""+pWpt.lat+"\" lon=\""+pWpt.lon+"\">\n");
					out.write("<ele>"+(int)pWpt.alt+"</ele>\n");
					if (pWpt.time!=null) out.write("<time>"+dformat.format(pWpt.time)+"</time>\n");			
					out.write("<name><![CDATA["+	(pWpt.nombre!=null?pWpt.nombre:"")+"]]></name>\n");
					out.write("<desc><![CDATA["+	(pWpt.descripcion!=null?pWpt.descripcion:"")+"]]></desc>\n");
					out.write("<sym>Waypoint</sym>\n</wpt>\n");	
				}
			}
			finally {
				track.cierreWpts.readLock().unlock();
			}
			
			// Exportar puntos de track

			out.write("<trk>\n<name><![CDATA["+(track.nombre!=null?track.nombre:"")+"]]></name>\n");
			// Here trk is written even when there are no segments, giving an empty trk element;
			// track.segmentos must not be null.
			try{
				track.cierreSegementos.readLock().lock();
				for (Iterator<TrackSeg> itSeg = track.segmentos.iterator(); itSeg.hasNext();){
												
				out.write("<trkseg>\n");
				TrackSeg seg = itSeg.next();
				for (Iterator<PuntoTrack> itp = seg.trackPoints.iterator(); itp .hasNext();){
					
					PuntoTrack pTrack = itp .next();
					
					out.write("<trkpt lat=\""+(double)pTrack.lat/10000000+"\" lon=\""+(double)pTrack.lon/10000000+"\">\n");
					out.write("<ele>"+pTrack.alt+"</ele>\n");					
					// Only a time of exactly 0 is skipped here, whereas guardarTrackGPX also skips
					// negative times.
					if (pTrack.time!=0) out.write("<time>"+dformat.format(pTrack.time)+"</time>\n");
					out.write("</trkpt>\n");						
						}
				out.write("</trkseg>\n");
				
				}
			}
			finally{
				track.cierreSegementos.readLock().unlock();
			}
			out.write("</trk>\n</gpx>\n");
			// Closing flushes the BufferedWriter; for the in-memory stream this is what makes the
			// bytes visible to the caller.
			out.close();
	}

	/**
	 * Writes the track as a KML document with one folder of waypoint placemarks and one folder
	 * with a line placemark per segment, and returns false on failure. The file name follows the
	 * GPX rule but ends in .kml, and on failure only the stream is closed.
	 */
	public static boolean guardarTrackKML(String nombreDir, Track track){
		
		String nombre = null;
		String nombreFichero="";
		boolean estado = true;
				
		SimpleDateFormat dformatsimple= new SimpleDateFormat("yyyyMMdd'_'HHmm");
		String pubdateSimple;
			// Only the file name needs a date here, as KML output carries no timestamps.
			if (track.fechaInicio==null) 
				pubdateSimple = dformatsimple.format(new Date());
			else 
				pubdateSimple = dformatsimple.format(track.fechaInicio);

			// Quitar del nombre los caracteres no validos para el nombre de fichero
			if (track.nombre == null) track.nombre = "";
			nombre = Utilities.reemplazaCharNoValidos(track.nombre);
			nombreFichero = nombreDir + nombre + "__" + pubdateSimple + ".kml";
		   
		
			
	        //Escribe tracklog a partir de puntos recibidos
				FileOutputStream fos = null;
				try { 
					BufferedWriter out = null;
					// Existing files with the same name are truncated and overwritten.
					fos = new FileOutputStream(nombreFichero);
					out =
						new BufferedWriter(new OutputStreamWriter(fos,"UTF8"));					
						    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");							
							// KML orders coordinates as lon,lat,alt, the reverse of the GPX
							// attributes.
							out.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">\n");
					        out.write("<Document>\n");
					        out.write("<name><![CDATA[" +
					        			(track.nombre!=null?track.nombre:"") +
					        "]]></name>\n"+
					        "<description><![CDATA[" +
					        			(track.descripcion!=null?track.descripcion:"") +
					        "]]></description>\n");
					        
					        out.write("<Folder>\n");
					        out.write("<name>Waypoints</name>\n");
					        
					        // Exportar puntos de interes
					        try{
					        	track.cierreWpts.readLock().lock();
					        	PuntoInteresMapa pWpt;
					        
					        	for (Iterator<PuntoInteresMapa> it = track.wayPoints.iterator(); it.hasNext();){								
					        		pWpt = it.next();						
									
					        		out.write("<Placemark>\n");
					        		out.write("<name><![CDATA["+	(pWpt.nombre!=null?pWpt.nombre:"")+"]]></name>\n");
					        		out.write("<description><![CDATA["+	(pWpt.descripcion!=null?pWpt.descripcion:"")+"]]></description>\n");
					        		out.write("<Point>\n");
					        		out.write("<altitudeMode>clampToGround</altitudeMode>\n");					        	
					        		// Waypoint coordinates are written unscaled, as in the GPX
					        		// export.
					        		out.write("<coordinates>"+pWpt.lon+","+pWpt.lat+","+pWpt.alt+"</coordinates>\n");
					        	out.write("</Point>\n");
					        	out.write("<styleUrl>#gv_waypoint</styleUrl>\n");
					        	out.write("</Placemark>\n");
	
									}
					        }
					        finally{
					        	track.cierreWpts.readLock().unlock();
					        }
							
	                		out.write("<visibility>1</visibility>\n");														
							out.write("</Folder>\n");
							
							out.write("<Folder>\n");
							out.write("<name>Tracks</name>\n");
							// Exportar puntos de track
							try{
								track.cierreSegementos.readLock().lock();
								// Each segment becomes its own Placemark using the segment's name
								// and description, so segments stay separate lines on the map.
								for (Iterator<TrackSeg> itSeg = track.segmentos.iterator(); itSeg.hasNext();){
																
								out.write("<Placemark>\n");
								TrackSeg seg = itSeg.next();
								out.write("<name><![CDATA["+	(seg.name!=null?seg.name:"")+"]]></name>\n");
								out.write("<description><![CDATA["+	(seg.desc!=null?seg.desc:"")+"]]></description>");
								out.write("<MultiGeometry>\n");
								out.write("<LineString>\n");
								out.write("<altitudeMode>clampToGround</altitudeMode>\n");
								out.write("<coordinates>\n");
								for (Iterator<PuntoTrack> itp = seg.trackPoints.iterator(); itp .hasNext();){
									PuntoTrack pTrack = itp .next();
									// Track points are scaled ints, divided by 10,000,000 to give
									// degrees, one lon,lat,alt triple per line.
									out.write(""+((double)pTrack.lon/10000000)+","+((double)pTrack.lat/10000000)+","+(pTrack.alt)+"\n");
									
										}
								out.write("</coordinates>\n");
								out.write("<tessellate>1</tessellate>\n");
								out.write("</LineString>\n");
								out.write("</MultiGeometry>\n");
								out.write("<Style><LineStyle><color>FFE600E6</color>");
								out.write("<width>4</width></LineStyle></Style>\n");
								out.write("</Placemark>\n");								
								}
							}
							finally{
								track.cierreSegementos.readLock().unlock();
							}
							out.write("<open>0</open>\n");
							out.write("<visibility>1</visibility>\n");
	                		out.write("</Folder>\n");
	                		
							// Defines the gv_waypoint style that every waypoint placemark refers
							// to through its styleUrl.
							out.write("<Style id=\"gv_waypoint\"><BalloonStyle><text><![CDATA[<p align=\"left\"><font size=\"+1\"><b>$[name]</b></font></p> <p align=\"left\">$[description]</p>]]></text></BalloonStyle><IconStyle><Icon><href>http://maps.google.com/mapfiles/kml/pal4/icon29.png</href></Icon><color>FFFFFFFF</color><colorMode>normal</colorMode><hotSpot x=\"0.5\" xunits=\"fraction\" y=\"0.5\" yunits=\"fraction\" /></IconStyle><LabelStyle><color>FFFFFFFF</color></LabelStyle></Style>");
							out.write("<open>1</open>\n");
							out.write("<visibility>1</visibility>\n");
									
						out.write(" </Document>\n");
					out.write("</kml>\n");					
					out.close();
				} catch (Exception e) {
					Log.e("oruxmaps-->","error creando tracklog:"+nombreFichero);
					estado = false;
					if (fos!=null) {
						try { fos.close(); } catch (Exception e2) { }
					}
				}
		return estado;
	}

	/**
	 * Builds the HTML summary embedded in the GPX trk description, with labels from string
	 * resources and values converted by the app's unit coefficients and suffixes.
	 */
	private static String generaStats(Track track){
		StringBuilder temp = new StringBuilder();
		final AppStatus app = AppStatus.getInstance();
		Resources resources = app.getResources();
				
		temp.append("<h1>OruxMaps</h1>");
		temp.append("<br />");
		temp.append("<h2>"+resources.getString(R.string.nombre)+": "+track.nombre+"</h2>");
		temp.append("<br />");
		// The start time line is left out when the track has no start date.
		if (track.fechaInicio!=null)
			temp.append("<p>"+resources.getString(R.string.hora_ini)+": "+DateFormat.format("MM/dd/yyyy kk:mm", track.fechaInicio)+"</p>");
		
		
		// The end time comes from the last recorded point, and the line is skipped when
		// ultimoPunto returns null.
		PuntoTrack pt = track.ultimoPunto();
		if (pt!=null){		
			temp.append("<p>"+resources.getString(R.string.hora_fin)+": "+DateFormat.format("MM/dd/yyyy kk:mm", pt.time)+"</p>");
		}
		
		// The duration in hours:minutes comes from milliseconds: the hour part is the integer
		// quotient by 3,600,000 and the minutes are the remainder divided by 60,000. Example:
		// 5,430,000 ms gives 1 hour and remainder 1,830,000, which is 30 minutes.
		temp.append("<p>"+resources.getString(R.string.pref_dash_dist)+": "+
				StringUtilities.df1.format(track.distanceTot*app.coefUnitsDist)+
				app.unitsDist+" ("+
				StringUtilities.formatter00.format(track.timeElapseTot/3600000)+
				":"+StringUtilities.formatter00.format( (int)(track.timeElapseTot - 3600000*(track.timeElapseTot/3600000) )/60000 )
				+")</p>");			
		
			// Moving time is total time minus stopped time, split into hours and minutes the same
			// way.
			temp
			.append("<p>" + resources.getString(R.string.time_mov)
					+ ": "
					+ StringUtilities.formatter00.format((track.timeElapseTot- track.timeNoMovTot) / 3600000) + ":"
					+ StringUtilities.formatter00.format((int) (track.timeElapseTot- track.timeNoMovTot
								- 3600000 * ((track.timeElapseTot- track.timeNoMovTot) / 3600000)) / 60000)+ "</p>");
		
			temp.append("<p>"+resources.getString(R.string.pref_dash_avgspeed)+": "+
			StringUtilities.df1.format(track.avgSpeedTot*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");
		
			temp
			.append("<p>"+resources.getString(R.string.avgspeedMov)
					+ StringUtilities.df1.format(track.avgSpeedMovTot*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");
			temp.append("<p>"+resources.getString(R.string.v_max)+": "+
			StringUtilities.df1.format(track.maxSpeedTot*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");

			// MAX_VALUE and MIN_VALUE are the unset values for the altitude extremes, so these
			// lines only appear once an altitude has been recorded.
			if (track.minAltTot<Integer.MAX_VALUE)
				temp.append("<p>"+resources.getString(R.string.pref_dash_upalt)+": "+
					(int)(track.minAltTot*app.coefUnitsAlt)+app.unitsAlt+"</p>");
			
			if (track.maxAltTot>Integer.MIN_VALUE)
			temp.append("<p>"+resources.getString(R.string.pref_dash_downalt)+": "
					+(int)(track.maxAltTot*app.coefUnitsAlt)
					+app.unitsAlt+"</p>");

			// Rates are only shown when both up and down times are positive, which avoids dividing
			// by zero. The 3.6E06 factor turns per-millisecond into per-hour: 300 up over
			// 1,800,000 ms gives 300 × 3,600,000 / 1,800,000 = 600 per hour.
			if (track.timeDownTot>0 && track.timeUpTot>0){
				temp.append("<p>"+resources.getString(R.string.velo_up)+": "+
				StringUtilities.df1.format(track.upAltTot*app.coefUnitsAlt*3.6E06/track.timeUpTot)
						+app.unitsAlt+"/h"+
						"</p>");
				
				temp.append("<p>"+resources.getString(R.string.velo_down)+": "+
				StringUtilities.df1.format(track.downAltTot*app.coefUnitsAlt*3.6E06/track.timeDownTot)
						+app.unitsAlt+"/h"+
				"</p>");	
			}

				temp.append("<p>"+resources.getString(R.string.alt_max)+": "+(int)(track.upAltTot*app.coefUnitsAlt)+app.unitsAlt+"</p>");
				temp.append("<p>"+resources.getString(R.string.alt_min)+": "+(int)(track.downAltTot*app.coefUnitsAlt)+app.unitsAlt+"</p>");

	
			
			temp.append("<p>"+resources.getString(R.string.tiempo_up)+": "+
			StringUtilities.formatter00.format(track.timeUpTot/3600000)+
			":"+StringUtilities.formatter00.format( (int)(track.timeUpTot - 3600000*(track.timeUpTot/3600000) )/60000 )
			);					
			temp.append("</p>");
	
			temp.append("<p>"+resources.getString(R.string.tiempo_down)+": "+
			StringUtilities.formatter00.format(track.timeDownTot/3600000)+
			":"+StringUtilities.formatter00.format( (int)(track.timeDownTot - 3600000*(track.timeDownTot/3600000) )/60000 )
			);					
			temp.append("</p>");				

			return temp.toString();
	}

	/**
	 * Same summary as for a whole track but from one segment's own fields; it is public so segment
	 * summaries can be built on their own.
	 */
	public static String generaStats(TrackSeg segmento){
		StringBuilder temp = new StringBuilder();
		AppStatus app = AppStatus.getInstance();
		Resources resources = app.getResources();
				
		temp.append("<br />");
		temp.append("<h2>"+resources.getString(R.string.nombre)+": "+segmento.name+"</h2>");
		temp.append("<br />");
		temp.append("<p>"+resources.getString(R.string.hora_ini)+": "+DateFormat.format("MM/dd/yyyy kk:mm", segmento.timeStart)+"</p>");
		// The end time is derived as start plus elapsed milliseconds, not read from the last
		// point.
		temp.append("<p>"+resources.getString(R.string.hora_fin)+": "+DateFormat.format("MM/dd/yyyy kk:mm", segmento.timeStart+segmento.timeElapse)+"</p>");
		
		temp.append("<p>"+resources.getString(R.string.pref_dash_dist)+": "+
				StringUtilities.df1.format(segmento.distance*app.coefUnitsDist)+
				app.unitsDist+" ("+
				StringUtilities.formatter00.format(segmento.timeElapse/3600000)+
				":"+StringUtilities.formatter00.format( (int)(segmento.timeElapse - 3600000*(segmento.timeElapse/3600000) )/60000 )
				+")</p>");			
		
			temp
			.append("<p>" + resources.getString(R.string.time_mov)
					+ ": "
					+ StringUtilities.formatter00
							.format((segmento.timeElapse - segmento.timeNoMov) / 3600000)
					+ ":"
					+ StringUtilities.formatter00
							.format((int) (segmento.timeElapse - segmento.timeNoMov
									- 3600000 * ((segmento.timeElapse - segmento.timeNoMov) / 3600000)) / 60000) + "</p>");
		
			temp.append("<p>"+resources.getString(R.string.pref_dash_avgspeed)+": "+
			StringUtilities.df1.format(segmento.avgSpeed*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");
		
			temp
			.append("<p>"+resources.getString(R.string.avgspeedMov)+": "
					+ StringUtilities.df1.format(segmento.avgSpeedMov*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");
			temp.append("<p>"+resources.getString(R.string.v_max)+": "+
			StringUtilities.df1.format(segmento.maxSpeed*app.coefUnitsVelo)
					+app.unitsVelo+"</p>");
			// As for the track, the sentinel values mean no altitude was recorded, and the line is
			// then omitted.
			if (segmento.minAlt<Integer.MAX_VALUE)
				temp.append("<p>"+resources.getString(R.string.alt_max)+": "+
					(int)(segmento.minAlt*app.coefUnitsAlt)+app.unitsAlt+"</p>");
			
			if (segmento.maxAlt>Integer.MIN_VALUE)
			temp.append("<p>"+resources.getString(R.string.alt_min)+": "
					+(int)(segmento.maxAlt*app.coefUnitsAlt)
					+app.unitsAlt+"</p><br />");

			// Guards both divisions below against a zero up or down time.
			if (segmento.timeDown>0 && segmento.timeUp>0){
				temp.append("<p>"+resources.getString(R.string.velo_up)+": "+
				StringUtilities.df1.format(segmento.upAlt*app.coefUnitsAlt*3.6E06/segmento.timeUp)
						+app.unitsAlt+"/h"+
						"</p>");
				
				temp.append("<p>"+resources.getString(R.string.velo_down)+": "+
				StringUtilities.df1.format(segmento.downAlt*app.coefUnitsAlt*3.6E06/segmento.timeDown)
						+app.unitsAlt+"/h"+
				"</p>");	
			}

				temp.append("<p>"+resources.getString(R.string.pref_dash_upalt)+": "+(int)(segmento.upAlt*app.coefUnitsAlt)+app.unitsAlt+"</p>");
				temp.append("<p>"+resources.getString(R.string.pref_dash_downalt)+": "+(int)(segmento.downAlt*app.coefUnitsAlt)+app.unitsAlt+"</p>");

	
			
			temp.append("<p>"+resources.getString(R.string.tiempo_up)+": "+
			StringUtilities.formatter00.format(segmento.timeUp/3600000)+
			":"+StringUtilities.formatter00.format( (int)(segmento.timeUp - 3600000*(segmento.timeUp/3600000) )/60000 )
			);					
			temp.append("</p>");
	
			temp.append("<p>"+resources.getString(R.string.tiempo_down)+": "+
			StringUtilities.formatter00.format(segmento.timeDown/3600000)+
			":"+StringUtilities.formatter00.format( (int)(segmento.timeDown - 3600000*(segmento.timeDown/3600000) )/60000 )
			);					
			temp.append("</p>");				

			return temp.toString();
	}
			
	
	/**
	 * Index layout of the bounds array: min latitude 0, min longitude 1, max latitude 2, max
	 * longitude 3.
	 */
	private static int MINLON=1, MINLAT=0, MAXLON=3, MAXLAT=2;
	
	/**
	 * Returns the scaled-int bounding box of all points in all segments. The caller must hold the
	 * segment read lock, as the lists are iterated directly.
	 */
	private static int[] getMaxMinCoord(ArrayList<TrackSeg>lstSegmentos) {
		// obtiene los maximos y minimos de coordenadas de todos los segmentos
		
		int[] bounds = new int[4];
		// Seeding the minima with MAX_VALUE and the maxima with MIN_VALUE lets the first point set
		// all four values.
		bounds[MINLON]=bounds[MINLAT]=Integer.MAX_VALUE;
		bounds[MAXLON]=bounds[MAXLAT]=Integer.MIN_VALUE;
		for (Iterator<TrackSeg> itSeg = lstSegmentos.iterator(); itSeg.hasNext();){
			TrackSeg seg = itSeg.next();
			for (Iterator<PuntoTrack> itp =  seg.trackPoints.iterator(); itp .hasNext();){
				PuntoTrack pTrack = itp .next();
				if (pTrack.lon>bounds[MAXLON]) bounds[MAXLON]=pTrack.lon;
				if (pTrack.lat>bounds[MAXLAT]) bounds[MAXLAT]=pTrack.lat;
				if (pTrack.lon<bounds[MINLON]) bounds[MINLON]=pTrack.lon;
				if (pTrack.lat<bounds[MINLAT]) bounds[MINLAT]=pTrack.lat;
			}
		}
		
		// Any value still at its seed means no points were seen, so the box collapses to 0 instead
		// of exporting the extreme ints.
		for (int i=0; i<bounds.length;i++){
			if (bounds[i]==Integer.MAX_VALUE || bounds[i]==Integer.MIN_VALUE) 
				bounds[i]=0;
		}
		
		return bounds;
	}
	
	
	/**
	 * Returns a tMatriz by tMapa grid filled with white, each cell pointing at a single
	 * tLado-square RGB_565 bitmap.
	 */
	public static Bitmap[][] creaBitmapBlanco(int tMatriz, int tMapa, int tLado){
		Bitmap[][] mapasCache = new Bitmap[tMatriz][tMapa];
		// creamos la imagen blanca
		Bitmap tempBitmap = Bitmap.createBitmap(tLado,tLado, Bitmap.Config.RGB_565);
		tempBitmap.eraseColor(0xFFFFFFFF);// fondo blanco
		// Anotamos la imagen blanca en todas las posiciones del array
		for (int i=0;i<tMatriz;i++){
			for (int j=0;j<tMapa;j++){
				// Every cell holds the same Bitmap object, so drawing into one cell's bitmap
				// changes them all; cells must be replaced, not edited.
				mapasCache[i][j]=tempBitmap;
			}
		}
		return mapasCache;
	}
	
	
	/**
	 * Treats all points of all segments, in order, as one closed polygon and returns its area in
	 * the squared units of the Translator's grid. Fewer than three points give 0.
	 */
	public static double calculaArea(Track track,Translator trans){
		// Metodo por la formula del Shoelace
		final double[] res = {0,0};
		double[] x = new double[0], y = new double[0];
		
		int cont=0;
		for (TrackSeg seg:track.segmentos){
			cont += seg.trackPoints.size();
		}
		
		// The two extra slots hold copies of vertices 0 and 1, so y[i+1] exists for the last
		// vertex and the wrap-around term is covered.
		if (cont>2){
			x = new double[cont+2];
			y = new double[cont+2];
			int i=0;
			for (TrackSeg seg:track.segmentos){
				for (PuntoTrack ptm:seg.trackPoints){
					// res is reused as the output buffer for each conversion, so x and y must be
					// copied out before the next call.
					trans.LatLonToGrid((double)ptm.lat/1E7, (double)ptm.lon/1E7, res);
					x[i]=res[0];
					y[i]=res[1];
					i++;
				}
			}
			
			// Cerrar el poligono repitiendo los vertices 0 y 1
			x[cont]=x[0];
			y[cont]=y[0];
			x[cont+1]=x[1];
			y[cont+1]=y[1];
			
			double sum=0;
			// Shoelace sum of x[i]·(y[i+1] − y[i−1]) for i = 1..n. Example: square
			// (0,0),(1,0),(1,1),(0,1) gives 1·1 + 1·1 + 0 + 0 = 2, and half of that is area 1.
			for (i=1;i<=cont;i++){
				sum+= x[i]*(y[i+1]-y[i-1]);			
			}
			
			// The absolute value makes the result the same for clockwise and counter-clockwise
			// point order.
			return Math.abs(sum/2);
		}
		return 0;
		
	}	
	
	/**
	 * Same shoelace computation over a single point list, read by index with get, so the list
	 * should support fast random access.
	 */
	public static double calculaArea( List<PuntoTrack> points,Translator trans){
		// Metodo por la formula del Shoelace
		final double[] res = {0,0};
		double[] x , y;
		
		int cont=0;			
		cont += points.size();
		
		// Fewer than three points cannot enclose an area, so 0 is returned.
		if (cont>2){
			x = new double[cont+2];
			y = new double[cont+2];
			int i=0;
			for (int icont=0; icont<cont;icont++){
				PuntoTrack ptm = points.get(icont);
				trans.LatLonToGrid((double)ptm.lat/1E7, (double)ptm.lon/1E7, res);
				x[i]=res[0];
				y[i]=res[1];
				i++;
			}
			
			// Cerrar el poligono repitiendo los vertices 0 y 1
			x[cont]=x[0];
			y[cont]=y[0];
			x[cont+1]=x[1];
			y[cont+1]=y[1];
			
			double sum=0;
			for (i=1;i<=cont;i++){
				sum+= x[i]*(y[i+1]-y[i-1]);			
			}
			
			return Math.abs(sum/2);
		}
		return 0;
		
	}	
}
