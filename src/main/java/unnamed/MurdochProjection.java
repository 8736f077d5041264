package unnamed;

import org.locationtech.proj4j.proj.SimpleConicProjection;

/**
 * Murdoch I, II and III conics (type 1, 2 or 3) on the served simple conic. Both standard
 * parallels must be set before initialize.
 */
public class MurdochProjection extends DelegatingProjection {
    public MurdochProjection(int type) {
        this(new SimpleConicProjection(type));
    }

    private MurdochProjection(SimpleConicProjection conic) {
        super(conic, conic::project, conic::projectInverse);
    }
}
