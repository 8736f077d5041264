package unnamed;

import org.locationtech.proj4j.ProjectionException;

public class AiryProjection extends Projection {
  public double lambdaLimit; /* latitude of the pole in the polar aspects */
  public double sinPhi0; /* sin(phi0) */
  public double cosPhi0; /* cos(phi0) */
  public double airyConst;
  public int region; /* aspect: 0 north polar, 1 south polar, 2 equatorial, 3 oblique */
  public boolean noCut;

  /**
   * Bounds are set before initialize(), which then sets noCut to false. After construction it
   * is false.
   */
  public AiryProjection() {
    noCut = true;
    this.minLatitude = Math.toRadians(-60);
    this.maxLatitude = Math.toRadians(60);
    this.minLongitude = Math.toRadians(-90);
    this.maxLongitude = Math.toRadians(90);
    this.initialize();
  }

  @Override
  public void initialize() {
    double temp;
    super.initialize();
    noCut = false;
    // The literal is fixed, so the else branch always runs. With tan ≈ 1, airyConst ≈ ln(0.7071) ≈
    // -0.347.
    if (Math.abs(0.78539816339744833) < 1.e-10)
      airyConst = -.5;
    else {
      temp = 1. / Math.tan(0.78539816339744833);
      airyConst = temp;
      airyConst *= Math.log(Math.cos(0.78539816339744833)) * temp;
    }
    // An origin within 1e-10 of a pole picks a polar aspect, and lambdaLimit holds that pole's
    // latitude.
    if (Math.abs(Math.abs(latitudeOfOrigin) - Math.PI / 2) < 1.e-10) {
      if (latitudeOfOrigin < 0.) {
        lambdaLimit = -Math.PI / 2;
        region = 1;
      } else {
        lambdaLimit = Math.PI / 2;
        region = 0;
      }
    } else if (Math.abs(latitudeOfOrigin) < 1.e-10)
      region = 2;
    else {
      // sinPhi0 and cosPhi0 are set only here, and only the oblique aspect reads them.
      region = 3;
      sinPhi0 = Math.sin(latitudeOfOrigin);
      cosPhi0 = Math.cos(latitudeOfOrigin);
    }
  }

  @Override
  public ProjectionPoint assignPoint(double lambda, double phi, ProjectionPoint out_xy) {
    double p, t, y, x, s, v, c, a, rh;

    y = Math.sin(lambda);
    x = Math.cos(lambda);
    switch (region) {
    case 0:
    case 1:
      rh = out_xy.y = Math.abs(lambdaLimit - phi);
      if (!noCut && rh - 1.e-10 > Math.PI / 2.) {
        throw new ProjectionException("F");
      }
      // Points closer than about 2e-10 to the pole map to (0,0), which avoids dividing by the
      // tangent of the half colatitude as it approaches zero.
      if ((out_xy.y = .5 * rh) > 1.e-10) {
        t = Math.tan(out_xy.y);
        rh = -2. * (Math.log(Math.cos(out_xy.y)) / t + t * airyConst);
        out_xy.x = rh * y;
        out_xy.y = rh * x;
        if (region == 0)
          out_xy.y = -out_xy.y;
      } else
        out_xy.y = out_xy.x = 0.;
      break;
    case 3:
    case 2:
      t = Math.sin(phi);
      c = Math.cos(phi);
      s = c * x;
      if (region == 3)
        s = sinPhi0 * t + cosPhi0 * s;
      // A negative s lies on the far hemisphere. It is rejected only when noCut is false.
      if (!noCut && s < -1.e-10)
        throw new ProjectionException("F");
      a = 1. - s;
      // At the centre a is about 0, so the limit .5 - airyConst replaces the division.
      if (Math.abs(a) > 1.e-10) {
        v = (s + 1.) * 0.5;
        p = -Math.log(v) / a - airyConst / v;
      } else
        p = .5 - airyConst;
      out_xy.x = p * c * y;
      if (region == 3)
        out_xy.y = p * (cosPhi0 * t - sinPhi0 * c * x);
      else
        out_xy.y = p * t;
      break;
    }

    return out_xy;
  }

  @Override
  public String toString() {
    return "Airy";
  }

}
