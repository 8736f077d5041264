package unnamed;

import org.locationtech.proj4j.proj.MolleweideProjection;

/**
 * Mollweide projection on the served proj4j one, ready for raw use once built.
 */
public class MollweideProjection extends DelegatingProjection {
    public MollweideProjection() {
        this(new MolleweideProjection());
    }

    private MollweideProjection(MolleweideProjection mollweide) {
        super(mollweide, mollweide::project, mollweide::projectInverse);
        initialize();
    }
}
