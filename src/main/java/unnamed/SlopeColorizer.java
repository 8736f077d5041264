package unnamed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class SlopeColorizer {

	/**
	 * Distance after which a coloured piece is closed. The last point of a segment always closes a
	 * piece.
	 */
	public static double maxDistance = 80;

	/**
	 * Flat is green. Uphill fades toward red and downhill toward blue, reaching full colour at ±25
	 * or beyond. Example: slope 10 gives green 153, i.e. 0xffff9900.
	 */
	public static int colorForValue(double slope) {
		int c1 = 0xff00ff00; // green

		if (slope > 0) {
			c1 = (int) ((25D - slope) * 255D / 25D);
			c1 = c1 << 8;
			c1 = c1 < 0 ? 0 : c1;
			c1 |= 0xffff0000;
		} else if (slope < 0) {
			c1 = (int) ((slope + 25D) * 255D / 25D);
			c1 = c1 << 8;
			c1 = c1 < 0 ? 0 : c1;
			c1 |= 0xff0000ff;
		} else
			c1 = 0xff00ff00;
		return c1;
	}

	public static class Polyline {
		public int originX;
		public int originY;
		public Path path;
		public int color;
	}

	public static class PathSet {
		public List<Polyline> paths;
		public int[] indices;
		public double[][] xs;
		public double[][] ys;
	}

	/**
	 * Builds one Polyline per piece of about maxDistance. Each path is drawn relative to its first
	 * point's pixel (originX/originY). Consecutive pieces share their boundary point.
	 */
	public static PathSet buildPaths(Track t, Projection2 proj) {
		PathSet paths = new PathSet();
		paths.paths = new ArrayList<SlopeColorizer.Polyline>();
		int[] location = {0,0};
		int prevIdx = 0;
		TrackPoint2 tpPrev = null;

		// Elevation data
		double distance = 0D;
		float[][] slopes = AltitudeCalculator.elevationsOf(t);

		// Track data
		ArrayList<double[]> lons = new ArrayList<double[]>();
		ArrayList<double[]> lats = new ArrayList<double[]>();
		ArrayList<Integer> cols = new ArrayList<Integer>();
		
		ArrayList<Track.Segment> segments = t.getSegments();

		for (int s = 0; s < segments.size(); s++) {
			Track.Segment seg = segments.get(s);
			prevIdx = 0;
			try{
			ArrayList<TrackPoint2> tp = seg.pointList();
			int nt = tp.size();
			Polyline path = new Polyline();
			path.path = new Path();
			if (nt > 0) {
				tpPrev = tp.get(0);
				proj.metersToPixels(tpPrev.latitude, tpPrev.longitude, location);
				path.path.moveTo(0, 0);
				path.originX = location[0];
				path.originY = location[1];
			}
			int lastPointIdx = nt - 1;
			for (int i = 1; i < nt; i++) {
				TrackPoint2 tp2 = tp.get(i);
				proj.metersToPixels(tp2.latitude, tp2.longitude, location);
				path.path.lineTo(location[0] - path.originX, location[1] - path.originY);
				distance += GeoMath.distance(tpPrev.latitude, tpPrev.longitude, tp2.latitude, tp2.longitude);
				tpPrev = tp2;
				if ((distance >= maxDistance) || (i == lastPointIdx)) {
					float[] s1 = slopes[s];
					float diffheight = s1[i] - s1[prevIdx];
					int size = i - prevIdx + 1;
					double[] xp = new double[size];
					double[] yp = new double[size];
					for (int j = 0; j < size; j++) {
						TrackPoint2 tp3 = tp.get(j + prevIdx);
						xp[j] = tp3.longitude;
						yp[j] = tp3.latitude;
					}
					lons.add(xp);
					lats.add(yp);

					// Slope is rise*100/run, e.g. 8 over 80 gives 10. It is truncated to int
					// before colouring.
					double slope = diffheight * 100D / distance;
					path.color = colorForValue((int) slope);
					cols.add(path.color);

					paths.paths.add(path);
					if (i < lastPointIdx) {
						path = new Polyline();
						path.path = new Path();
						path.path.moveTo(0, 0);
						path.originX = location[0];
						path.originY = location[1];
					}
					distance = 0;
					prevIdx = i;
				}
			}
			}finally{
				// The segment's read lock is released even if projecting or drawing throws.
				seg.unlockRead();
			}

		}
		// xs, ys and indices stay parallel: entry k holds the coordinates and colour of piece k.
		paths.xs = new double[lons.size()][];
		paths.ys = new double[lats.size()][];
		paths.indices = new int[lons.size()];
		paths.xs = lons.toArray(paths.xs);
		paths.ys = lats.toArray(paths.ys);
		for (int i = 0; i < paths.indices.length; i++) {
			paths.indices[i] = cols.get(i);
		}
		return paths;
	}

	/**
	 * Rebuilds the pixel paths for another projection from stored coordinates without recomputing
	 * slopes. The arrays are shared with set0.
	 */
	public static PathSet projectPaths(PathSet set0, Projection2 proj) {
		PathSet set = new PathSet();
		set.xs = set0.xs;
		set.ys = set0.ys;
		set.indices = set0.indices;
		set.paths = new ArrayList<SlopeColorizer.Polyline>();

		int[] location = {0,0};
		int pi = 0;
		for (int i = 0; i < set0.indices.length; i++) {
			Polyline path = new Polyline();
			set.paths.add(path);
			path.path = new Path();
			path.color = set0.indices[i];

			int nt = set0.xs[i].length;
			if (nt > 0) {
				pi = 0;
				proj.metersToPixels(set0.ys[i][pi], set0.xs[i][pi], location);
				path.path.moveTo(0, 0);
				path.originX = location[0];
				path.originY = location[1];
			}
			for (int j = 1; j < nt; j++) {
				proj.metersToPixels(set0.ys[i][j], set0.xs[i][j], location);
				path.path.lineTo(location[0] - path.originX, location[1] - path.originY);
			}
		}
		return set;
	}

}
