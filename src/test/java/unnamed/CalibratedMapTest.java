package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalibratedMapTest {

    /** A 1000 x 1000 pixel image of one UTM square kilometre (zone 30 north), 1 m a pixel. */
    static GeoPoint2 corner(GeoPosition utm, double e, double n) {
        double[] ll = utm.unproject(e, n, null);
        return new GeoPoint2(ll[0], ll[1]);
    }

    /** A map calibrated in UTM, as ProjectionFactory builds it for a "UTM" map: pixel and position agree both ways. */
    @Test
    public void utmCalibratedImage() {
        GeoPosition utm = new GeoPosition();
        utm.setZone(true, 30);
        GeoPoint2 tl = corner(utm, 440000, 4475000), tr = corner(utm, 441000, 4475000);
        GeoPoint2 br = corner(utm, 441000, 4474000), bl = corner(utm, 440000, 4474000);
        Projection2 p = new CurveSegment(new Bounds(1000, 1000), tl, tr, br, bl, Ellipsoid3.WGS84, -1);

        double[] ll = utm.unproject(440250, 4474750, null);
        int[] px = p.metersToPixels(ll[0], ll[1], null);
        assertEquals(250, px[0], 1);
        assertEquals(250, px[1], 1);

        double[] back = p.pixelsToCoords(750, 500, null);
        double[] expected = utm.unproject(440750, 4474500, null);
        assertEquals(expected[0], back[0], 1e-6);
        assertEquals(expected[1], back[1], 1e-6);
    }

    /** A map calibrated by a PROJ4 string with its own datum: positions are WGS84 and shifted to and from the map's datum. */
    @Test
    public void proj4CalibratedImageShiftsDatum() {
        String ed50 = "+proj=utm +zone=30 +ellps=intl +towgs84=-87,-98,-121,0,0,0,0 +units=m +no_defs";
        CrsTransformer grid = new CrsTransformer(ed50);
        double[] tl = grid.forwardSwapped(40.42, -3.71, null), br = grid.forwardSwapped(40.41, -3.70, null);
        double[] tr = {tl[0], br[1]}, bl = {br[0], tl[1]};
        Projection2 p = new TrackShape(new Bounds(800, 1100), new GeoPoint2(tl[0], tl[1]),
                new GeoPoint2(tr[0], tr[1]), new GeoPoint2(bl[0], bl[1]), ed50);
        int[] px = p.metersToPixels(40.415, -3.705, null);
        double[] back = p.pixelsToCoords(px[0], px[1], null);
        assertEquals(40.415, back[0], 2e-5);
        assertEquals(-3.705, back[1], 2e-5);
        // The same point read in the datum of the map lies about a hundred metres away.
        double[] local = grid.inverseSwapped(40.415, -3.705, null);
        double shift = Math.hypot((local[0] - 40.415) * 111000, (local[1] + 3.705) * 85000);
        assertEquals(150, shift, 100);
    }

    /**
     * A map in a local datum: the GPS position (WGS84) is shifted into the map's datum before it
     * is placed on the map, the same way the CRS of a PROJ4-calibrated map shifts it.
     */
    @Test
    public void datumShiftAgreesWithTheCrs() {
        Datum ed50 = new Datum("European 1950", "Mean", "International 1924", -87, -98, -121, 0, 0, 0, 0);
        double[] local = ed50.toWgs84(new double[]{40.415, -3.705}, null);
        CrsTransformer crs = new CrsTransformer("+proj=longlat +ellps=intl +towgs84=-87,-98,-121,0,0,0,0 +no_defs");
        double[] expected = crs.inverseSwapped(40.415, -3.705, null);
        assertEquals(expected[0], local[0], 2e-5);
        assertEquals(expected[1], local[1], 2e-5);
        double[] back = ed50.fromWgs84(local, null);
        assertEquals(40.415, back[0], 2e-5);
        assertEquals(-3.705, back[1], 2e-5);
    }

    /**
     * An OZI map calibrated by two UTM grid points with a point between them that has only a
     * position: the two grid points still calibrate the image (1 m a pixel).
     */
    @Test
    public void twoGridPointsCalibrateAroundAPointWithoutGrid() throws Exception {
        MapTileMatcher map = new MapTileMatcher();
        map.zoomLevel = 2;
        map.title = "30,N";
        map.overlay = DatumRegistry.defaultDatum;
        map.offsetX = 1000;
        map.offsetY = 1000;
        GeoPosition utm = new GeoPosition();
        utm.setZone(true, 30);
        Waypoint2 a = new Waypoint2(), b = new Waypoint2(), c = new Waypoint2();
        a.pixelX = 100; a.pixelY = 100; a.projX = 440100; a.projY = 4474900; a.zone = "30"; a.flag = true;
        double[] ll = utm.unproject(440500, 4474500, null);
        b.pixelX = 500; b.pixelY = 500; b.lat = ll[0]; b.lon = ll[1]; b.flag = true;
        c.pixelX = 900; c.pixelY = 900; c.projX = 440900; c.projY = 4474100; c.zone = "30"; c.flag = true;
        map.extraPoints.add(a);
        map.extraPoints.add(b);
        map.extraPoints.add(c);

        MapCalibrator.reprojectCorners(map);

        double[] topLeft = utm.unproject(440000, 4475000, null);
        assertEquals(topLeft[0], map.corners[0].lat, 1e-5);
        assertEquals(topLeft[1], map.corners[0].lon, 1e-5);
    }

    /**
     * The zoom level of a map is the one whose pixel size is closest to the image's: an image 394
     * pixels high spans 256 pixels at zoom 8 and 512 at zoom 9, and 512 is the closer.
     */
    @Test
    public void aMapGetsTheZoomClosestToItsPixelSize() throws Exception {
        MapTileMatcher map = new MapTileMatcher();
        map.overlay = DatumRegistry.defaultDatum;
        map.offsetX = 394;
        map.offsetY = 394;
        float[][] pixels = {{0, 0}, {393, 393}, {393, 0}, {0, 393}};
        double[][] positions = {{0, 0}, {-1.40625, 1.40625}, {0, 1.40625}, {-1.40625, 0}};
        for (int i = 0; i < 4; i++) {
            Waypoint2 p = new Waypoint2();
            p.pixelX = pixels[i][0];
            p.pixelY = pixels[i][1];
            p.lat = positions[i][0];
            p.lon = positions[i][1];
            map.extraPoints.add(p);
        }

        MapCalibrator.projectCorners(map);

        assertEquals(9, map.index);
    }
}
