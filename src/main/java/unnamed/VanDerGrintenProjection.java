/*
 * Implements the van der Grinten projection with angles in radians. assignPoint maps longitude and
 * latitude to x and y, and assignRawPoint inverts that by solving a cubic for latitude. Both clamp
 * values within 1e-10 of their limit and throw ProjectionException beyond it.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

public class VanDerGrintenProjection extends Projection
{
	@Override
    public ProjectionPoint assignPoint(double longitude, double latitude, ProjectionPoint dv)
	{
		// t is |latitude| as a fraction of π/2. A value up to 1e-10 past 1 is clamped to 1, and
		// anything further throws.
		double t  = Math.abs(latitude / 1.5707963267948966);
		if (t - 1e-10 > 1.)
			throw new ProjectionException("F");
		if (t > 1.)
			t = 1.;
		if (Math.abs(latitude) <= 1e-10) {
			dv.x = longitude;
			dv.y = 0.;
		} else if (Math.abs(longitude) <= 1e-10 || (Math.abs(t - 1.) < 1e-10)) {
			dv.x = 0.;
			dv.y = Math.tan(.5 * Math.asin(t)) * Math.PI;
			if (latitude < 0.)
				dv.y = -dv.y;
		} else {
			double al = .5 * Math.abs(Math.PI / longitude - longitude / Math.PI);
			double asq = al * al;
			double d, m, n;
			m = Math.sqrt(1 - t * t);
			n = m / (t + m - 1);
			m = (2 / t - 1) * n;
			m *= m;
			d = n - m;
			double sum = m + asq;
			dv.x = (al * d + Math.sqrt(asq * d * d - (n * n - m) * sum)) * Math.PI / sum;
			if (longitude < 0.) dv.x = -dv.x;
			double cl = Math.abs(dv.x / Math.PI);
			d = 1. - cl * (al * 2 + cl);
			dv.y = d;
			// A rounding-level negative d, down to -1e-10, puts the point at y = 0; a more
			// negative d throws.
			if (d < -1e-10) throw new ProjectionException("F");
			else if (d < 0.) dv.y = 0.;
			else
				dv.y = Math.sqrt(d) * (latitude < 0. ? -Math.PI : Math.PI);
		}
		return dv;
	}

	@Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dv)
	{
		double al, d, pl, cl, cr, ll, c, r, r2, a1, m, t, at;

		cl = x * x;
		ll = Math.abs(y);
		d = 0.;
		// Points with y near 0 skip the cubic: y is 0, x near 0 maps to 0, and any other x uses a
		// closed form in x alone.
		if (ll < 1e-10) {
			dv.y = 0.;
			dv.x = Math.abs(x) <= 1e-10 ? d : (cl - 9.869604401089358 +
					Math.sqrt(cl * cl + (4.934802200544679 + cl) * 19.739208802178716)) * 0.5 / x;
			return dv;
		}
		pl = y * y;
		r = cl + pl;
		r2 = r * r;
		c = -Math.PI * ll * (r + 9.869604401089358);
		cr = r2 + (ll * r + (pl + (ll + 1.5707963267948966) * Math.PI) * Math.PI) * 6.283185307179586;
		al = ll * Math.PI;
		// solve the cubic for the latitude with the trigonometric method
		double c2 = (c + (r - pl * 3.0) * 9.869604401089358) / cr;
		double c2Third = c2 * 0.3333333333333333;
		a1 = c / cr - c2Third * c2;
		m = Math.sqrt(-0.3333333333333333 * a1) * 2.0;
		t = (0.07407407407407407 * c2 * c2 * c2 + (al * al - c * c2Third) / cr) * 3.0 / (a1 * m);
		at = Math.abs(t);
		if (!(at - 1e-10 <= 1.0))
			throw new ProjectionException("I");
		dv.y = (m * Math.cos((at > 1.0 ? (t > 0.0 ? 0.0 : Math.PI) : Math.acos(t)) * 0.3333333333333333
				+ 4.188790204786391) - c2Third) * Math.PI;
		if (y < 0.) dv.y = -dv.y;
		c = r2 + (cl - pl + 4.934802200544679) * 19.739208802178716;
		// When x is near 0, d keeps its initial 0, so the longitude is 0. When c is not positive,
		// its square root is taken as 0.
		if (!(Math.abs(x) <= 1e-10)) {
			cr = r - 9.869604401089358;
			if (!(c <= 0.))
				d = Math.sqrt(c);
			d = (cr + d) * 0.5 / x;
		}
		dv.x = d;
		return dv;
	}

	@Override
	public String toString()
	{
		return "van der Grinten (I)";
	}
}
