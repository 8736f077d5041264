/*
 * Feeds APRS-IS packets through a local server to the APRS service and checks its station map. It
 * covers a plain position, a Mic-E packet, an object, a killed object, the login line, and a stop
 * that clears everything. It also parses single packets directly: a compressed position, and a
 * truncated object that yields a raw body. The service is started and stopped through the app's
 * service manager, and its singleton is cleared before and after each test so each test's app
 * builds its own.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.AprsIsServer;

/**
 * APRS-IS: stations from the packets of a stand-in server show on the APRS service's station list,
 * the service started through the app's ServiceManager as the map's drawer does.
 */
@RunWith(RobolectricTestRunner.class)
public class AprsStationsTest {

    private Aplicacion app;

    @Before
    public void awaitAppStart() throws Exception {
        app = Aplicacion.instance;
        // Blocks until the app has finished starting, because the service manager and settings are
        // used right after.
        LiveFeedsTest.await(() -> app.getState() == Aplicacion.InitState.INICIADA);
        FreshRecorder.reset();
        // one service per app: the one an earlier test's app made goes
        AprsService.instance = null;
    }

    @After
    public void stopService() {
        // Stops APRS after each test even if an assertion failed midway, so no connection outlives
        // the test.
        app.services.stop(LoggerConstants.Kind.APRS);
        AprsService.instance = null;
    }

    @Test
    public void stationsFromThePacketsShow_aKilledObjectGoes() throws Exception {
        // The try block closes the server when the test ends.
        try (AprsIsServer server = new AprsIsServer("aprs.example")) {
            // The address and user are committed before the start, so the service reads them when
            // it connects.
            PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
                    .putString("aprs_ip", server.address()).putString("aprs_user", "EA3OBS").commit();
            assertTrue(app.services.start(LoggerConstants.Kind.APRS));
            AprsService aprs = (AprsService) app.services.get(LoggerConstants.Kind.APRS);
            server.feed("EA3ABC-9>APRS,TCPIP*,qAC,T2EU:!4130.00N/00210.00E>088/036 on the road");
            server.feed("EA3XYZ>S32UVT,WIDE1-1,qAR,EA3ABC:`(#fn\"O>/ driving");
            server.feed("EA3CLB>APRS,TCPIP*:;MEETING  *111111z4130.50N/00211.00E-Club meeting");
            // Packets are handled off the test thread, so the test polls until all three stations
            // exist.
            LiveFeedsTest.await(() -> aprs.stations.size() == 3);
            // The login carries the configured user with passcode -1, the APRS-IS receive-only
            // value.
            assertTrue(server.logins.get(0).startsWith("user EA3OBS pass -1 vers "));

            AprsService.AprsStation car = aprs.stations.get("EA3ABC-9");
            // 4130.00N is 41 degrees 30 minutes, which is 41.5, and 00210.00E is 2 degrees 10
            // minutes, about 2.166667.
            assertEquals(41.5, car.latitude, 1e-6);
            assertEquals(2.166667, car.longitude, 1e-6);
            assertEquals(88f, car.course, 0f);
            // The description is the comment followed by the speed 036 and the course 088 from the
            // packet.
            assertEquals("on the road\n36 kn, 88\u00b0", car.getDescription());
            // its symbol '/' '>' (a car) is drawn with the icon of table 0, row 1, column 13
            assertNotNull(car.bitmap);
            AprsService.AprsStation micE = aprs.stations.get("EA3XYZ");
            assertEquals(33.427333, micE.latitude, 1e-6);
            assertEquals(-112.129, micE.longitude, 1e-6);
            assertEquals(251f, micE.course, 0f);
            // The object's description starts with its trimmed name followed by its comment.
            assertTrue(aprs.stations.get("EA3CLB").getDescription().startsWith("MEETING Club meeting"));

            // The same object with '_' in place of '*' is killed, so the service removes it and
            // leaves two stations.
            server.feed("EA3CLB>APRS,TCPIP*:;MEETING  _111111z4130.50N/00211.00E-");
            LiveFeedsTest.await(() -> aprs.stations.size() == 2);
            assertFalse(aprs.stations.containsKey("EA3CLB"));

            // Stopping also turns off the `aprsActive` setting and empties the station map.
            app.services.stop(LoggerConstants.Kind.APRS);
            assertFalse(aprs.isRunning());
            assertFalse(app.settings.aprsActive);
            assertTrue(aprs.stations.isEmpty());
        }
    }

    @Test
    public void compressedPositionsDecode_aShortObjectIsAFault() throws Exception {
        ConnectionInfo packet = AprsParser.parse("EA3ABC>APRS,TCPIP*:=/5L!!<*e7>7P[ compressed");
        Position p = ((PositionPacketBody) packet.getProfile()).getPosition();
        assertEquals(49.5, p.getLatitude(), 1e-4);
        assertEquals(-72.75, p.getLongitude(), 1e-4);
        assertEquals('>', p.getSymbolCode());
        assertEquals(88f, ((CourseEntity) packet.getProfile().getNamedEntity()).getValue(), 0f);
        // The speed is 36 knots stored in metres per second: 36 × 0.514444 ≈ 18.52.
        assertEquals(36 * 0.514444f, p.getSpeed(), 1e-3f);

        // The object is cut off inside its timestamp, so parsing does not fail outright; it gives
        // a connected result with a raw body instead of a position.
        ConnectionInfo shortObject = AprsParser.parse("EA3ABC>APRS,TCPIP*:;MEETING  *1111");
        assertTrue(shortObject.connected);
        assertTrue(shortObject.getProfile() instanceof RawPacketBody);
    }
}
