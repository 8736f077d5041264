package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new profile's saved values come back into the app's settings when the profile is chosen and loaded. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceProfilesTest {

    @Test
    public void savedProfileValuesReachTheSettings() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // the profile list and folder are kept in statics; an earlier test's application may have filled them
        PreferenceProfiles._profileList.clear();
        PreferenceProfiles._cacheDir = null;
        assertTrue(PreferenceProfiles.createProfile(null, "hike"));
        PreferenceProfiles.getProfileEditor("hike").putString("units_dist", "mi").putString("units_speed", "min/km")
                .putBoolean("append_date", false).commit();
        PreferenceProfiles.setCurrentProfile("hike");
        PreferenceProfiles.loadAllPreferences();

        assertEquals("hike", PreferenceProfiles.getCurrentProfile());
        assertEquals("hike", app.settings.currentProfile);
        assertEquals(6.21371192E-4, app.settings.distanceFactor, 1e-12);
        assertFalse(app.settings.appendDate);
        // 12 km/h is a pace of 5 min/km; the speed converter still gives km/h
        assertEquals(5.0, app.settings.currentConverter.convert(12 / 3.6), 1e-6);
        assertEquals(12.0, app.settings.speedConverter.convert(12 / 3.6), 1e-6);

        PreferenceProfiles.setCurrentProfile("default");
        PreferenceProfiles.loadAllPreferences();
        assertEquals(0.001, app.settings.distanceFactor, 1e-12);
        assertTrue(app.settings.appendDate);

        // back on the copy: its values were kept
        PreferenceProfiles.setCurrentProfile("hike");
        PreferenceProfiles.loadAllPreferences();
        assertEquals("mi", app.settings.unitsDistance);
        assertFalse(app.settings.appendDate);
    }
}
