/*
 * Checks two projections in degrees: Lambert azimuthal equal-area on WGS84 against known grid
 * metres plus a round trip, and Bonne with the parameters it has after initialize() as a round
 * trip only.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.locationtech.proj4j.datum.Ellipsoid;

/**
 * A plain JUnit test with no Robolectric runner, because no Android classes are needed.
 */
public class WorldProjectionsTest {

    /** The European grid (ETRS89-LAEA parameters on WGS84): forward in metres, inverse back to degrees. */
    @Test
    public void lambertAzimuthalProjectsAndInvertsOnTheEllipsoid() {
        LambertAzimuthalEqualArea laea = new LambertAzimuthalEqualArea();
        laea.setEllipsoid(Ellipsoid.WGS84);
        laea.setLatitudeOfOrigin(52);
        laea.setCentralMeridian(10);
        laea.setFalseEasting(4321000);
        laea.setFalseNorthing(3210000);
        // initialize() comes after all the setters, so it runs with the ellipsoid and the grid
        // origin already set.
        laea.initialize();

        // The point's x is longitude and y is latitude, so this is 5°E, 50°N. The result includes
        // the false easting and northing.
        ProjectionPoint xy = laea.forwardDegrees(new ProjectionPoint(5, 50), new ProjectionPoint());
        assertEquals(3962799.451, xy.x, 0.01);
        assertEquals(2999718.853, xy.y, 0.01);

        // The inverse must come back to within 1e-7 degrees, roughly a centimetre.
        ProjectionPoint lonLat = laea.inverseDegrees(xy, new ProjectionPoint());
        assertEquals(5, lonLat.x, 1e-7);
        assertEquals(50, lonLat.y, 1e-7);
    }

    /** Bonne's inverse measures the longitude from the offset it projected from. */
    @Test
    public void bonneInverseReturnsTheProjectedPoint() {
        Bonne bonne = new Bonne();
        bonne.initialize();

        // x = 20 is longitude and y = 30 is latitude.
        ProjectionPoint xy = bonne.forwardDegrees(new ProjectionPoint(20, 30), new ProjectionPoint());
        ProjectionPoint lonLat = bonne.inverseDegrees(xy, new ProjectionPoint());
        assertEquals(20, lonLat.x, 1e-9);
        assertEquals(30, lonLat.y, 1e-9);
    }
}
