package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The area a track or route encloses when its points are joined back to the start, and the
 * length of that outline. The points are laid on a plane around their mean latitude
 * (equirectangular), which is close enough for the areas a walk or a ride encloses.
 */
public class AreaCalculator {

    private static final double EARTH_RADIUS = 6371008.8;

    public static String describe(Track track) {
        List<TrackPoint2> points = new ArrayList<>();
        for (Track.Segment segment : track.getSegments()) {
            points.addAll(segment.points);
        }
        double area = area(points);
        double perimeter = 0;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint2 a = points.get(i);
            TrackPoint2 b = points.get((i + 1) % points.size());
            perimeter += GeoMath.distance(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        return Aplicacion.instance.getString(R.string.area_text, area / 10000.0, TimeFormat.formatDistance(perimeter));
    }

    /** Square metres; 0 for fewer than three points. */
    static double area(List<TrackPoint2> points) {
        if (points.size() < 3) return 0;
        double meanLat = 0;
        for (TrackPoint2 p : points) meanLat += p.latitude;
        double cosLat = Math.cos(Math.toRadians(meanLat / points.size()));
        double twice = 0;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint2 a = points.get(i);
            TrackPoint2 b = points.get((i + 1) % points.size());
            double ax = Math.toRadians(a.longitude) * cosLat, ay = Math.toRadians(a.latitude);
            double bx = Math.toRadians(b.longitude) * cosLat, by = Math.toRadians(b.latitude);
            twice += ax * by - bx * ay;
        }
        return Math.abs(twice) / 2 * EARTH_RADIUS * EARTH_RADIUS;
    }
}
