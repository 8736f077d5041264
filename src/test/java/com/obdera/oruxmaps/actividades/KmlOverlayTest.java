/*
 * Loads a KML file into the main map through the overlay menu and waits until the overlay service
 * reports tracks. It then draws the map view onto a canvas that counts path and icon calls, to see
 * what the overlay drew. Next it opens the overlay tree dialog, checks the document and its two
 * folders, and long-presses each folder in turn to hide it, redrawing after each press. draw()
 * asks the overlay to rebuild and idles the main looper before it draws. OverlayLayerService is
 * fetched with getInstance() each time it is needed.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MyExpandableListViewKml;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;

import unnamed.OverlayLayerService;

/** A KML overlay loaded from the main map's overlay menu: its folders in the tree, drawn, a hidden folder not drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KmlOverlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before the test so that ActivityMap2Test.start can launch the map.
     */
    @Before
    public void installed() throws Exception {
        ActivityMap2Test.installed(1);
    }

    /** Counts the paths and icons drawn on it. */
    static class CountingCanvas extends Canvas {
        /**
         * How many drawPath calls were made, and how many drawBitmap calls with any bitmap other
         * than tileLoading.
         */
        int paths, bitmaps;
        Bitmap tileLoading; // the map view's mark on a tile still loading is no overlay icon

        /**
         * Backed by a 480 x 800 ARGB bitmap; the two overrides below count calls and never draw
         * into it.
         */
        CountingCanvas() {
            super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            paths++;
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Compared by reference, so only the exact placeholder instance set by draw() is
            // skipped; while tileLoading is null every bitmap counts.
            if (bitmap != tileLoading) bitmaps++;
        }
    }

    @Test
    public void foldersListInTheTreeAndAHiddenFolderIsNotDrawn() throws Exception {
        File kml = tmp.newFile("walks.kml");
        try (FileWriter w = new FileWriter(kml)) {
            // Two line placemarks sit in Trails and one point in Huts; only Ridge names a style,
            // through "#red".
            w.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Walks</name>"
                    + "<Style id=\"red\"><LineStyle><color>ff0000ff</color><width>4</width></LineStyle></Style>"
                    + "<Folder><name>Trails</name><Placemark><name>Ridge</name><styleUrl>#red</styleUrl><LineString><coordinates>"
                    + "-3.1,39.9,600 -3.0,40.0,605 -2.9,40.1,610</coordinates></LineString></Placemark>"
                    + "<Placemark><name>Valley</name><LineString><coordinates>-3.1,40.1,500 -2.9,39.9,520</coordinates></LineString></Placemark></Folder>"
                    + "<Folder><name>Huts</name><Placemark><name>Refuge</name><Point><coordinates>-3.05,39.95,605</coordinates></Point></Placemark></Folder>"
                    + "</Document></kml>");
        }
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());
        map.getMapController().centerOn(40.0, -3.0);
        // The menu item starts a chooser for a result, and answering it with the file's Uri is
        // what loads the KML.
        shadowOf(map).clickMenuItem(R.id.nav_overlay_load);
        Intent chooser = shadowOf(map).getNextStartedActivityForResult().intent;
        shadowOf(map).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kml)));
        OverlayLayerService overlays = OverlayLayerService.getInstance();
        // Polls up to 600 times, 20 ms apart, which is about 12 s at most, idling the looper each
        // time; the assert below fails if no track ever appears.
        for (int i = 0; i < 600 && !overlays.hasTracks(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(overlays.hasTracks());
        CountingCanvas shown = draw(map);
        // the second line has no style: it is drawn in the default path style
        assertEquals(2, shown.paths);
        // The single icon is the Refuge point in Huts.
        assertEquals(1, shown.bitmaps);

        shadowOf(map).clickMenuItem(R.id.nav_overlay_tweak);
        ShadowLooper.idleMainLooper();
        MyExpandableListViewKml tree = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        // One group, the document "Walks", whose two children are its folders in file order; only
        // Huts, the folder holding the point, is labelled with "POIs" before it.
        assertEquals(1, adapter.getGroupCount());
        assertEquals("Walks", adapter.getGroup(0).toString());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("[Trails]", adapter.getChild(0, 0).toString());
        assertEquals("POIs [Huts]", adapter.getChild(0, 1).toString());
        // a long press on a folder hides it
        View trails = adapter.getChildView(0, 0, false, null, tree);
        // Flat position 1 is the first child row after the group row at 0, and the id passed is
        // the child index; position 2 with id 1 is used for Huts below.
        tree.getOnItemLongClickListener().onItemLongClick(tree, trails, 1, 0);
        CountingCanvas hidden = draw(map);
        // With Trails hidden both lines are gone, but the Huts icon is still drawn.
        assertEquals(0, hidden.paths);
        assertEquals(1, hidden.bitmaps);
        View huts = adapter.getChildView(0, 1, true, null, tree);
        tree.getOnItemLongClickListener().onItemLongClick(tree, huts, 2, 1);
        // With Huts hidden as well, no icon is left.
        assertEquals(0, draw(map).bitmaps);
    }

    /** The main map's view drawn once the overlay's paths are rebuilt. */
    static CountingCanvas draw(ActivityMap2 map) throws Exception {
        // Calling onTileLoaded(null, -1) makes the overlay rebuild; the looper is then idled 50
        // times, 20 ms apart (about 1 s), before the draw.
        OverlayLayerService.getInstance().getOverlay().onTileLoaded(null, -1);
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        CountingCanvas c = new CountingCanvas();
        com.obdera.oruxmaps.misviews.MosaicView2 view = map.findViewById(R.id.mosaic_view);
        // The view's placeholder is excluded so that tiles still loading are not counted as
        // overlay icons.
        c.tileLoading = view.placeholder;
        view.draw(c);
        return c;
    }

    /**
     * Depth-first search of the view tree that returns the first MyExpandableListViewKml it meets,
     * or null if there is none.
     */
    static MyExpandableListViewKml find(View v) {
        if (v instanceof MyExpandableListViewKml) return (MyExpandableListViewKml) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                MyExpandableListViewKml found = find(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
