package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The go-to-point dialog's MGRS field: a position written out and read back, and bad input refused. */
public class MgrsCoordinateTest {

    private static void roundTrip(double lat, double lon, String expectedSquare) {
        MgrsCoordinate m = new MgrsCoordinate();
        assertEquals(0L, m.fromGeodetic(Math.toRadians(lat), Math.toRadians(lon), 5));
        String text = m.toMgrsString();
        assertEquals(expectedSquare, text.substring(0, text.indexOf(' ')));
        // the dialog splits at the first space into two fields and joins them again to parse
        MgrsCoordinate back = new MgrsCoordinate();
        assertEquals(0L, back.parseMgrs(text.substring(0, text.indexOf(' ')) + text.substring(text.indexOf(' ') + 1).trim()));
        assertEquals(lat, back.getLatitude(), 2e-5);
        assertEquals(lon, back.getLongitude(), 2e-5);
    }

    @Test
    public void northernAndSouthernPositionsComeBack() {
        roundTrip(48.8583, 2.2945, "31UDQ");
        roundTrip(-33.8568, 151.2153, "56HLH");
        // an even zone takes the shifted row letters
        roundTrip(40.4168, -3.7038, "30TVK");
    }

    @Test
    public void badReferencesAreRefused() {
        MgrsCoordinate m = new MgrsCoordinate();
        assertNotEquals(0L, m.parseMgrs("31UDQ48251"));
        assertNotEquals(0L, m.parseMgrs("UDQ4825111943"));
        assertNotEquals(0L, m.fromGeodetic(Math.toRadians(85), 0, 5));
    }
}
