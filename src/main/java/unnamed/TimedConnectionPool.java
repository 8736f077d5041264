/*
 * Extends c2 with a timeout and its unit. The constructor forwards the factory and the per-route
 * and total limits, and b wraps each route and connection in a gh0 with a new id, the logger and
 * that timeout.
 */
package unnamed;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TimedConnectionPool extends c2<zl1, v02, gh0> {
    /**
     * Static, so ids start at "0" and stay distinct across all instances, even when b is called
     * concurrently.
     */
    public static final AtomicLong idCounter = new AtomicLong();

    public final long timeout;
    public final TimeUnit timeUnit;
    public rj1 logger = new rj1(TimedConnectionPool.class);

    public TimedConnectionPool(sn0<zl1, v02> connFactory, int defaultMaxPerRoute, int maxTotal, long timeout, TimeUnit timeUnit) {
        super(connFactory, defaultMaxPerRoute, maxTotal);
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public gh0 b(final zl1 route, final v02 conn) {
        String id = Long.toString(idCounter.getAndIncrement());
        return new gh0(logger, id, route, conn, timeout, timeUnit);
    }
}
