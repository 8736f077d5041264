package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service manager starts a kind's logger, reports it running, and stops it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void startsAndStopsALoggerKind() {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        ServiceManager services = app.services;
        // the logger singleton outlives an earlier test's application
        VarioService.instance = null;
        assertFalse(services.isRunning(LoggerConstants.Kind.VARIO));
        assertTrue(services.start(LoggerConstants.Kind.VARIO));
        assertTrue(services.isRunning(LoggerConstants.Kind.VARIO));
        assertTrue(app.settings.varioActive);
        services.stop(LoggerConstants.Kind.VARIO);
        assertFalse(services.isRunning(LoggerConstants.Kind.VARIO));
    }
}
