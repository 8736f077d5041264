/*
 * Parses an OziExplorer map calibration text file into a MapTileMatcher, reading fixed header
 * lines in order and then scanning the rest for tagged lines. Point and MMPXY/MMPLL lines become
 * Waypoint2 lists whose pixels are scaled by an optional MSF factor and whose coordinates are
 * offset by an optional auto shift. Both lists are then reordered so points at extreme pixel
 * positions lead, and the projection index chooses between applyGridLetters and reprojectPoints.
 * The reader is closed on every exit.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

public class OziMapReader {
	
	/**
	 * Twenty-five letters with i omitted, laid out as a 5 by 5 grid row by row for
	 * applyGridLetters.
	 */
	public static final String[] gridLetters = {"a","b","c","d","e","f","g","h","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};

	public static MapTileMatcher readMap(File map_file) throws Exception {
		MapTileMatcher q = new MapTileMatcher();
		
		BufferedReader reader = new BufferedReader(new FileReader(map_file));
		try {
		// Header lines are positional: title, image name, a skipped line, the datum line, a line
		// that may be MSF, two skipped lines, then the projection-name line.
		String header = reader.readLine().trim();
		
		if (!header.contains("OziExplorer Map Data File")) {
			reader.close();
			throw new Exception(Aplicacion.instance.getString(R.string.no_ozf2));
		}
		
		
		// Characters unusable in file names become spaces and image extensions are dropped, since
		// the title is also tried as an image file name below.
		q.description = reader.readLine().trim();
		q.description = q.description.replaceAll("<", " ");
		q.description = q.description.replaceAll(">", " ");
		q.description = q.description.replaceAll("\"", " ");
		q.description = q.description.replaceAll("'", " ");
		q.description = q.description.replaceAll(":", " ");
		q.description = q.description.replaceAll("\\?", " ");
		q.description = q.description.replaceAll("/", " ");
		q.description = q.description.replaceAll("\\|", " ");
		q.description = q.description.replaceAll("\\*", " ");
		q.description = q.description.replaceAll("\\\\", " ");
		q.description = q.description.replaceAll(".png", "");
		q.description = q.description.replaceAll(".bmp", "");	
		q.description = q.description.replaceAll(".jpg", "");	
		q.description = q.description.replaceAll(".ozf2", "");	
		
		// Resolved against the map file's directory; if that file is missing, the cleaned title
		// plus .ozf2 in the same directory is tried before failing.
		q.imageUrl = map_file.getParent() + File.separator + reader.readLine().trim();
		if (!new File(q.imageUrl).exists()) {
			// image not found: try the map title with an .ozf2 extension
			File img_file = new File(map_file.getParent(), q.description + ".ozf2");
			if (img_file.exists()) 
				q.imageUrl = img_file.getAbsolutePath();
			else {
				reader.close();
				throw new Exception(Aplicacion.instance.getString(R.string.no_img_ozf2));
			}
		}
		
		double shiftLng = 0;
		double shiftLat = 0;
		String line;
		String[] lines;
		
		reader.readLine();
		line = reader.readLine();
		lines = line.split(",");
		
		// An auto shift datum becomes WGS 84, and fields 2 and 3 are arc seconds, so 36 becomes
		// 0.01 degrees. Field 2 is added to latitudes and field 3 to longitudes.
		if (lines[0].toLowerCase().trim().startsWith("auto shift")){			
			lines[0] = "WGS 84";
			shiftLng = Double.parseDouble(lines[2].trim())/3600D;
			shiftLat = Double.parseDouble(lines[3].trim())/3600D;
		}

		
		q.overlay = DatumRegistry.resolveDatum(lines[0],1);

		// This line is consumed whether or not it is MSF; with MSF,2 every pixel value is
		// multiplied by 0.5, while a bad or non-positive factor keeps 1.
		line = reader.readLine();
		float factorX=1; // default values
		if ((line != null)&&(line.startsWith("MSF"))){
			String[] lineas = line.split(",");
			if (lineas.length==2){
				try{
					float factor = (float) Double.parseDouble(lineas[1].trim());
					if (factor>0) factorX = 1/factor;
				} catch (Exception e){}
			}
		}
		
		reader.readLine();
		reader.readLine();
		String datum = reader.readLine();
		lines = datum.split(",");
		datum = lines[1].trim();
		
		while ((line = reader.readLine()) != null){
			if (line.startsWith("Point")){ // calibration point
				Waypoint2 s = new Waypoint2();

				lines = line.split(",");
				// Fields 6 to 11 are latitude degrees, minutes and N/S, then longitude degrees,
				// minutes and E/W, so 45, 30.0, S gives -45.5. Any parse error or missing field
				// drops the point silently.
				try {
					s.pixelX = Integer.parseInt(lines[2].trim()) * factorX;
					s.pixelY = Integer.parseInt(lines[3].trim()) * factorX;
					if (lines[6].trim().length() > 0) {
						s.lat = shiftLng + Double.parseDouble(lines[6].trim()) + Double.parseDouble(lines[7].trim()) / 60D;
						s.lon = Double.parseDouble(lines[9].trim()) + shiftLat + Double.parseDouble(lines[10].trim()) / 60D;
						if (lines[8].trim().equalsIgnoreCase("N"))
							s.flag = true;
						else
							s.lat = -s.lat;
						if (!lines[11].trim().equalsIgnoreCase("E"))
							s.lon = -s.lon;
					}
					// When projected values exist, flag becomes true unless field 16 is S,
					// replacing the value set from latitude.
					if (lines[14].trim().length() > 0) {
						s.projX = Double.parseDouble(lines[14].trim());
						s.projY = Double.parseDouble(lines[15].trim());
						s.zone = lines[13].trim();
						s.flag = !(lines.length > 16 && lines[16].trim().equalsIgnoreCase("S"));
					}

					q.points.add(s);
				} catch (Exception e){}
				
			} else if (line.startsWith("MMPXY")){ // pixel position, numbered by order of appearance
				// The waypoint is appended before parsing, and parse errors here are not caught,
				// so they end readMap.
				Waypoint2 rps = new Waypoint2();
				q.routePoints.add(rps);
				lines = line.split(",");
				int x = Integer.parseInt(lines[2].trim());
				int y = Integer.parseInt(lines[3].trim());
				rps.pixelX = x * factorX;
				rps.pixelY = y * factorX;
			} else if (line.startsWith("MMPLL")){ // geographic coordinates of the MMPXY entry with the same number
				lines = line.split(",");
				// MMPLL numbers are 1-based indices into the MMPXY entries in file order; numbers
				// past the collected entries are ignored.
				int nr = Integer.parseInt(lines[1].trim()) - 1; 
				if (q.routePoints.size()>nr) {
					Waypoint2 rps = q.routePoints.get(nr);
					rps.lon = Double.parseDouble(lines[2].trim()) + shiftLat;
					rps.lat = Double.parseDouble(lines[3].trim()) + shiftLng;
				}
			} else if (line.startsWith("Projection Setup")) {
				q.title = line;
				// Only Point lines read before this line feed the rebuilt title.
				q.zoomLevel = ProjectionUtil.findProjectionIndex(datum, line,1);
				q.title = ProjectionUtil.formatCoordinates(q.zoomLevel, q.title, q.points, 1);
			} else
				if (line.startsWith("IWH")){
					lines = line.split(",");
					q.offsetX = Integer.parseInt(lines[3].trim()) * factorX;
					q.offsetY = Integer.parseInt(lines[2].trim()) * factorX;
				}
		}
		// Sorting comes first because the grid-letter check and the reprojection key off the point
		// in slot 0; extraPoints shares the points list, so it shows the reprojected values.
		sortCorners(q.points);
		sortCorners(q.routePoints);
		if (q.zoomLevel==6) applyGridLetters(q);
		if (q.zoomLevel==2){
			q.extraPoints = q.points;
			reprojectPoints(q);
		}
		} finally {
		reader.close();
		}
		
		return q;
	}
	
	/**
	 * Needs projected values and a one-letter zone on the first point. Letter index n adds
	 * 100000*(n%5) to x and 100000*(4-n/5) to y: h, with n=7, adds 200000 and 300000, and an
	 * unlisted letter gives n=25, adding 0 and -100000.
	 */
	public static void applyGridLetters(MapTileMatcher q){ // add the 100 km square offset given by a single grid letter
		if (!Double.isNaN(q.points.get(0).projX) && q.points.get(0).zone.length() == 1) {
			for (int i = 0; i < q.points.size(); i++) {
				Waypoint2 s = q.points.get(i);
				String l = s.zone.trim().toLowerCase();
				int n = 0;
				while ((n<25)&&(l.compareToIgnoreCase(gridLetters[n])!=0)) n++;
				s = q.points.get(i);
				s.projX += 100000 * (n%5);
				s.projY += 100000 * (4 - n / 5);
			}
		}
	}

	/**
	 * Needs projected values and a numeric zone on the first point, otherwise it returns with
	 * nothing changed. Each point in another zone is unprojected in its own zone and projected
	 * again in the first point's zone, keeping the hemisphere.
	 */
	public static void reprojectPoints(MapTileMatcher tmap) {
		if (!Double.isNaN(tmap.points.get(0).projX)) {
			int out_zone = 0;
			try {
				out_zone = Integer.parseInt(tmap.points.get(0).zone);
			} catch (Exception e) {
				return;
			}
			GeoPosition outpr = (GeoPosition) ProjectionUtil.buildProjection(tmap);
			double[] xy1 = {0, 0};
			double[] xy2 = {0, 0};
			// bring every point into the zone of the first one
			for (int i = 0; i < tmap.points.size(); i++) {
				Waypoint2 s = tmap.points.get(i);
					int ozone = Integer.parseInt(s.zone);
					if (ozone != out_zone) {
						outpr.setZone(outpr.isNorth(), ozone);
						outpr.unproject(s.projX, s.projY, xy1);
						outpr.setZone(outpr.isNorth(), out_zone);
						outpr.project(xy1[0], xy1[1], xy2);
						s.projX = xy2[0];
						s.projY = xy2[1];
					}
			}
		}
	}
	
	/**
	 * Fills slots 0, 1 and 2 with the smallest pixel x+y, then the largest x+y from slot 1 on,
	 * then the largest x-y from slot 2 on, counting only points with projected or geographic
	 * values. Pixels (0,0), (100,0), (0,100), (100,100) start as (0,0), (100,100), (100,0). Lists
	 * with fewer than four entries are left untouched.
	 */
	public static void sortCorners(ArrayList<Waypoint2> ways) {
		if (ways == null || ways.size()<4) return;
		// only points with coordinates are moved into the first three slots
		float x, y;
		// slot 0: smallest x+y
		x = Double.isNaN(ways.get(0).projX)&&Double.isNaN(ways.get(0).lon)?Integer.MAX_VALUE:(ways.get(0).pixelX + ways.get(0).pixelY);
		for (int j = 1; j < ways.size(); j++) {
			float xj = ways.get(j).pixelX + ways.get(j).pixelY;
			if ((xj < x) && (!Double.isNaN(ways.get(j).projX) || !Double.isNaN(ways.get(j).lon))) {
				x = xj;
				Waypoint2 temp = ways.get(0);
				ways.set(0, ways.get(j));
				ways.set(j, temp);
			}
		}

		// slot 1: largest x+y
		y = Double.isNaN(ways.get(1).projX)&&Double.isNaN(ways.get(1).lon)?Integer.MIN_VALUE:(ways.get(1).pixelX + ways.get(1).pixelY);
		for (int j = 2; j < ways.size(); j++) {
			float xj = ways.get(j).pixelX + ways.get(j).pixelY;
			if ((xj > y) && j != 1 && (!Double.isNaN(ways.get(j).projX) || !Double.isNaN(ways.get(j).lon))) {
				y = xj;
				Waypoint2 temp = ways.get(1);
				ways.set(1, ways.get(j));
				ways.set(j, temp);
			}
		}
		// slot 2: largest x-y
		y = Double.isNaN(ways.get(2).projX)&&Double.isNaN(ways.get(2).lon)?Integer.MIN_VALUE:(ways.get(2).pixelX - ways.get(2).pixelY);
		for (int j = 3; j < ways.size(); j++) {
			float xj = ways.get(j).pixelX - ways.get(j).pixelY;
			if ((xj > y) && (!Double.isNaN(ways.get(j).projX) || !Double.isNaN(ways.get(j).lon))) {
				y = xj;
				Waypoint2 temp = ways.get(2);
				ways.set(2, ways.get(j));
				ways.set(j, temp);
			}
		}
	}
}
