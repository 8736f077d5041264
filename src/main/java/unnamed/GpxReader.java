/*
 * Reads GPX XML with a SAX parser into the app's track and waypoint objects. parseTrack fills a
 * Track with waypoints, route and track points in segments, a metadata name, description and date,
 * and per-point heart rate, cadence, temperature and speed. parseWaypoints gathers only waypoints
 * into a list. Each method builds an anonymous handler whose boolean flags record which elements
 * are open, collects character data into a StringBuilder that is reset at start tags, and stores
 * the value at the matching end tag. The objects under construction live in this instance's public
 * fields between callbacks and are cleared after a parse, so one GpxReader should run one parse at
 * a time.
 */
package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxReader {

	// variables para uso comun
	public TrackPoint2 currentTrackPoint;
	/**
	 * Waypoint being read inside a wpt of parseTrack; null when its lat or lon could not be
	 * parsed, and the end tags then leave it out.
	 */
	public Waypoint3 currentWaypoint;
	/**
	 * Segment that route and track points are appended to; replaced at rte and trk start tags, and
	 * at trkseg start tags when it already holds points.
	 */
	public Track.Segment currentSegment;
	/**
	 * Set once any track point gets an hr, cad, atemp or speed value; parseTrack then applies a
	 * Packet to the whole track.
	 */
	public boolean hasExtensionData;

	// variables para uso comun con WPT
	public Waypoint3 currentSimpleWaypoint;
	/**
	 * Attachment opened by a cmt or extension element in a waypoint; at the end tag it receives
	 * the element text, is added to the waypoint and is set back to null.
	 */
	public Attachment currentPoiType;

	/**
	 * Returns the parsed Track, or null if parsing fails. sdFileName, when not null, names the
	 * file to reparse after a failure and supplies the default track name. split runs
	 * splitLongSegments on the result. The method does not close iStream itself.
	 */
	public Track parseTrack(final String sdFileName, InputStream iStream, boolean split) {
		final Track ret = new Track();
		// Starts empty so the default-name step after parsing can tell whether metadata supplied a
		// name.
		ret.name = "";
		hasExtensionData = false;
		// Pattern Z reads a numeric offset from the text itself, so no time zone is set on this
		// format or its millisecond form.
		SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		SimpleDateFormat sdfUtcMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		SimpleDateFormat sdfUtcZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// A quoted 'Z' is only a literal, so without setting UTC here these values would be read
		// in the device's zone.
		sdfUtcZ.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdfUtcZMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdfUtcZMs.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The text and the pattern carry no zone, so values are read in the device's default time
		// zone.
		SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// mapa de nombres de tipo de track a su valor
		final HashMap<String, Integer> trackTypes = TrackTypeMap.getNameToValue();

		final DefaultHandler dfRoot = new DefaultHandler() {

			// Replaced with a new builder at each start tag whose text is kept, and read at the
			// matching end tag.
			StringBuilder text;
			boolean inMetadata = false;
			boolean inWpt = false;
			boolean inTrk = false;
			boolean inName = false;
			boolean inDesc = false;
			boolean inRtept = false;
			boolean inTrkpt = false;
			boolean inEle = false;
			boolean inType = false;
			boolean inTime = false;
			boolean inExt = false;
			boolean inIcon = false;
			boolean inAuthor = false;
			boolean inCmt = false;
			boolean inHr = false;
			boolean inAtemp = false;
			boolean inCad = false;
			boolean inSpeed = false;

			// SAX may split one element's text over several calls, so each piece is appended.
			// name, desc and cmt text is kept only inside wpt or metadata, and time only inside
			// wpt, trkpt, rtept or metadata. ext, type, ele and the four sensor elements are
			// appended wherever they appear.
			@Override
			public void characters(char ch[], int start, int length) throws SAXException {
				String nuevo = new String(ch, start, length);
				if (inName || inDesc || inCmt) {
					if (inWpt || inMetadata) {
						text.append(nuevo);
					}
				} else if (inTime) {
					if (inWpt || inTrkpt || inRtept || inMetadata) {
						text.append(nuevo);
					}
				} else if (inExt) {
					text.append(nuevo);
				} else if (inType || inEle || inHr || inCad || inAtemp || inSpeed) {
					text.append(nuevo);
				}

			}

			// Chooses where the collected text goes from the flags still set. The closing
			// element's own flag is cleared first, and the enclosing wpt, trkpt, rtept or metadata
			// flag stays set until that parent closes.
			@Override
			public void endElement(String namespaceURI, String localName, String name) throws SAXException {

				if (localName.compareTo("wpt") == 0) {
					inWpt = false;
					if (currentWaypoint != null) {
						ret.getWaypoints().add(currentWaypoint);
					}
					// FINAL DE RTEPT
				} else if (localName.compareTo("rtept") == 0) {
					inRtept = false;
					// Points are appended only at their end tag, so they already carry the ele and
					// time read in between; a point whose coordinates failed to parse is null and
					// is skipped.
					if (currentTrackPoint != null) {
						currentSegment.appendPoint(currentTrackPoint, true);
					}
					// FINAL DE TRKPT
				} else if (localName.compareTo("trkpt") == 0) {
					inTrkpt = false;
					// The appended object may be a PacketMeta that replaced the point while its
					// sensor tags were read.
					if (currentTrackPoint != null) {
						currentSegment.appendPoint(currentTrackPoint, true);
					}
					// FINAL DE TIME
				} else if (localName.compareTo("time") == 0) {
					inTime = false;
					// A failed parse, or a null point or waypoint, is swallowed and leaves the
					// time unset; points keep the 0 given at construction.
					try {
						String val = text.toString();
						if (inRtept) {
							currentTrackPoint.time = parseDate(val).getTime();
						} else if (inTrkpt) {
							currentTrackPoint.time = parseDate(val).getTime();
						} else if (inWpt) {
							currentWaypoint.date = parseDate(val);
						} else if (inMetadata) {
							// After parsing, this metadata date is replaced by the first track
							// point's time when that time is set.
							ret.setDate(parseDate(val));
						}
					} catch (Exception e) {
					}
					// FINAL DE RUTA Y SEGMENTO
				} else if (localName.compareTo("rte") == 0 || localName.compareTo("trkseg") == 0) {
					// Closing a route or segment changes nothing; currentSegment stays set until
					// the next rte, trk or trkseg start tag.
					return;
					// FINAL DE ELEVACION
				} else if (localName.compareTo("ele") == 0) {
					inEle = false;
					try {
						// Waypoints keep the float value, while points truncate toward zero: 123.9
						// becomes 123 and -4.7 becomes -4.
						double val = Double.parseDouble(text.toString());
						if (inWpt) {
							currentWaypoint.elevation = (float) val;
						} else if (inTrkpt) {
							currentTrackPoint.elevation = (int) val;
						} else if (inRtept) {
							currentTrackPoint.elevation = (int) val;
						}
					} catch (Exception e) {
					} // NO DATA
					// FINAL DE META
				} else if (localName.compareTo("metadata") == 0) {
					inMetadata = false;

					// FINAL DE NAME
				} else if (localName.compareTo("name") == 0) {
					inName = false;
					if (inWpt) {
						if (currentWaypoint != null) {
							currentWaypoint.setName(text.toString());
						}
					} else if (inMetadata) {
						// A name inside metadata's author element is skipped, so it never becomes
						// the track name.
						if (!inAuthor) {
							ret.name = text.toString();
						}
					}
					// FINAL DE DESC
				} else if (localName.compareTo("desc") == 0) {
					inDesc = false;
					if (inWpt) {
						if (currentWaypoint != null) {
							// Repeated desc elements are joined with a newline: a first desc a and
							// a second desc b give a, newline, b.
							if (currentWaypoint.getDescription().length() == 0) {
								currentWaypoint.setDescription(text.toString());
							} else {
								currentWaypoint.setDescription(currentWaypoint.getDescription() + "\n"
										+ text.toString());
							}
						}
					} else if (inMetadata) {
						ret.description = text.toString();
					}
					// FINAL DE CMT
				} else if (localName.compareTo("cmt") == 0) {
					inCmt = false;
					// currentPoiType is only set at a cmt start inside a wpt. Clearing it after
					// adding means a later element cannot attach it twice.
					if (currentPoiType != null && currentWaypoint != null) {
						currentPoiType.setText(text.toString());
						currentWaypoint.addPoint(currentPoiType);
						currentPoiType = null;
					}
					// FINAL DE TRK
				} else if (localName.compareTo("trk") == 0) {
					inTrk = false;
					// FIN TYPE
				} else if (localName.compareTo("type") == 0) {
					inType = false;
					if (inWpt) {
						if (currentWaypoint != null) {
							// comparamos nombres de iconos
							MediaItem ma = Waypoint3.getCache().findByName(text.toString());
							currentWaypoint.index = ma.id;
							currentWaypoint.tag = ma.name;
						}
					} else if (inTrk) {
						// A name missing from trackTypes, including empty type text, falls back to
						// 0.
						Integer it = trackTypes.get(text.toString());
						if (it == null)
							ret.iconType = 0; // generico
						else
							ret.iconType = it;
					}
					// FINAL DE EXT
				} else if (localName.compareTo("ext") == 0) {
					// Must match the namespace test in startElement, so inExt and inIcon are
					// cleared only for the elements that set them.
					if (inWpt && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
						if (currentPoiType != null && currentWaypoint != null) {
							currentPoiType.setText(text.toString());
							currentWaypoint.addPoint(currentPoiType);
							currentPoiType = null;
						} else if (inIcon && currentWaypoint != null) {
							try {
								int t = Integer.parseInt(text.toString());
								currentWaypoint.index = t;
							} catch (Exception e) {
							}
						}
						inExt = false;
						inIcon = false;
					}
					// FINAL DE AUTHOR
				} else if (localName.compareTo("author") == 0) {
					inAuthor = false;
					// FINAL DE HR (valores extendidos: 0 hr, 1 cad, 2 atemp, 3 speed)
				} else if (localName.compareTo("hr") == 0) {
					inHr = false;
					try {
						// Values are kept only for trkpt points whose time was already parsed to a
						// non-zero value, so this tag must come after the point's time element.
						if (inTrkpt && currentTrackPoint != null && currentTrackPoint.time > 0) {
							float val = Float.parseFloat(text.toString());
							// The first sensor value replaces the plain point with a PacketMeta
							// that copies its longitude, latitude, elevation and time; later
							// values reuse it. This happens before the trkpt end tag, so the
							// PacketMeta is the object that gets appended.
							if (!(currentTrackPoint instanceof PacketMeta))
								currentTrackPoint = new PacketMeta(currentTrackPoint.longitude, currentTrackPoint.latitude,
										currentTrackPoint.elevation, currentTrackPoint.time);
							((PacketMeta) currentTrackPoint).setValue(0, val);
							hasExtensionData = true;
						}
					} catch (NumberFormatException e) {
					}
					// FINAL DE ATEMP
				} else if (localName.compareTo("atemp") == 0) {
					inAtemp = false;
					try {
						if (inTrkpt && currentTrackPoint != null && currentTrackPoint.time > 0) {
							// Temperature is truncated to a whole number before storing: 21.7 is
							// stored as 21.0.
							float val = (int) Float.parseFloat(text.toString());
							if (!(currentTrackPoint instanceof PacketMeta))
								currentTrackPoint = new PacketMeta(currentTrackPoint.longitude, currentTrackPoint.latitude,
										currentTrackPoint.elevation, currentTrackPoint.time);
							((PacketMeta) currentTrackPoint).setValue(2, val);
							hasExtensionData = true;
						}
					} catch (NumberFormatException e) {
					}
					// FINAL DE CAD
				} else if (localName.compareTo("cad") == 0) {
					inCad = false;
					try {
						if (inTrkpt && currentTrackPoint != null && currentTrackPoint.time > 0) {
							float val = Float.parseFloat(text.toString());
							if (!(currentTrackPoint instanceof PacketMeta))
								currentTrackPoint = new PacketMeta(currentTrackPoint.longitude, currentTrackPoint.latitude,
										currentTrackPoint.elevation, currentTrackPoint.time);
							((PacketMeta) currentTrackPoint).setValue(1, val);
							hasExtensionData = true;
						}
					} catch (NumberFormatException e) {
					}
					// FINAL DE SPEED
				} else if (localName.compareTo("speed") == 0) {
					inSpeed = false;
					try {
						if (inTrkpt && currentTrackPoint != null && currentTrackPoint.time > 0) {
							float val = Float.parseFloat(text.toString());
							if (!(currentTrackPoint instanceof PacketMeta))
								currentTrackPoint = new PacketMeta(currentTrackPoint.longitude, currentTrackPoint.latitude,
										currentTrackPoint.elevation, currentTrackPoint.time);
							((PacketMeta) currentTrackPoint).setValue(3, val);
							hasExtensionData = true;
						}
					} catch (NumberFormatException e) {
					}

				}
			}

			// Picks the format family from a trailing Z and tries the whole-second form, then the
			// millisecond form, then sdfLocal. An exception from the last try reaches the caller,
			// which then skips the value. A Z value with fractional seconds fails sdfUtcZ at the
			// dot and is read by sdfUtcZMs in UTC.
			private Date parseDate(String val) throws Exception {
				Date date;
				if (val.endsWith("Z")) {
					try {
						date = sdfUtcZ.parse(val);
					} catch (Exception e2) {
						try {
							date = sdfUtcZMs.parse(val);
						} catch (Exception e3) {
							date = sdfLocal.parse(val);
						}
					}
				} else {
					try {
						// Text with no offset fails here and in sdfUtcMs. sdfLocal then reads it
						// as local time, and any fraction is dropped because DateFormat.parse need
						// not consume the whole string.
						date = sdfUtc.parse(val);
					} catch (Exception e) {
						try {
							date = sdfUtcMs.parse(val);
						} catch (Exception e2) {
							date = sdfLocal.parse(val);
						}
					}
				}
				return date;
			}

			/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue">. */
			@Override
			public void startElement(String namespaceURI, String localName, String name, Attributes atts)
					throws SAXException {

				// rtept and trkpt create a point at elevation 0 and time 0 from the lat and lon
				// attributes. A missing or non-numeric attribute makes the point null and clears
				// the flag, so its children are not stored.
				if (localName.compareTo("rtept") == 0) { // COORDENASAS DEL PUNTO
					inRtept = true;
					String Lat = atts.getValue("lat");
					String Lon = atts.getValue("lon");
					try {
						currentTrackPoint = new TrackPoint2(Double.parseDouble(Lon), Double.parseDouble(Lat), 0.0F, 0L);
					} catch (Exception e) {
						currentWaypoint = null;
						currentTrackPoint = null;
						inRtept = false;
					}
					// COORDENASAS DEL PUNTO
				} else if (localName.compareTo("wpt") == 0) {
					inWpt = true;
					String Lat = atts.getValue("lat");
					String Lon = atts.getValue("lon");
					try {
						// The waypoint is created with ret as its track; the other constructor
						// arguments are fixed values.
						currentWaypoint = new Waypoint3(ret, 0, 0, Double.parseDouble(Lon), Double
								.parseDouble(Lat), 0.0F, null, 1, null, null);
					} catch (Exception e) {
						currentWaypoint = null;
						inWpt = false;
					}
					// COORDENASAS DEL PUNTO
				} else if (localName.compareTo("trkpt") == 0) {
					inTrkpt = true;
					String Lat = atts.getValue("lat");
					String Lon = atts.getValue("lon");
					try {
						currentTrackPoint = new TrackPoint2(Double.parseDouble(Lon), Double.parseDouble(Lat), 0.0F, 0L);
					} catch (Exception e) {
						currentTrackPoint = null;
						inTrkpt = false;
					}
					// ROUTE TAG
				} else if (localName.compareTo("rte") == 0) {
					// Routes and tracks both write into the segment returned by ensureOpenSegment,
					// so route points and track points end up in the same Track's segments.
					currentSegment = ret.ensureOpenSegment();
					// TRACK TAG
				} else if (localName.compareTo("trk") == 0) {
					inTrk = true;
					currentSegment = ret.ensureOpenSegment();
					// SEGMENT TAG
				} else if (localName.compareTo("trkseg") == 0) {
					// A new segment is requested only when the current one already holds points.
					// The first trkseg right after trk therefore reuses the empty segment that trk
					// obtained.
					if (currentSegment == null || currentSegment.size() > 0) {
						currentSegment = ret.ensureOpenSegment();
					}
					// INICIO DATOS DE AUTORIA
				} else if (localName.compareTo("metadata") == 0) {
					inMetadata = true;
					// INICIO DE NAME
				} else if (localName.compareTo("name") == 0) {
					inName = true;
					text = new StringBuilder();
					// INICIO DE DESC
				} else if (localName.compareTo("desc") == 0) {
					inDesc = true;
					text = new StringBuilder();
					// INICIO DE BOUNDS
				} else if (localName.compareTo("bounds") == 0) {
					// bounds is ignored: no flag is set and its attributes are not read.
					return;
					// INICIO DE ELEVACION
				} else if (localName.compareTo("ele") == 0) {
					inEle = true;
					text = new StringBuilder();
					// INICIO DE TIME
				} else if (localName.compareTo("time") == 0) {
					inTime = true;
					text = new StringBuilder();
					// INICIO DE TYPE
				} else if (localName.compareTo("type") == 0) {
					inType = true;
					text = new StringBuilder();
					// INICIO DE EXT
				} else if (localName.compareTo("ext") == 0) {
					// Extensions are read only inside a wpt and only under this namespace URI; any
					// other ext element is skipped.
					if (inWpt && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
						inExt = true;
						text = new StringBuilder();
						String typeAtt = atts.getValue("type");
						if ("ICON".equals(typeAtt)) {
							inIcon = true;
						} else {
							inIcon = false;
							// A type unknown to Attachment.ImageType, a missing type, or a missing
							// or non-numeric subtype falls back to a TEXTO attachment with subtype
							// 0. Enum.valueOf throws on a null name, so a missing type lands in
							// the catch.
							try {
								int sta = Integer.parseInt(atts.getValue("subtype"));
								currentPoiType = new Attachment(Attachment.ImageType.valueOf(typeAtt), null, sta);
							} catch (Exception e) {
								currentPoiType = new Attachment(Attachment.ImageType.TEXTO, null, 0);
							}
						}
					}

					// INICIO AUTHOR
				} else if (localName.compareTo("author") == 0) {
					inAuthor = true;
					// INIT CMT
				} else if (localName.compareTo("cmt") == 0) {
					// A cmt outside a wpt sets no flag, so its text is neither collected nor
					// stored.
					if (inWpt) {
						inCmt = true;
						text = new StringBuilder();
						currentPoiType = new Attachment(Attachment.ImageType.TEXTO, null, 0);
					}
					// INIT HR
				} else if (localName.compareTo("hr") == 0) {
					// Sensor tags are matched by local name alone, whatever their namespace or
					// parent; endElement decides whether the value is kept.
					inHr = true;
					text = new StringBuilder();
					// INIT ATEMP
				} else if (localName.compareTo("atemp") == 0) {
					inAtemp = true;
					text = new StringBuilder();
					// INIT CAD
				} else if (localName.compareTo("cad") == 0) {
					inCad = true;
					text = new StringBuilder();
					// INIT SPEED
				} else if (localName.compareTo("speed") == 0) {
					inSpeed = true;
					text = new StringBuilder();
				}
			}

		};

		// Parse the xml-data
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handler reads localName: namespace-aware, as Android's parser is by default
		spf.setNamespaceAware(true);
		try {
			SAXParser sp;
			sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// no se procesan entidades externas
			try {
				// Turning off external entities stops the parser from loading files or URLs named
				// in a DOCTYPE. A parser that rejects these features keeps its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
			}
			/** Apply the ContentHandler to the XML-Reader*/
			xr.setContentHandler(dfRoot);
			try {
				xr.parse(new InputSource(iStream));
			} catch (Exception e1) {
				// Without a file path there is nothing to reparse, so the failure goes to the
				// outer catch and the method returns null.
				if (sdFileName == null)
					throw new Exception(e1);
				// Whatever the failed pass added is discarded, because the second pass reuses the
				// same reader and handler and writes into the same ret.
				ret.getWaypoints().clear();
				ret.removeSegments(ret.getSegments());
				currentSegment = null;
				currentTrackPoint = null;
				currentWaypoint = null;
				// The reparse decodes the file with the charset named on its first line, or utf-8
				// when none is found.
				@SuppressWarnings("resource")
				InputStreamReader isr = new InputStreamReader(new FileInputStream(sdFileName),
						readXmlEncoding(sdFileName));
				try {
					xr.parse(new InputSource(isr));
				} finally {
					isr.close();
				}
			}
		} catch (Exception e) {
			// Any failure, including one in the second pass, is logged when it has a message and
			// reported as null.
			if (e.getMessage() != null)
				Log.e("oruxmaps-->", e.getMessage());
			return null;
		}

		// AJUSTES PERTINENTES AL PROCESAR EL TRACK
		currentSegment = null;
		currentTrackPoint = null;
		currentWaypoint = null;
		currentPoiType = null;

		// nombre del track por defecto
		if (ret.name == null || ret.name.length() == 0) {
			// The default name is the file name with .gpx or .GPX removed, so C.gpx becomes C.
			// Without a file, the current time in milliseconds makes the name.
			if (sdFileName != null)
				ret.name = new File(sdFileName).getName().replace(".gpx", "").replace(".GPX", "");
			else
				ret.name = "Track_OruxMaps_" + System.currentTimeMillis();
		}
		// fecha de inicio del track por defecto
		TrackPoint2 p = ret.firstTrackPoint();
		// When set, the first track point's time overrides any metadata date.
		if (p != null && p.time > 0) {
			ret.setDate(new Date(p.time));
		}

		// hemos encontrado datos extendidos
		if (hasExtensionData) {
			// Applied once to the whole track after all points exist.
			Packet pkt = new Packet();
			pkt.applyTo(ret);
		}
		// pasamos a trozos de xx puntos si procede
		if (split)
			return splitLongSegments(ret);

		return ret; // devuelve el track
	}

	/**
	 * Parses only the waypoints of a GPX stream into a list, with no Track. cerrar asks for
	 * iStream to be closed at the end. Errors are swallowed, so the list may be empty or hold only
	 * the waypoints read before a failure.
	 */
	public ArrayList<Waypoint3> parseWaypoints(final String sdFileName, InputStream iStream, boolean cerrar) {
		final ArrayList<Waypoint3> ret = new ArrayList<Waypoint3>();
		// Same formats and time-zone rules as in parseTrack.
		SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		SimpleDateFormat sdfUtcMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		SimpleDateFormat sdfUtcZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdfUtcZ.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdfUtcZMs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdfUtcZMs.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		final DefaultHandler dfRoot = new DefaultHandler() {

			StringBuilder text;
			boolean inWpt = false;
			boolean inName = false;
			boolean inDesc = false;
			boolean inEle = false;
			boolean inUrl = false;
			boolean inUrlname = false;
			boolean inLink = false;
			boolean inText = false;
			boolean inCache = false;
			boolean inTime = false;
			boolean inExt = false;

			// ext text is collected only while an attachment is open, so ICON extensions
			// contribute nothing. text is kept only inside a link within a wpt.
			@Override
			public void characters(char ch[], int start, int length) throws SAXException {
				String nuevo = new String(ch, start, length);
				if (inName) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inDesc) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inEle) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inTime) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inExt) {
					if (currentPoiType != null)
						text.append(nuevo);
				} else if (inUrl) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inUrlname) {
					if (inWpt) {
						text.append(nuevo);
					}
				} else if (inText) {
					if (inWpt && inLink) {
						text.append(nuevo);
					}
				}

			}

			@Override
			public void endElement(String namespaceURI, String localName, String name) throws SAXException {

				if (localName.compareTo("wpt") == 0) {
					inWpt = false;
					// Waypoints with non-numeric coordinates are null and are left out.
					if (currentSimpleWaypoint != null) {
						ret.add(currentSimpleWaypoint);
					}
					// FINAL DE TIME
				} else if (localName.compareTo("time") == 0) {
					inTime = false;
					try {
						String val = text.toString();
						if (inWpt)
							currentSimpleWaypoint.date = parseDate(val);
					} catch (Exception e) {
					}
					// FINAL DE ELEVACION
				} else if (localName.compareTo("ele") == 0) {
					inEle = false;
					try {
						double val = Double.parseDouble(text.toString());
						if (inWpt)
							currentSimpleWaypoint.elevation = (float) val;
					} catch (NumberFormatException e) {
					} // NO DATA
					// FINAL DE NAME
				} else if (localName.compareTo("name") == 0) {
					inName = false;
					// Inside a cache, the first name seen there moves the wpt's earlier name into
					// the code and takes its place. A wpt named A1 with a cache name Oak ends with
					// code A1 and name Oak; once the code is set, later cache names are ignored.
					if (inCache && currentSimpleWaypoint.getCode() == null) {
						currentSimpleWaypoint.setCode(currentSimpleWaypoint.getName());
						currentSimpleWaypoint.setName(text.toString());
					}
					// Outside a cache, each name in the wpt overwrites the previous one.
					if (inWpt && !inCache) {
						currentSimpleWaypoint.setName(text.toString());
					}
					// FINAL DE DESC
				} else if (localName.compareTo("desc") == 0) {
					inDesc = false;
					if (inWpt) {
						// Unlike parseTrack, a second desc replaces the first instead of being
						// appended.
						currentSimpleWaypoint.setDescription(text.toString());
					}
					// FINAL DE URL
				} else if (localName.compareTo("url") == 0) {
					inUrl = false;
					if (inWpt) {
						currentSimpleWaypoint.setUrl(text.toString());
					}
					// FINAL DE URLNAME
				} else if (localName.compareTo("urlname") == 0) {
					inUrlname = false;
					if (inWpt) {
						currentSimpleWaypoint.setUrlName(text.toString());
					}
					// FINAL DE LINK
				} else if (localName.compareTo("link") == 0) {
					inLink = false;
					// FINAL DE TEXT
				} else if (localName.compareTo("text") == 0) {
					inText = false;
					// link text fills the same url-name field as urlname, and the link's href was
					// stored as the url at the link start.
					if (inWpt && inLink) {
						currentSimpleWaypoint.setUrlName(text.toString());
					}
					// FINAL DE CACHE
				} else if (localName.compareTo("cache") == 0) {
					inCache = false;
					// FINAL DE EXT
				} else if (localName.compareTo("ext") == 0) {
					// The attachment gets the collected text and is added to the waypoint; for
					// ICON extensions none exists, so nothing is stored.
					if (inWpt && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
						inExt = false;
						if (currentPoiType != null) {
							currentPoiType.setText(text.toString());
							currentSimpleWaypoint.addPoint(currentPoiType);
							currentPoiType = null;
						}
					}
				}
			}

			// Same fallback order as the parseDate in parseTrack.
			private Date parseDate(String val) throws Exception {
				Date date;
				if (val.endsWith("Z")) {
					try {
						date = sdfUtcZ.parse(val);
					} catch (Exception e2) {
						try {
							date = sdfUtcZMs.parse(val);
						} catch (Exception e3) {
							date = sdfLocal.parse(val);
						}
					}
				} else {
					try {
						date = sdfUtc.parse(val);
					} catch (Exception e) {
						try {
							date = sdfUtcMs.parse(val);
						} catch (Exception e2) {
							date = sdfLocal.parse(val);
						}
					}
				}
				return date;
			}

			/** Gets be called on opening tags like: <tag> Can provide attribute(s), when xml was like: <tag attribute="attributeValue">. */
			@Override
			public void startElement(String namespaceURI, String localName, String name, Attributes atts)
					throws SAXException {

				if (localName.compareTo("wpt") == 0) { // COORDENASAS DEL PUNTO
					inWpt = true;
					String Lat = atts.getValue("lat");
					String Lon = atts.getValue("lon");
					try {
						// Built with no owning track. A non-numeric lat or lon leaves the waypoint
						// null and clears inWpt, so its children are not stored.
						currentSimpleWaypoint = new Waypoint3(null, 0, 0, Double.parseDouble(Lon), Double
								.parseDouble(Lat), 0.0F, null, 2, null, null, null, null, null, null, null);
					} catch (NumberFormatException e) {
						currentSimpleWaypoint = null;
						inWpt = false;
					}
					// INICIO DE NAME
				} else if (localName.compareTo("name") == 0) {
					inName = true;
					text = new StringBuilder();
					// INICIO DE DESC
				} else if (localName.compareTo("desc") == 0) {
					inDesc = true;
					text = new StringBuilder();
					// INICIO DE ELEVACION
				} else if (localName.compareTo("ele") == 0) {
					inEle = true;
					text = new StringBuilder();
					// INICIO DE TIME
				} else if (localName.compareTo("time") == 0) {
					inTime = true;
					text = new StringBuilder();
					// INICIO DE URL
				} else if (localName.compareTo("url") == 0) {
					inUrl = true;
					text = new StringBuilder();
				} else if (localName.compareTo("urlname") == 0) {
					inUrlname = true;
					text = new StringBuilder();
				} else if (localName.compareTo("link") == 0) {
					inLink = true;
					if (inWpt) {
						// The href attribute fills the url at the start tag; atts.getValue gives
						// null when href is absent.
						currentSimpleWaypoint.setUrl(atts.getValue("href"));
					}
					text = new StringBuilder();
					// INICIO DE TEXT
				} else if (localName.compareTo("text") == 0) {
					inText = true;
					text = new StringBuilder();
					// INICIO DE CACHE
				} else if (localName.compareTo("cache") == 0) {
					inCache = true;
					text = new StringBuilder();
					// INICIO DE EXT
				} else if (localName.compareTo("ext") == 0) {
					if (inWpt && namespaceURI.equals("http://www.oruxmaps.com/oruxmapsextensions/1/0")) {
						inExt = true;
						String typeAtt = atts.getValue("type");
						// localizamos el tipo
						if (!"ICON".equals(typeAtt)) {
							int sta = 0;
							try {
								sta = Integer.parseInt(atts.getValue("subtype"));
								currentPoiType = new Attachment(Attachment.ImageType.valueOf(typeAtt), null, sta);
							} catch (Exception e) {
								currentPoiType = new Attachment(Attachment.ImageType.TEXTO, null, 0);
							}
						}
						text = new StringBuilder();
					}
				}
			}

			@Override
			public void startDocument() throws SAXException {

				super.startDocument();
			}
		};

		// Parse the xml-data
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// no se procesan entidades externas
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
			}
			/** Apply the ContentHandler to the XML-Reader*/
			xr.setContentHandler(dfRoot);
			try {
				xr.parse(new InputSource(iStream));
			} catch (Exception e1) {
				// As in parseTrack: without a file path the failure goes to the outer catch, and
				// the first pass's waypoints are dropped before the file is reparsed.
				if (sdFileName == null)
					throw new Exception(e1);
				ret.clear();
				currentSimpleWaypoint = null;
				currentPoiType = null;
				InputStreamReader isr = new InputStreamReader(new FileInputStream(sdFileName),
						readXmlEncoding(sdFileName));
				try {
					xr.parse(new InputSource(isr));
				} finally {
					isr.close();
				}
			}
		} catch (Exception e) {
		} finally {
			// iStream is closed only when cerrar is true; the file reader of the second pass is
			// closed in its own finally.
			if (cerrar && iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
				}
			}
		}

		// AJUSTES PERTINENTES AL PROCESAR LOS WAYPOINTS
		currentSimpleWaypoint = null;
		currentPoiType = null;
		return ret;
	}

	/**
	 * Returns the charset named in the encoding attribute on the file's first line, lowercased, or
	 * utf-8. A first line with encoding="ISO-8859-1" gives iso-8859-1. An empty or unreadable
	 * file, or a declaration with no closing quote, falls into the catch and gives utf-8.
	 */
	public final String readXmlEncoding(String filename) {
		String ret = "utf-8";
		BufferedReader bf = null;
		try {
			bf = new BufferedReader(new FileReader(filename));
			String primera = bf.readLine();
			primera = primera.toLowerCase(Locale.US);
			int pos = primera.indexOf("encoding");
			if (pos > -1) {
				// indexOf returns -1 when no double quote follows, so pos becomes 0 and the
				// default stays. A single-quoted value such as encoding='x' is therefore not read.
				pos = primera.indexOf("\"", pos) + 1;
				if (pos > 0) ret = primera.substring(pos, primera.indexOf("\"", pos));
			}
		} catch (Exception e) {
			return ret;
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Compresses each segment until it has no more than the settings' maxPaintPoints (maxpunt_pint) points. The loop ends
	 * only if compressSegment reduces the size. The segment count is read once, so segments
	 * appended during the loop are not checked.
	 */
	public final Track splitLongSegments(Track t) {
		// A null track, which parseTrack yields on failure, is passed back as null.
		if (t != null) {
			ArrayList<Track.Segment> segs = t.getSegments();
			int numsegs = segs.size();
			for (int i = 0; i < numsegs; i++) {
				while (segs.get(i).size() > Aplicacion.instance.settings.maxPaintPoints) {
					t.compressSegment(segs.get(i), Aplicacion.instance.settings.maxPaintPoints);
				}
			}
		}
		return t;
	}

}
