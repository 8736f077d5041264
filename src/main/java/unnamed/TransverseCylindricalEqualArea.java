/*
 * Forward and inverse transverse cylindrical equal-area transforms in radians. They use
 * scaleCoefficient, its reciprocal invRadius and latitudeOfOrigin as the y offset.
 */
package unnamed;

/**
 * Transverse Cylindrical Equal Area projection.
 */

public class TransverseCylindricalEqualArea extends Projection {
  public double			invRadius;

  public TransverseCylindricalEqualArea () {
	  initialize();
  }

  @Override
  public void initialize() {
    super.initialize();
	  // invRadius must be recomputed on every initialize, because both transforms depend on it.
	  invRadius = 1. / scaleCoefficient;
  }

  @Override
  public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint dp) {
    dp.x = (invRadius * Math.cos(lat) * Math.sin(lon));
    dp.y = (scaleCoefficient * (Math.atan2(Math.tan(lat), Math.cos(lon)) - latitudeOfOrigin));
    return dp;
  }

  @Override
  public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint dp) {
	  y = invRadius * y + latitudeOfOrigin;
	  x *= scaleCoefficient;
    // The inverse needs |x × scaleCoefficient| ≤ 1; beyond that the square root yields NaN.
    double t = Math.sqrt(1. - (x * x));
    dp.y = Math.asin(t * Math.sin(y));
    dp.x = Math.atan2(x, t * Math.cos(y));
    return dp;
  }

  public String toString () {
    return "Transverse Cylindrical Equal Area";
  }
}
