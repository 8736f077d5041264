/*
 * Builds 22 projections, one for each zoom level from 0 to 21, all centered at (0,0) and passing
 * 1024 to the superclass. forZoom indexes this table directly, so any zoom outside 0–21 throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

public class StandardProjection extends MercatorProjection2 {

    public static final Projection2[] REGISTRY = new StandardProjection[22];
    static {
        for (int i = 0; i < 22; i++) {
            REGISTRY[i] = new StandardProjection(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public StandardProjection(int zoomLvl, GeoPoint2 center) {
        super(zoomLvl, center, 1024);
    }

    public static Projection2 forZoom(int zoom) {
        return StandardProjection.REGISTRY[zoom];
    }

}
