package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.locationtech.proj4j.CRSFactory;

public class GridProjectionTest {

    /** UTM text for a point: CoordinateFormatter.toUtm sets the shared position's zone, then projects. */
    @Test
    public void utmOfAPointAndBack() {
        GeoPosition utm = new GeoPosition();
        utm.setZone(true, MathUtils2.zoneForLongitude(-3.7038));
        double[] en = utm.project(40.4168, -3.7038, null);
        assertEquals(30, utm.getZone());
        assertEquals('T', GeoPosition.hemisphereLetter(40.4168));
        assertEquals(440291, en[0], 2);
        assertEquals(4474257, en[1], 2);
        double[] ll = utm.unproject(en[0], en[1], null);
        assertEquals(40.4168, ll[0], 1e-7);
        assertEquals(-3.7038, ll[1], 1e-7);
    }

    /** A custom grid from a PROJ4 string, as ProjectionUtil.parseProjection builds it. */
    @Test
    public void customGridFromProj4() {
        CrsTransformer grid = new CrsTransformer(new CRSFactory().createFromParameters("noname",
                "+proj=utm +zone=30 +ellps=WGS84 +units=m +no_defs"));
        double[] en = grid.project(40.4168, -3.7038, null);
        assertEquals(440291, en[0], 2);
        assertEquals(4474257, en[1], 2);
        double[] ll = grid.unproject(en[0], en[1], null);
        assertEquals(40.4168, ll[0], 1e-7);
        assertEquals(-3.7038, ll[1], 1e-7);
    }

    /** A southern point takes the 10 000 km false northing. */
    @Test
    public void southernHemisphere() {
        GeoPosition utm = new GeoPosition();
        utm.setZone(false, MathUtils2.zoneForLongitude(151.2093));
        double[] en = utm.project(-33.8688, 151.2093, null);
        assertEquals(56, utm.getZone());
        assertEquals(334369, en[0], 3);
        assertEquals(6250948, en[1], 3);
    }

    /** An Ozi map in Victoria's pseudo AMG: the transverse Mercator on 145° E, scale 1, as PROJ4 has it. */
    @Test
    public void victorianPseudoAmgGrid() {
        int index = ProjectionUtil.findProjectionIndex("(VICMAP-TM) Victoria Aust.(pseudo AMG)", "", 1);
        GridDefinition grid = ProjectionUtil.createProjection(index, new ProjectionParams());
        CrsTransformer vicmap = new CrsTransformer(new CRSFactory().createFromParameters("noname",
                "+proj=tmerc +lat_0=0 +lon_0=145 +k=1 +x_0=500000 +y_0=10000000 +ellps=aust_SA +units=m +no_defs"));
        double[] expected = vicmap.project(-37.8136, 144.9631, null);
        double[] en = grid.project(-37.8136, 144.9631, null);
        assertEquals(expected[0], en[0], 1);
        assertEquals(expected[1], en[1], 1);
    }

    /** MGRS text as CoordinateFormatter builds it: UTM zone and band, then the 100 km square and the digits. */
    @Test
    public void mgrsOfAPoint() {
        GeoPosition utm = new GeoPosition();
        utm.setZone(true, 30);
        double[] en = utm.project(40.4168, -3.7038, null);
        assertEquals("30TVK4029 7425",
                GridRefFormatter.formatGridReference(30, GeoPosition.hemisphereLetter(40.4168), 40.4168, en[0], en[1], 1));
    }
}
