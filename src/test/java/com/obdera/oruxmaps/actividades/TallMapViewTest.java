package com.obdera.oruxmaps.actividades;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
        awaitCovered(map);
    }

    /** A tap, then a slow drag lifted while the finger still moves: each gesture's end lets the map load tiles again. */
    @Test
    public void afterATapAndASlowDragTheMapMovedByTheAppLoadsItsTiles() throws Exception {
        ActivityMap2Test.installed(1);
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        ActivityMap2Test.pickBlueMap(map);
        View view = map.mosaicView;
        ActivityMap2Test.tap(map, view.getWidth() / 2f, view.getHeight() / 2f);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 300, 0));
        for (int i = 1; i <= 10; i++) // 100 px/s, too slow to start a fling
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, 200, 300 + 5 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 550, MotionEvent.ACTION_UP, 200, 350, 0));
        map.getMapController().centerOn(40.4135, -3.7354);
        awaitCovered(map);
    }

    /** Draws the map view until its corners and the middles of its edges are the blue map's. */
    private static void awaitCovered(ActivityMap2 map) throws InterruptedException {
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
