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

import unnamed.ElevationTest;
import unnamed.MapRepository;
import unnamed.MapTile;
import unnamed.Projection2;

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

    /** The offline map "Sierra" over N40..41 W4..3, in the maps list. */
    static void offlineMap(Aplicacion app) {
        MapSelectorTest.offlineMap(new File(app.settings.dirCalibration), "Sierra");
        app.mapManager.initialize(true, new MapRepository.ScanResult2());
    }

    /** The height map screen opened on "Sierra", as the map's menu opens it. */
    static ActivityController<ActivityHeightMap> open(Aplicacion app) {
        Intent intent = new Intent(app, ActivityHeightMap.class).putExtra("online", false).putExtra("mapa", "Sierra")
                .putExtra("indiceMapa", 0).putExtra("tileSize", 256f).putExtra("escala", 1f)
                .putExtra("x", 15 * 256 + 128f).putExtra("y", 12 * 256 + 128f);
        return Robolectric.buildActivity(ActivityHeightMap.class, intent).setup();
    }

    @Test
    public void opensOnTheMapAndDemAndBuildsMeshesAndTextures() throws Exception {
        Aplicacion app = MapScreens.started();
        offlineMap(app);
        // one degree of DEM, 121 x 121 samples rising to the north-east
        File dem = new File(app.settings.dirDem);
        dem.mkdirs();
        ByteBuffer samples = ByteBuffer.allocate(121 * 121 * 2);
        for (int row = 0; row < 121; row++) for (int col = 0; col < 121; col++) samples.putShort((short) (600 + col * 4 + (120 - row) * 3));
        try (FileOutputStream out = new FileOutputStream(new File(dem, "N40W004.HGT"))) {
            out.write(samples.array());
        }
        ActivityController<ActivityHeightMap> c = open(app);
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

    /** Where no HGT file answers, the heights come from a DEM tile (100 x 100 samples over N40..41 W4..3, 700 m + 3 a row southward + 1 a column eastward). */
    @Test
    public void aDemTileGivesTheHeights() throws Exception {
        Aplicacion app = MapScreens.started();
        offlineMap(app);
        ElevationTest.writeDem(new File(app.settings.dirDem), 41, (row, col) -> 700 + 3 * row + col);
        app.elevationData.initSources();
        ActivityController<ActivityHeightMap> c = open(app);
        Projection2 projection = app.mapManager.findMapByName("Sierra").layers[0].getProjection();
        int[] px = projection.metersToPixels(40.7, -3.3, new int[2]);
        double[] at = projection.pixelsToCoords(px[0], px[1], new double[2]);
        assertEquals(700 + 3 * (41 - at[0]) * 100 + (at[1] + 4) * 100, c.get().tileProvider.heightAt(px[0], px[1]), 4);
        c.pause().stop().destroy();
    }
}
