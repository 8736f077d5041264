package unnamed;

import java.util.Locale;

/**
 * Lambert Azimuthal Equal Area grid; the origin in radians.
 */
public class LambertAzimuthalProjection extends Proj4Grid {
    public LambertAzimuthalProjection(Ellipsoid3 ellipsoid, double lon0, double lat0) {
        super(String.format(Locale.US, "+proj=laea +lat_0=%.10f +lon_0=%.10f +x_0=0 +y_0=0 +units=m",
                Math.toDegrees(lat0), Math.toDegrees(lon0)) + ellipsoid(ellipsoid));
    }
}
