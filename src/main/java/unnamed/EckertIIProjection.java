/*
 * Forward and inverse formulas for the Eckert II projection. assignPoint turns longitude and
 * latitude into x and y, and assignRawPoint turns x and y back; both write into and return the
 * caller's point.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

public class EckertIIProjection extends Projection {
	@Override
	public ProjectionPoint assignPoint (double lplam, double lpphi, ProjectionPoint out) {
		double k;
		k = Math.sqrt(4. - 3. * Math.sin(Math.abs(lpphi)));
		out.x = lplam * 0.46065886596178063 * k;
		out.y = (2. - k) * 1.4472025091165353;
		// k was built from the absolute latitude, so southern inputs are mirrored by negating y.
		if (lpphi < 0.)
			out.y = -out.y;
		return out;
	}

	/* inverse projection */
	@Override
	public ProjectionPoint assignRawPoint (double xyx, double xyy, ProjectionPoint out) {
		double th;

		th = 2. - Math.abs(xyy) / 1.4472025091165353;
		out.x = xyx / (0.46065886596178063 * th);
		out.y = (4. - th * th) * 0.3333333333333333;	/* 4/12 */
		// Rounding can push the sine slightly past ±1. Up to 1.0000001 it is clamped to ±π/2, and
		// beyond that it throws.
		if (Math.abs(out.y) >= 1.) {
			if (Math.abs(out.y) > 1.0000001)
				throw new ProjectionException("I");
			else {
				out.y = out.y < 0. ? -Math.PI / 2 : Math.PI / 2 ;
			}
		} else
			out.y = Math.asin(out.y);
		// th came from the absolute y, so the latitude's sign is restored from the input y.
		if (xyy < 0) out.y = -out.y;
		return out;
	}
    
	@Override
	public String toString() {
		return "Eckert II";
	}

}
