package unnamed;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.Projection;

import java.util.Locale;

/**
 * A map grid computed by a proj4j projection given by PROJ4 parameters, on the coordinates of
 * the map's own datum (no datum shift).
 */
public class Proj4Grid extends GridDefinition {
    public final Projection projection;

    public Proj4Grid(String proj4) {
        projection = new CRSFactory().createFromParameters("grid", proj4).getProjection();
    }

    /** The PROJ4 ellipsoid parameters of an ellipsoid. */
    public static String ellipsoid(Ellipsoid2 e) {
        return String.format(Locale.US, " +a=%.4f +rf=%.9f", e.getSemiMajorAxis(), 1.0 / e.getFlattening());
    }

    @Override
    public double[] project(double lat, double lon, double[] out) {
        if (out == null) out = new double[2];
        ProjCoordinate p = projection.project(new ProjCoordinate(lon, lat), new ProjCoordinate());
        out[0] = p.x;
        out[1] = p.y;
        return out;
    }

    @Override
    public double[] unproject(double x, double y, double[] out) {
        if (out == null) out = new double[2];
        ProjCoordinate p = projection.inverseProject(new ProjCoordinate(x, y), new ProjCoordinate());
        out[0] = p.y;
        out[1] = p.x;
        return out;
    }
}
