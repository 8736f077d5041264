package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.routing.util.EncodingManager;
import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.GraphHopperRouter;
import unnamed.GraphHopperTask;
import unnamed.Track;
import unnamed.TrackPoint2;
import unnamed.Waypoint3;

/**
 * Job 7: the route builder's offline routing (the task the map's route builder panel starts with
 * the chosen weighting and vehicle) on a graph built from a small OSM street grid.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteBuilderTest {

    @Test
    public void routesBetweenTwoWaypointsAlongTheStreets() throws Exception {
        Screens.started();
        File graph = new File(Aplicacion.instance.getFilesDir(), "grid-gh");
        GraphHopperOSM hopper = new GraphHopperOSM();
        hopper.setOSMFile(new File(getClass().getResource("/routing/grid.osm").toURI()).getAbsolutePath());
        hopper.setGraphHopperLocation(graph.getAbsolutePath());
        hopper.setEncodingManager(new EncodingManager("car"));
        hopper.importOrLoad();
        hopper.close();

        // as the settings do when the graph folder is chosen (off the main thread)
        Thread chosen = new Thread(() -> {
            GraphHopperRouter.saveRoutingProfile(GraphHopperRouter.readProfileFromDir(graph.getAbsolutePath()));
            Aplicacion.instance.settings.dirRoutePath = graph.getAbsolutePath();
        });
        chosen.start();
        chosen.join();

        AtomicReference<Message> answer = new AtomicReference<>();
        Handler map = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer.set(Message.obtain(msg));
            }
        };
        Waypoint3 from = new Waypoint3(null, 0, 0, -5.5999, 42.6001, 0f, new Date(), 1, "A", "");
        Waypoint3 to = new Waypoint3(null, 0, 0, -5.5971, 42.6029, 0f, new Date(), 1, "B", "");
        new GraphHopperTask().route(Arrays.asList(from, to), map, false, "fastest", "car");
        await(() -> answer.get() != null);

        assertEquals(6749, answer.get().what);
        assertEquals(String.valueOf(answer.get().obj), 0, answer.get().arg1);
        Track route = (Track) answer.get().obj;
        TrackPoint2 first = route.firstTrackPoint();
        TrackPoint2 last = route.lastPoint();
        assertEquals(42.600, first.latitude, 2e-4);
        assertEquals(-5.600, first.longitude, 2e-4);
        assertEquals(42.603, last.latitude, 2e-4);
        assertEquals(-5.597, last.longitude, 2e-4);
        // along the grid: 3 blocks north and 3 east, about 333 m + 245 m, less the ends off the corners
        assertTrue(String.valueOf(route.totalDistance), route.totalDistance > 540 && route.totalDistance < 590);
    }
}
