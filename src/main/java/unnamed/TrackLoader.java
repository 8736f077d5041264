/*
 * Builds Track objects from files or URLs in several formats, from coordinates passed in an
 * Android Intent, and as distance-marker tracks derived from an existing track. load picks a
 * stream-based or path-based reader by format, then normalises any result: sorted segments, source
 * path, statistics, optional altitude correction and start coordinates. parseRecords returns only
 * waypoints, and createMarkerTrack reads the distance unit from the shared app settings.
 */
package unnamed;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.InputSource;

public class TrackLoader {

	/**
	 * Create a track with waypoints separated at a given distance interval
	 * 
	 * @return Track
	 */
	public static Track createMarkerTrack(Track in) {
		
		int markerStep = 1;
		Track newTrack = new Track();
		// Miles, feet and yards all space markers by the mile and NM by 1853.184 m; any other
		// label keeps 1000 m.
		double distFactor = 1_000;// metres per user unit (km, mi, NM)
		if (Aplicacion.instance.settings.distanceUnitLabel.equals("mi") || 
				Aplicacion.instance.settings.distanceUnitLabel.equals("ft") || 
				Aplicacion.instance.settings.distanceUnitLabel.equals("yd"))
			distFactor = 1_609.344;
		else if (Aplicacion.instance.settings.distanceUnitLabel.equals("NM"))
			distFactor = 1_853.184;
		
		// Spacing grows with track length: over 100,000 m, markers go every 5 units, and over
		// 1,000,000 m every 10. Example: a 150 km track with km units gives distBetMarkers 5000 m
		// and labels "5", "10", "15".
		if (in.totalDistance > 1_000_000)
			markerStep = 10;
		else if (in.totalDistance > 100_000)
			markerStep = 5;
		
		double distBetMarkers = distFactor * markerStep;
		double nextMarker=distBetMarkers;
		double accu = 0D;
		double dist = 0;
		int count = markerStep;
		// accu carries across segments, so marker distances are cumulative over the whole track,
		// but the gap between one segment's last point and the next segment's first point is not
		// counted.
		for (Track.Segment segment : in.getSegments()) {
			try {
				ArrayList<TrackPoint2> pointList = segment.pointList();
				int size = pointList.size();
				// add is false while the same point pair is revisited, so its distance is not
				// added to accu twice; this lets one long step yield several markers.
				boolean add = true;
				TrackPoint2 start = null;
				if (size > 0) {
					start = pointList.get(0);
				}
				for (int i = 1; i < size; i++) {
					TrackPoint2 stop = pointList.get(i);
					if (add) {
						dist = GeoMath.distance(start.latitude, start.longitude, stop.latitude, stop.longitude);
						accu += dist;
					}	
					if (accu >= nextMarker && dist > 0) {
						// This is the fraction of the step from start to stop where the marker
						// falls, because accu - dist was the total at start. Example: 4800 m
						// before, dist 400 and nextMarker 5000 give (5000 - 5200 + 400) / 400 =
						// 0.5.
						double proportion = (nextMarker - accu + dist) / dist;
						double deltaX = stop.longitude - start.longitude;
						double deltaY = stop.latitude - start.latitude;
						double lon,lat;
						// Interpolation is linear in degrees. The slope branch reduces to
						// start.longitude + proportion * deltaX, and the else branch handles a
						// purely east-west step without dividing by a zero deltaY.
						if (Math.abs(deltaY) > 0) {
							double slope = deltaX / deltaY;
							lat = start.latitude + proportion * deltaY;
							lon = start.longitude + slope * (lat - start.latitude);
						} else {
							lon = start.longitude + proportion * deltaX;
							lat = start.latitude;
						}
						Waypoint3  wp = new Waypoint3(newTrack, 0, 0, lon, lat, 0, null, 0, String.valueOf(count), null);
						newTrack.getWaypoints().add(wp);
						count += markerStep;
						nextMarker += distBetMarkers;
					}
					if (accu < nextMarker || dist == 0) {
						start = stop;
						add = true;
					} else { // accu >= nextMarker: stay on this pair for the next marker
						// Stepping back re-reads the same stop with start unchanged, so the next
						// marker inside this step is tested before moving on.
						i--;
						add = false;
					}
				}
			} finally {
				// unlockRead sits in finally so it runs even if processing the segment throws.
				segment.unlockRead();
			}
		}
		
		return newTrack;
	}
	
	/**
	 * Returns null unless the intent carries a single latitude/longitude pair, a non-empty
	 * targetLat/targetLon list or non-empty targetLatPoints; Double.MAX_VALUE marks an absent
	 * single coordinate.
	 */
	public static Track fromIntent(Intent intent) {
		double[] lats = intent.getDoubleArrayExtra("targetLat");
		double[] lons = intent.getDoubleArrayExtra("targetLon");
		String[] names = intent.getStringArrayExtra("targetName");		
		double[] latsl = intent.getDoubleArrayExtra("targetLatPoints");
		double[] lonsl = intent.getDoubleArrayExtra("targetLonPoints");
		int[] ids = intent.getIntArrayExtra("targetType");
		double lat = intent.getDoubleExtra("latitude", Double.MAX_VALUE); 
		double lon = intent.getDoubleExtra("longitude", Double.MAX_VALUE);
		
		Track trck = null;
		Date fechaActual = null;
		String name;
		if ((lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) ||
				(lats != null && lons != null && lats.length > 0) ||
				(latsl != null && latsl.length > 0)) {
			trck = new Track();
			ArrayList<Waypoint3> arrayW = new ArrayList<>();
			fechaActual=new Date();
			if (lats != null) {
				for (int i = 0; i < lats.length && i < lons.length; i++) {
					if (names != null && names.length > i &&  names[i] !=null)
						name=names[i];
					else name="";
					// Coordinates outside ±90/±180 are dropped silently. A missing name becomes ""
					// and a missing type id becomes 1.
					if (Math.abs(lats[i]) <= 90 && Math.abs(lons[i]) <= 180) {
						Waypoint3 wp = new Waypoint3(trck, 0, 0, lons[i], lats[i], 0,
								fechaActual, ids != null && ids.length > i ? ids[i] : 1, name, "");
						arrayW.add(wp);
					}
				}
			}
			if (latsl != null) {
				for (int i = 0; i < latsl.length && i < lonsl.length; i++) {
					if (Math.abs(latsl[i]) <= 90 && Math.abs(lonsl[i]) <= 180) {
						// Route points go into the last segment and carry the same timestamp as
						// the waypoints.
						trck.getLastSegment().appendPoint(new TrackPoint2(lonsl[i],latsl[i], 0, fechaActual.getTime()), true);
					}
				}
			}
			// The single coordinate becomes an extra waypoint with type 2 and the name "geocache",
			// added after the list waypoints.
			if(lat != Double.MAX_VALUE && lon != Double.MAX_VALUE)
				arrayW.add(new Waypoint3(trck, 0,0,lon,lat,0,fechaActual, 2, "geocache","")); 
			trck.setWaypoints(arrayW);
		}
		return trck;
	}
	/**
	 * If no stream is given, the file at path is opened; a failure to open is ignored and the
	 * reader then receives a null stream. An unrecognised extension yields an empty list.
	 */
	public static ArrayList<Waypoint3> parseRecords(String path, InputStream is, String ext, boolean fromSdCard) {
		if (is == null)
			try {
				is = new FileInputStream(path);
			} catch (Exception e) {}
		ArrayList<Waypoint3> ap;
		switch (ext) {
		case "gpx":
			GpxReader r = new GpxReader();
			ap = r.parseWaypoints(path, is, fromSdCard);
			break;
			case "loc":
			ap = LocWaypointReader.loadWaypoints(path, is, fromSdCard);
			break;
		case "kml":
			ap = KmlParser.loadKml(path, is, fromSdCard);
			break;
			default: ap = new ArrayList<Waypoint3>(0);
		}
		return ap;
	}
	
    public static Track load(String path, String inUrl, String format, boolean storedInAndroidData) {
		Track track = null;
		InputStream inps = null; 
		try {
			if (inUrl == null) { // Is a file
				// The trail-map and registration branches produce a finished track without opening
				// a stream, so the format dispatch below is skipped for them, but the final
				// normalisation still applies.
				if (BuildFlags.trailMapEnabled && TrailMapManager.isTrackPath(path)) track = TrailMapManager.readKmlTrack(path);
				else if (BuildFlags.registrationEnabled && RegistrationManager.isInTracksDir(path)) track = RegistrationManager.readKmlFromKmz(path);
				else inps = new FileInputStream(path);
			} else
				{ // load from URL
				URL u = new URL(inUrl);
				inps = new BufferedInputStream(u.openStream(), 1024);
				}
		} catch (Exception e) {
			// Any failure opening the file or URL leaves both track and inps null, so the method
			// returns null.
			track = null;
		}

		if (inps != null) {

			if (format.equals("gpx")) {
				GpxReader loader = new GpxReader();
				track = loader.parseTrack(path, inps, storedInAndroidData);
				
			} else if (format.equals("kml")) {
				KmlParser2 loader = new KmlParser2();
				track = loader.parseKmlFile(path, inps, storedInAndroidData);
			} else if (format.equals("kmz")&&path!=null) {
				// The KMZ, FIT and shapefile readers work from the path, so the stream opened
				// above is closed and not read.
				try {
					inps.close();
				} catch (IOException e) {
				}
				KmlParser2 loader = new KmlParser2();
				track = loader.parseKmzFile(path, storedInAndroidData);
			} 
			else if (format.equals("loc")) {
				track = new Track();
				ArrayList<Waypoint3> as = LocWaypointReader.loadWaypoints(path, inps, true);
				if (as != null)
					for (Waypoint3 w : as) {
						track.getWaypoints().add(w);
					}
			}
			else if (format.equals("tcx")) {
				try {
					// TCX is parsed with SAX into a RecordedTrack; any parse failure leaves track
					// null.
					ItemXmlHandler handler = new ItemXmlHandler();
					SaxReader reader = new SaxReader(handler, null);
					InputSource is = new InputSource(inps);
					reader.parse(is);
					RecordedTrack rt = handler.getCollector();
					if (rt != null)
						track = rt.toTrackData();
				} catch (Exception e) {
				}		
				} else if (format.equals("fit")) {
					try {
						inps.close();
					} catch (IOException e) {
					}
				   FitReader r= new FitReader();
				   track = r.read(path);
				}
				
				else if (format.equals("txt")) {
						track = new TxtReader().parse(path, inps, storedInAndroidData);
				}
					else if (format.equals("shp")) {
							try {
								inps.close();
							} catch (IOException e) {
							}
							try {
								track = ShapefileLoader.loadShapefile(path);
							} catch (Exception e) {
							}
				}
				
			}
		
			
			// Segments are sorted before the statistics are recomputed and before the first point
			// is read for the start coordinates.
			if (track != null) {
				track.sortSegments();
				// The track's sourcePath holds the source path.
				track.sourcePath = path;
				track.recomputeStats(true, false);
				if (Aplicacion.instance.settings.correctAltitudes)
					AltitudeCalculator.correctAltitudes(track);
				// remember the coordinates of the first point
				GeoPoint firstPoint = track.firstTrackPoint();
				if (firstPoint != null) {
					track.startLongitude = firstPoint.longitude;
					track.startLatitude = firstPoint.latitude;
				}
			}
		
		return track;
	}
}
