/*
 * Maps latitude and longitude through a satellite-track construction. initialize derives
 * ellipsoid-dependent constants and five series coefficients, summing the coefficients through
 * repeated accumulate calls, so it must run before any projection. assignPoint finds the track
 * angle for a point by fixed-point iteration. It then evaluates those coefficients at that angle
 * to produce x and y.
 */
package unnamed;

import org.locationtech.proj4j.util.ProjectionMath;

public class LandsatProjection extends Projection {
	public double lowerBound;
	public double upperBound;
	public double angularRate;
	public double sinInclination;
	public double cosInclination;
	public double ellipseT;
	public double linearTerm;
	public double cos2Term;
	public double sin3Term;
	public double cos4Term;
	public double curvatureX;
	public double scaleY;
	public double cubedOffset;
	public double flattening;
	public double sinTerm;

	// Adds the weighted sample at the given angle (degrees) to the series coefficients
	public final void accumulate(double p1, double weight) {
		double lam = 0.017453292519943295 * p1;
		double sin1_squared;
		double e_1;

		sin1_squared = Math.sin(lam);
		sin1_squared *= sin1_squared;
		e_1 = angularRate * sinInclination * Math.cos(lam)
				* Math.sqrt((1 + ellipseT * sin1_squared) / ((1 + flattening * sin1_squared) * (1 + curvatureX * sin1_squared)));
		double q = 1 + curvatureX * sin1_squared;
		double s = Math.sqrt((1 + curvatureX * sin1_squared) / (1 + flattening * sin1_squared))
				* ((1 + flattening * sin1_squared) / (q * q) - angularRate * cosInclination);
		double r = Math.sqrt(cubedOffset * cubedOffset + e_1 * e_1);
		// This first d feeds the even-harmonic sums (linear, cos2, cos4), and the second d below
		// feeds the odd ones. Each call only adds, so the sums must be zeroed before the first
		// call.
		double d = weight * (cubedOffset * s - e_1 * e_1) / r;
		linearTerm = linearTerm + d;
		cos2Term = cos2Term + d * Math.cos(lam + lam);
		cos4Term = cos4Term + d * Math.cos(4 * lam);
		d = e_1 * weight * (s + cubedOffset) / r;
		sinTerm = sinTerm + d * Math.cos(lam);
		sin3Term = sin3Term + d * Math.cos(3 * lam);
	}

	/**
	 * flattening, curvatureX, ellipseT and cubedOffset are read by accumulate, so they are set
	 * first. The five sums are then zeroed and filled.
	 */
	@Override
	public void initialize() {
		super.initialize();

		double path = 120;
		centralMeridian = 2.2492058070450924 - path * 0.025032610785576042;
		angularRate = (103.2669323 / 1440);
		sinInclination = Math.sin(1.729481662386221);
		cosInclination = Math.cos(1.729481662386221);
		if (Math.abs(cosInclination) < 1e-9) {
			cosInclination = 1e-9;
		}
		double sin_i_squared = eccentricitySquared * cosInclination * cosInclination;
		double cos_i_squared = eccentricitySquared * sinInclination * sinInclination;
		flattening = (1. - sin_i_squared) * inverseOneMinusEccentricitySquared;
		flattening = flattening * flattening - 1.0;
		curvatureX = cos_i_squared * inverseOneMinusEccentricitySquared;
		ellipseT = cos_i_squared * (2. - eccentricitySquared) * inverseOneMinusEccentricitySquared * inverseOneMinusEccentricitySquared;
		scaleY = sin_i_squared * inverseOneMinusEccentricitySquared;
		cubedOffset = oneMinusEccentricitySquared * oneMinusEccentricitySquared * oneMinusEccentricitySquared;
		lowerBound = 1.6341348883592068;
		upperBound = 1.6341348883592068 + 6.283185307179586;

		sin3Term = 0.0;
		sinTerm = 0.0;
		linearTerm = 0.0;
		cos4Term = 0.0;
		cos2Term = 0.0;

		// Samples 0°, 9°, …, 90° with weights 1, 4, 2, 4, …, 4, 1, the composite Simpson's-rule
		// pattern with a 9° step: weight 4 at 9, 27, 45, 63 and 81, weight 2 at 18, 36, 54 and 72.
		// The 0.0001 slack keeps the last sample of each loop included if the running sum rounds
		// high.
		accumulate(0.0, 1.0);
		for (double i = 9.0; i <= 81.0001; i += 18.0) {
			accumulate(i, 4.0);
		}
		for (double i = 18.0; i <= 72.0001; i += 18.0) {
			accumulate(i, 2.0);
		}
		accumulate(90, 1.0);

		sin3Term /= 45.0;
		sinTerm /= 15.0;
		linearTerm /= 30.0;
		cos4Term /= 60.0;
		cos2Term /= 30.0;
	}

	@Override
	public ProjectionPoint assignPoint(double lambda, double phi, ProjectionPoint dv) {
		double num;
		double t;
		double v;
		double phit = 0.0;
		double lam = 0.0;
		int i, is_transverse;

		if (phi > 1.5707963267948966) {
			// latitude out of range
			phi = 1.5707963267948966;
		} else if (phi < -1.5707963267948966) {
			// latitude out of range
			phi = -1.5707963267948966;
		}

		// The search starts at π/2 for northern or equatorial latitudes and at 3π/2 for southern
		// ones.
		if (phi >= 0.0) {
			v = 1.5707963267948966;
		} else {
			v = 4.71238898038469;
		}
		t = Math.tan(phi);
		is_transverse = 0;
		// Iterate the satellite-track angle; retry from another start when it leaves the valid range
		for (;;) {
			double c = Math.cos(lambda + angularRate * v);
			// fac moves the arctangent result, which lies in (-π/2, π/2), into the right quadrant.
			// For example, at v = π/2, c < 0 gives fac = π and c ≥ 0 gives fac = 0.
			double fac = v - Math.sin(v) * (c < 0.0 ? -1.5707963267948966 : 1.5707963267948966);
			// At most 50 steps are allowed. If i reaches 0 there was no convergence, which ends
			// the search and gives infinite coordinates.
			i = 50;
			double lamt = v;
			while (i > 0) {
				phit = lambda + angularRate * lamt;
				num = Math.cos(phit);
				if (Math.abs(num) < 1.0e-7) {
					phit -= 1.0e-7;
				}
				lam = Math.atan((oneMinusEccentricitySquared * t * sinInclination + Math.sin(phit) * cosInclination) / num) + fac;
				if (Math.abs(Math.abs(lamt) - Math.abs(lam)) < 1.0e-7) {
					break;
				}
				i--;
				lamt = lam;
			}
			// The outer loop makes at most three passes. The third pass raises is_transverse to 3
			// and exits before the range check, so its result is used even if it is outside the
			// window. On earlier passes an in-range result exits; below the window the search
			// restarts from 5π/2, above it from π/2.
			if (i == 0 || ++is_transverse >= 3) {
				break;
			}
			if (lam > lowerBound && lam < upperBound) {
				break;
			}
			if (lam <= lowerBound) {
				v = 7.853981633974483;
				continue;
			}
			if (lam >= upperBound) {
				v = 1.5707963267948966;
			}
		}
		if (i != 0) {
			double sinPhi = Math.sin(phi);
			double s = Math.log(Math.tan(ProjectionMath.asin((oneMinusEccentricitySquared * cosInclination * sinPhi -
							sinInclination * Math.cos(phi) * Math.sin(phit)) / Math.sqrt(1.0 - eccentricitySquared * sinPhi * sinPhi)) * 0.5 + 0.7853981633974483));
			double sinLam = Math.sin(lam);
			double u = sinLam * sinLam;
			double e_1 = angularRate * sinInclination * Math.cos(lam)
					* Math.sqrt((ellipseT * u + 1.0) / ((flattening * u + 1.0) * (curvatureX * u + 1.0)));
			double d = Math.sqrt(cubedOffset * cubedOffset + e_1 * e_1);
			// x and y evaluate the series from initialize at the converged angle lam and add
			// offsets weighted by the log-tan term s. e_1 and d repeat the per-angle quantities
			// from accumulate.
			dv.x = linearTerm * lam + cos2Term * Math.sin(2.0 * lam) + cos4Term * Math.sin(4.0 * lam) - s * e_1 / d;
			dv.y = sinTerm * sinLam + sin3Term * Math.sin(lam * 3.0) + s * cubedOffset / d;
		} else {
			dv.y = Double.POSITIVE_INFINITY;
			dv.x = Double.POSITIVE_INFINITY;
		}

		return dv;
	}

	@Override
	public String toString() {
		return "Landsat";
	}
}
