/*
 * Robolectric tests open the route editor on tracks saved through Screens.saveTrack and work it as
 * a user would: they select points by their drawn pixels, press the delete and split buttons,
 * save, and touch the map view. The saved result is read back from TrackDatabase with the id the
 * screen returns in tk_id. Steps that depend on the screen's own work go through Screens.await,
 * because the overlay's segments are filled in only after the screen starts. The drawing tests
 * share three helpers: editorOnARidge sets up a three-point track, picture renders the map view to
 * a bitmap and finger replays a touch gesture.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import unnamed.GeoPoint;
import unnamed.RouteEditorOverlay;
import unnamed.Track;
import unnamed.TrackDatabase;

/** Job 6: the route editor deletes a point of a stored track and splits its segment at another; the saved track has both changes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteEditorTest {

    @Test
    public void deletesTheLastPoint_splitsAtTheThird_theSavedTrackHasBothChanges() {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.60, 42.62, -5.60, 42.63, -5.60, 42.64, -5.60);
        // The intent carries the track's database id and a position to open at, the track's third
        // point.
        ActivityRouteEditor screen = Screens.start(ActivityRouteEditor.class, new Intent().putExtra("track", t.dbId).putExtra("lat", 42.62).putExtra("lon", -5.60)).get();
        RouteEditorOverlay overlay = screen.selection;
        await(() -> overlay.segments.size() > 0);
        // points holds x, y pairs as offsets from originX and originY, so pair k sits at indexes
        // 2k and 2k+1; indexes 8 and 9 are the fifth and last point.
        RouteEditorOverlay.Segment drawn = overlay.segments.get(0);
        // the last point, where the overlay draws it (map pixels), is deleted
        overlay.findClosestPoint(drawn.originX + (int) drawn.points[8], drawn.originY + (int) drawn.points[9]);
        assertEquals(4, overlay.getSelectedPoint().pointIndex);
        screen.findViewById(R.id.Bt_del).performClick();
        // After the delete the segment is redrawn; 8 entries mean 4 points remain, from latitude
        // 42.60 to 42.63.
        await(() -> overlay.segments.size() > 0 && overlay.segments.get(0).points.length == 8);
        drawn = overlay.segments.get(0);
        // then the segment is split at the third point
        overlay.findClosestPoint(drawn.originX + (int) drawn.points[4], drawn.originY + (int) drawn.points[5]);
        assertEquals(2, overlay.getSelectedPoint().pointIndex);
        screen.findViewById(R.id.Bt_split).performClick();
        // -1 is the value of DialogInterface.BUTTON_POSITIVE, so each call confirms the dialog
        // just shown.
        Screens.answerLatestDialog(-1);
        // The option with id 1, once confirmed, saves the track and closes the editor with
        // RESULT_OK.
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        Screens.answerLatestDialog(-1);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Track saved = TrackDatabase.getInstance().loadTrack(shadowOf(screen).getResultIntent().getLongExtra("tk_id", -1), false, true, false, false);
        // Splitting the 4 points at index 2 gives 3 + 2 points: the split point ends the first
        // segment and also starts the second, so the second segment's first latitude is 42.62.
        assertEquals(2, saved.getSegments().size());
        assertEquals(3, saved.getSegments().get(0).size());
        assertEquals(2, saved.getSegments().get(1).size());
        assertEquals(42.62, saved.getSegments().get(1).firstPoint().latitude, 1e-6);
    }

    @Test
    public void aWaypointDeletedInTheEditorIsGoneFromTheSavedTrack() {
        Track t = Screens.saveTrack("Ridge", Aplicacion.instance.getString(R.string.defaultt), 42.61, -5.64, 42.62, -5.60, 42.63, -5.56);
        // The waypoint is tied to the track through trackId and saved before the editor opens, so
        // it is loaded together with the track.
        unnamed.Waypoint3 col = new unnamed.Waypoint3(null, 0, 0, -5.62, 42.64, 600f, new java.util.Date(1_600_000_000_000L), 1, "Col", "");
        col.trackId = t.dbId;
        TrackDatabase.getInstance().savePoi(col);
        ActivityRouteEditor screen = Screens.start(ActivityRouteEditor.class, new Intent().putExtra("track", t.dbId)).get();
        // Waiting for visible as well as for segments gives the waypoint a drawn position to tap.
        await(() -> screen.selection.segments.size() > 0 && screen.selection.visible);
        unnamed.Waypoint3 shown = screen.track.getWaypoints().get(0);
        // The tap lands half the icon's height above the waypoint's screen position and must
        // select the waypoint, not a track point.
        screen.selection.findClosestPoint(shown.screenX, shown.screenY - shown.halfHeight);
        assertEquals(shown, screen.selection.getSelectedWaypoint());
        screen.findViewById(R.id.Bt_del).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        Screens.answerLatestDialog(-1);
        await(screen::isFinishing);
        // Only the waypoint is gone; the three track points are saved unchanged.
        Track saved = TrackDatabase.getInstance().loadTrack(shadowOf(screen).getResultIntent().getLongExtra("tk_id", -1), false, true, true, false);
        assertEquals(0, saved.getWaypoints().size());
        assertEquals(3, saved.getSegments().get(0).size());
    }

    /** The editor on a track of three points, south-west to north-east, its middle point at the view's centre once drawn. */
    private static ActivityRouteEditor editorOnARidge() {
        Track t = Screens.saveTrack("Ridge", Aplicacion.instance.getString(R.string.defaultt), 42.61, -5.64, 42.62, -5.60, 42.63, -5.56);
        ActivityRouteEditor screen = Screens.start(ActivityRouteEditor.class, new Intent().putExtra("track", t.dbId)).get();
        await(() -> screen.selection.segments.size() > 0 && screen.selection.visible);
        return screen;
    }

    private static Bitmap picture(ActivityRouteEditor screen) {
        // The bitmap matches the map view's current size, and ARGB_8888 keeps the exact colours
        // that the pixel checks compare.
        Bitmap picture = Bitmap.createBitmap(screen.mapView.getWidth(), screen.mapView.getHeight(), Bitmap.Config.ARGB_8888);
        screen.mapView.draw(new Canvas(picture));
        return picture;
    }

    /** A finger put down at the first point, held (a long press when over 500 ms), moved through the others and lifted; the picture just before it lifts. */
    private static Bitmap finger(ActivityRouteEditor screen, long heldMillis, float... xy) {
        long down = android.os.SystemClock.uptimeMillis();
        // Every event in the gesture uses the same down time as its start.
        screen.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Advancing the main looper's clock by heldMillis lets the long-press timer fire before
        // any move arrives.
        ShadowLooper.idleMainLooper(heldMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 2; i < xy.length; i += 2) {
            // Each move's time is heldMillis plus its pair index past the down time, so the times
            // rise in order.
            screen.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        // The picture is taken before ACTION_UP so that what is drawn while the finger is down can
        // be checked.
        Bitmap held = picture(screen);
        // The lift happens at the last pair, with a time later than any move.
        screen.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + heldMillis + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        ShadowLooper.idleMainLooper();
        return held;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTrackIsDrawnWhereItIs_aPointAddedOrDraggedLandsUnderTheFinger() {
        ActivityRouteEditor screen = editorOnARidge();
        RouteEditorOverlay overlay = screen.selection;
        // The middle point is drawn at the view's centre, so the pixel there has the active-track
        // colour.
        float cx = screen.mapView.getWidth() / 2f, cy = screen.mapView.getHeight() / 2f;
        assertEquals(Aplicacion.instance.settings.colorTrackActive, picture(screen).getPixel((int) cx, (int) cy));
        // the scale's bar drawn over the width it is given (its placeholder colour)
        assertEquals(Aplicacion.instance.getColor(R.color.scale_bar), Screens.pixelAtEndOf(screen, screen.findViewById(R.id.scaleView)));
        // a long press halfway to the first point adds one there
        RouteEditorOverlay.Segment drawn = overlay.segments.get(0);
        // Going back from the centre by half of points[2], points[3] lands halfway along the first
        // leg. Held 1000 ms, past 500, this is a long press. The new point is the mean of 42.61,
        // -5.64 and 42.62, -5.60, that is 42.615, -5.62, and it is inserted at index 1.
        finger(screen, 1000, cx - drawn.points[2] / 2, cy - drawn.points[3] / 2);
        Track.Segment points = screen.track.getSegments().get(0);
        assertEquals(4, points.size());
        assertEquals(42.615, points.pointAt(1).latitude, 0.002);
        assertEquals(-5.62, points.pointAt(1).longitude, 0.002);
        // the middle point, held and dragged a little to the east
        await(() -> overlay.visible);
        // After the insert the middle point is at index 2; it is held for a second, then moved 20
        // px and 40 px east.
        Bitmap held = finger(screen, 1000, cx, cy, cx + 20, cy, cx + 40, cy);
        // while held, its lines to its neighbours show in the highlight colour
        int[] pixels = new int[held.getWidth() * held.getHeight()];
        held.getPixels(pixels, 0, held.getWidth(), 0, 0, held.getWidth(), held.getHeight());
        assertTrue(java.util.Arrays.stream(pixels).anyMatch(c -> c == android.graphics.Color.YELLOW));
        await(() -> overlay.visible);
        GeoPoint moved = points.pointAt(2);
        // A 40 px move shifts the point only a little, so both coordinates stay within 0.02 of
        // their old values, yet the longitude must differ.
        assertEquals(42.62, moved.latitude, 0.02);
        assertEquals(-5.60, moved.longitude, 0.02);
        assertTrue(moved.longitude != -5.60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAreaDrawnOverTheTrackIsClosedWhereItStarted() {
        ActivityRouteEditor screen = editorOnARidge();
        ((android.widget.CheckBox) screen.findViewById(R.id.rb_tap)).setChecked(true);
        // With rb_tap ticked and no hold, the finger traces four corners: (100,100), (200,100),
        // (220,200) and (100,220).
        finger(screen, 0, 100, 100, 200, 100, 220, 200, 100, 220);
        // Closing from (100,220) back to (100,100) makes a vertical edge at x = 100, so (100,160)
        // lies on it and must be black once the route layer is drawing again.
        await(() -> screen.routeLayer.drawEnabled);
        // the edge back to the start, drawn as the area's outline
        assertEquals(android.graphics.Color.BLACK, picture(screen).getPixel(100, 160));
    }
}
