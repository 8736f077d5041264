/*
 * Checks that the field order and visibility saved by the sorter screen are what the trip
 * computer's dashboard page (fragment tag TC-1) shows, and that its fields take their values from
 * incoming data. The sorter is driven by dropping items, clicking row boxes and accepting with
 * menu item 2. The trip computer is then built fresh, so it reads the saved settings. Values
 * arrive either as a simulated GPS fix through the shadowed location manager or as a heart rate
 * from a fake ANT+ device. Each time, the main looper is idled so the page updates before its text
 * is read.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntRadio;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AntPlusLogger;
import unnamed.AntSensorManager;
import unnamed.BaseFragment2;
import unnamed.DashboardModel.DashboardFieldType;
import unnamed.DashboardViews;
import unnamed.FreshRecorder;
import unnamed.LoggerConstants;
import unnamed.PreferenceProfiles;

/**
 * The dashboard: the order and visibility saved in the field sorter are those of the trip
 * computer's dashboard page, whose fields show the values of the GPS fixes and of the ANT+ sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void savedOrderAndVisibilityShowTheFixes() throws Exception {
        Aplicacion app = MapScreens.started();
        FreshRecorder.reset();
        ActivityDashControlSorted sorter = Robolectric.buildActivity(ActivityDashControlSorted.class,
                new Intent(app, ActivityDashControlSorted.class)).setup().get();
        // speed dragged to the top, altitude unticked, accepted
        sorter.dropListener.drop(sorter.items.indexOf(DashboardFieldType.VELOCIDAD), 0);
        // Builds the altitude's row through the adapter and clicks its visibility box, so the
        // saved settings hide altitude.
        int altitude = sorter.items.indexOf(DashboardFieldType.ALTITUD);
        View row = sorter.listView.getAdapter().getView(altitude, null, sorter.listView);
        ((CheckBox) row.findViewById(R.id.cb_visible)).performClick();
        shadowOf(sorter).clickMenuItem(2);
        assertTrue(sorter.isFinishing());

        // GPS is enabled before the trip computer starts, so its page can receive the simulated
        // fix below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityTripComputer2Frags computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                new Intent(app, ActivityTripComputer2Frags.class)).setup().get();
        // Runs pending main-thread work so the pages are in place before the lookup by tag.
        ShadowLooper.idleMainLooper();
        BaseFragment2 page = (BaseFragment2) computer.getSupportFragmentManager().findFragmentByTag("TC-1");
        List<DashboardFieldType> shown = new ArrayList<>();
        for (DashboardViews.DashItem item : page.dashItems) {
            shown.add(item.item);
        }
        // Speed comes first because of the drop, and altitude is gone. Heading was left untouched
        // and still shows.
        assertEquals(DashboardFieldType.VELOCIDAD, shown.get(0));
        assertFalse(shown.toString(), shown.contains(DashboardFieldType.ALTITUD));
        assertTrue(shown.toString(), shown.contains(DashboardFieldType.RUMBO_GPS));

        // a fix at 10 m/s heading 90°
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setAltitude(650);
        fix.setSpeed(10);
        fix.setBearing(90);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        String speed = ((TextView) page.dashItems.get(0).getView()).getText().toString();
        // Only the integer part of the converted 10 m/s is compared. The check therefore holds
        // whatever speed unit the settings use and however many decimals the field prints.
        assertTrue(speed, speed.startsWith(String.valueOf((int) app.settings.speedConverter.convert(10))));
        assertEquals("5", text(page, DashboardFieldType.PRECISION)); // metres
    }

    @Test
    public void savedOrderMatchesWholeFieldNames() throws Exception {
        Aplicacion app = MapScreens.started();
        FreshRecorder.reset();
        ActivityDashControlSorted sorter = Robolectric.buildActivity(ActivityDashControlSorted.class,
                new Intent(app, ActivityDashControlSorted.class)).setup().get();
        // the latitude (COORDENADAS_LAT) dragged to the top, above the coordinates (COORDENADAS)
        sorter.dropListener.drop(sorter.items.indexOf(DashboardFieldType.COORDENADAS_LAT), 0);
        shadowOf(sorter).clickMenuItem(2);
        assertTrue(sorter.isFinishing());

        ActivityTripComputer2Frags computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                new Intent(app, ActivityTripComputer2Frags.class)).setup().get();
        ShadowLooper.idleMainLooper();
        BaseFragment2 page = (BaseFragment2) computer.getSupportFragmentManager().findFragmentByTag("TC-1");
        // COORDENADAS is a prefix of COORDENADAS_LAT. The page must still put the latitude field
        // first, so the saved names are matched whole.
        assertEquals(DashboardFieldType.COORDENADAS_LAT, page.dashItems.get(0).item);
    }

    @Test
    public void antHeartRateShowsOnTheDashboard() throws Exception {
        Aplicacion app = MapScreens.started();
        // Empties the fake ANT radio so that only the monitor added below, with device number
        // 4711, can be found.
        AntRadio.clear();
        AntPlusLogger.instance = null; // one per app: that of an earlier test's app goes
        AntSensorManager.instance = null;
        AntRadio.Device monitor = AntRadio.add(DeviceType.HEARTRATE, 4711, "HRM");
        // The profile's heart-rate sensor id matches that device number, and the pulse field is
        // switched on. loadAllPreferences then makes the app read both settings.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("ant_hrmid", "4711")
                .putBoolean(DashboardFieldType.PULSO.key, true).commit();
        PreferenceProfiles.loadAllPreferences();
        app.services.start(LoggerConstants.Kind.ANTLOGGER, true, false, false, false, false, false, false);
        app.services.onActivityResumed(ActivityMap2.class); // as the map does at its start
        ActivityTripComputer2Frags computer = Robolectric.buildActivity(ActivityTripComputer2Frags.class,
                new Intent(app, ActivityTripComputer2Frags.class)).setup().get();
        ShadowLooper.idleMainLooper();
        ((AntPlusHeartRatePcc) monitor.clients().get(0)).sendHeartRate(143);
        ShadowLooper.idleMainLooper();
        assertEquals("143", text((BaseFragment2) computer.getSupportFragmentManager().findFragmentByTag("TC-1"), DashboardFieldType.PULSO));
    }

    /** The value (the text up to its unit) of the page's field of that type, or null when the page does not show it. */
    private static String text(BaseFragment2 page, DashboardFieldType type) {
        // Only the first field of the given type is read, and only its text before the first
        // space: a text of "143 bpm" would give "143".
        for (DashboardViews.DashItem item : page.dashItems) {
            if (item.item == type) return ((TextView) item.getView()).getText().toString().split(" ")[0];
        }
        return null;
    }
}
