/*
 * Caches one ellipsoidal Mercator projection per zoom level 0 to 21, each with a zero origin, and
 * converts latitude to pixel row and back. latToY clamps the latitude, builds the ellipsoid's
 * isometric factor and scales its negated logarithm by worldSize over 2π. yToLat undoes that
 * scaling and then solves for latitude by iteration. If the iteration fails to settle, it falls
 * back to the parent's conversion.
 */
package unnamed;

public class EllipsoidalMercator extends MercatorProjection2
{

    /**
     * A zoom outside 0 to 21 throws ArrayIndexOutOfBoundsException.
     */
    public static Projection2 forZoom(int mapZoom) {
        return PROJECTIONS2[mapZoom];
    }

    public static Projection2[] PROJECTIONS2 = new EllipsoidalMercator[22];

    static {
        int i;
        for (i = 0; i < 22; i++) {
            PROJECTIONS2[i] = new EllipsoidalMercator(i, new GeoPoint2(0,0));
        }
    }


    /**
     * These are the eccentricity of the WGS84 ellipsoid and its square.
     */
    public final double eccentricitySquared=.00669438;
    public final double eccentricity = .081819191;

    public EllipsoidalMercator(int mapZoom, GeoPoint2 origin) {
        super(mapZoom, origin);
    }

    // Latitude to pixel row; the y axis grows southwards, so the sign is flipped.
    @Override
    public int latToY(double latitude) {
        // The origin offset is added first, then the result is clamped to ±85.0511…, the usual
        // Mercator latitude limit.
        latitude = Math.max(-85.05112877980659, Math.min(85.05112877980659, latitude +origin[0]));
        double latRad = Math.toRadians(latitude);
        double sinLat = Math.sin(latRad);
        double isometricLatitude = isometricLatitude(latRad, sinLat);
        double pixelY = (worldSize * (-Math.log(isometricLatitude))) / (2 * Math.PI);
        int tmpy=((int)pixelY)*-1;
        // The row is shifted by minX, then moved one up for positive rows and one down otherwise,
        // and capped at worldSize - 1.
        return Math.min(tmpy-minX-((tmpy>0)?-1:1), worldSize - 1);
    }


    @Override
    public double yToLat(int pixelY) {
        // sign flipped, since the y axis grows southwards
        double isometricLatitude = -(minX+pixelY);
        isometricLatitude /= pixelsPerRadian;
        double isometric = Math.exp(isometricLatitude);

        try {
            double latitudeRad = latitudeFromIsometric(isometric);
            // sign flipped back and the origin removed
            return (-1*Math.toDegrees(latitudeRad)-origin[0]);

        } catch (Exception e) {
            return super.yToLat(pixelY);
        }
    }

    public final double latitudeFromIsometric(double isometric) throws Exception {
        // Starts from the spherical inverse; each pass then corrects for the ellipsoid.
        double phi = Math.PI / 2 - 2.0 * Math.atan(isometric); // First guess of latitude from
        // log(tan(pi/4 +
        // phi/2))
        int iterations = 0;
        while (iterations < 15) {
            double sin = Math.sin(phi);
            double deltaPhi = Math.PI / 2 - 2.0 * Math.atan(isometric * Math.pow((1.0 - sin * eccentricity) / (1.0 + sin * eccentricity), 0.5 * eccentricity)) - phi;
            phi += deltaPhi;
            // It stops when a correction is at most 1e-10 radians; after 15 passes without that,
            // it throws, and yToLat catches the exception.
            if (Math.abs(deltaPhi) <= 1e-10) {
                // Iteration OK
                return phi;
            }
            iterations++;
        }
        throw new Exception();
    }

    // Isometric factor for the ellipsoid, before the logarithm is taken
    public final double isometricLatitude(double latitudeRad, double sinLat) {
        // At latitude 0 this returns tan(π/4) / 1 = 1, whose logarithm puts the equator at row 0
        // before offsets.
        double factor = sinLat * eccentricity;
        return Math.tan((Math.PI / 2 - latitudeRad) / 2)
                / (Math.pow((1.0 - factor) / (1.0 + factor), 0.5 * eccentricity));

    }
}
