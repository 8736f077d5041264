package unnamed;

/**
 * The New Zealand Map Grid (International 1924 ellipsoid).
 */
public class NewZealandGridProjection extends Proj4Grid {
    public NewZealandGridProjection() {
        super("+proj=nzmg +lat_0=-41 +lon_0=173 +x_0=2510000 +y_0=6023150 +ellps=intl +units=m");
    }
}
