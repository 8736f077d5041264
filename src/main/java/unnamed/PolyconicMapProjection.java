package unnamed;

/**
 * Projection backed by a {@link PolyconicProjection} set up from an ellipsoid, a central
 * meridian and false easting/northing.
 */
public class PolyconicMapProjection extends BaseProjection {

	public PolyconicMapProjection(Bounds limites, GeoPoint2 upLeft, GeoPoint2 upRight, GeoPoint2 downLeft, Ellipsoid3 ellipsoid,
									  double lon0, double e0, double n0) {
		setProjection(ellipsoid, lon0, e0, n0);
		init(limites, upLeft, upRight, downLeft);
	}

	/**
	 * Replaces any existing projection. lon0 is in degrees and converted to radians, e0 and n0
	 * pass through unchanged, and the fourth argument is always 0.
	 */
	public final void setProjection(Ellipsoid3 ellipsoid, double lon0, double e0, double n0) {
		projection = new PolyconicProjection(ellipsoid, Math.toRadians(lon0), 0, e0, n0);
	}
}
