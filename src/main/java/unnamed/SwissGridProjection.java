package unnamed;

/**
 * The Swiss grid (CH1903 / LV03, oblique Mercator on the Bessel ellipsoid).
 */
public class SwissGridProjection extends Proj4Grid {
    public SwissGridProjection() {
        super("+proj=somerc +lat_0=46.95240555555556 +lon_0=7.439583333333333 +k_0=1 +x_0=600000 +y_0=200000 +ellps=bessel +units=m");
    }
}
