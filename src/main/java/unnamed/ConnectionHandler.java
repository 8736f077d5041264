/*
 * Declares a connection-handling contract with no implementation here: producing a response for a
 * route, reading, writing and batch-writing on a connection handle with a route and context,
 * scheduling a connection with a timeout, and shutting down.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface ConnectionHandler {

    public Response2 obtainResponse(ConnectionRoute route, Object context);


    public void write(ConnectionHandle channel, ConnectionRoute route, ConnectionContext context)
            throws IOException;

    public void read(ConnectionHandle channel, ConnectionRoute route, ConnectionContext context)
            throws IOException;

    public void writeBatch( ConnectionHandle channel, ConnectionRoute route, int i, ConnectionContext context) throws IOException;

    public void schedule(
            ConnectionHandle connection,
            Object blockingDeque,
            long timeout,
            TimeUnit timeUnit );

    public void shutdown();

}
