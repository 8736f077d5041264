package unnamed;

/**
 * Sinusoidal projection on the served proj4j one, ready for raw use once built.
 */
public class SinusoidalProjection extends DelegatingProjection {
    public SinusoidalProjection() {
        this(new org.locationtech.proj4j.proj.SinusoidalProjection());
    }

    private SinusoidalProjection(org.locationtech.proj4j.proj.SinusoidalProjection sinusoidal) {
        super(sinusoidal, sinusoidal::project, sinusoidal::projectInverse);
        initialize();
    }
}
