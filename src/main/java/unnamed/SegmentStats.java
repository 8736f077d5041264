package unnamed;

import java.util.ArrayList;

/**
 * Statistics of one track segment, from its points.
 */
public final class SegmentStats {

    /** Below this speed (m/s) between two points the time counts as paused. */
    public static final double PAUSE_SPEED = 0.3d;
    /** Elevation changes are summed once they pass this many metres (when filtering). */
    public static final double CLIMB_THRESHOLD = 5d;

    private SegmentStats() {
    }

    /**
     * Slots: 0 distance (m), 1 average moving speed (m/s), 2 elevation gain (m), 3 elevation
     * loss (m), 4 maximum and 5 minimum elevation, 6 time climbing and 7 time descending (ms),
     * 8 moving time (ms), 9 number of points, 10 maximum speed (m/s), 11 paused time (ms).
     * With filterElevation, gain and loss grow only once the elevation has moved CLIMB_THRESHOLD
     * away from the last counted level, which keeps GPS noise out of the sums; exactElevation
     * (elevations already corrected) lowers that threshold to one metre.
     */
    public static double[] computeStats(Track.Segment segment, boolean filterElevation, boolean exactElevation) {
        double[] r = new double[12];
        r[4] = -Double.MAX_VALUE;
        r[5] = Double.MAX_VALUE;
        double threshold = filterElevation ? (exactElevation ? 1d : CLIMB_THRESHOLD) : 0d;
        ArrayList<TrackPoint2> points = segment.pointList();
        try {
            r[9] = points.size();
            TrackPoint2 prev = null;
            double level = 0;
            for (TrackPoint2 p : points) {
                if (p.elevation > r[4]) r[4] = p.elevation;
                if (p.elevation < r[5]) r[5] = p.elevation;
                if (prev == null) {
                    level = p.elevation;
                    prev = p;
                    continue;
                }
                double d = GeoMath.distance(prev.latitude, prev.longitude, p.latitude, p.longitude);
                long dt = p.time - prev.time;
                r[0] += d;
                if (dt > 0) {
                    double speed = d * 1000d / dt;
                    if (speed < PAUSE_SPEED) {
                        r[11] += dt;
                    } else {
                        r[8] += dt;
                        if (speed > r[10]) r[10] = speed;
                        if (p.elevation > prev.elevation) r[6] += dt;
                        else if (p.elevation < prev.elevation) r[7] += dt;
                    }
                }
                double change = p.elevation - level;
                if (change > threshold || (threshold == 0 && change > 0)) {
                    r[2] += change;
                    level = p.elevation;
                } else if (-change > threshold || (threshold == 0 && change < 0)) {
                    r[3] -= change;
                    level = p.elevation;
                }
                prev = p;
            }
        } finally {
            segment.unlockRead();
        }
        if (r[9] == 0) {
            r[4] = 0;
            r[5] = 0;
        }
        r[1] = r[8] > 0 ? r[0] * 1000d / r[8] : 0;
        return r;
    }

    /**
     * The segment cut every splitLength metres. Each row: 0 distance (m), 1 distance from the
     * segment start at the end of the split (m), 2 time (ms), 3 maximum speed (m/s), 4 elevation
     * gain and 5 elevation loss (m). The last row holds what is left.
     */
    public static ArrayList<double[]> computeSplits(Track.Segment segment, double splitLength) {
        ArrayList<double[]> splits = new ArrayList<>();
        ArrayList<TrackPoint2> points = segment.pointList();
        try {
            if (points.size() < 2 || splitLength <= 0) return splits;
            double[] row = new double[6];
            double total = 0;
            TrackPoint2 prev = points.get(0);
            for (int i = 1; i < points.size(); i++) {
                TrackPoint2 p = points.get(i);
                double d = GeoMath.distance(prev.latitude, prev.longitude, p.latitude, p.longitude);
                long dt = p.time - prev.time;
                row[0] += d;
                total += d;
                row[2] += dt;
                if (dt > 0 && d * 1000d / dt > row[3]) row[3] = d * 1000d / dt;
                double change = p.elevation - prev.elevation;
                if (change > 0) row[4] += change;
                else row[5] -= change;
                if (row[0] >= splitLength) {
                    row[1] = total;
                    splits.add(row);
                    row = new double[6];
                }
                prev = p;
            }
            if (row[0] > 0) {
                row[1] = total;
                splits.add(row);
            }
        } finally {
            segment.unlockRead();
        }
        return splits;
    }
}
