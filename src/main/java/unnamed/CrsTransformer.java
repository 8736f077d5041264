/*
 * Wraps a proj4j coordinate reference system and its projection to move points between geographic
 * degrees and projected easting/northing. project and unproject go through the projection's radian
 * methods, shifting longitude by the prime meridian on the way in and undoing the shift on the way
 * out, while projectPoint hands degrees to the projection's project. The swapped methods instead
 * use proj4j coordinate transforms between the CRS's geographic system and WGS84, created on first
 * use and kept in public fields. Either constructor fixes crs and projection for the life of the
 * object.
 */
package unnamed;

import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.proj.Projection;

/**
 * Transforms between geographic coordinates and the projected coordinates of a CRS.
 */
public class CrsTransformer extends GridDefinition {
    public final CoordinateReferenceSystem crs;
    /**
     * Taken from the CRS at construction; projectPoint, project and unproject call it, and the
     * swapped methods do not.
     */
    public final Projection projection;

    public CrsTransformer(CoordinateReferenceSystem crs) {
        this.crs = crs;
        projection = crs.getProjection();
    }

    /**
     * Builds the input with longitude as x and latitude as y, passing the degree values
     * unconverted, whereas project converts to radians and applies the prime meridian first. A
     * null dest gets a new PlanePoint.
     */
    @Override
    public PlanePoint projectPoint(GeoPoint2 p, PlanePoint dest) {
        ProjectionPoint latlong = new ProjectionPoint(p.getLongitude(), p.getLatitude());
        ProjectionPoint dst = new ProjectionPoint();
        projection.project(latlong,dst);
        if (dest == null) {
            dest = new PlanePoint();
        }
        dest.set(dst.x, dst.y);
        return dest;
    }

    /**
     * Returns [x, y], that is easting then northing, which is the reverse of the (lat, lon)
     * argument order.
     */
    @Override
    public double[] project(double lat, double lon, double[] dst) {
        // A null dst gets a fresh two-element array; otherwise the caller's array is overwritten
        // and returned.
        if (dst == null) {
            dst = new double[2];
        }
        // The CRS's prime meridian (+pm) is taken off the longitude, as proj4j's coordinate transform does.
        ProjectionPoint latlong = new ProjectionPoint(Math.toRadians(lon), Math.toRadians(lat));
        ProjectionPoint p = new ProjectionPoint();
        // Shifts latlong in place before projecting, so the projection sees longitude relative to
        // the CRS's prime meridian; unproject calls toGreenwich after its inverse step to undo
        // this.
        projection.getPrimeMeridian().fromGreenwich(latlong);
        projection.projectRadians(latlong, p);
        dst[0] = p.x;
        dst[1] = p.y;
        return dst;
    }

    /**
     * Mirrors project in reverse order: the inverse projection runs in radians first, then
     * toGreenwich restores the Greenwich-based longitude.
     */
    @Override
    public double[] unproject(double E, double N, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        ProjectionPoint xy = new ProjectionPoint(E,N);
        ProjectionPoint p = new ProjectionPoint();
        projection.inverseProjectRadians(xy,p);
        projection.getPrimeMeridian().toGreenwich(p);
        // Writes latitude (y) first and longitude (x) second, so the output lines up with
        // project's (lat, lon) arguments.
        dst[0] = Math.toDegrees(p.y);
        dst[1] = Math.toDegrees(p.x);
        return dst;
    }

    /**
     * Built on first use by the swapped methods and reused after that: between the CRS's own
     * geographic coordinates and WGS84.
     */
    public static final CoordinateReferenceSystem WGS84 = new CRSFactory().createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
    /**
     * Public and mutable: the swapped methods reuse whatever transform is assigned here, and
     * setting one back to null makes the next call rebuild it.
     */
    public CoordinateTransform forwardOp, inverseOp;
    /**
     * Goes from the CRS's geographic system to WGS84; the input is built as (lon, lat), and the
     * result comes back swapped as [y, x], latitude first.
     */
    public double[] forwardSwapped(double lat, double lon, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        if (forwardOp == null) {
            forwardOp = new BasicCoordinateTransform(crs.createGeographic(), WGS84);
        }
        ProjectionPoint latlong = new ProjectionPoint(lon, lat);
        ProjectionPoint p = new ProjectionPoint(lon,lat);
        forwardOp.transform(latlong, p);
        dst[0] = p.y;
        dst[1] = p.x;
        return dst;
    }


    /**
     * Goes from WGS84 to the CRS's geographic system; the point is built with E as x and N as y,
     * and the result is returned y first, matching the N, E argument order.
     */
    public double[] inverseSwapped(double N, double E, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        if (inverseOp == null) {
            inverseOp = new BasicCoordinateTransform(WGS84, crs.createGeographic());
        }
        ProjectionPoint p = new ProjectionPoint(E,N);
        ProjectionPoint latlong = new ProjectionPoint(E,N);
        inverseOp.transform(p,latlong);
        dst[0] = latlong.y;
        dst[1] = latlong.x;
        return dst;
    }

    /**
     * Fixed answers whatever CRS is wrapped: a datum shift is always reported, and isIdentity
     * below always returns false.
     */
    @Override
    public boolean hasDatumShift() {
        return true;
    }

    @Override
    public boolean isIdentity() {
        return false;
    }

    /**
     * Parses a proj.4 parameter string under a fixed name; a null result from the factory becomes
     * a RuntimeException, so crs is non-null once this constructor returns.
     */
    public CrsTransformer(String CRS) {
        CRSFactory crsFactory = new CRSFactory();
        this.crs = crsFactory.createFromParameters("noname", CRS);
        if (crs == null) {
            throw new RuntimeException("error CRS not found!!");
        }
        this.projection = crs.getProjection();
    }

    public CoordinateReferenceSystem getCrs() {
        return crs;
    }

}
