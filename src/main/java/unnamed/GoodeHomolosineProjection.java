/*
 * Projects longitude and latitude in radians with the Goode Homolosine layout. A sinusoidal
 * projection handles latitudes near the equator and a Mollweide projection handles higher
 * latitudes, and both entry points split on the same absolute-latitude threshold. They differ only
 * in where the Mollweide offset is applied: to the input latitude in the raw method, and to the
 * output y in the other.
 */
package unnamed;

public class GoodeHomolosineProjection extends Projection {
    public SinusoidalProjection sinusoidal = new SinusoidalProjection();
    public MollweideProjection mollweide = new MollweideProjection();

    public String toString() {
        return "Goode Homolosine";
    }

    // latitude (rad) where the sinusoidal and Mollweide parts meet; 0.0528 is the vertical offset of the Mollweide part
    @Override
    public ProjectionPoint assignRawPoint(double lon, double lat, ProjectionPoint point) {
        ProjectionPoint res;
        if (Math.abs(lat) <= 0.7109307819790236) {
            res = sinusoidal.assignRawPoint(lon, lat, point);
        } else {
            // The offset is moved poleward by sign, so a latitude of -1.0 reaches Mollweide as
            // -1.0528.
            res = mollweide.assignRawPoint(lon, lat + (lat >= 0 ? 0.0528 : -0.0528), point);
        }
        return res;
    }

    @Override
    public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint point) {
        ProjectionPoint res;
        if (Math.abs(lat) <= 0.7109307819790236) {
            res = sinusoidal.assignPoint(lon, lat, point);
        } else {
            res = mollweide.assignPoint(lon, lat, point);
            // North of the threshold y drops by 0.0528, and south of it y rises by 0.0528. For
            // example, lat 1.0 gives Mollweide's y minus 0.0528.
            res.y -= lat >= 0 ? 0.0528 : -0.0528;
        }
        return res;
    }
}
