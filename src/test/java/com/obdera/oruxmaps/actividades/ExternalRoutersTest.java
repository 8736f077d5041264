package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import standins.StraightLineRouter;
import unnamed.BRouterTask;
import unnamed.LicenseManager;
import unnamed.RoutingTask;
import unnamed.Track;
import unnamed.Waypoint3;

/**
 * Routing by the outside apps, as the map's route builder panels start it: BRouter's service and
 * the All-Terrain app's, each answered by a stand-in router bound at that app's service.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalRoutersTest {

    private final StraightLineRouter router = new StraightLineRouter(42.0, 43.0, -6.0, -5.0);

    private Message route(RoutingTask task, String pkg, String[] params, double... latLon) {
        Screens.started();
        Intent service = new Intent().setClassName(pkg, "btools.routingapp.BRouterService");
        shadowOf(Aplicacion.instance).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), router);
        AtomicReference<Message> answer = new AtomicReference<>();
        Handler map = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer.set(Message.obtain(msg));
            }
        };
        Waypoint3[] points = new Waypoint3[latLon.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Waypoint3(null, 0, 0, latLon[2 * i + 1], latLon[2 * i], 0f, new Date(), 1, "", "");
        }
        task.route(Arrays.asList(points), map, false, params);
        await(() -> answer.get() != null);
        assertEquals(6749, answer.get().what);
        return answer.get();
    }

    @Test
    public void bRouterRoutesThroughTheViaPoint_itsTurnGetsItsCode() {
        // the route builder panel passes the chosen type and vehicle of these lists
        String[] types = Aplicacion.instance.getResources().getStringArray(R.array.entries_route_mod2_no_broute);
        String[] vehicles = Aplicacion.instance.getResources().getStringArray(R.array.entries_route_mod_no_broute);
        Message answer = route(new BRouterTask(), "btools.routingapp", new String[]{types[0], vehicles[1]},
                42.60, -5.60, 42.61, -5.60, 42.61, -5.59);
        assertEquals(String.valueOf(answer.obj), 0, answer.arg1);
        assertEquals(types[0], router.lastParams.getString("fast"));
        assertEquals(vehicles[1], router.lastParams.getString("v"));
        Track route = (Track) answer.obj;
        assertEquals(42.60, route.firstTrackPoint().latitude, 1e-6);
        assertEquals(-5.59, route.lastPoint().longitude, 1e-6);
        // 1.11 km north, then 0.82 km east
        assertTrue(String.valueOf(route.totalDistance), Math.abs(route.totalDistance - 1930) < 20);
        // north then east: a right turn at the via point
        assertEquals(1, route.getWaypoints().size());
        assertEquals(1001, route.getWaypoints().get(0).index);
    }

    @Test
    public void allTerrainAnswersItsRoutersErrorOutsideItsArea() {
        Message answer = route(new LicenseManager(), LicenseManager.PACKAGE, new String[]{"1", "foot"},
                40.40, -3.70, 40.41, -3.70);
        assertEquals(1, answer.arg1);
        assertEquals("position not mapped in existing datafile", answer.obj);
    }
}
