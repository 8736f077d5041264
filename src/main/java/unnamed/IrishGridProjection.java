package unnamed;

/**
 * The Dutch grid (Rijksdriehoeksmeting, oblique stereographic on the Bessel ellipsoid), index 7
 * of the projection names.
 */
public class IrishGridProjection extends Proj4Grid {
    public IrishGridProjection() {
        super("+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.9999079 +x_0=155000 +y_0=463000 +ellps=bessel +units=m");
    }
}
