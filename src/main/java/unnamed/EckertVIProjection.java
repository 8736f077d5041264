package unnamed;

import org.locationtech.proj4j.ProjectionException;

/**
 * Eckert VI projection.
 */
public class EckertVIProjection extends Projection {

	/**
	 * Y_SCALE = sqrt(4 / (2 + π)) ≈ 0.8820, and X_SCALE ≈ 0.4410.
	 */
	public static final double Y_SCALE = Math.sqrt(4. / (2. + Math.PI));
	public static final double X_SCALE = Y_SCALE/2.;
	/**
	 * Sets up an EckertVI projection.
	 */
	public EckertVIProjection() {
	}


	/**
	 * Projects the specified (lam,phi) coordinates
	 * to (x,y) cartesian coordinates.
	 */
	@Override
	public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint out) {
		int i;
		double k, delta;
		// Solves θ + sin θ = k by Newton steps, starting from phi. At the pole, k = 1 + π/2 and θ
		// = π/2.
		k = (1 + Math.PI / 2) * Math.sin(phi);
		// Newton iteration for the auxiliary angle, at most 8 steps
		for (i = 8; i > 0; --i) {
			phi -= delta = ( phi + Math.sin(phi) - k) /
					( 1 + Math.cos(phi));
			if (Math.abs(delta) < 1e-7) {
				break;
			}
		}
		// Reached only if none of the 8 steps gave a step below 1e-7. A break on the last step
		// leaves i at 1.
		if (i == 0) {
			throw new ProjectionException("F_ERROR");
		}
		out.x = X_SCALE * lam * (1 + Math.cos(phi));
		out.y = Y_SCALE * phi;
		return out;
	}

	/**
	 * Converts the specified (x,y) cartesian coordinates
	 * to (lam,phi) spherical coordinates.
	 */
	@Override
	public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint out) {
		double theta;

		theta = y / Y_SCALE;
		// The inverse has a closed form, so it needs no iteration.
		out.y = Math.asin((theta + Math.sin(theta)) / (1 + Math.PI / 2));
		out.x = x / (X_SCALE * (1 + Math.cos(theta)));
		return out;
	}

	@Override
	public String toString() {
		return "Eckert VI";
	}
}
