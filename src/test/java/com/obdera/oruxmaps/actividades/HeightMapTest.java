package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.gl.ActivityHeightMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import unnamed.MapRepository;
import unnamed.MapTile;

/**
 * Job 9: the 3D height map opens on an offline map and a DEM file. GL does not draw under
 * Robolectric: the test checks that the screen builds each grid tile's height mesh and texture
 * bitmap from the DEM and the map's tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class HeightMapTest {

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void opensOnTheMapAndDemAndBuildsMeshesAndTextures() throws Exception {
        Aplicacion app = MapScreens.started();
        MapSelectorTest.offlineMap(new File(app.settings.dirCalibration), "Sierra");
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
        // one degree of DEM, 121 x 121 samples rising to the north-east
        File dem = new File(app.settings.dirDem);
        dem.mkdirs();
        ByteBuffer samples = ByteBuffer.allocate(121 * 121 * 2);
        for (int row = 0; row < 121; row++) for (int col = 0; col < 121; col++) samples.putShort((short) (600 + col * 4 + (120 - row) * 3));
        try (FileOutputStream out = new FileOutputStream(new File(dem, "N40W004.HGT"))) {
            out.write(samples.array());
        }
        Intent intent = new Intent(app, ActivityHeightMap.class).putExtra("online", false).putExtra("mapa", "Sierra")
                .putExtra("indiceMapa", 0).putExtra("tileSize", 256f).putExtra("escala", 1f)
                .putExtra("x", 15 * 256 + 128f).putExtra("y", 12 * 256 + 128f);
        ActivityController<ActivityHeightMap> c = Robolectric.buildActivity(ActivityHeightMap.class, intent).setup();
        ActivityHeightMap screen = c.get();
        assertFalse(screen.isFinishing());
        MapScreens.await(() -> !screen.loadingDialog.isShowing());
        MapTile[] tiles = (MapTile[]) field(screen.heightMapView, "tiles");
        MapScreens.await(() -> {
            for (MapTile t : tiles) if (t != null && t.getBitmap() != null) return true;
            return false;
        });
        int meshes = 0;
        for (MapTile t : tiles) if (t != null && field(t, "mesh") != null) meshes++;
        assertEquals(tiles.length, meshes);
        c.pause().stop().destroy();
    }
}
