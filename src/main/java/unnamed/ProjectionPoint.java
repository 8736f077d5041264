package unnamed;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * A projection's point: x is the easting or longitude, y the northing or latitude.
 */
public class ProjectionPoint extends ProjCoordinate {
    public ProjectionPoint() {
    }

    public ProjectionPoint(double x, double y) {
        super(x, y);
    }
}
