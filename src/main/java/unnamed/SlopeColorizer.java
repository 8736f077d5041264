/*
 * Colours a track by slope. buildPaths walks each segment, cuts it into pieces of at least
 * maxDistance accumulated distance or the segment's tail, and gives each piece a pixel Path
 * relative to its first point and a colour from the elevation change over that distance. The piece
 * coordinates and colours are kept in a PathSet, so projectPaths can redraw them for another
 * projection without the track.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class SlopeColorizer {

	/**
	 * Distance at which buildPaths closes a piece; it is static and mutable, so all callers share
	 * it.
	 */
	public static double maxDistance = 80;

	/**
	 * Positive slopes mix full red with green that fades to zero at 25, negative slopes mix full
	 * blue with green that fades at -25, and zero is pure green. Slope 5 gives green 204, so
	 * 0xffffcc00, and values past 25 or -25 clamp to no green.
	 */
	public static int colorForValue(double slope) {
		int color = 0xff00ff00; // green

		if (slope > 0) {
			color = (int) ((25D - slope) * 255D / 25D);
			color = color << 8;
			color = color < 0 ? 0 : color;
			color |= 0xffff0000;
		} else if (slope < 0) {
			color = (int) ((slope + 25D) * 255D / 25D);
			color = color << 8;
			color = color < 0 ? 0 : color;
			color |= 0xff0000ff;
		} else
			color = 0xff00ff00;
		return color;
	}

	public static class Polyline {
		public int originX;
		public int originY;
		public Path path;
		public int color;
	}

	public static class PathSet {
		public List<Polyline> paths;
		/**
		 * indices holds one colour per piece, aligned with xs (longitudes) and ys (latitudes).
		 */
		public int[] indices;
		public double[][] xs;
		public double[][] ys;
	}

	public static PathSet buildPaths(Track track, Projection2 proj) {
		PathSet paths = new PathSet();
		paths.paths = new ArrayList<SlopeColorizer.Polyline>();
		int[] location = {0,0};
		int prevIdx = 0;
		TrackPoint2 tpPrev = null;

		// Elevation data
		double distance = 0D;
		// Elevations are indexed by segment and point, so they must line up with each segment's
		// point list.
		float[][] elevations = AltitudeCalculator.elevationsOf(track);

		// Track data
		ArrayList<double[]> lons = new ArrayList<double[]>();
		ArrayList<double[]> lats = new ArrayList<double[]>();
		ArrayList<Integer> cols = new ArrayList<Integer>();
		
		ArrayList<Track.Segment> segments = track.getSegments();

		for (int s = 0; s < segments.size(); s++) {
			Track.Segment seg = segments.get(s);
			prevIdx = 0;
			try{
			ArrayList<TrackPoint2> points = seg.pointList();
			int nt = points.size();
			Polyline path = new Polyline();
			path.path = new Path();
			// Empty segments add no piece, and single-point segments never enter the loop, so they
			// add none either.
			if (nt > 0) {
				tpPrev = points.get(0);
				proj.metersToPixels(tpPrev.latitude, tpPrev.longitude, location);
				path.path.moveTo(0, 0);
				path.originX = location[0];
				path.originY = location[1];
			}
			int lastPointIdx = nt - 1;
			for (int i = 1; i < nt; i++) {
				TrackPoint2 point = points.get(i);
				proj.metersToPixels(point.latitude, point.longitude, location);
				path.path.lineTo(location[0] - path.originX, location[1] - path.originY);
				distance += GeoMath.distance(tpPrev.latitude, tpPrev.longitude, point.latitude, point.longitude);
				tpPrev = point;
				// A piece closes once the accumulated distance reaches maxDistance or at the
				// segment's last point, so each segment with two or more points is fully covered.
				if ((distance >= maxDistance) || (i == lastPointIdx)) {
					float[] segmentElevations = elevations[s];
					float diffheight = segmentElevations[i] - segmentElevations[prevIdx];
					// Stored coordinates include both end points, so neighbouring pieces share one
					// point.
					int size = i - prevIdx + 1;
					double[] xp = new double[size];
					double[] yp = new double[size];
					for (int j = 0; j < size; j++) {
						TrackPoint2 piecePoint = points.get(j + prevIdx);
						xp[j] = piecePoint.longitude;
						yp[j] = piecePoint.latitude;
					}
					lons.add(xp);
					lats.add(yp);

					// The slope is a percent grade, truncated to int before colouring: a rise of 4
					// over a distance of 80 gives 5.
					double slope = diffheight * 100D / distance;
					path.color = colorForValue((int) slope);
					cols.add(path.color);

					paths.paths.add(path);
					// The next piece starts at the current point, so pieces join without gaps.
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
				// unlockRead runs even if a step above throws.
				seg.unlockRead();
			}

		}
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
	 * slopes. The arrays are shared with source.
	 */
	public static PathSet projectPaths(PathSet source, Projection2 proj) {
		PathSet set = new PathSet();
		set.xs = source.xs;
		set.ys = source.ys;
		set.indices = source.indices;
		set.paths = new ArrayList<SlopeColorizer.Polyline>();

		int[] location = {0,0};
		int pi = 0;
		// One Polyline per stored piece, with its origin at the piece's first point and later
		// points drawn as pixel offsets from it.
		for (int i = 0; i < source.indices.length; i++) {
			Polyline path = new Polyline();
			set.paths.add(path);
			path.path = new Path();
			path.color = source.indices[i];

			int nt = source.xs[i].length;
			if (nt > 0) {
				pi = 0;
				proj.metersToPixels(source.ys[i][pi], source.xs[i][pi], location);
				path.path.moveTo(0, 0);
				path.originX = location[0];
				path.originY = location[1];
			}
			for (int j = 1; j < nt; j++) {
				proj.metersToPixels(source.ys[i][j], source.xs[i][j], location);
				path.path.lineTo(location[0] - path.originX, location[1] - path.originY);
			}
		}
		return set;
	}

}
