/*
 * Checks the UTM text of a fix in Madrid, then selects a custom grid by EPSG code in the profile
 * preferences and checks that its projection gives the same easting and northing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: a point's UTM text, and the custom grid chosen in the settings by EPSG code. */
@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest {

    @Test
    public void utmTextAndCustomGridFromTheSettings() throws Exception {
        Aplicacion app = MapEngine.started();
        Location fix = new Location("gps");
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        String[] text = CoordinateFormatter.formatLocation(fix, 4, DatumRegistry.defaultDatum, null);
        // The third formatted text holds the zone and coordinates separated by spaces, and each is
        // checked to within 20 m.
        String[] utm = text[2].split(" ");
        assertEquals("30T", utm[0]);
        assertEquals(440291, Integer.parseInt(utm[1]), 20);
        assertEquals(4474254, Integer.parseInt(utm[2]), 20);

        android.content.SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        // EPSG:25830 is ETRS89 / UTM zone 30N, so it should agree with the UTM text above to
        // within the same 20 m.
        prefs.edit().putString("cust_grid", "EPSG:25830").commit();
        // Applies the changed preferences so the map source picks up the new grid renderer.
        PreferenceProfiles.applyMapPrefs(prefs);
        GridDefinition grid = MapSource.getRenderer();
        assertNotNull(grid);
        double[] en = grid.project(40.4168, -3.7038, new double[2]);
        assertEquals(440291, en[0], 20);
        assertEquals(4474254, en[1], 20);
    }
}
