package com.obdera.oruxmaps.actividades;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main map on a screen taller than three tiles (its own class: the mosaic reads the display's size once, at its class's load). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1100dp")
public class TallMapViewTest {
    @Test
    public void anOfflineMapCoversTheViewToItsEdges() throws Exception {
        ActivityMap2Test.installed(1);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        ActivityMap2Test.pickBlueMap(map);
        map.getMapController().centerOn(40.4135, -3.7354); // the blue map's centre
        Bitmap picture = Bitmap.createBitmap(map.mosaicView.getWidth(), map.mosaicView.getHeight(), Bitmap.Config.ARGB_8888);
        int w = picture.getWidth() - 1, h = picture.getHeight() - 1;
        MapScreens.await(() -> {
            map.mosaicView.draw(new Canvas(picture));
            // the corners and the middles of the edges
            for (int[] p : new int[][]{{0, 0}, {w, 0}, {0, h}, {w, h}, {w / 2, 0}, {w / 2, h}, {0, h / 2}, {w, h / 2}}) {
                if (picture.getPixel(p[0], p[1]) != Color.BLUE) return false;
            }
            return true;
        });
    }
}
