package unnamed;

/**
 * Transforms between geographic coordinates and the projected coordinates of a CRS.
 */
public class CrsTransformer extends GridDefinition {
    public final CoordinateSystem crs;
    public final Projection projection;

    public CrsTransformer(CoordinateSystem crs) {
        this.crs = crs;
        projection = crs.getProjection();
    }

    @Override
    public PointResult transformPoint(GeoPoint2 p, PointResult dest) {
        // ProjectionPoint takes x = longitude and y = latitude, the reverse of the lat/long order
        // used elsewhere here.
        ProjectionPoint latlong = new ProjectionPoint(p.getLongitude(), p.getLatitude());
        ProjectionPoint dst = new ProjectionPoint();
        projection.forwardDegrees(latlong,dst);
        if (dest == null) {
            dest = new PointResult();
        }
        dest.set(dst.x, dst.y);
        return dest;
    }

    /**
     * dst[0] receives the projected x and dst[1] the projected y.
     */
    @Override
    public double[] forward(double lat, double lon, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        ProjectionPoint latlong = new ProjectionPoint(lon, lat);
        ProjectionPoint p = new ProjectionPoint();
        projection.forwardDegrees(latlong, p);
        dst[0] = p.x;
        dst[1] = p.y;
        return dst;
    }

    @Override
    public double[] inverse(double E, double N, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        ProjectionPoint xy = new ProjectionPoint(E,N);
        ProjectionPoint p = new ProjectionPoint();
        projection.inverseDegrees(xy,p);
        // Returns latitude first and longitude second, matching the argument order of forward.
        dst[0] = p.y;
        dst[1] = p.x;
        return dst;
    }

    /**
     * Built on first use by the swapped methods and reused after that.
     */
    public Combiner forwardOp, inverseOp;
    public double[] forwardSwapped(double lat, double lon, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        if (forwardOp == null) {
            boolean swapped = crs.getAxes().getOrder().first() == crs.getAxes().getOrder().second();
            forwardOp = new PairedConstraint(crs.getDatum(), swapped ? CoordinateSystem.NORMAL_ORDER : CoordinateSystem.SWAPPED_ORDER);
        }
        ProjectionPoint latlong = new ProjectionPoint(lon, lat);
        ProjectionPoint p = new ProjectionPoint(lon,lat);
        forwardOp.transform(latlong, p);
        // The result is read back with its axes exchanged, y going into index 0.
        dst[0] = p.y;
        dst[1] = p.x;
        return dst;
    }


    public double[] inverseSwapped(double N, double E, double[] dst) {
        if (dst == null) {
            dst = new double[2];
        }
        if (inverseOp == null) {
            boolean swapped = crs.getAxes().getOrder().first() == crs.getAxes().getOrder().second();
            inverseOp = new PairedConstraint(swapped ? CoordinateSystem.NORMAL_ORDER : CoordinateSystem.SWAPPED_ORDER, crs.getDatum());
        }
        ProjectionPoint p = new ProjectionPoint(E,N);
        ProjectionPoint latlong = new ProjectionPoint(E,N);
        inverseOp.transform(p,latlong);
        dst[0] = latlong.y;
        dst[1] = latlong.x;
        return dst;
    }

    @Override
    public boolean isNormalized() {
        // Always false for this transformer.
        return false;
    }

    /**
     * The CRS is created under the name "noname". A definition the factory cannot resolve throws a
     * RuntimeException.
     */
    public CrsTransformer(String CRS) {
        CrsFactory crsFactory = new CrsFactory();
        this.crs = crsFactory.createCrs("noname", CRS);
        if (crs == null) {
            throw new RuntimeException("error CRS not found!!");
        }
        this.projection = crs.getProjection();
    }

    public CoordinateSystem getCrs() {
        return crs;
    }

}
