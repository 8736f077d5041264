package unnamed;

/**
 * Albers equal-area conic on the served proj4j projection.
 */
public class AlbersProjection extends DelegatingProjection {
    public AlbersProjection() {
        this(new org.locationtech.proj4j.proj.AlbersProjection());
    }

    private AlbersProjection(org.locationtech.proj4j.proj.AlbersProjection albers) {
        super(albers, albers::project, albers::projectInverse);
    }
}
