/*
 * Writes its parameters into a Proj4 definition string and appends the ellipsoid part.
 */
package unnamed;

import java.util.Locale;

/**
 * Lambert Conformal Conic grid with two standard parallels; angles in degrees.
 */
public class LambertConformalProjection extends Proj4Grid {
    public LambertConformalProjection(Ellipsoid3 ellipsoid, double lat0, double lon0, double parallel1, double parallel2,
                                      double falseEasting, double falseNorthing) {
        // Locale.US keeps '.' as the decimal mark; a lat0 of 46.5 becomes +lat_0=46.5000000000.
        super(String.format(Locale.US, "+proj=lcc +lat_0=%.10f +lon_0=%.10f +lat_1=%.10f +lat_2=%.10f +x_0=%.4f +y_0=%.4f +units=m",
                lat0, lon0, parallel1, parallel2, falseEasting, falseNorthing) + ellipsoid(ellipsoid));
    }
}
