/*
 * Precomputes one shared Tier per zoom 0 to 21, each built from point 0,0 and 768.
 */
package unnamed;

public class Tier extends WebMercatorSource {

    public static final Projection2[] TIERS = new Tier[22];

    static {
        for (int i = 0; i < 22; i++){
            TIERS[i] = new Tier(i, new GeoPoint2(0.0, 0.0));
        }
    }

    public Tier(int z, GeoPoint2 chicken) {
        super(z, chicken, 768);
    }

    /**
     * A z outside 0 to 21 throws.
     */
    public static Projection2 forZoom(int z) {
        return TIERS[z];
    }
}
