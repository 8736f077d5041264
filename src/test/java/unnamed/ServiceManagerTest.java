package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.servicios.ServicioA;
import com.obdera.oruxmaps.servicios.ServicioB;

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

    /** The legacy manager restores each service by its class's getServicio: each class keeps its own. */
    @Test
    public void eachServiceClassKeepsItsOwnInstance() {
        ServicioA a = new ServicioA();
        ServicioB b = new ServicioB();
        assertSame(a, ServicioA.getServicio());
        assertSame(b, ServicioB.getServicio());
    }
}
