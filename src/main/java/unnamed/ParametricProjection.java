package unnamed;

import org.locationtech.proj4j.proj.AitoffProjection;

/**
 * Aitoff (type 0) and Winkel Tripel (type 1, with the cosine of its standard parallel) on the
 * served Aitoff projection, which has no inverse.
 */
public class ParametricProjection extends DelegatingProjection {
    public ParametricProjection(int type, double cosParallel) {
        this(new AitoffProjection(type, cosParallel));
    }

    private ParametricProjection(AitoffProjection aitoff) {
        super(aitoff, aitoff::project, null);
        aitoff.initialize();
    }
}
