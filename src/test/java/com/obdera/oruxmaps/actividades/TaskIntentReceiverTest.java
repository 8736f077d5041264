package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.obdera.oruxmaps.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import standins.OnlineTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The public recording broadcasts reach the receiver the manifest declares and go on to TaskIntentService. */
// The same runner as the online tests: a sandbox of the plain runner with this Application, made
// first, is reused by them and lacks their HttpClient set-up.
@RunWith(OnlineTestRunner.class)

public class TaskIntentReceiverTest {

    @Test
    public void recordingIntentsGoToTheTaskService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        String[] actions = {TaskIntentReceiver.ACTION_START_RECORDING, TaskIntentReceiver.ACTION_NEW_SEGMENT,
                TaskIntentReceiver.ACTION_NEW_WAYPOINT, TaskIntentReceiver.ACTION_STOP_RECORDING};
        for (String action : actions) {
            // sent by action alone, as another app would: the manifest's filter must route it
            app.sendBroadcast(new Intent(action));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent started = shadow.getNextStartedService();
            assertNotNull(action, started);
            assertEquals(action, started.getAction());
            assertEquals("com.obdera.oruxmaps.actividades.TaskIntentService", started.getComponent().getClassName());
        }
        app.sendBroadcast(new Intent("com.obdera.oruxmaps.SOMETHING_ELSE").setClass(app, TaskIntentReceiver.class));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(shadow.getNextStartedService());
    }
}
