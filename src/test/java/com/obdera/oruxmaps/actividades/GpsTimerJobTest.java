/*
 * Checks that the timer job finishes only after it has reached a real GpsService. The service is
 * created under Robolectric, and its binder is registered as the target for a bind to its intent,
 * so the job's bind finds it.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The scheduled job that wakes the GPS service: it forces the service's timer update, then ends. */
@RunWith(RobolectricTestRunner.class)
public class GpsTimerJobTest {

    @Test
    public void theJobFinishesAfterTheServicesUpdate() {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        GpsService gps = Robolectric.buildService(GpsService.class).create().get();
        // Any bind to an Intent for GpsService now receives gps's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GpsService.class),
                new ComponentName(app, GpsService.class), gps.onBind(null));
        TestJobService job = Robolectric.buildService(TestJobService.class).create().get();
        // A true return means the job is still running; it counts as finished only after the
        // looper has run the pending work.
        assertTrue(job.onStartJob(null));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
