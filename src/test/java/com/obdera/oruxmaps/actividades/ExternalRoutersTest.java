package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import unnamed.LicenseManager;
import unnamed.Track;
import unnamed.Waypoint3;

/**
 * Routing by the outside apps: BRouter through the map's route builder, and the All-Terrain app's
 * routing task; each app's service is answered by a stand-in router bound at its component.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalRoutersTest {

    private final StraightLineRouter router = new StraightLineRouter(42.0, 43.0, -6.0, -5.0);

    private void routerAt(String pkg) {
        Intent service = new Intent().setClassName(pkg, "btools.routingapp.BRouterService");
        shadowOf(Aplicacion.instance).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), router);
    }

    @Test
    public void routeBuilderRoutesWithBRouter_theRouteBecomesTheMapsRoute() throws Exception {
        ActivityMap2Test.installed(1);
        // BRouter is installed (it has a launcher screen) and its service answers
        ComponentName bRouter = new ComponentName("btools.routingapp", "btools.routingapp.BRouterActivity");
        shadowOf(Aplicacion.instance.getPackageManager()).addActivityIfNotPresent(bRouter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Aplicacion.instance.getPackageManager()).addIntentFilterForActivity(bRouter, launcher);
        routerAt("btools.routingapp");
        ActivityMap2 map = ActivityMap2Test.start(ActivityMap2Test.launcher());

        shadowOf(map).clickMenuItem(R.id.nav_crear_trackx);
        RouteBuilderPanel panel = (RouteBuilderPanel) map.mapOverlay;
        // map taps add the points; north, then east
        panel.addPoint(42.60, -5.60, 0f, new int[]{0, 0});
        panel.addPoint(42.61, -5.60, 0f, new int[]{0, 0});
        panel.addPoint(42.61, -5.59, 0f, new int[]{0, 0});
        panel.view.findViewById(R.id.Bt_ok).performClick();
        await(() -> map.routeTracker.getCurrentRoute() != panel.route);

        assertEquals("1", router.lastParams.getString("fast"));
        assertEquals("motorcar", router.lastParams.getString("v"));
        Track route = map.routeTracker.getCurrentRoute();
        assertEquals(42.60, route.firstTrackPoint().latitude, 1e-6);
        assertEquals(-5.59, route.lastPoint().longitude, 1e-6);
        // 1.11 km north, then 0.82 km east
        assertTrue(String.valueOf(route.totalDistance), Math.abs(route.totalDistance - 1930) < 20);
        // a right turn at the via point (the map adds the start and end marks around it)
        assertTrue(route.getWaypoints().stream().anyMatch(w -> w.index == 1001 && Math.abs(w.latitude - 42.61) < 1e-6));
    }

    @Test
    public void allTerrainAnswersItsRoutersErrorOutsideItsArea() {
        Screens.started();
        routerAt(LicenseManager.PACKAGE);
        AtomicReference<Message> answer = new AtomicReference<>();
        Handler map = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answer.set(Message.obtain(msg));
            }
        };
        // as the All-Terrain route builder passes them: type, vehicle
        new LicenseManager().route(Arrays.asList(new Waypoint3(null, 0, 0, -3.70, 40.40, 0f, new Date(), 1, "", ""),
                new Waypoint3(null, 0, 0, -3.70, 40.41, 0f, new Date(), 1, "", "")), map, false, "1", "foot");
        await(() -> answer.get() != null);
        assertEquals(6749, answer.get().what);
        assertEquals(1, answer.get().arg1);
        assertEquals("position not mapped in existing datafile", answer.get().obj);
    }
}
