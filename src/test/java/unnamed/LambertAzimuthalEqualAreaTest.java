package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.locationtech.proj4j.datum.Ellipsoid;

public class LambertAzimuthalEqualAreaTest {

    /** The European grid (ETRS89-LAEA parameters on WGS84): forward in metres, inverse back to degrees. */
    @Test
    public void projectsAndInvertsOnTheEllipsoid() {
        LambertAzimuthalEqualArea laea = new LambertAzimuthalEqualArea();
        laea.setEllipsoid(Ellipsoid.WGS84);
        laea.setLatitudeOfOrigin(52);
        laea.setCentralMeridian(10);
        laea.setFalseEasting(4321000);
        laea.setFalseNorthing(3210000);
        laea.initialize();

        ProjectionPoint xy = laea.forwardDegrees(new ProjectionPoint(5, 50), new ProjectionPoint());
        assertEquals(3962799.451, xy.x, 0.01);
        assertEquals(2999718.853, xy.y, 0.01);

        ProjectionPoint lonLat = laea.inverseDegrees(xy, new ProjectionPoint());
        assertEquals(5, lonLat.x, 1e-7);
        assertEquals(50, lonLat.y, 1e-7);
    }
}
