package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.RouteEditorOverlay;
import unnamed.Track;
import unnamed.TrackDatabase;

/** Job 6: the route editor deletes a point of a stored track and splits its segment at another; the saved track has both changes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteEditorTest {

    @Test
    public void deletesTheLastPoint_splitsAtTheThird_theSavedTrackHasBothChanges() {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.60, 42.62, -5.60, 42.63, -5.60, 42.64, -5.60);
        ActivityRouteEditor screen = Screens.start(ActivityRouteEditor.class, new Intent().putExtra("track", t.dbId).putExtra("lat", 42.62).putExtra("lon", -5.60)).get();
        RouteEditorOverlay overlay = screen.selection;
        await(() -> overlay.segments.size() > 0);
        RouteEditorOverlay.Segment drawn = overlay.segments.get(0);
        // the last point, where the overlay draws it (map pixels), is deleted
        overlay.findClosestPoint(drawn.originX + (int) drawn.points[8], drawn.originY + (int) drawn.points[9]);
        assertEquals(4, overlay.getSelectedPoint().pointIndex);
        screen.findViewById(R.id.Bt_del).performClick();
        await(() -> overlay.segments.size() > 0 && overlay.segments.get(0).points.length == 8);
        drawn = overlay.segments.get(0);
        // then the segment is split at the third point
        overlay.findClosestPoint(drawn.originX + (int) drawn.points[4], drawn.originY + (int) drawn.points[5]);
        assertEquals(2, overlay.getSelectedPoint().pointIndex);
        screen.findViewById(R.id.Bt_split).performClick();
        Screens.answerLatestDialog(-1);
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        Screens.answerLatestDialog(-1);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Track saved = TrackDatabase.getInstance().loadTrack(shadowOf(screen).getResultIntent().getLongExtra("tk_id", -1), false, true, false, false);
        assertEquals(2, saved.getSegments().size());
        assertEquals(3, saved.getSegments().get(0).size2());
        assertEquals(2, saved.getSegments().get(1).size2());
        assertEquals(42.62, saved.getSegments().get(1).firstPoint().latitude, 1e-6);
    }
}
