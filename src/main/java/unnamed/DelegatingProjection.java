package unnamed;

import org.locationtech.proj4j.ProjCoordinate;

/**
 * A projection whose formulas are those of a served proj4j projection: initialize hands this
 * class's ellipsoid and latitudes to it, and its raw forward and inverse serve as assignPoint and
 * assignRawPoint. Scaling and false origin stay with Projection.
 */
public abstract class DelegatingProjection extends Projection {
    /** One raw direction of the served projection: radians to plane units or back. */
    public interface Raw {
        ProjCoordinate apply(double a, double b, ProjCoordinate dest);
    }

    public final org.locationtech.proj4j.proj.Projection delegate;
    public final Raw forward;
    /** Null where the served projection has no inverse. */
    public final Raw inverse;

    public DelegatingProjection(org.locationtech.proj4j.proj.Projection delegate, Raw forward, Raw inverse) {
        this.delegate = delegate;
        this.forward = forward;
        this.inverse = inverse;
    }

    @Override
    public void initialize() {
        super.initialize();
        delegate.setEllipsoid(ellipsoid);
        delegate.setProjectionLatitude(latitudeOfOrigin);
        delegate.setProjectionLatitude1(standardParallel1);
        delegate.setProjectionLatitude2(standardParallel2);
        delegate.initialize();
    }

    @Override
    public Boolean isInverseSupported() {
        return inverse != null;
    }

    @Override
    public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint dest) {
        forward.apply(lam, phi, dest);
        return dest;
    }

    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dest) {
        if (inverse == null) {
            return super.assignRawPoint(x, y, dest);
        }
        inverse.apply(x, y, dest);
        return dest;
    }
}
