/*
 * Turns the radian origin and false offsets into a PROJ4 polyconic string for Proj4Grid.
 */
package unnamed;

import java.util.Locale;

/**
 * American Polyconic grid; the origin in radians.
 */
public class PolyconicProjection extends Proj4Grid {
    public PolyconicProjection(Ellipsoid3 ellipsoid, double lon0, double lat0, double falseEasting, double falseNorthing) {
        // Locale.US keeps the decimal separator a dot, which PROJ4 parsing needs.
        super(String.format(Locale.US, "+proj=poly +lat_0=%.10f +lon_0=%.10f +x_0=%.4f +y_0=%.4f +units=m",
                Math.toDegrees(lat0), Math.toDegrees(lon0), falseEasting, falseNorthing) + ellipsoid(ellipsoid));
    }
}
