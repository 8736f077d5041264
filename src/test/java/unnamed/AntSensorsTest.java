/*
 * Checks that the ANT+ device search lists the heart-rate monitor and bike speed sensor in range
 * but not the weight scale, and stores the monitor's number in the settings. It then starts the
 * ANT logger and checks that a heart rate sent by the monitor's plugin client shows in the
 * dashboard's pulse field. The calls run in order: search, reload preferences, register the
 * dashboard listener, start the logger, then send the beat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pccbase.AntRadio;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityAntDeviceSearch;
import com.obdera.oruxmaps.actividades.ActivityMap2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * ANT+ sensors through the plugin stand-in: the search screen lists the sensors in range by type
 * and stores their numbers; the heart-rate monitor's beats then reach the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AntSensorsTest {

    @Test
    public void searchStoresTheMonitorAndItsBeatsReachTheDashboard() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        // Empties the radio's device list so the search sees only the three devices added below.
        AntRadio.clear();
        // one logger and sensor manager per app: those of an earlier test's app go
        AntPlusLogger.instance = null;
        AntSensorManager.instance = null;
        // Keeps the monitor so its plugin client can be reached later to send a beat.
        AntRadio.Device monitor = AntRadio.add(DeviceType.HEARTRATE, 4711, "HRM");
        AntRadio.add(DeviceType.BIKE_SPD, 99, "Speed");
        // The scale is in range but must not show in the list, as the assertion below requires.
        AntRadio.add(DeviceType.WEIGHT_SCALE, 5, "Scale");

        ActivityAntDeviceSearch search = Robolectric.buildActivity(ActivityAntDeviceSearch.class,
                new Intent(app, ActivityAntDeviceSearch.class)).setup().get();
        // Runs the main looper so search results posted to it reach the list's adapter before the
        // rows are read.
        ShadowLooper.idleMainLooper();
        ListView list = search.findViewById(R.id.listView_FoundDevices);
        List<String> rows = new ArrayList<>();
        // Builds each row's view from the adapter and reads its type text, giving one entry per
        // listed device in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView type = list.getAdapter().getView(i, null, list).findViewById(R.id.textView_multiDeviceType);
            rows.add(type.getText().toString());
        }
        assertEquals("[Heart rate, Bike speed]", rows.toString());
        // Reloads the settings from the profile preferences, so `antHrmId` holds the number that
        // the search wrote for the monitor, 4711.
        PreferenceProfiles.loadAllPreferences();
        assertEquals(4711, app.settings.antHrmId);

        List<String> pulse = new ArrayList<>();
        // Collects every value the pulse field receives, located by the field's title.
        app.prefsHelper.register(cell -> pulse.add(cell.value), DashboardModel.DashboardFieldType.PULSO.title);
        app.services.start(LoggerConstants.Kind.ANTLOGGER, true, false, false, false, false, false, false);
        // Resuming the map activity is part of the start sequence the logger needs before beats
        // flow.
        app.services.onActivityResumed(ActivityMap2.class); // as the map does at its start
        ShadowLooper.idleMainLooper();
        ((AntPlusHeartRatePcc) monitor.clients().get(0)).sendHeartRate(131);
        ShadowLooper.idleMainLooper();
        // The list is the failure message, and only the presence of 131 among the shown values is
        // required.
        assertTrue(pulse.toString(), pulse.contains("131"));
    }
}
