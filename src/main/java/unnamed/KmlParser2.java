/*
 * Reads KML (plain, or the first .kml entry of a zip archive) into one Track, turning Point
 * placemarks into PlacedWaypoints and LineString, LinearRing and gx:Track geometry into segments.
 * parseKml runs a single XmlPullParser loop whose local flags and recorded depths stand in for the
 * element nesting. Style blocks are collected by id, and an item is styled at once when its style
 * is already known, or a StyleLink is recorded and resolved after the whole document is read,
 * since a styleUrl may point at a style defined later. After the loop it marks closed segments as
 * polygons, drops copies of gx:Track segments, resolves the deferred StyleMap aliases and links,
 * names and dates the track, and can split long segments.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.PlacedWaypoint.Alignment;
import unnamed.Track.Segment;

public class KmlParser2 {
	/**
	 * Snapshot of one KML Style's line, polygon and icon settings; mergeStyles treats a width or
	 * colour of 0 and a null href or anchor as unset.
	 */
	public static class Style {
		public final float width;
		public final String id;
		public final int lineColor;
		public final int fillColor;
		public final Alignment anchor;
		public final String iconHref;
		public final boolean filled;
		public final boolean outlined;

		public Style(String id, float width, int lineColor, int fillColor, boolean filled, boolean outlined, String iconHref,
				Alignment anchor) {
			this.width = width;
			this.id = id;
			this.lineColor = lineColor;
			this.fillColor = fillColor;
			this.anchor = anchor;
			this.iconHref = iconHref;
			this.filled = filled;
			this.outlined = outlined;
		}
	}

	/**
	 * Pairs a waypoint or segment with the style id it referenced, so styling can wait until all
	 * styles are known; setValue returns the new id.
	 */
	public class StyleLink implements Entry<Object,String>{
		public String styleId;
		public final Object target;

		public StyleLink(Object target, String styleId) {
			this.styleId = styleId;
			this.target = target;
		}

		@Override
		public String getValue() {
			return styleId;
		}

		@Override
		public String setValue(String object) {
			this.styleId = object;
			return styleId;
		}

		@Override
		public Object getKey() {
			return target;
		}
	}

	/**
	 * Builds the five patterns parseDate tries; the two with a literal 'Z' get UTC because the
	 * literal suffix gives the parser no zone, the rest use the parsed offset or the device's
	 * default zone.
	 */
	public KmlParser2() {
		isoZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		isoMillisZoneFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		isoUtcMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		isoLocalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		isoUtcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		isoUtcMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static void extractImages(final Waypoint3 w, final boolean jar, final String path) {
		if (w.getDescription().length() > 0) {
			int inicio = 0;
			do {
				inicio = w.getDescription().indexOf("<img", inicio);
				if (inicio < 0)
					break;
				// Moving one past the match makes the next indexOf find a later tag, so the loop
				// ends once no "<img" remains.
				inicio += 1;
				int src = w.getDescription().indexOf("src=", inicio);
				if (src >= 0) {
					int fin = w.getDescription().indexOf("\"", src + 5);
					if (fin >= 0) {
						String url = w.getDescription().substring(src + 5, fin);
						if (jar && !url.startsWith("http")) {
							url = "jar://" + path + "!" + url;
						}
						w.addPoint(new Attachment(Attachment.ImageType.IMAGEN, url, 0));
					}
				}
			} while (true);
			// ahora hay que borrar las imagenes de los enlaces
			String desc = w.getDescription();
			// Paired tags go first, then self-closing ones, then bare openings; running the bare
			// pattern first would leave a dangling </img>.
			desc = desc.replaceAll("<img .*?</img>", "");
			desc = desc.replaceAll("<img .*?/>", "");
			desc = desc.replaceAll("<img .*?>", "");
			w.setDescription(desc);
		}
	}

	/**
	 * Compresses each segment repeatedly until it holds at most maxPaintPoints points; a null
	 * track is returned unchanged.
	 */
	public static Track splitLongSegments(Track track) {
		if (track != null) {
			ArrayList<Segment> segments = track.getSegments();
			int n = segments.size();
			for (int k = 0; k < n; k++) {
				while (segments.get(k).size() > Aplicacion.instance.settings.maxPaintPoints)
					track.compressSegment(segments.get(k), Aplicacion.instance.settings.maxPaintPoints);
			}
		}
		return track;
	}

	/**
	 * Takes the text between the first two double quotes after "encoding" on the lowercased first
	 * line, e.g. encoding="ISO-8859-1" gives iso-8859-1. Any failure, an empty file or a
	 * single-quoted value (ini becomes 0) leaves utf-8.
	 */
	public final String detectEncoding(String path) {
		BufferedReader buffer = null;
		String enc = "utf-8";
		try {
			buffer = new BufferedReader(new FileReader(path));
			String primeralinea = buffer.readLine().toLowerCase(Locale.US);
			int porenc = primeralinea.indexOf("encoding");
			if (porenc > -1) {
				int ini = primeralinea.indexOf("\"", porenc) + 1;
				int fin = primeralinea.indexOf("\"", ini);
				if (ini > 0) enc = primeralinea.substring(ini, fin);
			}
		} catch (Exception e) {

		} finally {
			try {
				if (buffer != null)
					buffer.close();
			} catch (IOException err) {

			}
		}
		return enc;
	}

	public final Track parseKml(InputStream is, String path, boolean split, boolean jar) throws Exception {
		// StyleMap id mapped to the style id its styleUrl named when that style was not yet
		// defined; resolved after the loop.
		final HashMap<String, String> snor = new HashMap<>();
		// Deferred StyleLinks, applied once allStyles is complete.
		final ArrayList<Entry<Object,String>> styles = new ArrayList<>();
		// Style id to Style, including StyleMap ids aliased to their target style.
		final HashMap<String, Style> allStyles = new HashMap<>();

		final MapDataManager eleProv = MapDataManager.getInstance();

		Style lastStyle = null;
		PlacedWaypoint currentPoint = null;
		String St_id = null;
		String SM_id = null;
		String href = null;
		String vname = null;
		String vdesc = null;
		String vstyleurl = null;

		StringBuilder html = null;
		// Radius and priority given to each waypoint; om:maxZoomLevel and om:minZoomLevel
		// overwrite them, and Placemark end restores 25 and 0.
		int waymodx = 25, waymidx = 0;
		// banderas
		boolean bmarca = false;
		int linestr = 0;
		float lwidth = 0;
		int lcolor = Aplicacion.instance.settings.colorTrackOld;
		int pcolor = 0;
		boolean fill = true;
		boolean outline = false;
		Alignment bitpos = Alignment.CENTRO;
		boolean gxtrack = false;
		boolean lr = false;
		// Index of the next gx:coord within the current gx:Track; the when elements create the
		// points, and each gx:coord fills point number linearrig.
		int linearrig = 0;
		boolean hasStyle = false;
		boolean dirty = false;
		boolean hidden = false;
		// Stack of folder names whose toString becomes each item's folderPath; Folder start pushes
		// an empty placeholder that the folder's name replaces.
		final Stack<String> estructdocs = new Stack<>();
		// Start depths of the current Folder, Document and Placemark, so name, description and
		// styleUrl apply only to direct children (depth + 1).
		int fold_depth = -1;
		int doc_depth = -1;
		int pla_depth = -1;
		boolean placemark = false;
		boolean polygon = false;
		boolean IconStyle = false;
		boolean LineStyle = false;
		boolean PolyStyle = false;
		boolean ExtendedData = false;
		boolean document = false;
		boolean folder = false;
		int eventType;
		final Track selectedTrack = new Track();
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		final XmlPullParser xpp = factory.newPullParser();
		// Lets the parser detect the encoding first; on failure with a file path, retries with the
		// encoding declared on the file's first line.
		try {
			xpp.setInput(is, null);
		} catch (Exception er) {
			if (path == null) {
				throw new Exception(er);
			} else {
				String enc = detectEncoding(path);
				xpp.setInput(is, enc);
			}
		}
		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("when")) {
					// Each when appends a point carrying only its time; an unparseable date still
					// appends a time-0 point so the count stays aligned with the gx:coord
					// elements.
					if (gxtrack) {
						String fecha = xpp.nextText();
						try {
							final Date cuando = parseDate(fecha);
							final TrackPoint2 p = new TrackPoint2(0, 0, 0, cuando.getTime());
							selectedTrack.getLastSegment().appendPoint(p, true);
						} catch (Exception er) {
							selectedTrack.getLastSegment().appendPoint(new TrackPoint2(0, 0, 0, 0), true);
						}
					}
				} else if (tag.equalsIgnoreCase("gx:coord")) {
					if (gxtrack) {
						String coordenates = xpp.nextText();

						// Coordinates beyond the number of when points are ignored, but the index
						// still advances; the fields are "lon lat [ele]", and a missing elevation
						// comes from the elevation provider.
						if (linearrig < selectedTrack.getLastSegment().size()) {

							GeoPoint p = selectedTrack.getLastSegment().pointAt(linearrig);
							String[] parts = coordenates.trim().split("[\n\t ]");
							if (parts.length >= 2) {
								try {
									p.longitude = Double.parseDouble(parts[0].trim());
									p.latitude = Double.parseDouble(parts[1].trim());
									if (parts.length >= 3) {
										p.elevation = (float) Double.parseDouble(parts[2].trim());
									} else {
										p.elevation=eleProv.elevationAt(p.latitude, p.longitude);
									}
								} catch (Exception err) {
								}
							}
						}
					}
					linearrig++;
				} else if (tag.equalsIgnoreCase("coordinates")) {
					// Inside a Point, one "lon,lat[,ele]" tuple sets the current waypoint; a parse
					// error leaves its coordinates at 0.
					if (bmarca) {
						String coordenates = xpp.nextText();
						String[] parts = coordenates.trim().split(",");
						if (parts.length >= 2) {
							try {
								double lon = Double.parseDouble(parts[0].trim());
								double lat = Double.parseDouble(parts[1].trim());
								double ele=0;
								if (parts.length>=3) {
									ele = Double.parseDouble(parts[2].trim());
								} else {
									ele = eleProv.elevationAt(lat, lon);
								}
								currentPoint.longitude = lon;
								currentPoint.latitude = lat;
								currentPoint.elevation = (float) ele;
							} catch (Exception err) {
							}
						}
					} else if (linestr != 0 || lr) {
						String coordenates = xpp.nextText();
						String[] parts = coordenates.trim().split("[\n\t ]");
						for (String part : parts) {
							String[] val = part.split(",");
							if (val.length >= 2) {
								try {
									final double lat, lon, ele;
									lat = Double.parseDouble(val[0].trim());
									lon = Double.parseDouble(val[1].trim());
									if (val.length >= 3) {
										ele = Double.parseDouble(val[2].trim());
									} else {
										ele = eleProv.elevationAt(lon, lat);
									}
									TrackPoint2 p = new TrackPoint2(lat, lon, (float) ele, 0);
									selectedTrack.getLastSegment().appendPoint(p, true);
								} catch (Exception err) {
								}
							}
						}
					}

				} else if (tag.equalsIgnoreCase("Placemark")) {
					// Clears per-placemark state so an earlier placemark's name, description or
					// style cannot leak into this one.
					pla_depth = xpp.getDepth();
					lastStyle = null;
					vname = null;
					vdesc = null;
					placemark = true;
					html = null;
					vstyleurl = null;
				} else if (tag.equalsIgnoreCase("Point")) {
					// Only a style or styleUrl seen before the Point tag affects this waypoint: an
					// inline style is applied now, a styleUrl is deferred.
					PlacedWaypoint p = new PlacedWaypoint(selectedTrack, 0, 0, 0.0, 0.0, 0.0F, null, 1,
							vname, vdesc);
					if (lastStyle != null) {
						applyStyle(path, lastStyle, p, jar);
					} else if (vstyleurl != null) {
						styles.add(new StyleLink(p, vstyleurl));
					}
					selectedTrack.getWaypoints().add(p);
					p.radius = waymodx;
					p.priority = waymidx;
					p.folderPath = estructdocs.toString();
					// ExtendedData rows are added after any description, separated by two line
					// breaks.
					if (html != null && html.length() > 0) {
						if (p.getDescription().length() == 0)
							p.setDescription(html.toString());
						else
							p.setDescription(p.getDescription() + "\n\n<br /><br />" + html.toString());
					}
					currentPoint = p;
					bmarca = true;
				} else if (tag.equalsIgnoreCase("LineString")) {
					// An inline style, or no styleUrl at all, is applied now (null yields default
					// width and colour); otherwise the segment waits for its style id.
					selectedTrack.ensureOpenSegment();
					selectedTrack.getLastSegment().name = vname;
					selectedTrack.getLastSegment().description = vdesc;
					selectedTrack.getLastSegment().folderPath = estructdocs.toString();
					if (html != null && html.length() > 0) {
						if (selectedTrack.getLastSegment().description == null) {
							selectedTrack.getLastSegment().description = html.toString();
						} else {
							selectedTrack.getLastSegment().description += ("\n\n<br /><br />" + html.toString());
						}
					}
					linestr = 1;
					if (lastStyle != null || vstyleurl == null) {
						applyStyleToSegment(lastStyle, selectedTrack.getLastSegment());
					} else {
						styles.add(new StyleLink(selectedTrack.getLastSegment(), vstyleurl));
					}
				} else if (tag.equalsIgnoreCase("LinearRing")) {
					// innerBoundaryIs sets dirty and outerBoundaryIs sets hidden; they become the
					// ring's innerBoundary and hidden flags, and an enclosing Polygon sets
					// visible.
					lr = true;
					selectedTrack.ensureOpenSegment();
					selectedTrack.getLastSegment().name = vname;
					selectedTrack.getLastSegment().description = vdesc;
					selectedTrack.getLastSegment().polygon = true;
					selectedTrack.getLastSegment().folderPath = estructdocs.toString();
					if (dirty)
						selectedTrack.getLastSegment().innerBoundary = true;
					if (hidden)
						selectedTrack.getLastSegment().hidden = true;
					if (polygon)
						selectedTrack.getLastSegment().visible = true;
					selectedTrack.getLastSegment().closed = true;
					if (html != null && html.length() > 0) {
						if (selectedTrack.getLastSegment().description == null) {
							selectedTrack.getLastSegment().description = html.toString();
						} else {
							selectedTrack.getLastSegment().description += ("\n\n<br /><br />" + html.toString());
						}
					}
					if (lastStyle != null || vstyleurl == null) {
						applyStyleToSegment(lastStyle, selectedTrack.getLastSegment());
					} else {
						styles.add(new StyleLink(selectedTrack.getLastSegment(), vstyleurl));
					}
				} else if (tag.equalsIgnoreCase("IconStyle")) {
					IconStyle = true;
				} else if (tag.equalsIgnoreCase("LineStyle")) {
					LineStyle = true;
					// Default width when the LineStyle has no width element.
					lwidth = Aplicacion.instance.settings.lineWidthFactor;
				} else if (tag.equalsIgnoreCase("PolyStyle")) {
					PolyStyle = true;
				} else if (tag.equalsIgnoreCase("innerBoundaryIs")) {
					dirty = true;
				} else if (tag.equalsIgnoreCase("outerBoundaryIs")) {
					hidden = true;
				} else if (tag.equalsIgnoreCase("color")) {
					// KML colour is aabbggrr hex: "ff0000ff" gives a=ff, b=00, g=00, r=ff, opaque
					// red. Short or malformed text gives 0, and a colour outside LineStyle or
					// PolyStyle is discarded.
					String scolor = xpp.nextText();
					int color = 0;
					try {
						int a, r, g, b;
						a = Integer.parseInt(scolor.substring(0, 2), 16);
						r = Integer.parseInt(scolor.substring(6, 8), 16);
						g = Integer.parseInt(scolor.substring(4, 6), 16);
						b = Integer.parseInt(scolor.substring(2, 4), 16);
						color = Color.argb(a, r, g, b);
					} catch (Exception err) {
					}
					if (LineStyle) {
						lcolor = color;
					} else if (PolyStyle) {
						pcolor = color;
					}
				} else if (tag.equalsIgnoreCase("width")) {
					if (LineStyle) {
						try {
							lwidth = Float.parseFloat(xpp.nextText());
						} catch (Exception err) {
						}
						// A negative width is clamped to 0; unparseable text keeps the LineStyle
						// default.
						if (lwidth < 0)
							lwidth = 0;
					}
				} else if (tag.equalsIgnoreCase("fill")) {
					if (PolyStyle) {
						String sfill = xpp.nextText();
						// Only the literal "1" counts as true.
						fill = "1".equals(sfill);
					}
				} else if (tag.equalsIgnoreCase("outline")) {
					if (PolyStyle) {
						String soutline = xpp.nextText();
						outline = "1".equals(soutline);
					}
				} else if (tag.equalsIgnoreCase("href")) {
					if (IconStyle)
						href = xpp.nextText();
				} else if (tag.equalsIgnoreCase("hotSpot")) {
					if (IconStyle) {
						final String lx = xpp.getAttributeValue(null, "x");
						final String ly = xpp.getAttributeValue(null, "y");
						// Only hotSpot x="0.5" y="0", compared as strings, anchors the icon at
						// bottom centre; any other hotspot keeps CENTRO.
						if (("0.5").equals(lx) && ("0").equals(ly)) {
							bitpos = Alignment.CENTRO_ABAJO;
						}
					}
				} else if (tag.equalsIgnoreCase("description")) {
					final int doc_de = xpp.getDepth();
					// next() moves to the first event inside the element; for an empty element
					// that is the end tag, whose text is null.
					if (document && (doc_de == doc_depth + 1)) {
						xpp.next();
						selectedTrack.description = xpp.getText();
					} else if (placemark && (doc_de == pla_depth + 1)) {
						xpp.next();
						vdesc = xpp.getText();
					}
				} else if (tag.equalsIgnoreCase("name")) {
					final int doc_de = xpp.getDepth();
					// Replaces the placeholder pushed at Folder start with the folder's name.
					if (folder && (doc_de == fold_depth + 1)) {
						estructdocs.pop();
						String estr = xpp.nextText();
						estructdocs.push(estr);
					} else if (placemark && (doc_de == pla_depth + 1)) {
						vname = xpp.nextText();
					} else if (document && (doc_de == doc_depth + 1)) {
						selectedTrack.name = xpp.nextText();
						if (selectedTrack.name == null) {
							selectedTrack.name = "";
						}
					}
				} else if (tag.equalsIgnoreCase("Folder")) {
					estructdocs.push("");
					fold_depth = xpp.getDepth();
					folder = true;
				} else if (tag.equalsIgnoreCase("Document")) {
					doc_depth = xpp.getDepth();
					document = true;
				} else if (tag.equalsIgnoreCase("gx:Track")) {
					// Opens a segment with default width and colour; selected marks it as a
					// gx:Track segment for the duplicate check after the loop.
					gxtrack = true;
					String color = estructdocs.toString();
					selectedTrack.ensureOpenSegment();
					selectedTrack.getLastSegment().strokeWidth = Aplicacion.instance.settings.pathWidth;
					selectedTrack.getLastSegment().strokeColor = Aplicacion.instance.settings.colorTrackOld;
					selectedTrack.getLastSegment().selected = true;
					selectedTrack.getLastSegment().name = vname;
					selectedTrack.getLastSegment().description = vdesc;
					selectedTrack.getLastSegment().folderPath = color;
					if (html != null && html.length() > 0) {
						if (selectedTrack.getLastSegment().description == null) {
							selectedTrack.getLastSegment().description = html.toString();
						} else {
							selectedTrack.getLastSegment().description += ("\n\n<br /><br />" + html.toString());
						}
					}
				} else if (tag.equalsIgnoreCase("ExtendedData")) {
					// Starts an HTML table that Data/value and SimpleData rows fill, with names
					// and values HTML-escaped.
					if (placemark) {
						html = new StringBuilder();
						html.append("<table border=\"1\">\n");
					}
					ExtendedData = true;
				} else if (tag.equalsIgnoreCase("Data")) {
					if (ExtendedData && placemark) {
						// The row label is the element's first attribute, whatever its name.
						String prop = htmlText(xpp.getAttributeValue(0));
						html.append("<tr>\n");
						html.append("<td>\n");
						html.append(prop);
						html.append(": ");
						html.append("</td>\n");
						html.append("<td>\n");
					}
				} else if (tag.equalsIgnoreCase("value")) {
					if (ExtendedData && placemark) {
						String txt = htmlText(xpp.nextText());
						html.append(txt);
						html.append("</td></tr>\n");
						html.append("<br />");
					}
				} else if (tag.equalsIgnoreCase("SimpleData")) {
					if (ExtendedData && placemark) {
						String prop = htmlText(xpp.getAttributeValue(0));
						String txt = htmlText(xpp.nextText());
						html.append("<tr>\n");
						html.append("<td>\n");
						html.append(prop);
						html.append(": ");
						html.append("</td>\n");
						html.append("<td>\n");
						html.append(txt);
						html.append("</td></tr>\n");
						html.append("<br />");
					}
				} else if (tag.equalsIgnoreCase("Style")) {
					// Style values accumulate in the locals until the Style end tag builds the
					// Style.
					St_id = xpp.getAttributeValue(null, "id");
				} else if (tag.equalsIgnoreCase("StyleMap")) {
					lastStyle = null;
					SM_id = xpp.getAttributeValue(null, "id");
					hasStyle = true;
				} else if (tag.equalsIgnoreCase("styleUrl")) {
					// The leading '#' is stripped, so "#s1" becomes s1. Outside a Placemark, the
					// first styleUrl inside a StyleMap makes the map id an alias, at once if the
					// target is known, otherwise recorded in snor. Inside a Placemark, the first
					// styleUrl wins.
					String nextText = xpp.nextText();
					if (nextText != null && nextText.startsWith("#")) {
						nextText = nextText.substring(1);
					}
					final int styleUrl_depth = xpp.getDepth();
					if (hasStyle) {
						if (!placemark) {
							// StyleMap fuera de un Placemark: se resuelve ahora o se deja pendiente
							if (SM_id != null && allStyles.get(SM_id) == null) {
								Style estilo = allStyles.get(nextText);
								if (estilo != null) {
									allStyles.put(SM_id, estilo);
								} else if (!snor.containsKey(SM_id)) {
									snor.put(SM_id, nextText);
								}
							}
						} else if (vstyleurl == null) {
							lastStyle = allStyles.get(nextText);
							vstyleurl = nextText;
						}
					} else if (placemark && styleUrl_depth == pla_depth + 1) {
						lastStyle = allStyles.get(nextText);
						vstyleurl = nextText;
					}

				} else if (tag.equalsIgnoreCase("Polygon")) {
					polygon = true;
				} else if (tag.equalsIgnoreCase("om:maxZoomLevel") && ExtendedData && placemark) {
					String mapzooms = xpp.nextText();
					int zoom = 0;
					try {
						zoom = Integer.parseInt(mapzooms);
						waymodx = zoom;
					} catch (Exception err) {

					}
					// Replaces the table built so far, including its opening tag, with an empty
					// builder.
					html = new StringBuilder();
				} else if (tag.equalsIgnoreCase("om:minZoomLevel") && ExtendedData && placemark) {
					String mapzooms = xpp.nextText();
					int zoom = 0;
					try {
						zoom = Integer.parseInt(mapzooms);
						waymidx = zoom;
					} catch (Exception err) {

					}
				} else if (ExtendedData && tag.equalsIgnoreCase("om:TrackType")) {
					// A non-numeric type attribute leaves iconType unchanged.
					String iconType = xpp.getAttributeValue(null, "type");
					try {
						selectedTrack.iconType = Integer.parseInt(iconType);
					} catch (Exception err) {

					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				if (tag.equalsIgnoreCase("Style")) {
					// The first Style with a given id is kept; inside a StyleMap the map id is
					// overwritten by each nested Style; inside a Placemark it is merged into
					// lastStyle. The locals are then reset so the next Style starts from defaults.
					Style newStyle = new Style(St_id, lwidth, lcolor, pcolor, fill, outline, href, bitpos);
					if (St_id != null && St_id.length() > 0 && !allStyles.containsKey(St_id)) {
						allStyles.put(St_id, newStyle);
					}
					if (hasStyle && SM_id != null && SM_id.length() > 0) {
						allStyles.put(SM_id, newStyle);
					}
					if (placemark) {
						lastStyle = mergeStyles(lastStyle, newStyle);
					}
					lcolor = Aplicacion.instance.settings.colorTrackOld;
					bitpos = Alignment.CENTRO;
					St_id = null;
					lwidth = 0;
					pcolor = 0;
					fill = true;
					outline = false;
					href = null;
				} else if (tag.equalsIgnoreCase("Point")) {
					if (currentPoint != null) {
						extractImages(currentPoint, jar, path);
					}
					bmarca = false;
					currentPoint = null;
				} else if (tag.equalsIgnoreCase("LinearRing")) {
					// Closes the ring by repeating its first point when the last differs: A,B,C
					// becomes A,B,C,A.
					if (selectedTrack.getLastSegment().size() > 1) {
						TrackPoint2 first=selectedTrack.getLastSegment().firstPoint();
						GeoPoint last=selectedTrack.getLastSegment().lastPoint();
						if (!(first.longitude==last.longitude&&first.latitude==last.latitude))
							selectedTrack.getLastSegment().appendPoint(first, true);
					}
					lr = false;
				} else if (tag.equalsIgnoreCase("LineString")) {
					linestr = 0;
				} else if (tag.equalsIgnoreCase("StyleMap")) {
					hasStyle = false;
					SM_id = null;
				} else if (tag.equalsIgnoreCase("IconStyle")) {
					IconStyle = false;
				} else if (tag.equalsIgnoreCase("LineStyle")) {
					LineStyle = false;
				} else if (tag.equalsIgnoreCase("PolyStyle")) {
					PolyStyle = false;
				} else if (tag.equalsIgnoreCase("ExtendedData")) {
					// The closing tag is added only when the table has content.
					if (ExtendedData && placemark && html.length() > 0) {
						html.append("</table>\n");
					}
					ExtendedData = false;
				} else if (tag.equalsIgnoreCase("Placemark")) {
					vname = null;
					vdesc = null;
					vstyleurl = null;
					lastStyle = null;
					placemark = false;
					html = null;
					waymodx = 25;
					waymidx = 0;
				} else if (tag.equalsIgnoreCase("Folder")) {
					// Pops the name of the folder that is closing.
					estructdocs.pop();
					folder = false;
					fold_depth = -1;
				} else if (tag.equalsIgnoreCase("Document")) {
					document = false;
				} else if (tag.equalsIgnoreCase("gx:Track")) {
					// Resets the coordinate index for the next gx:Track.
					linearrig = 0;
					gxtrack = false;
				} else if (tag.equalsIgnoreCase("innerBoundaryIs")) {
					dirty = false;
				} else if (tag.equalsIgnoreCase("outerBoundaryIs")) {
					hidden = false;
				} else if (tag.equalsIgnoreCase("Polygon")) {
					polygon = false;
				}
			}
			eventType = xpp.next();
		}
		// A segment whose first and last points coincide becomes a polygon. For each gx:Track
		// segment, the first non-gx:Track segment with the same point count and the same endpoints
		// is removed as a copy of it.
		ArrayList<Segment> segmentsToClose = new ArrayList<Track.Segment>();
		for (Segment seg : selectedTrack.getSegments()) {
			int n = seg.size();
			if (n>1) {
				GeoPoint first = seg.firstPoint();
				GeoPoint last = seg.lastPoint();
				if (first.longitude == last.longitude && first.latitude == last.latitude) {
					seg.polygon = true;
				}
				if (seg.selected) {
					for (Segment other : selectedTrack.getSegments()) {
						if (other != seg && !other.selected) {
							int m = other.size();
							if (m>1&&m==n) {
								GeoPoint firsti = other.firstPoint();
								GeoPoint lasti = other.lastPoint();
								if (first.longitude == firsti.longitude && first.latitude == firsti.latitude
										&& last.longitude == lasti.longitude && last.latitude == lasti.latitude) {
									segmentsToClose.add(other);
									break;
								}
							}
						}
					}
				}
			}
		}
		selectedTrack.removeSegments(segmentsToClose);
		// Completo las prendas de hipervinculos
		Iterator<Entry<String, String>> it = snor.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, String> e = it.next();
			Style estilo = allStyles.get(e.getValue());
			if (estilo != null)
				allStyles.put(e.getKey(), estilo);
		}
		// Unknown style ids are ignored, and segments with fewer than two points keep their
		// current styling.
		Iterator<Entry<Object,String>> itw = styles.iterator();
		while (itw.hasNext()) {
			Entry<Object,String> e = itw.next();
			Object p = e.getKey();
			Style estilo = allStyles.get(e.getValue());
			if (estilo != null) {
				if (p instanceof Segment) {
					if (((Segment)p).size()>1)
						applyStyleToSegment(estilo, (Segment)p);
				} else {
					applyStyle(path, estilo, (PlacedWaypoint)p, jar);
				}
			}
		}
		// rellenamos el nombre de la ruta o dejamos el que ya tenía
		if (selectedTrack.name == null || selectedTrack.name.length() == 0) {
			// The full path is kept minus the extension, so "/sd/a.kml" becomes "/sd/a".
			if (path != null)
				selectedTrack.name = path.replace(".kml", "").replace(".KML", "");
			else
				selectedTrack.name = "Route";
		}
		// Detectar si el archivo tiene marcas de tiempo y asignarlo como fecha del archivo
		TrackPoint2 firstPoint = selectedTrack.firstTrackPoint();
		// A positive timestamp on the first track point dates the whole track.
		if (firstPoint!=null && firstPoint.time>0) {
			selectedTrack.setDate(new Date(firstPoint.time));
		}
		if (split) return splitLongSegments(selectedTrack);
		return selectedTrack;
	}

	/**
	 * Opens the file when no stream is given and closes the stream in every case, including one
	 * the caller passed in; any Throwable yields null.
	 */
	public Track parseKmlFile(String path, InputStream is, boolean split) {
		Track ret = null;
		try {
			if (is == null)
				is = new FileInputStream(path);
			ret = parseKml(is, path, split, false);

		} catch (Throwable er) {
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {

			}
		}
		return ret;
	}

	public Track parseKmzFile(String path, boolean split) {
		InputStream in = null;
		ZipFile zf = null;
		Track ret = null;
		try {
			zf = new ZipFile(path);
			ZipEntry kmz = null;
			Enumeration<? extends ZipEntry> e = zf.entries();
			while (e.hasMoreElements()) {
				ZipEntry s = e.nextElement();
				if (s.getName().toLowerCase().endsWith(".kml")) {
					kmz = s;
					break;
				}
			}
			if (kmz != null) {
				in = zf.getInputStream(kmz);
				ret = parseKml(in, path, split, true);
			}
		} catch (Throwable er) {
			er.printStackTrace();
		} finally {
			try {
				if (zf != null)
					zf.close();
			} catch (IOException e) {

			}
		}
		return ret;
	}

	/**
	 * A trailing Z tries UTC seconds, then UTC milliseconds, then the zone-less pattern, which
	 * parses the prefix in the default zone and ignores the rest. Without Z it tries offset
	 * seconds, offset milliseconds, then zone-less; the last failure is thrown to the caller.
	 */
	public final Date parseDate(String fecha) throws Exception {
		Date cuando = null;
		if (fecha.endsWith("Z")) {
			try {
				cuando = isoUtcFormat.parse(fecha);
			} catch (Exception err) {
				try {
					cuando = isoUtcMillisFormat.parse(fecha);
				} catch (Exception er) {
					cuando = isoLocalFormat.parse(fecha);
				}
			}
		} else {
			try {
				cuando = isoZoneFormat.parse(fecha);
			} catch (Exception err) {
				try {
					cuando = isoMillisZoneFormat.parse(fecha);
				} catch (Exception er) {
					cuando = isoLocalFormat.parse(fecha);
				}
			}
		}
		return cuando;
	}

	/**
	 * Built by the constructor and shared by every parseDate call on this instance.
	 */
	public final SimpleDateFormat isoZoneFormat;
	public final SimpleDateFormat isoMillisZoneFormat;
	public final SimpleDateFormat isoUtcFormat;
	public final SimpleDateFormat isoUtcMillisFormat;
	public final SimpleDateFormat isoLocalFormat;

	/**
	 * b's values win; a fills any width, colour, href or anchor that b leaves at 0 or null, so a
	 * width of 3 in a and 0 in b gives 3. filled and outlined are true if either style sets them,
	 * and the id is b's.
	 */
	public final Style mergeStyles(Style a, Style b) {
		if (a == null)
			return b;
		else if (b == null) {
			return a;
		} else {
			float width = b.width;
			int lineColor = b.lineColor;
			int fillColor = b.fillColor;
			String iconHref = b.iconHref;
			boolean filled = b.filled;
			boolean outlined = b.outlined;
			Alignment anchor = b.anchor;
			if (a.width != 0 && b.width == 0)
				width = a.width;
			if (a.lineColor != 0 && b.lineColor == 0)
				lineColor = a.lineColor;
			if (a.fillColor != 0 && b.fillColor == 0)
				fillColor = a.fillColor;
			if (a.iconHref != null && b.iconHref == null)
				iconHref = a.iconHref;
			if (a.anchor != null && b.anchor == null)
				anchor = a.anchor;
			filled = a.filled && !b.filled ? true : b.filled;
			outlined = a.outlined && !b.outlined ? true : b.outlined;
			return new Style(b.id, width, lineColor, fillColor, filled, outlined, iconHref, anchor);
		}

	}

	public final void applyStyle(final String base, Style style, PlacedWaypoint p, boolean jar) {
		if (style.iconHref != null) {
			if (style.iconHref.contains("www.vendor.example")) {
				try {
					p.iconId = Integer.parseInt(style.id);
					p.icon = Waypoint3.getCache().findById(p.iconId).getBitmap();
				} catch (Exception er) {
				}
			} else {
				p.iconUrl = style.iconHref;
				p.alignment = style.anchor;
				if (!p.iconUrl.startsWith("http")) {
					if (jar) {
						p.iconUrl = "jar://" + base + "!" + style.iconHref;
					} else if (!style.iconHref.startsWith(File.separator)) {
						try {
							String path = (new File(base)).getParent();
							String iconUrl = path + File.separator + style.iconHref;
							p.iconUrl = iconUrl;
						} catch (Exception er) {
						}

					}
				}
			}
		}
	}

	/**
	 * Escapes text for the ExtendedData table; null passes through.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	/**
	 * Width is scaled by lineWidthFactor. Visible (polygon) segments take filled as locked and
	 * outlined as elevated; other segments fall back to pathWidth when the width is 0. A null
	 * style gives default width and colour.
	 */
	public final void applyStyleToSegment(Style style, Segment s) {
		if (style != null) {
			s.strokeWidth = style.width * Aplicacion.instance.settings.lineWidthFactor;
			s.strokeColor = style.lineColor;
			s.fillColor = style.fillColor;
			if (s.visible) {
				s.locked = style.filled;
				s.elevated = style.outlined;
			} else {
				if (s.strokeWidth == 0) {
					s.strokeWidth = Aplicacion.instance.settings.pathWidth;
				}
			}
		} else {
			s.strokeWidth = Aplicacion.instance.settings.pathWidth;
			s.strokeColor = Aplicacion.instance.settings.colorTrackOld;
		}
	}
}
