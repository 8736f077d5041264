/*
 * Checks that a dashboard update made on another thread reaches a registered view only after the
 * main looper runs. It also checks that a view receives only its own field's cells, and that the
 * model keeps the last cell and counts a field as visible only while a view for it is registered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;

/** A logger's value reaches, on the main thread, the views of its field only, while they are registered. */
@RunWith(RobolectricTestRunner.class)

public class DashboardModelTest {

    @Test
    public void updatesReachTheViewsOfTheirField() throws Exception {
        DashboardModel model = new DashboardModel();
        List<String> pulse = new ArrayList<>();
        List<String> speed = new ArrayList<>();
        // One listener is registered by the field's title and the other by the field's id; both
        // routes are tested.
        DashboardModel.MapListener pulseView = cell -> pulse.add(cell.toString());
        model.register(pulseView, DashboardFieldType.PULSO.title);
        model.addListener(cell -> speed.add(cell.toString()), DashboardFieldType.VELOCIDAD.id);
        assertTrue(model.isVisible(DashboardFieldType.PULSO));
        // No view is registered for altitude, so it counts as not visible.
        assertFalse(model.isVisible(DashboardFieldType.ALTITUD));

        DashboardCell hr = new DashboardCell(DashboardFieldType.PULSO);
        hr.value = "142";
        hr.unit = "bpm";
        // The update comes from a background thread, as a logger's would, and delivery is posted
        // to the main looper.
        Thread logger = new Thread(() -> model.update(hr));
        logger.start();
        logger.join();
        // Nothing arrives until the main looper runs.
        assertEquals(0, pulse.size());
        ShadowLooper.idleMainLooper();
        assertEquals("[142 bpm]", pulse.toString());
        assertEquals(0, speed.size());
        // The model keeps the updated cell object itself, not a copy.
        assertSame(hr, model.getCell(DashboardFieldType.PULSO));

        model.removeListener(pulseView);
        assertFalse(model.isVisible(DashboardFieldType.PULSO));
        // Once the view is removed, a later update no longer reaches it and the count stays at
        // one.
        model.update(hr);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pulse.size());
    }
}
