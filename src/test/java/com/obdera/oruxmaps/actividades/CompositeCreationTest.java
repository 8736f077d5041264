/*
 * Builds composite maps through the two creation screens and checks that the result is found again
 * after a rescan. Each test first writes two maps where the app looks for them: offline map files
 * in the calibration folder, or online sources in the sources file. It then reloads, so the
 * creation screen's spinner lists both. addLayers adds spinner entries in order, and saving
 * through menu item 2 must finish the screen with RESULT_OK. A second reload then has to find the
 * new map by its name, with the composite type.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import unnamed.MapRepository;
import unnamed.MapSource;

/** Job 5: offline and online composite maps made of two maps each are saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class CompositeCreationTest {

    /**
     * Adds the first count entries of the map spinner as layers, so the spinner must hold at least
     * count entries.
     */
    static void addLayers(ActivityCompositeCreation screen, int count) {
        Spinner maps = screen.findViewById(R.id.Sp_ns);
        for (int i = 0; i < count; i++) {
            maps.setSelection(i);
            // Lets the spinner's selection callback run before the add button reads the chosen
            // map.
            ShadowLooper.idleMainLooper();
            screen.findViewById(R.id.button1).performClick();
        }
    }

    @Test
    public void offlineCompositeOfTwoMapsIsSavedAndListed() throws Exception {
        Aplicacion app = MapScreens.started();
        File maps = new File(app.settings.dirCalibration);
        MapSelectorTest.offlineMap(maps, "Base");
        MapSelectorTest.offlineMap(maps, "Trails");
        // Rescans so both new files are known before the creation screen fills its spinner.
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        ActivityCompositeOfflineCreation screen = Robolectric.buildActivity(ActivityCompositeOfflineCreation.class,
                new Intent(app, ActivityCompositeOfflineCreation.class)).setup().get();
        addLayers(screen, 2);
        // Both layers are listed one per line, Trails above Base.
        assertEquals("Trails (1.0)\nBase (1.0)", screen.<android.widget.TextView>findViewById(R.id.Tv_mapas).getText().toString());
        screen.<android.widget.EditText>findViewById(R.id.Et_mapname).setText("Both");
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // Rescans again, because the saved composite is only looked up by name from the manager's
        // scanned list.
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        MapSource composite = app.mapManager.findMapByName("Both");
        assertNotNull(composite);
        assertEquals(MapSource.MapType.MULTI_OFFLINE, composite.getType());
    }

    @Test
    public void onlineCompositeOfTwoSourcesIsSavedAndListed() throws Exception {
        Aplicacion app = MapScreens.started();
        MapSelectorTest.onlineSource(new File(app.externalStoragePath + unnamed.AppPaths.MAP_SOURCES_FILE),
                "Topo", "http://tiles.example/tiles/{$z}/{$x}/{$y}.png", "Hiking", "http://tiles.example/hike/{$z}/{$x}/{$y}.png");
        // Rereads the sources file so the creation screen lists both sources.
        app.storageManager.reload();
        ActivityCompositeOnlineCreation screen = Robolectric.buildActivity(ActivityCompositeOnlineCreation.class,
                new Intent(app, ActivityCompositeOnlineCreation.class)).setup().get();
        addLayers(screen, 2);
        screen.<android.widget.EditText>findViewById(R.id.Et_mapname).setText("Topo and trails");
        screen.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        app.storageManager.reload();
        MapSource composite = app.storageManager.findSource("Topo and trails");
        assertNotNull(composite);
        assertEquals(MapSource.MapType.MULTI_ONLINE, composite.getType());
    }
}
